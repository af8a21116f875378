/*
 * Checks whether a player may watch a Wild Hornets drone's camera and supplies that camera's
 * position, roll and view distance to the remote view system. resolveDetailed checks the request,
 * the open controller menu and the menu's server drone, then runs validate, and returns a
 * Resolution holding either a new source or a rejection reason. isAvailableTo and
 * getAvailabilityRejection run the same validate again, so a source that was accepted can be
 * refused later when power, ownership, range or the open menu changes. Khizhak13Entity drones take
 * a separate fiber path: fiberCameraPosition gives their camera position and fiberQuality replaces
 * the radius and route checks.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.physics.FixedDroneCameraMounts;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Remote view source for a Wild Hornets camera; it stays available only while the controller menu
 * for that drone remains open.
 */
public final class WildHornetsRemoteViewSource implements RemoteViewSource {
  /**
   * Fixed when the source is built; every getter reads the drone's live state, so results follow
   * the drone as it moves.
   */
  private final WildHornetsEntity drone;

  /**
   * Private so that a source is only ever created by resolveDetailed, after its checks pass.
   */
  private WildHornetsRemoteViewSource(WildHornetsEntity drone) {
    this.drone = drone;
  }

  /**
   * The checks run in a fixed order and the first failure decides the reason: null input gives
   * INVALID_REQUEST, a missing or mismatched menu gives CONTROLLER_CLOSED, a null or different
   * server drone gives DRONE_NOT_FOUND, and then validate applies its own checks.
   */
  public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneId) {
    if (viewer == null || droneId == null) {
      return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
    }
    if (!(viewer.f_36096_ instanceof WildHornetsControlMenu menu) || !droneId.equals(menu.getDroneUUID())) {
      return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
    }
    WildHornetsEntity drone = menu.getServerDrone();
    // The menu's server drone can be null, or its m_20148_() value can differ from the menu's
    // drone id, so both cases are checked before validate runs.
    if (drone == null || !droneId.equals(drone.m_20148_())) {
      return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
    }
    RemoteViewRejectReason rejection = validate(viewer, drone);
    return rejection == null
        ? Resolution.accepted(new WildHornetsRemoteViewSource(drone))
        : Resolution.rejected(rejection);
  }

  @Override
  public UUID getViewId() {
    return drone.m_20148_();
  }

  @Override
  public ServerLevel getViewLevel() {
    return (ServerLevel) drone.m_9236_();
  }

  @Override
  public Vec3 getViewPosition() {
    // Fiber drones report the camera position straight from the fiber and skip the mount offset
    // below.
    if (drone instanceof Khizhak13Entity fiber) {
      return fiber.fiberCameraPosition();
    }
    // Adds the offset from FixedDroneCameraMounts.wildHornets, computed from m_146908_() and
    // m_146909_(), to m_20182_().
    return drone.m_20182_().m_82549_(FixedDroneCameraMounts.wildHornets(drone.m_146908_(), drone.m_146909_()));
  }

  @Override
  public float getViewRoll() {
    return drone.getRollDegrees();
  }

  /**
   * The three rate getters all return zero, so only the absolute pose is reported.
   */
  @Override
  public float getViewYawRateDegreesPerTick() {
    return 0F;
  }

  @Override
  public float getViewPitchRateDegreesPerTick() {
    return 0F;
  }

  @Override
  public float getViewRollRateDegreesPerTick() {
    return 0F;
  }

  @Override
  public int getViewDistanceChunks() {
    // Example: camera tier 5 and a video range of 2048 give 10 + 5/2 + 2 = 14, because the
    // division is on ints; a range of 2047 drops the bonus and gives 12. clampViewDistance has the
    // last word.
    int cameraTier = WildHornetsLoadout.specification(drone.getFrameStack(), WildHornetsComponentSlot.CAMERA).tier();
    int rangeBonus = WildHornetsLoadout.videoRangeBlocks(drone.getFrameStack())
        >= 2048.0 ? 2 : 0;
    return RemoteViewConstants.clampViewDistance(10 + cameraTier / 2 + rangeBonus);
  }

  @Override
  public boolean isAvailableTo(ServerPlayer viewer) {
    return validate(viewer, drone) == null;
  }

  @Override
  @Nullable
  public RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) {
    return validate(viewer, drone);
  }

  @Override
  public Entity getTrackingEntity() {
    return drone;
  }

  /**
   * Returns null when viewing is allowed; otherwise it returns the reason from the first check
   * that fails.
   */
  @Nullable
  private static RemoteViewRejectReason validate(ServerPlayer viewer, WildHornetsEntity drone) {
    if (viewer == null || drone == null) {
      return RemoteViewRejectReason.INVALID_REQUEST;
    }
    if (drone.m_213877_() || drone.isCrashed()) {
      return RemoteViewRejectReason.DRONE_UNAVAILABLE;
    }
    if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
      return RemoteViewRejectReason.WRONG_DIMENSION;
    }
    if (!drone.isOwnedBy(viewer)) {
      return RemoteViewRejectReason.NOT_OWNER;
    }
    // A flight-readiness failure, an empty battery, a missing camera component and a detached
    // camera are all reported as POWER_UNAVAILABLE.
    if (!drone.isFlightReady() || drone.getBatteryFraction() <= 0F
        || !WildHornetsData.hasComponent(drone.getFrameStack(), WildHornetsComponentSlot.CAMERA)
        || DronePhysicalDamageSystem.isDetached(drone, DronePhysicalPart.CAMERA)) {
      return RemoteViewRejectReason.POWER_UNAVAILABLE;
    }
    // For fiber drones, a fiberQuality at or below zero is the only range test; the radius and
    // signal route checks are skipped.
    if (drone instanceof Khizhak13Entity fiber) {
      if (fiber.fiberQuality() <= 0F) {
        return RemoteViewRejectReason.OUT_OF_RANGE;
      }
      return viewer.f_36096_ instanceof WildHornetsControlMenu menu
          && drone.m_20148_().equals(menu.getDroneUUID())
          && menu.getServerDrone() == drone
          ? null : RemoteViewRejectReason.CONTROLLER_CLOSED;
    }
    // Example: a control range of 1000, a video range of 800, a signal authority of 0.5 and an
    // antenna authority of 1.0 give 800 * 0.5 * 1.0 = 400 blocks, and this is compared with
    // m_20280_ as 400 * 400 = 160000.
    double radius = Math.min(
        WildHornetsLoadout.controlRangeBlocks(drone.getFrameStack()),
        WildHornetsLoadout.videoRangeBlocks(drone.getFrameStack()))
        * DroneDamageSystemV2.signalAuthority(drone)
        * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.ANTENNA);
    // Damage that drives either authority to zero puts the drone out of range before any route or
    // distance lookup.
    if (radius <= 0D) {
      return RemoteViewRejectReason.OUT_OF_RANGE;
    }
    // When SignalRouteAccess returns an answer, that answer decides the range check; the distance
    // test is used only when the Optional is empty.
    Optional<Boolean> routed = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
    if (routed.isPresent()) {
      if (!routed.get()) {
        return RemoteViewRejectReason.OUT_OF_RANGE;
      }
    } else if (viewer.m_20280_(drone) > radius * radius) {
      return RemoteViewRejectReason.OUT_OF_RANGE;
    }
    // The menu check comes last, so a closed controller is reported only when every other check
    // has passed.
    return viewer.f_36096_ instanceof WildHornetsControlMenu menu
        && drone.m_20148_().equals(menu.getDroneUUID())
        && menu.getServerDrone() == drone
        ? null : RemoteViewRejectReason.CONTROLLER_CLOSED;
  }

  /**
   * The private factories always set exactly one of the two fields, so a caller can branch on
   * source() being null.
   */
  public record Resolution(@Nullable WildHornetsRemoteViewSource source,
      @Nullable RemoteViewRejectReason rejection) {
    private static Resolution accepted(WildHornetsRemoteViewSource source) {
      return new Resolution(source, null);
    }

    private static Resolution rejected(RemoteViewRejectReason reason) {
      return new Resolution(null, reason);
    }

    @Nullable
    public WildHornetsRemoteViewSource source() {
      return source;
    }

    @Nullable
    public RemoteViewRejectReason rejection() {
      return rejection;
    }
  }
}
