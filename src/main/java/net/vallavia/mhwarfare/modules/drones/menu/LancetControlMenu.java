/*
 * Server-side drone telemetry is exposed as integer data slots that the pilot-station screen reads
 * through typed getters, and the player's button presses come back as arming and rail-launch
 * commands. On the server the menu holds the live drone, and each slot recomputes its value from
 * that drone on every read. On the client the drone is null, so the slots only return whatever the
 * sync last wrote into them. Session authority, signal strength and home distance all measure from
 * one origin: the ground station's centre when one is given, otherwise the player. Losing
 * authority drops the signal to zero and closes the menu.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetFlightState;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetPayloadType;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalProfiles;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalRangePolicy;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalPropagationResilience;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRole;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pilot-station menu. Synced slots mirror the drone's telemetry for the screen.
 */
public final class LancetControlMenu extends AbstractContainerMenu {
    public static final int BUTTON_TOGGLE_ARMED = 0;
    public static final int BUTTON_LAUNCH_FROM_RAIL = 1;

    /**
     * Travels to the client through the open buffer together with the dimension name; the client
     * cannot read it from a drone because it has none.
     */
    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Non-null only on the server, and every data slot and the button handler switch their
     * behaviour on this.
     */
    @Nullable
    private final LancetEntity serverDrone;
    @Nullable
    private final BlockPos groundStationPos;
    @Nullable
    private final String groundStationDimensionName;
    /**
     * Every slot holds an integer, so fractions are stored scaled by 1000, and speeds and angles
     * are stored in hundredths; the getters at the end divide by the same factors.
     */
    private final DataSlot state;
    private final DataSlot armed;
    private final DataSlot battery;
    private final DataSlot health;
    private final DataSlot throttle;
    private final DataSlot speed;
    private final DataSlot altitude;
    /**
     * Holds the upper bits of altitude-in-hundredths while the slot above holds the low 16 bits
     * masked, so large or negative heights survive the split.
     */
    private final DataSlot altitudeHigh;
    private final DataSlot signal;
    private final DataSlot motor;
    private final DataSlot payload;
    private final DataSlot payloadLive;
    private final DataSlot terminalAttack;
    private final DataSlot pitch;
    private final DataSlot roll;
    private final DataSlot verticalSpeed;
    private final DataSlot heading;
    private final DataSlot homeBearing;
    private final DataSlot homeDistance;
    private final DataSlot launchLocked;

    /** Client-side factory entry. */
    public LancetControlMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the drone UUID and then a string of at most 256 characters, so the server must
        // write them in that order; passing a null drone makes every slot client-backed.
        this(id, inventory, null, buffer.m_130259_(), buffer.m_130136_(256), null);
    }

    /** Server-side constructor for a session without a ground station. */
    public LancetControlMenu(int id, Inventory inventory, LancetEntity drone) {
        this(id, inventory, drone, null);
    }

    public LancetControlMenu(
            int id,
            Inventory inventory,
            LancetEntity drone,
            @Nullable BlockPos groundStationPos) {
        // Captures the drone's id and the dimension name of its level at open time, so they stay
        // fixed even if the drone later changes.
        this(
                id,
                inventory,
                drone,
                drone.m_20148_(),
                drone.m_9236_().m_46472_().m_135782_().toString(),
                groundStationPos);
    }

    private LancetControlMenu(
            int id,
            Inventory inventory,
            @Nullable LancetEntity drone,
            UUID uuid,
            String dimensionName,
            @Nullable BlockPos groundStationPos) {
        super((MenuType) ModMenus.LANCET_CONTROL.get(), id);
        this.serverDrone = drone;
        if (drone != null) {
            // Only the server path starts a control session, because the client constructor passes
            // a null drone.
            drone.beginControlSession(inventory.f_35978_);
        }
        this.droneUUID = uuid;
        this.dimensionName = dimensionName;
        // The station dimension is taken from the player's level when the menu opens, and the
        // authority check later compares against it by string.
        this.groundStationPos = groundStationPos == null ? null : groundStationPos.m_7949_();
        this.groundStationDimensionName = groundStationPos == null
                ? null
                : inventory.f_35978_.m_9236_().m_46472_().m_135782_().toString();

        // Each slot is registered in this order as it is built, and the client reads the synced
        // values in the same order.
        this.state = data(() -> drone == null ? 0 : drone.getFlightState().ordinal());
        this.armed = data(() -> drone != null && drone.isArmed() ? 1 : 0);
        this.battery = data(() -> drone == null ? 0 : Math.round(drone.getBatteryFraction() * 1000.0f));
        this.health = data(() -> drone == null ? 0 : Math.round(drone.getHealthFraction() * 1000.0f));
        this.throttle = data(() -> drone == null ? 0 : Math.round(drone.getThrottleInput() * 1000.0f));
        // The velocity length is multiplied by 20 and stored in hundredths, e.g. a length of 0.5
        // becomes 1000, which the getter reads back as 10.0.
        this.speed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        // For example, y = 700.5 gives 70050, which stores low 70050 & 0xFFFF = 4514 and high
        // 70050 >> 16 = 1; y = -64 gives -6400, which stores low 59136 and high -1.
        this.altitude = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) & 0xFFFF);
        this.altitudeHigh = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) >> 16);
        this.signal = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.motor = data(() -> drone == null ? 0 : Math.round(drone.getMotorSpool() * 1000.0f));
        this.payload = data(() -> drone == null ? 0 : drone.getPayloadType().ordinal());
        this.payloadLive = data(() -> drone != null && drone.isContactFuseLive() ? 1 : 0);
        this.terminalAttack = data(() -> drone != null && drone.isTerminalAttack() ? 1 : 0);
        this.pitch = data(() -> drone == null ? 0 : Math.round(drone.m_146909_() * 100.0f));
        this.roll = data(() -> drone == null ? 0 : Math.round(drone.getRollDegrees() * 100.0f));
        this.verticalSpeed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().f_82480_ * 20.0 * 100.0));
        // Adds 180 to the yaw, rounds, and wraps into 0..359, e.g. yaw -90 gives 90 and yaw 200
        // gives 20.
        this.heading = data(() -> drone == null ? 0 : Math.floorMod(Math.round(180.0f + drone.m_146908_()), 360));
        this.homeBearing = data(() -> drone == null ? 0 : calculateHomeBearing(inventory.f_35978_, drone));
        this.homeDistance = data(() -> drone == null ? 0 : calculateHomeDistance(inventory.f_35978_, drone));
        this.launchLocked = data(() -> drone != null && drone.isLaunchLocked() ? 1 : 0);
    }

    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int client;

            @Override
            public int m_6501_() {
                // The server returns the supplier's fresh value on each read, and the client
                // returns the value last written by the setter below.
                return serverDrone == null ? client : supplier.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                client = value;
            }
        };
        m_38895_(slot);
        return slot;
    }

    /**
     * Signal falls back to a distance curve only when the signal network has no route whose source
     * is this player; such a route's rounded strength percent wins, or zero if it is disconnected.
     */
    private int calculateSignal(Player player, @Nullable LancetEntity drone) {
        if (!hasSessionAuthority(player) || drone == null || drone.m_213877_()
                || player.m_9236_() != drone.m_9236_()) {
            return 0;
        }
        if (player.m_20194_() != null) {
            SignalLink route = SignalNetworkService.get(player.m_20194_())
                    .getDroneControlLink(drone.m_20148_())
                    .orElse(null);
            if (route != null && player.m_20148_().equals(route.sourceNodeId())) {
                return route.isConnected() ? Mth.m_14045_((int) Math.round(route.strengthPercent()), 0, 100) : 0;
            }
        }
        double maximumDistance = effectiveControlRange(drone);
        if (maximumDistance <= 0.0) {
            return 0;
        }
        double distanceSqr = distanceFromSessionOriginSqr(player, drone);
        if (!Double.isFinite(distanceSqr)) {
            return 0;
        }
        double distance = Math.sqrt(distanceSqr);
        double normalized = Mth.m_14008_(distance / maximumDistance, 0.0, 1.0);
        // The falloff is quadratic, so at half the range the normalized value 0.5 gives (1 - 0.25)
        // * 100 = 75, and at or beyond the full range it gives 0.
        return Mth.m_14045_((int) Math.round((1.0 - normalized * normalized) * 100.0), 0, 100);
    }

    private int calculateHomeDistance(Player player, @Nullable LancetEntity drone) {
        if (drone == null) {
            return 0;
        }
        double distanceSqr = distanceFromSessionOriginSqr(player, drone);
        if (!Double.isFinite(distanceSqr)) {
            return 0;
        }
        // The result is capped at the control range rounded up, e.g. a range of 300.2 caps it at
        // 301; without authority the squared distance is infinite, so this returns 0.
        return Mth.m_14045_((int) Math.round(Math.sqrt(distanceSqr)), 0,
                (int) Math.ceil(effectiveControlRange(drone)));
    }

    private static double effectiveControlRange(LancetEntity drone) {
        if (drone == null) {
            return 0.0;
        }
        // The range comes from the drone's control link profile combined with the direct maximum
        // for the CONTROL role, as adjusted by the resilience calculation.
        return SignalPropagationResilience.maximumRangeBlocks(
                drone,
                DroneSignalProfiles.linkBundleFor(drone).control(),
                DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL));
    }

    /** Bearing from the drone toward the session origin, in Minecraft's yaw coordinates. */
    private int calculateHomeBearing(Player player, @Nullable LancetEntity drone) {
        if (!hasSessionAuthority(player) || drone == null || drone.m_213877_()) {
            return 0;
        }
        Vec3 origin = groundStationPos == null
                ? player.m_20182_()
                : Vec3.m_82512_(groundStationPos);
        double deltaX = origin.f_82479_ - drone.m_20185_();
        double deltaZ = origin.f_82481_ - drone.m_20189_();
        // When the drone is within 0.001 blocks horizontally of the origin, atan2 gives no
        // meaningful direction, so the current heading is reused and the home marker points
        // straight ahead.
        if (deltaX * deltaX + deltaZ * deltaZ < 1.0E-6) {
            return heading.m_6501_();
        }
        // atan2(deltaX, -deltaZ) puts an origin toward negative Z at 0 and one toward positive X
        // at 90, e.g. deltaX = 10 and deltaZ = 0 gives 90.
        int bearing = (int) Math.round(Math.toDegrees(Math.atan2(deltaX, -deltaZ)));
        return Math.floorMod(bearing, 360);
    }

    /** Only a live player, within 8 blocks of the ground station when there is one, holds this drone session. */
    public boolean hasSessionAuthority(Player player) {
        if (player == null || !player.m_6084_()) {
            return false;
        }
        if (groundStationPos == null) {
            return true;
        }
        // A station session fails outright if the player is in a different dimension from the one
        // recorded at open time.
        if (groundStationDimensionName == null
                || !groundStationDimensionName.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return false;
        }
        // If the station block at that position has been broken or replaced, authority is lost,
        // which zeroes the signal and makes the validity check close the menu.
        if (!player.m_9236_().m_8055_(groundStationPos).m_60713_(ModBlocks.GROUND_STATION.get())) {
            return false;
        }
        double dx = player.m_20185_() - (groundStationPos.m_123341_() + 0.5);
        double dy = player.m_20186_() - (groundStationPos.m_123342_() + 0.5);
        double dz = player.m_20189_() - (groundStationPos.m_123343_() + 0.5);
        // Measured from the block centre, and 64 is 8 squared.
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    /** Squared distance from the player, or the ground station's centre, to the drone; infinite without authority. */
    public double distanceFromSessionOriginSqr(Player player, LancetEntity drone) {
        if (!hasSessionAuthority(player) || drone == null || drone.m_213877_()
                || player.m_9236_() != drone.m_9236_()) {
            return Double.POSITIVE_INFINITY;
        }
        if (groundStationPos == null) {
            // Without a station the distance runs player to drone; with one it runs from the block
            // centre, so walking away from a station does not change range.
            return player.m_20280_(drone);
        }
        Vec3 origin = Vec3.m_82512_(groundStationPos);
        return origin.m_82557_(drone.m_20182_());
    }

    public boolean hasAuthoritativeControlSignal(Player player) {
        // Always false on the client because serverDrone is null there; button handling relies on
        // this to refuse commands that lack a live signal.
        return serverDrone != null && calculateSignal(player, serverDrone) > 0;
    }

    public boolean isGroundStationSession() {
        return groundStationPos != null;
    }

    @Nullable
    public BlockPos getGroundStationPos() {
        return groundStationPos;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Every command requires ownership and a signal above zero, so a drone beyond range or
        // whose route is disconnected ignores all buttons.
        if (serverDrone == null || !serverDrone.isOwnedBy(player)
                || !hasAuthoritativeControlSignal(player)) {
            return false;
        }
        if (id == BUTTON_LAUNCH_FROM_RAIL) {
            if (!(serverDrone.m_9236_() instanceof ServerLevel serverLevel)
                    || !serverDrone.isLaunchLocked()
                    || serverDrone.getLaunchRailPos() == null) {
                return false;
            }
            BlockPos railPos = serverDrone.getLaunchRailPos();
            return DroneLaunchRailSupport.tryLaunchLoadedDrone(
                    serverLevel,
                    railPos,
                    serverLevel.m_8055_(railPos),
                    player);
        }
        if (id == BUTTON_TOGGLE_ARMED) {
            // While the drone sits locked on a rail, the arm button triggers the rail launch
            // instead of toggling the armed state.
            if (serverDrone.isLaunchLocked() && serverDrone.m_9236_() instanceof ServerLevel serverLevel
                    && serverDrone.getLaunchRailPos() != null) {
                BlockPos railPos = serverDrone.getLaunchRailPos();
                return DroneLaunchRailSupport.tryLaunchLoadedDrone(
                        serverLevel,
                        railPos,
                        serverLevel.m_8055_(railPos),
                        player);
            }
            serverDrone.setArmed(!serverDrone.isArmed());
            return true;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no item slots, so shift-clicking never moves anything.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Client-side menus have no drone to check.
        return serverDrone == null || (!serverDrone.m_213877_()
                && serverDrone.isOwnedBy(player)
                && hasSessionAuthority(player));
    }

    public UUID getDroneUUID() {
        return droneUUID;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    @Nullable
    public LancetEntity getServerDrone() {
        return serverDrone;
    }

    public LancetFlightState getFlightState() {
        LancetFlightState[] values = LancetFlightState.values();
        // The raw ordinal is clamped into the enum's bounds, so a stale or out-of-range synced
        // value shows the first or last state instead of throwing.
        return values[Mth.m_14045_(state.m_6501_(), 0, values.length - 1)];
    }

    public boolean isArmed() {
        return armed.m_6501_() != 0;
    }

    public boolean isLaunchLocked() {
        return launchLocked.m_6501_() != 0;
    }

    public float getBatteryFraction() {
        return battery.m_6501_() / 1000.0f;
    }

    public float getHealthFraction() {
        return health.m_6501_() / 1000.0f;
    }

    public float getThrottleFraction() {
        return throttle.m_6501_() / 1000.0f;
    }

    public double getSpeedBlocksPerSecond() {
        return speed.m_6501_() / 100.0;
    }

    public double getAltitudeBlocks() {
        // Reassembles the two halves, e.g. high 1 and low 4514 give 70050, which is 700.5 blocks;
        // high -1 and low 59136 give -6400, which is -64.0.
        return ((altitudeHigh.m_6501_() << 16) | (altitude.m_6501_() & 0xFFFF)) / 100.0;
    }

    public int getSignalPercent() {
        return signal.m_6501_();
    }

    public float getMotorSpool() {
        return motor.m_6501_() / 1000.0f;
    }

    public LancetPayloadType getPayloadType() {
        LancetPayloadType[] values = LancetPayloadType.values();
        return values[Mth.m_14045_(payload.m_6501_(), 0, values.length - 1)];
    }

    /** Raw synced ordinal, not clamped to the payload enum. */
    public int getPayloadTypeOrdinal() {
        return payload.m_6501_();
    }

    public boolean hasPayload() {
        // Uses the clamped type, so an unknown ordinal is judged as the last enum constant.
        return getPayloadType().isExplosive();
    }

    public boolean isPayloadLive() {
        return payloadLive.m_6501_() != 0;
    }

    public boolean isTerminalAttack() {
        return terminalAttack.m_6501_() != 0;
    }

    public float getPitchDegrees() {
        return pitch.m_6501_() / 100.0f;
    }

    public float getRollDegrees() {
        return roll.m_6501_() / 100.0f;
    }

    public double getVerticalSpeedBlocksPerSecond() {
        return verticalSpeed.m_6501_() / 100.0;
    }

    public int getHeadingDegrees() {
        return Math.floorMod(heading.m_6501_(), 360);
    }

    public int getHomeBearingDegrees() {
        return Math.floorMod(homeBearing.m_6501_(), 360);
    }

    public int getHomeDistanceBlocks() {
        // Negative synced values are shown as zero.
        return Math.max(0, homeDistance.m_6501_());
    }
}
