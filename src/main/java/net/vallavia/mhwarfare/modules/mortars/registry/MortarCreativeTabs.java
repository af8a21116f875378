/*
 * Declares the mod's creative tab for mortars, filled with both mortar platform items and three
 * ordnance rounds from the ordnance module. The tab is built lazily by the deferred register once
 * register is called with the event bus.
 */
package net.vallavia.mhwarfare.modules.mortars.registry;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class MortarCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "mhwarfare");

    /**
     * The 2B14 mortar's default stack is used as the tab icon. The tab's label comes from a
     * translation key, so it needs a matching entry in the language files.
     */
    public static final RegistryObject<CreativeModeTab> MORTARS = TABS.register("mortars_tab", () -> CreativeModeTab.builder()
            .m_257737_(() -> MortarItems.MORTAR_2B14_PODNOS.get().m_7968_())
            .m_257941_(Component.m_237115_("creativetab.mhwarfare.mortars_tab"))
            .m_257501_((parameters, output) -> {
                // Entries appear in the tab in this order, with mortars first and rounds after.
                output.m_246326_(MortarItems.MORTAR_2B14_PODNOS.get());
                output.m_246326_(MortarItems.MORTAR_KBA_48M.get());
                output.m_246326_(OrdnanceItems.O_832DU_MORTAR_ROUND.get());
                output.m_246326_(OrdnanceItems.THREE_O_12D_MORTAR_ROUND.get());
                output.m_246326_(OrdnanceItems.THREE_O_12_RADIO_MORTAR_ROUND.get());
            })
            .m_257652_());

    private MortarCreativeTabs() {}

    /**
     * Needs to be called once during mod setup with the mod event bus, or the tab is never
     * created.
     */
    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }
}
