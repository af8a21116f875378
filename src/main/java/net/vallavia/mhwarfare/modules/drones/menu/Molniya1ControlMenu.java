/*
 * Drone control screen state, built two ways. Built with a Molniya1Entity, each of its 19
 * DataSlots reads a live value from the drone as an integer. Built from a buffer, it holds only
 * the drone UUID and dimension name, and its getters decode the last synced values. Session
 * authority depends on whether a ground station position was given. Without one, the player is the
 * origin. With one, the player must stay within 8 blocks of a GROUND_STATION block in the same
 * dimension. Signal, home bearing and home distance are measured from that origin. The two button
 * ids toggle arming or launch from a rail, each gated on ownership and a live signal.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1FlightState;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1PayloadType;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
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

public final class Molniya1ControlMenu extends AbstractContainerMenu {
    public static final int BUTTON_TOGGLE_ARMED = 0;
    public static final int BUTTON_LAUNCH_FROM_RAIL = 1;

    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Null in the buffer-built menu. Whether it is set decides if each DataSlot reads its supplier
     * or its stored value, and every button press is refused without it.
     */
    @Nullable
    private final Molniya1Entity serverDrone;
    @Nullable
    private final BlockPos groundStationPos;
    @Nullable
    private final String groundStationDimensionName;

    /**
     * Synced integers use fixed-point encodings: fractions in thousandths, speeds, pitch and roll
     * in hundredths, altitude in tenths, enums as ordinals, flags as 0 or 1, and heading and home
     * bearing as whole degrees.
     */
    private final DataSlot state;
    private final DataSlot armed;
    private final DataSlot battery;
    private final DataSlot health;
    private final DataSlot throttle;
    private final DataSlot speed;
    private final DataSlot altitude;
    private final DataSlot signal;
    private final DataSlot motor;
    private final DataSlot payload;
    private final DataSlot payloadLive;
    private final DataSlot nightVisionUpgrade;
    private final DataSlot launchLocked;
    private final DataSlot pitch;
    private final DataSlot roll;
    private final DataSlot verticalSpeed;
    private final DataSlot heading;
    private final DataSlot homeBearing;
    private final DataSlot homeDistance;

    public Molniya1ControlMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the drone UUID and then a string limited to 256, so the writer must send them in
        // that order. No drone and no ground station are kept, so every value comes from syncing.
        this(id, inventory, null, buffer.m_130259_(), buffer.m_130136_(256), null);
    }

    public Molniya1ControlMenu(int id, Inventory inventory, Molniya1Entity drone) {
        this(id, inventory, drone, null);
    }

    public Molniya1ControlMenu(int id, Inventory inventory, Molniya1Entity drone, @Nullable BlockPos groundStationPos) {
        this(id, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString(), groundStationPos);
    }

    private Molniya1ControlMenu(
            int id,
            Inventory inventory,
            @Nullable Molniya1Entity drone,
            UUID uuid,
            String dimensionName,
            @Nullable BlockPos groundStationPos
    ) {
        super((MenuType) ModMenus.MOLNIYA_1_CONTROL.get(), id);

        this.serverDrone = drone;
        if (drone != null) {
            // The control session starts on the drone as soon as a menu is built with it, for the
            // player owning the inventory.
            drone.beginControlSession(inventory.f_35978_);
        }

        this.droneUUID = uuid;
        this.dimensionName = dimensionName;
        // The position passes through m_7949_ before it is stored. The station's dimension is
        // taken from the player's current level when the menu is built, and it is not checked
        // against the block.
        this.groundStationPos = groundStationPos == null ? null : groundStationPos.m_7949_();
        this.groundStationDimensionName = groundStationPos == null
                ? null
                : inventory.f_35978_.m_9236_().m_46472_().m_135782_().toString();

        // Registration order fixes slot order. Both constructors register the same 19 slots in the
        // same sequence, so adding, removing or reordering one changes the mapping on both sides.
        this.state = data(() -> drone == null ? 0 : drone.getFlightState().ordinal());
        this.armed = data(() -> drone != null && drone.isArmed() ? 1 : 0);
        this.battery = data(() -> drone == null ? 0 : Math.round(drone.getBatteryFraction() * 1000.0F));
        this.health = data(() -> drone == null ? 0 : Math.round(drone.getHealthFraction() * 1000.0F));
        this.throttle = data(() -> drone == null ? 0 : Math.round(drone.getThrottleInput() * 1000.0F));
        // Velocity length per tick times 20 gives blocks per second, stored in hundredths. For
        // example, 0.5 per tick becomes 1000 and reads back as 10.0.
        this.speed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        // Y in tenths, so 64.2 is sent as 642. Synced values are 16-bit, so tenths keep the range
        // within -3276.8 to 3276.7.
        this.altitude = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 10.0));
        this.signal = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.motor = data(() -> drone == null ? 0 : Math.round(drone.getMotorSpool() * 1000.0F));
        this.payload = data(() -> drone == null ? 0 : drone.getPayloadType().ordinal());
        this.payloadLive = data(() -> drone != null && drone.isContactFuseLive() ? 1 : 0);
        this.nightVisionUpgrade = data(() -> drone != null && Molniya1Data.hasNightVisionUpgrade(drone.getFrameStack()) ? 1 : 0);
        this.launchLocked = data(() -> drone != null && drone.isLaunchLocked() ? 1 : 0);
        this.pitch = data(() -> drone == null ? 0 : Math.round(drone.m_146909_() * 100.0F));
        this.roll = data(() -> drone == null ? 0 : Math.round(drone.getRollDegrees() * 100.0F));
        this.verticalSpeed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().f_82480_ * 20.0 * 100.0));
        // Yaw is shifted by 180 and wrapped into 0 to 359. For example, yaw 90 gives 270 and yaw
        // -170 gives 10.
        this.heading = data(() -> drone == null ? 0 : Math.floorMod(Math.round(180.0F + drone.m_146908_()), 360));
        this.homeBearing = data(() -> drone == null ? 0 : calculateHomeBearing(inventory.f_35978_, drone));
        this.homeDistance = data(() -> drone == null ? 0 : calculateHomeDistance(inventory.f_35978_, drone));
    }

    // On the server the value comes from the supplier; on the client it holds the last synced value
    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int client;

            @Override
            public int m_6501_() {
                return serverDrone == null ? this.client : supplier.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                this.client = value;
            }
        };
        // m_38895_ adds the slot to this menu. client only holds what m_6422_ last stored.
        m_38895_(slot);
        return slot;
    }

    private int calculateSignal(Player player, @Nullable Molniya1Entity drone) {
        // Returns 0 without session authority, with a null or removed drone, or when the player
        // and drone are in different levels.
        if (!this.hasSessionAuthority(player) || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) {
            return 0;
        }

        if (player.m_20194_() != null) {
            SignalLink link = SignalNetworkService.get(player.m_20194_())
                    .getDroneControlLink(drone.m_20148_())
                    .orElse(null);
            // A signal network link for this drone whose source is this player takes precedence:
            // its strength is clamped to 0 to 100 while connected, and is 0 otherwise.
            if (link != null && player.m_20148_().equals(link.sourceNodeId())) {
                return link.isConnected() ? Mth.m_14045_((int) Math.round(link.strengthPercent()), 0, 100) : 0;
            }
        }

        double maximumDistance = 25000.0;
        if (maximumDistance <= 0.0) {
            return 0;
        }

        double distanceSqr = this.distanceFromSessionOriginSqr(player, drone);
        if (!Double.isFinite(distanceSqr)) {
            return 0;
        }
        // Falloff over 25000 blocks from the session origin: 100 times one minus the squared
        // distance fraction. For example, 12500 blocks gives 75, and 25000 or more gives 0.
        double normalized = Mth.m_14008_(Math.sqrt(distanceSqr) / maximumDistance, 0.0, 1.0);
        return Mth.m_14045_((int) Math.round((1.0 - normalized * normalized) * 100.0), 0, 100);
    }

    private int calculateHomeDistance(Player player, @Nullable Molniya1Entity drone) {
        if (drone == null) {
            return 0;
        }
        // An infinite distance means the session was refused, and that also yields 0.
        double distanceSqr = this.distanceFromSessionOriginSqr(player, drone);
        if (!Double.isFinite(distanceSqr)) {
            return 0;
        }
        // Straight-line distance rounded to whole blocks, clamped to 0 to 25000.
        return Mth.m_14045_((int) Math.round(Math.sqrt(distanceSqr)), 0, (int) Math.ceil(25000.0));
    }

    private int calculateHomeBearing(Player player, @Nullable Molniya1Entity drone) {
        if (!this.hasSessionAuthority(player) || drone == null || drone.m_213877_()) {
            return 0;
        }

        // The origin is the player's position, or the centre of the ground station block. The
        // bearing points from the drone towards the origin. For example, dx=10 and dz=0 gives
        // atan2(10, 0) = 90, and dx=0 and dz=-10 gives 0.
        Vec3 origin = this.groundStationPos == null ? player.m_20182_() : Vec3.m_82512_(this.groundStationPos);
        double dx = origin.f_82479_ - drone.m_20185_();
        double dz = origin.f_82481_ - drone.m_20189_();
        // When the origin is within about 0.001 blocks horizontally the direction is undefined, so
        // the current heading value is reused instead.
        if (dx * dx + dz * dz < 1.0E-6) {
            return this.heading.m_6501_();
        }
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dz)));
        return Math.floorMod(degrees, 360);
    }

    /**
     * A null player, or one for which m_6084_ is false, has no authority. Without a station, any
     * other player has it. With one, the player must be in the recorded dimension, the block there
     * must still be GROUND_STATION, and the player must be within 8 blocks (squared 64) of the
     * block centre.
     */
    public boolean hasSessionAuthority(Player player) {
        if (player == null || !player.m_6084_()) {
            return false;
        }
        if (this.groundStationPos == null) {
            return true;
        }
        if (this.groundStationDimensionName == null
                || !this.groundStationDimensionName.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return false;
        }
        if (!player.m_9236_().m_8055_(this.groundStationPos).m_60713_(ModBlocks.GROUND_STATION.get())) {
            return false;
        }
        double dx = player.m_20185_() - (this.groundStationPos.m_123341_() + 0.5);
        double dy = player.m_20186_() - (this.groundStationPos.m_123342_() + 0.5);
        double dz = player.m_20189_() - (this.groundStationPos.m_123343_() + 0.5);
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    /**
     * Returns positive infinity for an invalid session so callers can test it with
     * Double.isFinite. Otherwise it returns the squared distance to the player, or to the station
     * centre.
     */
    public double distanceFromSessionOriginSqr(Player player, Molniya1Entity drone) {
        if (!this.hasSessionAuthority(player) || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) {
            return Double.POSITIVE_INFINITY;
        }
        if (this.groundStationPos == null) {
            return player.m_20280_(drone);
        }

        Vec3 origin = Vec3.m_82512_(this.groundStationPos);
        return origin.m_82557_(drone.m_20182_());
    }

    public boolean hasAuthoritativeControlSignal(Player player) {
        // False in the buffer-built menu. Otherwise true only while the computed signal is above
        // zero.
        return this.serverDrone != null && this.calculateSignal(player, this.serverDrone) > 0;
    }

    public boolean isGroundStationSession() {
        return this.groundStationPos != null;
    }

    @Nullable
    public BlockPos getGroundStationPos() {
        return this.groundStationPos;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Every button is refused without a held drone, ownership by the player, and a signal
        // above zero.
        if (this.serverDrone == null || !this.serverDrone.isOwnedBy(player) || !this.hasAuthoritativeControlSignal(player)) {
            return false;
        }

        if (id == BUTTON_LAUNCH_FROM_RAIL) {
            // Launch needs a server level, a launch lock and a rail position; the outcome is
            // decided by DroneLaunchRailSupport.
            if (!(this.serverDrone.m_9236_() instanceof ServerLevel serverLevel)
                    || !this.serverDrone.isLaunchLocked()
                    || this.serverDrone.getLaunchRailPos() == null) {
                return false;
            }
            BlockPos railPos = this.serverDrone.getLaunchRailPos();
            return DroneLaunchRailSupport.tryLaunchLoadedDrone(serverLevel, railPos, serverLevel.m_8055_(railPos), player);
        }

        if (id == BUTTON_TOGGLE_ARMED) {
            // While locked on a rail, the arm button launches instead of toggling. Otherwise
            // arming flips and the press counts as handled.
            if (this.serverDrone.isLaunchLocked()
                    && this.serverDrone.m_9236_() instanceof ServerLevel serverLevel
                    && this.serverDrone.getLaunchRailPos() != null) {
                BlockPos railPos = this.serverDrone.getLaunchRailPos();
                return DroneLaunchRailSupport.tryLaunchLoadedDrone(serverLevel, railPos, serverLevel.m_8055_(railPos), player);
            }

            this.serverDrone.setArmed(!this.serverDrone.isArmed());
            return true;
        }

        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no item slots, so shift-moves always return the empty stack.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The buffer-built menu never invalidates itself. With a drone, the menu stays valid only
        // while the drone is not removed, is owned by the player, and authority holds, so leaving
        // station range ends it.
        return this.serverDrone == null
                || !this.serverDrone.m_213877_() && this.serverDrone.isOwnedBy(player) && this.hasSessionAuthority(player);
    }

    public UUID getDroneUUID() {
        return this.droneUUID;
    }

    public String getDimensionName() {
        return this.dimensionName;
    }

    @Nullable
    public Molniya1Entity getServerDrone() {
        return this.serverDrone;
    }

    public Molniya1FlightState getFlightState() {
        Molniya1FlightState[] values = Molniya1FlightState.values();
        // The synced ordinal is clamped into the enum range, so a stray value maps to the first or
        // last state instead of indexing out of bounds.
        return values[Mth.m_14045_(state.m_6501_(), 0, values.length - 1)];
    }

    public boolean isArmed() {
        return this.armed.m_6501_() != 0;
    }

    public float getBatteryFraction() {
        return this.battery.m_6501_() / 1000.0F;
    }

    public float getHealthFraction() {
        return this.health.m_6501_() / 1000.0F;
    }

    public float getThrottleFraction() {
        return this.throttle.m_6501_() / 1000.0F;
    }

    public double getSpeedBlocksPerSecond() {
        return this.speed.m_6501_() / 100.0;
    }

    public double getAltitudeBlocks() {
        return this.altitude.m_6501_() / 10.0;
    }

    public int getSignalPercent() {
        return this.signal.m_6501_();
    }

    public float getMotorSpool() {
        return this.motor.m_6501_() / 1000.0F;
    }

    public Molniya1PayloadType getPayloadType() {
        Molniya1PayloadType[] values = Molniya1PayloadType.values();
        return values[Mth.m_14045_(payload.m_6501_(), 0, values.length - 1)];
    }

    public int getPayloadTypeOrdinal() {
        // Raw synced ordinal, not clamped the way getPayloadType clamps it.
        return payload.m_6501_();
    }

    public boolean hasPayload() {
        // True only for payload types that report themselves as explosive.
        return getPayloadType().isExplosive();
    }

    public boolean isPayloadLive() {
        return payloadLive.m_6501_() != 0;
    }

    public boolean hasNightVisionUpgrade() {
        return nightVisionUpgrade.m_6501_() != 0;
    }

    public boolean isLaunchLocked() {
        return launchLocked.m_6501_() != 0;
    }

    public float getPitchDegrees() {
        return this.pitch.m_6501_() / 100.0F;
    }

    public float getRollDegrees() {
        return this.roll.m_6501_() / 100.0F;
    }

    public double getVerticalSpeedBlocksPerSecond() {
        return this.verticalSpeed.m_6501_() / 100.0;
    }

    public int getHeadingDegrees() {
        // Wrapped again into 0 to 359, though the server side already sends wrapped values.
        return Math.floorMod(this.heading.m_6501_(), 360);
    }

    public int getHomeBearingDegrees() {
        return Math.floorMod(this.homeBearing.m_6501_(), 360);
    }

    public int getHomeDistanceBlocks() {
        // Negative synced values are reported as 0.
        return Math.max(0, this.homeDistance.m_6501_());
    }
}
