/*
 * Tracks distant FP1 and UJ25 drones from server packets and drives their long-range sounds on the
 * client. Packets enter through accept, which keeps one Emitter per UUID in a static map capped at
 * sixteen and replaces the emitter when its profile changes. Each tick ages every emitter, then
 * starts jet pass-by one-shots. It then picks up to three nearest audible emitters in the player's
 * dimension to hold looping distant sounds, and drops emitters whose last packet is too old. Sound
 * instances hand their emitter back through release and releaseJetPassBy. The handover gain
 * methods let local sound paths fade against whether the matching distant loop is playing.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.audio.DroneMotionAcousticsMath;
import net.vallavia.mhwarfare.modules.drones.audio.FP1LongRangeAudioMath;
import net.vallavia.mhwarfare.modules.drones.audio.JetLongRangeAudioMath;
import net.vallavia.mhwarfare.modules.drones.audio.JetPassByAudioMath;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class FP1LongRangeAudioClient {
    /**
     * accept evicts the emitter with the oldest packet when the map already holds this many.
     */
    private static final int MAX_EMITTERS = 16;
    /**
     * No more than this many looping distant sounds are selected per tick, nearest first.
     */
    private static final int MAX_ACTIVE_SOUNDS = 3;
    /**
     * Pass-by one-shots allowed at once across all emitters; live ones are counted before any new
     * one starts.
     */
    private static final int MAX_ACTIVE_JET_PASSBYS = 2;
    /**
     * A sound bound for this many ticks or fewer is not dropped by the m_120403_ check, which
     * gives it time to begin playing.
     */
    private static final int SOUND_RELOAD_GRACE_TICKS = 20;
    /**
     * tick stops and removes an emitter once its packet age passes this. A new emitter starts one
     * tick past it.
     */
    private static final int REMOVE_AFTER_TICKS = 48;

    /**
     * Keyed by drone UUID and shared by accept, tick, clear and the handover gain methods.
     */
    private static final Map<UUID, Emitter> EMITTERS = new HashMap<>();

    private FP1LongRangeAudioClient() {
    }

    public static void accept(
            final UUID uuid,
            final ResourceLocation dimension,
            final long serverGameTime,
            final double x,
            final double y,
            final double z,
            final float velocityX,
            final float velocityY,
            final float velocityZ,
            final float spool,
            final float condition
    ) {
        // Defaults the profile to FP1_PISTON.
        accept(uuid, dimension, serverGameTime, x, y, z, velocityX, velocityY, velocityZ, spool, condition,
                Profile.FP1_PISTON);
    }

    public static void accept(
            final UUID uuid,
            final ResourceLocation dimension,
            final long serverGameTime,
            final double x,
            final double y,
            final double z,
            final float velocityX,
            final float velocityY,
            final float velocityZ,
            final float spool,
            final float condition,
            final Profile profile
    ) {
        // Packets without an id or dimension are dropped.
        if (uuid == null || dimension == null) {
            return;
        }

        Emitter emitter = EMITTERS.get(uuid);
        Profile safeProfile = profile == null ? Profile.FP1_PISTON : profile;
        // A profile change stops the old emitter's sounds and replaces it, so packet ordering
        // restarts from the new emitter's Long.MIN_VALUE.
        if (emitter == null || emitter.profile() != safeProfile) {
            if (emitter != null) {
                emitter.stop();
                EMITTERS.remove(uuid);
            }
            // Runs before the put so the map never grows past MAX_EMITTERS. Removing an old
            // emitter first can already leave room.
            evictOneIfNeeded();
            emitter = new Emitter(uuid, safeProfile);
            EMITTERS.put(uuid, emitter);
        }

        emitter.accept(dimension, serverGameTime, x, y, z, velocityX, velocityY, velocityZ, spool, condition);
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player or level there is no listener, so every emitter and sound is cleared.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }

        ResourceLocation dimension = minecraft.f_91073_.m_46472_().m_135782_();
        Entity listener = minecraft.f_91074_;
        // Ages all emitters before selection. An emitter fed this tick therefore shows a packet
        // age of 1.
        for (Emitter emitter : EMITTERS.values()) {
            emitter.tick();
        }
        tickJetPassBys(minecraft, listener, dimension);

        Set<UUID> audible = new HashSet<>();
        // Keeps emitters in the listener's dimension whose packet age is under 36 and whose
        // predicted position lies within the send distance. For FP1 that distance is 2176 blocks,
        // compared as a squared distance of 4734976. Emitters must also have an estimated volume
        // above 0.001; the nearest three of these are kept.
        EMITTERS.values().stream()
                .filter(emitter -> dimension.equals(emitter.dimension()))
                .filter(emitter -> emitter.ticksSincePacket() < emitter.stalePacketTicks())
                .filter(emitter -> emitter.predictedPosition().m_82557_(listener.m_20182_())
                        <= emitter.serverSendDistanceBlocks() * emitter.serverSendDistanceBlocks())
                .filter(emitter -> emitter.estimatedVolume(listener.m_20182_(), emitter.hasActiveLocalPath())
                        > 0.001f)
                .sorted(Comparator.comparingDouble(emitter -> emitter.predictedPosition()
                        .m_82557_(listener.m_20182_())))
                .limit(MAX_ACTIVE_SOUNDS)
                .forEach(emitter -> audible.add(emitter.uuid()));

        // Manages one emitter per pass: it stops, restarts or binds that emitter's loop, then
        // decides whether to remove the entry.
        EMITTERS.entrySet().removeIf(entry -> {
            Emitter emitter = entry.getValue();
            boolean sameDimension = dimension.equals(emitter.dimension());
            double distanceSqr = sameDimension
                    ? emitter.predictedPosition().m_82557_(listener.m_20182_())
                    : Double.POSITIVE_INFINITY;
            boolean inSendEnvelope =
                    distanceSqr <= emitter.serverSendDistanceBlocks() * emitter.serverSendDistanceBlocks();
            boolean selected = audible.contains(emitter.uuid());

            // An emitter that fell out of the top three loses its loop, even when its packet is
            // still fresh.
            if (!selected && emitter.sound() != null) {
                emitter.stopDistantSound();
            }
            // A selected loop past its grace period that m_120403_ no longer reports is dropped.
            // The next check then binds a replacement in the same pass.
            if (selected
                    && emitter.sound() != null
                    && emitter.soundAgeTicks() > SOUND_RELOAD_GRACE_TICKS
                    && !minecraft.m_91106_().m_120403_(emitter.sound())) {
                emitter.stopDistantSound();
            }
            // Binding before play starts the sound's age at zero, so the grace period covers its
            // start-up.
            if (selected && sameDimension && inSendEnvelope && emitter.sound() == null) {
                FP1LongRangeSoundInstance sound = new FP1LongRangeSoundInstance(emitter);
                emitter.bind(sound);
                minecraft.m_91106_().m_120367_(sound);
            }
            // Raises the packet age to at least 11, so the next tick's pass-by check treats the
            // emitter as not fresh.
            if (!sameDimension) {
                emitter.fadeImmediately();
            }

            // Removal depends only on packet age. Age 48 is kept; age 49 is stopped and removed.
            if (emitter.ticksSincePacket() <= REMOVE_AFTER_TICKS) {
                return false;
            }
            emitter.stop();
            return true;
        });
    }

    private static void tickJetPassBys(
            final Minecraft minecraft,
            final Entity listener,
            final ResourceLocation dimension
    ) {
        // The first loop counts pass-bys still playing, releasing any that m_120403_ no longer
        // reports once they are past the grace period.
        int activePassBys = 0;
        for (Emitter emitter : EMITTERS.values()) {
            if (emitter.jetPassBySound() == null) {
                continue;
            }
            if (emitter.jetPassBySoundAgeTicks() > SOUND_RELOAD_GRACE_TICKS
                    && !minecraft.m_91106_().m_120403_(emitter.jetPassBySound())) {
                emitter.releaseJetPassBy(emitter.jetPassBySound());
                continue;
            }
            activePassBys++;
        }

        // Only UJ25_JET emitters can trigger pass-bys.
        for (Emitter emitter : EMITTERS.values()) {
            if (emitter.profile() != Profile.UJ25_JET) {
                continue;
            }
            boolean sameDimension = dimension.equals(emitter.dimension());
            // A pass-by needs a packet no more than 10 ticks old. A stale or other-dimension
            // emitter is disarmed.
            boolean fresh = emitter.ticksSincePacket() <= 10;
            if (!sameDimension || !fresh) {
                emitter.resetJetPassByArm();
                continue;
            }

            Vec3 source = emitter.predictedPosition();
            float distance = (float) source.m_82554_(listener.m_20182_());
            Vec3 velocity = emitter.velocity();
            // Scales the per-tick velocity by 20, so 1.5 per tick gives 30 per second.
            float sourceSpeed = (float) velocity.m_82553_() * 20f;
            float relativeSpeed = DroneMotionAcousticsMath.relativeSpeedBlocksPerSecond(
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    listener.m_20184_().f_82479_, listener.m_20184_().f_82480_, listener.m_20184_().f_82481_
            );
            float radialVelocity = DroneMotionAcousticsMath.radialVelocityBlocksPerSecond(
                    source.f_82479_, source.f_82480_, source.f_82481_,
                    listener.m_20185_(), listener.m_20186_(), listener.m_20189_(),
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    listener.m_20184_().f_82479_, listener.m_20184_().f_82480_, listener.m_20184_().f_82481_
            );
            // When the reset test holds, the emitter is disarmed and the closest distance it
            // tracked is cleared.
            if (JetPassByAudioMath.shouldReset(distance, sourceSpeed, radialVelocity)) {
                emitter.resetJetPassByArm();
                continue;
            }

            JetPassByAudioMath.Prediction prediction = JetPassByAudioMath.prediction(
                    distance, sourceSpeed, relativeSpeed, radialVelocity);
            // Observed before the gate, so the arm state and the closest distance keep updating
            // during cooldown or while a pass-by plays.
            emitter.observeJetPassBy(prediction);
            // Skips the emitter at the shared cap, during its cooldown, while its own pass-by
            // plays, or when the trigger test fails.
            if (activePassBys >= MAX_ACTIVE_JET_PASSBYS
                    || emitter.jetPassByCooldownTicks() > 0
                    || emitter.jetPassBySound() != null
                    || !JetPassByAudioMath.shouldTrigger(emitter.jetPassByArmed(), prediction)) {
                continue;
            }

            // Uses the smallest closest distance seen since arming, or 190 if none was recorded.
            float eventVolume = JetPassByAudioMath.volume(
                    emitter.jetPassByClosestDistance(), emitter.spool(), emitter.condition());
            // A near-silent event disarms the emitter instead of playing, so it must arm again
            // before another try.
            if (eventVolume <= 0.001f) {
                emitter.resetJetPassByArm();
                continue;
            }

            JetPassBySoundInstance passBy = new JetPassBySoundInstance(emitter, eventVolume);
            // Binding starts the 320-tick cooldown and disarms the emitter. The counter increment
            // keeps the cap within this pass.
            emitter.bindJetPassBy(passBy);
            minecraft.m_91106_().m_120367_(passBy);
            activePassBys++;
        }
    }

    /**
     * Gain for the local FP1 motor path. distantReady needs the emitter in the current dimension
     * with a packet under 36 ticks old and a bound loop that m_120403_ reports. A null id returns
     * 1.
     */
    static float localMotorHandoverGain(
            final UUID uuid,
            final float distanceBlocks
    ) {
        if (uuid == null) {
            return 1f;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Emitter emitter = EMITTERS.get(uuid);
        boolean sameDimension = minecraft.f_91073_ != null
                && emitter != null
                && minecraft.f_91073_.m_46472_().m_135782_().equals(emitter.dimension());
        boolean distantReady = sameDimension
                && emitter.ticksSincePacket() < 36
                && emitter.sound() != null
                && minecraft.m_91106_().m_120403_(emitter.sound());
        return FP1LongRangeAudioMath.localHandoverGain(distanceBlocks, distantReady);
    }

    /**
     * Same as localMotorHandoverGain, but the emitter must also have the UJ25_JET profile and the
     * jet gain curve is used.
     */
    static float localJetHandoverGain(
            final UUID uuid,
            final float distanceBlocks
    ) {
        if (uuid == null) {
            return 1f;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Emitter emitter = EMITTERS.get(uuid);
        boolean sameDimension = minecraft.f_91073_ != null
                && emitter != null
                && emitter.profile() == Profile.UJ25_JET
                && minecraft.f_91073_.m_46472_().m_135782_().equals(emitter.dimension());
        boolean distantReady = sameDimension
                && emitter.ticksSincePacket() < 36
                && emitter.sound() != null
                && minecraft.m_91106_().m_120403_(emitter.sound());
        return JetLongRangeAudioMath.localHandoverGain(distanceBlocks, distantReady);
    }

    /**
     * Stops every emitter's sounds before emptying the map, so no instance stays playing
     * unreferenced.
     */
    public static void clear() {
        for (Emitter emitter : EMITTERS.values()) {
            emitter.stop();
        }
        EMITTERS.clear();
    }

    /**
     * Only acts at capacity. It removes the emitter with the largest packet age, or one of them on
     * a tie. The removal runs after max has finished, so the map is not changed mid-stream.
     */
    private static void evictOneIfNeeded() {
        if (EMITTERS.size() < MAX_EMITTERS) {
            return;
        }

        EMITTERS.values().stream()
                .max(Comparator.comparingInt(Emitter::ticksSincePacket))
                .ifPresent(emitter -> {
                    emitter.stop();
                    EMITTERS.remove(emitter.uuid());
                });
    }

    public enum Profile { FP1_PISTON, UJ25_JET }

    /**
     * Holds one drone's last packet, its loop and pass-by sound handles, and its pass-by arm
     * state.
     */
    static final class Emitter {
        private final UUID uuid;
        private final Profile profile;
        private ResourceLocation dimension;
        /**
         * Starts at the minimum so the first packet is accepted whatever its game time.
         */
        private long serverGameTime = Long.MIN_VALUE;
        private double x;
        private double y;
        private double z;
        private float velocityX;
        private float velocityY;
        private float velocityZ;
        private float spool;
        private float condition = 1f;
        /**
         * Starts past REMOVE_AFTER_TICKS, so an emitter that never gets a packet is already
         * removable.
         */
        private int ticksSincePacket = REMOVE_AFTER_TICKS + 1;
        private int soundAgeTicks;
        private FP1LongRangeSoundInstance sound;
        // Runtime-only pass-by arm state.
        private boolean jetPassByArmed;
        private float jetPassByClosestDistance = Float.POSITIVE_INFINITY;
        private int jetPassByCooldownTicks;
        private int jetPassBySoundAgeTicks;
        private JetPassBySoundInstance jetPassBySound;

        private Emitter(final UUID uuid, final Profile profile) {
            this.uuid = uuid;
            this.profile = profile;
        }

        /**
         * A packet with an older game time is ignored, while an equal one overwrites. Non-finite
         * values become 0, spool and condition are clamped to 0..1, and the packet age resets to
         * 0.
         */
        private void accept(
                final ResourceLocation dimension,
                final long serverGameTime,
                final double x,
                final double y,
                final double z,
                final float velocityX,
                final float velocityY,
                final float velocityZ,
                final float spool,
                final float condition
        ) {
            // Packets can arrive out of order; an older update must never overwrite a newer one.
            if (serverGameTime < this.serverGameTime) {
                return;
            }

            this.dimension = dimension;
            this.serverGameTime = serverGameTime;
            this.x = finiteOrZero(x);
            this.y = finiteOrZero(y);
            this.z = finiteOrZero(z);
            this.velocityX = finiteOrZero(velocityX);
            this.velocityY = finiteOrZero(velocityY);
            this.velocityZ = finiteOrZero(velocityZ);
            this.spool = clamp01(spool);
            this.condition = clamp01(condition);
            this.ticksSincePacket = 0;
        }

        /**
         * Counters saturate at Integer.MAX_VALUE instead of overflowing. Sound ages count only
         * while a sound is bound.
         */
        private void tick() {
            if (ticksSincePacket < Integer.MAX_VALUE) {
                ticksSincePacket++;
            }
            if (sound != null && soundAgeTicks < Integer.MAX_VALUE) {
                soundAgeTicks++;
            }
            if (jetPassByCooldownTicks > 0) {
                jetPassByCooldownTicks--;
            }
            if (jetPassBySound != null && jetPassBySoundAgeTicks < Integer.MAX_VALUE) {
                jetPassBySoundAgeTicks++;
            }
        }

        /**
         * Never lowers the age. An age of 3 becomes 11, and an age of 40 stays 40.
         */
        private void fadeImmediately() {
            ticksSincePacket = Math.max(ticksSincePacket, 11);
        }

        UUID uuid() {
            return uuid;
        }

        Profile profile() {
            return profile;
        }

        ResourceLocation dimension() {
            return dimension;
        }

        int ticksSincePacket() {
            return ticksSincePacket;
        }

        float spool() {
            return spool;
        }

        float condition() {
            return condition;
        }

        Vec3 velocity() {
            return new Vec3(velocityX, velocityY, velocityZ);
        }

        /**
         * Extrapolates from the last packet using the profile's predictCoordinate and the current
         * packet age.
         */
        Vec3 predictedPosition() {
            if (profile == Profile.UJ25_JET) {
                return new Vec3(
                        JetLongRangeAudioMath.predictCoordinate(x, velocityX, ticksSincePacket),
                        JetLongRangeAudioMath.predictCoordinate(y, velocityY, ticksSincePacket),
                        JetLongRangeAudioMath.predictCoordinate(z, velocityZ, ticksSincePacket)
                );
            }
            return new Vec3(
                    FP1LongRangeAudioMath.predictCoordinate(x, velocityX, ticksSincePacket),
                    FP1LongRangeAudioMath.predictCoordinate(y, velocityY, ticksSincePacket),
                    FP1LongRangeAudioMath.predictCoordinate(z, velocityZ, ticksSincePacket)
            );
        }

        /**
         * A null listener gives 0, which keeps the emitter out of selection.
         */
        float estimatedVolume(final Vec3 listenerPosition, final boolean localPathAvailable) {
            if (listenerPosition == null) {
                return 0f;
            }
            float distance = (float) predictedPosition().m_82554_(listenerPosition);
            if (profile == Profile.UJ25_JET) {
                return JetLongRangeAudioMath.volume(distance, spool, condition, ticksSincePacket, localPathAvailable);
            }
            return FP1LongRangeAudioMath.volume(distance, spool, condition, ticksSincePacket, localPathAvailable);
        }

        /**
         * Both profiles count a packet as stale at 36 ticks.
         */
        int stalePacketTicks() {
            return profile == Profile.UJ25_JET
                    ? 36
                    : 36;
        }

        /**
         * The jet envelope is 5376 blocks and the piston envelope is 2176. tick compares these
         * squared against squared distance.
         */
        float serverSendDistanceBlocks() {
            return profile == Profile.UJ25_JET
                    ? 5376f
                    : 2176f;
        }

        /**
         * Asks DroneSoundManager whether the matching local path is active for this id, and passes
         * the answer to the volume estimate.
         */
        boolean hasActiveLocalPath() {
            return profile == Profile.UJ25_JET
                    ? DroneSoundManager.hasActiveLocalJetPath(uuid)
                    : DroneSoundManager.hasActiveLocalFp1MotorPath(uuid);
        }

        boolean jetPassByArmed() {
            return jetPassByArmed;
        }

        float jetPassByClosestDistance() {
            return Float.isFinite(jetPassByClosestDistance)
                    ? jetPassByClosestDistance
                    : 190f;
        }

        int jetPassByCooldownTicks() {
            return jetPassByCooldownTicks;
        }

        JetPassBySoundInstance jetPassBySound() {
            return jetPassBySound;
        }

        int jetPassBySoundAgeTicks() {
            return jetPassBySoundAgeTicks;
        }

        /**
         * Only viable predictions arm the emitter. The closest distance is a running minimum until
         * resetJetPassByArm.
         */
        void observeJetPassBy(final JetPassByAudioMath.Prediction prediction) {
            if (prediction == null || !prediction.viable()) {
                return;
            }
            jetPassByArmed = true;
            jetPassByClosestDistance = Math.min(
                    jetPassByClosestDistance,
                    prediction.closestDistanceBlocks()
            );
        }

        void resetJetPassByArm() {
            jetPassByArmed = false;
            jetPassByClosestDistance = Float.POSITIVE_INFINITY;
        }

        /**
         * The cooldown is counted down in tick, so another pass-by from this emitter waits at
         * least 320 ticks.
         */
        void bindJetPassBy(final JetPassBySoundInstance passBy) {
            jetPassBySound = passBy;
            jetPassBySoundAgeTicks = 0;
            jetPassByCooldownTicks = 320;
            resetJetPassByArm();
        }

        /**
         * Clears only when the caller is the instance still bound, so a finished old instance
         * cannot detach a newer one.
         */
        void releaseJetPassBy(final JetPassBySoundInstance candidate) {
            if (jetPassBySound == candidate) {
                jetPassBySound = null;
                jetPassBySoundAgeTicks = 0;
            }
        }

        FP1LongRangeSoundInstance sound() {
            return sound;
        }

        int soundAgeTicks() {
            return soundAgeTicks;
        }

        void bind(final FP1LongRangeSoundInstance sound) {
            this.sound = sound;
            this.soundAgeTicks = 0;
        }

        /**
         * Same identity check as releaseJetPassBy, applied to the distant loop.
         */
        void release(final FP1LongRangeSoundInstance candidate) {
            if (sound == candidate) {
                sound = null;
                soundAgeTicks = 0;
            }
        }

        /**
         * Leaves soundAgeTicks as it is; bind resets it for the next sound.
         */
        void stopDistantSound() {
            if (sound != null) {
                sound.forceStop();
                sound = null;
            }
        }

        /**
         * Stops both sounds and clears the arm state. Used on eviction, replacement, removal and
         * clear.
         */
        void stop() {
            stopDistantSound();
            if (jetPassBySound != null) {
                jetPassBySound.forceStop();
                jetPassBySound = null;
                jetPassBySoundAgeTicks = 0;
            }
            resetJetPassByArm();
        }

        private static double finiteOrZero(final double value) {
            return Double.isFinite(value) ? value : 0d;
        }

        private static float finiteOrZero(final float value) {
            return Float.isFinite(value) ? value : 0f;
        }

        /**
         * NaN and infinities become 0 rather than a clamped bound.
         */
        private static float clamp01(final float value) {
            if (!Float.isFinite(value)) {
                return 0f;
            }
            return Math.max(0f, Math.min(1f, value));
        }
    }
}
