/*
 * Registers three creative-mode tabs under the mhwarfare namespace: drone frames with the
 * controller, ground stations with electronic-warfare equipment, and drone components. Each tab
 * takes its icon from an item's default stack and its title from a translation key. Its display
 * lambda adds items one at a time, so the call order is the order shown in the tab. The stations
 * tab draws from both ModItems and EwItems, so both item registries must be registered before that
 * tab is populated.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TAB =
            DeferredRegister.create(Registries.f_279569_, "mhwarfare");

    /**
     * The icon is given as a supplier, so ModItems.SYCH_1_FRAME is resolved only when the tab
     * builds its icon, after item registration.
     */
    public static final RegistryObject<CreativeModeTab> MH_DRONES_TAB = CREATIVE_MODE_TAB.register(
            "mh_drones_tab", () -> CreativeModeTab.builder()
                    .m_257737_(() -> ModItems.SYCH_1_FRAME.get().m_7968_())
                    .m_257941_(Component.m_237115_("creativetab.mhwarfare.mh_drones_tab"))
                    .m_257501_((parameters, output) -> {
                        // An item appears in this tab only if it is added in this lambda. Frames
                        // come first and the controller comes last.
                        output.m_246326_(ModItems.SYCH_1_FRAME.get());
                        output.m_246326_(ModItems.WILD_HORNETS_ALUMINUM_FRAME.get());
                        output.m_246326_(ModItems.WILD_HORNETS_CARBON_FRAME.get());
                        output.m_246326_(ModItems.KHIZHAK_13_REBOFF.get());
                        output.m_246326_(ModItems.MAVIC_FRAME.get());
                        output.m_246326_(ModItems.P1_SUN_FRAME.get());
                        output.m_246326_(ModItems.ALEXA_SPATIUM_FRAME.get());
                        output.m_246326_(ModItems.MOLNIYA_1_FRAME.get());
                        output.m_246326_(ModItems.HORNET_FRAME.get());
                        output.m_246326_(ModItems.LANCET_FRAME.get());
                        output.m_246326_(ModItems.FP_1_FRAME.get());
                        output.m_246326_(ModItems.GERAN_2_FRAME.get());
                        output.m_246326_(ModItems.GERAN_3_FRAME.get());
                        output.m_246326_(ModItems.UJ_25_FRAME.get());
                        output.m_246326_(ModItems.BABA_YAGA_FRAME.get());
                        // The controller is listed with the frames rather than in the stations
                        // tab.
                        output.m_246326_(ModItems.REMOTE_CONTROLLER.get());
                    }).m_257652_());

    /**
     * The icon comes from ModItems.GROUND_STATION, an item entry separate from the
     * ModBlocks.GROUND_STATION block.
     */
    public static final RegistryObject<CreativeModeTab> STATIONS_TAB = CREATIVE_MODE_TAB.register(
            "stations_tab", () -> CreativeModeTab.builder()
                    .m_257737_(() -> ModItems.GROUND_STATION.get().m_7968_())
                    .m_257941_(Component.m_237115_("creativetab.mhwarfare.stations_tab"))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(ModItems.GROUND_STATION.get());
                        output.m_246326_(ModItems.RADAR_LYS_M.get());
                        output.m_246326_(ModItems.DRONE_LAUNCH_RAIL.get());
                        output.m_246326_(ModItems.HEAVY_STRIKE_LAUNCHER.get());
                        output.m_246326_(ModItems.JET_INTERCEPTOR_CATAPULT.get());
                        output.m_246326_(ModItems.BATTERY_SERVICE_MODULE.get());
                        // From here on the list switches to EwItems from the electronic-warfare
                        // module, so this tab depends on that module's registry as well as on
                        // ModItems.
                        output.m_246326_(EwItems.EW_CONTROL_CONSOLE.get());
                        output.m_246326_(EwItems.EW_TRANSMITTER.get());
                        output.m_246326_(EwItems.EW_ANTENNA.get());
                        output.m_246326_(EwItems.EW_POWER_UNIT.get());
                        output.m_246326_(EwItems.CHUYKA_4_0.get());
                        output.m_246326_(EwItems.CHUYKA_EXTERNAL_BATTERY.get());
                    }).m_257652_());

    /**
     * The tab's icon is BASIC_MOTOR_SET, an item that is not itself added to this tab's list.
     */
    public static final RegistryObject<CreativeModeTab> DRONE_COMPONENTS_TAB =
            CREATIVE_MODE_TAB.register("drone_components_tab", () -> CreativeModeTab.builder()
                    .m_257737_(() -> ModItems.BASIC_MOTOR_SET.get().m_7968_())
                    .m_257941_(Component.m_237115_("creativetab.mhwarfare.drone_components_tab"))
                    .m_257501_((parameters, output) -> {
                        // Lists the relay module first, then the fiber spools in increasing
                        // length, then the launch boosters.
                        output.m_246326_(ModItems.SYCH_RELAY_MODULE.get());
                        output.m_246326_(ModItems.FIBER_SPOOL_5KM.get());
                        output.m_246326_(ModItems.FIBER_SPOOL_10KM.get());
                        output.m_246326_(ModItems.FIBER_SPOOL_15KM.get());
                        output.m_246326_(ModItems.FIBER_SPOOL_20KM.get());
                        output.m_246326_(ModItems.FP_1_LAUNCH_BOOSTER.get());
                        output.m_246326_(ModItems.GERAN_2_LAUNCH_BOOSTER.get());
                        output.m_246326_(ModItems.UJ_25_LAUNCH_BOOSTER.get());
                        // Wild Hornets parts are grouped by kind (motors, clockwise propellers,
                        // then night cameras), and each group runs from tier 1 to tier 5.
                        output.m_246326_(ModItems.WILD_HORNETS_MOTOR_TIER_1.get());
                        output.m_246326_(ModItems.WILD_HORNETS_MOTOR_TIER_2.get());
                        output.m_246326_(ModItems.WILD_HORNETS_MOTOR_TIER_3.get());
                        output.m_246326_(ModItems.WILD_HORNETS_MOTOR_TIER_4.get());
                        output.m_246326_(ModItems.WILD_HORNETS_MOTOR_TIER_5.get());
                        output.m_246326_(ModItems.WILD_HORNETS_PROPELLER_CW_TIER_1.get());
                        output.m_246326_(ModItems.WILD_HORNETS_PROPELLER_CW_TIER_2.get());
                        output.m_246326_(ModItems.WILD_HORNETS_PROPELLER_CW_TIER_3.get());
                        output.m_246326_(ModItems.WILD_HORNETS_PROPELLER_CW_TIER_4.get());
                        output.m_246326_(ModItems.WILD_HORNETS_PROPELLER_CW_TIER_5.get());
                        output.m_246326_(ModItems.WILD_HORNETS_NIGHT_CAMERA_TIER_1.get());
                        output.m_246326_(ModItems.WILD_HORNETS_NIGHT_CAMERA_TIER_2.get());
                        output.m_246326_(ModItems.WILD_HORNETS_NIGHT_CAMERA_TIER_3.get());
                        output.m_246326_(ModItems.WILD_HORNETS_NIGHT_CAMERA_TIER_4.get());
                        output.m_246326_(ModItems.WILD_HORNETS_NIGHT_CAMERA_TIER_5.get());
                    }).m_257652_());

    private ModCreativeTabs() {}

    /**
     * Must be called with the mod event bus during setup; until then, none of the RegistryObjects
     * above can be resolved.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TAB.register(eventBus);
    }
}
