/*
 * Exposes a drone's live telemetry and one arming control to a player through a container menu
 * that has no item slots. The server builds it around the drone entity, and the client builds it
 * from a UUID and a dimension string read from the opening buffer. Both sides run the same private
 * constructor, which registers twenty-five data slots in a fixed order, so slot positions match on
 * each side. On the server each slot reads the drone through a supplier, scaling fractions to
 * permille or hundredths; the client getters divide those integers back into fractions, blocks or
 * enum constants.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsFlightState;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsWarheadType;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class WildHornetsControlMenu extends AbstractContainerMenu {
    public static final int BUTTON_TOGGLE_ARMED = 0;

    /**
     * The UUID and dimension come from the buffer on the client, so they exist even though the
     * client never holds the entity.
     */
    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Non-null only on the server. Every slot and check uses this to tell which side it is running
     * on.
     */
    @Nullable private final WildHornetsEntity serverDrone;

    private final DataSlot flightState;
    private final DataSlot armed;
    private final DataSlot batteryPermille;
    private final DataSlot healthPermille;
    private final DataSlot throttlePermille;
    private final DataSlot speedHundredths;
    private final DataSlot altitudeHundredths;
    private final DataSlot altitudeHighBits;
    private final DataSlot signalPercent;
    private final DataSlot motorFlPermille;
    private final DataSlot motorFrPermille;
    private final DataSlot motorRlPermille;
    private final DataSlot motorRrPermille;
    private final DataSlot voltageHundredths;
    private final DataSlot currentHundredths;
    private final DataSlot consumedMah;
    private final DataSlot cameraModule;
    private final DataSlot nightVisionUpgrade;
    private final DataSlot warheadType;
    private final DataSlot batteryFire;
    private final DataSlot fiberMode;
    private final DataSlot fiberRemaining;
    private final DataSlot fiberTension;
    private final DataSlot fiberBroken;
    private final DataSlot fiberLinked;

    public WildHornetsControlMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads a UUID and then a string of at most 256 characters, so the server must write the
        // opening buffer in that same order.
        this(containerId, inventory, null, buffer.m_130259_(), buffer.m_130136_(256));
    }

    public WildHornetsControlMenu(int containerId, Inventory inventory, WildHornetsEntity drone) {
        // Passes the drone's UUID and its level's dimension key as text, the same two values the
        // buffer constructor reads on the client.
        this(containerId, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString());
    }

    private WildHornetsControlMenu(int containerId, Inventory inventory, @Nullable WildHornetsEntity drone, UUID droneUUID, String dimensionName) {
        super((MenuType) ModMenus.WILD_HORNETS_CONTROL.get(), containerId);
        this.serverDrone = drone;
        this.droneUUID = droneUUID;
        this.dimensionName = dimensionName;

        // Each supplier falls back to a neutral value when drone is null. On the client the
        // suppliers are never called, because the slot returns its stored value instead.
        this.flightState = data(() -> drone == null
            ? WildHornetsFlightState.DISARMED.ordinal()
            : drone.getFlightState().ordinal());
        this.armed = data(() -> drone != null && drone.isArmed() ? 1 : 0);
        // Battery fraction 0.734 becomes 734 here, and getBatteryFraction turns it back into
        // 0.734.
        this.batteryPermille = data(() -> drone == null ? 0 : Math.round(drone.getBatteryFraction() * 1_000.0F));
        this.healthPermille = data(() -> drone == null ? 0 : Math.round(drone.getHealthFraction() * 1_000.0F));
        this.throttlePermille = data(() -> drone == null ? 0 : Math.round(drone.getThrottleInput() * 1_000.0F));
        // Velocity is per tick, so it is multiplied by 20 to give blocks per second and by 100 to
        // give hundredths: 0.5 per tick becomes 10.0 blocks per second, sent as 1000.
        this.speedHundredths = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        // This is the raw Y coordinate in hundredths, so it can be negative. Slots sync as 16-bit
        // values, so the low and high halves travel in two slots.
        this.altitudeHundredths = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) & 0xFFFF);
        // The arithmetic shift keeps the sign. For Y -64.5, the value -6450 splits into a low half
        // of 59086 and a high half of -1.
        this.altitudeHighBits = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) >> 16);
        // Signal is recomputed on every server read from the menu's own player, so it tracks the
        // player's current distance.
        this.signalPercent = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.motorFlPermille = data(() -> motor(drone, 0));
        this.motorFrPermille = data(() -> motor(drone, 1));
        this.motorRlPermille = data(() -> motor(drone, 2));
        this.motorRrPermille = data(() -> motor(drone, 3));
        // Scales nominal voltage from 82% at an empty battery to 100% at a full one. For example,
        // 16.8 V at half charge gives 16.8 × 0.91 = 15.288, sent as 1529.
        this.voltageHundredths = data(() -> drone == null ? 0 : (int) Math.round(WildHornetsLoadout.nominalVoltage(drone.getFrameStack()) * (0.82 + 0.18 * drone.getBatteryFraction()) * 100.0));
        this.currentHundredths = data(() -> currentHundredths(drone));
        this.consumedMah = data(() -> consumedMah(drone));
        this.cameraModule = data(() -> drone == null ? WildHornetsCameraModule.DAY.ordinal() : WildHornetsLoadout.specification(drone.getFrameStack(), WildHornetsComponentSlot.CAMERA).cameraModule().ordinal());
        this.nightVisionUpgrade = data(() -> drone != null && WildHornetsLoadout.hasNightVisionUpgrade(drone.getFrameStack()) ? 1 : 0);
        this.warheadType = data(() -> drone == null ? WildHornetsWarheadType.NONE.ordinal() : drone.getWarheadType().ordinal());
        this.batteryFire = data(() -> drone != null && drone.isBatteryBurning() ? 1 : 0);
        // Only a Khizhak13Entity has fiber state. For any other drone all five fiber slots stay 0,
        // and the screen reads fiberMode to tell the two apart.
        this.fiberMode = data(() -> drone instanceof Khizhak13Entity ? 1 : 0);
        this.fiberRemaining = data(() -> drone instanceof Khizhak13Entity fiberDrone ? Math.round(fiberDrone.fiberRemaining()) : 0);
        this.fiberTension = data(() -> drone instanceof Khizhak13Entity fiberDrone ? Math.round(fiberDrone.fiberTension() * 1_000.0F) : 0);
        this.fiberBroken = data(() -> drone instanceof Khizhak13Entity fiberDrone && fiberDrone.isFiberBroken() ? 1 : 0);
        this.fiberLinked = data(() -> drone instanceof Khizhak13Entity fiberDrone && fiberDrone.isFiberLinked() ? 1 : 0);
    }

    // On the server the slot reads live from the drone; on the client it holds the last synced value.
    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int clientValue;
            // Getting the value calls the supplier only on the server. Setting the value, as
            // happens when a synced value arrives on the client, only updates clientValue.
            @Override public int m_6501_() { return serverDrone == null ? clientValue : supplier.getAsInt(); }
            @Override public void m_6422_(int value) { clientValue = value; }
        };
        // Registration order sets each slot's index, so adding, removing or reordering data()
        // calls in the constructor changes every index after it on both sides.
        m_38895_(slot);
        return slot;
    }

    /**
     * Index 0 is front left, 1 front right and 2 rear left; any other index falls through to rear
     * right.
     */
    private static int motor(@Nullable WildHornetsEntity drone, int index) {
        if (drone == null) return 0;
        float value = switch (index) {
            case 0 -> drone.getMotorFrontLeft();
            case 1 -> drone.getMotorFrontRight();
            case 2 -> drone.getMotorRearLeft();
            default -> drone.getMotorRearRight();
        };
        return Math.round(value * 1_000.0F);
    }

    private static int calculateSignal(Player player, @Nullable WildHornetsEntity drone) {
        // Gives 0 when either party is missing, the drone has been removed, or the player and
        // drone are in different levels.
        if (player == null || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) return 0;
        if (drone instanceof Khizhak13Entity fiberDrone) {
            // A fiber drone reports its own fiber quality only to its owner, and the radio paths
            // below are skipped.
            return fiberDrone.isOwnedBy(player) ? Math.round(fiberDrone.fiberQuality()) : 0;
        }
        if (player.m_20194_() != null) {
            // A routed link from the signal network takes precedence, but only when this player is
            // its source node. A link from another source falls through to the distance model.
            SignalLink routedLink = SignalNetworkService.get(player.m_20194_()).getDroneControlLink(drone.m_20148_()).orElse(null);
            if (routedLink != null && player.m_20148_().equals(routedLink.sourceNodeId())) {
                return routedLink.isConnected() ? Mth.m_14045_((int) Math.round(routedLink.strengthPercent()), 0, 100) : 0;
            }
        }
        // The usable range is the shorter of control range and video range, so whichever link is
        // weaker limits the signal.
        double range = Math.min(WildHornetsLoadout.controlRangeBlocks(drone.getFrameStack()), WildHornetsLoadout.videoRangeBlocks(drone.getFrameStack()));
        if (range <= 0.0) return 0;
        double distance = Math.sqrt(player.m_20280_(drone));
        double normalized = Mth.m_14008_(distance / range, 0.0, 1.0);
        // Quality falls off with the square of relative distance. At 60 blocks out of a 120-block
        // range it is 1 − 0.25 = 0.75, sent as 75; at or beyond full range the clamp gives 0.
        double quality = 1.0 - normalized * normalized;
        return Mth.m_14045_((int) Math.round(quality * 100.0), 0, 100);
    }

    private static int currentHundredths(@Nullable WildHornetsEntity drone) {
        if (drone == null) return 0;
        // Voltage is floored at 1 so a zero or negative nominal voltage cannot divide by zero.
        double voltage = Math.max(1.0, WildHornetsLoadout.nominalVoltage(drone.getFrameStack()));
        double spool = drone.getAverageMotorSpool();
        // Power rises with the square of motor spool. A 400 W maximum at spool 0.5 gives 100 W,
        // and at 16 V that is 6.25 A, sent as 625.
        double watts = WildHornetsLoadout.maximumElectricalPowerWatts(drone.getFrameStack()) * spool * spool;
        return (int) Math.round(watts / voltage * 100.0);
    }

    private static int consumedMah(@Nullable WildHornetsEntity drone) {
        if (drone == null) return 0;
        double voltage = Math.max(1.0, WildHornetsLoadout.nominalVoltage(drone.getFrameStack()));
        // Converts watt-hours to milliamp-hours at nominal voltage: 50 Wh at 10 V is 5000 mAh. At
        // battery fraction 0.6 the result is 2000 consumed, and the max keeps it at 0 if the
        // fraction goes above 1.
        double capacityMah = WildHornetsLoadout.batteryCapacityWh(drone.getFrameStack()) / voltage * 1_000.0;
        return Math.max(0, (int) Math.round(capacityMah * (1.0 - drone.getBatteryFraction())));
    }

    @Override public boolean m_6366_(Player player, int id) {
        // Buttons work only on the server and only for the drone's owner. Any other id returns
        // false.
        if (serverDrone == null || !serverDrone.isOwnedBy(player)) return false;
        if (id == BUTTON_TOGGLE_ARMED) {
            serverDrone.setArmed(!serverDrone.isArmed());
            return true;
        }
        return false;
    }

    /**
     * The menu has no item slots, so quick-move always returns the empty stack.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    /**
     * The client side always stays valid. The server closes the menu once the drone is removed or
     * the player no longer owns it.
     */
    @Override public boolean m_6875_(Player player) { return serverDrone == null || !serverDrone.m_213877_() && serverDrone.isOwnedBy(player); }
    public boolean isFiberLinked() { return fiberLinked.m_6501_() != 0; }
    public boolean isFiberMode() { return fiberMode.m_6501_() != 0; }
    public int getFiberRemaining() { return fiberRemaining.m_6501_(); }
    /**
     * Tension is sent in permille, so 250 reads back as 0.25.
     */
    public float getFiberTension() { return fiberTension.m_6501_() / 1_000.0F; }
    public boolean isFiberBroken() { return fiberBroken.m_6501_() != 0; }

    public UUID getDroneUUID() { return droneUUID; }
    public String getDimensionName() { return dimensionName; }
    @Nullable public WildHornetsEntity getServerDrone() { return serverDrone; }
    /**
     * The ordinal is clamped into the enum's range, so an out-of-range synced value maps to the
     * first or last constant instead of throwing.
     */
    public WildHornetsFlightState getFlightState() { WildHornetsFlightState[] values = WildHornetsFlightState.values(); return values[Mth.m_14045_(flightState.m_6501_(), 0, values.length - 1)]; }
    public boolean isArmed() { return armed.m_6501_() != 0; }
    public float getBatteryFraction() { return batteryPermille.m_6501_() / 1_000.0F; }
    public float getHealthFraction() { return healthPermille.m_6501_() / 1_000.0F; }
    public float getThrottleFraction() { return throttlePermille.m_6501_() / 1_000.0F; }
    public double getSpeedBlocksPerSecond() { return speedHundredths.m_6501_() / 100.0; }
    /**
     * The low half is masked with 0xFFFF before the two halves are joined: (-1 << 16) | 59086
     * rebuilds -6450, which reads as -64.5.
     */
    public double getAltitudeBlocks() { return ((altitudeHighBits.m_6501_() << 16) | (altitudeHundredths.m_6501_() & 0xFFFF)) / 100.0; }
    public int getSignalPercent() { return signalPercent.m_6501_(); }
    public float getMotorFl() { return motorFlPermille.m_6501_() / 1_000.0F; }
    public float getMotorFr() { return motorFrPermille.m_6501_() / 1_000.0F; }
    public float getMotorRl() { return motorRlPermille.m_6501_() / 1_000.0F; }
    public float getMotorRr() { return motorRrPermille.m_6501_() / 1_000.0F; }
    public double getVoltage() { return voltageHundredths.m_6501_() / 100.0; }
    public double getCurrent() { return currentHundredths.m_6501_() / 100.0; }
    public int getConsumedMah() { return consumedMah.m_6501_(); }
    public WildHornetsCameraModule getCameraModule() { WildHornetsCameraModule[] values = WildHornetsCameraModule.values(); return values[Mth.m_14045_(cameraModule.m_6501_(), 0, values.length - 1)]; }
    public boolean hasNightVisionUpgrade() { return nightVisionUpgrade.m_6501_() != 0; }
    /**
     * Sensor switching is allowed with the night-vision upgrade or with the multisensor camera,
     * even without the upgrade.
     */
    public boolean canSwitchSensorMode() { return hasNightVisionUpgrade() || getCameraModule() == WildHornetsCameraModule.MULTISENSOR; }
    public WildHornetsWarheadType getWarheadType() { WildHornetsWarheadType[] values = WildHornetsWarheadType.values(); return values[Mth.m_14045_(warheadType.m_6501_(), 0, values.length - 1)]; }
    /**
     * Depends on the warhead enum's own isExplosive flag, so NONE or any non-explosive type
     * returns false.
     */
    public boolean hasHighExplosiveWarhead() { return getWarheadType().isExplosive(); }
    public boolean isBatteryBurning() { return batteryFire.m_6501_() != 0; }
}
