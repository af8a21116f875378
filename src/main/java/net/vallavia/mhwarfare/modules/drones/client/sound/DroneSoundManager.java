/*
 * Drives client-side drone audio, run once per tick through tick(). Each tick it gathers drone
 * entities from the player's level, plus the drone viewed through remote view, and drops those
 * beyond their audible radius. It fires arm, disarm, engine and gear one-shots by comparing
 * against the state in PREVIOUS, and builds one candidate per drone with its requested core and
 * detail layers. DroneAudioMixPlanner decides which layers each drone keeps. ACTIVE holds one
 * DroneSoundSet per drone UUID, which trims, creates, rebinds and re-submits loop sounds to match
 * that plan. stopAll resets all shared state, and tick falls back to it when there is no player or
 * level.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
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
import net.vallavia.mhwarfare.modules.drones.registry.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder: all state lives in the static fields below and is read or changed only by
 * the methods of this class.
 */
public final class DroneSoundManager {

    /**
     * Bounds, in ticks, for the playback retry interval in ensurePlaying. It starts at 40, grows
     * by 20 after each check that finds a dead loop, and stops at 100 (40, 60, 80, 100).
     */
    private static final int PLAYBACK_RECHECK_MIN_TICKS = 40;
    private static final int PLAYBACK_RECHECK_MAX_TICKS = 100;

    /**
     * One sound set per drone UUID that currently has loops; an entry is removed on the tick the
     * plan gives that drone no layers.
     */
    private static final Map<UUID, DroneSoundSet> ACTIVE = new HashMap<>();

    /**
     * Last captured running and gear state per drone, used to detect edges for one-shots; pruned
     * each tick to the drones that were in range.
     */
    private static final Map<UUID, PreviousState> PREVIOUS = new HashMap<>();
    /**
     * UUID the planner returned as detail owner on the last tick; passed back into the next plan
     * call and cleared by stopAll.
     */
    private static UUID detailOwner;

    private DroneSoundManager() {
    }

    /**
     * The steps must stay in this order: collect, build candidates (which also fires one-shots),
     * prune PREVIOUS, plan, trim ACTIVE, then create or update sets. Trimming first means layers
     * the plan dropped are force-stopped before any new layer is submitted.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player or a level nothing can be heard, so every loop is stopped and all state
        // dropped instead of being left playing.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            stopAll();
            return;
        }

        // Distances are measured from the player entity. The player's own level is used when it is
        // a ClientLevel; otherwise the client's current level is used.
        Entity soundListener = minecraft.f_91074_;
        ClientLevel physicalLevel = minecraft.f_91074_.m_9236_() instanceof ClientLevel active
                ? active
                : minecraft.f_91073_;

        // Insertion-ordered so candidates keep the level's iteration order. Local entities go in
        // first with putIfAbsent, then the viewed drone from the remote level may overwrite an
        // entry with the same UUID.
        Map<UUID, Entity> candidates = new LinkedHashMap<>();
        collect(physicalLevel, candidates, false);
        collectViewedDrone(RemoteViewClientEngine.getRemoteLevel(), candidates);

        List<AudioCandidate> audible = new ArrayList<>();
        Map<UUID, AudioCandidate> audibleByUuid = new HashMap<>();
        Set<UUID> stateSeen = new HashSet<>();

        for (Entity entity : candidates.values()) {
            DroneSoundProfile profile = DroneSoundProfile.of(entity);
            if (profile == null) {
                continue;
            }

            // Per-class radius overrides the profile's value. For example, a Molniya-1 90 blocks
            // away has distanceSqr 8100, which is above 6400, so it is skipped; a Hornet is heard
            // out to 180 blocks.
            double maximumDistance = entity instanceof Molniya1Entity
                    ? 80.0D
                    : entity instanceof HornetEntity
                    ? 180.0D
                    : profile.maximumAudibleDistanceBlocks();
            double distanceSqr = entity.m_20280_(soundListener);
            if (distanceSqr > maximumDistance * maximumDistance) {
                continue;
            }

            UUID uuid = entity.m_20148_();
            // Recorded before the one-shot check so this drone's PREVIOUS entry survives the prune
            // after the loop.
            stateSeen.add(uuid);
            tickOneShots(minecraft, entity, profile);

            float spool = profile.spool(entity);
            // Velocity magnitude is per tick, so multiplying by 20 gives blocks per second; for
            // example, 0.7 per tick becomes 14 blocks/s.
            float speedBlocksPerSecond = (float) entity.m_20184_().m_82553_() * 20.0F;
            // The motor stays requested while the profile reports running or the spool is still
            // above 0.002, so a spinning-down motor keeps its loop.
            boolean motorRequested = profile.running(entity) || spool > 0.002F;
            boolean boosterRequested = entity instanceof FP1Entity fp1 && fp1.getLaunchBoosterBurnTicks() > 0;
            boolean batteryFireRequested = profile.burning(entity);
            float airflowOnset = profile == DroneSoundProfile.SYCH_1 ? 6.0F : 12.0F;
            // Airflow on its own is only asked for while the motor is silent; it uses the same
            // onset as detailLayers but without that method's hysteresis.
            boolean standaloneAirflowRequested = !motorRequested && speedBlocksPerSecond > airflowOnset;

            DroneSoundSet activeSet = ACTIVE.get(uuid);
            EnumSet<DroneSoundLayer> coreLayers = coreLayers(profile, spool);
            // Tells the planner whether this drone already holds a core layer it still needs. For
            // example, a jet moving from the low pair to the high pair still counts, because both
            // pairs contain JET_MID.
            boolean retainedCore = activeSet != null && activeSet.hasAnyLayer(coreLayers);

            float condition = profile.condition(entity);
            AudioCandidate candidate = new AudioCandidate(
                    entity,
                    profile,
                    distanceSqr,
                    retainedCore,
                    motorRequested,
                    boosterRequested,
                    batteryFireRequested,
                    standaloneAirflowRequested,
                    coreLayers,
                    detailLayers(
                            profile,
                            activeSet,
                            motorRequested,
                            speedBlocksPerSecond,
                            condition,
                            Math.sqrt(distanceSqr)
                    )
            );
            audible.add(candidate);
            audibleByUuid.put(uuid, candidate);
        }

        // Drops edge state for drones that were out of range or gone this tick. A drone that
        // returns later therefore fires no one-shot on its first tick back.
        PREVIOUS.keySet().removeIf(uuid -> !stateSeen.contains(uuid));

        List<DroneAudioMixPlanner.Candidate> plannerInput = new ArrayList<>();
        for (AudioCandidate candidate : audible) {
            plannerInput.add(candidate.toPlannerCandidate());
        }
        DroneAudioMixPlanner.Plan plan = DroneAudioMixPlanner.plan(plannerInput, detailOwner);
        detailOwner = plan.detailOwner();

        // A drone missing from the plan, or given an empty layer set, is stopped and removed; any
        // other drone loses each layer the plan no longer lists.
        ACTIVE.entrySet().removeIf(entry -> {
            EnumSet<DroneSoundLayer> desired = plan.layersByDrone().get(entry.getKey());
            if (desired == null || desired.isEmpty()) {
                entry.getValue().stop();
                return true;
            }
            entry.getValue().retainOnly(desired);
            return false;
        });

        for (Map.Entry<UUID, EnumSet<DroneSoundLayer>> entry : plan.layersByDrone().entrySet()) {
            AudioCandidate candidate = audibleByUuid.get(entry.getKey());
            // Skipped when the plan names a UUID that was not an audible candidate this tick.
            if (candidate == null) {
                continue;
            }

            Entity entity = candidate.entity();
            DroneSoundProfile profile = candidate.profile();
            DroneSoundSet current = ACTIVE.get(entry.getKey());
            // Loops cannot be reused when the profile changed under the same UUID, so the old set
            // is stopped and replaced. The same profile on a new entity object is only rebound.
            if (current == null || current.profile() != profile) {
                if (current != null) {
                    current.stop();
                }
                current = new DroneSoundSet(entity, profile);
                ACTIVE.put(entry.getKey(), current);
            } else if (current.entity() != entity) {
                current.rebind(entity);
            }
            // Runs after retainOnly, so the set only has to add layers the plan asks for that it
            // does not hold yet.
            current.markSeen(soundListener, minecraft, entry.getValue());
        }
    }

    /**
     * Picks optional layers: airflow and damage rattle for every profile, plus propeller and
     * far-field for profiles other than FP-1 and the jet. Each threshold is easier to meet when
     * activeSet already holds that layer, so a request does not toggle from tick to tick.
     */
    private static EnumSet<DroneSoundLayer> detailLayers(
            DroneSoundProfile profile,
            @Nullable DroneSoundSet activeSet,
            boolean motorRequested,
            float speedBlocksPerSecond,
            float condition,
            double distanceBlocks
    ) {
        EnumSet<DroneSoundLayer> layers = EnumSet.noneOf(DroneSoundLayer.class);

        // The wind loop uses hysteresis so it cannot flutter at an exact
        // speed boundary.
        float airflowOnset = profile == DroneSoundProfile.SYCH_1 ? 6.0F : 12.0F;
        boolean retainedAirflow = activeSet != null
                && activeSet.hasLayer(DroneSoundLayer.AIRFLOW);
        // Example: a non-Sych drone gains airflow above 12 blocks/s and, once it has it, keeps it
        // down to 10.8 blocks/s.
        float airflowAdmission = retainedAirflow
                ? airflowOnset * 0.90F
                : airflowOnset;
        if (speedBlocksPerSecond > airflowAdmission) {
            layers.add(DroneSoundLayer.AIRFLOW);
        }

        // The damage rattle also uses hysteresis so it does not flicker
        // around the condition threshold.
        boolean retainedRattle = activeSet != null
                && activeSet.hasLayer(DroneSoundLayer.DAMAGE_RATTLE);
        // Rattle starts below condition 0.75 and, once held, stops only when condition reaches
        // 0.77.
        float rattleAdmission = retainedRattle ? 0.77F : 0.75F;
        if (condition < rattleAdmission) {
            layers.add(DroneSoundLayer.DAMAGE_RATTLE);
        }

        // FP-1 and the jet never ask for propeller or far-field loops here.
        if (profile == DroneSoundProfile.FP_1 || profile == DroneSoundProfile.JET) {
            return layers;
        }

        // Propeller only while the motor is requested and the profile gives it an audible base
        // volume.
        if (motorRequested && profile.basePropellerVolume() > 0.001F) {
            layers.add(DroneSoundLayer.PROPELLER);
        }

        boolean retainedFarField = activeSet != null
                && activeSet.hasLayer(DroneSoundLayer.FAR_FIELD);
        // Once held, the admission distance shrinks by 10%. With a start distance of 100 blocks,
        // far-field begins past 100 blocks and ends only at or inside 90 blocks.
        float farFieldAdmission = profile.farFieldStartDistance()
                * (retainedFarField ? 0.90F : 1.0F);
        if (motorRequested
                && profile.baseFarFieldVolume() > 0.001F
                && distanceBlocks > farFieldAdmission) {
            layers.add(DroneSoundLayer.FAR_FIELD);
        }

        return layers;
    }


    /**
     * Non-jet drones need only MOTOR. Jets use two of three throttle loops, with the pair chosen
     * by JetDroneAudioMixMath from the spool; both pairs share JET_MID.
     */
    private static EnumSet<DroneSoundLayer> coreLayers(DroneSoundProfile profile, float spool) {
        if (profile != DroneSoundProfile.JET) {
            return EnumSet.of(DroneSoundLayer.MOTOR);
        }
        return JetDroneAudioMixMath.usesLowPair(spool)
                ? EnumSet.of(DroneSoundLayer.JET_IDLE, DroneSoundLayer.JET_MID)
                : EnumSet.of(DroneSoundLayer.JET_MID, DroneSoundLayer.JET_HIGH);
    }

    /**
     * Adds only the drone currently viewed, overwriting any same-UUID entity the local scan added.
     * Entities for which m_213877_ returns true and entities without a sound profile are skipped.
     */
    private static void collectViewedDrone(
            @Nullable ClientLevel level,
            Map<UUID, Entity> output
    ) {
        if (level == null) {
            return;
        }
        // Remote and local worlds can contain visually identical entities.
        // The viewed drone is the only cross-world exception to the normal
        // collector's local-world precedence.
        for (Entity entity : level.m_104735_()) {
            if (!entity.m_213877_()
                    && DroneSoundProfile.of(entity) != null
                    && isViewedDrone(entity)) {
                output.put(entity.m_20148_(), entity);
            }
        }
    }

    /**
     * With prefer false, the first entity seen for a UUID is kept; the only call here passes
     * false.
     */
    private static void collect(@Nullable ClientLevel level, Map<UUID, Entity> output, boolean prefer) {
        if (level == null) {
            return;
        }
        for (Entity entity : level.m_104735_()) {
            if (DroneSoundProfile.of(entity) == null || entity.m_213877_()) {
                continue;
            }
            if (prefer) {
                output.put(entity.m_20148_(), entity);
            } else {
                output.putIfAbsent(entity.m_20148_(), entity);
            }
        }
    }

    /**
     * Stores the current state and compares it with the last stored one. Nothing plays on a
     * drone's first recorded tick, or when the stored state came from a different entity object,
     * so a rebind does not sound like an arm or disarm.
     */
    private static void tickOneShots(Minecraft minecraft, Entity entity, DroneSoundProfile profile) {
        UUID uuid = entity.m_20148_();
        PreviousState now = PreviousState.capture(entity, profile);
        PreviousState previous = PREVIOUS.put(uuid, now);
        if (previous == null || previous.source() != entity) {
            return;
        }

        // The Sych-1 checks engine edges and gear edges separately, so an engine sound and a gear
        // sound can both play in one tick.
        if (profile == DroneSoundProfile.SYCH_1) {
            if (!previous.running() && now.running()) {
                playAtEntity(minecraft, entity, ModSounds.SYCH_ENGINE_START.get(), 0.92F, 1.0F);
            } else if (previous.running() && !now.running()) {
                playAtEntity(minecraft, entity, ModSounds.SYCH_ENGINE_STOP.get(), 0.86F, 1.0F);
            }
            if (previous.gearRetracted() != now.gearRetracted()) {
                playAtEntity(
                        minecraft,
                        entity,
                        now.gearRetracted()
                                ? ModSounds.SYCH_GEAR_RETRACT.get()
                                : ModSounds.SYCH_GEAR_DEPLOY.get(),
                        0.68F,
                        1.0F
                );
            }
        } else if (profile != DroneSoundProfile.FP_1 && profile != DroneSoundProfile.JET) {
            // Profiles other than Sych-1, FP-1 and the jet get an arm sound on the rising edge and
            // a disarm sound on the falling edge. The switches have no default, so every profile
            // needs a case, but SYCH_1, FP_1 and JET never reach them from this branch.
            if (!previous.running() && now.running()) {
                SoundEvent armEvent = switch (profile) {
                    case MAVIC -> ModSounds.MAVIC_ARM.get();
                    case P1_SUN -> ModSounds.P1_SUN_ARM.get();
                    case BABA_YAGA -> ModSounds.BABA_YAGA_ARM.get();
                    case WILD_HORNETS -> ModSounds.WILD_HORNETS_ARM.get();
                    case SYCH_1 -> ModSounds.SYCH_ENGINE_START.get();
                    case FP_1 -> throw new IllegalStateException("FP-1 has no arm one-shot");
                    case JET -> throw new IllegalStateException("Jet has no arm one-shot");
                };
                float volume = switch (profile) {
                    case MAVIC -> 0.70F;
                    case BABA_YAGA -> 1.0F;
                    default -> 0.88F;
                };
                // Example: the default arm volume of 0.88 becomes about 0.28 for a Molniya-1 and
                // about 0.55 for a Hornet.
                if (entity instanceof Molniya1Entity) {
                    volume *= 0.32F;
                } else if (entity instanceof HornetEntity) {
                    volume *= 0.62F;
                }
                playAtEntity(minecraft, entity, armEvent, volume, 1.0F);
                return;
            }
            if (previous.running() && !now.running()) {
                SoundEvent disarmEvent = switch (profile) {
                    case MAVIC -> ModSounds.MAVIC_DISARM.get();
                    case P1_SUN -> ModSounds.P1_SUN_DISARM.get();
                    case BABA_YAGA -> ModSounds.BABA_YAGA_DISARM.get();
                    case WILD_HORNETS -> ModSounds.WILD_HORNETS_DISARM.get();
                    case SYCH_1 -> ModSounds.SYCH_ENGINE_STOP.get();
                    case FP_1 -> throw new IllegalStateException("FP-1 has no disarm one-shot");
                    case JET -> throw new IllegalStateException("Jet has no disarm one-shot");
                };
                float volume = switch (profile) {
                    case MAVIC -> 0.66F;
                    case BABA_YAGA -> 0.96F;
                    default -> 0.82F;
                };
                if (entity instanceof Molniya1Entity) {
                    volume *= 0.32F;
                } else if (entity instanceof HornetEntity) {
                    volume *= 0.62F;
                }
                playAtEntity(minecraft, entity, disarmEvent, volume, 1.0F);
            }
        }
    }

    /**
     * Plays a one-shot either as a world sound at the drone's position or, while
     * ClientDroneFpvManager reports active, as an instance placed relative to the player's
     * position and yaw.
     */
    private static void playAtEntity(Minecraft minecraft, Entity entity, SoundEvent event, float volume, float pitch) {
        ClientLevel physicalLevel = null;
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_9236_() instanceof ClientLevel active) {
            // Prefer the player's own level, falling back to the drone's.
            physicalLevel = active;
        } else if (entity.m_9236_() instanceof ClientLevel entityWorld) {
            physicalLevel = entityWorld;
        }
        // There is no client level to play in, so the sound is dropped.
        if (physicalLevel == null) {
            return;
        }
        if (ClientDroneFpvManager.isActive() && minecraft.f_91074_ != null) {
            boolean viewed = isViewedDrone(entity);
            boolean distanceAlreadyAttenuated = false;
            if (viewed) {
                double distance = entity.m_20182_().m_82554_(minecraft.f_91074_.m_20182_());
                // Viewed drones get a quadratic falloff over the audible
                // radius here, so the one-shot skips its own attenuation.
                double audibleRadius = entity instanceof Molniya1Entity
                        ? 80.0D
                        : entity instanceof HornetEntity
                        ? 180.0D
                        : 220.0D;
                // Example: a viewed drone 110 blocks away with a radius of 220 gives normalized
                // 0.5 and multiplies the volume by 0.25. At 220 blocks or more the factor is zero
                // and the check below drops the sound.
                double normalized = Mth.m_14008_(1.0D - distance / audibleRadius, 0.0D, 1.0D);
                volume *= (float) (normalized * normalized);
                if (volume <= 0.001F) {
                    return;
                }
                distanceAlreadyAttenuated = true;
            }
            // Drones that are not viewed also take this path while ClientDroneFpvManager is
            // active; they keep their volume and pass false for the attenuation flag.
            var offset = DroneSpatialAudioMath.operatorRelative(
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20186_(), minecraft.f_91074_.m_20189_(),
                    minecraft.f_91074_.m_146908_()
            );
            minecraft.m_91106_().m_120367_(new DroneOneShotSoundInstance(
                    event,
                    volume,
                    pitch,
                    offset,
                    distanceAlreadyAttenuated
            ));
            return;
        }

        // Outside that mode the sound plays at the drone's coordinates in the neutral category.
        physicalLevel.m_7785_(
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                event,
                SoundSource.NEUTRAL,
                volume,
                pitch,
                false
        );
    }




    /**
     * Tests each drone class in turn against ClientDroneFpvManager.isViewing. An entity of none of
     * these classes is never treated as viewed. tick uses this to pick the remote-view drone, and
     * playAtEntity uses it to attenuate one-shots.
     */
    public static boolean isViewedDrone(Entity entity) {
        if (entity instanceof Sych1Entity sych1) {
            return ClientDroneFpvManager.isViewing(sych1);
        }
        if (entity instanceof WildHornetsEntity wildHornets) {
            return ClientDroneFpvManager.isViewing(wildHornets);
        }
        if (entity instanceof MavicEntity mavic) {
            return ClientDroneFpvManager.isViewing(mavic);
        }
        if (entity instanceof BabaYagaEntity babaYaga) {
            return ClientDroneFpvManager.isViewing(babaYaga);
        }
        if (entity instanceof Molniya1Entity molniya1) {
            return ClientDroneFpvManager.isViewing(molniya1);
        }
        if (entity instanceof HornetEntity hornet) {
            return ClientDroneFpvManager.isViewing(hornet);
        }
        if (entity instanceof LancetEntity lancet) {
            return ClientDroneFpvManager.isViewing(lancet);
        }
        if (entity instanceof AlexaSpatiumEntity alexa) {
            return ClientDroneFpvManager.isViewing(alexa);
        }
        if (entity instanceof UJ25Entity uj25) {
            return ClientDroneFpvManager.isViewing(uj25);
        }
        return entity instanceof P1SunEntity p1Sun && ClientDroneFpvManager.isViewing(p1Sun);
    }

    /**
     * True only while this manager holds an FP-1 set for the UUID, its entity is not flagged by
     * m_213877_, and the client sound manager reports the MOTOR loop active; a null UUID gives
     * false.
     */
    static boolean hasActiveLocalFp1MotorPath(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        DroneSoundSet set = ACTIVE.get(uuid);
        Minecraft minecraft = Minecraft.m_91087_();
        return set != null
                && set.profile() == DroneSoundProfile.FP_1
                && set.entity() != null
                && !set.entity().m_213877_()
                && set.isLayerPlaying(minecraft, DroneSoundLayer.MOTOR);
    }


    /**
     * Same test for a jet set, which passes when any one of its three throttle loops is reported
     * active.
     */
    static boolean hasActiveLocalJetPath(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        DroneSoundSet set = ACTIVE.get(uuid);
        Minecraft minecraft = Minecraft.m_91087_();
        return set != null
                && set.profile() == DroneSoundProfile.JET
                && set.entity() != null
                && !set.entity().m_213877_()
                && (set.isLayerPlaying(minecraft, DroneSoundLayer.JET_IDLE)
                || set.isLayerPlaying(minecraft, DroneSoundLayer.JET_MID)
                || set.isLayerPlaying(minecraft, DroneSoundLayer.JET_HIGH));
    }

    /**
     * Stops every loop and forgets edge state and the detail owner, so the next tick starts from
     * nothing.
     */
    public static void stopAll() {
        for (DroneSoundSet set : ACTIVE.values()) {
            set.stop();
        }
        ACTIVE.clear();
        PREVIOUS.clear();
        detailOwner = null;
    }

    /**
     * Snapshot for edge detection. The source is kept so that state captured from another entity
     * object with the same UUID is never compared; gearRetracted is false for anything that is not
     * a Sych-1.
     */
    private record PreviousState(Entity source, boolean running, boolean gearRetracted) {
        private static PreviousState capture(Entity entity, DroneSoundProfile profile) {
            return new PreviousState(
                    entity,
                    profile.running(entity),
                    entity instanceof Sych1Entity sych1 && sych1.isGearRetracted()
            );
        }
    }

    /**
     * Per-drone data for one tick. The entity and profile are kept for building sound sets; the
     * rest is forwarded to the planner.
     */
    private record AudioCandidate(
            Entity entity,
            DroneSoundProfile profile,
            double distanceSqr,
            boolean retainedCore,
            boolean motorRequested,
            boolean boosterRequested,
            boolean batteryFireRequested,
            boolean standaloneAirflowRequested,
            EnumSet<DroneSoundLayer> coreLayers,
            EnumSet<DroneSoundLayer> detailLayers
    ) {
        /**
         * Passes the entity's UUID in place of the entity and leaves out the profile.
         */
        private DroneAudioMixPlanner.Candidate toPlannerCandidate() {
            return new DroneAudioMixPlanner.Candidate(
                    entity.m_20148_(),
                    distanceSqr,
                    retainedCore,
                    motorRequested,
                    boosterRequested,
                    batteryFireRequested,
                    standaloneAirflowRequested,
                    coreLayers,
                    detailLayers
            );
        }
    }

    /**
     * Owns the loop instances for one drone, one per layer, all sharing one DroneAcousticState. It
     * also counts down a staggered cooldown for checking that submitted loops are really playing.
     */
    private static final class DroneSoundSet {
        private Entity entity;
        private final DroneSoundProfile profile;
        private final DroneAcousticState acoustics = new DroneAcousticState();
        private final EnumMap<DroneSoundLayer, DroneLoopSoundInstance> layers =
                new EnumMap<>(DroneSoundLayer.class);
        /**
         * Ticks until the next playback check; decremented once per markSeen call through
         * ensurePlaying.
         */
        private int playbackCheckCooldown;
        private int playbackRetryTicks = PLAYBACK_RECHECK_MIN_TICKS;

        private DroneSoundSet(Entity entity, DroneSoundProfile profile) {
            this.entity = entity;
            this.profile = profile;
        }

        private Entity entity() {
            return entity;
        }

        private DroneSoundProfile profile() {
            return profile;
        }

        private boolean hasLayer(DroneSoundLayer layer) {
            return layers.containsKey(layer);
        }

        /**
         * False for null or empty input; otherwise true as soon as any requested layer is already
         * held.
         */
        private boolean hasAnyLayer(EnumSet<DroneSoundLayer> candidates) {
            if (candidates == null || candidates.isEmpty()) {
                return false;
            }
            for (DroneSoundLayer layer : candidates) {
                if (layers.containsKey(layer)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Asks the client sound manager whether the stored instance is active; false when the
         * layer is not held.
         */
        private boolean isLayerPlaying(Minecraft minecraft, DroneSoundLayer layer) {
            if (minecraft == null) {
                return false;
            }
            DroneLoopSoundInstance sound = layers.get(layer);
            return sound != null && minecraft.m_91106_().m_120403_(sound);
        }

        /**
         * Called once per tick for each planned drone: updates the shared acoustics, marks the
         * held loops active, adds planned layers not yet held, then runs the playback check.
         */
        private void markSeen(
                Entity listener,
                Minecraft minecraft,
                EnumSet<DroneSoundLayer> desired
        ) {
            acoustics.update(entity, listener, profile, false);
            for (DroneLoopSoundInstance layer : layers.values()) {
                layer.setSourceActive(true);
            }
            addMissingLayers(minecraft, desired);
            ensurePlaying(minecraft);
        }

        /**
         * Force-stops and removes each layer not in desired. tick only calls this with a non-empty
         * set and removes the whole set otherwise.
         */
        private void retainOnly(EnumSet<DroneSoundLayer> desired) {
            layers.entrySet().removeIf(entry -> {
                if (desired.contains(entry.getKey())) {
                    return false;
                }
                entry.getValue().forceStop();
                return true;
            });
        }

        private void addMissingLayers(
                Minecraft minecraft,
                EnumSet<DroneSoundLayer> desired
        ) {
            boolean added = false;
            for (DroneSoundLayer layer : desired) {
                if (layers.containsKey(layer)) {
                    continue;
                }
                DroneLoopSoundInstance sound = createLayer(layer);
                layers.put(layer, sound);
                minecraft.m_91106_().m_120367_(sound);
                added = true;
            }
            // New loops wait at least 40 to 60 ticks before their first check, offset by the UUID
            // hash mod 21, so drones added together do not all check on the same tick. Math.max
            // keeps a longer cooldown already running, and the retry interval resets to its
            // minimum.
            if (added) {
                playbackRetryTicks = PLAYBACK_RECHECK_MIN_TICKS;
                playbackCheckCooldown = Math.max(
                        playbackCheckCooldown,
                        PLAYBACK_RECHECK_MIN_TICKS
                                + Math.floorMod(entity.m_20148_().hashCode(), 21)
                );
            }
        }

        /**
         * Maps layer and profile to a sound event. The nested switches have no default, so a new
         * profile or layer needs a case here; each loop shares this set's acoustics.
         */
        private DroneLoopSoundInstance createLayer(DroneSoundLayer layer) {
            SoundEvent event = switch (layer) {
                case MOTOR -> switch (profile) {
                    case MAVIC -> ModSounds.MAVIC_MOTOR_LOOP.get();
                    case P1_SUN -> ModSounds.P1_SUN_MOTOR_LOOP.get();
                    case BABA_YAGA -> ModSounds.BABA_YAGA_MOTOR_LOOP.get();
                    case WILD_HORNETS -> ModSounds.WILD_HORNETS_MOTOR_LOOP.get();
                    case SYCH_1 -> ModSounds.SYCH_ENGINE_LOOP.get();
                    case FP_1 -> ModSounds.FP1_ENGINE_LOOP.get();
                    case JET -> ModSounds.JET_DRONE_THROTTLE_50.get();
                };
                case JET_IDLE -> ModSounds.JET_DRONE_IDLE.get();
                case JET_MID -> ModSounds.JET_DRONE_THROTTLE_50.get();
                case JET_HIGH -> ModSounds.JET_DRONE_THROTTLE_100.get();
                case BOOSTER -> ModSounds.FP1_BOOSTER_TRD_LOOP.get();
                case PROPELLER -> switch (profile) {
                    case MAVIC -> ModSounds.MAVIC_PROPELLER_LOOP.get();
                    case P1_SUN -> ModSounds.P1_SUN_PROPELLER_LOOP.get();
                    case BABA_YAGA -> ModSounds.BABA_YAGA_PROPELLER_LOOP.get();
                    case WILD_HORNETS -> ModSounds.WILD_HORNETS_PROPELLER_LOOP.get();
                    case SYCH_1 -> ModSounds.SYCH_PROPELLER_LOOP.get();
                    case FP_1 -> ModSounds.FP1_ENGINE_LOOP.get();
                    case JET -> ModSounds.JET_DRONE_THROTTLE_50.get();
                };
                case FAR_FIELD -> switch (profile) {
                    case MAVIC -> ModSounds.MAVIC_FAR_FIELD_LOOP.get();
                    case P1_SUN -> ModSounds.P1_SUN_FAR_FIELD_LOOP.get();
                    case BABA_YAGA -> ModSounds.BABA_YAGA_FAR_FIELD_LOOP.get();
                    case WILD_HORNETS -> ModSounds.WILD_HORNETS_FAR_FIELD_LOOP.get();
                    case SYCH_1 -> ModSounds.SYCH_FAR_FIELD_LOOP.get();
                    case FP_1 -> ModSounds.FP1_ENGINE_LOOP.get();
                    case JET -> ModSounds.JET_DRONE_THROTTLE_100.get();
                };
                case AIRFLOW -> ModSounds.AIRFLOW_LOOP.get();
                case DAMAGE_RATTLE -> ModSounds.DAMAGED_RATTLE_LOOP.get();
                case BATTERY_FIRE -> ModSounds.BATTERY_FIRE_LOOP.get();
            };
            return new DroneLoopSoundInstance(entity, profile, layer, event, acoustics);
        }

        /**
         * Points the set and all its loops at a new entity object for the same UUID and clears
         * occlusion computed for the old one.
         */
        private void rebind(Entity replacement) {
            entity = replacement;
            acoustics.invalidateOcclusion();
            for (DroneLoopSoundInstance layer : layers.values()) {
                layer.rebind(replacement);
            }
        }

        private void ensurePlaying(Minecraft minecraft) {
            if (minecraft == null) {
                return;
            }
            // The pre-decrement lets the check run on the tick the cooldown reaches zero or below.
            if (--playbackCheckCooldown > 0) {
                return;
            }

            boolean missingSource = false;
            // Iterates a copy of the keys so replacing entries cannot disturb the iteration.
            for (DroneSoundLayer layer : List.copyOf(layers.keySet())) {
                DroneLoopSoundInstance sound = layers.get(layer);
                // A loop the sound manager no longer reports active is force-stopped and replaced
                // by a new instance, which is submitted again.
                if (sound == null || minecraft.m_91106_().m_120403_(sound)) {
                    continue;
                }
                missingSource = true;
                if (sound != null) {
                    sound.forceStop();
                }
                DroneLoopSoundInstance replacement = createLayer(layer);
                layers.put(layer, replacement);
                minecraft.m_91106_().m_120367_(replacement);
            }

            if (missingSource) {
                // Back off while sources keep failing to start so a sustained
                // failure does not retry on every check.
                playbackRetryTicks = Math.min(
                        PLAYBACK_RECHECK_MAX_TICKS,
                        playbackRetryTicks + 20
                );
            } else {
                playbackRetryTicks = PLAYBACK_RECHECK_MIN_TICKS;
            }
            // The next check waits for the retry interval plus a UUID-based offset of 0 to 10
            // ticks; for example, 60 plus offset after one failing check, and 100 plus offset
            // after three or more.
            playbackCheckCooldown = playbackRetryTicks
                    + Math.floorMod(entity.m_20148_().hashCode(), 11);
        }

        /**
         * Force-stops every loop and empties the map. In tick, the set is also removed from ACTIVE
         * whenever it is stopped.
         */
        private void stop() {
            for (DroneLoopSoundInstance layer : layers.values()) {
                layer.forceStop();
            }
            layers.clear();
        }
    }
}
