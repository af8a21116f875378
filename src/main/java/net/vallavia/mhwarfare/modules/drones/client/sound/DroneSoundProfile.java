/*
 * Assigns each drone entity to one of seven sound families, samples its live engine, health and
 * fire state, and supplies fixed acoustic constants for that family. of picks the family from the
 * entity's class. spool, running, condition and burning read the entity's own values; for most
 * drone types spool and running also read the operator's control screen while
 * ClientDroneFpvManager reports the entity as viewed, and take the higher or either result. The
 * remaining methods return per-family loudness, range, volume, pitch and modulation figures, with
 * FP_1 handing several of them to FP1EngineAudioTuning. directivityMultiplier and
 * onboardVolumeMultiplier then scale each DroneSoundLayer by listener direction or onboard
 * listening.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.screen.AlexaSpatiumControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.HornetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.LancetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.MavicControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.UJ25ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsControlScreen;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AdvancedDamageController;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Acoustic tuning and state sampling for each drone family. */
public enum DroneSoundProfile {
    /**
     * Families are shared by several entity classes: P1_SUN covers four entity types and JET
     * three, as decided in of, so a change to a family's constants affects every entity mapped to
     * it.
     */
    SYCH_1, WILD_HORNETS, MAVIC, P1_SUN, FP_1, JET, BABA_YAGA;

    /**
     * Picks a family by testing the entity's class in a fixed order and returning on the first
     * match.
     */
    public static DroneSoundProfile of(Entity source) {
        if (source instanceof Sych1Entity) return SYCH_1;
        if (source instanceof WildHornetsEntity) return WILD_HORNETS;
        if (source instanceof MavicEntity) return MAVIC;
        // Molniya-1, Hornet and Lancet drones reuse the P1_SUN tuning rather than having families
        // of their own.
        if (source instanceof P1SunEntity || source instanceof Molniya1Entity || source instanceof HornetEntity
                || source instanceof LancetEntity) return P1_SUN;
        if (source instanceof UJ25Entity || source instanceof Geran3Entity || source instanceof AlexaSpatiumEntity) return JET;
        if (source instanceof FP1Entity) return FP_1;
        if (source instanceof BabaYagaEntity) return BABA_YAGA;
        // Any other entity, including null, has no family, so callers must handle a null result
        // before calling the instance methods.
        return null;
    }

    /** Highest of synchronized entity command and the locally authoritative operator fallback. */
    public float spool(Entity source) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (source instanceof Sych1Entity sych1) {
            // A stopped engine or a burning battery gives 0; otherwise the throttle is floored at
            // 0.11, so a running engine at throttle 0.05 still samples as 0.11.
            float entity = sych1.isEngineRunning() && !sych1.isBatteryBurning()
                    ? clamp01((float) Math.max(0.11D, Sych1FlightPhysics.getThrottleFraction(sych1))) : 0.0F;
            float local = 0.0F;
            // The local value is only read while this drone is being viewed, the open screen is a
            // DroneControlScreen in FPV mode, and that screen's drone state counts as
            // engine-running.
            if (ClientDroneFpvManager.isViewing(sych1)
                    && minecraft.f_91080_ instanceof DroneControlScreen screen
                    && screen.isFpvMode() && isSychEngineRunning(screen.m_6262_().getDroneState())) {
                local = clamp01(Math.max(0.11F, screen.m_6262_().getThrottlePercent() / 100.0F));
            }
            // Taking the larger value lets either the entity or the operator screen raise the
            // spool, but neither can lower it below the other.
            return Math.max(entity, local);
        }
        if (source instanceof WildHornetsEntity hornets) {
            // A burning battery zeroes the entity value, but the screen value below can still be
            // above zero while the screen's own battery flag is clear.
            float entity = hornets.isBatteryBurning() ? 0.0F : clamp01(hornets.getAverageMotorSpool());
            float local = 0.0F;
            if (ClientDroneFpvManager.isViewing(hornets)
                    && minecraft.f_91080_ instanceof WildHornetsControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed()
                    && !screen.m_6262_().isBatteryBurning()) {
                // Averages the four motors and keeps the larger of that and the throttle, floored
                // at 0.08; motors at 0.2, 0.4, 0.6 and 0.8 average 0.5, which beats a throttle of
                // 0.3.
                float average = (screen.m_6262_().getMotorFl() + screen.m_6262_().getMotorFr()
                        + screen.m_6262_().getMotorRl() + screen.m_6262_().getMotorRr()) * 0.25F;
                local = clamp01(Math.max(0.08F, Math.max(average,
                        screen.m_6262_().getThrottleFraction())));
            }
            return Math.max(entity, local);
        }
        if (source instanceof MavicEntity mavic) {
            float entity = mavic.isBatteryBurning() ? 0.0F : clamp01(mavic.getMotorSpool());
            float local = 0.0F;
            if (ClientDroneFpvManager.isViewing(mavic)
                    && minecraft.f_91080_ instanceof MavicControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed()
                    && screen.m_6262_().getBatteryFraction() > 0.0F) {
                // The screen path is skipped once the screen reports an empty battery, so an armed
                // but drained drone falls back to the entity value.
                local = clamp01(Math.max(0.10F, screen.m_6262_().getMotorSpool()));
            }
            return Math.max(entity, local);
        }
        if (source instanceof Molniya1Entity molniya) {
            float entity = clamp01(molniya.getMotorSpool());
            // For Molniya-1, Hornet and Lancet the armed flag on the entity alone gives a floor of
            // 0.08 even when nobody is viewing it.
            float local = molniya.isArmed() ? clamp01(Math.max(0.08F, molniya.getThrottleInput())) : 0.0F;
            if (ClientDroneFpvManager.isViewing(molniya)
                    && minecraft.f_91080_ instanceof Molniya1ControlScreen screen
                    && screen.isFpvMode()) {
                local = Math.max(local, screen.m_6262_().getMotorSpool());
            }
            return Math.max(entity, local);
        }
        if (source instanceof HornetEntity hornet) {
            float entity = clamp01(hornet.getMotorSpool());
            float local = hornet.isArmed() ? clamp01(Math.max(0.08F, hornet.getThrottleInput())) : 0.0F;
            if (ClientDroneFpvManager.isViewing(hornet)
                    && minecraft.f_91080_ instanceof HornetControlScreen screen
                    && screen.isFpvMode()) {
                local = Math.max(local, screen.m_6262_().getMotorSpool());
            }
            return Math.max(entity, local);
        }
        if (source instanceof LancetEntity lancet) {
            float entity = clamp01(lancet.getMotorSpool());
            float local = lancet.isArmed() ? clamp01(Math.max(0.08F, lancet.getThrottleInput())) : 0.0F;
            if (ClientDroneFpvManager.isViewing(lancet)
                    && minecraft.f_91080_ instanceof LancetControlScreen screen
                    && screen.isFpvMode()) {
                local = Math.max(local, screen.m_6262_().getMotorSpool());
            }
            return Math.max(entity, local);
        }
        if (source instanceof P1SunEntity p1) {
            float entity = clamp01(p1.getAverageMotorSpool());
            float local = p1.isMotorsArmed() ? clamp01(Math.max(0.08F, p1.getThrottleInput())) : 0.0F;
            if (ClientDroneFpvManager.isViewing(p1)
                    && minecraft.f_91080_ instanceof P1SunControlScreen screen) {
                // P1-SUN reads a dedicated operator sound spool from its screen and, unlike the
                // others, does not require FPV mode.
                local = Math.max(local, screen.getOperatorSoundSpool());
            }
            return Math.max(entity, local);
        }
        // Geran-3 has no operator screen path and uses only the entity's engine spool.
        if (source instanceof Geran3Entity geran) return clamp01(geran.getEngineSpool());
        if (source instanceof AlexaSpatiumEntity alexa) {
            float entity = clamp01(alexa.getEngineSpool());
            if (ClientDroneFpvManager.isViewing(alexa)
                    && minecraft.f_91080_ instanceof AlexaSpatiumControlScreen screen
                    && screen.isFpvMode()) {
                // Jet types return early with the higher of entity and screen engine spool; there
                // is no minimum floor here.
                return Math.max(entity, screen.m_6262_().getEngineSpool());
            }
            return entity;
        }
        if (source instanceof UJ25Entity uj25) {
            float entity = clamp01(uj25.getEngineSpool());
            if (ClientDroneFpvManager.isViewing(uj25)
                    && minecraft.f_91080_ instanceof UJ25ControlScreen screen
                    && screen.isFpvMode()) {
                return Math.max(entity, screen.m_6262_().getEngineSpool());
            }
            return entity;
        }
        if (source instanceof FP1Entity fp1) {
            boolean engineAttached = !DronePhysicalDamageSystem.isDetached(fp1, DronePhysicalPart.ENGINE);
            // Detaching the engine part is passed through so FP1EngineAudioTuning can shape the
            // spool for a missing engine.
            return FP1EngineAudioTuning.spool(fp1.getEngineSpool(), engineAttached);
        }
        if (source instanceof BabaYagaEntity baba) {
            float entity = baba.isBatteryBurning() ? 0.0F : clamp01(baba.getMotorSpool());
            if (ClientDroneFpvManager.isViewing(baba)
                    && minecraft.f_91080_ instanceof BabaYagaControlScreen screen) {
                // Baba Yaga's spool ignores FPV mode, while running further down requires it.
                entity = Math.max(entity, screen.getOperatorSoundSpool());
            }
            return entity;
        }
        // Entities matched by no branch sample as silent.
        return 0.0F;
    }

    /**
     * Returns a 0 to 1 health figure that mechanicalRoughness turns into damage noise; unknown
     * entities count as undamaged.
     */
    public float condition(Entity source) {
        if (source instanceof Sych1Entity sych1) return clamp01(DroneDamageSystem.getOverallCondition(sych1));
        if (source instanceof WildHornetsEntity hornets) return clamp01(hornets.getHealthFraction());
        if (source instanceof MavicEntity mavic) return clamp01(mavic.getHealthFraction());
        if (source instanceof P1SunEntity p1) return clamp01(p1.getHealthFraction());
        if (source instanceof Molniya1Entity molniya) return clamp01(molniya.getHealthFraction());
        if (source instanceof HornetEntity hornet) return clamp01(hornet.getHealthFraction());
        if (source instanceof LancetEntity lancet) return clamp01(lancet.getHealthFraction());
        if (source instanceof Geran3Entity geran) {
            // Geran-3 takes the worse of health fraction and propulsion authority; 30 of 100
            // health with authority 0.5 gives 0.3. The Math.max guard divides by at least 1 so a
            // zero maximum cannot produce an infinite ratio.
            return clamp01(Math.min(geran.getHealthValue() / Math.max(1.0F, geran.getMaximumHealthValue()),
                    geran.getPropulsionAuthority()));
        }
        // Alexa Spatium never sounds damaged.
        if (source instanceof AlexaSpatiumEntity) return 1.0F;
        if (source instanceof UJ25Entity uj25) {
            return clamp01(uj25.getHealthValue() / Math.max(1.0F, uj25.getMaximumHealthValue()));
        }
        if (source instanceof FP1Entity fp1) {
            // FP-1 combines health, structure authority and propulsion authority in
            // FP1EngineAudioTuning instead of clamping here.
            return FP1EngineAudioTuning.condition(fp1.getHealthValue() / Math.max(1.0F, fp1.getMaximumHealthValue()),
                    FP1AdvancedDamageController.structureAuthority(fp1), fp1.getPropulsionAuthority());
        }
        if (source instanceof BabaYagaEntity baba) return clamp01(BabaYagaDamageSystem.overallCondition(baba));
        return 1.0F;
    }

    /**
     * Only five entity types can report a battery fire; every other entity returns false.
     */
    public boolean burning(Entity source) {
        if (source instanceof Sych1Entity sych1) return sych1.isBatteryBurning();
        if (source instanceof WildHornetsEntity hornets) return hornets.isBatteryBurning();
        if (source instanceof MavicEntity mavic) return mavic.isBatteryBurning();
        if (source instanceof P1SunEntity p1) return p1.isBatteryBurning();
        return source instanceof BabaYagaEntity baba && baba.isBatteryBurning();
    }

    /**
     * Decides whether engine or motor layers should sound, using entity state or, while viewed in
     * the matching screen, the operator's local state.
     */
    public boolean running(Entity source) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (source instanceof Sych1Entity sych1) {
            boolean local = ClientDroneFpvManager.isViewing(sych1)
                    && minecraft.f_91080_ instanceof DroneControlScreen screen
                    && screen.isFpvMode() && isSychEngineRunning(screen.m_6262_().getDroneState());
            // A burning battery overrides both sources and silences the engine.
            return (sych1.isEngineRunning() || local) && !sych1.isBatteryBurning();
        }
        if (source instanceof WildHornetsEntity hornets) {
            boolean local = ClientDroneFpvManager.isViewing(hornets)
                    && minecraft.f_91080_ instanceof WildHornetsControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed()
                    && !screen.m_6262_().isBatteryBurning();
            return (hornets.isArmed() || local) && !hornets.isBatteryBurning();
        }
        if (source instanceof MavicEntity mavic) {
            boolean local = ClientDroneFpvManager.isViewing(mavic)
                    && minecraft.f_91080_ instanceof MavicControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed()
                    && screen.m_6262_().getBatteryFraction() > 0.0F;
            return (mavic.isArmed() || local) && !mavic.isBatteryBurning();
        }
        if (source instanceof Molniya1Entity molniya) {
            boolean local = ClientDroneFpvManager.isViewing(molniya)
                    && minecraft.f_91080_ instanceof Molniya1ControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed();
            // Molniya-1, Hornet and Lancet have no battery-fire check, so the armed flag alone
            // keeps them running.
            return molniya.isArmed() || local;
        }
        if (source instanceof HornetEntity hornet) {
            boolean local = ClientDroneFpvManager.isViewing(hornet)
                    && minecraft.f_91080_ instanceof HornetControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed();
            return hornet.isArmed() || local;
        }
        if (source instanceof LancetEntity lancet) {
            boolean local = ClientDroneFpvManager.isViewing(lancet)
                    && minecraft.f_91080_ instanceof LancetControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed();
            return lancet.isArmed() || local;
        }
        if (source instanceof P1SunEntity p1) {
            boolean local = ClientDroneFpvManager.isViewing(p1)
                    && minecraft.f_91080_ instanceof P1SunControlScreen screen && screen.isOperatorSoundArmed();
            return (p1.isMotorsArmed() || local) && !p1.isBatteryBurning();
        }
        if (source instanceof Geran3Entity geran) {
            FP1EngineState state = geran.getEngineState();
            // Spool above 0.01 keeps Geran-3 audible while it winds down after its engine state
            // leaves the running states.
            return state == FP1EngineState.STARTING || state == FP1EngineState.IDLE
                    || state == FP1EngineState.RUNNING || geran.getEngineSpool() > 0.01F;
        }
        if (source instanceof AlexaSpatiumEntity alexa) {
            return alexa.getJetEnginePhase() != JetUavEnginePhase.STOPPED || alexa.getEngineSpool() > 0.01F;
        }
        if (source instanceof UJ25Entity uj25) {
            FP1EngineState state = uj25.getEngineState();
            boolean local = ClientDroneFpvManager.isViewing(uj25)
                    && minecraft.f_91080_ instanceof UJ25ControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().getEngineSpool() > 0.01F;
            // UJ-25 also counts as running when the viewed screen reports spool above 0.01, even
            // if the entity's state has not caught up.
            return local || state == FP1EngineState.STARTING || state == FP1EngineState.IDLE
                    || state == FP1EngineState.RUNNING || uj25.getEngineSpool() > 0.01F;
        }
        if (source instanceof FP1Entity fp1) {
            FP1EngineState state = fp1.getEngineState();
            // FP-1, unlike Geran-3 and UJ-25, also treats STOPPING as running.
            return state == FP1EngineState.STARTING || state == FP1EngineState.IDLE
                    || state == FP1EngineState.RUNNING || state == FP1EngineState.STOPPING
                    || fp1.getEngineSpool() > 0.01F;
        }
        if (source instanceof BabaYagaEntity baba) {
            boolean local = ClientDroneFpvManager.isViewing(baba)
                    && minecraft.f_91080_ instanceof BabaYagaControlScreen screen
                    && screen.isFpvMode() && screen.m_6262_().isArmed();
            return (baba.isArmed() || local) && !baba.isBatteryBurning();
        }
        return false;
    }

    /**
     * Seven Sych-1 states count as engine-running, from ENGINE_STARTING through ENGINE_STOPPING;
     * any state not listed reads as stopped on the screen path.
     */
    private static boolean isSychEngineRunning(Sych1State state) {
        return state == Sych1State.ENGINE_STARTING
                || state == Sych1State.IDLE_ON_GROUND
                || state == Sych1State.HAND_LAUNCHING
                || state == Sych1State.GROUND_TAKEOFF
                || state == Sych1State.FLYING
                || state == Sych1State.LANDING
                || state == Sych1State.ENGINE_STOPPING;
    }

    /**
     * Reference loudness in decibels at one metre; these switch expressions have no default, so a
     * new constant must be added to each of them or compilation fails.
     */
    public float referenceSplAtOneMeterDb() {
         return switch (this) {
            case FP_1 -> 102.0F;
            case JET -> 109.0F;
            case P1_SUN -> 96.0F;
            case WILD_HORNETS -> 91.0F;
            case BABA_YAGA -> 101.0F;
            case SYCH_1 -> 88.0F;
            case MAVIC -> 76.0F;
        };
    }

    /**
     * Hard range in blocks beyond which the family is inaudible; JET reaches furthest at 1200 and
     * MAVIC least at 260.
     */
    public float maximumAudibleDistanceBlocks() {
        return switch (this) {
            case FP_1 -> 720.0F;
            case JET -> 1200.0F;
            case P1_SUN -> 760.0F;
            case WILD_HORNETS -> 480.0F;
            case BABA_YAGA -> 920.0F;
            case SYCH_1 -> 560.0F;
            case MAVIC -> 260.0F;
        };
    }

    /**
     * Distance where the far-field layer begins to blend in, paired with farFieldFullDistance
     * where it is fully in; for MAVIC that blend spans 18 to 70 blocks.
     */
    public float farFieldStartDistance() {
        return switch (this) {
            case FP_1 -> 36.0F;
            case JET -> 48.0F;
            case P1_SUN -> 30.0F;
            case WILD_HORNETS -> 22.0F;
            case BABA_YAGA -> 34.0F;
            case SYCH_1 -> 28.0F;
            case MAVIC -> 18.0F;
        };
    }

    public float farFieldFullDistance() {
        return switch (this) {
            case FP_1 -> 135.0F;
            case JET -> 180.0F;
            case P1_SUN -> 118.0F;
            case WILD_HORNETS -> 88.0F;
            case BABA_YAGA -> 145.0F;
            case SYCH_1 -> 105.0F;
            case MAVIC -> 70.0F;
        };
    }

    /**
     * FP_1 defers its motor volume to FP1EngineAudioTuning; the others are fixed.
     */
    public float baseMotorVolume() {
        return switch (this) {
            case FP_1 -> FP1EngineAudioTuning.engineBaseVolume();
            case JET -> 0.96F;
            case P1_SUN -> 0.76F;
            case WILD_HORNETS -> 0.58F;
            case BABA_YAGA -> 0.88F;
            case SYCH_1 -> 0.64F;
            case MAVIC -> 0.36F;
        };
    }

    /**
     * Only FP_1 and JET have a booster layer, both sharing the FP-1 tuning value.
     */
    public float baseBoosterVolume() {
        return this == FP_1 || this == JET ? FP1EngineAudioTuning.boosterBaseVolume() : 0.0F;
    }

    /**
     * Jet families have no propellers, so their propeller and far-field layers are silent.
     */
    public float basePropellerVolume() {
        return switch (this) {
            case FP_1 -> 0.0F;
            case JET -> 0.0F;
            case P1_SUN -> 1.02F;
            case WILD_HORNETS -> 0.86F;
            case BABA_YAGA -> 1.10F;
            case SYCH_1 -> 0.92F;
            case MAVIC -> 0.58F;
        };
    }

    public float baseFarFieldVolume() {
        return switch (this) {
            case FP_1 -> 0.0F;
            case JET -> 0.0F;
            case P1_SUN -> 1.08F;
            case WILD_HORNETS -> 0.96F;
            case BABA_YAGA -> 1.12F;
            case SYCH_1 -> 1.08F;
            case MAVIC -> 0.74F;
        };
    }

    /**
     * Pitch rises linearly with the clamped spool; P1_SUN at spool 0.5 gives 0.72 plus 0.25, that
     * is 0.97.
     */
    public float motorPitch(float spool) {
        float s = clamp01(spool);
        return switch (this) {
            case FP_1 -> FP1EngineAudioTuning.motorPitch(s);
            case JET -> 0.90F + s * 0.20F;
            case P1_SUN -> 0.72F + s * 0.50F;
            case WILD_HORNETS -> 0.70F + s * 0.48F;
            case BABA_YAGA -> 0.58F + s * 0.34F;
            case SYCH_1 -> 0.74F + s * 0.34F;
            case MAVIC -> 0.82F + s * 0.26F;
        };
    }

    public float propellerPitch(float spool) {
        float s = clamp01(spool);
        return switch (this) {
            // FP_1 reuses its motor pitch curve for the propeller and far-field layers, while JET
            // propellers stay at a flat 1.0.
            case FP_1 -> FP1EngineAudioTuning.motorPitch(s);
            case JET -> 1.00F;
            case P1_SUN -> 0.70F + s * 0.60F;
            case WILD_HORNETS -> 0.68F + s * 0.62F;
            case BABA_YAGA -> 0.55F + s * 0.38F;
            case SYCH_1 -> 0.70F + s * 0.48F;
            case MAVIC -> 0.78F + s * 0.38F;
        };
    }

    public float farFieldPitch(float spool) {
        float s = clamp01(spool);
        return switch (this) {
            case FP_1 -> FP1EngineAudioTuning.motorPitch(s);
            case JET -> 0.92F + s * 0.15F;
            case P1_SUN -> 0.74F + s * 0.42F;
            case WILD_HORNETS -> 0.72F + s * 0.42F;
            case BABA_YAGA -> 0.60F + s * 0.30F;
            case SYCH_1 -> 0.74F + s * 0.32F;
            case MAVIC -> 0.80F + s * 0.26F;
        };
    }

    /**
     * Baba Yaga uses its own rotor roughness; the rest scale missing condition by 0.82, so
     * condition 0.5 gives 0.41 and a wrecked drone tops out at 0.82.
     */
    public float mechanicalRoughness(Entity source) {
        if (source instanceof BabaYagaEntity baba) return clamp01(BabaYagaDamageSystem.rotorRoughness(baba));
        return clamp01((1.0F - condition(source)) * 0.82F);
    }

    /**
     * Depth of the slow pitch wobble on each family's motor sound.
     */
    public float rpmHuntingDepth() {
        return switch (this) {
            case FP_1 -> 0.006F;
            case JET -> 0.0035F;
            case P1_SUN -> 0.008F;
            case WILD_HORNETS -> 0.011F;
            case BABA_YAGA -> 0.007F;
            case SYCH_1 -> 0.0045F;
            case MAVIC -> 0.005F;
        };
    }

    /**
     * JET has no rotor beat; BABA_YAGA has the deepest at 0.090.
     */
    public float rotorBeatDepth() {
        return switch (this) {
            case FP_1 -> 0.012F;
            case JET -> 0.0F;
            case P1_SUN -> 0.060F;
            case WILD_HORNETS -> 0.075F;
            case BABA_YAGA -> 0.090F;
            case SYCH_1 -> 0.020F;
            case MAVIC -> 0.040F;
        };
    }

    public float rotorBeatRate() {
        return switch (this) {
            case FP_1 -> 0.14F;
            case JET -> 0.11F;
            case P1_SUN -> 0.26F;
            case WILD_HORNETS -> 0.33F;
            case BABA_YAGA -> 0.115F;
            case SYCH_1 -> 0.17F;
            case MAVIC -> 0.23F;
        };
    }

    /**
     * Returns a gain between 0.72 and 1.0 from how closely the listener lies along the drone's
     * axis; axial is that alignment and horizontal its complement.
     */
    public float directivityMultiplier(Entity source, Vec3 listener, DroneSoundLayer layer) {
        // Missing source or listener falls back to unity gain.
        if (source == null || listener == null) return 1.0F;
        Vec3 toListener = listener.m_82546_(source.m_20182_());
        // A listener at the source position has no usable direction, so this avoids normalising a
        // near-zero vector.
        if (toListener.m_82556_() < 0.001D) return 1.0F;
        toListener = toListener.m_82541_();
        double axial;
        // Fixed-wing and jet families use the entity's facing as the axis.
        if (this == SYCH_1 || this == FP_1 || this == JET) {
            Vec3 axis = source.m_20154_().m_82541_();
            axial = Math.abs(toListener.m_82526_(axis));
        } else if (this == P1_SUN && source instanceof P1SunEntity p1) {
            axial = Math.abs(toListener.m_82526_(p1.getCameraForwardVector().m_82541_()));
        } else if (this == P1_SUN && source instanceof Molniya1Entity molniya) {
            axial = Math.abs(toListener.m_82526_(molniya.getCameraForwardVector().m_82541_()));
        } else if (this == P1_SUN && source instanceof HornetEntity hornet) {
            axial = Math.abs(toListener.m_82526_(hornet.getCameraForwardVector().m_82541_()));
        } else {
            // Every other case, including Lancet mapped to P1_SUN, uses only the f_82480_
            // component of the direction as the axis alignment.
            axial = Math.abs(toListener.f_82480_);
        }
        // Since the direction is unit length, horizontal is the sine of the axis angle; axial 0.6
        // gives horizontal 0.8.
        float horizontal = (float) Math.sqrt(Math.max(0.0D, 1.0D - axial * axial));
        return switch (layer) {
            case AIRFLOW, BATTERY_FIRE -> 1.0F;
            case BOOSTER -> 0.78F + (float) axial * 0.22F;
            // Rotary families grow louder off-axis while fixed-wing and jet families grow louder
            // on-axis; P1_SUN at horizontal 0.8 gives 0.74 plus 0.208.
            case PROPELLER, FAR_FIELD -> (this == SYCH_1 || this == FP_1 || this == JET)
                    ? 0.82F + (float) axial * 0.18F
                    : this == P1_SUN ? 0.74F + horizontal * 0.26F : 0.80F + horizontal * 0.20F;
            case JET_IDLE, JET_MID, JET_HIGH -> 0.72F + (float) axial * 0.28F;
            // MOTOR at horizontal 0.8 gives 0.76 plus 0.192, that is 0.952.
            case MOTOR, DAMAGE_RATTLE -> 0.76F + horizontal * 0.24F;
        };
    }

    /**
     * Volume scale used when listening from on board the drone.
     */
    public float onboardVolumeMultiplier(DroneSoundLayer layer) {
        return switch (layer) {
            // The far-field layer is always muted on board.
            case FAR_FIELD -> 0.0F;
            case MOTOR -> switch (this) {
                case FP_1 -> 0.76F;
                case JET -> 0.82F;
                case P1_SUN -> 0.70F;
                case WILD_HORNETS -> 0.72F;
                case BABA_YAGA -> 0.82F;
                case SYCH_1 -> 0.58F;
                case MAVIC -> 0.62F;
            };
            // The three jet engine layers exist only for JET; every other family mutes them.
            case JET_IDLE, JET_MID, JET_HIGH -> this == JET ? 0.84F : 0.0F;
            case BOOSTER -> this == FP_1 || this == JET ? 1.00F : 0.0F;
            case PROPELLER -> switch (this) {
                case FP_1 -> 0.0F;
                case JET -> 0.0F;
                case P1_SUN -> 0.78F;
                case WILD_HORNETS -> 0.78F;
                case BABA_YAGA -> 0.86F;
                case SYCH_1 -> 0.68F;
                case MAVIC -> 0.70F;
            };
            case DAMAGE_RATTLE -> 0.88F;
            case AIRFLOW -> 0.72F;
            case BATTERY_FIRE -> 0.82F;
        };
    }

    /**
     * Non-finite input such as NaN from a bad ratio maps to 0 rather than passing through the
     * clamp.
     */
    private static float clamp01(double value) {
        if (!Double.isFinite(value)) return 0.0F;
        return (float) Mth.m_14008_(value, 0.0D, 1.0D);
    }
}
