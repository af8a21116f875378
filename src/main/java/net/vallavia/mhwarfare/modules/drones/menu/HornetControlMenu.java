/*
 * Backs the drone control screen: on the server it wraps a live HornetEntity, and on the client it
 * is rebuilt from the drone's UUID and dimension name read from the open packet, with no entity.
 * Telemetry travels through data slots whose suppliers read the drone on the server and whose
 * stored values are returned on the client, scaled to integers and decoded by the getters at the
 * end. Signal, home bearing and home distance are all measured from a session origin, which is the
 * player or an optional ground station block. hasSessionAuthority gates these measurements, the
 * button handler and the validity check.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetFlightState;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetPayloadType;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class HornetControlMenu extends AbstractContainerMenu {
    /**
     * Button ids received by the button handler below; the client screen sends these same numbers.
     */
    public static final int BUTTON_TOGGLE_ARMED = 0;
    public static final int BUTTON_DIRECT_RELEASE = 1;
    public static final int BUTTON_LAUNCH_FROM_RAIL = 2;

    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Non-null only on the server. Every data slot checks this to decide between the live value
     * and the last synced value.
     */
    @Nullable
    private final HornetEntity serverDrone;
    /**
     * When set, the session is tied to this block: the player must stay near it, and it replaces
     * the player as the origin for distance and bearing.
     */
    @Nullable
    private final net.minecraft.core.BlockPos groundStationPos;
    @Nullable
    private final String groundStationDimensionName;

    private final DataSlot state;
    private final DataSlot armed;
    private final DataSlot battery;
    private final DataSlot health;
    private final DataSlot throttle;
    private final DataSlot speed;
    private final DataSlot altitude;
    private final DataSlot altitudeHigh;
    private final DataSlot signal;
    private final DataSlot motor;
    private final DataSlot payload;
    private final DataSlot payloadLive;
    private final DataSlot launchLocked;
    private final DataSlot terminalAttack;
    private final DataSlot pitch;
    private final DataSlot roll;
    private final DataSlot verticalSpeed;
    private final DataSlot heading;
    private final DataSlot homeBearing;
    private final DataSlot homeDistance;

    /**
     * Client constructor: reads the UUID, then a string of at most 256 characters, so the server
     * must write them in that order. No drone or station is passed, so every slot returns synced
     * values and stillValid is always true here.
     */
    public HornetControlMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, null, buffer.m_130259_(), buffer.m_130136_(256), null);
    }

    public HornetControlMenu(int id, Inventory inventory, HornetEntity drone) {
        this(id, inventory, drone, null);
    }

    public HornetControlMenu(int id, Inventory inventory, HornetEntity drone, @Nullable net.minecraft.core.BlockPos groundStationPos) {
        this(id, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString(), groundStationPos);
    }

    private HornetControlMenu(
            int id,
            Inventory inventory,
            @Nullable HornetEntity drone,
            UUID uuid,
            String dimensionName,
            @Nullable net.minecraft.core.BlockPos groundStationPos
    ) {
        super(ModMenus.HORNET_CONTROL.get(), id);
        this.serverDrone = drone;
        // Only the server side opens a control session on the drone, for the player who owns the
        // inventory.
        if (drone != null) drone.beginControlSession(inventory.f_35978_);
        this.droneUUID = uuid;
        this.dimensionName = dimensionName;
        // Stored as an immutable copy, and the station's dimension is taken from the opening
        // player's current level.
        this.groundStationPos = groundStationPos == null ? null : groundStationPos.m_7949_();
        this.groundStationDimensionName = groundStationPos == null ? null : inventory.f_35978_.m_9236_().m_46472_().m_135782_().toString();
        // Each data() call registers a slot in call order, which fixes its sync index. Client and
        // server run this same constructor, so the indices line up; inserting a slot shifts every
        // later one. Fractions are scaled by 1000, e.g. battery 0.734 becomes 734.
        this.state = data(() -> drone == null ? 0 : drone.getFlightState().ordinal());
        this.armed = data(() -> drone != null && drone.isArmed() ? 1 : 0);
        this.battery = data(() -> drone == null ? 0 : Math.round(drone.getBatteryFraction() * 1000.0F));
        this.health = data(() -> drone == null ? 0 : Math.round(drone.getHealthFraction() * 1000.0F));
        this.throttle = data(() -> drone == null ? 0 : Math.round(drone.getThrottleInput() * 1000.0F));
        // Velocity is per tick, so ×20 gives blocks per second, then ×100 keeps two decimals: 0.5
        // blocks/tick gives 10 blocks/s, synced as 1000.
        this.speed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        // Altitude in hundredths is split into a low 16-bit half here and a high half in
        // altitudeHigh, because synced slot values are 16 bits wide. For y = 700.25: 70025 &
        // 0xFFFF = 4489, 70025 >> 16 = 1.
        this.altitude = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) & 0xFFFF);
        this.signal = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.motor = data(() -> drone == null ? 0 : Math.round(drone.getMotorSpool() * 1000.0F));
        this.payload = data(() -> drone == null ? 0 : drone.getPayloadType().ordinal());
        this.payloadLive = data(() -> drone != null && drone.isContactFuseLive() ? 1 : 0);
        this.launchLocked = data(() -> drone != null && drone.isLaunchLocked() ? 1 : 0);
        this.terminalAttack = data(() -> drone != null && drone.isTerminalAttack() ? 1 : 0);
        this.pitch = data(() -> drone == null ? 0 : Math.round(drone.m_146909_() * 100.0F));
        this.roll = data(() -> drone == null ? 0 : Math.round(drone.getRollDegrees() * 100.0F));
        this.verticalSpeed = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().f_82480_ * 20.0 * 100.0));
        // Shifts yaw by 180 so that 0 is north (negative z) and 90 is east, matching
        // calculateHomeBearing: yaw 0 (facing south) gives 180, and yaw -90 gives 90.
        this.heading = data(() -> drone == null ? 0 : Math.floorMod(Math.round(180.0F + drone.m_146908_()), 360));
        this.homeBearing = data(() -> drone == null ? 0 : calculateHomeBearing(inventory.f_35978_, drone));
        this.homeDistance = data(() -> drone == null ? 0 : calculateHomeDistance(inventory.f_35978_, drone));
        this.altitudeHigh = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) >> 16);
    }

    // Server side reads the live drone value; client side reads the last synced value.
    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int client;

            @Override
            public int m_6501_() {
                return HornetControlMenu.this.serverDrone == null ? this.client : supplier.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                this.client = value;
            }
        };
        this.m_38895_(slot);
        return slot;
    }

    /**
     * Returns 0–100. A bonded control link in the signal network wins when the player is its
     * source node. Otherwise the signal falls off with the square of the distance fraction: with a
     * range of 200 and a distance of 100, the fraction is 0.5, giving (1 − 0.25)·100 = 75. At or
     * beyond the range, the signal is 0.
     */
    private int calculateSignal(Player player, @Nullable HornetEntity drone) {
        if (!this.hasSessionAuthority(player) || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) return 0;
        if (player.m_20194_() != null) {
            net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink bonded = net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService.get(player.m_20194_())
                    .getDroneControlLink(drone.m_20148_())
                    .orElse(null);
            if (bonded != null && player.m_20148_().equals(bonded.sourceNodeId())) {
                return bonded.isConnected() ? net.minecraft.util.Mth.m_14045_((int) Math.round(bonded.strengthPercent()), 0, 100) : 0;
            }
        }
        double range = effectiveControlRange(drone);
        if (range <= 0.0) return 0;
        double distanceSq = this.distanceFromSessionOriginSqr(player, drone);
        // An infinite value means the session or dimension checks failed, so there is no signal.
        if (!Double.isFinite(distanceSq)) return 0;
        double distance = Math.sqrt(distanceSq);
        double fraction = Mth.m_14008_(distance / range, 0.0, 1.0);
        return Mth.m_14045_((int) Math.round((1.0 - fraction * fraction) * 100.0), 0, 100);
    }

    /**
     * Rounded blocks from the session origin, capped at the rounded-up control range, so a drone
     * past the range still reads as the range itself.
     */
    private int calculateHomeDistance(Player player, @Nullable HornetEntity drone) {
        if (drone == null) return 0;
        double distanceSq = this.distanceFromSessionOriginSqr(player, drone);
        if (!Double.isFinite(distanceSq)) return 0;
        return Mth.m_14045_((int) Math.round(Math.sqrt(distanceSq)), 0, (int) Math.ceil(effectiveControlRange(drone)));
    }

    /**
     * Combines the drone's direct control-role maximum with its control link profile through the
     * propagation model. Callers treat a result of 0 or less as no range.
     */
    private static double effectiveControlRange(HornetEntity drone) {
        if (drone == null) return 0.0;
        return net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalPropagationResilience.maximumRangeBlocks(
                drone,
                net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalProfiles.linkBundleFor(drone).control(),
                net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalRangePolicy.directMaximumBlocks(
                        drone,
                        net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRole.CONTROL
                )
        );
    }

    /**
     * Compass bearing from the drone to the origin, with 0 at north (−z) and 90 at east (+x). An
     * origin due north has dz < 0, so atan2(0, positive) gives 0. When the drone is within 0.001
     * blocks horizontally, the current heading is returned instead of an undefined angle.
     */
    private int calculateHomeBearing(Player player, @Nullable HornetEntity drone) {
        if (!this.hasSessionAuthority(player) || drone == null || drone.m_213877_()) return 0;
        Vec3 origin = this.groundStationPos == null
                ? player.m_20182_()
                : Vec3.m_82512_(this.groundStationPos);
        double dx = origin.f_82479_ - drone.m_20185_();
        double dz = origin.f_82481_ - drone.m_20189_();
        if (dx * dx + dz * dz < 1.0e-6) return this.heading.m_6501_();
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dz)));
        return Math.floorMod(degrees, 360);
    }

    /**
     * Without a ground station, any living player qualifies. With one, the player must be in the
     * recorded dimension, the block must still be a ground station, and the player must be within
     * 8 blocks of the block's centre (squared distance ≤ 64).
     */
    public boolean hasSessionAuthority(Player player) {
        if (player == null || !player.m_6084_()) return false;
        if (this.groundStationPos == null) return true;
        if (this.groundStationDimensionName == null
                || !this.groundStationDimensionName.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return false;
        }
        if (!player.m_9236_().m_8055_(this.groundStationPos).m_60713_(ModBlocks.GROUND_STATION.get())) return false;
        double dx = player.m_20185_() - (this.groundStationPos.m_123341_() + 0.5);
        double dy = player.m_20186_() - (this.groundStationPos.m_123342_() + 0.5);
        double dz = player.m_20189_() - (this.groundStationPos.m_123343_() + 0.5);
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    /**
     * Returns positive infinity for any failed check, which callers turn into 0. With a station,
     * the distance is measured from the block's centre rather than from the player.
     */
    public double distanceFromSessionOriginSqr(Player player, HornetEntity drone) {
        if (!this.hasSessionAuthority(player) || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) {
            return Double.POSITIVE_INFINITY;
        }
        if (this.groundStationPos == null) return player.m_20280_(drone);
        Vec3 origin = Vec3.m_82512_(this.groundStationPos);
        return origin.m_82557_(drone.m_20182_());
    }

    /**
     * Always false on the client, where no drone is held.
     */
    public boolean hasAuthoritativeControlSignal(Player player) {
        return this.serverDrone != null && this.calculateSignal(player, this.serverDrone) > 0;
    }

    public boolean isGroundStationSession() {
        return this.groundStationPos != null;
    }

    @Nullable
    public net.minecraft.core.BlockPos getGroundStationPos() {
        return this.groundStationPos;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (this.serverDrone == null || !this.serverDrone.isOwnedBy(player) || !this.hasAuthoritativeControlSignal(player)) return false;
        if (id == BUTTON_DIRECT_RELEASE) return this.serverDrone.releaseForFlight();
        if (id == BUTTON_LAUNCH_FROM_RAIL) {
            if (!(this.serverDrone.m_9236_() instanceof ServerLevel serverLevel)) return false;
            if (!this.serverDrone.isLaunchLocked() || this.serverDrone.getLaunchRailPos() == null) return false;
            net.minecraft.core.BlockPos railPos = this.serverDrone.getLaunchRailPos();
            return DroneLaunchRailSupport.tryLaunchLoadedDrone(
                    serverLevel,
                    railPos,
                    serverLevel.m_8055_(railPos),
                    player
            );
        }
        if (id == BUTTON_TOGGLE_ARMED) {
            // While the drone is locked to a rail, the arm button launches it instead of toggling
            // its armed state.
            if (this.serverDrone.isLaunchLocked() && this.serverDrone.m_9236_() instanceof ServerLevel serverLevel && this.serverDrone.getLaunchRailPos() != null) {
                net.minecraft.core.BlockPos railPos = this.serverDrone.getLaunchRailPos();
                return DroneLaunchRailSupport.tryLaunchLoadedDrone(
                        serverLevel,
                        railPos,
                        serverLevel.m_8055_(railPos),
                        player
                );
            }
            this.serverDrone.setArmed(!this.serverDrone.isArmed());
            return true;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.serverDrone == null || (!this.serverDrone.m_213877_() && this.serverDrone.isOwnedBy(player) && this.hasSessionAuthority(player));
    }

    public UUID getDroneUUID() {
        return this.droneUUID;
    }

    public String getDimensionName() {
        return this.dimensionName;
    }

    @Nullable
    public HornetEntity getServerDrone() {
        return this.serverDrone;
    }

    public HornetFlightState getFlightState() {
        // A synced ordinal outside the enum is clamped to the nearest end, so a stale or bad value
        // cannot index past the array.
        HornetFlightState[] states = HornetFlightState.values();
        return states[Mth.m_14045_(this.state.m_6501_(), 0, states.length - 1)];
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
        // Reverses the altitude split. The low half is masked so that a value arriving
        // sign-extended still combines: y = −64.5 gives high −1 and low 59086, and (−1 << 16) |
        // 59086 = −6450, which is −64.50.
        return ((this.altitudeHigh.m_6501_() << 16) | (this.altitude.m_6501_() & 0xFFFF)) / 100.0;
    }

    public int getSignalPercent() {
        return this.signal.m_6501_();
    }

    public float getMotorSpool() {
        return this.motor.m_6501_() / 1000.0F;
    }

    public HornetPayloadType getPayloadType() {
        HornetPayloadType[] payloads = HornetPayloadType.values();
        return payloads[Mth.m_14045_(this.payload.m_6501_(), 0, payloads.length - 1)];
    }

    public int getPayloadTypeOrdinal() {
        return this.payload.m_6501_();
    }

    /**
     * True only for payload types that report themselves as explosive, not for every non-empty
     * payload.
     */
    public boolean hasPayload() {
        return this.getPayloadType().isExplosive();
    }

    public boolean isPayloadLive() {
        return this.payloadLive.m_6501_() != 0;
    }

    public boolean isLaunchLocked() {
        return this.launchLocked.m_6501_() != 0;
    }

    public boolean isTerminalAttack() {
        return this.terminalAttack.m_6501_() != 0;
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
        // Renormalised to 0–359 in case the synced value arrives outside that range.
        return Math.floorMod(this.heading.m_6501_(), 360);
    }

    public int getHomeBearingDegrees() {
        return Math.floorMod(this.homeBearing.m_6501_(), 360);
    }

    public int getHomeDistanceBlocks() {
        return Math.max(0, this.homeDistance.m_6501_());
    }
}
