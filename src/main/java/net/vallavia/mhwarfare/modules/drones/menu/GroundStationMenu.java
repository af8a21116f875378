/*
 * Keeps a ground-station screen in step with a fixed list of linked drones and carries out the
 * station's commands and services on the server. The server builds one TrackedDrone row per live,
 * controllable drone entity, and the client rebuilds the same rows from the open buffer without
 * entities. Each row owns a DroneTelemetry whose data slots compute values from the live entity on
 * the server, while on the client they hold the last values received. On the server, every fourth
 * broadcast packs all rows into int arrays and sends them as a fleet telemetry packet, which
 * applyFleetTelemetry writes back on the client. Button ids select a row, remove it, open the
 * flight terminal, toggle radar frames, send engine, launch and gear commands that must pass a
 * jamming check, or charge and repair within 8 blocks using items from two service slots.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.energy.DroneEnergySourceType;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionIssue;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionWorkflow;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionWorkflowState;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationHeavyTelemetryMath;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.launch.HeavyStrikeLauncherSupport;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultSupport;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationFleetTelemetryS2CPacket;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerStatus;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.radar.RadarService;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshot;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationAccess;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationDroneListData;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationServiceData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalProfiles;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalRangePolicy;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelProfile;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalPropagationResilience;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class GroundStationMenu extends AbstractContainerMenu {
    /**
     * Upper bound on rows, applied both when the server collects entities and when the client
     * reads the count from the open buffer, so both sides agree on the largest possible list.
     */
    public static final int MAX_DRONES = 120;
    public static final int BUTTON_OPEN_TERMINAL = 0;
    public static final int BUTTON_ENGINE = 1;
    public static final int BUTTON_TAKEOFF_LAND = 2;
    public static final int BUTTON_GEAR = 3;
    public static final int BUTTON_CHARGE = 4;
    public static final int BUTTON_REPAIR = 5;
    public static final int BUTTON_REMOVE_SELECTED = 6;
    /**
     * Row selection uses ids BUTTON_SELECT_BASE + row index, so with the full 120 rows the ids run
     * from 100 to 219. They never reach the radar ids 900 and 901, nor the command ids 0 to 6.
     */
    public static final int BUTTON_SELECT_BASE = 100;
    /**
     * The range checks below compare a squared distance against the literal 64.0, which is this
     * value squared, so changing this constant alone does not move those checks.
     */
    public static final double SERVICE_RANGE_BLOCKS = 8.0;
    /**
     * Each accepted charge action adds up to this many watt-hours, capped at the drone's capacity,
     * and costs one item from the charge slot.
     */
    public static final double CHARGE_PER_REDSTONE_WH = 50.0;
    /**
     * Menu slot indices: the two service slots are added first, as indices 0 and 1, so the player
     * inventory occupies indices 2 to 37 and PLAYER_INVENTORY_END (38) is exclusive.
     */
    public static final int CHARGE_SERVICE_SLOT = 0;
    public static final int REPAIR_SERVICE_SLOT = 1;
    public static final int SERVICE_SLOT_COUNT = 2;
    private static final int PLAYER_INVENTORY_START = SERVICE_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 36;
    private final Inventory inventory;
    private final boolean serverSide;
    private final BlockPos stationPos;
    private final List<TrackedDrone> drones;
    /**
     * Index-aligned with drones: telemetry.get(i) always describes drones.get(i), because the
     * constructor fills it in list order and neither list changes afterwards.
     */
    private final List<DroneTelemetry> telemetry = new ArrayList<>();
    /**
     * The only value here that is registered with the menu through m_38895_, so the container's
     * own data sync carries the selection. It holds -1 when there are no rows.
     */
    private final DataSlot selectedIndex = DataSlot.m_39401_();
    private final Container serviceContainer;
    /**
     * Only read on the client side of ServiceSlot's active check. The screen can hide the service
     * slots, while the server keeps them active at all times.
     */
    private boolean serviceSlotsActive = true;
    /**
     * Counts broadcasts down between telemetry packets. It starts at 0, so the first broadcast
     * sends straight away and resets it to 3.
     */
    private int telemetrySyncCooldown;
    public static final int BUTTON_RADAR_OPEN = 900;
    public static final int BUTTON_RADAR_CLOSE = 901;

    /**
     * Set only on the server by the radar open and close buttons. While true, broadcasts also push
     * radar snapshots.
     */
    private boolean radarView;
    /**
     * Long.MIN_VALUE marks that no radar frame has been sent since the view was last toggled, so
     * the next broadcast sends one regardless of the 10-tick spacing.
     */
    private long lastRadarFrame = Long.MIN_VALUE;
    private RadarSnapshot radarSnapshot = RadarSnapshot.EMPTY;
    private long radarReceivedTick = Long.MIN_VALUE;

    /**
     * Client-only sink for radar packets. On the server the call does nothing, so the server copy
     * keeps RadarSnapshot.EMPTY.
     */
    public void applyRadarSnapshot(RadarSnapshot snap, long receivedTick) {
        if (!serverSide) {
            radarSnapshot = snap;
            radarReceivedTick = receivedTick;
        }
    }

    public RadarSnapshot radarSnapshot() { return radarSnapshot; }

    public long radarReceivedTick() { return radarReceivedTick; }
    /**
     * A slot over the service container that accepts only stacks passing its placement rule and
     * can be hidden on the client.
     */
    private final class ServiceSlot extends Slot {
        private final Predicate<ItemStack> placementRule;

        private ServiceSlot(Container container, int slot, int x, int y, Predicate<ItemStack> placementRule) {
            super(container, slot, x, y);
            this.placementRule = placementRule;
        }

        /**
         * A null stack is rejected before the rule runs, so the predicates never see null.
         */
        @Override
        public boolean m_5857_(ItemStack stack) {
            return stack != null && this.placementRule.test(stack);
        }

        /**
         * On the server this always returns true, so item transfers into service slots never
         * depend on what the screen has hidden.
         */
        @Override
        public boolean m_6659_() {
            return GroundStationMenu.this.serverSide || GroundStationMenu.this.serviceSlotsActive;
        }
    }


    /**
     * Client-side entry point: decodes the station position and drone rows from the open buffer
     * and builds a menu with no live entities.
     */
    public GroundStationMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, GroundStationMenu.readClientOpenData(buffer));
    }

    private GroundStationMenu(int containerId, Inventory inventory, ClientOpenData openData) {
        this(containerId, inventory, openData.drones(), false, openData.stationPos());
    }

    /**
     * Server-side entry point: filters the given entities into rows and marks the menu as server
     * side, so data slots compute live values.
     */
    public GroundStationMenu(int containerId, Inventory inventory, List<Entity> drones, BlockPos stationPos) {
        this(containerId, inventory, GroundStationMenu.createServerEntries(drones), true, stationPos);
    }

    /**
     * Order matters here. The service container needs the normalised station position, slots must
     * be added as service slots first and then the player inventory to match the slot index
     * constants, and telemetry is built last so each row's index lines up with drones.
     */
    private GroundStationMenu(int containerId, Inventory inventory, List<TrackedDrone> drones, boolean serverSide, BlockPos stationPos) {
        super(ModMenus.GROUND_STATION.get(), containerId);
        this.inventory = inventory;
        this.serverSide = serverSide;
        // Normalised once with m_7949_, so the service container key, the range checks and
        // stillValid all use this same stored value.
        this.stationPos = stationPos.m_7949_();
        // The row list is fixed for the life of the menu. Selection ids and telemetry indices
        // depend on that, which is why removing a drone reopens the menu rather than editing this
        // list.
        this.drones = List.copyOf(drones);
        this.serviceContainer = GroundStationMenu.createServiceContainer(inventory, serverSide, this.stationPos);
        this.addServiceSlots();
        this.addPlayerInventorySlots(inventory);
        // Starts on the first row when any exist; the argument list and the copied list have the
        // same size.
        this.selectedIndex.m_6422_(drones.isEmpty() ? -1 : 0);
        this.m_38895_(this.selectedIndex);
        for (TrackedDrone drone : this.drones) {
            this.telemetry.add(new DroneTelemetry(drone));
        }
    }

    /**
     * On a server level the container comes from GroundStationServiceData, keyed by station
     * position, so items in the service slots stay with the station rather than with this menu.
     * The client, and any non-server level, gets a plain two-slot container that the standard slot
     * sync fills.
     */
    private static Container createServiceContainer(Inventory inventory, boolean serverSide, BlockPos stationPos) {
        if (serverSide && inventory.f_35978_.m_9236_() instanceof ServerLevel level) return GroundStationServiceData.get(level).createContainer(stationPos);
        return new SimpleContainer(SERVICE_SLOT_COUNT);
    }

    private void addServiceSlots() {
        // The charge slot takes only Items.f_42451_. The repair slot takes the three items that
        // repairItem maps repair materials to, so every material the server may ask for can be
        // placed.
        this.m_38897_(new ServiceSlot(this.serviceContainer, CHARGE_SERVICE_SLOT, 214, 246, stack -> stack.m_150930_(Items.f_42451_)));
        this.m_38897_(new ServiceSlot(this.serviceContainer, REPAIR_SERVICE_SLOT, 286, 246, stack -> stack.m_150930_(Items.f_42416_) || stack.m_150930_(Items.f_151052_) || stack.m_150930_(Items.f_42451_)));
    }

    /**
     * Standard player layout at 18-pixel spacing: inventory indices 9 to 35 in three rows, then
     * hotbar indices 0 to 8 sitting 58 pixels below the first row. For example, row 1, column 2 is
     * inventory index 2 + 9 + 9 = 20, drawn at (215, 374).
     */
    private void addPlayerInventorySlots(Inventory inventory) {
        final int startX = 179;
        final int startY = 356;
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(inventory, column + row * 9 + 9, startX + column * 18, startY + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(inventory, column, startX + column * 18, startY + 58));
        }
    }

    /**
     * Called from the client screen. It only affects the client, because the server slot ignores
     * this flag.
     */
    public void setServiceSlotsActive(boolean active) {
        this.serviceSlotsActive = active;
    }

    /**
     * Skips null, removed and non-controllable entities, and anything past MAX_DRONES. The loop
     * uses continue, so once 120 rows exist every later entity is skipped. The dimension string
     * and signal range are captured once, when the menu opens.
     */
    private static List<TrackedDrone> createServerEntries(List<Entity> source) {
        List<TrackedDrone> result = new ArrayList<>();
        if (source == null) return result;
        for (Entity drone : source) {
            // A null source list yields an empty list, so the menu still opens, with no selection.
            if (drone == null || drone.m_213877_() || !DroneEntityResolver.isControllableDrone(drone) || result.size() >= MAX_DRONES) continue;
            result.add(new TrackedDrone(drone.m_20148_(), DroneEntityResolver.typeId(drone), drone.m_9236_().m_46472_().m_135782_().toString(), drone, signalRangeBlocks(drone)));
        }
        return result;
    }

    /**
     * Reads in the writer's order: station position, a variable-length count clamped to 0..120,
     * then for each drone a UUID, a type id string and a dimension string. Client rows have no
     * entity and a signal range of 0, so every live lookup on the client reports offline.
     */
    private static ClientOpenData readClientOpenData(FriendlyByteBuf buffer) {
        BlockPos stationPos = buffer.m_130135_();
        int count = Mth.m_14045_(buffer.m_130242_(), 0, MAX_DRONES);
        List<TrackedDrone> result = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            result.add(new TrackedDrone(buffer.m_130259_(), buffer.m_130277_(), buffer.m_130277_(), null, 0.0));
        }
        return new ClientOpenData(stationPos, List.copyOf(result));
    }

    /**
     * On the server, reads evaluate the supplier each time and writes only update clientValue,
     * which server reads never see. On the client, reads return the last value written, 0 until
     * the first telemetry packet arrives. These slots are not registered with the menu; they
     * travel only in the fleet telemetry packet.
     */
    private DataSlot createDataSlot(IntSupplier serverValue) {
        return new DataSlot(){
            private int clientValue;

            @Override
            public int m_6501_() {
                return GroundStationMenu.this.serverSide ? serverValue.getAsInt() : this.clientValue;
            }

            @Override
            public void m_6422_(int value) {
                this.clientValue = value;
            }
        };
    }

    // Carries a full int as two 16-bit data slots.
    private final class SyncedInt {
        private final DataSlot low;
        private final DataSlot high;

        private SyncedInt(IntSupplier supplier) {
            // The high half uses an unsigned shift and then a mask, so negative values survive.
            // For example, -5 is 0xFFFFFFFB, which splits into low 0xFFFB and high 0xFFFF.
            this.low = GroundStationMenu.this.createDataSlot(() -> supplier.getAsInt() & 0xFFFF);
            this.high = GroundStationMenu.this.createDataSlot(() -> supplier.getAsInt() >>> 16 & 0xFFFF);
        }

        /**
         * Reassembles both halves. Continuing the example, 0xFFFB | 0xFFFF << 16 gives 0xFFFFFFFB,
         * which is -5 again, so negative block coordinates round-trip exactly.
         */
        private int get() {
            return this.low.m_6501_() & 0xFFFF | (this.high.m_6501_() & 0xFFFF) << 16;
        }

        /**
         * Low is always placed before high; this order is part of each row's wire layout.
         */
        private void appendTo(List<DataSlot> output) {
            output.add(this.low);
            output.add(this.high);
        }
    }

    /**
     * One drone's telemetry: server-side suppliers that read the live entity, in a fixed order of
     * data slots that serves as the packet layout for that row.
     */
    private final class DroneTelemetry {
        private final SyncedInt x;
        private final SyncedInt y;
        private final SyncedInt z;
        private final SyncedInt storedEnergyTenths;
        private final SyncedInt capacityTenths;
        private final DataSlot state;
        private final DataSlot batteryPercent;
        private final DataSlot healthHundredths;
        private final DataSlot maximumHealthHundredths;
        private final DataSlot signalPercent;
        private final DataSlot fiberState;
        private final DataSlot online;
        private final DataSlot gearRetracted;
        private final DataSlot fp1EngineState;
        private final DataSlot fp1LaunchLocked;
        private final DataSlot fp1LaunchBooster;
        private final DataSlot fp1WorkflowState;
        private final DataSlot fp1MissionIssue;
        private final DataSlot fp1AutopilotPhase;
        private final DataSlot fp1AutopilotEnabled;
        private final DataSlot fp1ActiveTargetKind;
        private final DataSlot fp1ActiveTargetOrdinal;
        private final DataSlot fp1MissionElementCount;
        private final SyncedInt fp1ActiveDistanceBlocks;
        private final SyncedInt fp1EtaSeconds;
        private final DataSlot heavySpeedKmh;
        private final DataSlot heavyThrottlePercent;
        private final DataSlot fp1ActiveTargetPresent;
        private final SyncedInt fp1ActiveTargetX;
        private final SyncedInt fp1ActiveTargetY;
        private final SyncedInt fp1ActiveTargetZ;
        private final SyncedInt heavyAglBlocks;
        private final DataSlot flightSpeedKmh;
        private final DataSlot flightThrottlePercent;
        private final DataSlot flightMotorSpoolPercent;
        private final DataSlot flightPitchTenths;
        private final DataSlot flightRollTenths;
        private final DataSlot flightHeadingDegrees;
        private final DataSlot flightVerticalSpeedTenthsKmh;
        /**
         * Game-time sample at which fp1LastSnapshot was captured. Long.MIN_VALUE forces a capture
         * on the first FP1 read.
         */
        private long fp1SnapshotSample = Long.MIN_VALUE;
        private FP1MissionWorkflow.Snapshot fp1LastSnapshot = FP1MissionWorkflow.Snapshot.offline();
        private final DataSlot batteryVoltageTenths;
        private final DataSlot batteryCurrentTenths;
        private final DataSlot batteryTemperatureTenths;
        private final DataSlot batteryBurning;
        private final DataSlot overallConditionThousandths;
        private final DataSlot repairMaterial;
        private final List<DataSlot> subsystemConditionThousandths = new ArrayList<>();
        private final List<DataSlot> networkFields = new ArrayList<>();

        /**
         * Every supplier captures the same TrackedDrone. On the client the entity is null and
         * createDataSlot never calls the supplier there, so these lambdas only ever run on the
         * server.
         */
        private DroneTelemetry(TrackedDrone drone) {
            this.x = new SyncedInt(() -> GroundStationMenu.this.coordinate(drone, Axis.X));
            this.y = new SyncedInt(() -> GroundStationMenu.this.coordinate(drone, Axis.Y));
            this.z = new SyncedInt(() -> GroundStationMenu.this.coordinate(drone, Axis.Z));
            // Energy travels as tenths of a watt-hour. For example, 123.45 Wh becomes
            // Math.round(1234.5) = 1235, which the getter decodes as 123.5 Wh.
            this.storedEnergyTenths = new SyncedInt(() -> (int)Math.round(GroundStationMenu.this.power(drone).storedEnergyWattHours() * 10.0));
            this.capacityTenths = new SyncedInt(() -> (int)Math.round(GroundStationMenu.this.power(drone).capacityWattHours() * 10.0));
            // An offline drone reports READY rather than a separate offline state; the online slot
            // is what tells the two apart.
            this.state = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e == null ? Sych1State.READY.ordinal() : GroundStationMenu.displayState(e).ordinal();
            });
            this.batteryPercent = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.this.power(drone).chargePercent());
            // Health travels in hundredths, so 87.5 becomes 8750; offline drones report 0.
            this.healthHundredths = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e == null ? 0 : Math.round(GroundStationMenu.healthValue(e) * 100.0f);
            });
            this.maximumHealthHundredths = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e == null ? 0 : Math.round(GroundStationMenu.maximumHealthValue(e) * 100.0f);
            });
            this.signalPercent = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.this.calculateSignalStrength(drone));
            this.online = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.onlineEntity(drone) == null ? 0 : 1);
            this.gearRetracted = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e instanceof Sych1Entity sych && sych.isGearRetracted() ? 1 : 0;
            });
            // Despite the field name, this also covers the catapult jet and the two rail-launched
            // types, mapping their motor state onto FP1EngineState ordinals. Any other type
            // reports OFF.
            this.fp1EngineState = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                if (e instanceof FP1Entity fp1) return fp1.getEngineState().ordinal();
                if (e instanceof AlexaSpatiumEntity alexa) {
                    return GroundStationMenu.alexaGroundEngineState(alexa).ordinal();
                }
                if (e instanceof HornetEntity hornet) {
                    return GroundStationMenu.railElectricGroundEngineState(
                                    hornet.isLaunchLocked(),
                                    hornet.isRailMotorRequested(),
                                    hornet.isArmed(),
                                    hornet.getMotorSpool())
                            .ordinal();
                }
                if (e instanceof LancetEntity lancet) {
                    return GroundStationMenu.railElectricGroundEngineState(
                                    lancet.isLaunchLocked(),
                                    lancet.isRailMotorRequested(),
                                    lancet.isArmed(),
                                    lancet.getMotorSpool())
                            .ordinal();
                }
                return FP1EngineState.OFF.ordinal();
            });
            this.fp1LaunchLocked = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                if (e instanceof FP1Entity fp1) return fp1.isHeavyLaunchLocked() ? 1 : 0;
                if (e instanceof AlexaSpatiumEntity alexa) return alexa.isJetCatapultLocked() ? 1 : 0;
                if (e instanceof HornetEntity hornet) return hornet.isLaunchLocked() ? 1 : 0;
                if (e instanceof LancetEntity lancet) return lancet.isLaunchLocked() ? 1 : 0;
                return 0;
            });
            this.fp1LaunchBooster = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e instanceof FP1Entity fp1 && fp1.hasInstalledLaunchBooster() ? 1 : 0;
            });
            // These FP1 mission fields all go through fp1Snapshot, so within one sample period
            // they all describe the same captured workflow state instead of capturing it once per
            // field.
            this.fp1WorkflowState = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).state().id());
            this.fp1MissionIssue = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).issue().id());
            this.fp1AutopilotPhase = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).autopilotPhase().id());
            this.fp1AutopilotEnabled = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).autopilotEnabled() ? 1 : 0);
            this.fp1ActiveTargetKind = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).activeTargetKind());
            this.fp1ActiveTargetOrdinal = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).activeTargetOrdinal());
            this.fp1MissionElementCount = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).totalMissionElements());
            this.fp1ActiveDistanceBlocks = new SyncedInt(() -> fp1Snapshot(drone).activeDistanceBlocks());
            this.fp1EtaSeconds = new SyncedInt(() -> fp1Snapshot(drone).etaSeconds());
            // Only FP1 reports a heavy speed; every other type sends 0.
            this.heavySpeedKmh = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e instanceof FP1Entity fp1
                        ? GroundStationHeavyTelemetryMath.speedKmh(fp1.m_20184_().m_82553_())
                        : 0;
            });
            // FP1 throttle comes from its power command; the catapult jet reports engine spool as
            // 0..100 percent instead.
            this.heavyThrottlePercent = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                if (e instanceof FP1Entity fp1) {
                    return GroundStationHeavyTelemetryMath.throttlePercent(fp1.getPowerCommand());
                }
                if (e instanceof AlexaSpatiumEntity alexa) {
                    return Mth.m_14045_(Math.round(alexa.getEngineSpool() * 100.0F), 0, 100);
                }
                return 0;
            });
            // A separate presence flag is needed because 0 is a valid coordinate, and the
            // coordinate slots also send 0 when there is no target.
            this.fp1ActiveTargetPresent = GroundStationMenu.this.createDataSlot(() -> fp1Snapshot(drone).activeTargetPosition() == null ? 0 : 1);
            this.fp1ActiveTargetX = new SyncedInt(() -> GroundStationMenu.activeTargetCoordinate(fp1Snapshot(drone), Axis.X));
            this.fp1ActiveTargetY = new SyncedInt(() -> GroundStationMenu.activeTargetCoordinate(fp1Snapshot(drone), Axis.Y));
            this.fp1ActiveTargetZ = new SyncedInt(() -> GroundStationMenu.activeTargetCoordinate(fp1Snapshot(drone), Axis.Z));
            // Computed only for the selected row, because it raycasts down through the world;
            // every other row sends -1.
            this.heavyAglBlocks = new SyncedInt(() -> GroundStationMenu.this.selectedHeavyAglBlocks(drone));
            // These flight readings are non-zero only for the expanded-telemetry types. For every
            // other drone the helpers return 0.
            this.flightSpeedKmh = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.flightSpeedKmh(GroundStationMenu.onlineEntity(drone)));
            this.flightThrottlePercent = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.flightThrottlePercent(GroundStationMenu.onlineEntity(drone)));
            this.flightMotorSpoolPercent = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.flightMotorSpoolPercent(GroundStationMenu.onlineEntity(drone)));
            this.flightPitchTenths = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.flightPitchTenths(GroundStationMenu.onlineEntity(drone)));
            this.flightRollTenths = GroundStationMenu.this.createDataSlot(() -> GroundStationMenu.flightRollTenths(GroundStationMenu.onlineEntity(drone)));
            this.flightHeadingDegrees =
                    GroundStationMenu.this.createDataSlot(
                            () -> GroundStationMenu.flightHeadingDegrees(GroundStationMenu.onlineEntity(drone)));
            this.flightVerticalSpeedTenthsKmh =
                    GroundStationMenu.this.createDataSlot(
                            () -> GroundStationMenu.flightVerticalSpeedTenthsKmh(GroundStationMenu.onlineEntity(drone)));
            this.batteryVoltageTenths = GroundStationMenu.this.createDataSlot(() -> (int)Math.round(GroundStationMenu.this.power(drone).voltageVolts() * 10.0));
            this.batteryCurrentTenths = GroundStationMenu.this.createDataSlot(() -> (int)Math.round(GroundStationMenu.this.power(drone).currentAmps() * 10.0));
            this.batteryTemperatureTenths = GroundStationMenu.this.createDataSlot(() -> (int)Math.round(GroundStationMenu.this.power(drone).temperatureCelsius() * 10.0));
            // Only the five types tested here can report a burning battery; every other type sends
            // 0.
            this.batteryBurning = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                if (e instanceof Sych1Entity sych) return sych.isBatteryBurning() ? 1 : 0;
                if (e instanceof MavicEntity mavic) return mavic.isBatteryBurning() ? 1 : 0;
                if (e instanceof WildHornetsEntity wildHornets) return wildHornets.isBatteryBurning() ? 1 : 0;
                if (e instanceof P1SunEntity p1Sun) return p1Sun.isBatteryBurning() ? 1 : 0;
                if (e instanceof BabaYagaEntity babaYaga) return babaYaga.isBatteryBurning() ? 1 : 0;
                return 0;
            });
            this.overallConditionThousandths = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                return e == null ? 0 : (int)Math.round(GroundStationMenu.condition(e) * 1000.0);
            });
            // Sends the ordinal of the material the next repair needs, or -1 when nothing is
            // repairable. For Sych1 this comes from the damage system; for three other types any
            // health below 100 asks for STRUCTURAL.
            this.repairMaterial = GroundStationMenu.this.createDataSlot(() -> {
                Entity e = GroundStationMenu.onlineEntity(drone);
                if (e instanceof Sych1Entity sych) {
                    DroneDamageSystem.RepairTarget target = DroneDamageSystem.nextRepairTarget(sych);
                    return target == null ? -1 : target.material().ordinal();
                }
                if (e instanceof MavicEntity mavic && mavic.getHealthValue() < 100.0f) {
                    return DroneDamageSystem.RepairMaterial.STRUCTURAL.ordinal();
                }
                if (e instanceof WildHornetsEntity wildHornets && wildHornets.getHealthValue() < 100.0f) {
                    return DroneDamageSystem.RepairMaterial.STRUCTURAL.ordinal();
                }
                if (e instanceof P1SunEntity p1Sun && p1Sun.getHealthValue() < 100.0f) {
                    return DroneDamageSystem.RepairMaterial.STRUCTURAL.ordinal();
                }
                return -1;
            });
            // One slot per DroneSubsystem value, in ordinal order, which is how
            // getSubsystemConditionPercent finds them. Only Sych1 has per-subsystem values; other
            // drones repeat their overall condition in every slot.
            for (DroneSubsystem subsystem : DroneSubsystem.values()) {
                DataSlot condition = GroundStationMenu.this.createDataSlot(() -> {
                    Entity e = GroundStationMenu.onlineEntity(drone);
                    if (e instanceof Sych1Entity sych) return (int)Math.round(DroneDamageSystem.getCondition(sych, subsystem) * 1000.0);
                    return e == null ? 0 : (int)Math.round(GroundStationMenu.condition(e) * 1000.0);
                });
                this.subsystemConditionThousandths.add(condition);
            }
            // The order of additions below is the wire layout of a row. Server and client build it
            // with this same code, so positions agree as long as the order stays the same on both
            // sides. A row holds 56 ints plus one per DroneSubsystem value.
            this.x.appendTo(this.networkFields);
            this.y.appendTo(this.networkFields);
            this.z.appendTo(this.networkFields);
            this.storedEnergyTenths.appendTo(this.networkFields);
            this.capacityTenths.appendTo(this.networkFields);
            this.fp1ActiveDistanceBlocks.appendTo(this.networkFields);
            this.fp1EtaSeconds.appendTo(this.networkFields);
            this.networkFields.add(this.state);
            this.networkFields.add(this.batteryPercent);
            this.networkFields.add(this.healthHundredths);
            this.networkFields.add(this.maximumHealthHundredths);
            this.networkFields.add(this.signalPercent);
            this.networkFields.add(this.online);
            this.networkFields.add(this.gearRetracted);
            this.networkFields.add(this.fp1EngineState);
            this.networkFields.add(this.fp1LaunchLocked);
            this.networkFields.add(this.fp1LaunchBooster);
            this.networkFields.add(this.fp1WorkflowState);
            this.networkFields.add(this.fp1MissionIssue);
            this.networkFields.add(this.fp1AutopilotPhase);
            this.networkFields.add(this.fp1AutopilotEnabled);
            this.networkFields.add(this.fp1ActiveTargetKind);
            this.networkFields.add(this.fp1ActiveTargetOrdinal);
            this.networkFields.add(this.fp1MissionElementCount);
            this.networkFields.add(this.batteryVoltageTenths);
            this.networkFields.add(this.batteryCurrentTenths);
            this.networkFields.add(this.batteryTemperatureTenths);
            this.networkFields.add(this.batteryBurning);
            this.networkFields.add(this.overallConditionThousandths);
            this.networkFields.add(this.repairMaterial);
            this.networkFields.addAll(this.subsystemConditionThousandths);
            this.networkFields.add(this.heavySpeedKmh);
            this.networkFields.add(this.heavyThrottlePercent);
            this.networkFields.add(this.fp1ActiveTargetPresent);
            this.fp1ActiveTargetX.appendTo(this.networkFields);
            this.fp1ActiveTargetY.appendTo(this.networkFields);
            this.fp1ActiveTargetZ.appendTo(this.networkFields);
            this.heavyAglBlocks.appendTo(this.networkFields);
            this.networkFields.add(this.flightSpeedKmh);
            this.networkFields.add(this.flightThrottlePercent);
            this.networkFields.add(this.flightMotorSpoolPercent);
            this.networkFields.add(this.flightPitchTenths);
            this.networkFields.add(this.flightRollTenths);
            this.networkFields.add(this.flightHeadingDegrees);
            this.networkFields.add(this.flightVerticalSpeedTenthsKmh);
            // 0 means the drone is not a fiber drone and 3 means the fiber is broken. 2 means the
            // drone is in the player's level, owned by the menu's player and linked; any other
            // fiber drone reports 1.
            this.fiberState = GroundStationMenu.this.createDataSlot(() -> {
                Entity entity = GroundStationMenu.onlineEntity(drone);
                if (!(entity instanceof Khizhak13Entity fiber)) return 0;
                if (fiber.isFiberBroken()) return 3;
                return fiber.m_9236_() == inventory.f_35978_.m_9236_() && fiber.isOwnedBy(inventory.f_35978_) && fiber.isFiberLinked() ? 2 : 1;
            });
            // Appended after all the other fields, so it is the last int of each row.
            this.networkFields.add(this.fiberState);
        }

        /**
         * Evaluates every field once, in layout order. On the server this is where the
         * entity-reading suppliers actually run.
         */
        private int[] snapshot() {
            int[] values = new int[this.networkFields.size()];
            for (int index = 0; index < values.length; ++index) {
                values[index] = this.networkFields.get(index).m_6501_();
            }
            return values;
        }

        /**
         * Accepts arrays of any length. Extra values are ignored and missing ones leave the
         * previous value, so a shorter row cannot cause an index error.
         */
        private void apply(int[] values) {
            if (values == null) return;
            int count = Math.min(values.length, this.networkFields.size());
            for (int index = 0; index < count; ++index) {
                this.networkFields.get(index).m_6422_(values[index]);
            }
        }

        /**
         * The sample index is game time shifted right by 2, so a new capture happens at most once
         * per four game ticks. For example, ticks 100 to 103 all give sample 25 and share one
         * capture. Non-FP1 or offline drones get the offline snapshot and do not touch the cache.
         */
        private FP1MissionWorkflow.Snapshot fp1Snapshot(TrackedDrone drone) {
            Entity entity = GroundStationMenu.onlineEntity(drone);
            if (!(entity instanceof FP1Entity fp1)) {
                return FP1MissionWorkflow.Snapshot.offline();
            }
            long sample = fp1.m_9236_().m_46467_() >> 2;
            if (sample != this.fp1SnapshotSample) {
                this.fp1LastSnapshot = FP1MissionWorkflow.capture(fp1);
                this.fp1SnapshotSample = sample;
            }
            return this.fp1LastSnapshot;
        }
    }

    /**
     * A null entity fails every instanceof test, so offline drones read as not expanded.
     */
    private static boolean isExpandedFlightTelemetryAircraft(@Nullable Entity entity) {
        return entity instanceof AlexaSpatiumEntity
                || entity instanceof HornetEntity
                || entity instanceof LancetEntity;
    }

    /**
     * Converts the length of the entity's per-tick velocity vector to km/h using the shared
     * heavy-telemetry conversion.
     */
    private static int flightSpeedKmh(@Nullable Entity entity) {
        return isExpandedFlightTelemetryAircraft(entity)
                ? GroundStationHeavyTelemetryMath.speedKmh(entity.m_20184_().m_82553_())
                : 0;
    }

    /**
     * Each type exposes its throttle differently. The value is scaled to percent and clamped to
     * 0..100, so an out-of-range input cannot overflow the display.
     */
    private static int flightThrottlePercent(@Nullable Entity entity) {
        float throttle = 0.0f;
        if (entity instanceof AlexaSpatiumEntity alexa) {
            throttle = alexa.getAppliedThrottleCommand();
        } else if (entity instanceof HornetEntity hornet) {
            throttle = hornet.getThrottleInput();
        } else if (entity instanceof LancetEntity lancet) {
            throttle = lancet.getThrottleInput();
        }
        return Mth.m_14045_(Math.round(throttle * 100.0f), 0, 100);
    }

    /**
     * Same scaling and clamping as throttle, applied to engine or motor spool.
     */
    private static int flightMotorSpoolPercent(@Nullable Entity entity) {
        float spool = 0.0f;
        if (entity instanceof AlexaSpatiumEntity alexa) {
            spool = alexa.getEngineSpool();
        } else if (entity instanceof HornetEntity hornet) {
            spool = hornet.getMotorSpool();
        } else if (entity instanceof LancetEntity lancet) {
            spool = lancet.getMotorSpool();
        }
        return Mth.m_14045_(Math.round(spool * 100.0f), 0, 100);
    }

    /**
     * The sign is flipped so that nose-up reads positive, and the value is sent in tenths: a pitch
     * angle of -12.3 from m_146909_ becomes 123.
     */
    private static int flightPitchTenths(@Nullable Entity entity) {
        return isExpandedFlightTelemetryAircraft(entity) ? Math.round(-entity.m_146909_() * 10.0f) : 0;
    }

    /**
     * Sent in tenths of a degree and not clamped, so negative roll is kept as negative values.
     */
    private static int flightRollTenths(@Nullable Entity entity) {
        float roll = 0.0f;
        if (entity instanceof AlexaSpatiumEntity alexa) {
            roll = alexa.getRollDegrees();
        } else if (entity instanceof HornetEntity hornet) {
            roll = hornet.getRollDegrees();
        } else if (entity instanceof LancetEntity lancet) {
            roll = lancet.getRollDegrees();
        }
        return Math.round(roll * 10.0f);
    }

    /**
     * The yaw is wrapped into a signed half-turn, rounded, then folded into 0..359. For example,
     * -90 becomes 270 and -0.4 rounds to 0.
     */
    private static int flightHeadingDegrees(@Nullable Entity entity) {
        if (!isExpandedFlightTelemetryAircraft(entity)) {
            return 0;
        }
        int heading = Math.round(Mth.m_14177_(entity.m_146908_()));
        return Math.floorMod(heading, 360);
    }

    /**
     * Vertical speed in blocks per tick times 20 ticks per second times 3.6 gives km/h, and times
     * 10 gives tenths, hence 720. For example, 0.05 blocks per tick becomes 36, which is 3.6 km/h.
     */
    private static int flightVerticalSpeedTenthsKmh(@Nullable Entity entity) {
        if (!isExpandedFlightTelemetryAircraft(entity)) {
            return 0;
        }
        return (int)Math.round(entity.m_20184_().f_82480_ * 720.0);
    }

    /**
     * Uses the entity's block position, so values are whole blocks; offline drones report 0 on
     * every axis.
     */
    private int coordinate(TrackedDrone drone, Axis axis) {
        Entity e = GroundStationMenu.onlineEntity(drone);
        if (e == null) {
            return 0;
        }
        return switch (axis) {
            case X -> e.m_20183_().m_123341_();
            case Y -> e.m_20183_().m_123342_();
            case Z -> e.m_20183_().m_123343_();
        };
    }

    /**
     * A missing snapshot or target gives 0; hasFp1ActiveTargetPosition tells that apart from a
     * real 0.
     */
    private static int activeTargetCoordinate(FP1MissionWorkflow.Snapshot snapshot, Axis axis) {
        BlockPos target = snapshot == null ? null : snapshot.activeTargetPosition();
        if (target == null) {
            return 0;
        }
        return switch (axis) {
            case X -> target.m_123341_();
            case Y -> target.m_123342_();
            case Z -> target.m_123343_();
        };
    }

    /**
     * Gives height above ground for the selected row's FP1 only, and -1 in every other case. It
     * also gives -1 when the aircraft's chunk is not returned by the chunk source, when its height
     * is not finite or lies below the world's minimum, or when the downward ray hits nothing.
     */
    private int selectedHeavyAglBlocks(TrackedDrone drone) {
        int selected = this.selectedIndex.m_6501_();
        if (selected < 0 || selected >= this.drones.size() || !this.drones.get(selected).uuid().equals(drone.uuid())) {
            return -1;
        }
        Entity e = GroundStationMenu.onlineEntity(drone);
        if (!(e instanceof FP1Entity fp1)) {
            return -1;
        }
        if (!(fp1.m_9236_() instanceof ServerLevel level) || fp1.m_213877_()) {
            return -1;
        }
        // Floors the position to a block and shifts by 4 to get the chunk coordinate. For example,
        // x = -1.5 floors to -2, and -2 >> 4 is -1.
        int chunkX = Mth.m_14107_(fp1.m_20185_()) >> 4;
        int chunkZ = Mth.m_14107_(fp1.m_20189_()) >> 4;
        if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
            return -1;
        }
        double aircraftY = fp1.m_20186_();
        if (!Double.isFinite(aircraftY) || aircraftY < (double)level.m_141937_()) {
            return -1;
        }
        // Starts the ray no higher than one block above the build limit and ends it one block
        // below the world's minimum height. It tests block colliders and any fluid, so water
        // surfaces count as ground.
        double rayStartY = Math.min(aircraftY, (double)(level.m_151558_() + 1));
        Vec3 rayStart = new Vec3(fp1.m_20185_(), rayStartY, fp1.m_20189_());
        Vec3 rayEnd = new Vec3(fp1.m_20185_(), (double)(level.m_141937_() - 1), fp1.m_20189_());
        BlockHitResult hit = level.m_45547_(new ClipContext(rayStart, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, fp1));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return -1;
        }
        return GroundStationHeavyTelemetryMath.aglBlocks(aircraftY, hit.m_82450_().f_82480_);
    }

    /**
     * Sych1 uses the full power-system snapshot and the other battery types get a synthesized
     * snapshot with fixed or loadout capacities. The two fuel types report their fuel fraction as
     * stored energy against a capacity of 1.0, so half a tank shows as 0.5 out of 1.0 after the
     * tenths round trip. Offline or unknown types get EMPTY_POWER.
     */
    private DronePowerSystem.PowerSnapshot power(TrackedDrone drone) {
        Entity e = GroundStationMenu.onlineEntity(drone);
        if (e instanceof Sych1Entity sych) return DronePowerSystem.getSnapshot(sych);
        if (e instanceof WildHornetsEntity wildHornets)
            return GroundStationMenu.simplePowerSnapshot(wildHornets.getBatteryWattHours(), WildHornetsLoadout.batteryCapacityWh(wildHornets.getFrameStack()), WildHornetsLoadout.nominalVoltage(wildHornets.getFrameStack()));
        if (e instanceof MavicEntity mavic)
            return GroundStationMenu.simplePowerSnapshot(mavic.getBatteryWattHours(), MavicLoadout.batteryCapacityWh(mavic.getFrameStack()), MavicLoadout.nominalVoltage(mavic.getFrameStack()));
        if (e instanceof P1SunEntity p1Sun)
            return GroundStationMenu.simplePowerSnapshot(p1Sun.getBatteryWattHours(), 520.0, 50.4);
        if (e instanceof Molniya1Entity molniya1) return GroundStationMenu.simplePowerSnapshot(molniya1.getBatteryWattHours(), 720.0, 50.4);
        if (e instanceof HornetEntity hornet) return GroundStationMenu.simplePowerSnapshot(hornet.getBatteryWattHours(), 444.0, 50.4);
        if (e instanceof LancetEntity lancet)
            return GroundStationMenu.simplePowerSnapshot(lancet.getBatteryWattHours(), 300.0, 48.0);
        if (e instanceof BabaYagaEntity babaYaga)
            return GroundStationMenu.simplePowerSnapshot(babaYaga.getBatteryWattHours(), BabaYagaLoadout.batteryCapacityWh(babaYaga.getFrameStack()), 50.4);
        if (e instanceof FP1Entity fp1) return GroundStationMenu.fuelPowerSnapshot(fp1.getFuelFraction());
        if (e instanceof AlexaSpatiumEntity alexa) return GroundStationMenu.fuelPowerSnapshot(alexa.getFuelFraction());
        return EMPTY_POWER;
    }

    /**
     * Negative stored energy, capacity and voltage are raised to 0. A capacity of 0 or less
     * reports MISSING_BATTERY rather than NOMINAL.
     */
    private static DronePowerSystem.PowerSnapshot simplePowerSnapshot(double storedWh, double capacityWh, double voltage) {
        return new DronePowerSystem.PowerSnapshot(Math.max(0.0, storedWh), Math.max(0.0, capacityWh), 0.0, -1, 1.0, 1.0, capacityWh > 0.0 ? DronePowerStatus.NOMINAL : DronePowerStatus.MISSING_BATTERY, Math.max(0.0, voltage), 0.0, 20.0, 1.0, DroneEnergySourceType.ELECTRIC_BATTERY);
    }

    /**
     * The fraction is clamped to 0..1 before use, so bad fuel values cannot push stored energy
     * past the capacity of 1.0.
     */
    private static DronePowerSystem.PowerSnapshot fuelPowerSnapshot(double fraction) {
        double safe = Mth.m_14008_(fraction, 0.0, 1.0);
        return new DronePowerSystem.PowerSnapshot(safe, 1.0, 0.0, -1, 1.0, 1.0, DronePowerStatus.NOMINAL, 0.0, 0.0, 20.0, 1.0, DroneEnergySourceType.GASOLINE);
    }

    /**
     * Used for offline rows and for types with no power branch: zero energy and capacity, reported
     * as MISSING_BATTERY.
     */
    private static final DronePowerSystem.PowerSnapshot EMPTY_POWER = new DronePowerSystem.PowerSnapshot(0.0, 0.0, 0.0, -1, 0.0, 0.0, DronePowerStatus.MISSING_BATTERY, 0.0, 0.0, 20.0, 0.0, DroneEnergySourceType.ELECTRIC_BATTERY);



    /**
     * Computed once per row when the menu opens. The rail-launched types and the catapult jet have
     * their direct range adjusted by the propagation model for their control channel; every other
     * type uses the direct maximum unchanged.
     */
    private static double signalRangeBlocks(Entity entity) {
        double direct = DroneSignalRangePolicy.directMaximumBlocks(entity);
        if (!(entity instanceof HornetEntity) && !(entity instanceof LancetEntity) && !(entity instanceof AlexaSpatiumEntity)) return direct;
        SignalChannelProfile control = DroneSignalProfiles.linkBundleFor(entity).control();
        return SignalPropagationResilience.maximumRangeBlocks(entity, control, direct);
    }



    /**
     * Client rows never have an entity, so on the client this always gives null; on the server,
     * removed entities also count as offline.
     */
    @Nullable
    private static Entity onlineEntity(TrackedDrone drone) {
        Entity entity = drone.serverEntity();
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /**
     * Signal strength in percent, chosen in this order. A fiber drone uses its fiber quality when
     * it is in the player's level and owned by the player, and 0 otherwise. Any other drone needs
     * to be in the player's level with control power. Next, a connected signal-network link whose
     * source is this player supplies its strength directly. Failing that, strength falls off
     * linearly with distance: range 400, distance 100 gives 100 - 25 = 75.
     */
    private int calculateSignalStrength(TrackedDrone drone) {
        Entity entity = GroundStationMenu.onlineEntity(drone);
        if (entity instanceof Khizhak13Entity fiber) return fiber.m_9236_() == this.inventory.f_35978_.m_9236_() && fiber.isOwnedBy(this.inventory.f_35978_) ? Math.round(fiber.fiberQuality()) : 0;
        if (entity == null || entity.m_9236_() != this.inventory.f_35978_.m_9236_() || !GroundStationMenu.hasControlPower(entity)) return 0;
        if (this.inventory.f_35978_.m_20194_() != null) {
            SignalLink link = SignalNetworkService.get(this.inventory.f_35978_.m_20194_()).getDroneControlLink(drone.uuid()).orElse(null);
            if (link != null && this.inventory.f_35978_.m_20148_().equals(link.sourceNodeId())) return link.isConnected() ? Mth.m_14045_((int)Math.round(link.strengthPercent()), 0, 100) : 0;
        }
        double maximumDistance = drone.signalRangeBlocks();
        // Sych1 damage scales the range down; a range of 0 or less short-circuits to 0 and avoids
        // dividing by zero.
        if (entity instanceof Sych1Entity sych) maximumDistance *= DroneDamageSystem.signalFactor(sych);
        if (maximumDistance <= 0.0) return 0;
        // The rail and catapult types and Molniya1 measure distance from the station block's
        // centre; every other type measures from the player.
        double distance = entity instanceof Molniya1Entity || entity instanceof HornetEntity || entity instanceof LancetEntity || entity instanceof AlexaSpatiumEntity
                ? Math.sqrt(Vec3.m_82512_(this.stationPos).m_82557_(entity.m_20182_()))
                : this.inventory.f_35978_.m_20270_(entity);
        return Mth.m_14045_((int)Math.round(100.0 - distance / maximumDistance * 100.0), 0, 100);
    }

    /**
     * Decides whether a drone can take commands at all. Battery types need charge left, most also
     * must not be crashed, and the jet needs more than 0.001 of its fuel. Unknown types always
     * return false, which makes their signal 0.
     */
    private static boolean hasControlPower(Entity entity) {
        if (entity instanceof Sych1Entity sych) return DronePowerSystem.hasAvionicsPower(sych);
        if (entity instanceof WildHornetsEntity wildHornets) return wildHornets.getBatteryFraction() > 0.0f;
        if (entity instanceof MavicEntity mavic) return mavic.getBatteryFraction() > 0.0f;
        if (entity instanceof P1SunEntity p1Sun) return p1Sun.getBatteryFraction() > 0.0f;
        if (entity instanceof Molniya1Entity molniya1) return molniya1.getBatteryFraction() > 0.0f && !molniya1.isCrashed();
        if (entity instanceof HornetEntity hornet) return hornet.getBatteryFraction() > 0.0f && !hornet.isCrashed();
        if (entity instanceof LancetEntity lancet) return lancet.getBatteryFraction() > 0.0f && !lancet.isCrashed();
        if (entity instanceof BabaYagaEntity babaYaga) return babaYaga.getBatteryFraction() > 0.0f && !babaYaga.isCrashed() && !babaYaga.isBatteryBurning();
        if (entity instanceof FP1Entity fp1) return !fp1.isCrashed();
        if (entity instanceof AlexaSpatiumEntity alexa) return alexa.getFuelFraction() > 0.001f;
        return false;
    }

    /**
     * Maps each drone type's own flags onto Sych1State, so the screen can show one state set for
     * all types. The rail types report ENGINE_STARTING until their rail motor is ready, then
     * IDLE_ON_GROUND.
     */
    private static Sych1State displayState(Entity entity) {
        if (entity instanceof Sych1Entity sych) return sych.getDroneState();
        if (entity instanceof MavicEntity mavic) return mavic.isCrashed() || mavic.isBatteryBurning() ? Sych1State.DISABLED : (mavic.isArmed() ? Sych1State.FLYING : Sych1State.READY);
        if (entity instanceof WildHornetsEntity wildHornets) return wildHornets.isBatteryBurning() ? Sych1State.DISABLED : (wildHornets.isArmed() ? Sych1State.FLYING : Sych1State.READY);
        if (entity instanceof P1SunEntity p1Sun) return p1Sun.isCrashed() ? Sych1State.DISABLED : (p1Sun.isMotorsArmed() ? Sych1State.FLYING : Sych1State.READY);
        if (entity instanceof Molniya1Entity molniya1) return molniya1.isCrashed() ? Sych1State.DISABLED : (molniya1.isArmed() ? Sych1State.FLYING : Sych1State.READY);
        if (entity instanceof HornetEntity hornet) {
            if (hornet.isCrashed()) return Sych1State.DISABLED;
            if (hornet.isLaunchLocked() && hornet.isRailMotorRequested()) {
                return hornet.isRailMotorReady() ? Sych1State.IDLE_ON_GROUND : Sych1State.ENGINE_STARTING;
            }
            return hornet.isArmed() ? Sych1State.FLYING : Sych1State.READY;
        }
        if (entity instanceof LancetEntity lancet) {
            if (lancet.isCrashed()) return Sych1State.DISABLED;
            if (lancet.isLaunchLocked() && lancet.isRailMotorRequested()) {
                return lancet.isRailMotorReady() ? Sych1State.IDLE_ON_GROUND : Sych1State.ENGINE_STARTING;
            }
            return lancet.isArmed() ? Sych1State.FLYING : Sych1State.READY;
        }
        if (entity instanceof BabaYagaEntity babaYaga) return babaYaga.isCrashed() || babaYaga.isBatteryBurning() ? Sych1State.DISABLED : (babaYaga.isArmed() ? Sych1State.FLYING : Sych1State.READY);
        if (entity instanceof FP1Entity fp1) return fp1.isCrashed() ? Sych1State.DISABLED : (fp1.isFlightReleased() ? Sych1State.FLYING : Sych1State.READY);
        if (entity instanceof AlexaSpatiumEntity alexa) {
            if (alexa.isFlightReleased()) return Sych1State.FLYING;
            return switch (alexa.getJetEnginePhase()) {
                case STARTING -> Sych1State.ENGINE_STARTING;
                case RUNNING -> Sych1State.IDLE_ON_GROUND;
                case FAILED, FLAMEOUT -> Sych1State.DISABLED;
                default -> Sych1State.READY;
            };
        }
        return Sych1State.READY;
    }

    /**
     * Sych1 has no single health value, so it reports its overall condition scaled to 0..100
     * instead.
     */
    private static float healthValue(Entity entity) {
        if (entity instanceof Sych1Entity sych) return (float)(DroneDamageSystem.getOverallCondition(sych) * 100.0);
        if (entity instanceof MavicEntity mavic) return mavic.getHealthValue();
        if (entity instanceof WildHornetsEntity wildHornets) return wildHornets.getHealthValue();
        if (entity instanceof P1SunEntity p1Sun) return p1Sun.getHealthValue();
        if (entity instanceof Molniya1Entity molniya1) return molniya1.getHealthValue();
        if (entity instanceof HornetEntity hornet) return hornet.getHealthValue();
        if (entity instanceof LancetEntity lancet) return lancet.getHealthValue();
        if (entity instanceof BabaYagaEntity babaYaga) return babaYaga.getHealthValue();
        if (entity instanceof FP1Entity fp1) return fp1.getHealthValue();
        if (entity instanceof AlexaSpatiumEntity alexa) return alexa.getHealthValue();
        return 0.0f;
    }

    /**
     * FP1 is the only type with a variable maximum; every other controllable drone uses 100, and
     * non-drones use 0.
     */
    private static float maximumHealthValue(Entity entity) {
        if (entity instanceof Sych1Entity) return 100.0f;
        if (entity instanceof FP1Entity fp1) return fp1.getMaximumHealthValue();
        if (entity instanceof BabaYagaEntity) return 100.0f;
        if (entity instanceof AlexaSpatiumEntity) return 100.0f;
        return DroneEntityResolver.isControllableDrone(entity) ? 100.0f : 0.0f;
    }

    /**
     * Gives a 0..1 fraction. For example, health 42 out of 100 gives 0.42, which telemetry sends
     * as 420 thousandths and the screen shows as 42 percent. A maximum of 0 gives 0 rather than
     * dividing by zero.
     */
    private static double condition(Entity entity) {
        if (entity instanceof Sych1Entity sych) return DroneDamageSystem.getOverallCondition(sych);
        float maximum = GroundStationMenu.maximumHealthValue(entity);
        return maximum <= 0.0f ? 0.0 : (double)Mth.m_14036_(GroundStationMenu.healthValue(entity) / maximum, 0.0f, 1.0f);
    }

    /**
     * Handles buttons in this order. Radar toggles only act on the server for a player who passes
     * stillValid and is not a spectator. Selection needs only an id within the row range. Remove
     * has its own checks. Every other button needs an owned, online selected drone. Engine, launch
     * and gear must also pass the jamming gate before the per-type handler runs, while charge and
     * repair skip that gate.
     */
    public boolean m_6366_(Player player, int buttonId) {
        if (buttonId == BUTTON_RADAR_OPEN || buttonId == BUTTON_RADAR_CLOSE) {
            if (serverSide && m_6875_(player) && !player.m_5833_()) {
                radarView = buttonId == BUTTON_RADAR_OPEN;
                // Resetting the frame time makes the next broadcast send a radar snapshot at once,
                // instead of waiting out the 10-tick spacing.
                lastRadarFrame = Long.MIN_VALUE;
                return true;
            }
            return false;
        }
        if (buttonId >= BUTTON_SELECT_BASE && buttonId < BUTTON_SELECT_BASE + this.drones.size()) {
            this.selectedIndex.m_6422_(buttonId - BUTTON_SELECT_BASE);
            return true;
        }
        if (buttonId == BUTTON_REMOVE_SELECTED) return removeSelectedDrone(player);
        Entity e = selectedServerEntity(player);
        if (e == null) return false;
        if (buttonId == BUTTON_OPEN_TERMINAL) {
            return openFlightTerminal(player, e);
        }
        if (GroundStationMenu.isRemoteDroneCommand(buttonId) && !GroundStationMenu.deliverGroundStationCommand(player, e, buttonId)) {
            return false;
        }
        // Each command is sent to the handler for the entity's type. Types without a handler fall
        // through the chain to false, and gear exists only for Sych1.
        return switch (buttonId) {
            case BUTTON_ENGINE -> e instanceof Sych1Entity sych ? handleEngine(player, sych)
                    : e instanceof FP1Entity fp1 ? handleFp1Engine(player, fp1)
                    : e instanceof AlexaSpatiumEntity alexa ? handleAlexaEngine(player, alexa)
                    : e instanceof HornetEntity hornet ? handleHornetEngine(player, hornet)
                    : e instanceof LancetEntity lancet && handleLancetEngine(player, lancet);
            case BUTTON_TAKEOFF_LAND -> e instanceof Sych1Entity sych ? handleTakeoffLanding(player, sych)
                    : e instanceof FP1Entity fp1 ? handleFp1Launch(player, fp1)
                    : e instanceof AlexaSpatiumEntity alexa ? handleAlexaLaunch(player, alexa)
                    : e instanceof HornetEntity hornet ? handleHornetLaunch(player, hornet)
                    : e instanceof LancetEntity lancet && handleLancetLaunch(player, lancet);
            case BUTTON_GEAR -> e instanceof Sych1Entity sych && handleGear(player, sych);
            case BUTTON_CHARGE -> handleCharge(player, e);
            case BUTTON_REPAIR -> handleRepair(player, e);
            default -> false;
        };
    }

    private static boolean isRemoteDroneCommand(int buttonId) {
        return buttonId == BUTTON_ENGINE || buttonId == BUTTON_TAKEOFF_LAND || buttonId == BUTTON_GEAR;
    }

    /**
     * Asks the jamming control whether this command gets through. When it does not, the drone
     * receives the critical failsafe for the current jamming level, and the button reports
     * failure.
     */
    private static boolean deliverGroundStationCommand(Player player, Entity drone, int commandDiscriminator) {
        if (!(player instanceof ServerPlayer serverPlayer) || drone == null) return false;
        boolean delivered = DroneJammingControl.shouldDeliverGroundStationCommand(serverPlayer, drone.m_20148_(), commandDiscriminator);
        if (!delivered) {
            DroneJammingControl.applyCriticalFailsafe(drone, DroneJammingControl.controlJamming(serverPlayer, drone.m_20148_()));
        }
        return delivered;
    }

    /**
     * An owned drone, or an offline row where there is no entity to check, is unlinked and hidden
     * for this station in the level's list data. The menu is then reopened, because the row list
     * cannot change in place.
     */
    private boolean removeSelectedDrone(Player player) {
        int index = this.getSelectedIndex();
        if (!(player instanceof ServerPlayer serverPlayer) || index < 0 || index >= this.drones.size()) return false;
        TrackedDrone droneRow = this.drones.get(index);
        Entity entity = GroundStationMenu.onlineEntity(droneRow);
        if (entity != null && !DroneEntityResolver.isOwnedBy(entity, player)) return false;
        GroundStationDroneListData data = GroundStationDroneListData.get(serverPlayer.m_284548_());
        data.unlink(this.stationPos, droneRow.uuid());
        data.hide(this.stationPos, droneRow.uuid());
        serverPlayer.m_5661_(Component.m_237110_("message.mhwarfare.ground_station.drone_removed", new Object[]{droneRow.uuid().toString()}).m_130940_(ChatFormatting.YELLOW), true);
        GroundStationAccess.open(serverPlayer, this.stationPos);
        return true;
    }

    /**
     * Yields null for a bad index, an offline row or a drone the player does not own, which makes
     * most buttons fail early.
     */
    @Nullable
    private Entity selectedServerEntity(Player player) {
        int index = this.getSelectedIndex();
        if (index < 0 || index >= this.drones.size()) return null;
        Entity entity = GroundStationMenu.onlineEntity(this.drones.get(index));
        return entity == null || !DroneEntityResolver.isOwnedBy(entity, player) ? null : entity;
    }

    @Nullable
    public Sych1Entity findServerDrone(Player player, UUID uuid, String dimension) {
        Entity entity = this.findServerRouteDrone(player, uuid, dimension);
        return entity instanceof Sych1Entity sych ? sych : null;
    }

    /**
     * Matches UUID and dimension together. The first match decides the result, which is non-null
     * only for an owned Sych1 or FP1; the method always returns null on the client.
     */
    @Nullable
    public Entity findServerRouteDrone(Player player, UUID uuid, String dimension) {
        if (!this.serverSide || uuid == null || dimension == null) return null;
        for (TrackedDrone drone : this.drones) {
            if (!drone.uuid().equals(uuid) || !drone.dimension().equals(dimension)) continue;
            Entity entity = GroundStationMenu.onlineEntity(drone);
            return (entity instanceof Sych1Entity || entity instanceof FP1Entity) && DroneEntityResolver.isOwnedBy(entity, player) ? entity : null;
        }
        return null;
    }

    public boolean hasRouteCommandSignal(Player player, Sych1Entity drone) {
        return hasRouteCommandSignal(player, (Entity)drone);
    }

    /**
     * Finds the row whose live entity is this exact instance and requires signal above 0. Drones
     * that are in another level or not tracked by this menu return false.
     */
    public boolean hasRouteCommandSignal(Player player, Entity drone) {
        if (drone == null || drone.m_9236_() != player.m_9236_()) return false;
        for (TrackedDrone tracked : this.drones) {
            if (GroundStationMenu.onlineEntity(tracked) == drone) return this.calculateSignalStrength(tracked) > 0;
        }
        return false;
    }

    /**
     * The terminal opens only while the selected row has signal, and the station position is
     * passed along with the drone.
     */
    private boolean openFlightTerminal(Player player, Entity entity) {
        int index = getSelectedIndex();
        if (!(player instanceof ServerPlayer serverPlayer) || index < 0 || index >= this.drones.size()
                || calculateSignalStrength(this.drones.get(index)) <= 0) {
            return false;
        }
        return DroneControlAccess.open(serverPlayer, entity, this.stationPos);
    }

    /**
     * READY starts the engine if the power system allows it, otherwise the player sees a warning.
     * IDLE_ON_GROUND first disengages the route autopilot and then stops the engine. Any other
     * state ignores the button.
     */
    private boolean handleEngine(Player player, Sych1Entity drone) {
        if (!hasCommandSignal(drone)) return false;
        if (drone.getDroneState() == Sych1State.READY) {
            if (!DronePowerSystem.canStartEngine(drone)) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.battery_cannot_start").m_130940_(ChatFormatting.RED), true);
                return false;
            }
            drone.setDroneState(Sych1State.ENGINE_STARTING);
            return true;
        }
        if (drone.getDroneState() == Sych1State.IDLE_ON_GROUND) {
            Sych1RouteAutopilot.disengage(drone);
            drone.setDroneState(Sych1State.ENGINE_STOPPING);
            return true;
        }
        return false;
    }

    /**
     * Takeoff from IDLE_ON_GROUND needs enough power and prepares the flight physics. Landing is
     * allowed only while flying with the gear down, and it disengages the autopilot first.
     */
    private boolean handleTakeoffLanding(Player player, Sych1Entity drone) {
        if (!hasCommandSignal(drone)) return false;
        if (drone.getDroneState() == Sych1State.IDLE_ON_GROUND) {
            if (!DronePowerSystem.canStartEngine(drone)) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.battery_cannot_start").m_130940_(ChatFormatting.RED), true);
                return false;
            }
            drone.setDroneState(Sych1State.GROUND_TAKEOFF);
            Sych1FlightPhysics.prepareGroundTakeoff(drone);
            return true;
        }
        if (drone.getDroneState() == Sych1State.FLYING && !drone.isGearRetracted()) {
            Sych1RouteAutopilot.disengage(drone);
            drone.setDroneState(Sych1State.LANDING);
            return true;
        }
        return false;
    }

    /**
     * FP1 engine and launch are delegated entirely to the launcher support, which needs a server
     * level.
     */
    private boolean handleFp1Engine(Player player, FP1Entity drone) {
        return drone.m_9236_() instanceof ServerLevel level && HeavyStrikeLauncherSupport.tryRemoteEngineToggle(level, drone, player);
    }

    private boolean handleFp1Launch(Player player, FP1Entity drone) {
        return drone.m_9236_() instanceof ServerLevel level && HeavyStrikeLauncherSupport.tryRemoteLaunch(level, drone, player);
    }

    /**
     * The jet must be locked on a catapult whose block position is loaded. Starting, idle or
     * running engines get a stop request, OFF gets a pre-spool request, and STOPPING or FAILED
     * ignore the button.
     */
    private boolean handleAlexaEngine(Player player, AlexaSpatiumEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || !drone.isJetCatapultLocked()) {
            return false;
        }
        BlockPos pos = drone.getJetCatapultPos();
        if (pos == null || !level.m_46805_(pos)) {
            return false;
        }
        FP1EngineState state = alexaGroundEngineState(drone);
        if (state == FP1EngineState.STARTING || state == FP1EngineState.IDLE || state == FP1EngineState.RUNNING) {
            return JetInterceptorCatapultSupport.requestEngineStop(level, pos, player);
        }
        return state == FP1EngineState.OFF && JetInterceptorCatapultSupport.requestEnginePreSpool(level, pos, player);
    }

    /**
     * Release goes through the catapult block at the locked position, passing that block's current
     * state.
     */
    private boolean handleAlexaLaunch(Player player, AlexaSpatiumEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || !drone.isJetCatapultLocked()) {
            return false;
        }
        BlockPos pos = drone.getJetCatapultPos();
        return pos != null && level.m_46805_(pos)
                && JetInterceptorCatapultSupport.requestRelease(level, pos, level.m_8055_(pos), player);
    }

    /**
     * Toggles the rail motor request, but only for an owner while the drone is locked to a launch
     * rail.
     */
    private boolean handleHornetEngine(Player player, HornetEntity drone) {
        if (!drone.isOwnedBy(player) || !drone.isLaunchLocked()) {
            return false;
        }
        return drone.requestRailMotor(!drone.isRailMotorRequested());
    }

    private boolean handleLancetEngine(Player player, LancetEntity drone) {
        if (!drone.isOwnedBy(player) || !drone.isLaunchLocked()) {
            return false;
        }
        return drone.requestRailMotor(!drone.isRailMotorRequested());
    }

    /**
     * Launch needs ownership, a rail lock and a ready rail motor, and it then goes through the
     * loaded rail block rather than the drone itself.
     */
    private boolean handleHornetLaunch(Player player, HornetEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || !drone.isOwnedBy(player)
                || !drone.isLaunchLocked() || !drone.isRailMotorReady()) {
            return false;
        }
        BlockPos pos = drone.getLaunchRailPos();
        return pos != null && level.m_46805_(pos)
                && DroneLaunchRailSupport.tryLaunchLoadedDrone(level, pos, level.m_8055_(pos), player);
    }

    private boolean handleLancetLaunch(Player player, LancetEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || !drone.isOwnedBy(player)
                || !drone.isLaunchLocked() || !drone.isRailMotorReady()) {
            return false;
        }
        BlockPos pos = drone.getLaunchRailPos();
        return pos != null && level.m_46805_(pos)
                && DroneLaunchRailSupport.tryLaunchLoadedDrone(level, pos, level.m_8055_(pos), player);
    }

    /**
     * Derives a ground engine state for the rail types. When unlocked, an armed drone with spool
     * above 0.05 is RUNNING. When locked with the motor requested, spool from 0.68 is RUNNING and
     * below that STARTING. When locked without a request, spool above 0.05 is STOPPING. For
     * example, locked, requested, spool 0.5 gives STARTING, and unrequested, spool 0.05 gives OFF.
     */
    private static FP1EngineState railElectricGroundEngineState(
            boolean launchLocked,
            boolean motorRequested,
            boolean armed,
            float motorSpool) {
        if (!launchLocked) {
            return armed && motorSpool > 0.05f
                    ? FP1EngineState.RUNNING
                    : FP1EngineState.OFF;
        }
        if (motorRequested) {
            return motorSpool >= 0.68f
                    ? FP1EngineState.RUNNING
                    : FP1EngineState.STARTING;
        }
        return motorSpool > 0.05f
                ? FP1EngineState.STOPPING
                : FP1EngineState.OFF;
    }

    /**
     * FLAMEOUT and STOPPED report STOPPING while spool stays above 0.03, so a winding-down engine
     * still shows as stopping.
     */
    private static FP1EngineState alexaGroundEngineState(AlexaSpatiumEntity alexa) {
        if (alexa == null) {
            return FP1EngineState.OFF;
        }
        return switch (alexa.getJetEnginePhase()) {
            case STARTING -> FP1EngineState.STARTING;
            case RUNNING -> FP1EngineState.RUNNING;
            case FAILED -> FP1EngineState.FAILED;
            case FLAMEOUT, STOPPED -> alexa.getEngineSpool() > 0.03f
                    ? FP1EngineState.STOPPING
                    : FP1EngineState.OFF;
        };
    }

    /**
     * Gear toggles only in flight and only with command signal.
     */
    private boolean handleGear(Player player, Sych1Entity drone) {
        if (!hasCommandSignal(drone) || drone.getDroneState() != Sych1State.FLYING) return false;
        drone.toggleGear();
        return true;
    }

    /**
     * Checks that the given drone is the very entity behind the selected row and that this row has
     * signal. A command therefore cannot reach a different drone than the one on screen.
     */
    private boolean hasCommandSignal(Sych1Entity drone) {
        int selected = this.getSelectedIndex();
        return selected >= 0 && selected < this.drones.size() && GroundStationMenu.onlineEntity(this.drones.get(selected)) == drone && this.calculateSignalStrength(this.drones.get(selected)) > 0;
    }

    /**
     * Adds up to 50 Wh, capped at capacity, for the five types with a branch here. For example, a
     * battery at 480 of 500 Wh takes 20 Wh and still costs one item. Gains of 0.0001 Wh or less
     * count as nothing accepted, and no item is used.
     */
    private boolean handleCharge(Player player, Entity entity) {
        if (!this.canServiceCharge(player, entity) || !this.hasChargeFuel()) return false;
        double accepted = 0.0;
        if (entity instanceof Sych1Entity sych) accepted = DronePowerSystem.charge(sych, CHARGE_PER_REDSTONE_WH);
        else if (entity instanceof MavicEntity mavic) {
            double capacity = MavicLoadout.batteryCapacityWh(mavic.getFrameStack());
            double before = mavic.getBatteryWattHours();
            mavic.setBatteryWattHours(Math.min(capacity, before + CHARGE_PER_REDSTONE_WH));
            accepted = mavic.getBatteryWattHours() - before;
        } else if (entity instanceof WildHornetsEntity wildHornets) {
            double capacity = WildHornetsLoadout.batteryCapacityWh(wildHornets.getFrameStack());
            double before = wildHornets.getBatteryWattHours();
            wildHornets.setBatteryWattHours(Math.min(capacity, before + CHARGE_PER_REDSTONE_WH));
            accepted = wildHornets.getBatteryWattHours() - before;
        } else if (entity instanceof P1SunEntity p1Sun) {
            double before = p1Sun.getBatteryWattHours();
            p1Sun.setBatteryWattHours(Math.min(520.0, before + CHARGE_PER_REDSTONE_WH));
            accepted = p1Sun.getBatteryWattHours() - before;
        } else if (entity instanceof LancetEntity lancet) {
            double before = lancet.getBatteryWattHours();
            lancet.setBatteryWattHours(Math.min(300.0, before + CHARGE_PER_REDSTONE_WH));
            accepted = lancet.getBatteryWattHours() - before;
        } else {
            return false;
        }
        if (accepted <= 0.0001) return false;
        // The item is used only after energy was accepted, and not at all when the player's
        // ability flag f_35937_ is set.
        if (!player.m_150110_().f_35937_) this.consumeServiceItem(CHARGE_SERVICE_SLOT, Items.f_42451_);
        return true;
    }

    /**
     * Charging needs range and a battery below full. Sych1 must not be burning and must be READY,
     * FOLDED or DISABLED; the other types must be disarmed. P1Sun also needs its detonation lock,
     * and any other type cannot be charged.
     */
    private boolean canServiceCharge(Player player, Entity entity) {
        if (!this.isInServiceRange(player, entity)) return false;
        if (entity instanceof Sych1Entity sych) {
            Sych1State state = sych.getDroneState();
            return !sych.isBatteryBurning() && (state == Sych1State.READY || state == Sych1State.FOLDED || state == Sych1State.DISABLED) && DronePowerSystem.getSnapshot(sych).chargePercent() < 100;
        }
        if (entity instanceof MavicEntity mavic) return !mavic.isArmed() && !mavic.isBatteryBurning() && mavic.getBatteryFraction() < 0.999f;
        if (entity instanceof WildHornetsEntity wildHornets) return !wildHornets.isArmed() && !wildHornets.isBatteryBurning() && wildHornets.getBatteryFraction() < 0.999f;
        if (entity instanceof P1SunEntity p1Sun) return !p1Sun.isMotorsArmed() && p1Sun.isDetonationLocked() && p1Sun.getBatteryFraction() < 0.999f;
        if (entity instanceof LancetEntity lancet) return !lancet.isArmed() && lancet.getBatteryFraction() < 0.999f;
        return false;
    }

    /**
     * Sych1 repairs its next target subsystem by 0.28, using the item for that material. The other
     * types use Items.f_42416_, gain 28 or 24 health capped at 100, clear the crashed flag at 25
     * or 30 health, and also repair their most damaged part by 0.30. For example, P1Sun at 10 goes
     * to 34 and is no longer crashed.
     */
    private boolean handleRepair(Player player, Entity entity) {
        if (!this.canServiceRepair(player, entity)) return false;
        boolean repaired = false;
        Item item = Items.f_42416_;
        if (entity instanceof Sych1Entity sych) {
            DroneDamageSystem.RepairTarget target = DroneDamageSystem.nextRepairTarget(sych);
            if (target == null) return false;
            item = GroundStationMenu.repairItem(target.material());
            if (!this.hasRepairMaterial(item)) return false;
            repaired = DroneDamageSystem.repair(sych, target.subsystem(), 0.28);
        } else if (entity instanceof MavicEntity mavic) {
            item = Items.f_42416_;
            if (!this.hasRepairMaterial(item)) return false;
            float before = mavic.getHealthValue();
            mavic.setHealthValue(Math.min(100.0f, before + 28.0f));
            if (mavic.getHealthValue() >= 25.0f) mavic.setCrashed(false);
            boolean physicalRepair = DronePhysicalDamageSystem.repairMostDamaged(mavic, 0.30);
            repaired = mavic.getHealthValue() > before || physicalRepair;
        } else if (entity instanceof WildHornetsEntity wildHornets) {
            item = Items.f_42416_;
            if (!this.hasRepairMaterial(item)) return false;
            float before = wildHornets.getHealthValue();
            wildHornets.setHealthValue(Math.min(100.0f, before + 28.0f));
            if (wildHornets.getHealthValue() >= 25.0f) wildHornets.setCrashed(false);
            boolean physicalRepair = DronePhysicalDamageSystem.repairMostDamaged(wildHornets, 0.30);
            repaired = wildHornets.getHealthValue() > before || physicalRepair;
        } else if (entity instanceof P1SunEntity p1Sun) {
            item = Items.f_42416_;
            if (!this.hasRepairMaterial(item)) return false;
            float before = p1Sun.getHealthValue();
            p1Sun.setHealthValue(Math.min(100.0f, before + 24.0f));
            if (p1Sun.getHealthValue() >= 30.0f) p1Sun.setCrashed(false);
            boolean physicalRepair = DronePhysicalDamageSystem.repairMostDamaged(p1Sun, 0.30);
            repaired = p1Sun.getHealthValue() > before || physicalRepair;
        } else if (entity instanceof LancetEntity lancet) {
            item = Items.f_42416_;
            if (!this.hasRepairMaterial(item)) return false;
            float before = lancet.getHealthValue();
            lancet.setHealthValue(Math.min(100.0f, before + 24.0f));
            if (lancet.getHealthValue() >= 30.0f) lancet.setCrashed(false);
            boolean physicalRepair = DroneBreakablePartsRuntime.repairMostDamaged(lancet, 0.30);
            repaired = lancet.getHealthValue() > before || physicalRepair;
        } else {
            return false;
        }
        // An item is used only if health rose or a part was repaired, and not when the player's
        // ability flag f_35937_ is set.
        if (!repaired) return false;
        if (!player.m_150110_().f_35937_) this.consumeServiceItem(REPAIR_SERVICE_SLOT, item);
        return true;
    }

    /**
     * Repair needs range and the same state limits as charging. The Lancet also qualifies at full
     * health when any breakable part is below 0.999.
     */
    private boolean canServiceRepair(Player player, Entity entity) {
        if (!this.isInServiceRange(player, entity)) return false;
        if (entity instanceof Sych1Entity sych) {
            Sych1State state = sych.getDroneState();
            return !sych.isBatteryBurning() && (state == Sych1State.READY || state == Sych1State.FOLDED || state == Sych1State.DISABLED) && DroneDamageSystem.nextRepairTarget(sych) != null;
        }
        if (entity instanceof MavicEntity mavic) return !mavic.isArmed() && !mavic.isBatteryBurning() && mavic.getHealthValue() < 100.0f;
        if (entity instanceof WildHornetsEntity wildHornets) return !wildHornets.isArmed() && !wildHornets.isBatteryBurning() && wildHornets.getHealthValue() < 100.0f;
        if (entity instanceof P1SunEntity p1Sun) return !p1Sun.isMotorsArmed() && p1Sun.isDetonationLocked() && p1Sun.getHealthValue() < 100.0f;
        return entity instanceof LancetEntity lancet && !lancet.isArmed()
                && (lancet.getHealthValue() < 100.0f
                || DroneBreakablePartsRuntime.snapshot(lancet).conditions().values().stream()
                        .anyMatch(value -> value < 0.999f));
    }

    /**
     * Measures from the station block's centre to the entity's exact position. For example, an
     * entity 6 blocks off on both x and z has a squared distance of 72, which exceeds 64 and is
     * out of range.
     */
    private boolean isInServiceRange(Player player, Entity entity) {
        if (entity == null || entity.m_9236_() != player.m_9236_()) return false;
        double dx = entity.m_20185_() - ((double)this.stationPos.m_123341_() + 0.5);
        double dy = entity.m_20186_() - ((double)this.stationPos.m_123342_() + 0.5);
        double dz = entity.m_20189_() - ((double)this.stationPos.m_123343_() + 0.5);
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    /**
     * Each repair material needs a specific item, and each of these items is accepted by the
     * repair slot.
     */
    private static Item repairItem(DroneDamageSystem.RepairMaterial material) {
        return switch (material) {
            case STRUCTURAL -> Items.f_42416_;
            case PROPULSION -> Items.f_151052_;
            case ELECTRICAL -> Items.f_42451_;
        };
    }

    /**
     * Uses the menu owner's abilities and the service container. On the client this reads the
     * synced slot, so the screen's check matches what the server will require.
     */
    private boolean hasChargeFuel() { return this.inventory.f_35978_.m_150110_().f_35937_ || this.serviceContainer.m_8020_(CHARGE_SERVICE_SLOT).m_150930_(Items.f_42451_); }

    private boolean hasRepairMaterial(Item item) { return this.inventory.f_35978_.m_150110_().f_35937_ || this.serviceContainer.m_8020_(REPAIR_SERVICE_SLOT).m_150930_(item); }

    /**
     * Removes one item, marks the container changed and broadcasts at once so the client sees the
     * new count. That broadcast also runs the radar and telemetry cooldown steps.
     */
    private boolean consumeServiceItem(int slot, Item item) {
        ItemStack stack = this.serviceContainer.m_8020_(slot);
        if (!stack.m_150930_(item)) return false;
        stack.m_41774_(1);
        this.serviceContainer.m_6596_();
        this.m_38946_();
        return true;
    }


    public int getDroneCount() { return this.drones.size(); }

    /**
     * Server only. While the radar view is open and the player is still valid, a radar frame is
     * sent when at least 10 game ticks have passed since the last one. Telemetry goes out on every
     * fourth call, tagged with this menu's container id so the client packet reaches the right
     * menu.
     */
    @Override
    public void m_38946_() {
        super.m_38946_();
        if (!this.serverSide) return;
        if (!(this.inventory.f_35978_ instanceof ServerPlayer serverPlayer)) return;
        long radarTick = serverPlayer.m_284548_().m_46467_();
        if (radarView
                && this.m_6875_(serverPlayer)
                && (lastRadarFrame == Long.MIN_VALUE || radarTick - lastRadarFrame >= 10L)) {

            lastRadarFrame = radarTick;
            ModNetworking.sendToPlayer(serverPlayer,
                    new RadarSnapshotS2CPacket(f_38840_, RadarService.snapshot(serverPlayer)));
        }
        // The post-decrement skips three calls in a row after each send, so packets go out on
        // calls 1, 5, 9 and so on.
        if (this.telemetrySyncCooldown-- > 0) return;
        this.telemetrySyncCooldown = 3;
        List<int[]> rows = new ArrayList<>(this.telemetry.size());
        for (DroneTelemetry row : this.telemetry) rows.add(row.snapshot());
        ModNetworking.sendToPlayer(serverPlayer, new GroundStationFleetTelemetryS2CPacket(this.f_38840_, rows));
    }

    /**
     * Client only. Rows are matched to drones by position, and any surplus on either side is
     * ignored.
     */
    public void applyFleetTelemetry(List<int[]> rows) {
        if (this.serverSide || rows == null) return;
        int count = Math.min(rows.size(), this.telemetry.size());
        for (int index = 0; index < count; ++index) this.telemetry.get(index).apply(rows.get(index));
    }
    /**
     * Shift-click handling. Stacks from the service slots go to the player inventory, filled from
     * the end. The charge item tries the charge slot and then the repair slot. The two other
     * repair items go only to the repair slot, and other items do not move. Returning an empty
     * stack when the count did not change stops repeated shift-click attempts.
     */
    public ItemStack m_7648_(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.f_38839_.size()) return ItemStack.f_41583_;
        Slot sourceSlot = this.f_38839_.get(slotIndex);
        if (!sourceSlot.m_6657_()) return ItemStack.f_41583_;
        ItemStack sourceStack = sourceSlot.m_7993_();
        ItemStack original = sourceStack.m_41777_();
        if (slotIndex < SERVICE_SLOT_COUNT) {
            if (!this.m_38903_(sourceStack, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, true)) return ItemStack.f_41583_;
        } else {
            boolean moved = false;
            if (sourceStack.m_150930_(Items.f_42451_)) {
                moved = this.m_38903_(sourceStack, CHARGE_SERVICE_SLOT, CHARGE_SERVICE_SLOT + 1, false);
                if (!sourceStack.m_41619_()) moved |= this.m_38903_(sourceStack, REPAIR_SERVICE_SLOT, REPAIR_SERVICE_SLOT + 1, false);
            } else if (sourceStack.m_150930_(Items.f_42416_) || sourceStack.m_150930_(Items.f_151052_)) {
                moved = this.m_38903_(sourceStack, REPAIR_SERVICE_SLOT, REPAIR_SERVICE_SLOT + 1, false);
            }
            if (!moved) return ItemStack.f_41583_;
        }
        if (sourceStack.m_41619_()) sourceSlot.m_5852_(ItemStack.f_41583_);
        else sourceSlot.m_6654_();
        if (sourceStack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        sourceSlot.m_142406_(player, sourceStack);
        this.serviceContainer.m_6596_();
        return original;
    }
    /**
     * The menu stays valid only while the player is alive, the block at the station position is
     * still a ground station, and the player is within 8 blocks of its centre.
     */
    public boolean m_6875_(Player player) {
        if (!player.m_6084_() || !player.m_9236_().m_8055_(this.stationPos).m_60713_(ModBlocks.GROUND_STATION.get())) return false;
        double dx = player.m_20185_() - ((double)this.stationPos.m_123341_() + 0.5);
        double dy = player.m_20186_() - ((double)this.stationPos.m_123342_() + 0.5);
        double dz = player.m_20189_() - ((double)this.stationPos.m_123343_() + 0.5);
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    public int getSelectedIndex() {
        return this.selectedIndex.m_6501_();
    }

    public UUID getDroneUuid(int index) {
        return this.drones.get(index).uuid();
    }

    public String getDroneType(int index) {
        return this.drones.get(index).typeId();
    }

    /**
     * These type checks compare the type id sent when the menu opened, so they work on the client
     * without an entity. An out-of-range index gives false.
     */
    public boolean isSych1(int index) {
        return index >= 0 && index < this.drones.size() && "sych_1".equals(this.drones.get(index).typeId());
    }

    public boolean isFp1(int index) {
        return index >= 0 && index < this.drones.size() && "fp_1".equals(this.drones.get(index).typeId());
    }
    public boolean isGeran2(int index) { return index >= 0 && index < this.drones.size() && "geran_2".equals(this.drones.get(index).typeId()); }
    public boolean isGeran3(int index) { return index >= 0 && index < this.drones.size() && "geran_3".equals(this.drones.get(index).typeId()); }
    public boolean isUJ25(int index) { return index >= 0 && index < this.drones.size() && "uj_25".equals(this.drones.get(index).typeId()); }
    public boolean isAlexaSpatium(int index) {
        return index >= 0 && index < this.drones.size() && "alexa_spatium".equals(this.drones.get(index).typeId());
    }

    public boolean isHornet(int index) {
        return index >= 0 && index < this.drones.size() && "hornet".equals(this.drones.get(index).typeId());
    }

    public boolean isLancet(int index) {
        return index >= 0 && index < this.drones.size() && "lancet".equals(this.drones.get(index).typeId());
    }

    public boolean hasExpandedFlightTelemetry(int index) {
        return this.isAlexaSpatium(index) || this.isHornet(index) || this.isLancet(index);
    }

    /**
     * The heavy-strike group is these four type ids; charging is refused for all of them on the
     * client.
     */
    public boolean isHeavyStrike(int index) {
        return this.isFp1(index) || this.isGeran2(index) || this.isGeran3(index) || this.isUJ25(index);
    }

    public String getDroneDimension(int index) {
        return this.drones.get(index).dimension();
    }

    /**
     * These getters index the lists directly, so callers must pass a valid row index.
     */
    public int getX(int index) {
        return this.telemetry.get(index).x.get();
    }

    public int getY(int index) {
        return this.telemetry.get(index).y.get();
    }

    public int getZ(int index) {
        return this.telemetry.get(index).z.get();
    }

    /**
     * The ordinal is clamped, so an out-of-range value maps to the first or last state instead of
     * failing.
     */
    public Sych1State getState(int index) {
        int ordinal = this.telemetry.get(index).state.m_6501_();
        Sych1State[] values = Sych1State.values();
        return values[Mth.m_14045_(ordinal, 0, values.length - 1)];
    }

    public int getBatteryPercent(int index) {
        return Mth.m_14045_(this.telemetry.get(index).batteryPercent.m_6501_(), 0, 100);
    }

    public double getStoredEnergyWattHours(int index) {
        return (double)this.telemetry.get(index).storedEnergyTenths.get() / 10.0;
    }

    public double getCapacityWattHours(int index) {
        return (double)this.telemetry.get(index).capacityTenths.get() / 10.0;
    }

    public float getHealth(int index) {
        return (float)this.telemetry.get(index).healthHundredths.m_6501_() / 100.0f;
    }

    public float getMaximumHealth(int index) {
        return (float)this.telemetry.get(index).maximumHealthHundredths.m_6501_() / 100.0f;
    }

    /**
     * Codes: 0 for a non-fiber drone, 1 for a fiber drone that is not linked or usable, 2 for
     * linked, 3 for broken.
     */
    public int getFiberState(int index) { return this.telemetry.get(index).fiberState.m_6501_(); }

    public int getSignalPercent(int index) {
        return Mth.m_14045_(this.telemetry.get(index).signalPercent.m_6501_(), 0, 100);
    }

    public boolean isOnline(int index) {
        return index >= 0 && index < this.telemetry.size() && this.telemetry.get(index).online.m_6501_() != 0;
    }

    public boolean isGearRetracted(int index) {
        return this.telemetry.get(index).gearRetracted.m_6501_() != 0;
    }

    public FP1EngineState getFp1EngineState(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? FP1EngineState.fromId(this.telemetry.get(index).fp1EngineState.m_6501_())
                : FP1EngineState.OFF;
    }

    public boolean isFp1LaunchLocked(int index) {
        return index >= 0 && index < this.telemetry.size()
                && this.telemetry.get(index).fp1LaunchLocked.m_6501_() != 0;
    }

    public boolean hasFp1LaunchBooster(int index) {
        return index >= 0 && index < this.telemetry.size() && this.telemetry.get(index).fp1LaunchBooster.m_6501_() != 0;
    }

    public FP1MissionWorkflowState getFp1WorkflowState(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? FP1MissionWorkflowState.fromId(this.telemetry.get(index).fp1WorkflowState.m_6501_())
                : FP1MissionWorkflowState.OFFLINE;
    }

    public FP1MissionIssue getFp1MissionIssue(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? FP1MissionIssue.fromId(this.telemetry.get(index).fp1MissionIssue.m_6501_())
                : FP1MissionIssue.OFFLINE;
    }

    public FP1AutopilotPhase getFp1AutopilotPhase(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? FP1AutopilotPhase.fromId(this.telemetry.get(index).fp1AutopilotPhase.m_6501_())
                : FP1AutopilotPhase.PRELAUNCH;
    }

    public boolean isFp1AutopilotEnabled(int index) {
        return index >= 0 && index < this.telemetry.size()
                && this.telemetry.get(index).fp1AutopilotEnabled.m_6501_() != 0;
    }

    public int getFp1ActiveTargetKind(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1ActiveTargetKind.m_6501_() : 0;
    }

    public int getFp1ActiveTargetOrdinal(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1ActiveTargetOrdinal.m_6501_() : 0;
    }

    public int getFp1MissionElementCount(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1MissionElementCount.m_6501_() : 0;
    }

    public int getFp1ActiveDistanceBlocks(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1ActiveDistanceBlocks.get() : -1;
    }

    public int getFp1EtaSeconds(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1EtaSeconds.get() : -1;
    }
    public int getHeavySpeedKmh(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? Math.max(0, this.telemetry.get(index).heavySpeedKmh.m_6501_()) : 0;
    }

    public int getHeavyThrottlePercent(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? Mth.m_14045_(this.telemetry.get(index).heavyThrottlePercent.m_6501_(), 0, 100) : 0;
    }

    public int getFlightSpeedKmh(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? Math.max(0, this.telemetry.get(index).flightSpeedKmh.m_6501_()) : 0;
    }

    public int getFlightThrottlePercent(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? Mth.m_14045_(this.telemetry.get(index).flightThrottlePercent.m_6501_(), 0, 100) : 0;
    }

    public int getFlightMotorSpoolPercent(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? Mth.m_14045_(this.telemetry.get(index).flightMotorSpoolPercent.m_6501_(), 0, 100) : 0;
    }

    public int getFlightPitchTenths(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).flightPitchTenths.m_6501_() : 0;
    }

    public int getFlightRollTenths(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).flightRollTenths.m_6501_() : 0;
    }

    /**
     * Folded into 0..359 again on read, so a raw value received as 360 or -10 still shows as 0 or
     * 350.
     */
    public int getFlightHeadingDegrees(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? Math.floorMod(this.telemetry.get(index).flightHeadingDegrees.m_6501_(), 360)
                : 0;
    }

    public int getFlightVerticalSpeedTenthsKmh(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).flightVerticalSpeedTenthsKmh.m_6501_()
                : 0;
    }

    public boolean hasFp1ActiveTargetPosition(int index) {
        return index >= 0 && index < this.telemetry.size()
                && this.telemetry.get(index).fp1ActiveTargetPresent.m_6501_() != 0;
    }

    public int getFp1ActiveTargetX(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1ActiveTargetX.get() : 0;
    }

    public int getFp1ActiveTargetY(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1ActiveTargetY.get() : 0;
    }

    public int getFp1ActiveTargetZ(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).fp1ActiveTargetZ.get() : 0;
    }

    public int getHeavyAglBlocks(int index) {
        return index >= 0 && index < this.telemetry.size()
                ? this.telemetry.get(index).heavyAglBlocks.get() : -1;
    }

    /**
     * Relies on the synced online flag, so a row whose entity was removed counts as not selected.
     */
    public boolean hasSelectedDrone() {
        int index = this.getSelectedIndex();
        return index >= 0 && index < this.drones.size() && this.isOnline(index);
    }

    public boolean hasCommandSignal() {
        int index = this.getSelectedIndex();
        return this.hasSelectedDrone() && this.getSignalPercent(index) > 0;
    }

    /**
     * Client-side preview of the server's charge checks, using telemetry. Unlike the server, it
     * measures between block centres of whole-block coordinates, so near the 8-block edge it can
     * disagree with the exact position the server uses; the server check decides.
     */
    public boolean canChargeSelected() {
        int index = this.getSelectedIndex();
        if (this.isHeavyStrike(index) || this.isAlexaSpatium(index)) return false;
        if (!this.hasSelectedDrone() || this.isBatteryBurning(index) || this.getBatteryPercent(index) >= 100 || !this.hasChargeFuel()) return false;
        Sych1State state = this.getState(index);
        if (state != Sych1State.READY && state != Sych1State.FOLDED && state != Sych1State.DISABLED) return false;
        if (!this.getDroneDimension(index).equals(this.inventory.f_35978_.m_9236_().m_46472_().m_135782_().toString())) return false;
        double dx = (double)this.stationPos.m_123341_() + 0.5 - ((double)this.getX(index) + 0.5);
        double dy = (double)this.stationPos.m_123342_() + 0.5 - ((double)this.getY(index) + 0.5);
        double dz = (double)this.stationPos.m_123343_() + 0.5 - ((double)this.getZ(index) + 0.5);
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    public boolean hasRedstoneFuel() {
        return this.hasChargeFuel();
    }

    public double getBatteryVoltage(int index) {
        return (double)this.telemetry.get(index).batteryVoltageTenths.m_6501_() / 10.0;
    }

    public double getBatteryCurrent(int index) {
        return (double)this.telemetry.get(index).batteryCurrentTenths.m_6501_() / 10.0;
    }

    public double getBatteryTemperature(int index) {
        return (double)this.telemetry.get(index).batteryTemperatureTenths.m_6501_() / 10.0;
    }

    public boolean isBatteryBurning(int index) {
        return index >= 0 && index < this.telemetry.size() && this.telemetry.get(index).batteryBurning.m_6501_() != 0;
    }

    /**
     * Thousandths are rounded to percent: 875 becomes 87.5 and rounds to 88, then the result is
     * clamped to 0..100.
     */
    public int getOverallConditionPercent(int index) {
        return Mth.m_14045_((int)Math.round((double)this.telemetry.get(index).overallConditionThousandths.m_6501_() / 10.0), 0, 100);
    }

    /**
     * Subsystem slots are stored in DroneSubsystem ordinal order, so the ordinal indexes them
     * directly.
     */
    public int getSubsystemConditionPercent(int index, DroneSubsystem subsystem) {
        return Mth.m_14045_((int)Math.round((double)this.telemetry.get(index).subsystemConditionThousandths.get(subsystem.ordinal()).m_6501_() / 10.0), 0, 100);
    }

    /**
     * The -1 sent when nothing is repairable, or any other out-of-range ordinal, gives null.
     */
    @Nullable
    public DroneDamageSystem.RepairMaterial getRepairMaterial(int index) {
        int ordinal = this.telemetry.get(index).repairMaterial.m_6501_();
        DroneDamageSystem.RepairMaterial[] values = DroneDamageSystem.RepairMaterial.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Client-side preview of the server's repair checks. The required item comes from the synced
     * repair material, and the distance uses block centres just as in canChargeSelected.
     */
    public boolean canRepairSelected() {
        int index = this.getSelectedIndex();
        if (!this.hasSelectedDrone() || this.isBatteryBurning(index) || this.getOverallConditionPercent(index) >= 100) return false;
        Sych1State state = this.getState(index);
        if (state != Sych1State.READY && state != Sych1State.FOLDED && state != Sych1State.DISABLED) return false;
        DroneDamageSystem.RepairMaterial material = this.getRepairMaterial(index);
        if (material == null || !this.hasRepairMaterial(GroundStationMenu.repairItem(material))) return false;
        if (!this.getDroneDimension(index).equals(this.inventory.f_35978_.m_9236_().m_46472_().m_135782_().toString())) return false;
        double dx = (double)this.stationPos.m_123341_() + 0.5 - ((double)this.getX(index) + 0.5);
        double dy = (double)this.stationPos.m_123342_() + 0.5 - ((double)this.getY(index) + 0.5);
        double dz = (double)this.stationPos.m_123343_() + 0.5 - ((double)this.getZ(index) + 0.5);
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    public BlockPos getStationPos() {
        return this.stationPos;
    }

    /**
     * What the client decodes from the open buffer before the menu is built.
     */
    private record ClientOpenData(BlockPos stationPos, List<TrackedDrone> drones) {
    }

    private static enum Axis {
        X,
        Y,
        Z;

    }

    /**
     * One linked drone. serverEntity is null on the client, where signalRangeBlocks is also 0. The
     * uuid and dimension are what route lookups match against.
     */
    private record TrackedDrone(UUID uuid, String typeId, String dimension, @Nullable Entity serverEntity, double signalRangeBlocks) {
    }
}
