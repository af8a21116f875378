/*
 * Exposes a drone's flight, condition, signal and payload state to a control screen as integer
 * data slots, and takes button presses that arm the drone or release payloads. The entity
 * constructor holds the drone, and each slot computes its value from it through a supplier. The
 * buffer constructor has no drone, so its slots only return the values written into them.
 * Fractions and speeds are scaled into integers on the way in and divided back out by the getters.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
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

public final class BabaYagaControlMenu extends AbstractContainerMenu {
    /**
     * Button ids handled by m_6366_; ids 1 to 4 map to payload indices 0 to 3 by subtracting
     * BUTTON_RELEASE_PAYLOAD_1.
     */
    public static final int BUTTON_TOGGLE_ARMED = 0;
    public static final int BUTTON_RELEASE_PAYLOAD_1 = 1;
    public static final int BUTTON_RELEASE_PAYLOAD_2 = 2;
    public static final int BUTTON_RELEASE_PAYLOAD_3 = 3;
    public static final int BUTTON_RELEASE_PAYLOAD_4 = 4;

    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Null for a menu built from the buffer; slot reads and button presses both branch on it.
     */
    @Nullable private final BabaYagaEntity serverDrone;

    private final DataSlot armed;
    private final DataSlot batteryPermille;
    private final DataSlot speedHundredths;
    private final DataSlot verticalSpeedHundredths;
    private final DataSlot headingDegrees;
    private final DataSlot altitudeHundredths;
    private final DataSlot altitudeHundredthsHigh;
    private final DataSlot signalPercent;
    private final DataSlot motorSpoolPermille;
    private final DataSlot sensorMode;
    private final DataSlot overallConditionPermille;
    private final DataSlot structureConditionPermille;
    private final DataSlot rotorConditionPermille;
    private final DataSlot avionicsConditionPermille;
    private final DataSlot batteryConditionPermille;
    private final DataSlot fireMask;
    private final DataSlot failedRotors;
    private final DataSlot emergencyDescent;
    private final DataSlot tm62bPayloadSlot;
    private final DataSlot payloadMassHundredths;
    /**
     * One flag slot per payload position; length 4 is also the bound hasPayload checks and the
     * capacity reported when no tm62b slot is set.
     */
    private final DataSlot[] payloads = new DataSlot[4];

    public BabaYagaControlMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the UUID first and then the dimension name, and passes a null drone so every slot
        // returns its stored value.
        this(containerId, inventory, null, buffer.m_130259_(), buffer.m_130136_(256));
    }

    public BabaYagaControlMenu(int containerId, Inventory inventory, BabaYagaEntity drone) {
        this(containerId, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString());
    }

    private BabaYagaControlMenu(
        int containerId,
        Inventory inventory,
        @Nullable BabaYagaEntity drone,
        UUID uuid,
        String dimensionName
    ) {
        super(ModMenus.BABA_YAGA_CONTROL.get(), containerId);
        this.serverDrone = drone;
        this.droneUUID = uuid;
        this.dimensionName = dimensionName;

        // Each data call appends a slot, so the order of these lines fixes slot indices, and both
        // constructors run this same sequence. The null checks return 0 for the drone-less side,
        // whose suppliers are never read.
        this.armed = data(() -> drone != null && drone.isArmed() ? 1 : 0);
        this.batteryPermille = data(() -> drone == null ? 0 : Math.round(drone.getBatteryFraction() * 1000.0f));
        // The m_20184_ vector's length is multiplied by 20 and by 100: a length of 0.5 becomes
        // 1000, which getSpeedBlocksPerSecond reads back as 10.0.
        this.speedHundredths = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        // The same scaling is applied to the vertical component, keeping its sign: -0.25 becomes
        // -500, read back as -5.0.
        this.verticalSpeedHundredths = data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().f_82480_ * 20.0 * 100.0));
        // 180 minus m_146908_, wrapped into 0 to 359: 90 gives 90, -90 gives 270, and 200 gives
        // 340.
        this.headingDegrees = data(() -> drone == null ? 0 : Math.floorMod(Math.round(180.0f - drone.m_146908_()), 360));
        // Y position scaled by 100. Example: 64.5 is stored as 6450.
        // Slots travel as 16-bit values, so the high half is sent in a second slot and the
        // client joins both halves back together.
        IntSupplier altitude = () -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0);
        this.altitudeHundredths = data(altitude);
        // The arithmetic shift keeps the sign. For example, 700.00 is 70000, which splits into low
        // 4464 and high 1, while -64.00 is -6400, which splits into low bits 59136 and high -1;
        // getAltitudeBlocks rebuilds both exactly.
        this.altitudeHundredthsHigh = data(() -> altitude.getAsInt() >> 16);
        this.signalPercent = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.motorSpoolPermille = data(() -> drone == null ? 0 : Math.round(drone.getMotorSpool() * 1000.0f));
        this.sensorMode = data(() -> drone == null ? 0 : drone.getSensorMode().ordinal());
        this.overallConditionPermille = data(() -> drone == null ? 0 : Math.round(drone.getHealthFraction() * 1000.0f));
        this.structureConditionPermille = data(() -> drone == null ? 0 : Math.round(drone.getSubsystemCondition(BabaYagaDamageSystem.Subsystem.STRUCTURE) * 1000.0f));
        this.rotorConditionPermille = data(() -> drone == null ? 0 : (int) Math.round(BabaYagaDamageSystem.averageLiftStationAuthority(drone) * 1000.0));
        this.avionicsConditionPermille = data(() -> drone == null ? 0 : (int) Math.round(BabaYagaDamageSystem.controlFactor(drone) * 1000.0));
        this.batteryConditionPermille = data(() -> drone == null ? 0 : (int) Math.round(BabaYagaDamageSystem.batteryFactor(drone) * 1000.0));
        this.fireMask = data(() -> drone == null ? 0 : drone.getBatteryFireMask());
        this.failedRotors = data(() -> drone == null ? 0 : BabaYagaDamageSystem.failedLiftStationCount(drone));
        this.emergencyDescent = data(() -> drone != null && drone.isEmergencyDescent() ? 1 : 0);
        // Synced with a +1 offset so that "no slot" (-1) travels as 0.
        this.tm62bPayloadSlot = data(() -> drone == null ? 0 : drone.getTm62bPayloadSlot() + 1);
        // 12.345 kg rounds to 1235 and reads back as 12.35.
        this.payloadMassHundredths = data(() -> drone == null ? 0 : (int) Math.round(BabaYagaLoadout.payloadMassKilograms(drone.getFrameStack()) * 100.0));
        for (int i = 0; i < payloads.length; i++) {
            int index = i;
            payloads[i] = data(() -> drone != null && drone.hasPayload(index) ? 1 : 0);
        }
    }

    /**
     * Wraps a supplier in a slot and registers it with the menu. With serverDrone set, a read
     * always calls the supplier and written values are never returned. With serverDrone null, a
     * read returns the last written value, starting at 0.
     */
    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int clientValue;
            @Override public int m_6501_() { return serverDrone == null ? clientValue : supplier.getAsInt(); }
            @Override public void m_6422_(int value) { clientValue = value; }
        };
        m_38895_(slot);
        return slot;
    }

    /**
     * Returns 0 when either argument is null, when m_213877_ is true for the drone, or when the
     * two are in different levels. When the player is the source node of the drone's control link,
     * the link strength clamped to 0..100 is used, or 0 if the link is down; otherwise the code
     * falls back to distance.
     */
    private static int calculateSignal(Player player, @Nullable BabaYagaEntity drone) {
        if (player == null || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) return 0;
        if (player.m_20194_() != null) {
            SignalLink link = SignalNetworkService.get(player.m_20194_()).getDroneControlLink(drone.m_20148_()).orElse(null);
            if (link != null && player.m_20148_().equals(link.sourceNodeId())) {
                return link.isConnected() ? Mth.m_14045_((int) Math.round(link.strengthPercent()), 0, 100) : 0;
            }
        }
        // The frame's signal range is scaled by the damage signal factor; a range of zero or less
        // means no signal.
        double range = BabaYagaLoadout.signalRangeBlocks(drone.getFrameStack()) * BabaYagaDamageSystem.signalFactor(drone);
        if (range <= 0.0) return 0;
        // The root of m_20280_ divided by range gives n, clamped to 0..1, and the signal is (1 - n
        // squared) times 100. For example, range 200 at distance 100 gives n 0.5 and a signal of
        // 75, and at 200 or beyond the signal is 0.
        double normalized = Mth.m_14008_(Math.sqrt(player.m_20280_(drone)) / range, 0.0, 1.0);
        return Mth.m_14045_((int) Math.round((1.0 - normalized * normalized) * 100.0), 0, 100);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Rejects every press on the drone-less side and from players who don't own the drone; the
        // arm button flips the current state.
        if (serverDrone == null || !serverDrone.isOwnedBy(player)) return false;
        if (id == BUTTON_TOGGLE_ARMED) {
            serverDrone.setArmed(!serverDrone.isArmed());
            return true;
        }
        if (id >= BUTTON_RELEASE_PAYLOAD_1 && id <= BUTTON_RELEASE_PAYLOAD_4) {
            return serverDrone.releasePayload(player, id - BUTTON_RELEASE_PAYLOAD_1);
        }
        return false;
    }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    /**
     * With no drone held, the menu stays valid; otherwise it stops being valid once m_213877_ is
     * true or the player no longer owns the drone.
     */
    @Override public boolean m_6875_(Player player) { return serverDrone == null || (!serverDrone.m_213877_() && serverDrone.isOwnedBy(player)); }

    public UUID getDroneUUID() { return droneUUID; }
    public String getDimensionName() { return dimensionName; }
    @Nullable public BabaYagaEntity getServerDrone() { return serverDrone; }
    public boolean isArmed() { return armed.m_6501_() != 0; }
    public float getBatteryFraction() { return batteryPermille.m_6501_() / 1000.0f; }
    public double getSpeedBlocksPerSecond() { return speedHundredths.m_6501_() / 100.0; }
    public double getVerticalSpeedBlocksPerSecond() { return verticalSpeedHundredths.m_6501_() / 100.0; }
    public int getHeadingDegrees() { return Math.floorMod(headingDegrees.m_6501_(), 360); }
    /**
     * The low half is masked to drop sign extension, and the shifted high half supplies the sign.
     */
    public double getAltitudeBlocks() { return ((altitudeHundredthsHigh.m_6501_() << 16) | (altitudeHundredths.m_6501_() & 0xFFFF)) / 100.0; }
    public int getSignalPercent() { return signalPercent.m_6501_(); }
    public float getMotorSpool() { return motorSpoolPermille.m_6501_() / 1000.0f; }
    public int getSensorModeOrdinal() { return sensorMode.m_6501_(); }
    public float getOverallCondition() { return overallConditionPermille.m_6501_() / 1000.0f; }
    public float getStructureCondition() { return structureConditionPermille.m_6501_() / 1000.0f; }
    public float getRotorCondition() { return rotorConditionPermille.m_6501_() / 1000.0f; }
    public float getAvionicsCondition() { return avionicsConditionPermille.m_6501_() / 1000.0f; }
    public float getBatteryCondition() { return batteryConditionPermille.m_6501_() / 1000.0f; }
    public int getBatteryFireMask() { return fireMask.m_6501_(); }
    public int getFailedRotorCount() { return failedRotors.m_6501_(); }
    public boolean isEmergencyDescent() { return emergencyDescent.m_6501_() != 0; }
    public boolean hasPayload(int index) { return index >= 0 && index < payloads.length && payloads[index].m_6501_() != 0; }
    /**
     * Undoes the +1 offset, so a synced 0 gives -1 and hasTm62bPayload is false.
     */
    public int getTm62bPayloadSlot() { return tm62bPayloadSlot.m_6501_() - 1; }
    public boolean hasTm62bPayload() { return getTm62bPayloadSlot() >= 0; }
    public boolean hasTm62bPayload(int index) { return index >= 0 && index == getTm62bPayloadSlot(); }
    /**
     * A set tm62b slot limits capacity to one position; otherwise all four count.
     */
    public int getPayloadCapacity() { return hasTm62bPayload() ? 1 : 4; }
    public double getPayloadMassKilograms() { return payloadMassHundredths.m_6501_() / 100.0; }
    public double getMaximumZoom() { return 9.0; }
}
