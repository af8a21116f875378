/*
 * Registers the two placeable mortar items, each a single-stack Mortar82mmItem tied to a platform
 * definition id. It also maps a platform definition back to the item stack that stands for it.
 */
package net.vallavia.mhwarfare.modules.mortars.registry;

import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformDefinition;
import net.vallavia.mhwarfare.modules.mortars.item.Mortar82mmItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MortarItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhwarfare");

    public static final RegistryObject<Item> MORTAR_82MM = ITEMS.register("mortar_82mm",
            () -> new Mortar82mmItem("mhwarfare:2b14_podnos", new Item.Properties().m_41487_(1)));

    /**
     * An alias to the same RegistryObject, not a second registration. It has to come after
     * MORTAR_82MM because static fields initialize in textual order, and placing it earlier would
     * leave it null.
     */
    public static final RegistryObject<Item> MORTAR_2B14_PODNOS = MORTAR_82MM;

    public static final RegistryObject<Item> MORTAR_KBA_48M = ITEMS.register("mortar_kba_48m",
            () -> new Mortar82mmItem("mhwarfare:kba_48m", new Item.Properties().m_41487_(1)));

    private MortarItems() {}

    /**
     * Only the exact id "mhwarfare:kba_48m" yields the KBA-48M stack. A null definition, or any
     * other id such as "mhwarfare:2b14_podnos", falls back to the 2B14 stack.
     */
    public static ItemStack createPlatformStack(MortarPlatformDefinition definition) {
        return definition != null && definition.id().equals("mhwarfare:kba_48m")
                ? MORTAR_KBA_48M.get().m_7968_()
                : MORTAR_2B14_PODNOS.get().m_7968_();
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
