/*
 * Declares the drones module's menu types and queues them in a Forge DeferredRegister under the
 * mhwarfare namespace. Each field wraps a menu constructor reference in IForgeMenuType.create. The
 * factory that method produces also receives a FriendlyByteBuf, so the client-side menu is built
 * from extra data the server writes when it opens the screen. As with entity types, nothing is
 * added until register attaches MENU_TYPES to the mod event bus. The RegistryObject fields resolve
 * only after the registry event has run.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.DroneAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.DroneRegistryMenu;
import net.vallavia.mhwarfare.modules.drones.menu.FP1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.MavicAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.RemoteControllerLinkMenu;
import net.vallavia.mhwarfare.modules.drones.menu.UJ25ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    /**
     * Every constructor referenced below must accept the window id, the player inventory and a
     * FriendlyByteBuf, which is the shape IForgeMenuType.create expects. Registration names must
     * be unique within this register.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mhwarfare");

    /**
     * Field names and registration names do not follow one rule: this field ends in MENU while its
     * id is just drone_assembly. Match ids by the string, not the field name.
     */
    public static final RegistryObject<MenuType<DroneAssemblyMenu>> DRONE_ASSEMBLY_MENU =
        MENU_TYPES.register("drone_assembly", () -> IForgeMenuType.create(DroneAssemblyMenu::new));

    /**
     * Whatever the opening side writes into the buffer, the menu constructor has to read back in
     * the same order and number of reads. Otherwise the client builds the menu from misaligned
     * data.
     */
    public static final RegistryObject<MenuType<DroneControlMenu>> DRONE_CONTROL =
        MENU_TYPES.register("drone_control", () -> IForgeMenuType.create(DroneControlMenu::new));

    public static final RegistryObject<MenuType<WildHornetsAssemblyMenu>> WILD_HORNETS_ASSEMBLY_MENU =
        MENU_TYPES.register("wild_hornets_assembly", () -> IForgeMenuType.create(WildHornetsAssemblyMenu::new));

    public static final RegistryObject<MenuType<GroundStationMenu>> GROUND_STATION =
        MENU_TYPES.register("ground_station", () -> IForgeMenuType.create(GroundStationMenu::new));

    public static final RegistryObject<MenuType<WildHornetsControlMenu>> WILD_HORNETS_CONTROL =
        MENU_TYPES.register("wild_hornets_control", () -> IForgeMenuType.create(WildHornetsControlMenu::new));

    /**
     * REMOTE_CONTROLLER_LINK and DRONE_REGISTRY are the only entries not named after one drone.
     * They use the same create pattern as the others.
     */
    public static final RegistryObject<MenuType<RemoteControllerLinkMenu>> REMOTE_CONTROLLER_LINK =
        MENU_TYPES.register("remote_controller_link", () -> IForgeMenuType.create(RemoteControllerLinkMenu::new));

    public static final RegistryObject<MenuType<DroneRegistryMenu>> DRONE_REGISTRY =
        MENU_TYPES.register("drone_registry", () -> IForgeMenuType.create(DroneRegistryMenu::new));

    public static final RegistryObject<MenuType<MavicAssemblyMenu>> MAVIC_ASSEMBLY_MENU =
        MENU_TYPES.register("mavic_assembly", () -> IForgeMenuType.create(MavicAssemblyMenu::new));

    public static final RegistryObject<MenuType<MavicControlMenu>> MAVIC_CONTROL =
        MENU_TYPES.register("mavic_control", () -> IForgeMenuType.create(MavicControlMenu::new));

    public static final RegistryObject<MenuType<P1SunAssemblyMenu>> P1_SUN_ASSEMBLY =
        MENU_TYPES.register("p1_sun_assembly", () -> IForgeMenuType.create(P1SunAssemblyMenu::new));

    public static final RegistryObject<MenuType<P1SunControlMenu>> P1_SUN_CONTROL =
        MENU_TYPES.register("p1_sun_control", () -> IForgeMenuType.create(P1SunControlMenu::new));

    /**
     * Entries for one drone come in pairs here for P1_SUN, MOLNIYA_1, MAVIC, WILD_HORNETS and
     * BABA_YAGA, each with one assembly id and one control id ending in _assembly and _control.
     */
    public static final RegistryObject<MenuType<Molniya1AssemblyMenu>> MOLNIYA_1_ASSEMBLY =
        MENU_TYPES.register("molniya_1_assembly", () -> IForgeMenuType.create(Molniya1AssemblyMenu::new));

    public static final RegistryObject<MenuType<Molniya1ControlMenu>> MOLNIYA_1_CONTROL =
        MENU_TYPES.register("molniya_1_control", () -> IForgeMenuType.create(Molniya1ControlMenu::new));

    public static final RegistryObject<MenuType<HornetControlMenu>> HORNET_CONTROL =
        MENU_TYPES.register("hornet_control", () -> IForgeMenuType.create(HornetControlMenu::new));

    public static final RegistryObject<MenuType<LancetControlMenu>> LANCET_CONTROL =
        MENU_TYPES.register("lancet_control", () -> IForgeMenuType.create(LancetControlMenu::new));

    /**
     * FP_1 has an assembly menu but no control menu in this class. HORNET, LANCET, UJ_25 and
     * ALEXA_SPATIUM have control menus only.
     */
    public static final RegistryObject<MenuType<FP1AssemblyMenu>> FP_1_ASSEMBLY =
        MENU_TYPES.register("fp_1_assembly", () -> IForgeMenuType.create(FP1AssemblyMenu::new));

    public static final RegistryObject<MenuType<BabaYagaAssemblyMenu>> BABA_YAGA_ASSEMBLY =
        MENU_TYPES.register("baba_yaga_assembly", () -> IForgeMenuType.create(BabaYagaAssemblyMenu::new));

    public static final RegistryObject<MenuType<BabaYagaControlMenu>> BABA_YAGA_CONTROL =
        MENU_TYPES.register("baba_yaga_control", () -> IForgeMenuType.create(BabaYagaControlMenu::new));

    public static final RegistryObject<MenuType<UJ25ControlMenu>> UJ_25_CONTROL =
        MENU_TYPES.register("uj_25_control", () -> IForgeMenuType.create(UJ25ControlMenu::new));

    public static final RegistryObject<MenuType<AlexaSpatiumControlMenu>> ALEXA_SPATIUM_CONTROL =
        MENU_TYPES.register("alexa_spatium_control", () -> IForgeMenuType.create(AlexaSpatiumControlMenu::new));

    /**
     * This entry shares the name radar_lys_m with the entity type in ModEntities. The two sit in
     * separate registries, so both ids can be mhwarfare:radar_lys_m without clashing.
     */
    public static final RegistryObject<MenuType<LysRadarMenu>> RADAR_LYS_M =
        MENU_TYPES.register("radar_lys_m", () -> IForgeMenuType.create(LysRadarMenu::new));

    /**
     * Only static fields are held here, so nothing constructs this class.
     */
    private ModMenus() {
    }

    /**
     * This has the same contract as ModEntities.register. Loading the class queues every entry
     * above before the bus listener is added, and it must be called once during mod construction,
     * before Forge fires the menu-type registry event.
     */
    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }
}
