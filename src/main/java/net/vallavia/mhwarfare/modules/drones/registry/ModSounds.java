/*
 * Declares the drone sound events the mod registers, grouped by drone type with looping motor,
 * propeller and far-field layers plus one-shot cues, and three shared loops at the end. Each
 * constant is created while the class initialises, through fixed(), which only queues a supplier
 * on the deferred register. The SoundEvent objects are built later, when the registry event
 * reaches that register. Nothing is queued with the game until register(IEventBus) attaches the
 * register to an event bus, so the constants stay empty if that call is skipped.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * Bound to the "mhwarfare" namespace. This must stay equal to the namespace fixed() writes
     * into each ResourceLocation, or the registry key and the event's own id would differ.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhwarfare");

    /**
     * In each drone group the largest range value belongs to a loop, and one-shot cues get smaller
     * or equal values. For example, the SYCH loops use 640 against 48 for the gear sounds.
     */
    public static final RegistryObject<SoundEvent> SYCH_ENGINE_LOOP = fixed("sych_engine_loop", 640.0F);
    public static final RegistryObject<SoundEvent> SYCH_PROPELLER_LOOP = fixed("sych_propeller_loop", 640.0F);
    public static final RegistryObject<SoundEvent> SYCH_FAR_FIELD_LOOP = fixed("sych_far_field_loop", 640.0F);
    public static final RegistryObject<SoundEvent> SYCH_ENGINE_START = fixed("sych_engine_start", 320.0F);
    public static final RegistryObject<SoundEvent> SYCH_ENGINE_STOP = fixed("sych_engine_stop", 280.0F);
    public static final RegistryObject<SoundEvent> SYCH_GEAR_RETRACT = fixed("sych_gear_retract", 48.0F);
    public static final RegistryObject<SoundEvent> SYCH_GEAR_DEPLOY = fixed("sych_gear_deploy", 48.0F);

    public static final RegistryObject<SoundEvent> WILD_HORNETS_MOTOR_LOOP = fixed("wild_hornets_motor_loop", 520.0F);
    public static final RegistryObject<SoundEvent> WILD_HORNETS_PROPELLER_LOOP = fixed("wild_hornets_propeller_loop", 520.0F);
    public static final RegistryObject<SoundEvent> WILD_HORNETS_FAR_FIELD_LOOP = fixed("wild_hornets_far_field_loop", 520.0F);
    public static final RegistryObject<SoundEvent> WILD_HORNETS_ARM = fixed("wild_hornets_arm", 160.0F);
    public static final RegistryObject<SoundEvent> WILD_HORNETS_DISARM = fixed("wild_hornets_disarm", 160.0F);

    public static final RegistryObject<SoundEvent> FP1_ENGINE_LOOP = fixed("fp1_engine_loop", 760.0F);
    public static final RegistryObject<SoundEvent> FP1_BOOSTER_TRD_LOOP = fixed("fp1_booster_trd_loop", 1024.0F);
    public static final RegistryObject<SoundEvent> FP1_DISTANT_ENGINE_LOOP = fixed("fp1_distant_engine_loop", 2176.0F);
    public static final RegistryObject<SoundEvent> FP1_PASS_BY = fixed("fp1_pass_by", 256.0F);

    public static final RegistryObject<SoundEvent> JET_DRONE_IDLE = fixed("jet_drone_idle", 1200.0F);
    public static final RegistryObject<SoundEvent> JET_DRONE_THROTTLE_50 = fixed("jet_drone_throttle_50", 1200.0F);
    public static final RegistryObject<SoundEvent> JET_DRONE_THROTTLE_100 = fixed("jet_drone_throttle_100", 1200.0F);
    public static final RegistryObject<SoundEvent> JET_DRONE_FLIGHT_BED = fixed("jet_drone_flight_bed", 5376.0F);
    public static final RegistryObject<SoundEvent> JET_DRONE_PASS_BY = fixed("jet_drone_pass_by", 1200.0F);

    public static final RegistryObject<SoundEvent> P1_SUN_MOTOR_LOOP = fixed("p1_sun_motor_loop", 800.0F);
    public static final RegistryObject<SoundEvent> P1_SUN_PROPELLER_LOOP = fixed("p1_sun_propeller_loop", 800.0F);
    public static final RegistryObject<SoundEvent> P1_SUN_FAR_FIELD_LOOP = fixed("p1_sun_far_field_loop", 800.0F);
    public static final RegistryObject<SoundEvent> P1_SUN_ARM = fixed("p1_sun_arm", 220.0F);
    public static final RegistryObject<SoundEvent> P1_SUN_DISARM = fixed("p1_sun_disarm", 220.0F);

    public static final RegistryObject<SoundEvent> MAVIC_MOTOR_LOOP = fixed("mavic_motor_loop", 288.0F);
    public static final RegistryObject<SoundEvent> MAVIC_PROPELLER_LOOP =
            fixed("mavic_propeller_loop", 288.0F);
    public static final RegistryObject<SoundEvent> MAVIC_FAR_FIELD_LOOP =
            fixed("mavic_far_field_loop", 288.0F);
    public static final RegistryObject<SoundEvent> MAVIC_ARM = fixed("mavic_arm", 120.0F);
    public static final RegistryObject<SoundEvent> MAVIC_DISARM = fixed("mavic_disarm", 120.0F);

    public static final RegistryObject<SoundEvent> BABA_YAGA_MOTOR_LOOP =
            fixed("baba_yaga_motor_loop", 960.0F);
    public static final RegistryObject<SoundEvent> BABA_YAGA_PROPELLER_LOOP =
            fixed("baba_yaga_propeller_loop", 960.0F);
    public static final RegistryObject<SoundEvent> BABA_YAGA_FAR_FIELD_LOOP =
            fixed("baba_yaga_far_field_loop", 960.0F);
    public static final RegistryObject<SoundEvent> BABA_YAGA_ARM = fixed("baba_yaga_arm", 260.0F);
    public static final RegistryObject<SoundEvent> BABA_YAGA_DISARM = fixed("baba_yaga_disarm", 260.0F);
    public static final RegistryObject<SoundEvent> BABA_YAGA_PAYLOAD_RELEASE =
            fixed("baba_yaga_payload_release", 180.0F);

    /**
     * These three loops belong to no drone group and use the smallest ranges in the class, 96 to
     * 128.
     */
    public static final RegistryObject<SoundEvent> AIRFLOW_LOOP = fixed("airflow_loop", 128.0F);
    public static final RegistryObject<SoundEvent> DAMAGED_RATTLE_LOOP = fixed("damaged_rattle_loop", 112.0F);
    public static final RegistryObject<SoundEvent> BATTERY_FIRE_LOOP = fixed("battery_fire_loop", 96.0F);

    private ModSounds() {}

    /**
     * Uses name both as the deferred-register key and as the path of the event's id, so
     * fixed("mavic_arm", 120.0F) queues mhwarfare:mavic_arm with range 120. Names must therefore
     * be unique within this class. The lambda captures id and range and runs only when the
     * registry is populated, not at this call.
     */
    private static RegistryObject<SoundEvent> fixed(String name, float range) {
        ResourceLocation id = new ResourceLocation("mhwarfare", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262856_(id, range));
    }

    /**
     * Calling this loads the class first, so every static field above has already queued its entry
     * before the register is attached. Call it once, with the mod event bus, during mod
     * construction.
     */
    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
