package net.vallavia.mhwarfare.modules.drones.client.visibility;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.network.packet.LongRangeDroneVisibilityS2CPacket;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.LongRangeDroneVisibilityPolicy;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static holder registered on the Forge event bus for the client side only; it is never
 * instantiated.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class LongRangeDroneVisibilityClient {
    /**
     * Proxy state per drone UUID. accept drops every key missing from the newest packet, and
     * onClientTick drops entries not updated for more than sixteen ticks.
     */
    private static final Map<UUID, ProxyState> PROXIES = new HashMap<>();
    /**
     * Real drone entities of the bound level keyed by UUID, used by trackedEntity when the lookup
     * by server id fails or finds an entity with another UUID.
     */
    private static final Map<UUID, Entity> VANILLA_TRACKED_DRONES = new HashMap<>();
    /**
     * Real drones whose renderer reported during the current normal frame; it is cleared after the
     * sky, so a proxy is suppressed only in the frame its real drone was drawn.
     */
    private static final Map<UUID, Entity> VANILLA_RENDERED_THIS_FRAME = new HashMap<>();
    /**
     * The level all three maps belong to; ensureLevel resets everything when a different level
     * arrives.
     */
    private static ClientLevel boundLevel;
    /**
     * Counts END-phase client ticks since the level was bound; sample timestamps and the
     * presentation clock are both measured in it.
     */
    private static long clientTickCounter;
    /**
     * True between AFTER_SKY and AFTER_LEVEL of a frame that is not a remote-view render;
     * noteVanillaAirframeRendered ignores calls outside that window.
     */
    private static boolean normalWorldFrameOpen;
    /**
     * Presentation runs this far behind the clock, so a sample arriving up to six ticks late can
     * still be interpolated. Example: clock 100 presents tick 94.
     */
    private static final double MOTION_INTERPOLATION_DELAY_TICKS = 6.0D;
    /**
     * Beyond the newest sample, the pose advances for at most three ticks and then holds.
     */
    private static final double MAX_EXTRAPOLATION_TICKS = 3.0D;
    /**
     * Oldest samples are dropped once the buffer holds more than eight.
     */
    private static final int MOTION_BUFFER_CAPACITY = 8;
    /**
     * Silence longer than this expires a state in onClientTick, or restarts its timeline in
     * accept.
     */
    private static final long MOTION_TIMELINE_REBASE_GAP_TICKS = 16L;
    /**
     * Minimum jump in blocks treated as a discontinuity, even for slow drones.
     */
    private static final double MOTION_DISCONTINUITY_BLOCKS = 96.0D;
    /**
     * Clamp, in degrees per tick, on extrapolated yaw and pitch rates.
     */
    private static final double MAX_EXTRAPOLATED_ANGULAR_RATE_PER_TICK = 45.0D;

    private LongRangeDroneVisibilityClient() {
    }

    /**
     * Treats one packet as the full set of long-range drones in its dimension: each entry updates
     * its state, or gets a new proxy when none exists or the entity type changed, and afterwards
     * every UUID the packet did not list loses its proxy, so an empty packet clears them all.
     * Packets for another dimension, or arriving while the current level is the remote-view level,
     * are dropped.
     */
    public static void accept(LongRangeDroneVisibilityS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || packet == null
                || !level.m_46472_().m_135782_().equals(packet.dimension()))
            return;
        if (level == RemoteViewClientEngine.getRemoteLevel())
            return;
        // Binding first means a packet for a new level starts from empty maps instead of mixing in
        // proxies from the previous level.
        ensureLevel(level);
        Set<UUID> received = new HashSet<>();
        for (LongRangeDroneVisibilityS2CPacket.Entry entry : packet.entries()) {
            received.add(entry.entityUuid());
            ProxyState state = PROXIES.get(entry.entityUuid());
            if (state == null || !state.entityTypeId.equals(entry.entityTypeId())) {
                Entity proxy = createProxy(level, entry);
                // An unregistered or uncreatable type skips the entry; its UUID is still in
                // received.
                if (proxy == null)
                    continue;
                state = new ProxyState(entry, proxy, clientTickCounter);
                PROXIES.put(entry.entityUuid(), state);
            } else
                state.accept(entry, clientTickCounter);
        }
        PROXIES.keySet().removeIf(uuid -> !received.contains(uuid));
    }

    /**
     * Records each controllable drone that joins the current client level so trackedEntity can
     * find it by UUID. ensureLevel runs first so the entry lands in the maps of the level it
     * joined.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()
                || !(event.getLevel() instanceof ClientLevel level) || level != Minecraft
                        .m_91087_().f_91073_ || level == RemoteViewClientEngine.getRemoteLevel())
            return;
        ensureLevel(level);
        Entity entity = event.getEntity();
        if (entity != null && DroneEntityResolver.isControllableDrone(entity))
            VANILLA_TRACKED_DRONES.put(entity.m_20148_(), entity);
    }

    /**
     * Forgets a drone leaving the bound level. The two-argument remove deletes the entry only if
     * it still maps to this exact entity, so a newer entity already registered under the same UUID
     * is kept.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() || event.getLevel() != Minecraft.m_91087_().f_91073_
                || event.getLevel() != boundLevel
                || event.getLevel() == RemoteViewClientEngine.getRemoteLevel())
            return;
        Entity entity = event.getEntity();
        if (entity != null && DroneEntityResolver.isControllableDrone(entity))
            VANILLA_TRACKED_DRONES.remove(entity.m_20148_(), entity);
    }

    /**
     * At the end of each client tick, advances the clock and expires states silent for more than
     * sixteen ticks. It then moves each proxy to its presentation pose and lets followTracking
     * blend it with the real drone. When the level or the other client field checked is null, all
     * state is cleared.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            clear();
            return;
        }
        if (level == RemoteViewClientEngine.getRemoteLevel())
            return;
        ensureLevel(level);
        clientTickCounter++;
        Iterator<ProxyState> iterator = PROXIES.values().iterator();
        while (iterator.hasNext()) {
            ProxyState state = iterator.next();
            // Expiry example: a state last updated at tick 40 survives through tick 56 and is
            // removed at tick 57.
            if (clientTickCounter
                    - state.lastUpdateTick > MOTION_TIMELINE_REBASE_GAP_TICKS) {
                iterator.remove();
                continue;
            }
            // tick must come before followTracking, which overrides the pose set here while the
            // proxy is easing away from a lost real drone.
            state.tick(clientTickCounter);
            Entity tracked =
                    trackedEntity(level, state.entityUuid, state.serverEntityId);
            state.followTracking(tracked, clientTickCounter);
        }
    }

    /**
     * Works across three stages of a frame: AFTER_SKY opens a normal frame and forgets last
     * frame's drawn drones, AFTER_LEVEL closes it, and AFTER_PARTICLES draws the proxies. Frames
     * rendered for the remote view leave this state alone and draw nothing.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            if (level != null && level == boundLevel
                    && !RemoteViewClientEngine.isRenderScopeActive()) {
                VANILLA_RENDERED_THIS_FRAME.clear();
                normalWorldFrameOpen = true;
            }
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            if (!RemoteViewClientEngine.isRenderScopeActive())
                normalWorldFrameOpen = false;
            return;
        }
        // Nothing is drawn when no proxies exist, when the frame belongs to the remote view, or
        // when the level is not the bound one.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || PROXIES.isEmpty() || RemoteViewClientEngine.isRenderScopeActive())
            return;
        if (level == null || level != boundLevel)
            return;
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        MultiBufferSource.BufferSource buffers =
                minecraft.m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();
        // Light is computed once per frame for all proxies, not sampled per position: 15 minus the
        // level value, clamped to 4..15, so a value of 3 gives 12 and any value of 11 or more
        // gives 4; the other packed argument is fixed at 4.
        int skyLight = Mth.m_14045_(15 - level.m_7445_(), 4, 15);
        int packedLight = LightTexture.m_109885_(4, skyLight);
        boolean renderedAny = false;
        float vanillaFogStart = RenderSystem.getShaderFogStart();
        float vanillaFogEnd = RenderSystem.getShaderFogEnd();
        // The wider proxy fog is used only when the camera fog type is NONE, the level-type flag
        // holds and the player has neither listed effect; otherwise proxies render under the
        // current fog.
        boolean extendProxyFog =
                camera.m_167685_() == FogType.NONE
                        && level.m_6042_().f_223549_()
                        && !minecraft.f_91074_.m_21023_(MobEffects.f_19610_)
                        && !minecraft.f_91074_.m_21023_(MobEffects.f_216964_);
        LongRangeDroneVisibilityPresentationMath.FogEnvelope proxyFog =
                extendProxyFog ? LongRangeDroneVisibilityPresentationMath
                        .extendedProxyFog(vanillaFogStart, vanillaFogEnd) : null;
        // Proxies are drawn without shadows.
        dispatcher.m_114468_(false);
        try {
            if (proxyFog != null) {
                RenderSystem.setShaderFogStart(proxyFog.startBlocks());
                RenderSystem.setShaderFogEnd(proxyFog.endBlocks());
            }
            for (ProxyState state : PROXIES.values()) {
                Entity tracked =
                        trackedEntity(level, state.entityUuid, state.serverEntityId);
                // A proxy is skipped when its real drone was drawn by its own renderer this frame,
                // so the drone never appears twice.
                if (tracked != null && VANILLA_RENDERED_THIS_FRAME
                        .get(state.entityUuid) == tracked)
                    continue;
                Entity proxy = state.proxy;
                float partialTick = event.getPartialTick();
                // The render pose is interpolated by partial tick between the stored previous and
                // current pose, the values that tick and followTracking wrote.
                double renderX =
                        Mth.m_14139_(partialTick, proxy.f_19854_, proxy.m_20185_());
                double renderY =
                        Mth.m_14139_(partialTick, proxy.f_19855_, proxy.m_20186_());
                double renderZ =
                        Mth.m_14139_(partialTick, proxy.f_19856_, proxy.m_20189_());
                float renderYaw = Mth.m_14189_(partialTick, proxy.f_19859_,
                        proxy.m_146908_());
                float renderPitch = Mth.m_14189_(partialTick, proxy.f_19860_,
                        proxy.m_146909_());
                double dx = renderX - cameraPosition.f_82479_;
                double dy = renderY - cameraPosition.f_82480_;
                double dz = renderZ - cameraPosition.f_82481_;
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                String typePath = state.entityTypeId.m_135815_();
                // The distance gate takes squared blocks from the camera and only the path part of
                // the type id.
                if (!LongRangeDroneVisibilityPolicy.eligibleDistance(typePath,
                        distanceSquared))
                    continue;
                double tickX = proxy.m_20185_();
                double tickY = proxy.m_20186_();
                double tickZ = proxy.m_20189_();
                float tickYaw = proxy.m_146908_();
                float tickPitch = proxy.m_146909_();
                // The frustum test shifts the tick-time bounding box by the render offset and
                // grows it 2 blocks on every side, so a proxy near the screen edge is not culled
                // by a stale box.
                double offsetX = renderX - tickX;
                double offsetY = renderY - tickY;
                double offsetZ = renderZ - tickZ;
                if (!event.getFrustum().m_113029_(proxy.m_20191_()
                        .m_82386_(offsetX, offsetY, offsetZ).m_82400_(2.0D)))
                    continue;
                // For the draw, both the previous and current pose become the render pose, so any
                // interpolation inside the renderer gives the same pose whatever partial tick it
                // uses. The finally block puts both back, even if drawing throws, so the next
                // tick's interpolation is undisturbed.
                double oldX = proxy.f_19854_;
                double oldY = proxy.f_19855_;
                double oldZ = proxy.f_19856_;
                float oldYaw = proxy.f_19859_;
                float oldPitch = proxy.f_19860_;
                setCurrentPose(proxy, renderX, renderY, renderZ, renderYaw,
                        renderPitch);
                proxy.f_19854_ = renderX;
                proxy.f_19855_ = renderY;
                proxy.f_19856_ = renderZ;
                proxy.f_19859_ = renderYaw;
                proxy.f_19860_ = renderPitch;
                try {
                    dispatcher.m_114384_(proxy, dx, dy, dz, renderYaw, partialTick,
                            poseStack, buffers, packedLight);
                    // wasRendered lets followTracking hand the drawn pose to the real drone once
                    // it appears.
                    state.wasRendered = true;
                    renderedAny = true;
                } finally {
                    setCurrentPose(proxy, tickX, tickY, tickZ, tickYaw, tickPitch);
                    proxy.f_19854_ = oldX;
                    proxy.f_19855_ = oldY;
                    proxy.f_19856_ = oldZ;
                    proxy.f_19859_ = oldYaw;
                    proxy.f_19860_ = oldPitch;
                }
            }
            // A single flush covers all proxies and is skipped when none was drawn.
            if (renderedAny)
                buffers.m_109911_();
        } finally {
            // Restore the vanilla fog first, then re-enable shadows.
            if (proxyFog != null) {
                RenderSystem.setShaderFogStart(vanillaFogStart);
                RenderSystem.setShaderFogEnd(vanillaFogEnd);
            }
            dispatcher.m_114468_(true);
        }
    }

    /**
     * Finds the loaded real drone for a proxy. It first looks up the server entity id and accepts
     * the result only if the UUID matches, otherwise it takes the UUID entry in
     * VANILLA_TRACKED_DRONES. The candidate becomes null when its m_213877_ check is true, it
     * belongs to another level, or the level check at its block position fails.
     */
    private static Entity trackedEntity(ClientLevel level, UUID uuid, int id) {
        Entity entity = level.m_6815_(id);
        if (entity == null || !uuid.equals(entity.m_20148_()))
            entity = VANILLA_TRACKED_DRONES.get(uuid);
        return entity == null || entity.m_213877_() || entity.m_9236_() != level
                || !level.m_46805_(entity.m_20183_()) ? null
                        : entity;
    }

    /**
     * Records a drawn real drone only inside an open normal frame of the bound level, and only if
     * it is the exact instance registered for its UUID and its m_213877_ check is false; the proxy
     * with that UUID is then skipped later in the same frame.
     */
    public static void noteVanillaAirframeRendered(Entity entity) {
        if (!normalWorldFrameOpen || entity == null
                || RemoteViewClientEngine.isRenderScopeActive()
                || entity.m_9236_() != boundLevel)
            return;
        Entity tracked = VANILLA_TRACKED_DRONES.get(entity.m_20148_());
        if (tracked == entity && !entity.m_213877_())
            VANILLA_RENDERED_THIS_FRAME.put(entity.m_20148_(), entity);
    }

    /**
     * True for an entity in the bound level, outside remote-view rendering, that shares its UUID
     * with a proxy but is not the proxy itself, when either no real drone is currently found for
     * that UUID or the one found is not the entity followTracking last stored.
     */
    public static boolean usesFallback(Entity entity) {
        ProxyState state = PROXIES.get(entity.m_20148_());
        return !RemoteViewClientEngine.isRenderScopeActive()
                && entity.m_9236_() == boundLevel && state != null
                && state.proxy != entity
                && (trackedEntity(boundLevel, state.entityUuid,
                        state.serverEntityId) == null
                        || state.lastTracked != entity);
    }

    /**
     * Returns the roll to draw for a proxy entity, and the caller's fallback for any other entity.
     * The roll is interpolated between the last two ticks plus the remaining handoff roll, eased
     * like followTracking but at sub-tick resolution. Example: 4.5 ticks after a loss the progress
     * is 0.5625 and the weight about 0.41, so 41% of the roll gap remains. While a real drone is
     * tracked, handoffRoll is zero.
     */
    public static float resolveProxyRoll(Entity entity, float partialTick,
            float fallback) {
        ProxyState state = PROXIES.get(entity.m_20148_());
        if (state == null || state.proxy != entity)
            return fallback;
        double progress = Mth.m_14008_(
                (clientTickCounter + partialTick - state.handoffTick) / 8.0D, 0.0D,
                1.0D);
        double weight = 1.0D - progress * progress * (3.0D - 2.0D * progress);
        return Mth.m_14177_((float) (Mth.m_14139_(partialTick,
                state.previousDisplayRollUnwrapped, state.displayRollUnwrapped)
                + state.handoffRoll * weight));
    }

    /**
     * True when at least one proxy exists and the current render is not the remote view.
     */
    public static boolean hasNormalWorldProxies() {
        return !PROXIES.isEmpty()
                && !RemoteViewClientEngine.isRenderScopeActive();
    }

    /**
     * Drops all state and unbinds the level, so the next ensureLevel call rebinds and reseeds.
     */
    public static void clear() {
        PROXIES.clear();
        VANILLA_TRACKED_DRONES.clear();
        VANILLA_RENDERED_THIS_FRAME.clear();
        boundLevel = null;
        clientTickCounter = 0L;
        normalWorldFrameOpen = false;
    }

    /**
     * Rebinding resets every map and counter, then records each drone already in the level whose
     * m_213877_ check is false, covering drones that joined before binding. Calls with the current
     * level or the remote-view level change nothing.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level == RemoteViewClientEngine.getRemoteLevel())
            return;
        if (boundLevel == level)
            return;
        PROXIES.clear();
        VANILLA_TRACKED_DRONES.clear();
        VANILLA_RENDERED_THIS_FRAME.clear();
        boundLevel = level;
        clientTickCounter = 0L;
        normalWorldFrameOpen = false;
        for (Entity entity : level.m_104735_())
            if (!entity.m_213877_() && DroneEntityResolver.isControllableDrone(entity))
                VANILLA_TRACKED_DRONES.put(entity.m_20148_(), entity);
    }

    /**
     * Builds a proxy from the entry's registered type, carrying the real drone's UUID, a derived
     * id, the packet pose and velocity, and the entry's snapshot. Returns null when the type is
     * not registered or creation yields null.
     */
    private static Entity createProxy(ClientLevel level,
            LongRangeDroneVisibilityS2CPacket.Entry entry) {
        EntityType<?> entityType =
                ForgeRegistries.ENTITY_TYPES.getValue(entry.entityTypeId());
        if (entityType == null)
            return null;
        Entity proxy = entityType.m_20615_(level);
        if (proxy == null)
            return null;
        proxy.m_20234_(proxyId(entry.entityUuid()));
        proxy.m_20084_(entry.entityUuid());
        proxy.m_7678_(entry.position().f_82479_, entry.position().f_82480_, entry.position().f_82481_,
                entry.yaw(), entry.pitch());
        proxy.m_20256_(entry.velocity());
        applySnapshot(proxy, entry.snapshot());
        return proxy;
    }

    private static void setCurrentPose(Entity proxy, double x, double y, double z,
            float yaw, float pitch) {
        proxy.m_6034_(x, y, z);
        proxy.m_146922_(yaw);
        proxy.m_146926_(pitch);
    }

    /**
     * Derives a strictly negative id from the UUID hash. Math.abs(Integer.MIN_VALUE) stays
     * negative, so that case maps straight to MIN_VALUE + 1; otherwise the absolute value, at
     * least 1, is negated. Examples: mixed 0 gives -1, and mixed 7 or -7 gives -7.
     */
    private static int proxyId(UUID uuid) {
        int mixed = uuid.hashCode() ^ 0x5A174D31;
        if (mixed == Integer.MIN_VALUE)
            return Integer.MIN_VALUE + 1;
        return -Math.max(1, Math.abs(mixed));
    }

    /**
     * Lets an entity implementing RemoteViewSnapshotProvider read the extra state, then restores
     * its current and previous position, yaw and pitch, even if applying throws, so a snapshot
     * never moves the proxy and the motion buffer stays the only source of pose. Null or empty
     * tags and other entity types are ignored.
     */
    private static void applySnapshot(Entity entity, CompoundTag snapshot) {
        if (snapshot == null || snapshot.m_128456_())
            return;
        if (entity instanceof RemoteViewSnapshotProvider provider) {
            double x = entity.m_20185_();
            double y = entity.m_20186_();
            double z = entity.m_20189_();
            double ox = entity.f_19854_;
            double oy = entity.f_19855_;
            double oz = entity.f_19856_;
            float yaw = entity.m_146908_();
            float pitch = entity.m_146909_();
            float oldYaw = entity.f_19859_;
            float oldPitch = entity.f_19860_;
            try {
                provider.applyRemoteViewSnapshot(snapshot);
            } finally {
                entity.m_6034_(x, y, z);
                entity.m_146922_(yaw);
                entity.m_146926_(pitch);
                entity.f_19854_ = ox;
                entity.f_19855_ = oy;
                entity.f_19856_ = oz;
                entity.f_19859_ = oldYaw;
                entity.f_19860_ = oldPitch;
            }
        }
    }

    /**
     * Per-drone presentation state. accept appends samples, tick turns them into the proxy's pose
     * for the current clock, and followTracking handles the handoff to or from a loaded real
     * drone. The display fields hold the last presented pose in unwrapped degrees; the handoff
     * fields hold the gap to the last tracked pose, which fades over eight ticks.
     */
    private static final class ProxyState {
        private final ResourceLocation entityTypeId;
        private final UUID entityUuid;
        private final Entity proxy;
        /**
         * Samples in ascending timelineTick, at most MOTION_BUFFER_CAPACITY after each accept.
         */
        private final Deque<MotionSample> motionSamples = new ArrayDeque<>();
        /**
         * Refreshed from every entry; trackedEntity tries it before falling back to the UUID map.
         */
        private int serverEntityId;
        private Vec3 displayPosition, displayVelocity;
        private double displayYawUnwrapped, displayPitchUnwrapped, displayRollUnwrapped,
                previousDisplayRollUnwrapped;
        private long lastUpdateTick;
        private boolean wasRendered;
        private Entity lastTracked;
        private float lastTrackedYaw, lastTrackedPitch, lastTrackedRoll;
        private double handoffYaw, handoffPitch, handoffRoll;
        private Vec3 lastTrackedPosition, handoffOffset = Vec3.f_82478_;
        private long handoffTick;

        /**
         * While a real drone is found, the proxy keeps its presentation pose and the drone's pose
         * is remembered. On the first tick it is found after the proxy was drawn, a drone
         * implementing DroneVisualHandoff is given the proxy's current pose to start from. When
         * the drone is lost, the gap to its last pose is captured once and faded out.
         */
        private void followTracking(Entity tracked, long tick) {
            if (tracked != null) {
                if (lastTracked != tracked && wasRendered) {
                    Vec3 start = proxy.m_20182_();
                    // The pose is passed on only when the real drone is within 96 blocks of the
                    // proxy.
                    if (start.m_82557_(tracked.m_20182_()) <= 96.0D * 96.0D
                            && tracked instanceof DroneVisualHandoff handoff)
                        handoff.mhwarfare$adoptVisualPose(start,
                                proxy.m_146908_(), proxy.m_146909_());
                }
                lastTracked = tracked;
                lastTrackedPosition = tracked.m_20182_();
                lastTrackedYaw = tracked.m_146908_();
                lastTrackedPitch = tracked.m_146909_();
                lastTrackedRoll = DroneEntityResolver.rollDegrees(tracked);
                handoffOffset = Vec3.f_82478_;
                handoffYaw = handoffPitch = handoffRoll = 0.0D;
            } else {
                // Runs once per loss because lastTracked is cleared at its end; a gap over 96
                // blocks is dropped so the proxy shows its own pose instead of a far position.
                if (lastTracked != null && lastTrackedPosition != null) {
                    Vec3 offset = lastTrackedPosition.m_82546_(displayPosition);
                    handoffOffset = offset.m_82556_() <= 96.0D * 96.0D ? offset
                            : Vec3.f_82478_;
                    handoffYaw = Mth.m_14177_(lastTrackedYaw - (float) displayYawUnwrapped);
                    handoffPitch = Mth.m_14177_(lastTrackedPitch
                            - (float) displayPitchUnwrapped);
                    handoffRoll = Mth.m_14177_(lastTrackedRoll
                            - (float) displayRollUnwrapped);
                    handoffTick = tick; lastTracked = null;
                }
                // Smoothstep from the last tracked pose to the proxy pose over eight ticks.
                double t = Mth.m_14008_((tick - handoffTick) / 8.0D, 0.0D, 1.0D);
                // Example: two ticks after a loss t is 0.25 and the weight 0.84375; at the loss
                // tick the weight is 1, so the proxy starts exactly at the last tracked position.
                double weight = 1.0D - t * t * (3.0D - 2.0D * t);
                Vec3 pos = displayPosition.m_82549_(handoffOffset.m_82490_(weight));
                setCurrentPose(proxy, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        (float) (displayYawUnwrapped + handoffYaw * weight),
                        (float) (displayPitchUnwrapped + handoffPitch * weight));
                // On the loss tick the previous pose is set as well, so rendering does not
                // interpolate from the pose tick wrote just before.
                if (tick == handoffTick) {
                    proxy.f_19854_ = pos.f_82479_; proxy.f_19855_ = pos.f_82480_; proxy.f_19856_ = pos.f_82481_;
                    proxy.f_19859_ = proxy.m_146908_(); proxy.f_19860_ = proxy.m_146909_();
                }
            }
        }

        /**
         * Starts the timeline with one sample at the creation tick and presents it at once;
         * previous roll is set equal to current so the first rendered roll is not interpolated
         * from zero.
         */
        private ProxyState(LongRangeDroneVisibilityS2CPacket.Entry entry,
                Entity proxy, long tick) {
            this.entityTypeId = entry.entityTypeId();
            this.entityUuid = entry.entityUuid();
            this.proxy = proxy;
            this.serverEntityId = entry.entityId();
            MotionSample initial = new MotionSample(tick, entry.position(),
                    finiteVelocity(entry.velocity()), entry.yaw(), entry.pitch(),
                    entry.roll());
            this.motionSamples.addLast(initial);
            rememberPresentation(MotionPose.from(initial));
            this.previousDisplayRollUnwrapped = displayRollUnwrapped;
            this.lastUpdateTick = tick;
        }

        /**
         * Adds one server update. A large jump, or a gap over sixteen ticks, restarts the buffer
         * at the new sample. Otherwise the sample is appended at the current tick, replacing the
         * newest if both share a tick, with angles unwrapped against the previous sample. The
         * snapshot is applied last without touching the pose.
         */
        private void accept(LongRangeDroneVisibilityS2CPacket.Entry entry,
                long tick) {
            serverEntityId = entry.entityId();
            MotionSample previous = motionSamples.peekLast();
            Vec3 position = entry.position();
            Vec3 velocity = finiteVelocity(entry.velocity());
            // A jump larger than the expected travel is a discontinuity: restart the
            // timeline at the new sample instead of interpolating across it.
            boolean discontinuity = previous == null
                    || previous.position().m_82557_(position) > Math.pow(Math
                            .max(MOTION_DISCONTINUITY_BLOCKS,
                                    previous.velocity().m_82553_()
                                            * 4.0D * 2.0D),
                            2.0D);
            boolean longGap = tick - this.lastUpdateTick > MOTION_TIMELINE_REBASE_GAP_TICKS;
            if (discontinuity || longGap) {
                motionSamples.clear();
                MotionSample reset = new MotionSample(tick, position, velocity,
                        entry.yaw(), entry.pitch(), entry.roll());
                motionSamples.addLast(reset);
                rememberPresentation(MotionPose.from(reset));
            } else {
                // Two packets in one client tick are latest-state-wins, not extra motion
                // frames. Only fresher samples advance the timeline.
                double sampleTick = Math.max(previous.timelineTick(), tick);
                // previous stays the angle reference below even after it is removed here.
                if (sampleTick == previous.timelineTick())
                    motionSamples.removeLast();
                double yaw = unwrapNear(previous.yawUnwrapped(), entry.yaw());
                double pitch = unwrapNear(previous.pitchUnwrapped(), entry.pitch());
                double roll = unwrapNear(previous.rollUnwrapped(), entry.roll());
                motionSamples.addLast(new MotionSample(sampleTick, position, velocity,
                        yaw, pitch, roll));
                while (motionSamples.size() > MOTION_BUFFER_CAPACITY)
                    motionSamples.removeFirst();
            }
            this.lastUpdateTick = tick;
            applySnapshot(proxy, entry.snapshot());
        }

        /**
         * Computes the presentation pose for the tick. The proxy's current pose is first copied
         * into its previous-pose fields, so rendering interpolates from last tick to this one, and
         * then the wrapped yaw and pitch and the presented velocity are set.
         * previousDisplayRollUnwrapped is saved before the update for resolveProxyRoll.
         */
        private void tick(long tick) {
            previousDisplayRollUnwrapped = displayRollUnwrapped;
            MotionPose pose = presentationPose(tick);
            rememberPresentation(pose);
            proxy.f_19854_ = proxy.m_20185_();
            proxy.f_19855_ = proxy.m_20186_();
            proxy.f_19856_ = proxy.m_20189_();
            proxy.f_19859_ = proxy.m_146908_();
            proxy.f_19860_ = proxy.m_146909_();
            setCurrentPose(proxy, pose.position.f_82479_, pose.position.f_82480_, pose.position.f_82481_,
                    Mth.m_14177_((float) pose.yawUnwrapped),
                    Mth.m_14177_((float) pose.pitchUnwrapped));
            proxy.m_20256_(pose.velocity);
            proxy.f_19797_++;
        }

        /**
         * Finds the pose six ticks behind the clock: before the first sample it holds the first,
         * between two samples it interpolates the bracketing pair, and past the newest it
         * extrapolates. Example: clock 100 presents 94, and with samples at 90, 93 and 96 it
         * interpolates 93 to 96 at alpha one third. An empty buffer returns the last displayed
         * pose.
         */
        private MotionPose presentationPose(double clientTimeTicks) {
            MotionSample first = motionSamples.peekFirst();
            MotionSample newest = motionSamples.peekLast();
            if (first == null || newest == null)
                return new MotionPose(displayPosition, displayVelocity,
                        displayYawUnwrapped, displayPitchUnwrapped,
                        displayRollUnwrapped);
            double presentationTick = clientTimeTicks - MOTION_INTERPOLATION_DELAY_TICKS;
            if (presentationTick <= first.timelineTick())
                return MotionPose.from(first);
            MotionSample previous = null;
            for (MotionSample sample : motionSamples) {
                if (previous != null && presentationTick <= sample.timelineTick())
                    return interpolate(previous, sample, presentationTick);
                previous = sample;
            }
            return extrapolate(newest, previousBeforeNewest(), presentationTick);
        }

        /**
         * Linear scan for the sample just before the newest. With one sample it returns null, and
         * extrapolate then keeps the newest velocity unscaled and the angles still.
         */
        private MotionSample previousBeforeNewest() {
            MotionSample previous = null;
            MotionSample newest = motionSamples.peekLast();
            for (MotionSample sample : motionSamples) {
                if (sample == newest)
                    break;
                previous = sample;
            }
            return previous;
        }

        /**
         * Position follows a Hermite curve with blended velocities as tangents, while velocity,
         * yaw, pitch and roll are linear. The 0.001 floor on duration avoids dividing by zero when
         * two samples share a timeline tick.
         */
        private MotionPose interpolate(MotionSample start, MotionSample end,
                double presentationTick) {
            double duration = Math.max(0.001D,
                    end.timelineTick() - start.timelineTick());
            double alpha = Mth.m_14008_((presentationTick - start.timelineTick())
                    / duration, 0.0D, 1.0D);
            Vec3 startVelocity = effectiveVelocity(start, end, duration, false);
            Vec3 endVelocity = effectiveVelocity(start, end, duration, true);
            Vec3 position = hermite(start.position(), end.position(),
                    startVelocity, endVelocity, duration, alpha);
            Vec3 velocity = startVelocity.m_82490_(1.0D - alpha)
                    .m_82549_(endVelocity.m_82490_(alpha));
            double yaw = Mth.m_14139_(alpha, start.yawUnwrapped(), end.yawUnwrapped());
            double pitch = Mth.m_14139_(alpha, start.pitchUnwrapped(),
                    end.pitchUnwrapped());
            return new MotionPose(position, velocity, yaw, pitch,
                    Mth.m_14139_(alpha, start.rollUnwrapped(), end.rollUnwrapped()));
        }

        /**
         * Projects the newest sample at most three ticks ahead; roll is held. Example: samples 2
         * ticks apart with packet velocity (0.5,0,0) scale it to (1,0,0), and a measured (0.8,0,0)
         * blends to (0.96,0,0), so at age 3 the pose is 2.88 blocks past the newest.
         */
        private MotionPose extrapolate(MotionSample newest, MotionSample previous,
                double presentationTick) {
            double age = Mth.m_14008_(
                    presentationTick - newest.timelineTick(), 0.0D, MAX_EXTRAPOLATION_TICKS);
            Vec3 velocity = newest.velocity();
            // Blend the packet velocity with the velocity measured between the last
            // two samples.
            double yawRate = 0.0D, pitchRate = 0.0D;
            if (previous != null) {
                double duration = Math.max(0.001D,
                        newest.timelineTick() - previous.timelineTick());
                Vec3 measuredVelocity = newest.position()
                        .m_82546_(previous.position()).m_82490_(1.0D / duration);
                velocity = velocity.m_82490_(4.0D / duration);
                // A stationary last pair forces zero velocity, so a leftover packet velocity
                // cannot carry a still drone away.
                if (measuredVelocity.m_82556_() < 1.0E-10D)
                    velocity = Vec3.f_82478_;
                if (velocity.m_82556_() < 1.0E-8D
                        && measuredVelocity.m_82556_() >= 1.0E-8D)
                    velocity = measuredVelocity;
                else
                    velocity = velocity.m_82490_(0.80D)
                            .m_82549_(measuredVelocity.m_82490_(0.20D));
                yawRate = Mth.m_14008_(
                        (newest.yawUnwrapped() - previous.yawUnwrapped()) / duration,
                        -MAX_EXTRAPOLATED_ANGULAR_RATE_PER_TICK,
                        MAX_EXTRAPOLATED_ANGULAR_RATE_PER_TICK);
                pitchRate = Mth.m_14008_(
                        (newest.pitchUnwrapped() - previous.pitchUnwrapped())
                                / duration,
                        -MAX_EXTRAPOLATED_ANGULAR_RATE_PER_TICK,
                        MAX_EXTRAPOLATED_ANGULAR_RATE_PER_TICK);
            }
            velocity = finiteVelocity(velocity);
            return new MotionPose(newest.position().m_82549_(velocity.m_82490_(age)),
                    velocity, newest.yawUnwrapped() + yawRate * age,
                    newest.pitchUnwrapped() + pitchRate * age,
                    newest.rollUnwrapped());
        }

        /**
         * Tangent velocity at one end of an interpolation span, in blocks per tick. It is zero
         * when the endpoints coincide, so a still drone does not overshoot and come back. The
         * packet velocity is scaled by 4 over the span length, as in extrapolate.
         */
        private Vec3 effectiveVelocity(MotionSample start, MotionSample end,
                double duration, boolean atEnd) {
            if (start.position().m_82557_(end.position()) < 1.0E-10D)
                return Vec3.f_82478_;
            Vec3 packetVelocity = (atEnd ? end.velocity() : start.velocity()).m_82490_(
                    4.0D / duration);
            Vec3 measuredVelocity = end.position().m_82546_(start.position())
                    .m_82490_(1.0D / duration);
            // A near-zero packet velocity while the position keeps moving is treated as
            // missing; otherwise packet and measured motion are blended.
            Vec3 velocity = packetVelocity.m_82556_() < 1.0E-8D
                    && measuredVelocity.m_82556_() >= 1.0E-8D ? measuredVelocity
                            : packetVelocity.m_82490_(0.82D)
                                    .m_82549_(measuredVelocity.m_82490_(0.18D));
            // Cap by observed displacement, with a small floor for real starts.
            double measuredSpeed = measuredVelocity.m_82553_();
            // Example: a measured 0.2 blocks per tick gives a cap of 1.0, anything under 0.1 gives
            // the 0.75 floor, and a blended speed of 2.0 at a cap of 1.0 is halved.
            double maximumSpeed = Math.max(0.75D, measuredSpeed * 2.5D + 0.5D);
            double speed = velocity.m_82553_();
            if (speed > maximumSpeed && speed > 1.0E-9D)
                velocity = velocity.m_82490_(maximumSpeed / speed);
            return finiteVelocity(velocity);
        }

        private void rememberPresentation(MotionPose pose) {
            if (pose == null)
                return;
            displayPosition = pose.position;
            displayVelocity = pose.velocity;
            displayYawUnwrapped = pose.yawUnwrapped;
            displayPitchUnwrapped = pose.pitchUnwrapped;
            displayRollUnwrapped = pose.rollUnwrapped;
        }
    }

    /**
     * One server update on the client clock, with angles unwrapped against the previous sample.
     */
    private record MotionSample(double timelineTick, Vec3 position, Vec3 velocity,
            double yawUnwrapped, double pitchUnwrapped, double rollUnwrapped) {
    }

    private record MotionPose(
            Vec3 position, Vec3 velocity,
            double yawUnwrapped, double pitchUnwrapped, double rollUnwrapped) {
        private static MotionPose from(MotionSample sample) {
            return new MotionPose(sample.position(), sample.velocity(),
                    sample.yawUnwrapped(), sample.pitchUnwrapped(),
                    sample.rollUnwrapped());
        }
    }

    /**
     * Cubic Hermite curve: alpha 0 gives the start and alpha 1 the end, with the velocities as
     * tangents. Velocities are per tick while alpha spans the whole duration, so tangents are
     * multiplied by duration. Example: at alpha 0.5 the weights are 0.5, 0.125, 0.5 and -0.125.
     */
    private static Vec3 hermite(Vec3 startPosition, Vec3 endPosition, Vec3 startVelocity,
            Vec3 endVelocity, double duration, double alpha) {
        double t2 = alpha * alpha, t3 = t2 * alpha;
        double h00 = 2.0D * t3 - 3.0D * t2 + 1.0D;
        double h10 = t3 - 2.0D * t2 + alpha;
        double h01 = -2.0D * t3 + 3.0D * t2;
        double h11 = t3 - t2;
        return startPosition.m_82490_(h00)
                .m_82549_(startVelocity.m_82490_(h10 * duration))
                .m_82549_(endPosition.m_82490_(h01))
                .m_82549_(endVelocity.m_82490_(h11 * duration));
    }

    /**
     * Returns the angle equal to wrappedDegrees that lies nearest the reference, keeping the
     * reference's accumulated turns. Example: reference 350 normalizes to -10, a reading of 10
     * gives a delta of 20, and the result is 370 rather than 10.
     */
    private static double unwrapNear(double reference, float wrappedDegrees) {
        double wrappedReference = Mth.m_14177_((float) reference);
        double delta = Mth.m_14177_(wrappedDegrees - (float) wrappedReference);
        return reference + delta;
    }

    /**
     * Null, or any NaN or infinite component, becomes zero velocity, so bad packet values cannot
     * spread into the pose math.
     */
    private static Vec3 finiteVelocity(Vec3 velocity) {
        return velocity != null && Double.isFinite(velocity.f_82479_)
                && Double.isFinite(velocity.f_82480_) && Double.isFinite(velocity.f_82481_)
                ? velocity : Vec3.f_82478_;
    }
}
