/*
 * Exposes an intercepted drone's camera as a RemoteViewSource for a player using the Chuyka
 * detector. resolve first requires a reception of the id from ChuykaScanService, then looks the id
 * up in the server's SignalNetworkService. It keeps the result only for a DroneSignalNode whose
 * entity has a profile with interceptable video. The instance answers position, roll and rate
 * queries from that entity, while isAvailableTo repeats the checks so a stream ends once
 * reception, power or the drone is gone.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.server;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.ChuykaScanService;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalNode;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalProfiles;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ChuykaInterceptRemoteViewSource implements RemoteViewSource {
    /**
     * Chunk radius used when heldCompact is true. The menu view asks for 12 instead, and the
     * constructor passes both through RemoteViewConstants.clampViewDistance.
     */
    private static final int HELD_VIEW_DISTANCE_CHUNKS = 4;
    private static final int MENU_VIEW_DISTANCE_CHUNKS = 12;
    private final Entity drone;
    private final int viewDistanceChunks;
    private final boolean heldCompact;

    private ChuykaInterceptRemoteViewSource(Entity drone, int viewDistanceChunks, boolean heldCompact) {
        this.drone = drone;
        this.viewDistanceChunks = RemoteViewConstants.clampViewDistance(viewDistanceChunks);
        this.heldCompact = heldCompact;
    }

    @Nullable
    public static ChuykaInterceptRemoteViewSource resolve(ServerPlayer viewer, UUID sourceId) {
        return resolve(viewer, sourceId, false);
    }

    @Nullable
    public static ChuykaInterceptRemoteViewSource resolve(ServerPlayer viewer, UUID sourceId, boolean heldCompact) {
        // Returns null before the signal network is consulted when the viewer, id or m_20194_()
        // value is missing, or when the viewer has no reception for this id.
        if (viewer == null || sourceId == null || viewer.m_20194_() == null
                || ChuykaScanService.getReception(viewer, sourceId).isEmpty()) {
            return null;
        }
        int requestedRadius = heldCompact ? HELD_VIEW_DISTANCE_CHUNKS : MENU_VIEW_DISTANCE_CHUNKS;
        // Each filter or map step turns a missing node, a non-drone node, a null entity or an
        // unsupported profile into an empty Optional, and from there into null.
        return SignalNetworkService.get(viewer.m_20194_())
                .getNode(sourceId)
                .filter(DroneSignalNode.class::isInstance)
                .map(DroneSignalNode.class::cast)
                .map(DroneSignalNode::getDroneEntity)
                .filter(ChuykaInterceptRemoteViewSource::isSupportedSource)
                .map(drone -> new ChuykaInterceptRemoteViewSource(drone, requestedRadius, heldCompact))
                .orElse(null);
    }

    @Override
    public UUID getViewId() {
        return this.drone.m_20148_();
    }

    @Override
    public ServerLevel getViewLevel() {
        return (ServerLevel)this.drone.m_9236_();
    }

    @Override
    public Vec3 getViewPosition() {
        if (this.drone instanceof BabaYagaEntity babaYaga) {
            return babaYaga.getCameraPosition();
        }
        if (this.drone instanceof AlexaSpatiumEntity alexa) {
            return alexa.getCameraPosition();
        }
        if (this.drone instanceof P1SunEntity p1Sun) {
            return p1Sun.getCameraPosition();
        }
        if (this.drone instanceof Molniya1Entity molniya) {
            return molniya.getCameraPosition();
        }
        // Fallback for drones without a camera getter, including WildHornetsEntity. It raises the
        // position by 0.09 and moves it 0.34 along the forward vector; for example, a drone at (0,
        // 64, 0) with forward (1, 0, 0) views from (0.34, 64.09, 0).
        Vec3 forward = Vec3.m_82498_(this.drone.m_146909_(), this.drone.m_146908_());
        return this.drone.m_20182_().m_82520_(0.0D, 0.09D, 0.0D).m_82549_(forward.m_82490_(0.34D));
    }

    @Override
    public float getViewRoll() {
        if (this.drone instanceof BabaYagaEntity babaYaga) {
            return babaYaga.getRollDegrees();
        }
        if (this.drone instanceof AlexaSpatiumEntity alexa) {
            return alexa.getRollDegrees();
        }
        if (this.drone instanceof WildHornetsEntity wildHornets) {
            return wildHornets.getRollDegrees();
        }
        if (this.drone instanceof P1SunEntity p1Sun) {
            return p1Sun.getRollDegrees();
        }
        if (this.drone instanceof Molniya1Entity molniya) {
            return molniya.getRollDegrees();
        }
        return 0.0F;
    }

    @Override
    public float getViewYawRateDegreesPerTick() {
        // WildHornetsEntity reports zero yaw and pitch rates, even though getViewRoll returns its
        // roll.
        if (this.drone instanceof WildHornetsEntity) {
            return 0.0F;
        }
        return Mth.m_14177_(this.drone.m_146908_() - this.drone.f_19859_);
    }

    @Override
    public float getViewPitchRateDegreesPerTick() {
        if (this.drone instanceof WildHornetsEntity) {
            return 0.0F;
        }
        return Mth.m_14177_(this.drone.m_146909_() - this.drone.f_19860_);
    }

    @Override
    public float getViewRollRateDegreesPerTick() {
        // Roll rate is the difference between each class's current and previous roll getters.
        // AlexaSpatiumEntity is tested before WildHornetsEntity, and any other drone reports zero.
        if (this.drone instanceof AlexaSpatiumEntity alexa) {
            return Mth.m_14177_(alexa.getRollDegrees() - alexa.getPreviousRollDegrees());
        }
        if (this.drone instanceof WildHornetsEntity) {
            return 0.0F;
        }
        if (this.drone instanceof P1SunEntity p1Sun) {
            return Mth.m_14177_(p1Sun.getRollDegrees() - p1Sun.getPreviousRollDegrees());
        }
        if (this.drone instanceof Molniya1Entity molniya) {
            return Mth.m_14177_(molniya.getRollDegrees() - molniya.getPreviousRollDegrees());
        }
        return 0.0F;
    }

    @Override
    public int getViewDistanceChunks() {
        return this.viewDistanceChunks;
    }

    @Override
    public boolean shouldFreezeViewer() {
        return false;
    }

    @Override
    public boolean shouldRedirectVanillaEntityTracking() {
        return false;
    }

    @Override
    public int getModEntityCorrectionIntervalTicks() {
        // Only held-compact views ask for a nonzero correction interval.
        return this.heldCompact ? 4 : 0;
    }

    @Override
    public boolean isAvailableTo(ServerPlayer viewer) {
        // Re-checked on every call. It fails for a null viewer, for a drone whose m_213877_() is
        // true, for a drone whose profile has lost interceptable video, and when the drone's level
        // object differs from the viewer's m_284548_().
        if (viewer == null || this.drone.m_213877_() || !isSupportedSource(this.drone)
                || this.drone.m_9236_() != viewer.m_284548_()) {
            return false;
        }
        // An open ChuykaDetectorMenu switches to menu rules: the stack shown in the menu must be
        // powered, and this drone must be the viewer's selected reception. Otherwise
        // canStreamHeldVideo decides for the held detector.
        if (viewer.f_36096_ instanceof ChuykaDetectorMenu menu) {
            return ChuykaDetectorItem.isPowered(menu.getDetectorStack())
                    && ChuykaScanService.isSelectedReception(viewer, this.drone.m_20148_());
        }
        return ChuykaScanService.canStreamHeldVideo(viewer, this.drone.m_20148_());
    }

    @Override
    public Entity getTrackingEntity() {
        return this.drone;
    }

    /**
     * resolve and isAvailableTo both use this check, so a drone is admitted and kept under the
     * same profile rule. linkBundleFor is only reached once supports has passed.
     */
    private static boolean isSupportedSource(Entity entity) {
        return DroneSignalProfiles.supports(entity)
                && DroneSignalProfiles.linkBundleFor(entity).video().interceptableVideo();
    }
}
