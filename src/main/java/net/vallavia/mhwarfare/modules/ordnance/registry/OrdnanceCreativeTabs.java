/*
 * Declares the two creative tabs, ordnance and weapons, in one deferred register. Each tab's icon
 * and contents are suppliers that are only evaluated when the tab is built, so the
 * RegistryObject.get() calls inside them run after registration. register(IEventBus) must be
 * called for the tabs to exist at all.
 */
package net.vallavia.mhwarfare.modules.ordnance.registry;

import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class OrdnanceCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "mhwarfare");

    /**
     * The icon is the Stinger missile's default stack, which passes through OrdnanceItem's
     * override and so carries current stack data.
     */
    public static final RegistryObject<CreativeModeTab> ORDNANCE_TAB = TABS.register("ordnance_tab",
            () -> CreativeModeTab.builder()
                    .m_257737_(() -> OrdnanceItems.STINGER_MISSILE.get().m_7968_())
                    .m_257941_(Component.m_237115_("creativetab.mhwarfare.ordnance_tab"))
                    .m_257501_((parameters, output) -> {
                        // Entries are added list by list in this order, so ordnance ammunition
                        // appears first, followed by weapon ammunition, drone payloads and P1 SUN
                        // components. An item present in more than one list is passed to the
                        // output once per list.
                        OrdnanceItems.AMMUNITION.forEach(item -> output.m_246326_(item.get()));
                        WeaponItems.AMMUNITION
                                .forEach(item -> output.m_246326_(item.get()));
                        ModItems.DRONE_PAYLOAD_ITEMS
                                .forEach(item -> output.m_246326_(item.get()));
                        ModItems.P1_SUN_COMPONENT_ITEMS
                                .forEach(item -> output.m_246326_(item.get()));
                    })
                    .m_257652_());

    public static final RegistryObject<CreativeModeTab> WEAPONS_TAB = TABS.register("weapons_tab",
            () -> CreativeModeTab.builder()
                    .m_257737_(() -> OrdnanceItems.STINGER_LAUNCHER.get().m_7968_())
                    .m_257941_(Component.m_237115_("creativetab.mhwarfare.weapons_tab"))
                    .m_257501_((parameters, output) -> {
                        // The launcher is added by hand because OrdnanceItems.AMMUNITION leaves it
                        // out, so it would otherwise appear in neither tab.
                        output.m_246326_(OrdnanceItems.STINGER_LAUNCHER.get());
                        WeaponItems.WEAPONS
                                .forEach(item -> output.m_246326_(item.get()));
                    })
                    .m_257652_());

    private OrdnanceCreativeTabs() {
    }

    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }
}
