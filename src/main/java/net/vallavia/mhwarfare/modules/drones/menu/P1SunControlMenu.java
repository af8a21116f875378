/*
 * Drives a remote control screen for one drone entity. On the server the menu holds the drone, and
 * each synced data slot reads a live value from it. The client copy is built from the drone's UUID
 * and dimension name in the open packet, has no drone, and reads back the values the sync stored.
 * The getters turn those integers back into fractions, flags, blocks and clamped enums. Button
 * presses come back through the menu-button handler, which checks ownership and signal, and each
 * server broadcast also pushes the drone's target list to the player.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunFlightState;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunGuidanceSystem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunTargetingSystem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadTier;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class P1SunControlMenu extends AbstractContainerMenu {
    /**
     * Button ids sent by the client and dispatched in the menu-button handler. Both sides must
     * agree on these numbers.
     */
    public static final int BUTTON_TOGGLE_MOTORS = 0;
    public static final int BUTTON_TOGGLE_DETONATION_LOCK = 1;
    public static final int BUTTON_TOGGLE_GUIDANCE = 2;
    public static final int BUTTON_REMOTE_DETONATE = 3;

    private final Inventory inventory;
    private final UUID droneUUID;
    private final String dimensionName;
    /**
     * Null only on the client-side copy. Every data slot and the button handler use this to tell
     * the two sides apart.
     */
    @Nullable private final P1SunEntity serverDrone;

    private final DataSlot flightState;
    private final DataSlot motorsArmed;
    private final DataSlot detonationLocked;
    private final DataSlot guidanceActive;
    private final DataSlot batteryPermille;
    private final DataSlot healthPermille;
    private final DataSlot throttlePermille;
    private final DataSlot speedHundredths;
    private final DataSlot altitudeHundredths;
    private final DataSlot signalPercent;
    private final DataSlot warheadTier;
    private final DataSlot targetDistance;
    private final DataSlot targetPresent;
    private final DataSlot batteryBurning;
    private final DataSlot controlDamaged;
    private final DataSlot motorFailureMask;
    private final DataSlot altitudeHigh;
    /**
     * Starts at the lowest long so the first broadcast always sends a target list.
     */
    private long lastTargetSyncGameTime = Long.MIN_VALUE;

    public P1SunControlMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // The UUID and then the dimension string, at most 256 characters, must be read in the same
        // order they were written when the menu was opened.
        this(containerId, inventory, null, buffer.m_130259_(), buffer.m_130136_(256));
    }

    public P1SunControlMenu(int containerId, Inventory inventory, P1SunEntity drone) {
        this(containerId, inventory, drone, drone.m_20148_(), drone.m_9236_().m_46472_().m_135782_().toString());
    }

    private P1SunControlMenu(int containerId, Inventory inventory, @Nullable P1SunEntity drone, UUID droneUUID, String dimensionName) {
        super(ModMenus.P1_SUN_CONTROL.get(), containerId);
        this.inventory = inventory;
        this.serverDrone = drone;
        this.droneUUID = droneUUID;
        this.dimensionName = dimensionName;

        // The null branches are never reached through get, because the client copy returns synced
        // values instead of calling these suppliers.
        this.flightState = this.data(() -> drone == null ? P1SunFlightState.DISARMED.ordinal() : drone.getFlightState().ordinal());
        this.motorsArmed = this.data(() -> drone != null && drone.isMotorsArmed() ? 1 : 0);
        this.detonationLocked = this.data(() -> drone == null || drone.isDetonationLocked() ? 1 : 0);
        this.guidanceActive = this.data(() -> drone != null && drone.isGuidanceActive() ? 1 : 0);
        // Fractions travel as permille integers. For example, a battery at 0.734 becomes 734, and
        // the getter divides it back to 0.734.
        this.batteryPermille = this.data(() -> drone == null ? 0 : Math.round(drone.getBatteryFraction() * 1000.0F));
        this.healthPermille = this.data(() -> drone == null ? 0 : Math.round(drone.getHealthFraction() * 1000.0F));
        this.throttlePermille = this.data(() -> drone == null ? 0 : Math.round(drone.getThrottleInput() * 1000.0F));
        // Movement per tick times 20 ticks gives blocks per second, stored in hundredths. For
        // example, 0.5 blocks per tick becomes 1000, which reads back as 10.0.
        this.speedHundredths = this.data(() -> drone == null ? 0 : (int) Math.round(drone.m_20184_().m_82553_() * 20.0 * 100.0));
        this.altitudeHundredths = this.data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0));
        this.signalPercent = this.data(() -> calculateSignal(inventory.f_35978_, drone));
        this.warheadTier = this.data(() -> {
            P1SunWarheadTier tier = drone == null ? null : drone.getWarheadTier();
            return tier == null ? 0 : tier.tier();
        });
        this.targetDistance = this.data(() -> {
            if (drone == null) return -1;
            double distance = drone.getSelectedTargetDistance();
            // Minus one marks no known distance. Real distances are rounded and capped at the
            // largest short value.
            return distance < 0.0 ? -1 : Mth.m_14045_((int) Math.round(distance), 0, Short.MAX_VALUE);
        });
        this.targetPresent = this.data(() -> drone != null && drone.resolveSelectedTarget() != null ? 1 : 0);
        this.batteryBurning = this.data(() -> drone != null && drone.isBatteryBurning() ? 1 : 0);
        this.controlDamaged = this.data(() -> drone != null && drone.isControlDamaged() ? 1 : 0);
        this.motorFailureMask = this.data(() -> drone == null ? 0 : drone.getMotorFailureMask());
        // Upper 16 bits of the altitude in hundredths. altitudeHundredths carries the lower 16 bits.
        this.altitudeHigh = this.data(() -> drone == null ? 0 : (int) Math.round(drone.m_20186_() * 100.0) >> 16);
    }

    /**
     * Registers a data slot that, on the server, evaluates the supplier each time it is read and,
     * on the client, returns the last value written by the sync.
     */
    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {
            private int clientValue;

            @Override
            public int m_6501_() {
                return P1SunControlMenu.this.serverDrone == null ? this.clientValue : supplier.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                this.clientValue = value;
            }
        };
        this.m_38895_(slot);
        return slot;
    }

    /**
     * Signal is zero without a player or drone, if the drone is removed, or if the two are in
     * different levels. A routed control link whose source is this player takes precedence, giving
     * its strength clamped to 0 to 100, or zero if disconnected. Otherwise signal falls off with
     * distance over a 23000-block range: at 11500 blocks the ratio is 0.5, giving (1 - 0.25) x 100
     * = 75, and it reaches zero at the full range.
     */
    private static int calculateSignal(Player player, @Nullable P1SunEntity drone) {
        if (player == null || drone == null || drone.m_213877_() || player.m_9236_() != drone.m_9236_()) return 0;
        if (player.m_20194_() != null) {
            SignalLink routedLink = SignalNetworkService.get(player.m_20194_()).getDroneControlLink(drone.m_20148_()).orElse(null);
            if (routedLink != null && player.m_20148_().equals(routedLink.sourceNodeId())) {
                return routedLink.isConnected() ? Mth.m_14045_((int) Math.round(routedLink.strengthPercent()), 0, 100) : 0;
            }
        }
        double range = Math.min(33000.0, 23000.0);
        double normalized = Mth.m_14008_(Math.sqrt(player.m_20280_(drone)) / range, 0.0, 1.0);
        return Mth.m_14045_((int) Math.round((1.0 - normalized * normalized) * 100.0), 0, 100);
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // Target lists are sent only from the server copy, only while there is signal, and only to
        // a server player. The game-time check below keeps repeated broadcasts within one tick
        // from resending.
        if (this.serverDrone != null && this.getSignalPercent() > 0
                && this.inventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            long gameTime = this.serverDrone.m_9236_().m_46467_();
            // Target list is sent at most once per game tick.
            if (gameTime == this.lastTargetSyncGameTime) return;
            this.lastTargetSyncGameTime = gameTime;
            ModNetworking.sendToPlayer(serverPlayer,
                    new P1SunTargetsS2CPacket(serverDrone.m_20148_(), P1SunTargetingSystem.collect(serverPlayer, serverDrone)));
        }
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Presses are refused on the client copy, by anyone other than the owner, and when there
        // is no signal.
        if (this.serverDrone == null || !serverDrone.isOwnedBy(player) || this.getSignalPercent() <= 0) return false;
        return switch (id) {
            case BUTTON_TOGGLE_MOTORS -> {
                this.serverDrone.setMotorsArmed(!this.serverDrone.isMotorsArmed());
                yield true;
            }
            case BUTTON_TOGGLE_DETONATION_LOCK -> {
                this.serverDrone.setDetonationLocked(!this.serverDrone.isDetonationLocked());
                yield true;
            }
            case BUTTON_TOGGLE_GUIDANCE -> {
                // Active guidance is switched off without conditions. Turning it on requires the
                // guidance system to allow engagement, and the result reports the drone's state
                // after the setter instead of assuming the change took effect.
                if (this.serverDrone.isGuidanceActive()) {
                    this.serverDrone.setGuidanceActive(false);
                    yield true;
                }
                if (!P1SunGuidanceSystem.canEngage(this.serverDrone)) {
                    yield false;
                }
                this.serverDrone.setGuidanceActive(true);
                yield this.serverDrone.isGuidanceActive();
            }
            // Remote detonation reports the drone's own answer to the request.
            case BUTTON_REMOTE_DETONATE -> this.serverDrone.requestRemoteDetonation(player);
            default -> false;
        };
    }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) {
        // The client copy always stays open. The server closes the menu once the drone is removed
        // or the player no longer owns it.
        return this.serverDrone == null || !this.serverDrone.m_213877_() && this.serverDrone.isOwnedBy(player);
    }

    public UUID getDroneUUID() { return this.droneUUID; }
    public String getDimensionName() { return this.dimensionName; }
    @Nullable public P1SunEntity getServerDrone() { return this.serverDrone; }
    public P1SunFlightState getFlightState() {
        P1SunFlightState[] values = P1SunFlightState.values();
        // Clamping keeps an out-of-range ordinal from indexing outside the enum.
        return values[Mth.m_14045_(this.flightState.m_6501_(), 0, values.length - 1)];
    }
    public boolean isMotorsArmed() { return this.motorsArmed.m_6501_() != 0; }
    public boolean isDetonationLocked() { return this.detonationLocked.m_6501_() != 0; }
    public boolean isGuidanceActive() { return this.guidanceActive.m_6501_() != 0; }
    public float getBatteryFraction() { return this.batteryPermille.m_6501_() / 1000.0F; }
    public float getHealthFraction() { return this.healthPermille.m_6501_() / 1000.0F; }
    public float getThrottleFraction() { return this.throttlePermille.m_6501_() / 1000.0F; }
    public double getSpeedBlocksPerSecond() { return this.speedHundredths.m_6501_() / 100.0; }
    /**
     * Reassembles altitude from the two halves. For example, 700.5 blocks is 70050 hundredths,
     * with high part 1 and low part 4514, and (1 << 16) | 4514 gives 70050 again. Negative heights
     * also work because the high part is shifted arithmetically: -500 gives high -1 and low 65036,
     * which recombine to -500.
     */
    public double getAltitudeBlocks() { return ((this.altitudeHigh.m_6501_() << 16) | (this.altitudeHundredths.m_6501_() & 0xFFFF)) / 100.0; }
    public int getSignalPercent() { return Mth.m_14045_(this.signalPercent.m_6501_(), 0, 100); }
    public int getWarheadTier() { return Mth.m_14045_(this.warheadTier.m_6501_(), 0, 5); }
    public boolean hasWarhead() { return this.getWarheadTier() > 0; }
    public boolean hasTarget() { return this.targetPresent.m_6501_() != 0; }
    public int getTargetDistanceBlocks() { return this.targetDistance.m_6501_(); }
    public boolean isBatteryBurning() { return this.batteryBurning.m_6501_() != 0; }
    public boolean isControlDamaged() { return this.controlDamaged.m_6501_() != 0; }
    public int getMotorFailureMask() { return Mth.m_14045_(this.motorFailureMask.m_6501_(), 0, 15); }
    /**
     * Client-side check built only from synced flags: motors armed, battery not burning and
     * control not damaged.
     */
    public boolean canRequestGuidance() { return this.isMotorsArmed() && !this.isBatteryBurning() && !this.isControlDamaged(); }
    /**
     * Also needs a known target distance (-1 means none) of no more than 2800 blocks.
     */
    public boolean canEngageGuidance() {
        int distance = this.getTargetDistanceBlocks();
        return this.canRequestGuidance()
                && distance >= 0
                && distance <= 2800.0;
    }
}
