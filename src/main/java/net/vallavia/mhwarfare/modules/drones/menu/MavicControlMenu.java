/*
 * Shows live telemetry for a Mavic drone and forwards control buttons to it. The server-side menu
 * holds the drone entity and recomputes each number from it through data slots. The client-side
 * menu is built from the drone's UUID and dimension name in the opening buffer; it has no drone
 * and only stores the values synced into those slots. Getters turn the scaled integers back into
 * fractions, degrees, blocks and enum constants. Button presses are acted on only where the drone
 * is present and owned by the player who clicked.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicFlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.MavicReturnMode;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicCameraModule;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class MavicControlMenu extends AbstractContainerMenu {
    /**
     * Button ids sent by the client and dispatched in the button handler; each new id needs a
     * branch there.
     */
    public static final int BUTTON_TOGGLE_ARMED = 0;
    public static final int BUTTON_RELEASE_PAYLOAD_1 = 1;
    public static final int BUTTON_RELEASE_PAYLOAD_2 = 2;
    public static final int BUTTON_RETURN_CONTROLLER = 3;
    public static final int BUTTON_RETURN_GROUND_STATION = 4;
    public static final int BUTTON_CANCEL_RETURN = 5;

    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Present only on the server; null marks the client-side copy of the menu.
     */
    @Nullable
    private final MavicEntity serverDrone;
    /**
     * Immutable copy of the station position given when opening; null on the client and when
     * opened without a station.
     */
    @Nullable
    private final BlockPos groundStationPos;

    /**
     * Each value is an integer scaled to keep fractions, in hundredths or permille, and the order
     * of registration in the constructor fixes each slot's sync index.
     */
    private final DataSlot flightMode;
    private final DataSlot armed;
    private final DataSlot batteryPermille;
    private final DataSlot batteryVoltageHundredths;
    private final DataSlot speedHundredths;
    private final DataSlot verticalSpeedHundredths;
    private final DataSlot headingDegrees;
    private final DataSlot altitudeHundredths;
    /**
     * Upper bits of the altitude in hundredths, paired with altitudeHundredths so that each part
     * fits in 16 bits.
     */
    private final DataSlot altitudeHundredthsHigh;
    private final DataSlot signalPercent;
    private final DataSlot payload1;
    private final DataSlot payload2;
    private final DataSlot motorSpoolPermille;
    private final DataSlot cameraModule;
    private final DataSlot returnMode;
    private final DataSlot stationReturnAvailable;

    public MavicControlMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Client constructor: reads the drone UUID and a dimension name of at most 256 characters,
        // with no drone and no station.
        this(containerId, inventory, null, buffer.m_130259_(), buffer.m_130136_(256), null);
    }

    public MavicControlMenu(int containerId, Inventory inventory, MavicEntity drone) {
        this(containerId, inventory, drone, null);
    }

    public MavicControlMenu(
            int containerId,
            Inventory inventory,
            MavicEntity drone,
            @Nullable BlockPos groundStationPos
    ) {
        // Takes the UUID and the dimension id from the drone itself.
        this(containerId, inventory, drone, drone.m_20148_(),
                drone.m_9236_().m_46472_().m_135782_().toString(), groundStationPos);
    }

    private MavicControlMenu(
            int containerId,
            Inventory inventory,
            @Nullable MavicEntity drone,
            UUID droneUUID,
            String dimensionName,
            @Nullable BlockPos groundStationPos
    ) {
        super((MenuType) ModMenus.MAVIC_CONTROL.get(), containerId);
        this.serverDrone = drone;
        this.droneUUID = droneUUID;
        this.dimensionName = dimensionName;
        this.groundStationPos = groundStationPos == null
                ? null
                : groundStationPos.m_7949_();
        // Opening with a station also makes it the drone's home station.
        if (drone != null && groundStationPos != null) {
            drone.setHomeStation(groundStationPos);
        }

        this.flightMode = data(() -> drone == null
                ? MavicFlightMode.DISARMED.ordinal()
                : drone.getFlightMode().ordinal());
        this.armed = data(() -> drone != null && drone.isArmed() ? 1 : 0);
        this.batteryPermille = data(() -> drone == null
                ? 0
                : Math.round(drone.getBatteryFraction() * 1_000.0F));
        this.batteryVoltageHundredths = data(() -> drone == null
                ? 0
                : (int) Math.round(estimatedBatteryVoltage(drone) * 100.0));
        // Movement per tick times 20 gives blocks per second; for example 0.5 blocks per tick
        // gives 10 blocks per second, stored as 1000.
        this.speedHundredths = data(() -> drone == null
                ? 0
                : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        this.verticalSpeedHundredths = data(() -> drone == null
                ? 0
                : (int) Math.round(drone.m_20184_().f_82480_ * 20.0 * 100.0));
        // Adds 180 to the yaw and wraps the result into 0 to 359, so a yaw of 0 reads 180 and a
        // yaw of -90 reads 90.
        this.headingDegrees = data(() -> drone == null
                ? 0
                : Math.floorMod(Math.round(180.0F + drone.m_146908_()), 360));
        // Low 16 bits of the altitude; for example Y 700.25 is 70025, stored as 4489 here and 1 in
        // the high slot.
        this.altitudeHundredths = data(() -> scaledAltitude(drone) & 0xFFFF);
        this.signalPercent = data(() -> calculateSignal(inventory.f_35978_, drone));
        this.payload1 = data(() -> drone != null && drone.hasPayload(0) ? 1 : 0);
        this.payload2 = data(() -> drone != null && drone.hasPayload(1) ? 1 : 0);
        this.motorSpoolPermille = data(() -> drone == null
                ? 0
                : Math.round(drone.getMotorSpool() * 1_000.0F));
        this.cameraModule = data(() -> drone == null
                ? MavicCameraModule.DAY.ordinal()
                : MavicLoadout.cameraModule(drone.getFrameStack()).ordinal());
        this.returnMode = data(() -> drone == null
                ? MavicReturnMode.NONE.ordinal()
                : drone.getReturnMode().ordinal());
        this.stationReturnAvailable = data(() -> drone != null && drone.hasHomeStation()
                ? 1 : 0);
        // Registered last, so its sync index comes after stationReturnAvailable; both sides run
        // this constructor, so the indices match.
        this.altitudeHundredthsHigh = data(() -> scaledAltitude(drone) >> 16);
    }

    /**
     * Height in hundredths of a block; 0 when there is no drone.
     */
    private static int scaledAltitude(@Nullable MavicEntity drone) {
        return drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0);
    }

    /**
     * Wraps a supplier in a data slot and registers it with the menu.
     */
    private DataSlot data(IntSupplier supplier) {
        // On the client (no drone) the slot holds the last synced value.
        DataSlot slot = new DataSlot() {
            private int clientValue;

            @Override
            public int m_6501_() {
                // The server always asks the supplier, so the stored value is only used on the
                // client.
                return serverDrone == null ? clientValue : supplier.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                clientValue = value;
            }
        };
        m_38895_(slot);
        return slot;
    }

    /**
     * A linear estimate from the nominal voltage: 0.9 times nominal when empty up to 1.06 times
     * when full. For example, nominal 15.0 at half charge gives 14.7.
     */
    private static double estimatedBatteryVoltage(MavicEntity drone) {
        double nominal = MavicLoadout.nominalVoltage(drone.getFrameStack());
        // A zero or negative nominal voltage reports 0 volts.
        if (nominal <= 0.0) return 0.0;
        double fraction = Mth.m_14036_(drone.getBatteryFraction(), 0.0F, 1.0F);
        return nominal * (0.9 + 0.16 * fraction);
    }

    private static int calculateSignal(Player player, @Nullable MavicEntity drone) {
        // There is no signal without a player or a live drone, or when the two are in different
        // levels.
        if (player == null || drone == null
                || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) {
            return 0;
        }
        if (player.m_20194_() != null) {
            SignalLink routedLink = SignalNetworkService.get(player.m_20194_())
                    .getDroneControlLink(drone.m_20148_())
                    .orElse(null);
            // A routed control link counts only when this player is its source node. A
            // disconnected link reads 0; otherwise its strength is rounded and clamped to 0 to
            // 100.
            if (routedLink != null && player.m_20148_().equals(routedLink.sourceNodeId())) {
                return routedLink.isConnected()
                        ? Mth.m_14045_((int) Math.round(routedLink.strengthPercent()), 0, 100)
                        : 0;
            }
        }
        // Without such a link, signal falls off with the square of distance over range. For
        // example, range 200 at distance 100 gives 1 - 0.25 = 75 percent, and at or beyond the
        // range it gives 0.
        double range = MavicLoadout.signalRangeBlocks(drone.getFrameStack());
        if (range <= 0.0) return 0;
        double normalized = Mth.m_14008_(Math.sqrt(player.m_20280_(drone)) / range, 0.0, 1.0);
        return Mth.m_14045_((int) Math.round((1.0 - normalized * normalized) * 100.0), 0, 100);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the server copy acts, and only for the owner; the client copy returns false for
        // every button.
        if (serverDrone == null || !serverDrone.isOwnedBy(player)) return false;
        if (id == BUTTON_TOGGLE_ARMED) {
            // Arming flips the current state and always reports the button as handled.
            serverDrone.setArmed(!serverDrone.isArmed());
            return true;
        }
        if (id == BUTTON_RELEASE_PAYLOAD_1) {
            return serverDrone.releasePayload(player, 0);
        }
        if (id == BUTTON_RELEASE_PAYLOAD_2) {
            return serverDrone.releasePayload(player, 1);
        }
        if (id == BUTTON_RETURN_CONTROLLER) {
            return serverDrone.beginReturnToController(player);
        }
        if (id == BUTTON_RETURN_GROUND_STATION) {
            // Passes this menu's station position, which is null if the menu was opened without
            // one.
            return serverDrone.beginReturnToGroundStation(player, groundStationPos);
        }
        if (id == BUTTON_CANCEL_RETURN) {
            serverDrone.cancelReturn();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always valid on the client; on the server the drone must still exist and belong to the
        // player.
        return serverDrone == null
                || !serverDrone.m_213877_() && serverDrone.isOwnedBy(player);
    }

    public UUID getDroneUUID() {
        return droneUUID;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    @Nullable
    public MavicEntity getServerDrone() {
        return serverDrone;
    }

    public MavicFlightMode getFlightMode() {
        MavicFlightMode[] values = MavicFlightMode.values();
        // Out-of-range synced ordinals are clamped to the first or last constant instead of
        // throwing.
        return values[Mth.m_14045_(flightMode.m_6501_(), 0, values.length - 1)];
    }

    public boolean isArmed() {
        return armed.m_6501_() != 0;
    }

    public float getBatteryFraction() {
        return batteryPermille.m_6501_() / 1_000.0F;
    }

    public double getBatteryVoltage() {
        return batteryVoltageHundredths.m_6501_() / 100.0;
    }

    public double getSpeedBlocksPerSecond() {
        return speedHundredths.m_6501_() / 100.0;
    }

    public double getVerticalSpeedBlocksPerSecond() {
        return verticalSpeedHundredths.m_6501_() / 100.0;
    }

    public int getHeadingDegrees() {
        // Wraps again so that a synced value outside 0 to 359 still gives a valid heading.
        return Math.floorMod(headingDegrees.m_6501_(), 360);
    }

    public double getAltitudeBlocks() {
        // Rejoins the two halves. Masking the low part stops a sign-extended low half from
        // overwriting the high bits: -1050 (Y -10.5) splits into 64486 and -1 and rejoins to
        // -1050.
        return ((altitudeHundredthsHigh.m_6501_() << 16)
                | (altitudeHundredths.m_6501_() & 0xFFFF)) / 100.0;
    }

    public int getSignalPercent() {
        return signalPercent.m_6501_();
    }

    public boolean hasPayload1() {
        return payload1.m_6501_() != 0;
    }

    public boolean hasPayload2() {
        return payload2.m_6501_() != 0;
    }

    public float getMotorSpool() {
        return motorSpoolPermille.m_6501_() / 1_000.0F;
    }

    public MavicCameraModule getCameraModule() {
        MavicCameraModule[] values = MavicCameraModule.values();
        return values[Mth.m_14045_(cameraModule.m_6501_(), 0, values.length - 1)];
    }

    public MavicReturnMode getReturnMode() {
        MavicReturnMode[] values = MavicReturnMode.values();
        return values[Mth.m_14045_(returnMode.m_6501_(), 0, values.length - 1)];
    }

    public boolean hasGroundStationReturnTarget() {
        return stationReturnAvailable.m_6501_() != 0;
    }

    public double getMaximumZoom() {
        // Zoom is not synced, so the client copy reports a fixed 16.
        return serverDrone == null
                ? 16.0
                : MavicLoadout.maximumZoom(serverDrone.getFrameStack());
    }
}
