/*
 * Registers the single radio_equipment menu type in the mhwarfare namespace, built from
 * RadioEquipmentMenu's constructor, and provides register to attach the deferred register to the
 * mod event bus.
 */
package net.vallavia.mhwarfare.modules.voice.registry;

import net.vallavia.mhwarfare.modules.voice.radio.menu.RadioEquipmentMenu;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu types owned by the voice module.
 */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mhwarfare");

    /**
     * RadioEquipmentMenu::new is the factory the menu type uses to build menu instances, and the
     * FeatureFlags.f_244332_ set is passed to the menu type unchanged.
     */
    public static final RegistryObject<MenuType<RadioEquipmentMenu>> RADIO_EQUIPMENT = MENUS.register(
            "radio_equipment",
            () -> new MenuType<>(RadioEquipmentMenu::new, FeatureFlags.f_244332_));

    private ModMenus() {
    }

    /**
     * Call once with the mod bus, like ModItems.register, or RADIO_EQUIPMENT never resolves.
     */
    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
