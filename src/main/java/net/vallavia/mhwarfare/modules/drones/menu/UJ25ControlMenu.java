/*
 * Server-side telemetry for a UJ25 drone is packed into integer data slots, and the client control
 * screen reads them back as degrees, fractions and distances. Each slot reads its value on every
 * call on the server side, where a drone instance exists, and returns the last received value on
 * the client side. Signal strength and the validity of the menu both depend on the player keeping
 * authority at a ground station block. Both public constructors go through the private one, so the
 * slots are registered in the same order on both sides.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneLinkBundle;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalProfiles;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalRangePolicy;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalPropagationResilience;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRole;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class UJ25ControlMenu extends AbstractContainerMenu {
    private final UUID droneUUID;
    private final String dimensionName;
    @Nullable
    private final UJ25Entity serverDrone;
    @Nullable
    private final BlockPos groundStationPos;
    @Nullable
    private final String groundStationDimensionName;
    private final DataSlot enginePhase;
    private final DataSlot spool;
    private final DataSlot fuel;
    private final DataSlot health;
    private final DataSlot throttle;
    private final DataSlot speedKmh;
    private final DataSlot altitude;
    private final DataSlot signal;
    private final DataSlot exhaustHeat;
    private final DataSlot autopilotPhase;
    private final DataSlot routeEnabled;
    private final DataSlot pitch;
    private final DataSlot roll;
    private final DataSlot verticalSpeed;
    private final DataSlot heading;
    private final DataSlot boosterActive;
    private final DataSlot flightReleased;
    private final DataSlot targetDistance;
    private final DataSlot targetEtaSeconds;

    /**
     * Client-side constructor. With no drone instance, every slot reports only what it receives,
     * and the ground-station fields stay null.
     */
    public UJ25ControlMenu(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        this(containerId, inventory, null, extraData.m_130259_(), extraData.m_130136_(256), null);
    }

    /**
     * Server-side constructor, built from a live drone. A null ground station leaves the menu
     * without session authority, so its signal reads 0.
     */
    public UJ25ControlMenu(int containerId, Inventory inventory, UJ25Entity drone, @Nullable BlockPos groundStationPos) {
        this(containerId, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString(), groundStationPos);
    }

    private UJ25ControlMenu(int containerId, Inventory inventory, @Nullable UJ25Entity drone,
                            UUID droneUUID, String dimensionName, @Nullable BlockPos groundStationPos) {
        super(ModMenus.UJ_25_CONTROL.get(), containerId);
        this.serverDrone = drone;
        this.droneUUID = droneUUID;
        this.dimensionName = dimensionName;
        // The station's dimension is taken from the opening player's level at construction time.
        // It is checked again in each hasSessionAuthority call.
        this.groundStationPos = groundStationPos == null ? null : groundStationPos.m_7949_();
        this.groundStationDimensionName = groundStationPos == null ? null
            : inventory.f_35978_.m_9236_().m_46472_().m_135782_().toString();

        // Fractional values are scaled by 1000 and angles by 100 to fit in integer slots, and the
        // getters divide them back. For example, a spool of 0.4237 is sent as 424 and read as
        // 0.424.
        this.enginePhase = data(() -> drone == null ? 0 : drone.getJetEnginePhase().networkId());
        this.spool = data(() -> drone == null ? 0 : Math.round(drone.getEngineSpool() * 1000.0F));
        this.fuel = data(() -> drone == null ? 0 : Math.round(drone.getFuelFraction() * 1000.0F));
        // The maximum health has a floor of 1, which keeps the division finite. For example, 15 of
        // 20 health is sent as 750.
        this.health = data(() -> drone == null ? 0
            : Math.round(drone.getHealthValue() / Math.max(1.0F, drone.getMaximumHealthValue()) * 1000.0F));
        this.throttle = data(() -> drone == null ? 0 : Math.round(drone.getPowerCommand() * 1000.0F));
        // The factor 72 is 20 × 3.6: the same vector length that calculateEtaSeconds multiplies by
        // 20 for a per-second speed is turned here into km/h. For example, a length of 0.5 gives
        // 36.
        this.speedKmh = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 72.0));
        this.altitude = data(() -> drone == null ? 0 : Mth.m_14107_(drone.m_20186_()));
        this.signal = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.exhaustHeat = data(() -> drone == null ? 0 : Math.round(drone.getExhaustHeat() * 1000.0F));
        this.autopilotPhase = data(() -> drone == null ? 0 : drone.getAutopilotPhase().id());
        this.routeEnabled = data(() -> drone != null && FP1RouteData.isEnabled(drone) ? 1 : 0);
        this.pitch = data(() -> drone == null ? 0 : Math.round(drone.m_146909_() * 100.0F));
        this.roll = data(() -> drone == null ? 0 : Math.round(drone.getRollDegrees() * 100.0F));
        this.verticalSpeed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().f_82480_ * 72.0));
        // Adding 180 and wrapping with floorMod keeps the heading in 0..359. For example, -90
        // gives 90 and 190 gives 10.
        this.heading = data(() -> drone == null ? 0 : Math.floorMod(Math.round(180.0F + drone.m_146908_()), 360));
        this.boosterActive = data(() -> drone != null && drone.getLaunchBoosterBurnTicks() > 0 ? 1 : 0);
        this.flightReleased = data(() -> drone != null && drone.isFlightReleased() ? 1 : 0);
        this.targetDistance = data(() -> calculateTargetDistance(drone));
        this.targetEtaSeconds = data(() -> calculateEtaSeconds(drone));
    }

    /**
     * The anonymous slot returns the supplier's value while serverDrone is set. Otherwise it
     * returns the value stored by the setter.
     */
    private DataSlot data(IntSupplier serverValue) {
        DataSlot slot = new DataSlot() {
            private int client;

            @Override
            public int m_6501_() {
                return UJ25ControlMenu.this.serverDrone == null ? this.client : serverValue.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                this.client = value;
            }
        };
        m_38895_(slot);
        return slot;
    }

    /**
     * A drone control link from the signal network service takes priority, so a disconnected link
     * reads 0 however close the drone is. Without such a link, the strength falls off
     * quadratically with distance from the ground station.
     */
    private int calculateSignal(Player player, @Nullable UJ25Entity drone) {
        if (!hasSessionAuthority(player) || drone == null
            || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) {
            return 0;
        }
        if (player.m_20194_() != null) {
            SignalLink link = SignalNetworkService.get(player.m_20194_())
                .getDroneControlLink(drone.m_20148_())
                .orElse(null);
            if (link != null) {
                return link.isConnected() ? Mth.m_14045_((int) Math.round(link.strengthPercent()), 0, 100) : 0;
            }
        }
        double range = effectiveRange(drone);
        double distanceSqr = distanceFromSessionOriginSqr(player, drone);
        if (range <= 0.0D || !Double.isFinite(distanceSqr)) {
            return 0;
        }
        double normalized = Mth.m_14008_(Math.sqrt(distanceSqr) / range, 0.0D, 1.0D);
        // For example, 50 blocks away with a range of 100 gives a normalised value of 0.5, and 1 -
        // 0.25 gives 75 percent.
        return Mth.m_14045_((int) Math.round((1.0D - normalized * normalized) * 100.0D), 0, 100);
    }

    /**
     * The drone is only usable as far as its weaker link reaches, so the smaller of the control
     * range and the video range is used.
     */
    private static double effectiveRange(UJ25Entity drone) {
        DroneLinkBundle links = DroneSignalProfiles.linkBundleFor(drone);
        double control = SignalPropagationResilience.maximumRangeBlocks(
            drone,
            links.control(),
            DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL)
        );
        double video = SignalPropagationResilience.maximumRangeBlocks(
            drone,
            links.video(),
            DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.VIDEO)
        );
        return Math.min(control, video);
    }

    /**
     * Returns -1 when there is no drone, or when the route has neither an active mission point nor
     * a strike point. The strike point is used only when no active point exists.
     */
    private static int calculateTargetDistance(@Nullable UJ25Entity drone) {
        if (drone == null) {
            return -1;
        }
        DroneRouteData.MissionPoint point = FP1RouteData.getActivePoint(drone);
        BlockPos target = point == null ? FP1RouteData.getStrikePoint(drone) : point.position();
        if (target == null) {
            return -1;
        }
        double distance = drone.m_20182_().m_82554_(Vec3.m_82512_(target));
        // Clamped to Short.MAX_VALUE so the value stays within a 16-bit range.
        return Mth.m_14045_((int) Math.round(distance), 0, Short.MAX_VALUE);
    }

    /**
     * Returns -1 when the distance is unknown or the speed is below 0.25 blocks per second, which
     * avoids huge ETAs for a hovering drone. For example, 300 blocks at 15 per second gives 20.
     */
    private static int calculateEtaSeconds(@Nullable UJ25Entity drone) {
        int distance = calculateTargetDistance(drone);
        if (drone == null || distance < 0) {
            return -1;
        }
        double speed = drone.m_20184_().m_82553_() * 20.0D;
        return speed < 0.25D ? -1 : Mth.m_14045_((int) Math.round(distance / speed), 0, Short.MAX_VALUE);
    }

    /**
     * Authority requires a living player in the station's dimension, a ground station block still
     * standing at the stored position, and the player within the 64.0 limit of that block's
     * centre. A menu opened without a station never grants authority.
     */
    public boolean hasSessionAuthority(Player player) {
        if (player == null || !player.m_6084_() || this.groundStationPos == null) {
            return false;
        }
        if (this.groundStationDimensionName == null
            || !this.groundStationDimensionName.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return false;
        }
        if (!player.m_9236_().m_8055_(this.groundStationPos).m_60713_(ModBlocks.GROUND_STATION.get())) {
            return false;
        }
        return player.m_20238_(Vec3.m_82512_(this.groundStationPos)) <= 64.0D;
    }

    /**
     * Returns positive infinity whenever authority fails or the drone is unusable, which
     * calculateSignal turns into 0.
     */
    public double distanceFromSessionOriginSqr(Player player, UJ25Entity drone) {
        if (!hasSessionAuthority(player) || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) {
            return Double.POSITIVE_INFINITY;
        }
        return Vec3.m_82512_(this.groundStationPos).m_82557_(drone.m_20182_());
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.serverDrone == null
            || (!this.serverDrone.m_213877_()
            && this.serverDrone.isOwnedBy(player)
            && hasSessionAuthority(player));
    }

    public UUID getDroneUUID() { return this.droneUUID; }
    public String getDimensionName() { return this.dimensionName; }
    @Nullable public UJ25Entity getServerDrone() { return this.serverDrone; }
    public JetUavEnginePhase getEnginePhase() {
        return JetUavEnginePhase.fromNetworkId(this.enginePhase.m_6501_());
    }
    public float getEngineSpool() { return this.spool.m_6501_() / 1000.0F; }
    public float getFuelFraction() { return this.fuel.m_6501_() / 1000.0F; }
    public float getHealthFraction() { return this.health.m_6501_() / 1000.0F; }
    public float getThrottleFraction() { return this.throttle.m_6501_() / 1000.0F; }
    /**
     * Negative received values are raised to 0.
     */
    public int getSpeedKmh() { return Math.max(0, this.speedKmh.m_6501_()); }
    public int getAltitudeMeters() { return this.altitude.m_6501_(); }
    public int getSignalPercent() { return Mth.m_14045_(this.signal.m_6501_(), 0, 100); }
    public float getExhaustHeat() { return this.exhaustHeat.m_6501_() / 1000.0F; }
    public FP1AutopilotPhase getAutopilotPhase() {
        return FP1AutopilotPhase.fromId(this.autopilotPhase.m_6501_());
    }
    public boolean isRouteEnabled() { return this.routeEnabled.m_6501_() != 0; }
    public float getPitchDegrees() { return this.pitch.m_6501_() / 100.0F; }
    public float getRollDegrees() { return this.roll.m_6501_() / 100.0F; }
    public int getVerticalSpeedKmh() { return this.verticalSpeed.m_6501_(); }
    /**
     * Wrapped again because the received value is not guaranteed to be in range.
     */
    public int getHeadingDegrees() { return Math.floorMod(this.heading.m_6501_(), 360); }
    public boolean isBoosterActive() { return this.boosterActive.m_6501_() != 0; }
    public boolean isFlightReleased() { return this.flightReleased.m_6501_() != 0; }
    /**
     * A value of -1 means there is no target. The getter returns it as it is, so callers must
     * check for it.
     */
    public int getTargetDistanceBlocks() { return this.targetDistance.m_6501_(); }
    public int getTargetEtaSeconds() { return this.targetEtaSeconds.m_6501_(); }
}
