/*
 * Shows explosion effects on the client along two independent paths, each capped by the same limit
 * from ExplosionVisualBudgetMath. The remote path, entered through the four-argument accept,
 * spawns visual entities into the remote-view level under ids it allocates and records them in
 * ACTIVE. It also emits a seeded particle burst and surface debris, and relies on an outside
 * caller to run tick with the current remote level so the entities age and are discarded. The
 * normal path, entered through the five-argument accept, keys visual entities that are never added
 * to a level by detonation seed in NORMAL, advances them from the client tick event, draws them
 * itself, and may queue a delayed boom sound. Both paths ignore repeated seeds and evict their
 * oldest entry first.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityPresentationMath;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionVisualBudgetMath;
import net.vallavia.mhwarfare.modules.drones.entity.RemoteExplosionVisualEntity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns ephemeral remote explosion visual entities and normal-world blast presentation. */
@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT)
public final class RemoteExplosionVisualManager {
    /**
     * One limit applied separately to ACTIVE, NORMAL and NORMAL_SOUNDS; each path evicts its
     * oldest entries before adding once the size has reached it.
     */
    private static final int MAX_ACTIVE_EFFECTS =
            ExplosionVisualBudgetMath.maxRemoteActiveEffects();
    private static final int MAX_REMOTE_DEBRIS_PARTICLES = 20;
    /**
     * Blocks below the start block checked by isLikelyAirburst; with 2, three positions are
     * examined in total.
     */
    private static final int AIRBURST_SUPPORT_SEARCH_DEPTH_BLOCKS = 2;
    /**
     * Remote visuals keyed by the entity id they were registered under; insertion order makes the
     * first key the oldest for trimOldest.
     */
    private static final Map<Integer, RemoteExplosionVisualEntity> ACTIVE =
            new LinkedHashMap<>();
    /**
     * Next candidate id for remote visuals; it only increases, is shared across remote levels, and
     * clear does not reset it.
     */
    private static int nextEntityId = -2147479552;
    /**
     * Normal-world visuals keyed by detonation seed, so a repeated seed is ignored; these entities
     * are never added to a level and are ticked and drawn only here.
     */
    private static final Map<Long, RemoteExplosionVisualEntity> NORMAL =
            new LinkedHashMap<>();
    private static final List<DistantBoom> NORMAL_SOUNDS =
            new ArrayList<>();
    /**
     * Level that NORMAL and NORMAL_SOUNDS belong to; bindNormal resets both whenever it sees a
     * different level, including null.
     */
    private static ClientLevel normalLevel;
    /**
     * Linear scan over NORMAL values, so its cost grows with the number of normal effects.
     */
    public static boolean isNormalEffect(
            RemoteExplosionVisualEntity visualEntity) {
        return NORMAL.containsValue(visualEntity);
    }

    public static boolean hasNormalEffects() {
        return !NORMAL.isEmpty();
    }

    public static void accept(
            UUID streamId,
            ResourceLocation dimensionId,
            Vec3 position,
            float radius,
            long detonationSeed
    ) {
        // Any stream id other than the zero UUID goes to the remote overload, which never looks at
        // dimensionId; only the zero id takes the normal path below.
        if (!new UUID(0L, 0L).equals(streamId)) {
            accept(streamId, position, radius, detonationSeed);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // The blast is ignored when there is no client level, when its dimension differs from the
        // loaded one, or when any coordinate is NaN or infinite.
        if (level == null || dimensionId == null
                || !level.m_46472_().m_135782_().equals(dimensionId)
                || position == null
                || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)) {
            return;
        }
        // Binding before the duplicate check means a seed remembered from an earlier level cannot
        // block the same seed in a new one.
        bindNormal(level);
        if (NORMAL.containsKey(detonationSeed)) {
            return;
        }
        // NORMAL iterates in insertion order, so the first key is the oldest effect; with the cap
        // at N and N entries, exactly one is evicted.
        while (NORMAL.size() >= MAX_ACTIVE_EFFECTS) {
            NORMAL.remove(NORMAL.keySet().iterator().next());
        }
        // Created against the level but never added to it; the entity exists only in NORMAL.
        RemoteExplosionVisualEntity visualEntity =
                ModEntities.REMOTE_EXPLOSION_VISUAL.get().m_20615_(level);
        if (visualEntity == null) {
            return;
        }
        visualEntity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        visualEntity.configure(
                radius,
                detonationSeed,
                isLikelyAirburst(level, position)
        );
        // Stored before the distance check, so the visual exists even when no boom is scheduled.
        NORMAL.put(detonationSeed, visualEntity);
        double distance = minecraft.f_91063_.m_109153_()
                .m_90583_().m_82554_(position);
        // Only blasts farther than 128 and at most 4096 from that viewpoint get a delayed boom;
        // nearer ones get none from this code.
        if (distance > 128.0D && distance <= 4096.0D) {
            // Entries for which m_7801_ reports true are pruned first so the cap counts only live
            // sounds, then the oldest live ones are retired until there is room.
            NORMAL_SOUNDS.removeIf(DistantBoom::m_7801_);
            while (NORMAL_SOUNDS.size() >= MAX_ACTIVE_EFFECTS) {
                NORMAL_SOUNDS.remove(0).retire();
            }
            // Delay roughly follows the speed of sound (about 17 blocks per tick).
            DistantBoom boom = new DistantBoom(
                    level,
                    position,
                    (float) (0.85D * (1.0D - distance / 4096.0D)),
                    Math.min(240, (int) (distance / 17.0D))
            );
            // For a blast 1024 away, volume is 0.85 * (1 - 0.25) = 0.6375 and delay is 1024 / 17 =
            // 60 ticks; at 4096 the volume falls to 0, and from about 4080 the delay stays at its
            // 240 cap.
            NORMAL_SOUNDS.add(boom);
        }
    }

    /**
     * Runs from accept and from every tick, so a level switch or a null level retires all queued
     * sounds and drops every normal visual before anything else happens.
     */
    private static void bindNormal(ClientLevel level) {
        if (normalLevel == level) {
            return;
        }
        // Sounds are retired before the list is cleared, so those already handed to the sound
        // system end too.
        for (DistantBoom sound : NORMAL_SOUNDS) {
            sound.retire();
        }
        NORMAL_SOUNDS.clear();
        NORMAL.clear();
        normalLevel = level;
    }
    /**
     * Runs once per client tick in the END phase; bindNormal comes before the m_91104_ check, so a
     * level change is still noticed while that check makes the tick return early.
     */
    @SubscribeEvent
    public static void onNormalTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        bindNormal(minecraft.f_91073_);
        if (normalLevel == null || minecraft.m_91104_()) {
            return;
        }
        // Every visual advances one step before the expiry check, so an effect is removed on the
        // same tick its step makes it expire.
        NORMAL.values().forEach(
                RemoteExplosionVisualEntity::clientVisualTick);
        NORMAL.values().removeIf(
                RemoteExplosionVisualEntity::isVisualExpired);
        NORMAL_SOUNDS.removeIf(DistantBoom::m_7801_);
        // Each pending boom counts down once per tick; a boom that has already started simply
        // stays listed until m_7801_ reports true.
        for (DistantBoom boom : NORMAL_SOUNDS) {
            boom.startWhenDue(minecraft);
        }
    }

    @SubscribeEvent
    public static void onNormalRender(RenderLevelStageEvent event) {
        // Normal visuals belong to no level's entity list, so they are drawn here, and nothing is
        // drawn while RemoteViewClientEngine reports an active render scope.
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || NORMAL.isEmpty()
                || RemoteViewClientEngine.isRenderScopeActive()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Until the next tick rebinds, the client level may differ from normalLevel; in that case,
        // or when f_91074_ is null, nothing is drawn.
        if (minecraft.f_91073_ != normalLevel || minecraft.f_91074_ == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 camera_position = camera.m_90583_();
        MultiBufferSource.BufferSource buffers =
                minecraft.m_91269_().m_110104_();
        // The current fog distances are captured so the finally block can restore them whether or
        // not they were extended.
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        // Fog is extended only when the camera fog type is NONE, the dimension type flag holds and
        // f_91074_ has neither listed effect; otherwise the visuals draw under the existing fog.
        boolean extend = camera.m_167685_() == FogType.NONE
                && normalLevel.m_6042_()
                .f_223549_()
                && !minecraft.f_91074_.m_21023_(
                        MobEffects.f_19610_)
                && !minecraft.f_91074_.m_21023_(
                        MobEffects.f_216964_);
        // m_109911_ runs on the shared buffer source before the fog is touched and again after the
        // loop, bracketing the visual draws inside the adjusted fog window.
        buffers.m_109911_();
        try {
            if (extend) {
                LongRangeDroneVisibilityPresentationMath
                        .FogEnvelope fog =
                        LongRangeDroneVisibilityPresentationMath
                        .extendedProxyFog(start, end);
                RenderSystem.setShaderFogStart(
                        fog.startBlocks());
                RenderSystem.setShaderFogEnd(
                        fog.endBlocks());
            }
            for (RemoteExplosionVisualEntity visual : NORMAL.values()) {
                Vec3 delta = visual.m_20182_()
                        .m_82546_(camera_position);
                // Culled beyond 4096 blocks (compared squared, so no root is taken) or when the
                // bounding box, grown by three times the visual radius, misses the frustum; radius
                // 5 grows it by 15.
                if (delta.m_82556_() > 4096.0D * 4096.0D
                        || !event.getFrustum()
                        .m_113029_(visual.m_20191_()
                        .m_82400_(
                                visual.getVisualRadius()
                                * 3.0F))) {
                    continue;
                }
                minecraft.m_91290_().m_114384_(
                        visual,
                        delta.f_82479_,
                        delta.f_82480_,
                        delta.f_82481_,
                        0.0F,
                        event.getPartialTick(),
                        event.getPoseStack(),
                        buffers,
                        15728880);
            }
            buffers.m_109911_();
        } finally {
            // Restoring in finally keeps a render failure from leaving the extended fog in place
            // for later stages.
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
        }
    }

    /**
     * A one-shot boom that waits a set number of ticks before it is played and ends itself once
     * the client level changes.
     */
    private static final class DistantBoom extends AbstractTickableSoundInstance {
        private final ClientLevel sourceLevel;
        private int delay;
        private boolean started;

        DistantBoom(
                ClientLevel level,
                Vec3 position,
                float volume,
                int ticks
        ) {
            super(
                    SoundEvents.f_11913_,
                    SoundSource.BLOCKS,
                    RandomSource.m_216327_()
            );
            sourceLevel = level;
            delay = ticks;
            f_119575_ = position.f_82479_;
            f_119576_ = position.f_82480_;
            f_119577_ = position.f_82481_;
            f_119573_ = volume;
            f_119574_ = 0.65F;
            // With Attenuation.NONE the listener's distance does not lower the volume, so the
            // distance cue comes only from the volume computed in accept.
            f_119580_ = Attenuation.NONE;
            f_119578_ = false;
            f_119582_ = false;
        }

        /**
         * Because of the pre-decrement, a delay of 60 starts on the 60th call and a delay of 0 on
         * the first; started keeps m_120367_ to a single call.
         */
        void startWhenDue(Minecraft minecraft) {
            if (!started && --delay <= 0) {
                started = true;
                minecraft.m_91106_().m_120367_(this);
            }
        }

        /**
         * Calls the same method the tick override uses, so being retired and leaving the level end
         * the sound the same way.
         */
        void retire() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            if (Minecraft.m_91087_().f_91073_ != sourceLevel) {
                m_119609_();
            }
        }
    }

    private RemoteExplosionVisualManager() {
    }

    /**
     * Accepts a blast only for a stream RemoteViewClientEngine reports as an active session and
     * only with finite coordinates, then places it in that engine's current remote level.
     */
    public static void accept(
            UUID streamId,
            Vec3 position,
            float radius,
            long detonationSeed
    ) {
        if (!RemoteViewClientEngine.isActiveSession(streamId)
                || position == null
                || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)) {
            return;
        }
        ClientLevel level = RemoteViewClientEngine.getRemoteLevel();
        if (level == null) {
            return;
        }
        // ACTIVE is keyed by entity id, so duplicate seeds are found by scanning its values.
        for (RemoteExplosionVisualEntity active : ACTIVE.values()) {
            if (active.getVisualSeed() == detonationSeed) return;
        }
        // Eviction runs before creation, so adding the new visual never takes ACTIVE past the cap.
        trimOldest(level);

        RemoteExplosionVisualEntity visual =
                ModEntities.REMOTE_EXPLOSION_VISUAL.get().m_20615_(level);
        if (visual == null) {
            return;
        }
        // The id is reserved before registration, so the entity is added under the id the probe
        // stopped on.
        int entityId = allocateEntityId(level);
        visual.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        visual.configure(
                radius,
                detonationSeed,
                isLikelyAirburst(level, position)
        );
        // The id is registered in the remote level and mirrored in ACTIVE, which tick and clear
        // later use to discard the entity.
        level.m_104627_(entityId, visual);
        ACTIVE.put(entityId, visual);
        // Particles are emitted only here, at spawn; tick emits none.
        emitInitialBurst(level, visual);
    }

    /**
     * Must be given the current remote level; null or any other level discards every remote
     * visual.
     */
    public static void tick(ClientLevel level) {
        if (level == null || level != RemoteViewClientEngine.getRemoteLevel()) {
            clear();
            return;
        }
        Iterator<Map.Entry<Integer, RemoteExplosionVisualEntity>> iterator =
                ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, RemoteExplosionVisualEntity> entry =
                    iterator.next();
            RemoteExplosionVisualEntity visual = entry.getValue();
            // An entity that is null, or for which m_213877_ reports true, is dropped from ACTIVE
            // without any level call.
            if (visual == null || visual.m_213877_()) {
                iterator.remove();
                continue;
            }
            visual.clientVisualTick();
            // Expired visuals are discarded from the level by id and removed through the iterator,
            // so the ongoing iteration does not throw ConcurrentModificationException.
            if (visual.isVisualExpired()) {
                level.m_171642_(
                        entry.getKey(),
                        Entity.RemovalReason.DISCARDED
                );
                iterator.remove();
            }
        }
    }

    public static void clear() {
        ClientLevel level = RemoteViewClientEngine.getRemoteLevel();
        // With no remote level reported, ids are only dropped from ACTIVE, with no level call.
        if (level != null) {
            for (int entityId : ACTIVE.keySet()) {
                level.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
            }
        }
        ACTIVE.clear();
    }

    private static void trimOldest(ClientLevel level) {
        while (ACTIVE.size() >= MAX_ACTIVE_EFFECTS) {
            Iterator<Map.Entry<Integer, RemoteExplosionVisualEntity>> it =
                    ACTIVE.entrySet().iterator();
            if (!it.hasNext()) return;
            Map.Entry<Integer, RemoteExplosionVisualEntity> oldest = it.next();
            level.m_171642_(oldest.getKey(), Entity.RemovalReason.DISCARDED);
            it.remove();
        }
    }

    /**
     * Skips ids that m_6815_ finds occupied, at most 4096 of them, then returns the id it reached
     * and moves past it.
     */
    private static int allocateEntityId(ClientLevel level) {
        int probes = 0;
        while (level.m_6815_(nextEntityId) != null && probes++ < 4096) {
            nextEntityId++;
        }
        return nextEntityId++;
    }

    private static void emitInitialBurst(
            ClientLevel level,
            RemoteExplosionVisualEntity visual) {
        Vec3 position = visual.m_20182_();
        level.m_6493_(
                ParticleTypes.f_123812_,
                true, position.f_82479_, position.f_82480_, position.f_82481_,
                0.0D, 0.0D, 0.0D
        );
        // The RandomSource is built from the visual seed and passed on to emitSurfaceDebris, so
        // debris continues the same sequence after the burst.
        RandomSource random =
                RandomSource.m_216335_(visual.getVisualSeed());
        // Radius 4 gives 14 + 12 = 26 particles; every third one, starting at i = 0, uses the
        // first particle type.
        int count = 14 + Math.round(visual.getVisualRadius() * 3.0F);
        for (int i = 0; i < count; i++) {
            // Horizontal scatter is 0.24 per unit of radius and vertical scatter is 0.6 of that,
            // so radius 5 gives 1.2 and 0.72.
            double spread = visual.getVisualRadius() * 0.24D;
            level.m_6493_(
                    i % 3 == 0
                            ? ParticleTypes.f_123744_
                            : ParticleTypes.f_123759_,
                    true,
                    position.f_82479_ + random.m_188583_() * spread,
                    position.f_82480_ + random.m_188583_()
                            * spread * 0.6D,
                    position.f_82481_ + random.m_188583_() * spread,
                    random.m_188583_() * 0.055D,
                    0.035D + random.m_188500_() * 0.085D,
                    random.m_188583_() * 0.055D
            );
        }
        emitSurfaceDebris(level, visual, random);
    }

    /**
     * Returns true when no loaded, visible, solid block supports the origin
     * within a short distance below it.
     */
    private static boolean isLikelyAirburst(
            ClientLevel level,
            Vec3 position
    ) {
        // The start block contains a point 0.2 above the origin; for an origin at y 64.0 the
        // blocks at 64, 63 and 62 are checked.
        BlockPos start = BlockPos.m_274561_(
                position.f_82479_,
                position.f_82480_ + 0.2D,
                position.f_82481_
        );
        for (int drop = 0;
             drop <= AIRBURST_SUPPORT_SEARCH_DEPTH_BLOCKS;
             drop++) {
            BlockPos support = start.m_6625_(drop);
            // An unloaded position ends the check with false, so an origin over unloaded terrain
            // counts as supported, not as an airburst.
            if (!level.m_46805_(support)) {
                return false;
            }
            BlockState state = level.m_8055_(support);
            // A block supports the origin only when all four state checks pass; emitSurfaceDebris
            // uses the same four checks, negated, to skip non-surface blocks.
            if (!state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && state.m_60799_()
                    != RenderShape.INVISIBLE
                    && !state.m_60812_(level, support)
                    .m_83281_()) {
                return false;
            }
        }
        // Reached only when all three positions were loaded and none of them passed.
        return true;
    }

    private static void emitSurfaceDebris(
            ClientLevel level,
            RemoteExplosionVisualEntity visual,
            RandomSource random) {
        Vec3 position = visual.m_20182_();
        BlockPos start = BlockPos.m_274561_(
                position.f_82479_,
                position.f_82480_ + 0.2D,
                position.f_82481_
        );
        BlockState surface = null;
        BlockPos surfacePos = null;
        // Scans four positions, one more than isLikelyAirburst, and skips unloaded ones instead of
        // stopping.
        for (int depth = 0; depth <= 3; depth++) {
            BlockPos pos = start.m_6625_(depth);
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()
                    || !state.m_60819_().m_76178_()
                    || state.m_60799_()
                    == RenderShape.INVISIBLE
                    || state.m_60812_(level, pos).m_83281_()) {
                continue;
            }
            surface = state;
            surfacePos = pos;
            break;
        }
        // When no position qualifies, the blast gets only the initial burst.
        if (surface == null || surfacePos == null) return;

        // Radius 4 gives 7 + round(4.4) = 11 particles; the cap of 20 applies from about radius
        // 11.4 upward.
        int count = Math.min(
                MAX_REMOTE_DEBRIS_PARTICLES,
                7 + Math.round(visual.getVisualRadius() * 1.1F)
        );
        // Scatter is radius * 0.2 held between 0.45 and 2.2, so radius 1 gives 0.45, radius 5
        // gives 1.0 and radius 15 gives 2.2.
        double dispersion = Math.min(
                2.2D,
                Math.max(0.45D, visual.getVisualRadius() * 0.20D)
        );
        for (int i = 0; i < count; i++) {
            // Each particle shows the found block's state and starts at the larger of the origin
            // height and the block's m_123342_ plus 1.02.
            level.m_6493_(
                    new BlockParticleOption(
                            ParticleTypes.f_123794_, surface),
                    true,
                    position.f_82479_ + random.m_188583_() * dispersion,
                    Math.max(position.f_82480_, surfacePos.m_123342_() + 1.02D),
                    position.f_82481_ + random.m_188583_() * dispersion,
                    random.m_188583_() * 0.12D,
                    0.08D + random.m_188500_() * 0.20D,
                    random.m_188583_() * 0.12D
            );
        }
    }
}
