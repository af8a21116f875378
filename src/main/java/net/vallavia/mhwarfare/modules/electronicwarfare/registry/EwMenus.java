/*
 * Registers the menu types for the control console and the Chuyka detector through
 * IForgeMenuType.create. That factory also receives the extra buffer the server sends when a menu
 * opens, so each menu class needs a constructor matching the three-argument factory. register must
 * be given the mod bus before either type exists.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.registry;

import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.EwControlConsoleMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EwMenus {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mhwarfare");
    public static final RegistryObject<MenuType<EwControlConsoleMenu>> EW_CONTROL_CONSOLE = MENU_TYPES.register(
            "ew_control_console",
            () -> IForgeMenuType.create(EwControlConsoleMenu::new)
    );
    /**
     * ChuykaInterceptRemoteViewSource checks whether a viewer's open menu is a ChuykaDetectorMenu,
     * and if so applies the menu rules instead of the held-item rules.
     */
    public static final RegistryObject<MenuType<ChuykaDetectorMenu>> CHUYKA_4_0 = MENU_TYPES.register(
            "chuika_4_0",
            () -> IForgeMenuType.create(ChuykaDetectorMenu::new)
    );

    private EwMenus() {
    }

    public static void register(IEventBus eventBus) {
        MENU_TYPES.register(eventBus);
    }
}
