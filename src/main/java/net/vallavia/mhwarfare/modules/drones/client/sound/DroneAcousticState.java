/*
 * Tracks how one drone sound source should be heard by a listener, turning distance, relative
 * motion, weather and blocking blocks into smoothed per-layer gains and blend values. update is
 * called repeatedly with the current entities; it writes target values, and smooth then moves the
 * current values part of the way toward them, so the getters and layerGain change gradually across
 * calls. Occlusion ray casting is rate-limited by a cooldown counter, and the positions remembered
 * at the last sample feed the next interval choice. fadeOut and invalidateOcclusion let a caller
 * ramp the sound down or force a fresh occlusion sample on the next update.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import net.vallavia.mhwarfare.modules.drones.audio.DroneAcousticPropagationMath;
import net.vallavia.mhwarfare.modules.drones.audio.DroneMotionAcousticsMath;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DroneAcousticState {
    /**
     * Five rays are cast per occlusion sample, and this count is passed to the transmission math
     * alongside the number of blocked rays.
     */
    private static final int OCCLUSION_RAY_COUNT = 5;
    /**
     * Caps the steps of the thickness march so long paths cost a bounded number of block lookups;
     * past about 345 blocks the spacing widens instead.
     */
    private static final int MAX_THICKNESS_SAMPLES = 256;
    /**
     * Target spacing between thickness samples along the listener-to-source line.
     */
    private static final double THICKNESS_STEP_BLOCKS = 1.35;

    /**
     * Current smoothed values read by layerGain and the getters; each smooth call moves them
     * toward the target fields below.
     */
    private float distanceBlocks;
    private float distanceGain = 1.0F;
    private float lowTransmission = 1.0F;
    private float highTransmission = 1.0F;
    private float farBlend;

    /**
     * Targets written by update, fadeOut and sampleOcclusion; only smooth carries their effect
     * into the current values.
     */
    private float targetDistanceBlocks;
    private float targetDistanceGain = 1.0F;
    private float targetLowTransmission = 1.0F;
    private float targetHighTransmission = 1.0F;
    private float targetFarBlend;
    /**
     * Not smoothed: these come straight from the latest update and also steer how fast smooth
     * responds.
     */
    private float relativeSpeedBlocksPerSecond;
    private float radialVelocityBlocksPerSecond;
    private Vec3 listenerPosition = Vec3.f_82478_;

    /**
     * Calls left before the next occlusion sample; zero or below means sample on this update.
     */
    private int occlusionCooldown;
    /**
     * False until the first sample and again after invalidateOcclusion, so movement is never
     * measured against stale positions.
     */
    private boolean hasOcclusionSample;
    private double lastSourceX;
    private double lastSourceY;
    private double lastSourceZ;
    private double lastListenerX;
    private double lastListenerY;
    private double lastListenerZ;
    /**
     * Reused for every thickness sample rather than creating a position object per step.
     */
    private final BlockPos.MutableBlockPos thicknessPos = new BlockPos.MutableBlockPos();
    private float sampledLowThicknessWeight;
    private float sampledHighThicknessWeight;

    /**
     * The null checks route to fadeOut, so a missing entity or profile ramps the sound out instead
     * of cutting it.
     */
    public void update(Entity source, Entity listener, DroneSoundProfile profile, boolean onboard) {
        if (source == null || listener == null || profile == null) {
            fadeOut();
            return;
        }

        listenerPosition = listener.m_20182_();
        // Aboard the drone: full gain, no occlusion, far-field blend or motion, and occlusion is
        // invalidated so the first update after leaving samples immediately.
        if (onboard) {
            targetDistanceBlocks = 0.0F;
            targetDistanceGain = 1.0F;
            targetLowTransmission = 1.0F;
            targetHighTransmission = 1.0F;
            targetFarBlend = 0.0F;
            relativeSpeedBlocksPerSecond = 0.0F;
            radialVelocityBlocksPerSecond = 0.0F;
            invalidateOcclusion();
            smooth();
            return;
        }

        double distance = Math.sqrt(source.m_20280_(listener));
        // Capped at 2048 blocks for the smoothed distance and far-field blend, while the gain uses
        // the uncapped value.
        targetDistanceBlocks = (float) Math.min(distance, 2048.0D);
        targetDistanceGain = calculateDistanceGain(source, profile, distance);
        // Far blend is 0 below the profile's start distance, 1 past its full distance, with an
        // S-curve between.
        targetFarBlend = smoothStep(
                profile.farFieldStartDistance(),
                profile.farFieldFullDistance(),
                targetDistanceBlocks
        );
        relativeSpeedBlocksPerSecond = DroneMotionAcousticsMath.relativeSpeedBlocksPerSecond(
                source.m_20184_().f_82479_,
                source.m_20184_().f_82480_,
                source.m_20184_().f_82481_,
                listener.m_20184_().f_82479_,
                listener.m_20184_().f_82480_,
                listener.m_20184_().f_82481_
        );
        radialVelocityBlocksPerSecond = DroneMotionAcousticsMath.radialVelocityBlocksPerSecond(
                source.m_20185_(),
                source.m_20186_(),
                source.m_20189_(),
                listener.m_20185_(),
                listener.m_20186_(),
                listener.m_20189_(),
                source.m_20184_().f_82479_,
                source.m_20184_().f_82480_,
                source.m_20184_().f_82481_,
                listener.m_20184_().f_82479_,
                listener.m_20184_().f_82480_,
                listener.m_20184_().f_82481_
        );
        float relativeSpeed = relativeSpeedBlocksPerSecond;
        // On a due sample, movement is measured before the new positions are stored; swapping
        // those steps would always report zero movement.
        if (occlusionCooldown <= 0) {
            float movement = movementSinceLastOcclusionSample(source, listener);
            sampleOcclusion(source, listener);
            rememberOcclusionSamplePositions(source, listener);
            int interval = DroneAcousticPropagationMath.occlusionSampleIntervalTicks(
                    targetDistanceBlocks,
                    relativeSpeed,
                    movement,
                    targetHighTransmission
            );
            // Cooldown is interval - 1 because the else branch decrements once per call; an
            // interval of 4 sets 3, counts down to 2, 1, 0 and samples again on the fourth call
            // after this one.
            occlusionCooldown = Math.max(0, interval - 1);
        } else {
            // Shorten a pending cooldown if conditions now call for faster resampling
            int urgentInterval = DroneAcousticPropagationMath.occlusionSampleIntervalTicks(
                    targetDistanceBlocks,
                    relativeSpeed,
                    0.0F,
                    targetHighTransmission
            );
            // Taking the minimum only ever shortens the wait; movement is passed as zero because
            // no new positions are measured here.
            occlusionCooldown = Math.min(occlusionCooldown, Math.max(0, urgentInterval - 1));
            occlusionCooldown--;
        }
        smooth();
    }

    /**
     * Ramps toward silence while clearing occlusion and motion; the distance target is kept, so
     * atmospheric loss keeps using the last distance during the fade.
     */
    public void fadeOut() {
        targetDistanceGain = 0.0F;
        targetLowTransmission = 1.0F;
        targetHighTransmission = 1.0F;
        targetFarBlend = 0.0F;
        relativeSpeedBlocksPerSecond = 0.0F;
        radialVelocityBlocksPerSecond = 0.0F;
        smooth();
    }

    /**
     * Forces the next update to cast occlusion rays and to treat movement as zero.
     */
    public void invalidateOcclusion() {
        occlusionCooldown = 0;
        hasOcclusionSample = false;
    }

    /**
     * Multiplies the smoothed distance gain, a per-layer weighting of low and high transmission,
     * and air absorption at a per-layer dB rate, then clamps the product to 0..1. Both switches
     * have no default, so every new DroneSoundLayer constant must be added to each of them.
     */
    public float layerGain(DroneSoundLayer layer) {
        float spectralTransmission = switch (layer) {
            case MOTOR, DAMAGE_RATTLE -> highTransmission;
            case JET_IDLE -> Mth.m_14179_(0.20F, lowTransmission, highTransmission);
            case JET_MID -> Mth.m_14179_(0.44F, lowTransmission, highTransmission);
            case JET_HIGH -> Mth.m_14179_(0.62F, lowTransmission, highTransmission);
            case BOOSTER -> Mth.m_14179_(0.35F, lowTransmission, highTransmission);
            case AIRFLOW -> Mth.m_14179_(0.78F, lowTransmission, highTransmission);
            case PROPELLER -> Mth.m_14179_(0.32F, lowTransmission, highTransmission);
            case FAR_FIELD -> lowTransmission;
            case BATTERY_FIRE -> Mth.m_14179_(0.55F, lowTransmission, highTransmission);
        };
        float atmosphericTransmission = switch (layer) {
            case MOTOR, DAMAGE_RATTLE -> atmosphericLoss(1.85F);
            case JET_IDLE -> atmosphericLoss(1.25F);
            case JET_MID -> atmosphericLoss(0.78F);
            case JET_HIGH -> atmosphericLoss(0.48F);
            case BOOSTER -> atmosphericLoss(0.42F);
            case AIRFLOW -> atmosphericLoss(1.30F);
            case PROPELLER -> atmosphericLoss(0.55F);
            case FAR_FIELD -> atmosphericLoss(0.28F);
            case BATTERY_FIRE -> atmosphericLoss(1.10F);
        };
        return Mth.m_14036_(distanceGain * spectralTransmission * atmosphericTransmission, 0.0F, 1.0F);
    }

    /**
     * Ranges from 1 when fully near down to 0.52 when farBlend is 1, so near layers keep about
     * half their level at long range.
     */
    public float nearBlend() {
        return 1.0F - farBlend * 0.48F;
    }

    public float farBlend() {
        return farBlend;
    }

    public float distanceBlocks() {
        return distanceBlocks;
    }

    public float relativeSpeedBlocksPerSecond() {
        return relativeSpeedBlocksPerSecond;
    }

    public float radialVelocityBlocksPerSecond() {
        return radialVelocityBlocksPerSecond;
    }

    public Vec3 listenerPosition() {
        return listenerPosition;
    }

    /**
     * Works in decibels: spherical spreading of 20·log10(distance) plus a weather-dependent air
     * loss is subtracted from the profile's level at one metre, and the result is placed between
     * an ambient floor and that reference. For a 90 dB profile at 100 blocks in clear weather: 90
     * - 40 - 0.34 = 49.66 dB, floor 24, range 66, normalized 0.389, and the S-curve gives about
     * 0.336.
     */
    private float calculateDistanceGain(Entity source, DroneSoundProfile profile, double distance) {
        // Distances below 1 are treated as 1 so spreading loss never goes negative.
        double clampedDistance = Math.max(1.0D, distance);
        double spreadingLossDb = 20.0D * Math.log10(clampedDistance);
        float rain = 0.0F;
        float thunder = 0.0F;
        // Rain and thunder stay zero unless the source's level is a client level.
        if (source.m_9236_() instanceof ClientLevel clientLevel) {
            rain = clientLevel.m_46722_(1.0F);
            thunder = clientLevel.m_46661_(1.0F);
        }
        double ambientFloorDb = 24.0D + rain * 5.0D + thunder * 2.5D;
        double baseAtmosphericDb = distance / 100.0D * (0.34D + rain * 0.24D);
        double receivedDb = profile.referenceSplAtOneMeterDb() - spreadingLossDb - baseAtmosphericDb;
        // At least 1 dB, which keeps the division defined even when the profile is quieter than
        // the ambient floor.
        double usableRangeDb = Math.max(1.0D, profile.referenceSplAtOneMeterDb() - ambientFloorDb);
        double normalized = Mth.m_14008_((receivedDb - ambientFloorDb) / usableRangeDb, 0.0D, 1.0D);
        // Same S-curve as smoothStep, flat at silence and at full gain.
        double smooth = normalized * normalized * (3.0D - 2.0D * normalized);
        return (float) smooth;
    }

    private void sampleOcclusion(Entity source, Entity listener) {
        // Entities in different levels cannot be ray-cast against each other, so they are treated
        // as unoccluded.
        if (source.m_9236_() != listener.m_9236_()) {
            targetLowTransmission = 1.0F;
            targetHighTransmission = 1.0F;
            return;
        }

        // Rays run from 72% of the listener's height to 52% of the source's height, with minimum
        // heights for very small entities.
        Vec3 from = listener.m_20182_().m_82520_(0.0D, Math.max(0.25D, listener.m_20206_() * 0.72D), 0.0D);
        Vec3 to = source.m_20182_().m_82520_(0.0D, Math.max(0.18D, source.m_20206_() * 0.52D), 0.0D);
        Vec3 direction = to.m_82546_(from);
        if (direction.m_82556_() < 0.01D) {
            targetLowTransmission = 1.0F;
            targetHighTransmission = 1.0F;
            return;
        }

        Vec3 forward = direction.m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When the path is straight up or down its cross product with vertical is near zero, so
        // the world X axis serves as the side vector.
        if (side.m_82556_() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        // side and up are perpendicular to the path, so the four offset rays spread around the
        // centre ray: 0.34 to each side, 0.38 up and 0.22 down.
        Vec3 up = side.m_82537_(forward).m_82541_();

        int blockedRays = 0;
        blockedRays += isRayBlocked(source, from, to, 0.0D, 0.0D, 0.0D) ? 1 : 0;
        blockedRays += isRayBlocked(source, from, to, side.f_82479_ * 0.34D, side.f_82480_ * 0.34D, side.f_82481_ * 0.34D) ? 1 : 0;
        blockedRays += isRayBlocked(source, from, to, side.f_82479_ * -0.34D, side.f_82480_ * -0.34D, side.f_82481_ * -0.34D) ? 1 : 0;
        blockedRays += isRayBlocked(source, from, to, up.f_82479_ * 0.38D, up.f_82480_ * 0.38D, up.f_82481_ * 0.38D) ? 1 : 0;
        blockedRays += isRayBlocked(source, from, to, up.f_82479_ * -0.22D, up.f_82480_ * -0.22D, up.f_82481_ * -0.22D) ? 1 : 0;

        // With no blocked ray the thickness march is skipped entirely.
        if (blockedRays == 0) {
            targetLowTransmission = 1.0F;
            targetHighTransmission = 1.0F;
            return;
        }

        sampleMaterialThickness(source, from, to);
        targetLowTransmission = DroneAcousticPropagationMath.lowTransmission(
                blockedRays,
                OCCLUSION_RAY_COUNT,
                sampledLowThicknessWeight
        );
        targetHighTransmission = DroneAcousticPropagationMath.highTransmission(
                blockedRays,
                OCCLUSION_RAY_COUNT,
                sampledHighThicknessWeight
        );
    }

    private boolean isRayBlocked(
            Entity source,
            Vec3 from,
            Vec3 to,
            double offsetX,
            double offsetY,
            double offsetZ
    ) {
        BlockHitResult result = source.m_9236_().m_45547_(new ClipContext(
                from.m_82520_(offsetX, offsetY, offsetZ),
                to.m_82520_(offsetX, offsetY, offsetZ),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                source
        ));
        // Any hit against collision shapes counts as blocked; fluids are ignored.
        return result.m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Walks evenly spaced points strictly between the endpoints and sums the low and high
     * thickness weights of each solid block crossed. A 10-block path gives ceil(10 / 1.35) = 8
     * steps and checks points 1 through 7.
     */
    private void sampleMaterialThickness(Entity source, Vec3 from, Vec3 to) {
        sampledLowThicknessWeight = 0.0F;
        sampledHighThicknessWeight = 0.0F;
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.01D) {
            return;
        }

        int steps = Math.min(MAX_THICKNESS_SAMPLES, Math.max(1, (int) Math.ceil(length / THICKNESS_STEP_BLOCKS)));
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        for (int index = 1; index < steps; index++) {
            double progress = (double) index / (double) steps;
            int x = Mth.m_14107_(from.f_82479_ + dx * progress);
            int y = Mth.m_14107_(from.f_82480_ + dy * progress);
            int z = Mth.m_14107_(from.f_82481_ + dz * progress);
            // Consecutive points landing in the same block count only once.
            if (x == lastX && y == lastY && z == lastZ) {
                continue;
            }
            lastX = x;
            lastY = y;
            lastZ = z;
            thicknessPos.m_122178_(x, y, z);
            // Unloaded positions are skipped rather than read.
            if (!source.m_9236_().m_46805_(thicknessPos)) {
                continue;
            }
            BlockState state = source.m_9236_().m_8055_(thicknessPos);
            // Air and blocks with an empty collision shape add no thickness, matching the collider
            // rays used to count blocked rays.
            if (state.m_60795_() || state.m_60812_(source.m_9236_(), thicknessPos).m_83281_()) {
                continue;
            }
            DroneAcousticPropagationMath.MaterialClass material = acousticMaterial(state);
            sampledLowThicknessWeight += material.lowThicknessWeight();
            sampledHighThicknessWeight += material.highThicknessWeight();
        }
    }

    /**
     * Checks run in order and the first match wins, so the two tag tests take precedence over the
     * block's sound type; anything unmatched is GENERIC_SOLID.
     */
    private static DroneAcousticPropagationMath.MaterialClass acousticMaterial(
            BlockState state
    ) {
        if (state.m_204336_(BlockTags.f_13035_)) {
            return DroneAcousticPropagationMath.MaterialClass.FOLIAGE;
        }
        if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13090_)) {
            return DroneAcousticPropagationMath.MaterialClass.WOOD;
        }
        SoundType soundType = state.m_60827_();
        if (soundType == SoundType.f_56744_) {
            return DroneAcousticPropagationMath.MaterialClass.GLASS;
        }
        if (soundType == SoundType.f_56736_) {
            return DroneAcousticPropagationMath.MaterialClass.WOOD;
        }
        if (soundType == SoundType.f_56745_
                || soundType == SoundType.f_56740_
                || soundType == SoundType.f_56746_) {
            return DroneAcousticPropagationMath.MaterialClass.SOFT_POROUS;
        }
        if (soundType == SoundType.f_56743_) {
            return DroneAcousticPropagationMath.MaterialClass.METAL;
        }
        if (soundType == SoundType.f_56742_
                || soundType == SoundType.f_56739_) {
            return DroneAcousticPropagationMath.MaterialClass.MASONRY;
        }
        return DroneAcousticPropagationMath.MaterialClass.GENERIC_SOLID;
    }

    /**
     * Sums how far source and listener have each moved since the last sample; zero when there is
     * no previous sample.
     */
    private float movementSinceLastOcclusionSample(Entity source, Entity listener) {
        if (!hasOcclusionSample) {
            return 0.0F;
        }
        double sourceDx = source.m_20185_() - lastSourceX;
        double sourceDy = source.m_20186_() - lastSourceY;
        double sourceDz = source.m_20189_() - lastSourceZ;
        double listenerDx = listener.m_20185_() - lastListenerX;
        double listenerDy = listener.m_20186_() - lastListenerY;
        double listenerDz = listener.m_20189_() - lastListenerZ;
        return (float) (Math.sqrt(sourceDx * sourceDx + sourceDy * sourceDy + sourceDz * sourceDz)
                + Math.sqrt(listenerDx * listenerDx + listenerDy * listenerDy + listenerDz * listenerDz));
    }

    private void rememberOcclusionSamplePositions(Entity source, Entity listener) {
        hasOcclusionSample = true;
        lastSourceX = source.m_20185_();
        lastSourceY = source.m_20186_();
        lastSourceZ = source.m_20189_();
        lastListenerX = listener.m_20185_();
        lastListenerY = listener.m_20186_();
        lastListenerZ = listener.m_20189_();
    }

    /**
     * Converts a loss in dB per 100 blocks into an amplitude factor using the smoothed distance:
     * at 200 blocks and 1.85 dB per hundred, 3.7 dB gives about 0.65.
     */
    private float atmosphericLoss(float dbPerHundredBlocks) {
        double lossDb = Math.max(0.0D, distanceBlocks) / 100.0D * dbPerHundredBlocks;
        return (float) Math.pow(10.0D, -lossDb / 20.0D);
    }

    /**
     * Motion-dependent rates come from the current relative and radial speeds, each with its own
     * pair of bounds. Transmission uses fixed asymmetric rates and drops faster than it recovers:
     * high transmission at 1.0 with target 0.4 becomes 0.874 after one call.
     */
    private void smooth() {
        float distanceResponse = DroneMotionAcousticsMath.motionResponse(
                0.22F,
                0.42F,
                relativeSpeedBlocksPerSecond,
                radialVelocityBlocksPerSecond
        );
        float gainResponse = DroneMotionAcousticsMath.motionResponse(
                0.16F,
                0.34F,
                relativeSpeedBlocksPerSecond,
                radialVelocityBlocksPerSecond
        );
        float blendResponse = DroneMotionAcousticsMath.motionResponse(
                0.13F,
                0.32F,
                relativeSpeedBlocksPerSecond,
                radialVelocityBlocksPerSecond
        );
        distanceBlocks = approach(distanceBlocks, targetDistanceBlocks, distanceResponse);
        distanceGain = approach(distanceGain, targetDistanceGain, gainResponse);
        lowTransmission = approach(lowTransmission, targetLowTransmission, targetLowTransmission < lowTransmission ? 0.17F : 0.10F);
        highTransmission = approach(highTransmission, targetHighTransmission, targetHighTransmission < highTransmission ? 0.21F : 0.09F);
        farBlend = approach(farBlend, targetFarBlend, blendResponse);
    }

    /**
     * With equal or reversed edges this becomes a hard step at edge1 instead of dividing by zero
     * or a negative span.
     */
    private static float smoothStep(float edge0, float edge1, float value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Moves a fixed fraction of the remaining gap per call; the response is clamped to 0..1 so the
     * value never overshoots the target.
     */
    private static float approach(float current, float target, float response) {
        return current + (target - current) * Mth.m_14036_(response, 0.0F, 1.0F);
    }
}
