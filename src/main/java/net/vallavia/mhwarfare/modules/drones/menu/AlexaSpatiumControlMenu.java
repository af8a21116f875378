/*
 * Links one player's screen to one drone, on both sides of the connection. On the server it is
 * built with the drone entity, and each data slot reads a live value from that drone whenever it
 * is queried. On the client it is built from the buffer with no drone, so each slot only holds the
 * last value it was sent. Button ids arrive at the button handler, which checks ownership and
 * control signal before it asks the catapult support or the drone to act. After each sync pass,
 * the server also sends the drone's collected targets to the player, at most once every four game
 * ticks.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumTargetingSystem;
import net.vallavia.mhwarfare.modules.drones.block.JetInterceptorCatapultBlock;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultSupport;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class AlexaSpatiumControlMenu extends AbstractContainerMenu {
    /** Starts pre-spool, or the single shared off command while the turbine is active/spinning. */
    public static final int BUTTON_ENGINE_TOGGLE = 0;
    /**
     * Alias of id 0: the same button stops the engine or pre-spools it, depending on
     * isEngineActiveOrSpinning.
     */
    public static final int BUTTON_PRE_SPOOL = BUTTON_ENGINE_TOGGLE;
    public static final int BUTTON_RELEASE = 1;
    public static final int BUTTON_AIR_DETONATE = 2;

    private final Inventory inventory;
    private final UUID droneUUID;
    private final String dimensionName;
    @Nullable private final AlexaSpatiumEntity serverDrone;
    /**
     * Long.MIN_VALUE means no target packet has been sent yet, so the first sync pass with signal
     * always sends one.
     */
    private long lastTargetSyncGameTime = Long.MIN_VALUE;

    /**
     * Fractions are stored as thousandths and angles as hundredths, so each value travels as an
     * integer and the getters divide it back.
     */
    private final DataSlot enginePhase;
    private final DataSlot spool;
    private final DataSlot exhaustHeat;
    private final DataSlot throttle;
    private final DataSlot fuel;
    private final DataSlot speedKmh;
    private final DataSlot coordinateXLow;
    private final DataSlot coordinateXHigh;
    private final DataSlot altitude;
    private final DataSlot coordinateZLow;
    private final DataSlot coordinateZHigh;
    private final DataSlot verticalSpeedKmh;
    private final DataSlot pitchHundredths;
    private final DataSlot rollHundredths;
    private final DataSlot heading;
    private final DataSlot signal;
    private final DataSlot flightReleased;
    private final DataSlot catapultLocked;

    /**
     * Client side: the buffer must hold the drone UUID followed by the dimension string, at most
     * 256 characters. The drone stays null, so every slot shows only the values it receives.
     */
    public AlexaSpatiumControlMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, null, buffer.m_130259_(), buffer.m_130136_(256));
    }

    public AlexaSpatiumControlMenu(int id, Inventory inventory, AlexaSpatiumEntity drone) {
        // Server side: the dimension name is taken from the drone's current level key, and
        // hasSessionAuthority later compares against it.
        this(id, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString());
    }

    private AlexaSpatiumControlMenu(int id, Inventory inventory, @Nullable AlexaSpatiumEntity drone,
                                    UUID uuid, String dimensionName) {
        super(ModMenus.ALEXA_SPATIUM_CONTROL.get(), id);
        this.inventory = inventory;
        this.serverDrone = drone;
        this.droneUUID = uuid;
        this.dimensionName = dimensionName;
        // Both sides run this same constructor, so the slots are registered in the same order and
        // their indices match. On the client these suppliers are never read.
        this.enginePhase = data(() -> drone == null ? 0 : drone.getJetEnginePhase().networkId());
        this.spool = data(() -> drone == null ? 0 : Math.round(drone.getEngineSpool() * 1000F));
        this.exhaustHeat = data(() -> drone == null ? 0 : Math.round(drone.getExhaustHeat() * 1000F));
        this.throttle = data(() -> drone == null ? 0 : Math.round(drone.getThrottleInput() * 1000F));
        this.fuel = data(() -> drone == null ? 0 : Math.round(drone.getFuelFraction() * 1000F));
        // Velocity is measured per tick. At 20 ticks per second and 3.6 km/h per m/s, the factor
        // is 72, so 0.5 blocks per tick becomes 36 km/h.
        this.speedKmh = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 72D));
        this.coordinateXLow = data(() -> coordinateLow(drone == null ? 0 : Mth.m_14107_(drone.m_20185_())));
        this.coordinateXHigh = data(() -> coordinateHigh(drone == null ? 0 : Mth.m_14107_(drone.m_20185_())));
        this.altitude = data(() -> drone == null ? 0 : Mth.m_14107_(drone.m_20186_()));
        this.coordinateZLow = data(() -> coordinateLow(drone == null ? 0 : Mth.m_14107_(drone.m_20189_())));
        this.coordinateZHigh = data(() -> coordinateHigh(drone == null ? 0 : Mth.m_14107_(drone.m_20189_())));
        this.verticalSpeedKmh = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().f_82480_ * 72D));
        this.pitchHundredths = data(() -> drone == null ? 0 : Math.round(drone.m_146909_() * 100F));
        this.rollHundredths = data(() -> drone == null ? 0 : Math.round(drone.getRollDegrees() * 100F));
        // Yaw is shifted by 180 and wrapped into 0..359. For example, yaw -90 gives 90 and yaw 190
        // gives 370, which wraps to 10.
        this.heading = data(() -> drone == null ? 0 : Math.floorMod(Math.round(180F + drone.m_146908_()), 360));
        // Signal is measured for the player who owns this inventory, not for whoever clicks.
        this.signal = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.flightReleased = data(() -> drone != null && drone.isFlightReleased() ? 1 : 0);
        this.catapultLocked = data(() -> drone != null && drone.isJetCatapultLocked() ? 1 : 0);
    }

    // Coordinates are split into 16-bit halves so each fits in a synced data slot.
    private static int coordinateLow(int value) {
        return value & 0xFFFF;
    }

    private static int coordinateHigh(int value) {
        // The arithmetic shift keeps the sign. For x = -5 (0xFFFFFFFB), low is 0xFFFB and high is
        // -1.
        return value >> 16;
    }

    private static int combineCoordinate(int low, int high) {
        // Rebuilds the value from the two halves. With the example above, -1 << 16 is 0xFFFF0000,
        // and OR with 0xFFFB gives 0xFFFFFFFB, which is -5 again.
        return high << 16 | low & 0xFFFF;
    }

    /**
     * Registers the slot with the menu as soon as it is created. The server version returns the
     * supplier's live value; the client version returns whatever was last stored through the
     * setter.
     */
    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int client;

            @Override
            public int m_6501_() {
                return serverDrone == null ? client : supplier.getAsInt();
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
     * Returns a value from 0 to 100. If the signal network has a control link for this drone whose
     * source is this player, the link decides the value: its strength when connected, otherwise 0.
     * Failing that, signal falls off with the square of the distance ratio. At 50 blocks with a
     * range of 100, the ratio is 0.5, giving 1 - 0.25 = 75%. At or beyond the range it is 0.
     */
    private int calculateSignal(Player player, @Nullable AlexaSpatiumEntity drone) {
        if (!hasSessionAuthority(player) || drone == null) {
            return 0;
        }
        if (player.m_20194_() != null) {
            SignalLink link = SignalNetworkService.get(player.m_20194_())
                    .getDroneControlLink(drone.m_20148_()).orElse(null);
            if (link != null && player.m_20148_().equals(link.sourceNodeId())) {
                return link.isConnected() ? Mth.m_14045_((int) Math.round(link.strengthPercent()), 0, 100) : 0;
            }
        }
        double maximumRange = effectiveControlRange(drone);
        if (maximumRange <= 0.0D) {
            return 0;
        }
        double distanceSquared = distanceFromSessionOriginSqr(player, drone);
        // An infinite distance means there is no valid session distance, so the result is 0.
        if (!Double.isFinite(distanceSquared)) {
            return 0;
        }
        double normalized = Mth.m_14008_(Math.sqrt(distanceSquared) / maximumRange, 0.0D, 1.0D);
        return Mth.m_14045_((int) Math.round((1.0D - normalized * normalized) * 100.0D), 0, 100);
    }

    /**
     * The range comes from the drone's control link profile combined with the direct maximum for
     * the CONTROL role. Zero or less means no fallback signal.
     */
    private static double effectiveControlRange(AlexaSpatiumEntity drone) {
        return SignalPropagationResilience.maximumRangeBlocks(drone,
                DroneSignalProfiles.linkBundleFor(drone).control(),
                DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL));
    }

    /**
     * Always false on the client, where serverDrone is null. If the drone is removed, changes
     * level, leaves the dimension captured at open, or stops being owned by the player, authority
     * is lost.
     */
    public boolean hasSessionAuthority(Player player) {
        return player != null && player.m_6084_() && serverDrone != null && !serverDrone.m_213877_()
                && serverDrone.m_9236_() == player.m_9236_()
                && dimensionName.equals(serverDrone.m_9236_().m_46472_().m_135782_().toString())
                && serverDrone.isOwnedBy(player);
    }

    public double distanceFromSessionOriginSqr(Player player, AlexaSpatiumEntity drone) {
        // Positive infinity stands for no valid distance, and calculateSignal turns that into 0
        // signal.
        return hasSessionAuthority(player) && drone != null && !drone.m_213877_()
                && player.m_9236_() == drone.m_9236_()
                ? player.m_20280_(drone) : Double.POSITIVE_INFINITY;
    }

    public boolean hasAuthoritativeControlSignal(Player player) {
        return hasSessionAuthority(player) && calculateSignal(player, serverDrone) > 0;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // On the server, getSignalPercent reads the signal slot's supplier, so this is a freshly
        // computed signal rather than a cached one.
        if (serverDrone != null && getSignalPercent() > 0
                && inventory.f_35978_ instanceof ServerPlayer player) {
            long gameTime = serverDrone.m_9236_().m_46467_();
            // Throttles target packets. If the last send was at tick 100, ticks 101 to 103 return
            // early and tick 104 sends.
            if (lastTargetSyncGameTime != Long.MIN_VALUE
                    && gameTime - lastTargetSyncGameTime < 4L) {
                return;
            }
            lastTargetSyncGameTime = gameTime;
            ModNetworking.sendToPlayer(player, new P1SunTargetsS2CPacket(
                    serverDrone.m_20148_(), AlexaSpatiumTargetingSystem.collect(
                    player, serverDrone)));
        }
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // A click is rejected unless the player owns the session and currently has a signal above
        // zero.
        if (!hasSessionAuthority(player) || serverDrone == null
                || !hasAuthoritativeControlSignal(player)) {
            return false;
        }
        // Air detonation is handled before the catapult checks, so it works even when the drone is
        // not locked to a catapult.
        if (id == BUTTON_AIR_DETONATE) {
            return serverDrone.requestRemoteAirDetonation(player);
        }

        // Engine and release commands only go through while the drone is locked to a catapult in a
        // server level.
        if (!serverDrone.isJetCatapultLocked()
                || !(serverDrone.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        BlockPos launcherPos = serverDrone.getJetCatapultPos();
        // The launcher position must be set and must pass the level's position check before any
        // catapult request is made.
        if (launcherPos == null || !serverLevel.m_46805_(launcherPos)) {
            return false;
        }
        if (id == BUTTON_ENGINE_TOGGLE) {
            return isEngineActiveOrSpinning(serverDrone)
                    ? JetInterceptorCatapultSupport.requestEngineStop(
                    serverLevel, launcherPos, player)
                    : JetInterceptorCatapultSupport.requestEnginePreSpool(
                    serverLevel, launcherPos, player);
        }
        if (id == BUTTON_RELEASE) {
            // Reads the block again, so a release only happens if a catapult block still stands at
            // the locked position.
            return serverLevel.m_8055_(launcherPos).m_60734_()
                    instanceof JetInterceptorCatapultBlock
                    && JetInterceptorCatapultSupport.requestRelease(
                    serverLevel, launcherPos, serverLevel.m_8055_(launcherPos),
                    player);
        }
        return false;
    }

    /**
     * The 0.03 spool threshold keeps a turbine that is still winding down counted as spinning. At
     * spool 0.05 after shutdown, the toggle sends stop rather than pre-spool.
     */
    private static boolean isEngineActiveOrSpinning(AlexaSpatiumEntity drone) {
        JetUavEnginePhase phase = drone.getJetEnginePhase();
        return phase == JetUavEnginePhase.STARTING || phase == JetUavEnginePhase.RUNNING
                || drone.getEngineSpool() > 0.03F;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // On close, only the owner's session clears the drone's inputs, so held controls do not
        // keep acting.
        if (serverDrone != null && !serverDrone.m_213877_() && serverDrone.isOwnedBy(player)) {
            serverDrone.clearControlInputs();
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no item slots, so moving a stack always yields the empty stack.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client copy is always valid. The server copy stays open only while session authority
        // holds.
        return serverDrone == null || hasSessionAuthority(player);
    }

    public UUID getDroneUUID() {
        return droneUUID;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    @Nullable
    public AlexaSpatiumEntity getServerDrone() {
        return serverDrone;
    }

    public JetUavEnginePhase getEnginePhase() {
        return JetUavEnginePhase.fromNetworkId(enginePhase.m_6501_());
    }

    public float getEngineSpool() {
        // Thousandths are turned back into a 0..1 fraction, so 734 becomes 0.734, and values
        // outside the range are clamped.
        return Mth.m_14036_(spool.m_6501_() / 1000F, 0F, 1F);
    }

    public float getExhaustHeat() {
        return Mth.m_14036_(exhaustHeat.m_6501_() / 1000F, 0F, 1F);
    }

    public float getThrottleFraction() {
        return Mth.m_14036_(throttle.m_6501_() / 1000F, 0F, 1F);
    }

    public float getFuelFraction() {
        return Mth.m_14036_(fuel.m_6501_() / 1000F, 0F, 1F);
    }

    public int getSpeedKmh() {
        // Speed is the length of the velocity, so it is never negative; the max guards the
        // received value anyway.
        return Math.max(0, speedKmh.m_6501_());
    }

    public int getCoordinateX() {
        return combineCoordinate(coordinateXLow.m_6501_(), coordinateXHigh.m_6501_());
    }

    public int getAltitudeMeters() {
        return altitude.m_6501_();
    }

    public int getCoordinateZ() {
        return combineCoordinate(coordinateZLow.m_6501_(), coordinateZHigh.m_6501_());
    }

    public int getVerticalSpeedKmh() {
        return verticalSpeedKmh.m_6501_();
    }

    public float getPitchDegrees() {
        return pitchHundredths.m_6501_() / 100F;
    }

    public float getRollDegrees() {
        return rollHundredths.m_6501_() / 100F;
    }

    public int getHeadingDegrees() {
        // Wrapped again so that a received value is always in 0..359.
        return Math.floorMod(heading.m_6501_(), 360);
    }

    public int getSignalPercent() {
        return Mth.m_14045_(signal.m_6501_(), 0, 100);
    }

    public boolean isFlightReleased() {
        return flightReleased.m_6501_() != 0;
    }

    public boolean isCatapultLocked() {
        return catapultLocked.m_6501_() != 0;
    }
}
