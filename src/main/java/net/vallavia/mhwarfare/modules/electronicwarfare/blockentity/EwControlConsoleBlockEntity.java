/*
 * Runs an electronic-warfare control console as a block entity that holds a transmitter, an
 * antenna and a power unit, an internal energy buffer and a thermal model. serverTick hands server
 * levels to tickServer. Each tick, tickServer activates the station when it is enabled, fully
 * equipped, not overheated and allowed by config, pays that tick's energy cost, moves the
 * temperature toward a target, applies heat wear and then reports to EwStationService. Menus read
 * 19 derived values through dataAccess. Energy arrives through the Forge energy capability or
 * addEnergy and is mirrored into the power-unit item's tag so a removed unit keeps its charge.
 * Combat damage is split across the components and the console's own health, and the block is
 * broken once all four reach zero.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.blockentity;

import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.electronicwarfare.block.EwControlConsoleBlock;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.EwComponentItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.EwControlConsoleMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlockEntities;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlocks;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationMode;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationService;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Acts as its own container, energy storage and menu provider, so slot edits, energy inserts and
 * menu reads all work on the same fields and keep internalEnergy tied to the installed power unit.
 */
public final class EwControlConsoleBlockEntity extends BlockEntity implements MenuProvider, Container, IEnergyStorage, GeoBlockEntity {

    /**
     * Number of values dataAccess exposes; it must equal the highest switch index plus one (0
     * through 18) or the menu would read too few or undefined entries.
     */
    public static final int DATA_COUNT = 19;
    public static final int SLOT_TRANSMITTER = 0;
    public static final int SLOT_ANTENNA = 1;
    public static final int SLOT_POWER_UNIT = 2;
    public static final int COMPONENT_SLOT_COUNT = 3;
    /**
     * Bit flags packed by getComponentFlags; FLAG_CONSOLE is always set, so a console with all
     * three components reports 0x0F and an empty one reports 0x08.
     */
    public static final int FLAG_ANTENNA = 0x01;
    public static final int FLAG_TRANSMITTER = 0x02;
    public static final int FLAG_POWER_UNIT = 0x04;
    public static final int FLAG_CONSOLE = 0x08;

    /**
     * Bounds for powerPercent, enforced by adjustPower and on load; the range formula maps 25 to a
     * quarter of the configured maximum and 100 to the full maximum.
     */
    private static final int MIN_POWER_PERCENT = 25;
    private static final int MAX_POWER_PERCENT = 100;
    /**
     * Temperature floor and thresholds. The station trips at OVERHEAT while active and only clears
     * the overheated flag after cooling to RESET, so it cannot be re-enabled between 70 and 105
     * degrees once tripped.
     */
    private static final double AMBIENT_TEMPERATURE_C = 22.0D;
    private static final double OVERHEAT_TEMPERATURE_C = 105.0D;
    private static final double RESET_TEMPERATURE_C = 70.0D;
    /**
     * Tag key on the power unit's own stack that stores the console's charge, so the unit carries
     * its energy when moved to another console.
     */
    private static final String POWER_ITEM_ENERGY_TAG = "EwStoredEnergy";
    /**
     * Full health in permille for the console and each component; every health check treats 0 as
     * broken.
     */
    private static final int MAX_COMPONENT_HEALTH = 1000;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final NonNullList<ItemStack> components = NonNullList.m_122780_(COMPONENT_SLOT_COUNT, ItemStack.f_41583_);

    private boolean enabled;
    private boolean active;
    private EwStationMode mode = EwStationMode.DRONE_CONTROL;
    private int powerPercent = 50;
    private double temperatureCelsius = AMBIENT_TEMPERATURE_C;
    private boolean overheated;
    private boolean showRange;
    /**
     * Energy buffer, meaningful only while a power unit is installed and kept between 0 and
     * getEnergyCapacity, which shrinks as the unit is damaged.
     */
    private int internalEnergy;
    private int consoleHealthPermille = MAX_COMPONENT_HEALTH;
    /**
     * Tick countdowns. persistCooldown and thermalWearCooldown are reset to 20 and tested with a
     * post-decrement, so each fires once every 21 ticks.
     */
    private int persistCooldown;
    private int thermalWearCooldown;
    private UUID ownerUuid;
    private String ownerName = "";
    private String ownerTeamName = "";
    private int ownerTeamRefreshCooldown;
    /**
     * Capability handle given to neighbours; invalidateCaps and reviveCaps replace it so stale
     * holders see it invalidated.
     */
    private LazyOptional<IEnergyStorage> energyCapability = LazyOptional.of(() -> this);

    /**
     * Read-only view for the menu. Each index maps to one live or derived value and writes are
     * ignored, so the client can only display these numbers.
     */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            return switch (index) {
                case 0 -> enabled ? 1 : 0;
                case 1 -> active ? 1 : 0;
                case 2 -> mode.ordinal();
                case 3 -> powerPercent;
                case 4 -> getEffectiveRangeBlocks();
                // Sent in tenths of a degree because the data channel carries ints; for example,
                // 64.53 becomes 645.
                case 5 -> (int) Math.round(temperatureCelsius * 10.0D);
                case 6 -> getStoredEnergy();
                case 7 -> getEnergyCapacity();
                case 8 -> getComponentFlags();
                case 9 -> overheated ? 1 : 0;
                case 10 -> showRange ? 1 : 0;
                // Computed on every read by querying the signal service and looping over players,
                // so this index is the costly one.
                case 11 -> getTargetsAffected();
                case 12 -> getLoadPercent();
                case 13 -> getEnergyCostPerTick();
                case 14 -> getConsoleHealthPermille();
                case 15 -> getTransmitterHealthPermille();
                case 16 -> getAntennaHealthPermille();
                case 17 -> getPowerUnitHealthPermille();
                case 18 -> getThermalSignaturePermille();
                default -> 0;
            };
        }

        // Writes are discarded; changes go through the control methods, which check
        // isControlLocked.
        @Override
        public void m_8050_(int index, int value) {
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    };

    public EwControlConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(EwBlockEntities.EW_CONTROL_CONSOLE.get(), pos, state);
    }

    /**
     * Static entry point for the block's ticker; only server levels reach tickServer, so the
     * client never runs the simulation.
     */
    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            EwControlConsoleBlockEntity console
    ) {
        if (level instanceof ServerLevel serverLevel) {
            console.tickServer(serverLevel);
        }
    }

    private void tickServer(ServerLevel level) {
        // Clears a leftover upper half of the console block above this one.
        BlockState above =
                level.m_8055_(f_58858_.m_7494_());
        if (above.m_60713_(EwBlocks.EW_CONTROL_CONSOLE.get())
                && above.m_61138_(EwControlConsoleBlock.HALF)
                && above.m_61143_(EwControlConsoleBlock.HALF) == DoubleBlockHalf.UPPER) {
            level.m_7471_(f_58858_.m_7494_(), false);
        }

        // Runs before the activation step and refreshes the owner's name and team at most once
        // every 21 ticks.
        refreshOwnerTeam(level);

        // Snapshots of the previous flags, compared at the end to decide whether to persist and
        // sync now instead of waiting for the cooldown.
        boolean wasEnabled = enabled;
        boolean wasActive = active;
        boolean wasOverheated = overheated;
        // active is rebuilt from scratch each tick, so the station stays on only while every
        // condition below holds and a full tick of energy is paid.
        active = false;

        if (enabled
                && hasAllComponents()
                && !overheated
                && MHWarfareConfig.SERVER.ewEnabled.get()) {
            int energyCost = getEnergyCostPerTick();
            // Simulates first so that a buffer unable to cover the full cost is left untouched
            // instead of being partly drained; for example, a cost of 78 with 50 stored leaves 50
            // and the station inactive.
            if (consumeEnergy(energyCost, true) >= energyCost) {
                consumeEnergy(energyCost, false);
                active = true;
            }
        }
        // Switches the station off when a component is missing or at zero health, so a repaired
        // console needs a new toggle.
        if (enabled && !hasAllComponents()) {
            enabled = false;
        }

        // Moves a fraction of the gap toward the target each tick. Active heating uses 0.0008, so
        // from 22 toward a 64.5 target the first tick adds about 0.034 degrees; idle cooling back
        // to ambient is faster at 0.0018.
        double targetTemperature =
                active ? calculateOperatingTargetTemperature() : AMBIENT_TEMPERATURE_C;
        double response = active ? 0.0008D : 0.0018D;
        temperatureCelsius += (targetTemperature - temperatureCelsius) * response;
        // Clamped to 22..180 so that no target or drift leaves that range; saved values are
        // clamped the same way on load.
        temperatureCelsius = Mth.m_14008_(
                temperatureCelsius,
                AMBIENT_TEMPERATURE_C,
                180.0D
        );

        // Tripping requires the station to be active. A reading of 105 or more forces it off, and
        // it needs a manual re-enable after cooling to 70.
        if (active && temperatureCelsius >= OVERHEAT_TEMPERATURE_C) {
            overheated = true;
            enabled = false;
            active = false;
        } else if (overheated && temperatureCelsius <= RESET_TEMPERATURE_C) {
            overheated = false;
        }

        // While active at 95 degrees or more, the countdown reaches zero every 21 ticks and then
        // wears the transmitter by 3 permille and the power unit by 1. Any tick that is inactive
        // or below 95 restarts the countdown, so short spikes cause no wear.
        if (active && temperatureCelsius >= 95.0D && thermalWearCooldown-- <= 0) {
            damageInstalledComponent(SLOT_TRANSMITTER, 3);
            damageInstalledComponent(SLOT_POWER_UNIT, 1);
            thermalWearCooldown = 20;
        } else if (!active || temperatureCelsius < 95.0D) {
            thermalWearCooldown = 20;
        }

        // Every tenth tick, a temperature of 85 or more or a badly worn transmitter or power unit
        // emits particles above the console. The particle type switches at 100 degrees, and more
        // particles appear while the station is active.
        if (level.m_46467_() % 10L == 0L
                && (temperatureCelsius >= 85.0D
                || getTransmitterHealthPermille() < 350
                || getPowerUnitHealthPermille() < 300)) {
            level.m_8767_(
                    temperatureCelsius >= 100.0D
                            ? ParticleTypes.f_123755_
                            : ParticleTypes.f_123762_,
                    f_58858_.m_123341_() + 0.5D,
                    f_58858_.m_123342_() + 0.78D,
                    f_58858_.m_123343_() + 0.5D,
                    active ? 3 : 1,
                    0.18D,
                    0.35D,
                    0.18D,
                    0.012D
            );
        }

        // Reports to the station service after this tick's state is settled, so the service sees
        // the current active flag, mode and range.
        EwStationService.get(level.m_7654_()).update(this);

        boolean stateChanged =
                wasEnabled != enabled
                        || wasActive != active
                        || wasOverheated != overheated;
        // Persists on any flag change and otherwise every 21 ticks, writing the buffer into the
        // power-unit item before marking and syncing.
        if (stateChanged || persistCooldown-- <= 0) {
            syncEnergyToPowerItem();
            setChangedAndSync();
            persistCooldown = 20;
        }
    }

    /**
     * Does nothing on a console with zero health. Turning off is unconditional, but turning on
     * requires all components, no overheat and enough stored energy for one tick at the current
     * cost.
     */
    public void toggleEnabled() {
        if (isControlLocked()) {
            return;
        }

        // active is cleared at once so the shutdown takes effect before the next tick.
        if (enabled) {
            enabled = false;
            active = false;
            m_6596_();
            return;
        }

        if (hasAllComponents()
                && !overheated
                && getStoredEnergy() >= getEnergyCostPerTick()) {
            enabled = true;
            m_6596_();
        }
    }

    /**
     * Steps to the next mode through EwStationMode.next; the mode supplies the range, energy and
     * heat multipliers used elsewhere.
     */
    public void cycleMode() {
        if (isControlLocked()) {
            return;
        }

        mode = mode.next();
        m_6596_();
    }

    /**
     * Clamps after adding; for example, 95 plus 10 gives 100 and 30 minus 10 gives 25.
     */
    public void adjustPower(int delta) {
        if (isControlLocked()) {
            return;
        }

        powerPercent =
                Mth.m_14045_(
                        powerPercent + delta,
                        MIN_POWER_PERCENT,
                        MAX_POWER_PERCENT
                );
        m_6596_();
    }

    public void toggleShowRange() {
        if (isControlLocked()) {
            return;
        }

        showRange = !showRange;
        m_6596_();
    }

    /**
     * A slot counts only when it holds the matching item and that item's health is above zero;
     * console health is not part of this check and instead locks the controls.
     */
    public boolean hasAllComponents() {
        return hasTransmitter()
                && hasAntenna()
                && hasPowerUnit()
                && getTransmitterHealthPermille() > 0
                && getAntennaHealthPermille() > 0
                && getPowerUnitHealthPermille() > 0;
    }

    public boolean hasTransmitter() {
        return components.get(SLOT_TRANSMITTER)
                .m_150930_(EwItems.EW_TRANSMITTER.get());
    }

    public boolean hasAntenna() {
        return components.get(SLOT_ANTENNA)
                .m_150930_(EwItems.EW_ANTENNA.get());
    }

    public boolean hasPowerUnit() {
        return components.get(SLOT_POWER_UNIT)
                .m_150930_(EwItems.EW_POWER_UNIT.get());
    }

    /**
     * The console bit is always present, so the result is never zero; the other bits follow item
     * presence only, not health.
     */
    public int getComponentFlags() {
        int flags = FLAG_CONSOLE;
        if (hasAntenna()) {
            flags |= FLAG_ANTENNA;
        }
        if (hasTransmitter()) {
            flags |= FLAG_TRANSMITTER;
        }
        if (hasPowerUnit()) {
            flags |= FLAG_POWER_UNIT;
        }

        return flags;
    }

    /**
     * Zero while inactive. Power maps linearly from a quarter to all of the configured maximum,
     * then mode and antenna health scale it. For example, a maximum of 200 at power 50 gives a
     * base of 100, and an antenna at 500 permille gives a factor of 0.575, so the result is 57.5
     * times the mode multiplier, rounded and capped at 200.
     */
    public int getEffectiveRangeBlocks() {
        if (!active) {
            return 0;
        }

        int configuredMaximum =
                MHWarfareConfig.SERVER.ewJammerMaxRangeBlocks.get();
        double normalized =
                (powerPercent - MIN_POWER_PERCENT)
                        / (double) (MAX_POWER_PERCENT - MIN_POWER_PERCENT);
        double baseRange =
                configuredMaximum * 0.25D
                        + normalized * configuredMaximum * 0.75D;
        double antennaFraction = getAntennaHealthPermille() / 1000.0D;
        double antennaFactor = 0.15D + 0.85D * antennaFraction;

        return Mth.m_14045_(
                (int) Math.round(
                        baseRange
                                * mode.rangeMultiplier()
                                * antennaFactor
                ),
                0,
                configuredMaximum
        );
    }

    /**
     * Transmitter health scales output between 15 and 100 percent, and a dead transmitter gives
     * zero; for example, power 80 with health 600 gives a factor of 0.66 and a result of 53.
     */
    public int getEffectivePowerPercent() {
        double health = getTransmitterHealthPermille() / 1000.0D;
        double factor = health <= 0.0D ? 0.0D : 0.15D + 0.85D * health;
        return Mth.m_14045_(
                (int) Math.round(powerPercent * factor),
                0,
                MAX_POWER_PERCENT
        );
    }

    /**
     * Cost rises with set power and with transmitter wear, up to 1.75 times at zero health. For
     * example, power 50 gives a base of 60, and health 600 gives an inefficiency of 1.3, so the
     * cost is 78 before the mode and config multipliers, rounded up and never below 1.
     */
    public int getEnergyCostPerTick() {
        double baseCost = 20.0D + powerPercent * 0.80D;
        double transmitterHealth = getTransmitterHealthPermille() / 1000.0D;
        double inefficiency = 1.0D + (1.0D - transmitterHealth) * 0.75D;
        double configuredMultiplier =
                MHWarfareConfig.SERVER
                        .ewJammerPowerConsumptionMultiplier.get();

        return Math.max(
                1,
                (int) Math.ceil(
                        baseCost
                                * mode.energyMultiplier()
                                * inefficiency
                                * configuredMultiplier
                )
        );
    }

    /**
     * Counts drones through the signal service in every mode except RADIO, and counts players
     * carrying a powered equipped radio within range in RADIO or BROADBAND, so BROADBAND adds
     * both.
     */
    private int getTargetsAffected() {
        if (!active || !(f_58857_ instanceof ServerLevel serverLevel)) {
            return 0;
        }

        Vec3 center =
                Vec3.m_82512_(f_58858_)
                        .m_82520_(0.0D, 0.5D, 0.0D);
        int range = getEffectiveRangeBlocks();
        int targets = 0;

        if (mode != EwStationMode.RADIO) {
            targets +=
                    SignalNetworkService.get(serverLevel.m_7654_())
                            .countJammedDroneTargets(
                                    serverLevel.m_46472_(),
                                    center,
                                    range
                            );
        }

        if (mode == EwStationMode.RADIO || mode == EwStationMode.BROADBAND) {
            // Compares squared distances to avoid a square root per player; range is widened to
            // double before squaring so large ranges cannot overflow int.
            double rangeSquared = (double) range * range;
            for (ServerPlayer player : serverLevel.m_6907_()) {
                ItemStack radio =
                        RadioEquipmentApi.getEquippedRadio(player);
                if (!radio.m_41619_()
                        && RadioItemData.isPowered(radio)
                        && player.m_20182_().m_82557_(center)
                        <= rangeSquared) {
                    targets++;
                }
            }
        }

        return targets;
    }

    /**
     * Effective power times the mode's energy multiplier, clamped to 0..100; zero when inactive.
     */
    public int getLoadPercent() {
        return active
                ? Mth.m_14045_(
                (int) Math.round(
                        getEffectivePowerPercent()
                                * mode.energyMultiplier()
                ),
                0,
                MAX_POWER_PERCENT
        )
                : 0;
    }

    /**
     * Target rises with set power and transmitter damage. Power 50 at full health gives a rise of
     * 42.5, or 64.5 degrees with a heat multiplier of 1. Power 100 with a half-health transmitter
     * gives 65 times 1.45, about 94, pushing the target past the 105 trip point.
     */
    private double calculateOperatingTargetTemperature() {
        double baseRise = 20.0D + powerPercent * 0.45D;
        double transmitterHealth =
                getTransmitterHealthPermille() / 1000.0D;
        double damageHeat = 1.0D + (1.0D - transmitterHealth) * 0.90D;

        return AMBIENT_TEMPERATURE_C
                + baseRise * mode.heatMultiplier() * damageHeat;
    }

    /**
     * Accepts up to the free capacity with no per-call limit, unlike receiveEnergy; negative
     * amounts count as zero, and nothing is accepted without a power unit.
     */
    public int addEnergy(int amount) {
        if (!hasPowerUnit()) {
            return 0;
        }

        int accepted =
                Math.min(
                        Math.max(0, amount),
                        Math.max(
                                0,
                                getEnergyCapacity() - internalEnergy
                        )
                );
        if (accepted > 0) {
            internalEnergy += accepted;
            syncEnergyToPowerItem();
            setChangedAndSync();
        }

        return accepted;
    }

    /**
     * Requests are clamped to 0..10,000,000. With simulate set, it returns what could be taken
     * without touching the buffer, which tickServer relies on to avoid partial payment.
     */
    private int consumeEnergy(int amount, boolean simulate) {
        if (!hasPowerUnit()) {
            return 0;
        }

        int requested =
                Mth.m_14045_(amount, 0, 10_000_000);
        int extracted = Math.min(internalEnergy, requested);
        if (!simulate && extracted > 0) {
            internalEnergy -= extracted;
            syncEnergyToPowerItem();
            m_6596_();
        }

        return extracted;
    }

    /**
     * Reports zero when no power unit is installed, matching the buffer reset on removal.
     */
    public int getStoredEnergy() {
        return hasPowerUnit() ? internalEnergy : 0;
    }

    /**
     * Capacity scales with power-unit health from 25 to 100 percent of 10,000,000; for example,
     * health 400 gives a factor of 0.55 and 5,500,000. A missing or dead unit gives 0.
     */
    public int getEnergyCapacity() {
        if (!hasPowerUnit() || getPowerUnitHealthPermille() <= 0) {
            return 0;
        }

        double health = getPowerUnitHealthPermille() / 1000.0D;
        double factor = 0.25D + 0.75D * health;

        return Math.max(1, (int) Math.round(10_000_000.0D * factor));
    }

    public int getConsoleHealthPermille() {
        return Mth.m_14045_(consoleHealthPermille, 0, MAX_COMPONENT_HEALTH);
    }

    public int getTransmitterHealthPermille() {
        return getInstalledComponentHealth(SLOT_TRANSMITTER);
    }

    public int getAntennaHealthPermille() {
        return getInstalledComponentHealth(SLOT_ANTENNA);
    }

    public int getPowerUnitHealthPermille() {
        return getInstalledComponentHealth(SLOT_POWER_UNIT);
    }

    /**
     * Zero console health blocks all four control methods, but tickServer does not check it, so a
     * station already enabled keeps running on its current settings.
     */
    public boolean isControlLocked() {
        return getConsoleHealthPermille() <= 0;
    }

    /**
     * Heat adds up to 540 once the console is 83 degrees above ambient (105 C), and active output
     * adds up to 400 over a baseline of 60, clamped to 0..1000. For example, 63.5 degrees while
     * active at effective power 50 gives 60 + 270 + 200 = 530.
     */
    public int getThermalSignaturePermille() {
        double temperatureFactor =
                Mth.m_14008_(
                        (temperatureCelsius - AMBIENT_TEMPERATURE_C) / 83.0D,
                        0.0D,
                        1.0D
                );
        double activeFactor =
                active ? getEffectivePowerPercent() / 100.0D : 0.0D;

        return Mth.m_14045_(
                (int) Math.round(
                        60.0D
                                + temperatureFactor * 540.0D
                                + activeFactor * 400.0D
                ),
                0,
                1000
        );
    }

    /**
     * Slots out of range and empty slots read as zero health; otherwise the value is the item's
     * stored health from EwComponentItem.
     */
    private int getInstalledComponentHealth(int slot) {
        if (slot < 0 || slot >= components.size()) {
            return 0;
        }

        ItemStack stack = components.get(slot);
        return stack.m_41619_()
                ? 0
                : EwComponentItem.getHealth(stack);
    }

    /**
     * Returns the component's health after damage. Damaging the power unit clamps the buffer to
     * its reduced capacity, and any part reaching zero switches the station off.
     */
    private int damageInstalledComponent(int slot, int amountPermille) {
        if (slot < 0
                || slot >= components.size()
                || amountPermille <= 0) {
            return getInstalledComponentHealth(slot);
        }

        ItemStack stack = components.get(slot);
        if (stack.m_41619_()) {
            return 0;
        }

        int after = EwComponentItem.damage(stack, amountPermille);
        if (slot == SLOT_POWER_UNIT) {
            internalEnergy =
                    Math.min(
                            internalEnergy,
                            getEnergyCapacity()
                    );
            syncEnergyToPowerItem();
        }
        if (!hasAllComponents()) {
            enabled = false;
            active = false;
        }
        setChangedAndSync();
        return after;
    }

    /**
     * Splits a hit by zone, with each share rounded and at least 1 permille, so even a 1-point hit
     * damages every listed part. For example, an UPPER hit of 100 costs the antenna 60, the
     * transmitter 30 and the console 10. A null zone is handled as EXPLOSION, whose shares total
     * 155 percent of the hit.
     */
    public void applyCombatDamage(DamageZone zone, int amountPermille) {
        int amount = Math.max(1, amountPermille);
        DamageZone resolved = zone == null ? DamageZone.EXPLOSION : zone;
        switch (resolved) {
            case UPPER -> {
                damageInstalledComponent(
                        SLOT_ANTENNA,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.60D)
                        )
                );
                damageInstalledComponent(
                        SLOT_TRANSMITTER,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.30D)
                        )
                );
                damageConsole(
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.10D)
                        )
                );
            }
            case LOWER -> {
                damageConsole(
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.35D)
                        )
                );
                damageInstalledComponent(
                        SLOT_TRANSMITTER,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.30D)
                        )
                );
                damageInstalledComponent(
                        SLOT_POWER_UNIT,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.35D)
                        )
                );
            }
            case EXPLOSION -> {
                damageConsole(
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.35D)
                        )
                );
                damageInstalledComponent(
                        SLOT_ANTENNA,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.35D)
                        )
                );
                damageInstalledComponent(
                        SLOT_TRANSMITTER,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.40D)
                        )
                );
                damageInstalledComponent(
                        SLOT_POWER_UNIT,
                        Math.max(
                                1,
                                (int) Math.round(amount * 0.45D)
                        )
                );
            }
        }

        // Breaks the block only once the console and all three components are at zero, and only
        // where the level's f_46443_ flag is false.
        if (isCompletelyDestroyed()
                && f_58857_ != null
                && !f_58857_.f_46443_) {
            f_58857_.m_46961_(f_58858_, true);
        }
    }

    /**
     * Console health floors at zero; reaching zero locks the controls rather than stopping the
     * station.
     */
    private void damageConsole(int amountPermille) {
        if (amountPermille <= 0) {
            return;
        }

        consoleHealthPermille =
                Math.max(0, consoleHealthPermille - amountPermille);
        setChangedAndSync();
    }

    /**
     * Empty slots read as zero health, so a zero-health console with no components installed also
     * counts as destroyed.
     */
    public boolean isCompletelyDestroyed() {
        return getConsoleHealthPermille() <= 0
                && getTransmitterHealthPermille() <= 0
                && getAntennaHealthPermille() <= 0
                && getPowerUnitHealthPermille() <= 0;
    }

    /**
     * Records the player's identity and current team name; a player without a team is stored with
     * an empty team name.
     */
    public void assignOwner(Player player) {
        if (player == null) {
            return;
        }

        ownerUuid = player.m_20148_();
        ownerName = player.m_36316_().getName();
        ownerTeamName =
                player.m_5647_() == null
                        ? ""
                        : player.m_5647_().m_5758_();
        setChangedAndSync();
    }

    /**
     * Every 21 ticks, looks up the owner among online players; while the owner is offline, the
     * stored name and team stay unchanged.
     */
    private void refreshOwnerTeam(ServerLevel level) {
        if (ownerUuid == null || ownerTeamRefreshCooldown-- > 0) {
            return;
        }

        ownerTeamRefreshCooldown = 20;
        ServerPlayer owner =
                level.m_7654_().m_6846_().m_11259_(ownerUuid);
        if (owner == null) {
            return;
        }

        ownerName = owner.m_36316_().getName();
        String nextTeam =
                owner.m_5647_() == null ? "" : owner.m_5647_().m_5758_();
        // Only a team change marks the entity changed; a name change alone is saved only when
        // something else triggers a save.
        if (!nextTeam.equals(ownerTeamName)) {
            ownerTeamName = nextTeam;
            m_6596_();
        }
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerTeamName() {
        return ownerTeamName;
    }

    public boolean isStationActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOverheated() {
        return overheated;
    }

    public EwStationMode getMode() {
        return mode;
    }

    public int getPowerPercent() {
        return powerPercent;
    }

    public double getTemperatureCelsius() {
        return temperatureCelsius;
    }

    public boolean isShowRangeEnabled() {
        return showRange;
    }

    public ContainerData getDataAccess() {
        return dataAccess;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_(
                "screen.mhwarfare.ew_station.title"
        );
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(
            int containerId,
            Inventory inventory,
            Player player
    ) {
        // The menu receives this entity as both its container and its data source.
        return new EwControlConsoleMenu(containerId, inventory, this);
    }

    @Override
    public int m_6643_() {
        return COMPONENT_SLOT_COUNT;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : components) {
            if (!stack.m_41619_()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < components.size()
                ? components.get(slot)
                : ItemStack.f_41583_;
    }

    /**
     * Writes the buffer into the power unit before removal so the removed stack keeps its charge;
     * the buffer drops to zero once the slot is empty.
     */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= components.size()) {
            return ItemStack.f_41583_;
        }

        if (slot == SLOT_POWER_UNIT) {
            syncEnergyToPowerItem();
        }
        ItemStack removed =
                ContainerHelper.m_18969_(components, slot, amount);
        if (!removed.m_41619_()) {
            if (slot == SLOT_POWER_UNIT
                    && components.get(slot).m_41619_()) {
                internalEnergy = 0;
            }
            onComponentInventoryChanged();
        }

        return removed;
    }

    /**
     * Same charge hand-off as the partial removal, but the whole slot is emptied, so a removed
     * power unit always resets the buffer.
     */
    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= components.size()) {
            return ItemStack.f_41583_;
        }

        if (slot == SLOT_POWER_UNIT) {
            syncEnergyToPowerItem();
        }
        ItemStack removed =
                ContainerHelper.m_18966_(components, slot);
        if (!removed.m_41619_()) {
            if (slot == SLOT_POWER_UNIT) {
                internalEnergy = 0;
            }
            onComponentInventoryChanged();
        }

        return removed;
    }

    /**
     * Rejects non-empty stacks that do not fit the slot, while an empty stack clears it. The
     * outgoing power unit first receives the current buffer. The installed copy is cut to one item
     * and gets full health when m_41782_ reports false. A new power unit loads the buffer from its
     * stored-energy tag, or 1,500,000 when the tag is absent.
     */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= components.size()) {
            return;
        }

        if (!stack.m_41619_() && !m_7013_(slot, stack)) {
            return;
        }

        if (slot == SLOT_POWER_UNIT
                && !components.get(slot).m_41619_()) {
            syncEnergyToPowerItem();
        }

        ItemStack installed = stack.m_41777_();
        installed.m_41764_(Math.min(1, installed.m_41613_()));
        if (!installed.m_41619_() && !installed.m_41782_()) {
            EwComponentItem.setHealth(
                    installed,
                    MAX_COMPONENT_HEALTH
            );
        }
        components.set(slot, installed);
        if (slot == SLOT_POWER_UNIT) {
            if (installed.m_41619_()) {
                internalEnergy = 0;
            } else {
                CompoundTag tag = installed.m_41783_();
                internalEnergy =
                        tag != null
                                && tag.m_128441_(POWER_ITEM_ENERGY_TAG)
                                ? Mth.m_14045_(
                                tag.m_128451_(POWER_ITEM_ENERGY_TAG),
                                0,
                                10_000_000
                        )
                                : 1_500_000;
                syncEnergyToPowerItem();
            }
        }
        onComponentInventoryChanged();
    }

    /**
     * One item per slot, matching the count clamp on insertion.
     */
    @Override
    public int m_6893_() {
        return 1;
    }

    /**
     * Usable only while this entity is still the one at its position and m_20275_ from the block
     * centre is at most 64.0.
     */
    @Override
    public boolean m_6542_(Player player) {
        return f_58857_ != null
                && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(
                f_58858_.m_123341_() + 0.5D,
                f_58858_.m_123342_() + 0.5D,
                f_58858_.m_123343_() + 0.5D
        ) <= 64.0D;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_TRANSMITTER ->
                    stack.m_150930_(EwItems.EW_TRANSMITTER.get());
            case SLOT_ANTENNA ->
                    stack.m_150930_(EwItems.EW_ANTENNA.get());
            case SLOT_POWER_UNIT ->
                    stack.m_150930_(EwItems.EW_POWER_UNIT.get());
            default -> false;
        };
    }

    /**
     * Saves the charge into the power unit first so the cleared item keeps it, then empties every
     * slot and the buffer.
     */
    @Override
    public void m_6211_() {
        syncEnergyToPowerItem();
        components.clear();
        internalEnergy = 0;
        onComponentInventoryChanged();
    }

    /**
     * Shared by every slot change: missing or broken parts turn the station off before the sync.
     */
    private void onComponentInventoryChanged() {
        if (!hasAllComponents()) {
            enabled = false;
            active = false;
        }
        setChangedAndSync();
    }

    /**
     * Mirrors the buffer into the power unit's tag, clamped to 0..10,000,000; it runs before
     * saving and before any slot change that could take the unit away.
     */
    private void syncEnergyToPowerItem() {
        ItemStack powerUnit = components.get(SLOT_POWER_UNIT);
        if (!powerUnit.m_41619_()) {
            powerUnit
                    .m_41784_()
                    .m_128405_(
                            POWER_ITEM_ENERGY_TAG,
                            Mth.m_14045_(
                                    internalEnergy,
                                    0,
                                    10_000_000
                            )
                    );
        }
    }

    /**
     * Input from other blocks is capped at 4,000 per call and by free capacity; extraction always
     * returns 0, so energy only flows in through this interface.
     */
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (!hasPowerUnit()) {
            return 0;
        }

        int capacity = getEnergyCapacity();
        int received =
                Math.min(
                        Math.min(4_000, Math.max(0, maxReceive)),
                        Math.max(0, capacity - internalEnergy)
                );
        if (!simulate && received > 0) {
            internalEnergy += received;
            syncEnergyToPowerItem();
            m_6596_();
        }

        return received;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return getStoredEnergy();
    }

    @Override
    public int getMaxEnergyStored() {
        return getEnergyCapacity();
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return hasPowerUnit();
    }

    /**
     * Writes the buffer into the power unit before saving items, so the item's copy and the
     * InternalEnergy value agree.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        syncEnergyToPowerItem();
        ContainerHelper.m_18973_(tag, components);
        tag.m_128405_("InternalEnergy", internalEnergy);
        tag.m_128379_("Enabled", enabled);
        tag.m_128379_("Active", active);
        tag.m_128405_("Mode", mode.ordinal());
        tag.m_128405_("PowerPercent", powerPercent);
        tag.m_128347_("TemperatureC", temperatureCelsius);
        tag.m_128379_("Overheated", overheated);
        tag.m_128379_("ShowRange", showRange);
        tag.m_128405_("ConsoleHealth", getConsoleHealthPermille());
        if (ownerUuid != null) {
            tag.m_128362_("OwnerUuid", ownerUuid);
        }
        tag.m_128359_("OwnerName", ownerName);
        tag.m_128359_("OwnerTeam", ownerTeamName);
    }

    /**
     * Restores the buffer from InternalEnergy, falling back to the power unit's tag and then to
     * 1,500,000. The buffer is zero without a power unit and is clamped to capacity only after
     * everything is loaded, because capacity depends on the unit's health.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        components.clear();
        ContainerHelper.m_18980_(tag, components);
        internalEnergy =
                Mth.m_14045_(
                        tag.m_128451_("InternalEnergy"),
                        0,
                        10_000_000
                );
        if (hasPowerUnit() && !tag.m_128441_("InternalEnergy")) {
            CompoundTag itemTag =
                    components.get(SLOT_POWER_UNIT).m_41783_();
            internalEnergy =
                    itemTag != null
                            && itemTag.m_128441_(POWER_ITEM_ENERGY_TAG)
                            ? Mth.m_14045_(
                            itemTag.m_128451_(POWER_ITEM_ENERGY_TAG),
                            0,
                            10_000_000
                    )
                            : 1_500_000;
        }
        if (!hasPowerUnit()) {
            internalEnergy = 0;
        }
        enabled = tag.m_128471_("Enabled");
        mode = EwStationMode.byOrdinal(tag.m_128451_("Mode"));
        powerPercent =
                Mth.m_14045_(
                        tag.m_128451_("PowerPercent"),
                        MIN_POWER_PERCENT,
                        MAX_POWER_PERCENT
                );
        temperatureCelsius =
                tag.m_128441_("TemperatureC")
                        ? Mth.m_14008_(
                        tag.m_128459_("TemperatureC"),
                        AMBIENT_TEMPERATURE_C,
                        180.0D
                )
                        : AMBIENT_TEMPERATURE_C;
        overheated = tag.m_128471_("Overheated");
        showRange = tag.m_128471_("ShowRange");
        consoleHealthPermille =
                tag.m_128441_("ConsoleHealth")
                        ? Mth.m_14045_(
                        tag.m_128451_("ConsoleHealth"),
                        0,
                        MAX_COMPONENT_HEALTH
                )
                        : MAX_COMPONENT_HEALTH;
        ownerUuid =
                tag.m_128403_("OwnerUuid")
                        ? tag.m_128342_("OwnerUuid")
                        : null;
        ownerName = tag.m_128461_("OwnerName");
        ownerTeamName = tag.m_128461_("OwnerTeam");
        internalEnergy =
                Math.min(
                        internalEnergy,
                        getEnergyCapacity()
                );
        // active is read from the tag only when the level is present and its f_46443_ flag is set;
        // otherwise it stays false until tickServer recomputes it.
        active =
                f_58857_ != null
                        && f_58857_.f_46443_
                        && tag.m_128471_("Active");
        // A saved enabled state is dropped when the loaded components cannot run.
        if (!hasAllComponents()) {
            enabled = false;
        }
        syncEnergyToPowerItem();
    }

    /**
     * Calls m_6596_ and, where the level's f_46443_ flag is false, also m_7260_ with the unchanged
     * state and flag 2; places that only need m_6596_ call it directly.
     */
    private void setChangedAndSync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(
                    f_58858_,
                    m_58900_(),
                    m_58900_(),
                    2
            );
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(
            AnimatableManager.ControllerRegistrar controllers
    ) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Serves only the energy capability, on every side; other capabilities fall through to the
     * parent.
     */
    @Override
    public <T> @NotNull LazyOptional<T> getCapability(
            @NotNull Capability<T> cap,
            @Nullable Direction side
    ) {
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCapability.cast();
        }

        return super.getCapability(cap, side);
    }

    /**
     * Invalidating tells holders the handle is dead; reviveCaps then builds a fresh one, since an
     * invalidated LazyOptional stays invalid.
     */
    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCapability = LazyOptional.of(() -> this);
    }

    /**
     * Removes this console's entry from the station service before the parent removal, so a
     * removed console does not stay registered.
     */
    @Override
    public void m_7651_() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            EwStationService.get(serverLevel.m_7654_())
                    .remove(serverLevel, f_58858_);
        }

        super.m_7651_();
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }

    /**
     * Hit locations for applyCombatDamage; each zone weights antenna, transmitter, power unit and
     * console differently.
     */
    public enum DamageZone {

        UPPER,
        LOWER,
        EXPLOSION
    }
}
