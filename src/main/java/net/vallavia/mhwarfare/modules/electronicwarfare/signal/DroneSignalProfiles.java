/*
 * Maps each drone entity type to its signal characteristics through chains of instanceof checks:
 * whether it may back a signal node, who owns it, its overall SignalProfile (range, latency and
 * antenna health) and its DroneLinkBundle of control, video, telemetry and navigation channels
 * plus a camera sensor. Every method is static and keeps no state. Each method takes the first
 * matching branch and otherwise falls back to a neutral default: null owner, "drone:unknown", 20
 * ms latency or an all-none bundle. The type sets differ between methods: supports and ownerId
 * leave out UJ25Entity and Khizhak13Entity, and only linkBundleFor handles Khizhak13Entity.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class DroneSignalProfiles {
    /**
     * Multiplies analog video jamming resistance before it is clamped to 0..1; for example 0.10
     * becomes 0.11 and 0.06 becomes 0.066.
     */
    private static final double ANALOG_VIDEO_RESISTANCE_SCALE = 1.1;
    /**
     * One shared navigation channel: satellite receive, channel 0, zero jamming resistance,
     * encrypted flag true and final flag false. Every bundle below uses it except the fiber one
     * and the fallback, which get no navigation channel.
     */
    private static final SignalChannelProfile SATELLITE_NAVIGATION = new SignalChannelProfile(
            SignalRole.NAVIGATION,
            SignalTransport.SATELLITE_RECEIVE,
            SignalFrequencyBand.SATELLITE,
            0,
            0.0,
            true,
            false
    );

    private DroneSignalProfiles() {
    }

    /**
     * Decides which entities DroneSignalNode accepts. UJ25Entity has a profile, latency and bundle
     * in this class but is not listed here, so no node can wrap it.
     */
    public static boolean supports(Entity entity) {
        return entity instanceof Sych1Entity
                || entity instanceof WildHornetsEntity
                || entity instanceof MavicEntity
                || entity instanceof P1SunEntity
                || entity instanceof Molniya1Entity
                || entity instanceof HornetEntity
                || entity instanceof LancetEntity
                || entity instanceof BabaYagaEntity
                || entity instanceof FP1Entity
                || entity instanceof AlexaSpatiumEntity;
    }

    /**
     * Each type is cast separately to reach its own getOwnerUUID. Types not matched here,
     * including UJ25Entity, get null, meaning no owner.
     */
    @Nullable
    public static UUID ownerId(Entity entity) {
        if (entity instanceof Sych1Entity sych1) {
            return sych1.getOwnerUUID();
        }
        if (entity instanceof WildHornetsEntity wildHornets) {
            return wildHornets.getOwnerUUID();
        }
        if (entity instanceof MavicEntity mavic) {
            return mavic.getOwnerUUID();
        }
        if (entity instanceof P1SunEntity p1Sun) {
            return p1Sun.getOwnerUUID();
        }
        if (entity instanceof Molniya1Entity molniya1) {
            return molniya1.getOwnerUUID();
        }
        if (entity instanceof HornetEntity hornet) {
            return hornet.getOwnerUUID();
        }
        if (entity instanceof LancetEntity lancet) {
            return lancet.getOwnerUUID();
        }
        if (entity instanceof BabaYagaEntity babaYaga) {
            return babaYaga.getOwnerUUID();
        }
        if (entity instanceof FP1Entity fp1) {
            return fp1.getOwnerUUID();
        }
        if (entity instanceof AlexaSpatiumEntity alexa) {
            return alexa.getOwnerUUID();
        }
        return null;
    }

    /**
     * Builds the base profile from range and latency, then lowers antenna health for the types
     * that track damage. Sych1, BabaYaga, Lancet, UJ25 and AlexaSpatium each read it from their
     * own damage system; the other types keep the base profile unchanged.
     */
    public static SignalProfile profileFor(Entity entity) {
        // Floors the direct range at one block, so a policy result of 0.4 or a negative value
        // becomes 1.0, while 250 stays 250.
        double range = Math.max(1.0, DroneSignalRangePolicy.directMaximumBlocks(entity));
        SignalProfile profile = profile(range, latencyMilliseconds(entity));
        if (entity instanceof Sych1Entity sych1) {
            return profile.withAntennaHealth(DroneDamageSystem.signalFactor(sych1));
        }
        if (entity instanceof BabaYagaEntity babaYaga) {
            // Both the antenna and the control-link subsystems limit the signal, and the weaker
            // one wins: conditions of 0.9 and 0.4 give an antenna health of 0.4.
            double antenna = babaYaga.getSubsystemCondition(BabaYagaDamageSystem.Subsystem.ANTENNA);
            double controlLink = babaYaga.getSubsystemCondition(BabaYagaDamageSystem.Subsystem.CONTROL_LINK);
            return profile.withAntennaHealth(Math.min(antenna, controlLink));
        }
        if (entity instanceof LancetEntity lancet) {
            // Reads the breakable part named "antenna"; the 0.08 argument is passed through
            // unchanged to DroneBreakablePartsRuntime.authority.
            return profile.withAntennaHealth(DroneBreakablePartsRuntime.authority(lancet, "antenna", 0.08));
        }
        if (entity instanceof UJ25Entity uj25) {
            return profile.withAntennaHealth(DroneDamageSystemV2.signalAuthority(uj25));
        }
        if (entity instanceof AlexaSpatiumEntity alexa) {
            return profile.withAntennaHealth(DroneDamageSystemV2.signalAuthority(alexa));
        }
        return profile;
    }

    /**
     * Returns the channels in the order control, video, telemetry, navigation, then the camera
     * sensor. In each digital(...) call the arguments after the band are the channel number, the
     * jamming resistance and whether the link is encrypted. The first matching type wins, so if
     * one drone class extends another, the order of these checks decides which bundle applies.
     */
    public static DroneLinkBundle linkBundleFor(Entity entity) {
        // This fiber-linked drone gets fiber channels for control, video and telemetry, no
        // navigation channel, and a camera taken from the camera slot of its frame loadout.
        if (entity instanceof Khizhak13Entity fiber) {
            return new DroneLinkBundle(
                    fiberChannel(SignalRole.CONTROL, fiber),
                    fiberChannel(SignalRole.VIDEO, fiber),
                    fiberChannel(SignalRole.TELEMETRY, fiber),
                    SignalChannelProfile.none(SignalRole.NAVIGATION),
                    sensorFor(WildHornetsLoadout.specification(fiber.getFrameStack(), WildHornetsComponentSlot.CAMERA).cameraModule())
            );
        }
        if (entity instanceof Sych1Entity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.MULTIBAND, 1, 0.70, true),
                    digital(SignalRole.VIDEO, SignalFrequencyBand.MULTIBAND, 1, 0.66, true),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.MULTIBAND, 1, 0.66, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.MULTISENSOR
            );
        }
        // Its sensor follows the installed camera module, and a null module maps to
        // CameraSensorType.NONE. Control and telemetry run unencrypted on sub-GHz, and the analog
        // 5.8 GHz video's 0.06 resistance is scaled to 0.066.
        if (entity instanceof WildHornetsEntity wildHornets) {
            WildHornetsCameraModule camera = WildHornetsLoadout.specification(
                    wildHornets.getFrameStack(),
                    WildHornetsComponentSlot.CAMERA
            ).cameraModule();
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.SUB_GHZ, 1, 0.32, false),
                    analogVideo(SignalFrequencyBand.GHZ_5_8, 1, 0.06),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.SUB_GHZ, 1, 0.28, false),
                    SATELLITE_NAVIGATION,
                    sensorFor(camera)
            );
        }
        if (entity instanceof MavicEntity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.DUAL_2_4_5_8, 1, 0.55, true),
                    digital(SignalRole.VIDEO, SignalFrequencyBand.DUAL_2_4_5_8, 1, 0.55, true),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.DUAL_2_4_5_8, 1, 0.54, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.MULTISENSOR
            );
        }
        if (entity instanceof P1SunEntity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.SUB_GHZ, 2, 0.38, false),
                    analogVideo(SignalFrequencyBand.GHZ_5_8, 3, 0.10),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.SUB_GHZ, 2, 0.34, false),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.DAY_COLOR
            );
        }
        if (entity instanceof Molniya1Entity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.SUB_GHZ, 3, 0.15, false),
                    analogVideo(SignalFrequencyBand.GHZ_1_2, 2, 0.02),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.SUB_GHZ, 3, 0.12, false),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.DAY_COLOR
            );
        }
        if (entity instanceof HornetEntity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.MULTIBAND, 3, 0.42, true),
                    digital(SignalRole.VIDEO, SignalFrequencyBand.GHZ_5_8, 3, 0.30, true),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.MULTIBAND, 3, 0.38, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.DAY_COLOR
            );
        }
        if (entity instanceof LancetEntity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.MULTIBAND, 5, 0.42, true),
                    digital(SignalRole.VIDEO, SignalFrequencyBand.GHZ_5_8, 5, 0.30, true),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.MULTIBAND, 5, 0.38, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.DAY_COLOR
            );
        }
        if (entity instanceof BabaYagaEntity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.MULTIBAND, 2, 0.46, true),
                    analogVideo(SignalFrequencyBand.GHZ_5_8, 4, 0.12),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.MULTIBAND, 2, 0.44, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.MULTISENSOR
            );
        }
        if (entity instanceof AlexaSpatiumEntity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.SUB_GHZ, 7, 0.40, false),
                    analogVideo(SignalFrequencyBand.GHZ_5_8, 7, 0.10),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.SUB_GHZ, 7, 0.36, false),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.MULTISENSOR
            );
        }
        if (entity instanceof UJ25Entity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.MULTIBAND, 6, 0.44, true),
                    digital(SignalRole.VIDEO, SignalFrequencyBand.GHZ_5_8, 6, 0.34, true),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.MULTIBAND, 6, 0.42, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.DAY_COLOR
            );
        }
        // It carries no video channel and no camera sensor, only control and telemetry links plus
        // satellite navigation.
        if (entity instanceof FP1Entity) {
            return new DroneLinkBundle(
                    digital(SignalRole.CONTROL, SignalFrequencyBand.MULTIBAND, 4, 0.40, true),
                    SignalChannelProfile.none(SignalRole.VIDEO),
                    digital(SignalRole.TELEMETRY, SignalFrequencyBand.MULTIBAND, 4, 0.38, true),
                    SATELLITE_NAVIGATION,
                    CameraSensorType.NONE
            );
        }
        // Fallback for any other entity: every role has no channel and there is no camera.
        return new DroneLinkBundle(
                SignalChannelProfile.none(SignalRole.CONTROL),
                SignalChannelProfile.none(SignalRole.VIDEO),
                SignalChannelProfile.none(SignalRole.TELEMETRY),
                SignalChannelProfile.none(SignalRole.NAVIGATION),
                CameraSensorType.NONE
        );
    }

    /**
     * Gives a stable tag for debug output, which DroneSignalNode extends with the entity's string
     * id. Khizhak13Entity and any unlisted type get "drone:unknown".
     */
    public static String debugName(Entity entity) {
        if (entity instanceof Sych1Entity) {
            return "drone:sych_1";
        }
        if (entity instanceof WildHornetsEntity) {
            return "drone:wild_hornets";
        }
        if (entity instanceof MavicEntity) {
            return "drone:mavic";
        }
        if (entity instanceof P1SunEntity) {
            return "drone:p1_sun";
        }
        if (entity instanceof Molniya1Entity) {
            return "drone:molniya_1";
        }
        if (entity instanceof HornetEntity) {
            return "drone:hornet";
        }
        if (entity instanceof LancetEntity) {
            return "drone:lancet";
        }
        if (entity instanceof BabaYagaEntity) {
            return "drone:baba_yaga";
        }
        if (entity instanceof AlexaSpatiumEntity) {
            return "drone:alexa_spatium";
        }
        if (entity instanceof UJ25Entity) {
            return "drone:uj_25";
        }
        if (entity instanceof FP1Entity) {
            return "drone:fp_1";
        }
        return "drone:unknown";
    }

    /**
     * Gives the base latency in milliseconds that profileFor places in the profile. Unlisted
     * types, including Khizhak13Entity, get the 20 ms default.
     */
    private static double latencyMilliseconds(Entity entity) {
        if (entity instanceof Sych1Entity) {
            return 14.0;
        }
        if (entity instanceof WildHornetsEntity) {
            return 9.0;
        }
        if (entity instanceof MavicEntity) {
            return 12.0;
        }
        if (entity instanceof P1SunEntity) {
            return 11.0;
        }
        if (entity instanceof Molniya1Entity) {
            return 10.0;
        }
        if (entity instanceof HornetEntity) {
            return 13.0;
        }
        if (entity instanceof LancetEntity) {
            return 16.0;
        }
        if (entity instanceof BabaYagaEntity) {
            return 13.0;
        }
        if (entity instanceof AlexaSpatiumEntity) {
            return 11.0;
        }
        if (entity instanceof UJ25Entity) {
            return 18.0;
        }
        if (entity instanceof FP1Entity) {
            return 15.0;
        }
        return 20.0;
    }

    /**
     * Puts the same range into both of the first two fields and 1.0 into the next three. Antenna
     * health is applied afterwards by profileFor through withAntennaHealth.
     */
    private static SignalProfile profile(double rangeBlocks, double latencyMilliseconds) {
        return new SignalProfile(
                rangeBlocks,
                rangeBlocks,
                1.0,
                1.0,
                1.0,
                latencyMilliseconds
        );
    }

    /**
     * The channel keeps its role either way, but its transport is FIBER_OPTIC only when
     * fiberQuality is above zero; a quality of zero or less gives transport NONE. Band NONE,
     * channel 0, resistance 1.0 and the encrypted flag are fixed.
     */
    private static SignalChannelProfile fiberChannel(SignalRole role, Khizhak13Entity fiber) {
        return new SignalChannelProfile(
                role,
                fiber.fiberQuality() > 0.0f ? SignalTransport.FIBER_OPTIC : SignalTransport.NONE,
                SignalFrequencyBand.NONE,
                0,
                1.0,
                true,
                false
        );
    }

    /**
     * Builds a digital RF channel with its final flag always false; band, channel, resistance and
     * encryption come from the caller.
     */
    private static SignalChannelProfile digital(
            SignalRole role,
            SignalFrequencyBand band,
            int channel,
            double jammingResistance,
            boolean encrypted
    ) {
        return new SignalChannelProfile(
                role,
                SignalTransport.DIGITAL_RF,
                band,
                channel,
                jammingResistance,
                encrypted,
                false
        );
    }

    /**
     * Always builds a video role on analog RF, unencrypted, with its final flag set to true.
     */
    private static SignalChannelProfile analogVideo(
            SignalFrequencyBand band,
            int channel,
            double jammingResistance
    ) {
        return new SignalChannelProfile(
                SignalRole.VIDEO,
                SignalTransport.ANALOG_RF,
                band,
                channel,
                Mth.m_14008_(jammingResistance * ANALOG_VIDEO_RESISTANCE_SCALE, 0.0, 1.0),
                false,
                true
        );
    }

    /**
     * Maps the loadout camera module one to one onto a sensor type. The switch has no default, so
     * adding a constant to WildHornetsCameraModule needs a matching case here before the code
     * compiles.
     */
    private static CameraSensorType sensorFor(WildHornetsCameraModule module) {
        if (module == null) {
            return CameraSensorType.NONE;
        }
        return switch (module) {
            case DAY -> CameraSensorType.DAY_COLOR;
            case NIGHT_VISION -> CameraSensorType.NIGHT_VISION;
            case MULTISENSOR -> CameraSensorType.MULTISENSOR;
            case THERMAL -> CameraSensorType.THERMAL;
            case NONE -> CameraSensorType.NONE;
        };
    }
}
