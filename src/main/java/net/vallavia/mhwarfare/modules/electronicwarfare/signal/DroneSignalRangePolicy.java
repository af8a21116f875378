/*
 * Maps each known drone entity type to a range envelope of direct, relayed and one-way mission
 * distances, checked through a chain of instanceof tests. Some drones take their figures from the
 * loadout read off their frame stack, and the rest use fixed constants. The role-aware overload
 * refines the direct figure for control, telemetry and video. The relay helpers bound a Sych-1
 * carrier's downlink by both its payload transmit range and the target's role-specific horizon.
 * Every triple passes through the RangeEnvelope constructor, so callers get finite, non-negative
 * values in which relayed is never below direct. A null or unrecognised entity gets the all-zero
 * NONE envelope.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.minecraft.world.entity.Entity;

/**
 * Per-drone signal range limits: direct, relayed and one-way mission ranges,
 * plus role-specific (control / telemetry / video) direct maxima.
 */
public final class DroneSignalRangePolicy {
    public static final double WILD_HORNETS_RELAYED_MAXIMUM_BLOCKS = 20000.0;
    public static final double WILD_HORNETS_ONE_WAY_MISSION_BLOCKS = 30000.0;

    /**
     * The smaller argument wins, so the P-1 Sun direct maximum is 23000 while its relayed maximum
     * stays at 33000.
     */
    public static final double P1_SUN_DIRECT_MAXIMUM_BLOCKS = Math.min(33000.0, 23000.0);
    public static final double P1_SUN_RELAYED_MAXIMUM_BLOCKS = 33000.0;

    public static final double BABA_YAGA_DIRECT_MAXIMUM_BLOCKS = 12000.0;
    public static final double BABA_YAGA_RELAYED_MAXIMUM_BLOCKS = 20000.0;

    /**
     * The Hornet envelope uses this one figure for both its relayed and its one-way mission
     * distance.
     */
    public static final double HORNET_MAXIMUM_OPERATOR_RANGE_BLOCKS = 160000.0;
    public static final double LANCET_RELAYED_MAXIMUM_BLOCKS = 50000.0;
    public static final double LANCET_MAXIMUM_OPERATOR_RANGE_BLOCKS = 70000.0;
    public static final double LANCET_ONE_WAY_MISSION_BLOCKS = 70000.0;

    /**
     * A positive installed Sych-1 signal range is forced into the 150000 to 200000 band, and the
     * upper bound also serves as the Sych-1 relayed maximum.
     */
    public static final double SYCH_1_MINIMUM_PRODUCTION_RANGE_BLOCKS = 150000.0;
    public static final double SYCH_1_MAXIMUM_PRODUCTION_RANGE_BLOCKS = 200000.0;

    /** FP-1 mission uplink maximum. */
    public static final double FP1_MISSION_UPLINK_MAXIMUM_BLOCKS = 20000.0;

    /** Alexa Spatium operator range. */
    public static final double ALEXA_SPATIUM_MAXIMUM_OPERATOR_RANGE_BLOCKS = 50000.0;

    /** UJ-25 operator range and one-way mission range. */
    public static final double UJ25_MAXIMUM_OPERATOR_RANGE_BLOCKS = 100000.0;
    public static final double UJ25_ONE_WAY_MISSION_BLOCKS = 800000.0;

    private DroneSignalRangePolicy() {
    }

    /**
     * The first matching instanceof test decides the result, so moving a check changes the
     * envelope of any entity that matches more than one type; null matches none and yields NONE.
     */
    public static RangeEnvelope envelopeFor(Entity drone) {
        if (drone instanceof WildHornetsEntity wildHornets) {
            // Direct is the weaker of the control and video links. For example, control 12000 and
            // video 8000 give 8000. If direct exceeds 20000, the constructor lifts relayed to
            // match it.
            double direct = Math.min(WildHornetsLoadout.controlRangeBlocks(wildHornets.getFrameStack()),
                    WildHornetsLoadout.videoRangeBlocks(wildHornets.getFrameStack()));
            return new RangeEnvelope(direct,
                    WILD_HORNETS_RELAYED_MAXIMUM_BLOCKS,
                    WILD_HORNETS_ONE_WAY_MISSION_BLOCKS);
        }
        if (drone instanceof Molniya1Entity) {
            // Both arguments are equal, so direct is simply 25000, with relayed 33000 and one-way
            // 40000.
            return new RangeEnvelope(Math.min(25000.0, 25000.0), 33000.0, 40000.0);
        }
        if (drone instanceof HornetEntity) {
            return new RangeEnvelope(Math.min(48000.0, 48000.0),
                    HORNET_MAXIMUM_OPERATOR_RANGE_BLOCKS,
                    HORNET_MAXIMUM_OPERATOR_RANGE_BLOCKS);
        }
        if (drone instanceof LancetEntity) {
            return new RangeEnvelope(Math.min(18000.0, 18000.0),
                    LANCET_RELAYED_MAXIMUM_BLOCKS,
                    LANCET_MAXIMUM_OPERATOR_RANGE_BLOCKS);
        }
        // A one-way mission range of 0.0 marks this drone, and those that follow with 0.0, as
        // having no one-way mission distance.
        if (drone instanceof P1SunEntity) {
            return new RangeEnvelope(P1_SUN_DIRECT_MAXIMUM_BLOCKS,
                    P1_SUN_RELAYED_MAXIMUM_BLOCKS, 0.0);
        }
        if (drone instanceof BabaYagaEntity babaYaga) {
            // The loadout can lower the direct range below 12000 but never raise it. A negative or
            // non-finite loadout value becomes 0 in the constructor.
            double direct = Math.min(BABA_YAGA_DIRECT_MAXIMUM_BLOCKS,
                    BabaYagaLoadout.signalRangeBlocks(babaYaga.getFrameStack()));
            return new RangeEnvelope(direct, BABA_YAGA_RELAYED_MAXIMUM_BLOCKS, 0.0);
        }
        if (drone instanceof AlexaSpatiumEntity) {
            return new RangeEnvelope(ALEXA_SPATIUM_MAXIMUM_OPERATOR_RANGE_BLOCKS,
                    ALEXA_SPATIUM_MAXIMUM_OPERATOR_RANGE_BLOCKS, 0.0);
        }
        if (drone instanceof UJ25Entity) {
            return new RangeEnvelope(UJ25_MAXIMUM_OPERATOR_RANGE_BLOCKS,
                    UJ25_MAXIMUM_OPERATOR_RANGE_BLOCKS, UJ25_ONE_WAY_MISSION_BLOCKS);
        }
        if (drone instanceof FP1Entity) {
            return new RangeEnvelope(FP1_MISSION_UPLINK_MAXIMUM_BLOCKS,
                    FP1_MISSION_UPLINK_MAXIMUM_BLOCKS, 0.0);
        }
        if (drone instanceof Sych1Entity sych1) {
            double installedRange = DroneLoadoutSpecification.resolveSych1(sych1.getFrameStack()).signalRangeBlocks();
            // Zero or negative installed range stays 0 instead of being lifted to the 150000
            // minimum. Otherwise, for example, 120000 becomes 150000 and 250000 becomes 200000. A
            // NaN passes the check and the clamp, then sanitize turns it into 0.
            double direct = installedRange <= 0.0 ? 0.0
                    : clamp(installedRange,
                    SYCH_1_MINIMUM_PRODUCTION_RANGE_BLOCKS,
                    SYCH_1_MAXIMUM_PRODUCTION_RANGE_BLOCKS);
            return new RangeEnvelope(direct,
                    SYCH_1_MAXIMUM_PRODUCTION_RANGE_BLOCKS, 0.0);
        }
        if (drone instanceof MavicEntity mavic) {
            // Mavic reuses its loadout signal range as both direct and relayed maximum.
            double direct = MavicLoadout.signalRangeBlocks(mavic.getFrameStack());
            return new RangeEnvelope(direct, direct, 0.0);
        }
        return RangeEnvelope.NONE;
    }

    public static double directMaximumBlocks(Entity drone) {
        return envelopeFor(drone).directMaximumBlocks();
    }

    /**
     * Role-specific direct maximum. Navigation has no direct link; drones
     * without a role-specific rule fall back to the envelope's direct maximum.
     */
    public static double directMaximumBlocks(Entity drone, SignalRole role) {
        // A missing drone or role yields no range rather than throwing.
        if (drone == null || role == null) {
            return 0.0;
        }
        // Navigation is answered here for every drone, so the NAVIGATION arms of the switches
        // below only complete the exhaustive switch expressions.
        if (role == SignalRole.NAVIGATION) {
            return 0.0;
        }
        if (drone instanceof WildHornetsEntity wildHornets) {
            return switch (role) {
                // Control and telemetry use the control range and video uses the video range, so a
                // role result can exceed the envelope's direct value, which is the minimum of the
                // two.
                case CONTROL, TELEMETRY -> WildHornetsLoadout.controlRangeBlocks(wildHornets.getFrameStack());
                case VIDEO -> WildHornetsLoadout.videoRangeBlocks(wildHornets.getFrameStack());
                case NAVIGATION -> 0.0;
            };
        }
        if (drone instanceof Molniya1Entity) {
            return switch (role) {
                case CONTROL, TELEMETRY, VIDEO -> 25000.0;
                case NAVIGATION -> 0.0;
            };
        }
        if (drone instanceof HornetEntity) {
            return switch (role) {
                case CONTROL, TELEMETRY, VIDEO -> 48000.0;
                case NAVIGATION -> 0.0;
            };
        }
        if (drone instanceof LancetEntity) {
            return switch (role) {
                case CONTROL, TELEMETRY, VIDEO -> 18000.0;
                case NAVIGATION -> 0.0;
            };
        }
        if (drone instanceof P1SunEntity) {
            return switch (role) {
                // P-1 Sun control and telemetry reach the 33000 relayed figure, while video is
                // held to 23000, the same as its envelope direct.
                case CONTROL, TELEMETRY -> P1_SUN_RELAYED_MAXIMUM_BLOCKS;
                case VIDEO -> P1_SUN_DIRECT_MAXIMUM_BLOCKS;
                case NAVIGATION -> 0.0;
            };
        }
        // Alexa Spatium and UJ-25 give the same value for every non-navigation role, equal to
        // their envelope direct.
        if (drone instanceof AlexaSpatiumEntity) {
            return ALEXA_SPATIUM_MAXIMUM_OPERATOR_RANGE_BLOCKS;
        }
        if (drone instanceof UJ25Entity) {
            return UJ25_MAXIMUM_OPERATOR_RANGE_BLOCKS;
        }
        // Baba Yaga, FP-1, Sych-1, Mavic and unrecognised entities fall back to the envelope
        // direct, which is 0 for the unrecognised ones.
        return directMaximumBlocks(drone);
    }

    public static double relayedMaximumBlocks(Entity drone) {
        return envelopeFor(drone).relayedMaximumBlocks();
    }

    /**
     * The operator-to-carrier leg is bounded by the carrier's envelope direct, meaning its clamped
     * installed range or 0.
     */
    public static double relayUpstreamMaximumBlocks(Sych1Entity carrier) {
        return directMaximumBlocks(carrier);
    }

    /**
     * With no role given, the downlink is sized for the control role.
     */
    public static double relayDownstreamMaximumBlocks(Sych1RelaySignalNode relay, Entity target) {
        return relayDownstreamMaximumBlocks(relay, target, SignalRole.CONTROL);
    }

    /**
     * Carrier -> target downlink, bounded by payload and the role-specific target
     * horizon. This preserves role asymmetry through the relay path.
     */
    public static double relayDownstreamMaximumBlocks(Sych1RelaySignalNode relay,
                                                      Entity target,
                                                      SignalRole role) {
        if (relay == null || target == null) {
            return 0.0;
        }
        // The downlink is the lesser of payload range and target horizon. For example, payload
        // 60000 toward a Lancet on video gives min(60000, 18000) = 18000.
        double payloadRange = relay.getSignalProfile().transmitRangeBlocks();
        return Math.min(payloadRange, directMaximumBlocks(target, role));
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A NaN value passes through unchanged; the envelope constructor then turns it into 0.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Immutable triple of block distances. Its compact constructor rewrites the components before
     * they are stored.
     */
    public record RangeEnvelope(double directMaximumBlocks,
                                double relayedMaximumBlocks,
                                double oneWayMissionBlocks) {
        public static final RangeEnvelope NONE = new RangeEnvelope(0.0, 0.0, 0.0);

        public RangeEnvelope {
            directMaximumBlocks = sanitize(directMaximumBlocks);
            // Relayed is raised to the already sanitized direct. For example, direct 25000 with
            // relayed 20000 is stored as 25000 and 25000.
            relayedMaximumBlocks = Math.max(directMaximumBlocks, sanitize(relayedMaximumBlocks));
            oneWayMissionBlocks = sanitize(oneWayMissionBlocks);
        }

        private static double sanitize(double value) {
            // NaN and infinities become 0, and negatives become 0.
            return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
        }
    }
}
