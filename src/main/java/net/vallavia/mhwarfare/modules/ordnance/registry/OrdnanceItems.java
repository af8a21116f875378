/*
 * Registers every ordnance item. Most are OrdnanceItem instances, each bound to a definition id
 * and a stack limit, while the launcher is a StingerLauncherItem. Two lists group them: ALL holds
 * every item, and AMMUNITION holds all of them except the launcher; the creative tabs read
 * AMMUNITION. Item constructors run only when the deferred register fires after
 * register(IEventBus).
 */
package net.vallavia.mhwarfare.modules.ordnance.registry;

import java.util.List;

import net.vallavia.mhwarfare.modules.ordnance.item.OrdnanceItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OrdnanceItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhwarfare");

    public static final RegistryObject<Item> RPG_7_ROUND = register("rpg_7_round", "mhwarfare:rpg_7_round");
    public static final RegistryObject<Item> TM_62B = register("tm_62b", "mhwarfare:tm_62b");
    public static final RegistryObject<Item> KZ_6_CHARGE = register("kz_6_charge", "mhwarfare:kz_6_charge");
    /**
     * The 82 mm mortar rounds stack to 16; items registered through the two-argument overload
     * stack to 1.
     */
    public static final RegistryObject<Item> O_832DU_MORTAR_ROUND = register(
            "o_832du_mortar_round", "mhwarfare:o_832du_mortar_round", 16
    );
    public static final RegistryObject<Item> THREE_O_12D_MORTAR_ROUND = register(
            "3_o_12d_mortar_round", "mhwarfare:3_o_12d_mortar_round", 16
    );
    public static final RegistryObject<Item> THREE_O_12_RADIO_MORTAR_ROUND = register(
            "3_o_12_radio_mortar_round", "mhwarfare:3_o_12_radio_mortar_round", 16
    );

    public static final RegistryObject<Item> STINGER_LAUNCHER = ITEMS.register(
            "stinger_launcher",
            () -> new StingerLauncherItem(new Item.Properties().m_41487_(1))
    );

    /**
     * The registry name "stinger_missile" differs from the definition id it reads,
     * "mhwarfare:stinger_gameplay_missile", so tooltips and stack data follow the gameplay
     * definition.
     */
    public static final RegistryObject<Item> STINGER_MISSILE = register(
            "stinger_missile", "mhwarfare:stinger_gameplay_missile", 24
    );

    /**
     * Any new item must be added here by hand; nothing checks that this list matches the
     * registrations above.
     */
    public static final List<RegistryObject<Item>> ALL = List.of(
            RPG_7_ROUND,
            TM_62B,
            KZ_6_CHARGE,
            O_832DU_MORTAR_ROUND,
            THREE_O_12D_MORTAR_ROUND,
            THREE_O_12_RADIO_MORTAR_ROUND,
            STINGER_LAUNCHER,
            STINGER_MISSILE
    );

    /**
     * Unlike ALL, this list omits STINGER_LAUNCHER, so code that iterates it, such as the ordnance
     * creative tab, never sees the launcher.
     */
    public static final List<RegistryObject<Item>> AMMUNITION = List.of(
            RPG_7_ROUND,
            TM_62B,
            KZ_6_CHARGE,
            O_832DU_MORTAR_ROUND,
            THREE_O_12D_MORTAR_ROUND,
            THREE_O_12_RADIO_MORTAR_ROUND,
            STINGER_MISSILE
    );

    private OrdnanceItems() {
    }

    /**
     * Defaults the stack size to 1, for example for the RPG-7 round, TM-62B and KZ-6 charge.
     */
    private static RegistryObject<Item> register(String name, String definitionId) {
        return register(name, definitionId, 1);
    }

    private static RegistryObject<Item> register(String name, String definitionId, int maxStackSize) {
        // The lambda captures definitionId and maxStackSize, so the OrdnanceItem constructor,
        // including its manager lookup, runs only when the registry asks for the item.
        return ITEMS.register(name, () -> new OrdnanceItem(definitionId, new Item.Properties().m_41487_(maxStackSize)));
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
