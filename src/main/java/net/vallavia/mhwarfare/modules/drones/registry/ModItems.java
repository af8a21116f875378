/*
 * Declares the drone module's items and queues each one on a single Forge deferred item register
 * under the "mhwarfare" namespace. Each public static field holds a RegistryObject handle. The
 * item's constructor sits inside a supplier lambda, so no Item object is built while the class
 * loads; Forge builds them when it fires its item registry event. Three private helpers build
 * component items for the Wild Hornets, Mavic and Baba Yaga families and pass 16 to m_41487_. A
 * fourth helper builds the tiered generic components, passes 1, and looks up a specification for
 * each tier. Immutable lists at the end group the handles by family for callers that iterate them,
 * and register(IEventBus) hands the whole queue to the event bus.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumFrameItem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentItem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentType;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaFrameItem;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolItem;
import net.vallavia.mhwarfare.modules.drones.fiber.Khizhak13FrameItem;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1FrameItem;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3FrameItem;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetFrameItem;
import net.vallavia.mhwarfare.modules.drones.item.BatteryServiceModuleItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.item.DroneFrameItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneLaunchRailBlockItem;
import net.vallavia.mhwarfare.modules.drones.item.GroundStationBlockItem;
import net.vallavia.mhwarfare.modules.drones.item.HeavyStrikeLauncherBlockItem;
import net.vallavia.mhwarfare.modules.drones.item.JetInterceptorCatapultBlockItem;
import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetFrameItem;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentItem;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentType;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicFrameItem;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1FrameItem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunFrameItem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadItem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadTier;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarItem;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25FrameItem;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentType;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPropellerDirection;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * A holder of static fields only, with a private constructor so it is never instantiated. Static
 * fields are initialised in the order they appear in the source. Every ITEMS.register call
 * therefore runs the first time any member of this class is touched, and that happens before the
 * body of register(IEventBus) executes. Because of this, all entries are already queued by the
 * time the register is attached to the bus.
 */
public final class ModItems {
    /**
     * The one deferred register that every field below feeds. Each id passed to register becomes
     * the path of a resource location in the "mhwarfare" namespace, so ids must be lowercase, must
     * contain no spaces, and must be unique within this register. DeferredRegister rejects a name
     * that has already been queued, so a copy-pasted field with an unchanged id fails as soon as
     * the class initialises.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhwarfare");

    /**
     * The returned RegistryObject is only a handle. Calling get() on it before the item registry
     * event has run fails, because the supplier that builds the frame has not been invoked yet.
     * Like most single items here, it passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> SYCH_1_FRAME = ITEMS.register(
            "sych_1_frame",
            () -> new DroneFrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * The base battery uses the two-argument DroneComponentItem constructor and passes no
     * specification. Whatever specification it carries is therefore chosen inside that
     * constructor, not by DroneComponentSpecification.forTier. Tiers 2 to 5 below go through
     * registerComponent instead, which always supplies a forTier result.
     */
    public static final RegistryObject<Item> BASIC_BATTERY = ITEMS.register(
            "basic_battery",
            () -> new DroneComponentItem(DroneComponentType.BATTERY, new Item.Properties().m_41487_(1))
    );
    /**
     * Goes through registerComponent, so forTier is not called now; it runs only when Forge
     * invokes the supplier. Trace for this field: registerComponent("battery_tier_2", BATTERY, 2)
     * queues a lambda, and the registry event later runs new DroneComponentItem(BATTERY,
     * forTier(BATTERY, 2), properties).
     */
    public static final RegistryObject<Item> BATTERY_TIER_2 = registerComponent(
            "battery_tier_2", DroneComponentType.BATTERY, 2
    );
    public static final RegistryObject<Item> BATTERY_TIER_3 = registerComponent(
            "battery_tier_3", DroneComponentType.BATTERY, 3
    );
    public static final RegistryObject<Item> BATTERY_TIER_4 = registerComponent(
            "battery_tier_4", DroneComponentType.BATTERY, 4
    );
    /**
     * Tier 5 is the highest tier declared for each generic component type. A new tier needs its
     * own field here, an entry in SYCH_COMPONENT_ITEMS, and a tier number that
     * DroneComponentSpecification.forTier accepts for that type.
     */
    public static final RegistryObject<Item> BATTERY_TIER_5 = registerComponent(
            "battery_tier_5", DroneComponentType.BATTERY, 5
    );

    /**
     * The camera chain repeats the battery pattern. The base item is registered directly with no
     * specification, and tiers 2 to 5 pass their tier number to registerComponent together with
     * DroneComponentType.CAMERA.
     */
    public static final RegistryObject<Item> BASIC_CAMERA = ITEMS.register(
            "basic_camera",
            () -> new DroneComponentItem(DroneComponentType.CAMERA, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> CAMERA_TIER_2 = registerComponent(
            "camera_tier_2", DroneComponentType.CAMERA, 2
    );
    public static final RegistryObject<Item> CAMERA_TIER_3 = registerComponent(
            "camera_tier_3", DroneComponentType.CAMERA, 3
    );
    public static final RegistryObject<Item> CAMERA_TIER_4 = registerComponent(
            "camera_tier_4", DroneComponentType.CAMERA, 4
    );
    public static final RegistryObject<Item> CAMERA_TIER_5 = registerComponent(
            "camera_tier_5", DroneComponentType.CAMERA, 5
    );

    /**
     * Motor sets follow the same split. The base entry comes from the direct constructor, and the
     * four tiered entries come from forTier(MOTOR, n) with n running from 2 to 5.
     */
    public static final RegistryObject<Item> BASIC_MOTOR_SET = ITEMS.register(
            "basic_motor_set",
            () -> new DroneComponentItem(DroneComponentType.MOTOR, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> MOTOR_SET_TIER_2 = registerComponent(
            "motor_set_tier_2", DroneComponentType.MOTOR, 2
    );
    public static final RegistryObject<Item> MOTOR_SET_TIER_3 = registerComponent(
            "motor_set_tier_3", DroneComponentType.MOTOR, 3
    );
    public static final RegistryObject<Item> MOTOR_SET_TIER_4 = registerComponent(
            "motor_set_tier_4", DroneComponentType.MOTOR, 4
    );
    public static final RegistryObject<Item> MOTOR_SET_TIER_5 = registerComponent(
            "motor_set_tier_5", DroneComponentType.MOTOR, 5
    );

    /**
     * Propeller sets use one DroneComponentType.PROPELLER for every entry. Unlike the Wild Hornets
     * propellers further down, they carry no rotation direction, so a single item per tier is
     * registered.
     */
    public static final RegistryObject<Item> BASIC_PROPELLER_SET = ITEMS.register(
            "basic_propeller_set",
            () -> new DroneComponentItem(DroneComponentType.PROPELLER, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> PROPELLER_SET_TIER_2 = registerComponent(
            "propeller_set_tier_2", DroneComponentType.PROPELLER, 2
    );
    public static final RegistryObject<Item> PROPELLER_SET_TIER_3 = registerComponent(
            "propeller_set_tier_3", DroneComponentType.PROPELLER, 3
    );
    public static final RegistryObject<Item> PROPELLER_SET_TIER_4 = registerComponent(
            "propeller_set_tier_4", DroneComponentType.PROPELLER, 4
    );
    public static final RegistryObject<Item> PROPELLER_SET_TIER_5 = registerComponent(
            "propeller_set_tier_5", DroneComponentType.PROPELLER, 5
    );

    /**
     * The antenna chain again pairs a base item registered directly with four registerComponent
     * calls. All five share DroneComponentType.ANTENNA and differ only in id and tier.
     */
    public static final RegistryObject<Item> BASIC_ANTENNA = ITEMS.register(
            "basic_antenna",
            () -> new DroneComponentItem(DroneComponentType.ANTENNA, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> ANTENNA_TIER_2 = registerComponent(
            "antenna_tier_2", DroneComponentType.ANTENNA, 2
    );
    public static final RegistryObject<Item> ANTENNA_TIER_3 = registerComponent(
            "antenna_tier_3", DroneComponentType.ANTENNA, 3
    );
    public static final RegistryObject<Item> ANTENNA_TIER_4 = registerComponent(
            "antenna_tier_4", DroneComponentType.ANTENNA, 4
    );
    public static final RegistryObject<Item> ANTENNA_TIER_5 = registerComponent(
            "antenna_tier_5", DroneComponentType.ANTENNA, 5
    );

    /**
     * Flight controllers close the generic component set. This gives six generic types, each with
     * a base entry and tiers 2 to 5; together with the relay module that makes the 31 entries
     * gathered in SYCH_COMPONENT_ITEMS.
     */
    public static final RegistryObject<Item> BASIC_FLIGHT_CONTROLLER = ITEMS.register(
            "basic_flight_controller",
            () -> new DroneComponentItem(DroneComponentType.FLIGHT_CONTROLLER, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> FLIGHT_CONTROLLER_TIER_2 = registerComponent(
            "flight_controller_tier_2", DroneComponentType.FLIGHT_CONTROLLER, 2
    );
    public static final RegistryObject<Item> FLIGHT_CONTROLLER_TIER_3 = registerComponent(
            "flight_controller_tier_3", DroneComponentType.FLIGHT_CONTROLLER, 3
    );
    public static final RegistryObject<Item> FLIGHT_CONTROLLER_TIER_4 = registerComponent(
            "flight_controller_tier_4", DroneComponentType.FLIGHT_CONTROLLER, 4
    );
    public static final RegistryObject<Item> FLIGHT_CONTROLLER_TIER_5 = registerComponent(
            "flight_controller_tier_5", DroneComponentType.FLIGHT_CONTROLLER, 5
    );

    /**
     * The relay module is registered inline, but what it builds is exactly what
     * registerComponent("sych_relay_module", RELAY_MODULE, 1) would build: the same three-argument
     * constructor, forTier evaluated inside the supplier, and argument 1. It is the only generic
     * type with a single tier and no base item.
     */
    public static final RegistryObject<Item> SYCH_RELAY_MODULE = ITEMS.register(
            "sych_relay_module",
            () -> new DroneComponentItem(
                    DroneComponentType.RELAY_MODULE,
                    DroneComponentSpecification.forTier(DroneComponentType.RELAY_MODULE, 1),
                    new Item.Properties().m_41487_(1)
            )
    );

    /**
     * A frame built only from Properties. Its class lives in the fiber package next to the spools
     * below, and none of its behaviour is configured here.
     */
    public static final RegistryObject<Item> KHIZHAK_13_REBOFF = ITEMS.register(
            "khizhak_13_reboff",
            () -> new Khizhak13FrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * One spool item is registered per length instead of one item with a variable value. The int
     * passed to FiberSpoolItem is the same number that appears in the id: 5, 10, 15 and 20 for the
     * four entries.
     */
    public static final RegistryObject<Item> FIBER_SPOOL_5KM = ITEMS.register(
            "fiber_spool_5km",
            () -> new FiberSpoolItem(5, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> FIBER_SPOOL_10KM = ITEMS.register(
            "fiber_spool_10km",
            () -> new FiberSpoolItem(10, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> FIBER_SPOOL_15KM = ITEMS.register(
            "fiber_spool_15km",
            () -> new FiberSpoolItem(15, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> FIBER_SPOOL_20KM = ITEMS.register(
            "fiber_spool_20km",
            () -> new FiberSpoolItem(20, new Item.Properties().m_41487_(1))
    );

    /**
     * Both Wild Hornets frames share WildHornetsFrameItem and differ only in the
     * WildHornetsFrameMaterial constant they pass. Adding a material means adding a constant to
     * that enum and a field here with its own id.
     */
    public static final RegistryObject<Item> WILD_HORNETS_ALUMINUM_FRAME = ITEMS.register(
            "wild_hornets_aluminum_frame",
            () -> new WildHornetsFrameItem(
                    WildHornetsFrameMaterial.ALUMINUM, new Item.Properties().m_41487_(1))
    );
    /**
     * The carbon variant mirrors the aluminum frame line for line, so the material enum is the
     * only thing that tells the two frames apart in code.
     */
    public static final RegistryObject<Item> WILD_HORNETS_CARBON_FRAME = ITEMS.register(
            "wild_hornets_carbon_frame",
            () -> new WildHornetsFrameItem(
                    WildHornetsFrameMaterial.CARBON, new Item.Properties().m_41487_(1))
    );

    /**
     * Unlike the generic components, the argument WildHornetsComponentSpecification.motor(1) is
     * evaluated right away, while the class initialises. The lambda in registerWildComponent
     * captures that one specification instance and passes it to the item whenever the supplier
     * runs.
     */
    public static final RegistryObject<Item> WILD_HORNETS_MOTOR_TIER_1 = registerWildComponent(
            "wild_hornets_motor_tier_1", WildHornetsComponentType.MOTOR, WildHornetsComponentSpecification.motor(1)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MOTOR_TIER_2 = registerWildComponent(
            "wild_hornets_motor_tier_2", WildHornetsComponentType.MOTOR, WildHornetsComponentSpecification.motor(2)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MOTOR_TIER_3 = registerWildComponent(
            "wild_hornets_motor_tier_3", WildHornetsComponentType.MOTOR, WildHornetsComponentSpecification.motor(3)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MOTOR_TIER_4 = registerWildComponent(
            "wild_hornets_motor_tier_4", WildHornetsComponentType.MOTOR, WildHornetsComponentSpecification.motor(4)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MOTOR_TIER_5 = registerWildComponent(
            "wild_hornets_motor_tier_5", WildHornetsComponentType.MOTOR, WildHornetsComponentSpecification.motor(5)
    );

    /**
     * Each tier has two propeller items, one per WildHornetsPropellerDirection, so five tiers give
     * ten ids. The component type stays PROPELLER for both directions; the direction lives only in
     * the specification returned by propeller(tier, direction).
     */
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CW_TIER_1 = registerWildComponent(
            "wild_hornets_propeller_cw_tier_1",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(1, WildHornetsPropellerDirection.CW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CW_TIER_2 = registerWildComponent(
            "wild_hornets_propeller_cw_tier_2",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(2, WildHornetsPropellerDirection.CW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CW_TIER_3 = registerWildComponent(
            "wild_hornets_propeller_cw_tier_3",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(3, WildHornetsPropellerDirection.CW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CW_TIER_4 = registerWildComponent(
            "wild_hornets_propeller_cw_tier_4",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(4, WildHornetsPropellerDirection.CW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CW_TIER_5 = registerWildComponent(
            "wild_hornets_propeller_cw_tier_5",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(5, WildHornetsPropellerDirection.CW)
    );
    /**
     * The counter-rotating chain is identical to the CW chain above except for the CCW constant
     * and the "_ccw_" part of each id. Those two must be changed together when a line is copied.
     */
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CCW_TIER_1 = registerWildComponent(
            "wild_hornets_propeller_ccw_tier_1",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(1, WildHornetsPropellerDirection.CCW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CCW_TIER_2 = registerWildComponent(
            "wild_hornets_propeller_ccw_tier_2",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(2, WildHornetsPropellerDirection.CCW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CCW_TIER_3 = registerWildComponent(
            "wild_hornets_propeller_ccw_tier_3",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(3, WildHornetsPropellerDirection.CCW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CCW_TIER_4 = registerWildComponent(
            "wild_hornets_propeller_ccw_tier_4",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(4, WildHornetsPropellerDirection.CCW)
    );
    public static final RegistryObject<Item> WILD_HORNETS_PROPELLER_CCW_TIER_5 = registerWildComponent(
            "wild_hornets_propeller_ccw_tier_5",
            WildHornetsComponentType.PROPELLER,
            WildHornetsComponentSpecification.propeller(5, WildHornetsPropellerDirection.CCW)
    );

    /**
     * Batteries use the single-argument battery(tier) factory. Tiers 1 to 5 map one-to-one onto
     * ids ending in _tier_1 to _tier_5.
     */
    public static final RegistryObject<Item> WILD_HORNETS_BATTERY_TIER_1 = registerWildComponent(
            "wild_hornets_battery_tier_1", WildHornetsComponentType.BATTERY, WildHornetsComponentSpecification.battery(1)
    );
    public static final RegistryObject<Item> WILD_HORNETS_BATTERY_TIER_2 = registerWildComponent(
            "wild_hornets_battery_tier_2", WildHornetsComponentType.BATTERY, WildHornetsComponentSpecification.battery(2)
    );
    public static final RegistryObject<Item> WILD_HORNETS_BATTERY_TIER_3 = registerWildComponent(
            "wild_hornets_battery_tier_3", WildHornetsComponentType.BATTERY, WildHornetsComponentSpecification.battery(3)
    );
    public static final RegistryObject<Item> WILD_HORNETS_BATTERY_TIER_4 = registerWildComponent(
            "wild_hornets_battery_tier_4", WildHornetsComponentType.BATTERY, WildHornetsComponentSpecification.battery(4)
    );
    public static final RegistryObject<Item> WILD_HORNETS_BATTERY_TIER_5 = registerWildComponent(
            "wild_hornets_battery_tier_5", WildHornetsComponentType.BATTERY, WildHornetsComponentSpecification.battery(5)
    );

    /**
     * Cameras combine four WildHornetsCameraModule constants with five tiers, giving twenty items.
     * All of them carry WildHornetsComponentType.CAMERA, so only the module passed to camera(tier,
     * module) and the id distinguish day, night vision, thermal and multisensor variants.
     */
    public static final RegistryObject<Item> WILD_HORNETS_DAY_CAMERA_TIER_1 = registerWildComponent(
            "wild_hornets_day_camera_tier_1", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(1, WildHornetsCameraModule.DAY)
    );
    public static final RegistryObject<Item> WILD_HORNETS_DAY_CAMERA_TIER_2 = registerWildComponent(
            "wild_hornets_day_camera_tier_2", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(2, WildHornetsCameraModule.DAY)
    );
    public static final RegistryObject<Item> WILD_HORNETS_DAY_CAMERA_TIER_3 = registerWildComponent(
            "wild_hornets_day_camera_tier_3", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(3, WildHornetsCameraModule.DAY)
    );
    public static final RegistryObject<Item> WILD_HORNETS_DAY_CAMERA_TIER_4 = registerWildComponent(
            "wild_hornets_day_camera_tier_4", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(4, WildHornetsCameraModule.DAY)
    );
    public static final RegistryObject<Item> WILD_HORNETS_DAY_CAMERA_TIER_5 = registerWildComponent(
            "wild_hornets_day_camera_tier_5", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(5, WildHornetsCameraModule.DAY)
    );

    /**
     * The night camera ids say "night" while the enum constant is NIGHT_VISION. A search for one
     * spelling will not find the other.
     */
    public static final RegistryObject<Item> WILD_HORNETS_NIGHT_CAMERA_TIER_1 = registerWildComponent(
            "wild_hornets_night_camera_tier_1", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(1, WildHornetsCameraModule.NIGHT_VISION)
    );
    public static final RegistryObject<Item> WILD_HORNETS_NIGHT_CAMERA_TIER_2 = registerWildComponent(
            "wild_hornets_night_camera_tier_2", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(2, WildHornetsCameraModule.NIGHT_VISION)
    );
    public static final RegistryObject<Item> WILD_HORNETS_NIGHT_CAMERA_TIER_3 = registerWildComponent(
            "wild_hornets_night_camera_tier_3", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(3, WildHornetsCameraModule.NIGHT_VISION)
    );
    public static final RegistryObject<Item> WILD_HORNETS_NIGHT_CAMERA_TIER_4 = registerWildComponent(
            "wild_hornets_night_camera_tier_4", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(4, WildHornetsCameraModule.NIGHT_VISION)
    );
    public static final RegistryObject<Item> WILD_HORNETS_NIGHT_CAMERA_TIER_5 = registerWildComponent(
            "wild_hornets_night_camera_tier_5", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(5, WildHornetsCameraModule.NIGHT_VISION)
    );

    /**
     * Thermal cameras follow the same tier sequence. Only the module constant changes, from
     * NIGHT_VISION to THERMAL.
     */
    public static final RegistryObject<Item> WILD_HORNETS_THERMAL_CAMERA_TIER_1 = registerWildComponent(
            "wild_hornets_thermal_camera_tier_1", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(1, WildHornetsCameraModule.THERMAL)
    );
    public static final RegistryObject<Item> WILD_HORNETS_THERMAL_CAMERA_TIER_2 = registerWildComponent(
            "wild_hornets_thermal_camera_tier_2", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(2, WildHornetsCameraModule.THERMAL)
    );
    public static final RegistryObject<Item> WILD_HORNETS_THERMAL_CAMERA_TIER_3 = registerWildComponent(
            "wild_hornets_thermal_camera_tier_3", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(3, WildHornetsCameraModule.THERMAL)
    );
    public static final RegistryObject<Item> WILD_HORNETS_THERMAL_CAMERA_TIER_4 = registerWildComponent(
            "wild_hornets_thermal_camera_tier_4", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(4, WildHornetsCameraModule.THERMAL)
    );
    public static final RegistryObject<Item> WILD_HORNETS_THERMAL_CAMERA_TIER_5 = registerWildComponent(
            "wild_hornets_thermal_camera_tier_5", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(5, WildHornetsCameraModule.THERMAL)
    );

    /**
     * Multisensor cameras complete the four camera modules. With these five entries the Wild
     * Hornets camera count reaches 4 × 5 = 20.
     */
    public static final RegistryObject<Item> WILD_HORNETS_MULTISENSOR_CAMERA_TIER_1 = registerWildComponent(
            "wild_hornets_multisensor_camera_tier_1", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(1, WildHornetsCameraModule.MULTISENSOR)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MULTISENSOR_CAMERA_TIER_2 = registerWildComponent(
            "wild_hornets_multisensor_camera_tier_2", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(2, WildHornetsCameraModule.MULTISENSOR)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MULTISENSOR_CAMERA_TIER_3 = registerWildComponent(
            "wild_hornets_multisensor_camera_tier_3", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(3, WildHornetsCameraModule.MULTISENSOR)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MULTISENSOR_CAMERA_TIER_4 = registerWildComponent(
            "wild_hornets_multisensor_camera_tier_4", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(4, WildHornetsCameraModule.MULTISENSOR)
    );
    public static final RegistryObject<Item> WILD_HORNETS_MULTISENSOR_CAMERA_TIER_5 = registerWildComponent(
            "wild_hornets_multisensor_camera_tier_5", WildHornetsComponentType.CAMERA, WildHornetsComponentSpecification.camera(5, WildHornetsCameraModule.MULTISENSOR)
    );

    /**
     * The electronics factory receives the component type as well as the tier, and each line
     * passes the same constant twice: once as the item's type and once inside electronics(tier,
     * type). When copying a line for a new electronics type, both places need the new constant.
     */
    public static final RegistryObject<Item> WILD_HORNETS_FLIGHT_CONTROLLER_TIER_1 = registerWildComponent(
            "wild_hornets_flight_controller_tier_1", WildHornetsComponentType.FLIGHT_CONTROLLER, WildHornetsComponentSpecification.electronics(1, WildHornetsComponentType.FLIGHT_CONTROLLER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_FLIGHT_CONTROLLER_TIER_2 = registerWildComponent(
            "wild_hornets_flight_controller_tier_2", WildHornetsComponentType.FLIGHT_CONTROLLER, WildHornetsComponentSpecification.electronics(2, WildHornetsComponentType.FLIGHT_CONTROLLER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_FLIGHT_CONTROLLER_TIER_3 = registerWildComponent(
            "wild_hornets_flight_controller_tier_3", WildHornetsComponentType.FLIGHT_CONTROLLER, WildHornetsComponentSpecification.electronics(3, WildHornetsComponentType.FLIGHT_CONTROLLER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_FLIGHT_CONTROLLER_TIER_4 = registerWildComponent(
            "wild_hornets_flight_controller_tier_4", WildHornetsComponentType.FLIGHT_CONTROLLER, WildHornetsComponentSpecification.electronics(4, WildHornetsComponentType.FLIGHT_CONTROLLER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_FLIGHT_CONTROLLER_TIER_5 = registerWildComponent(
            "wild_hornets_flight_controller_tier_5", WildHornetsComponentType.FLIGHT_CONTROLLER, WildHornetsComponentSpecification.electronics(5, WildHornetsComponentType.FLIGHT_CONTROLLER)
    );

    /**
     * ESC entries reuse the electronics factory with WildHornetsComponentType.ESC in both
     * positions, tiers 1 to 5.
     */
    public static final RegistryObject<Item> WILD_HORNETS_ESC_TIER_1 = registerWildComponent(
            "wild_hornets_esc_tier_1", WildHornetsComponentType.ESC, WildHornetsComponentSpecification.electronics(1, WildHornetsComponentType.ESC)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ESC_TIER_2 = registerWildComponent(
            "wild_hornets_esc_tier_2", WildHornetsComponentType.ESC, WildHornetsComponentSpecification.electronics(2, WildHornetsComponentType.ESC)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ESC_TIER_3 = registerWildComponent(
            "wild_hornets_esc_tier_3", WildHornetsComponentType.ESC, WildHornetsComponentSpecification.electronics(3, WildHornetsComponentType.ESC)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ESC_TIER_4 = registerWildComponent(
            "wild_hornets_esc_tier_4", WildHornetsComponentType.ESC, WildHornetsComponentSpecification.electronics(4, WildHornetsComponentType.ESC)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ESC_TIER_5 = registerWildComponent(
            "wild_hornets_esc_tier_5", WildHornetsComponentType.ESC, WildHornetsComponentSpecification.electronics(5, WildHornetsComponentType.ESC)
    );

    /**
     * Video transmitters repeat the pattern with VIDEO_TRANSMITTER, so their specifications come
     * from the same factory as the flight controllers and ESCs.
     */
    public static final RegistryObject<Item> WILD_HORNETS_VIDEO_TRANSMITTER_TIER_1 = registerWildComponent(
            "wild_hornets_video_transmitter_tier_1", WildHornetsComponentType.VIDEO_TRANSMITTER, WildHornetsComponentSpecification.electronics(1, WildHornetsComponentType.VIDEO_TRANSMITTER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_VIDEO_TRANSMITTER_TIER_2 = registerWildComponent(
            "wild_hornets_video_transmitter_tier_2", WildHornetsComponentType.VIDEO_TRANSMITTER, WildHornetsComponentSpecification.electronics(2, WildHornetsComponentType.VIDEO_TRANSMITTER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_VIDEO_TRANSMITTER_TIER_3 = registerWildComponent(
            "wild_hornets_video_transmitter_tier_3", WildHornetsComponentType.VIDEO_TRANSMITTER, WildHornetsComponentSpecification.electronics(3, WildHornetsComponentType.VIDEO_TRANSMITTER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_VIDEO_TRANSMITTER_TIER_4 = registerWildComponent(
            "wild_hornets_video_transmitter_tier_4", WildHornetsComponentType.VIDEO_TRANSMITTER, WildHornetsComponentSpecification.electronics(4, WildHornetsComponentType.VIDEO_TRANSMITTER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_VIDEO_TRANSMITTER_TIER_5 = registerWildComponent(
            "wild_hornets_video_transmitter_tier_5", WildHornetsComponentType.VIDEO_TRANSMITTER, WildHornetsComponentSpecification.electronics(5, WildHornetsComponentType.VIDEO_TRANSMITTER)
    );

    /**
     * Control receivers are another electronics family with no extra parameters beyond tier and
     * type.
     */
    public static final RegistryObject<Item> WILD_HORNETS_CONTROL_RECEIVER_TIER_1 = registerWildComponent(
            "wild_hornets_control_receiver_tier_1", WildHornetsComponentType.CONTROL_RECEIVER, WildHornetsComponentSpecification.electronics(1, WildHornetsComponentType.CONTROL_RECEIVER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_CONTROL_RECEIVER_TIER_2 = registerWildComponent(
            "wild_hornets_control_receiver_tier_2", WildHornetsComponentType.CONTROL_RECEIVER, WildHornetsComponentSpecification.electronics(2, WildHornetsComponentType.CONTROL_RECEIVER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_CONTROL_RECEIVER_TIER_3 = registerWildComponent(
            "wild_hornets_control_receiver_tier_3", WildHornetsComponentType.CONTROL_RECEIVER, WildHornetsComponentSpecification.electronics(3, WildHornetsComponentType.CONTROL_RECEIVER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_CONTROL_RECEIVER_TIER_4 = registerWildComponent(
            "wild_hornets_control_receiver_tier_4", WildHornetsComponentType.CONTROL_RECEIVER, WildHornetsComponentSpecification.electronics(4, WildHornetsComponentType.CONTROL_RECEIVER)
    );
    public static final RegistryObject<Item> WILD_HORNETS_CONTROL_RECEIVER_TIER_5 = registerWildComponent(
            "wild_hornets_control_receiver_tier_5", WildHornetsComponentType.CONTROL_RECEIVER, WildHornetsComponentSpecification.electronics(5, WildHornetsComponentType.CONTROL_RECEIVER)
    );

    /**
     * Wild Hornets antennas are built by the electronics factory. The generic antennas above
     * instead go through DroneComponentSpecification.forTier with DroneComponentType.ANTENNA, so
     * the two antenna families do not share specification code.
     */
    public static final RegistryObject<Item> WILD_HORNETS_ANTENNA_TIER_1 = registerWildComponent(
            "wild_hornets_antenna_tier_1", WildHornetsComponentType.ANTENNA, WildHornetsComponentSpecification.electronics(1, WildHornetsComponentType.ANTENNA)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ANTENNA_TIER_2 = registerWildComponent(
            "wild_hornets_antenna_tier_2", WildHornetsComponentType.ANTENNA, WildHornetsComponentSpecification.electronics(2, WildHornetsComponentType.ANTENNA)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ANTENNA_TIER_3 = registerWildComponent(
            "wild_hornets_antenna_tier_3", WildHornetsComponentType.ANTENNA, WildHornetsComponentSpecification.electronics(3, WildHornetsComponentType.ANTENNA)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ANTENNA_TIER_4 = registerWildComponent(
            "wild_hornets_antenna_tier_4", WildHornetsComponentType.ANTENNA, WildHornetsComponentSpecification.electronics(4, WildHornetsComponentType.ANTENNA)
    );
    public static final RegistryObject<Item> WILD_HORNETS_ANTENNA_TIER_5 = registerWildComponent(
            "wild_hornets_antenna_tier_5", WildHornetsComponentType.ANTENNA, WildHornetsComponentSpecification.electronics(5, WildHornetsComponentType.ANTENNA)
    );

    /**
     * Warhead modules are built and registered exactly like the other electronics entries, but
     * none of these five appears in WILD_HORNETS_COMPONENT_ITEMS. Code that iterates that list
     * therefore does not see them.
     */
    public static final RegistryObject<Item> WILD_HORNETS_WARHEAD_MODULE_TIER_1 = registerWildComponent(
            "wild_hornets_warhead_module_tier_1", WildHornetsComponentType.WARHEAD, WildHornetsComponentSpecification.electronics(1, WildHornetsComponentType.WARHEAD)
    );
    public static final RegistryObject<Item> WILD_HORNETS_WARHEAD_MODULE_TIER_2 = registerWildComponent(
            "wild_hornets_warhead_module_tier_2", WildHornetsComponentType.WARHEAD, WildHornetsComponentSpecification.electronics(2, WildHornetsComponentType.WARHEAD)
    );
    public static final RegistryObject<Item> WILD_HORNETS_WARHEAD_MODULE_TIER_3 = registerWildComponent(
            "wild_hornets_warhead_module_tier_3", WildHornetsComponentType.WARHEAD, WildHornetsComponentSpecification.electronics(3, WildHornetsComponentType.WARHEAD)
    );
    public static final RegistryObject<Item> WILD_HORNETS_WARHEAD_MODULE_TIER_4 = registerWildComponent(
            "wild_hornets_warhead_module_tier_4", WildHornetsComponentType.WARHEAD, WildHornetsComponentSpecification.electronics(4, WildHornetsComponentType.WARHEAD)
    );
    public static final RegistryObject<Item> WILD_HORNETS_WARHEAD_MODULE_TIER_5 = registerWildComponent(
            "wild_hornets_warhead_module_tier_5", WildHornetsComponentType.WARHEAD, WildHornetsComponentSpecification.electronics(5, WildHornetsComponentType.WARHEAD)
    );

    /**
     * The Mavic frame is built only from Properties. Its parts are the MAVIC_* component items
     * that follow, each created through registerMavicComponent.
     */
    public static final RegistryObject<Item> MAVIC_FRAME = ITEMS.register(
            "mavic_frame",
            () -> new MavicFrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Mavic motors pass the tier straight to MavicComponentSpecification.motor. As with the Wild
     * Hornets helper, the specification object exists from class initialisation, before the item
     * does.
     */
    public static final RegistryObject<Item> MAVIC_MOTOR_TIER_1 = registerMavicComponent(
            "mavic_motor_tier_1", MavicComponentType.MOTOR, MavicComponentSpecification.motor(1)
    );
    public static final RegistryObject<Item> MAVIC_MOTOR_TIER_2 = registerMavicComponent(
            "mavic_motor_tier_2", MavicComponentType.MOTOR, MavicComponentSpecification.motor(2)
    );
    public static final RegistryObject<Item> MAVIC_MOTOR_TIER_3 = registerMavicComponent(
            "mavic_motor_tier_3", MavicComponentType.MOTOR, MavicComponentSpecification.motor(3)
    );
    public static final RegistryObject<Item> MAVIC_MOTOR_TIER_4 = registerMavicComponent(
            "mavic_motor_tier_4", MavicComponentType.MOTOR, MavicComponentSpecification.motor(4)
    );
    public static final RegistryObject<Item> MAVIC_MOTOR_TIER_5 = registerMavicComponent(
            "mavic_motor_tier_5", MavicComponentType.MOTOR, MavicComponentSpecification.motor(5)
    );

    /**
     * Mavic propellers have one item per tier and no direction parameter, unlike the Wild Hornets
     * CW and CCW pairs.
     */
    public static final RegistryObject<Item> MAVIC_PROPELLER_TIER_1 = registerMavicComponent(
            "mavic_propeller_tier_1", MavicComponentType.PROPELLER, MavicComponentSpecification.propeller(1)
    );
    public static final RegistryObject<Item> MAVIC_PROPELLER_TIER_2 = registerMavicComponent(
            "mavic_propeller_tier_2", MavicComponentType.PROPELLER, MavicComponentSpecification.propeller(2)
    );
    public static final RegistryObject<Item> MAVIC_PROPELLER_TIER_3 = registerMavicComponent(
            "mavic_propeller_tier_3", MavicComponentType.PROPELLER, MavicComponentSpecification.propeller(3)
    );
    public static final RegistryObject<Item> MAVIC_PROPELLER_TIER_4 = registerMavicComponent(
            "mavic_propeller_tier_4", MavicComponentType.PROPELLER, MavicComponentSpecification.propeller(4)
    );
    public static final RegistryObject<Item> MAVIC_PROPELLER_TIER_5 = registerMavicComponent(
            "mavic_propeller_tier_5", MavicComponentType.PROPELLER, MavicComponentSpecification.propeller(5)
    );

    /**
     * Batteries follow the same tier 1 to 5 pattern through MavicComponentSpecification.battery.
     */
    public static final RegistryObject<Item> MAVIC_BATTERY_TIER_1 = registerMavicComponent(
            "mavic_battery_tier_1", MavicComponentType.BATTERY, MavicComponentSpecification.battery(1)
    );
    public static final RegistryObject<Item> MAVIC_BATTERY_TIER_2 = registerMavicComponent(
            "mavic_battery_tier_2", MavicComponentType.BATTERY, MavicComponentSpecification.battery(2)
    );
    public static final RegistryObject<Item> MAVIC_BATTERY_TIER_3 = registerMavicComponent(
            "mavic_battery_tier_3", MavicComponentType.BATTERY, MavicComponentSpecification.battery(3)
    );
    public static final RegistryObject<Item> MAVIC_BATTERY_TIER_4 = registerMavicComponent(
            "mavic_battery_tier_4", MavicComponentType.BATTERY, MavicComponentSpecification.battery(4)
    );
    public static final RegistryObject<Item> MAVIC_BATTERY_TIER_5 = registerMavicComponent(
            "mavic_battery_tier_5", MavicComponentType.BATTERY, MavicComponentSpecification.battery(5)
    );

    /**
     * Multisensor is the only Mavic camera variant registered. Its factory takes just the tier,
     * and the item type is MavicComponentType.CAMERA.
     */
    public static final RegistryObject<Item> MAVIC_MULTISENSOR_CAMERA_TIER_1 = registerMavicComponent(
            "mavic_multisensor_camera_tier_1", MavicComponentType.CAMERA, MavicComponentSpecification.multisensorCamera(1)
    );
    public static final RegistryObject<Item> MAVIC_MULTISENSOR_CAMERA_TIER_2 = registerMavicComponent(
            "mavic_multisensor_camera_tier_2", MavicComponentType.CAMERA, MavicComponentSpecification.multisensorCamera(2)
    );
    public static final RegistryObject<Item> MAVIC_MULTISENSOR_CAMERA_TIER_3 = registerMavicComponent(
            "mavic_multisensor_camera_tier_3", MavicComponentType.CAMERA, MavicComponentSpecification.multisensorCamera(3)
    );
    public static final RegistryObject<Item> MAVIC_MULTISENSOR_CAMERA_TIER_4 = registerMavicComponent(
            "mavic_multisensor_camera_tier_4", MavicComponentType.CAMERA, MavicComponentSpecification.multisensorCamera(4)
    );
    public static final RegistryObject<Item> MAVIC_MULTISENSOR_CAMERA_TIER_5 = registerMavicComponent(
            "mavic_multisensor_camera_tier_5", MavicComponentType.CAMERA, MavicComponentSpecification.multisensorCamera(5)
    );

    /**
     * Flight controller specifications come from a dedicated flightController(tier) factory rather
     * than a shared electronics factory with a type argument.
     */
    public static final RegistryObject<Item> MAVIC_FLIGHT_CONTROLLER_TIER_1 = registerMavicComponent(
            "mavic_flight_controller_tier_1", MavicComponentType.FLIGHT_CONTROLLER,
            MavicComponentSpecification.flightController(1)
    );
    public static final RegistryObject<Item> MAVIC_FLIGHT_CONTROLLER_TIER_2 = registerMavicComponent(
            "mavic_flight_controller_tier_2", MavicComponentType.FLIGHT_CONTROLLER,
            MavicComponentSpecification.flightController(2)
    );
    public static final RegistryObject<Item> MAVIC_FLIGHT_CONTROLLER_TIER_3 = registerMavicComponent(
            "mavic_flight_controller_tier_3", MavicComponentType.FLIGHT_CONTROLLER,
            MavicComponentSpecification.flightController(3)
    );
    public static final RegistryObject<Item> MAVIC_FLIGHT_CONTROLLER_TIER_4 = registerMavicComponent(
            "mavic_flight_controller_tier_4", MavicComponentType.FLIGHT_CONTROLLER,
            MavicComponentSpecification.flightController(4)
    );
    public static final RegistryObject<Item> MAVIC_FLIGHT_CONTROLLER_TIER_5 = registerMavicComponent(
            "mavic_flight_controller_tier_5", MavicComponentType.FLIGHT_CONTROLLER,
            MavicComponentSpecification.flightController(5)
    );

    /**
     * Control modules use controlModule(tier) and the CONTROL_MODULE type; the five tiers differ
     * only in the number passed.
     */
    public static final RegistryObject<Item> MAVIC_CONTROL_MODULE_TIER_1 = registerMavicComponent(
            "mavic_control_module_tier_1", MavicComponentType.CONTROL_MODULE,
            MavicComponentSpecification.controlModule(1)
    );
    public static final RegistryObject<Item> MAVIC_CONTROL_MODULE_TIER_2 = registerMavicComponent(
            "mavic_control_module_tier_2", MavicComponentType.CONTROL_MODULE,
            MavicComponentSpecification.controlModule(2)
    );
    public static final RegistryObject<Item> MAVIC_CONTROL_MODULE_TIER_3 = registerMavicComponent(
            "mavic_control_module_tier_3", MavicComponentType.CONTROL_MODULE,
            MavicComponentSpecification.controlModule(3)
    );
    public static final RegistryObject<Item> MAVIC_CONTROL_MODULE_TIER_4 = registerMavicComponent(
            "mavic_control_module_tier_4", MavicComponentType.CONTROL_MODULE,
            MavicComponentSpecification.controlModule(4)
    );
    public static final RegistryObject<Item> MAVIC_CONTROL_MODULE_TIER_5 = registerMavicComponent(
            "mavic_control_module_tier_5", MavicComponentType.CONTROL_MODULE,
            MavicComponentSpecification.controlModule(5)
    );

    /**
     * Obstacle sensors are the last tiered Mavic family. The list MAVIC_COMPONENT_ITEMS holds
     * these five, after the control modules.
     */
    public static final RegistryObject<Item> MAVIC_OBSTACLE_SENSOR_TIER_1 = registerMavicComponent(
            "mavic_obstacle_sensor_tier_1", MavicComponentType.OBSTACLE_SENSOR,
            MavicComponentSpecification.obstacleSensor(1)
    );
    public static final RegistryObject<Item> MAVIC_OBSTACLE_SENSOR_TIER_2 = registerMavicComponent(
            "mavic_obstacle_sensor_tier_2", MavicComponentType.OBSTACLE_SENSOR,
            MavicComponentSpecification.obstacleSensor(2)
    );
    public static final RegistryObject<Item> MAVIC_OBSTACLE_SENSOR_TIER_3 = registerMavicComponent(
            "mavic_obstacle_sensor_tier_3", MavicComponentType.OBSTACLE_SENSOR,
            MavicComponentSpecification.obstacleSensor(3)
    );
    public static final RegistryObject<Item> MAVIC_OBSTACLE_SENSOR_TIER_4 = registerMavicComponent(
            "mavic_obstacle_sensor_tier_4", MavicComponentType.OBSTACLE_SENSOR,
            MavicComponentSpecification.obstacleSensor(4)
    );
    public static final RegistryObject<Item> MAVIC_OBSTACLE_SENSOR_TIER_5 = registerMavicComponent(
            "mavic_obstacle_sensor_tier_5", MavicComponentType.OBSTACLE_SENSOR,
            MavicComponentSpecification.obstacleSensor(5)
    );

    /**
     * The double payload release has no tier: doubleRelease() takes no argument, so only one item
     * exists. It is the final entry of MAVIC_COMPONENT_ITEMS.
     */
    public static final RegistryObject<Item> MAVIC_DOUBLE_PAYLOAD_RELEASE = registerMavicComponent(
            "mavic_double_payload_release", MavicComponentType.PAYLOAD_RELEASE,
            MavicComponentSpecification.doubleRelease()
    );

    /**
     * The mini payload is built with the Mavic component helper and therefore passes 16 to
     * m_41487_. It is listed in DRONE_PAYLOAD_ITEMS, not in MAVIC_COMPONENT_ITEMS.
     */
    public static final RegistryObject<Item> MAVIC_MINI_PAYLOAD = registerMavicComponent(
            "mavic_mini_payload", MavicComponentType.MINI_PAYLOAD, MavicComponentSpecification.miniPayload()
    );

    @Deprecated
    public static final RegistryObject<Item> MAVIC_MOTOR_SET = registerMavicComponent(
            "mavic_motor_set", MavicComponentType.MOTOR, MavicComponentSpecification.motor(4)
    );

    /**
     * Like the deprecated motor set, this entry is still registered under its own id. Its
     * specification comes from propeller(4), matching MAVIC_PROPELLER_TIER_4, and it stays out of
     * every list below.
     */
    @Deprecated
    public static final RegistryObject<Item> MAVIC_PROPELLER_SET = registerMavicComponent(
            "mavic_propeller_set", MavicComponentType.PROPELLER, MavicComponentSpecification.propeller(4)
    );

    /**
     * A standalone item built only from Properties with argument 1. It does not belong to any
     * family list.
     */
    public static final RegistryObject<Item> BATTERY_SERVICE_MODULE = ITEMS.register(
            "battery_service_module",
            () -> new BatteryServiceModuleItem(new Item.Properties().m_41487_(1))
    );

    /**
     * The Baba Yaga frame is the base for the untiered components below. Each of those components
     * is built through registerBabaYagaComponent with a no-argument specification factory.
     */
    public static final RegistryObject<Item> BABA_YAGA_FRAME = ITEMS.register(
            "baba_yaga_frame",
            () -> new BabaYagaFrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Baba Yaga components have no tier: every specification factory used for this family is
     * called without arguments, so each component type has exactly one item.
     */
    public static final RegistryObject<Item> BABA_YAGA_HEAVY_MOTOR = registerBabaYagaComponent(
            "baba_yaga_heavy_motor", BabaYagaComponentType.MOTOR, BabaYagaComponentSpecification.motor()
    );
    /**
     * The two Baba Yaga propellers share the same propeller() specification factory and differ
     * only in component type, PROPELLER_CW versus PROPELLER_CCW. Here rotation is carried by the
     * type, whereas the Wild Hornets propellers carry it in the specification.
     */
    public static final RegistryObject<Item> BABA_YAGA_PROPELLER_CW = registerBabaYagaComponent(
            "baba_yaga_propeller_cw", BabaYagaComponentType.PROPELLER_CW, BabaYagaComponentSpecification.propeller()
    );
    public static final RegistryObject<Item> BABA_YAGA_PROPELLER_CCW = registerBabaYagaComponent(
            "baba_yaga_propeller_ccw", BabaYagaComponentType.PROPELLER_CCW, BabaYagaComponentSpecification.propeller()
    );
    public static final RegistryObject<Item> BABA_YAGA_BATTERY = registerBabaYagaComponent(
            "baba_yaga_battery", BabaYagaComponentType.BATTERY, BabaYagaComponentSpecification.battery()
    );
    /**
     * The Baba Yaga camera has its own MULTISENSOR_CAMERA component type. The Mavic and Wild
     * Hornets multisensor cameras instead use a general CAMERA type.
     */
    public static final RegistryObject<Item> BABA_YAGA_MULTISENSOR_CAMERA = registerBabaYagaComponent(
            "baba_yaga_multisensor_camera", BabaYagaComponentType.MULTISENSOR_CAMERA,
            BabaYagaComponentSpecification.multisensorCamera()
    );
    public static final RegistryObject<Item> BABA_YAGA_FLIGHT_CONTROLLER = registerBabaYagaComponent(
            "baba_yaga_flight_controller", BabaYagaComponentType.FLIGHT_CONTROLLER,
            BabaYagaComponentSpecification.flightController()
    );
    /**
     * The control link and antenna are separate Baba Yaga component types, each with a single item
     * and its own no-argument factory.
     */
    public static final RegistryObject<Item> BABA_YAGA_CONTROL_LINK = registerBabaYagaComponent(
            "baba_yaga_control_link", BabaYagaComponentType.CONTROL_LINK, BabaYagaComponentSpecification.controlLink()
    );
    public static final RegistryObject<Item> BABA_YAGA_ANTENNA = registerBabaYagaComponent(
            "baba_yaga_antenna", BabaYagaComponentType.ANTENNA, BabaYagaComponentSpecification.antenna()
    );
    /**
     * Landing gear and the payload rack after it have no counterpart among the other families
     * registered here.
     */
    public static final RegistryObject<Item> BABA_YAGA_LANDING_GEAR = registerBabaYagaComponent(
            "baba_yaga_landing_gear", BabaYagaComponentType.LANDING_GEAR, BabaYagaComponentSpecification.landingGear()
    );
    public static final RegistryObject<Item> BABA_YAGA_PAYLOAD_RACK = registerBabaYagaComponent(
            "baba_yaga_payload_rack", BabaYagaComponentType.PAYLOAD_RACK, BabaYagaComponentSpecification.payloadRack()
    );
    /**
     * The payload is created through the component helper but is left out of
     * BABA_YAGA_COMPONENT_ITEMS, so that list holds ten entries. The payload is grouped instead
     * with the Mavic mini payload in DRONE_PAYLOAD_ITEMS.
     */
    public static final RegistryObject<Item> BABA_YAGA_PAYLOAD = registerBabaYagaComponent(
            "baba_yaga_payload", BabaYagaComponentType.PAYLOAD, BabaYagaComponentSpecification.payload()
    );

    /**
     * The Molniya-1, Hornet and Lancet frames that follow are plain frame items. Each takes only
     * Properties with argument 1, and no component items are registered for them in this class.
     */
    public static final RegistryObject<Item> MOLNIYA_1_FRAME = ITEMS.register(
            "molniya_1_frame",
            () -> new Molniya1FrameItem(new Item.Properties().m_41487_(1))
    );

    public static final RegistryObject<Item> HORNET_FRAME = ITEMS.register(
            "hornet_frame",
            () -> new HornetFrameItem(new Item.Properties().m_41487_(1))
    );

    public static final RegistryObject<Item> LANCET_FRAME = ITEMS.register(
            "lancet_frame",
            () -> new LancetFrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * The FP-1 frame and its launch booster are two independent items. Nothing here links the
     * booster to the frame beyond the shared name prefix.
     */
    public static final RegistryObject<Item> FP_1_FRAME = ITEMS.register(
            "fp_1_frame",
            () -> new FP1FrameItem(new Item.Properties().m_41487_(1))
    );

    public static final RegistryObject<Item> FP_1_LAUNCH_BOOSTER = ITEMS.register(
            "fp_1_launch_booster",
            () -> new FP1LaunchBoosterItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Geran-2 has a booster item declared a few fields further down. Geran-3, declared next, has
     * no booster registered in this class.
     */
    public static final RegistryObject<Item> GERAN_2_FRAME = ITEMS.register(
            "geran_2_frame",
            () -> new Geran2FrameItem(new Item.Properties().m_41487_(1))
    );

    public static final RegistryObject<Item> GERAN_3_FRAME = ITEMS.register(
            "geran_3_frame",
            () -> new Geran3FrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Declared after the Geran-3 frame rather than beside its own frame. Field order here only
     * affects the order of class initialisation, not which frame the booster belongs to.
     */
    public static final RegistryObject<Item> GERAN_2_LAUNCH_BOOSTER = ITEMS.register(
            "geran_2_launch_booster",
            () -> new Geran2LaunchBoosterItem(new Item.Properties().m_41487_(1))
    );

    /**
     * The UJ-25 frame is paired by name with the launch booster declared right after it, following
     * the same pattern as FP-1 and Geran-2.
     */
    public static final RegistryObject<Item> UJ_25_FRAME = ITEMS.register(
            "uj_25_frame",
            () -> new UJ25FrameItem(new Item.Properties().m_41487_(1))
    );

    public static final RegistryObject<Item> UJ_25_LAUNCH_BOOSTER = ITEMS.register(
            "uj_25_launch_booster",
            () -> new UJ25LaunchBoosterItem(new Item.Properties().m_41487_(1))
    );

    /**
     * The P1 Sun frame is a plain frame item. Its warheads are registered separately a few fields
     * below, and P1_SUN_COMPONENT_ITEMS lists those warheads without the frame.
     */
    public static final RegistryObject<Item> P1_SUN_FRAME = ITEMS.register(
            "p1_sun_frame",
            () -> new P1SunFrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Another plain frame built only from Properties, with no tiered parts registered here.
     */
    public static final RegistryObject<Item> ALEXA_SPATIUM_FRAME = ITEMS.register(
            "alexa_spatium_frame",
            () -> new AlexaSpatiumFrameItem(new Item.Properties().m_41487_(1))
    );

    /**
     * P1 Sun warheads take their tier as a P1SunWarheadTier enum constant rather than an int. They
     * are registered directly with argument 1, not through a helper that would pass 16.
     */
    public static final RegistryObject<Item> P1_SUN_WARHEAD_TIER_1 = ITEMS.register(
            "p1_sun_warhead_tier_1",
            () -> new P1SunWarheadItem(P1SunWarheadTier.TIER_1, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> P1_SUN_WARHEAD_TIER_2 = ITEMS.register(
            "p1_sun_warhead_tier_2",
            () -> new P1SunWarheadItem(P1SunWarheadTier.TIER_2, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> P1_SUN_WARHEAD_TIER_3 = ITEMS.register(
            "p1_sun_warhead_tier_3",
            () -> new P1SunWarheadItem(P1SunWarheadTier.TIER_3, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> P1_SUN_WARHEAD_TIER_4 = ITEMS.register(
            "p1_sun_warhead_tier_4",
            () -> new P1SunWarheadItem(P1SunWarheadTier.TIER_4, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> P1_SUN_WARHEAD_TIER_5 = ITEMS.register(
            "p1_sun_warhead_tier_5",
            () -> new P1SunWarheadItem(P1SunWarheadTier.TIER_5, new Item.Properties().m_41487_(1))
    );

    /**
     * The radar is a standalone item with only Properties, and no family list includes it.
     */
    public static final RegistryObject<Item> RADAR_LYS_M = ITEMS.register(
            "radar_lys_m",
            () -> new LysRadarItem(new Item.Properties().m_41487_(1))
    );

    /**
     * A block item: its supplier calls ModBlocks.GROUND_STATION.get(). That works only because
     * Forge runs block registration before item registration, and only if ModBlocks' own register
     * has also been attached to the event bus; otherwise get() fails when this supplier runs.
     */
    public static final RegistryObject<Item> GROUND_STATION = ITEMS.register(
            "ground_station",
            () -> new GroundStationBlockItem(ModBlocks.GROUND_STATION.get(), new Item.Properties().m_41487_(1))
    );

    /**
     * The launch rail block item has the same dependency: ModBlocks.DRONE_LAUNCH_RAIL must already
     * be registered when Forge invokes this supplier.
     */
    public static final RegistryObject<Item> DRONE_LAUNCH_RAIL = ITEMS.register(
            "drone_launch_rail",
            () -> new DroneLaunchRailBlockItem(ModBlocks.DRONE_LAUNCH_RAIL.get(), new Item.Properties().m_41487_(1))
    );

    /**
     * This supplier also needs ModBlocks.HEAVY_STRIKE_LAUNCHER. The block is resolved lazily
     * inside the lambda, not at class initialisation, so ModItems can load before the blocks
     * exist.
     */
    public static final RegistryObject<Item> HEAVY_STRIKE_LAUNCHER = ITEMS.register(
            "heavy_strike_launcher",
            () -> new HeavyStrikeLauncherBlockItem(
                    ModBlocks.HEAVY_STRIKE_LAUNCHER.get(),
                    new Item.Properties().m_41487_(1)
            )
    );

    /**
     * The catapult follows the same lazy block lookup. The arguments are only split across lines;
     * the construction is the same as for the other block items.
     */
    public static final RegistryObject<Item> JET_INTERCEPTOR_CATAPULT = ITEMS.register(
            "jet_interceptor_catapult",
            () -> new JetInterceptorCatapultBlockItem(
                    ModBlocks.JET_INTERCEPTOR_CATAPULT.get(),
                    new Item.Properties().m_41487_(1)
            )
    );

    /**
     * The remote controller is the last registered entry. Everything after it is grouping lists
     * and helpers that create no new ids.
     */
    public static final RegistryObject<Item> REMOTE_CONTROLLER = ITEMS.register(
            "remote_controller",
            () -> new RemoteControllerItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Immutable by List.of, so add or remove calls throw UnsupportedOperationException. List.of
     * also throws NullPointerException on a null element, so every field listed must be
     * initialised above this one. The 31 entries are 6 types × 5 tiers plus the relay module; the
     * Sych frame is not included.
     */
    public static final List<RegistryObject<Item>> SYCH_COMPONENT_ITEMS = List.of(
            BASIC_BATTERY,
            BATTERY_TIER_2,
            BATTERY_TIER_3,
            BATTERY_TIER_4,
            BATTERY_TIER_5,
            BASIC_CAMERA,
            CAMERA_TIER_2,
            CAMERA_TIER_3,
            CAMERA_TIER_4,
            CAMERA_TIER_5,
            BASIC_MOTOR_SET,
            MOTOR_SET_TIER_2,
            MOTOR_SET_TIER_3,
            MOTOR_SET_TIER_4,
            MOTOR_SET_TIER_5,
            BASIC_PROPELLER_SET,
            PROPELLER_SET_TIER_2,
            PROPELLER_SET_TIER_3,
            PROPELLER_SET_TIER_4,
            PROPELLER_SET_TIER_5,
            BASIC_ANTENNA,
            ANTENNA_TIER_2,
            ANTENNA_TIER_3,
            ANTENNA_TIER_4,
            ANTENNA_TIER_5,
            BASIC_FLIGHT_CONTROLLER,
            FLIGHT_CONTROLLER_TIER_2,
            FLIGHT_CONTROLLER_TIER_3,
            FLIGHT_CONTROLLER_TIER_4,
            FLIGHT_CONTROLLER_TIER_5,
            SYCH_RELAY_MODULE
    );

    /**
     * Holds 65 handles: 5 motors, 10 propellers, 5 batteries, 20 cameras and 25 electronics across
     * five types. The five warhead modules are registered but not listed, so the 70 Wild Hornets
     * component items registered above are not all here.
     */
    public static final List<RegistryObject<Item>> WILD_HORNETS_COMPONENT_ITEMS = List.of(
            WILD_HORNETS_MOTOR_TIER_1,
            WILD_HORNETS_MOTOR_TIER_2,
            WILD_HORNETS_MOTOR_TIER_3,
            WILD_HORNETS_MOTOR_TIER_4,
            WILD_HORNETS_MOTOR_TIER_5,
            WILD_HORNETS_PROPELLER_CW_TIER_1,
            WILD_HORNETS_PROPELLER_CW_TIER_2,
            WILD_HORNETS_PROPELLER_CW_TIER_3,
            WILD_HORNETS_PROPELLER_CW_TIER_4,
            WILD_HORNETS_PROPELLER_CW_TIER_5,
            WILD_HORNETS_PROPELLER_CCW_TIER_1,
            WILD_HORNETS_PROPELLER_CCW_TIER_2,
            WILD_HORNETS_PROPELLER_CCW_TIER_3,
            WILD_HORNETS_PROPELLER_CCW_TIER_4,
            WILD_HORNETS_PROPELLER_CCW_TIER_5,
            WILD_HORNETS_BATTERY_TIER_1,
            WILD_HORNETS_BATTERY_TIER_2,
            WILD_HORNETS_BATTERY_TIER_3,
            WILD_HORNETS_BATTERY_TIER_4,
            WILD_HORNETS_BATTERY_TIER_5,
            WILD_HORNETS_DAY_CAMERA_TIER_1,
            WILD_HORNETS_DAY_CAMERA_TIER_2,
            WILD_HORNETS_DAY_CAMERA_TIER_3,
            WILD_HORNETS_DAY_CAMERA_TIER_4,
            WILD_HORNETS_DAY_CAMERA_TIER_5,
            WILD_HORNETS_NIGHT_CAMERA_TIER_1,
            WILD_HORNETS_NIGHT_CAMERA_TIER_2,
            WILD_HORNETS_NIGHT_CAMERA_TIER_3,
            WILD_HORNETS_NIGHT_CAMERA_TIER_4,
            WILD_HORNETS_NIGHT_CAMERA_TIER_5,
            WILD_HORNETS_THERMAL_CAMERA_TIER_1,
            WILD_HORNETS_THERMAL_CAMERA_TIER_2,
            WILD_HORNETS_THERMAL_CAMERA_TIER_3,
            WILD_HORNETS_THERMAL_CAMERA_TIER_4,
            WILD_HORNETS_THERMAL_CAMERA_TIER_5,
            WILD_HORNETS_MULTISENSOR_CAMERA_TIER_1,
            WILD_HORNETS_MULTISENSOR_CAMERA_TIER_2,
            WILD_HORNETS_MULTISENSOR_CAMERA_TIER_3,
            WILD_HORNETS_MULTISENSOR_CAMERA_TIER_4,
            WILD_HORNETS_MULTISENSOR_CAMERA_TIER_5,
            WILD_HORNETS_FLIGHT_CONTROLLER_TIER_1,
            WILD_HORNETS_FLIGHT_CONTROLLER_TIER_2,
            WILD_HORNETS_FLIGHT_CONTROLLER_TIER_3,
            WILD_HORNETS_FLIGHT_CONTROLLER_TIER_4,
            WILD_HORNETS_FLIGHT_CONTROLLER_TIER_5,
            WILD_HORNETS_ESC_TIER_1,
            WILD_HORNETS_ESC_TIER_2,
            WILD_HORNETS_ESC_TIER_3,
            WILD_HORNETS_ESC_TIER_4,
            WILD_HORNETS_ESC_TIER_5,
            WILD_HORNETS_VIDEO_TRANSMITTER_TIER_1,
            WILD_HORNETS_VIDEO_TRANSMITTER_TIER_2,
            WILD_HORNETS_VIDEO_TRANSMITTER_TIER_3,
            WILD_HORNETS_VIDEO_TRANSMITTER_TIER_4,
            WILD_HORNETS_VIDEO_TRANSMITTER_TIER_5,
            WILD_HORNETS_CONTROL_RECEIVER_TIER_1,
            WILD_HORNETS_CONTROL_RECEIVER_TIER_2,
            WILD_HORNETS_CONTROL_RECEIVER_TIER_3,
            WILD_HORNETS_CONTROL_RECEIVER_TIER_4,
            WILD_HORNETS_CONTROL_RECEIVER_TIER_5,
            WILD_HORNETS_ANTENNA_TIER_1,
            WILD_HORNETS_ANTENNA_TIER_2,
            WILD_HORNETS_ANTENNA_TIER_3,
            WILD_HORNETS_ANTENNA_TIER_4,
            WILD_HORNETS_ANTENNA_TIER_5
    );

    /**
     * Holds 36 handles: seven tiered families of five plus the double payload release. The mini
     * payload and the two deprecated set items are registered but omitted.
     */
    public static final List<RegistryObject<Item>> MAVIC_COMPONENT_ITEMS = List.of(
            MAVIC_MOTOR_TIER_1,
            MAVIC_MOTOR_TIER_2,
            MAVIC_MOTOR_TIER_3,
            MAVIC_MOTOR_TIER_4,
            MAVIC_MOTOR_TIER_5,
            MAVIC_PROPELLER_TIER_1,
            MAVIC_PROPELLER_TIER_2,
            MAVIC_PROPELLER_TIER_3,
            MAVIC_PROPELLER_TIER_4,
            MAVIC_PROPELLER_TIER_5,
            MAVIC_BATTERY_TIER_1,
            MAVIC_BATTERY_TIER_2,
            MAVIC_BATTERY_TIER_3,
            MAVIC_BATTERY_TIER_4,
            MAVIC_BATTERY_TIER_5,
            MAVIC_MULTISENSOR_CAMERA_TIER_1,
            MAVIC_MULTISENSOR_CAMERA_TIER_2,
            MAVIC_MULTISENSOR_CAMERA_TIER_3,
            MAVIC_MULTISENSOR_CAMERA_TIER_4,
            MAVIC_MULTISENSOR_CAMERA_TIER_5,
            MAVIC_FLIGHT_CONTROLLER_TIER_1,
            MAVIC_FLIGHT_CONTROLLER_TIER_2,
            MAVIC_FLIGHT_CONTROLLER_TIER_3,
            MAVIC_FLIGHT_CONTROLLER_TIER_4,
            MAVIC_FLIGHT_CONTROLLER_TIER_5,
            MAVIC_CONTROL_MODULE_TIER_1,
            MAVIC_CONTROL_MODULE_TIER_2,
            MAVIC_CONTROL_MODULE_TIER_3,
            MAVIC_CONTROL_MODULE_TIER_4,
            MAVIC_CONTROL_MODULE_TIER_5,
            MAVIC_OBSTACLE_SENSOR_TIER_1,
            MAVIC_OBSTACLE_SENSOR_TIER_2,
            MAVIC_OBSTACLE_SENSOR_TIER_3,
            MAVIC_OBSTACLE_SENSOR_TIER_4,
            MAVIC_OBSTACLE_SENSOR_TIER_5,
            MAVIC_DOUBLE_PAYLOAD_RELEASE
    );

    /**
     * Ten Baba Yaga handles, one per component type, in the order they are declared above.
     * BABA_YAGA_PAYLOAD is excluded and appears in DRONE_PAYLOAD_ITEMS instead.
     */
    public static final List<RegistryObject<Item>> BABA_YAGA_COMPONENT_ITEMS = List.of(
            BABA_YAGA_HEAVY_MOTOR,
            BABA_YAGA_PROPELLER_CW,
            BABA_YAGA_PROPELLER_CCW,
            BABA_YAGA_BATTERY,
            BABA_YAGA_MULTISENSOR_CAMERA,
            BABA_YAGA_FLIGHT_CONTROLLER,
            BABA_YAGA_CONTROL_LINK,
            BABA_YAGA_ANTENNA,
            BABA_YAGA_LANDING_GEAR,
            BABA_YAGA_PAYLOAD_RACK
    );

    /**
     * A cross-family list with exactly two entries: one Mavic item and one Baba Yaga item. Both
     * are built by their family's component helper.
     */
    public static final List<RegistryObject<Item>> DRONE_PAYLOAD_ITEMS = List.of(
            MAVIC_MINI_PAYLOAD,
            BABA_YAGA_PAYLOAD
    );

    /**
     * The five P1 Sun warheads in tier order. The P1 Sun frame itself is not part of this list.
     */
    public static final List<RegistryObject<Item>> P1_SUN_COMPONENT_ITEMS = List.of(
            P1_SUN_WARHEAD_TIER_1,
            P1_SUN_WARHEAD_TIER_2,
            P1_SUN_WARHEAD_TIER_3,
            P1_SUN_WARHEAD_TIER_4,
            P1_SUN_WARHEAD_TIER_5
    );

    /**
     * Private and empty so the class is never instantiated; all access goes through the static
     * members.
     */
    private ModItems() {
    }

    /**
     * Builds Baba Yaga component items with argument 16 to m_41487_, where the generic helper
     * passes 1. The specification is evaluated by the caller before this method runs, so each
     * lambda holds on to one fixed instance and hands it to every item the supplier creates.
     */
    private static RegistryObject<Item> registerBabaYagaComponent(
            String id,
            BabaYagaComponentType componentType,
            BabaYagaComponentSpecification specification
    ) {
        return ITEMS.register(
                id,
                () -> new BabaYagaComponentItem(componentType, specification, new Item.Properties().m_41487_(16))
        );
    }

    /**
     * Same shape as the Baba Yaga helper but constructs MavicComponentItem. It is used for every
     * Mavic part, including the payload item and the two deprecated entries, so they all receive
     * argument 16.
     */
    private static RegistryObject<Item> registerMavicComponent(
            String id,
            MavicComponentType componentType,
            MavicComponentSpecification specification
    ) {
        return ITEMS.register(
                id,
                () -> new MavicComponentItem(componentType, specification, new Item.Properties().m_41487_(16))
        );
    }

    /**
     * Wraps WildHornetsComponentItem in the same way. The component type passed here is stored on
     * the item, independently of any type passed to a specification factory, so the two are not
     * checked against each other in this class.
     */
    private static RegistryObject<Item> registerWildComponent(
            String id,
            WildHornetsComponentType componentType,
            WildHornetsComponentSpecification specification
    ) {
        return ITEMS.register(
                id,
                () -> new WildHornetsComponentItem(componentType, specification, new Item.Properties().m_41487_(16))
        );
    }

    /**
     * The only helper that defers specification lookup: forTier(componentType, tier) runs inside
     * the supplier, at registry time. Trace: registerComponent("camera_tier_3", CAMERA, 3) queues
     * a lambda, and the item event builds DroneComponentItem(CAMERA, forTier(CAMERA, 3),
     * properties with 1). The tier is not range-checked here.
     */
    private static RegistryObject<Item> registerComponent(String id, DroneComponentType componentType, int tier) {
        return ITEMS.register(
                id,
                () -> new DroneComponentItem(
                        componentType,
                        DroneComponentSpecification.forTier(componentType, tier),
                        new Item.Properties().m_41487_(1)
                )
        );
    }

    /**
     * Attaches the deferred register to the mod event bus, which must happen while the mod is
     * being constructed, before the item registry event fires. Calling this method first triggers
     * class initialisation, so every field's entry is queued before the attachment. Until this
     * runs, none of the suppliers above is ever invoked.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
