/*
 * Registers the single menu type for the 82mm mortar screen. It is created through Forge's
 * IForgeMenuType so that the client-side menu is built from extra data the server writes when it
 * opens the screen.
 */
package net.vallavia.mhwarfare.modules.mortars.registry;

import net.vallavia.mhwarfare.modules.mortars.menu.Mortar82mmMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MortarMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mhwarfare");

    /**
     * The menu is built through Mortar82mmMenu's constructor, which takes the window id, the
     * inventory and the extra-data buffer.
     */
    public static final RegistryObject<MenuType<Mortar82mmMenu>> MORTAR_82MM =
            MENUS.register("mortar_82mm", () -> IForgeMenuType.create(Mortar82mmMenu::new));

    private MortarMenus() {}

    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
