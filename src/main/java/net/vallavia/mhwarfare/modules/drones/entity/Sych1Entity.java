/*
 * Runs a foldable fixed-wing drone as a world entity whose lifecycle is a state machine held in
 * synced entity data, so clients can pick animations and particles from the same values the server
 * writes. Each server tick goes through the long-range guard, the damage, water, power, autopilot
 * and failure systems, then flight physics and a simple motion pass. Player interaction drives the
 * manual transitions (deploy, engine start, takeoff, stop, collect), and timed transitions are
 * finished by the tick. Saving and loading go through one pair of methods that the remote-view
 * snapshot methods also reuse, so any field added to the save is carried by snapshots too.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.damage.Sych1FailureSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Keeps the drone's lifecycle state, frame item, control inputs, gear, damage and battery-fire
 * state, and two pose timestamps in synced entity data, while tick counters and the owner stay in
 * plain fields on the side that runs the tick. The frame stack is the source of truth for
 * installed components: relay availability and the loadout passed to physics and power are both
 * resolved from it. Timed states rely on stateTicks, which setDroneState resets and the server
 * tick increments before running the state machine.
 */
public class Sych1Entity extends Entity implements GeoEntity, RemoteViewSnapshotProvider {
    /**
     * Fixed value written into the legacy health slot at definition and again on every load; no
     * code here reads it back or changes it otherwise.
     */
    private static final float LEGACY_HEALTH_PLACEHOLDER = 40.0F;
    /**
     * Holds the ordinal of the drone state; getDroneState turns it back into an enum with
     * Sych1State.fromId.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<ItemStack> DATA_FRAME_STACK = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Float> DATA_LEGACY_HEALTH = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH_INPUT = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CAMERA_PITCH = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_GEAR_RETRACTED = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_DAMAGE_FLAGS = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_BATTERY_BURNING = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_RELAY_ENABLED = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_ENGINE_SPOOL_VISUAL = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_135029_);
    /**
     * Game time of the last state change and the last gear change, used by getAssemblyPoseSeconds;
     * Long.MIN_VALUE means no change has been stamped yet.
     */
    private static final EntityDataAccessor<Long> DATA_POSE_STATE_SINCE = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_POSE_GEAR_SINCE = SynchedEntityData.m_135353_(Sych1Entity.class, EntityDataSerializers.f_244073_);

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("animation.sych_1.idle");
    private static final RawAnimation FLIGHT_ANIMATION = RawAnimation.begin().thenLoop("animation.sych_1.flight");

    private static final RawAnimation WINGS_FOLD_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.wings_fold");
    private static final RawAnimation WINGS_DEPLOY_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.wings_deploy");
    private static final RawAnimation ENGINE_START_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.engine_start");
    private static final RawAnimation ENGINE_STOP_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.engine_stop");
    private static final RawAnimation HAND_LAUNCH_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.hand_launch");
    private static final RawAnimation GROUND_TAKEOFF_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.ground_takeoff");
    private static final RawAnimation LANDING_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.landing");
    private static final RawAnimation GEAR_DEPLOY_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.gear_deploy");
    private static final RawAnimation GEAR_RETRACT_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.sych_1.gear_retract");

    /**
     * Durations in ticks, compared against stateTicks in updateStateMachine; at 20 ticks per
     * second, DEPLOY_DURATION is 1.75 seconds and HAND_LAUNCH_DURATION is 0.8 seconds.
     */
    private static final int DEPLOY_DURATION = 35;
    private static final int ENGINE_START_DURATION = 30;
    private static final int HAND_LAUNCH_DURATION = 16;
    private static final int LANDING_DURATION = 30;
    private static final int ENGINE_STOP_DURATION = 25;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUUID;
    /**
     * Ticks spent in the current state. It is zeroed by every setDroneState call, including one
     * that keeps the same state, and it only counts up on the server.
     */
    private int stateTicks;
    private float previousWheelRotation;
    private float wheelRotation;
    private int batteryFireTicks;
    /**
     * Starts at 160 and is clamped to at least 40 by both its setter and its getter, and also when
     * loaded.
     */
    private int batteryFireFuseTicks = 160;

    public Sych1Entity(EntityType<? extends Sych1Entity> type, Level level) {
        super(type, level);
    }

    /**
     * Registers the default for every synced key; the pose timestamps start at Long.MIN_VALUE so a
     * fresh drone reports no recent pose change.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_POSE_STATE_SINCE, Long.MIN_VALUE);
        this.f_19804_.m_135372_(DATA_POSE_GEAR_SINCE, Long.MIN_VALUE);
        this.f_19804_.m_135372_(DATA_STATE, Sych1State.READY.ordinal());
        this.f_19804_.m_135372_(DATA_FRAME_STACK, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_LEGACY_HEALTH, LEGACY_HEALTH_PLACEHOLDER);
        this.f_19804_.m_135372_(DATA_PITCH_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_CAMERA_PITCH, 0.0F);
        this.f_19804_.m_135372_(DATA_GEAR_RETRACTED, false);
        this.f_19804_.m_135372_(DATA_DAMAGE_FLAGS, 0);
        this.f_19804_.m_135372_(DATA_BATTERY_BURNING, false);
        this.f_19804_.m_135372_(DATA_RELAY_ENABLED, false);
        this.f_19804_.m_135372_(DATA_ENGINE_SPOOL_VISUAL, 0.0F);
    }

    public Sych1State getDroneState() {
        return Sych1State.fromId(this.f_19804_.m_135370_(DATA_STATE));
    }

    /**
     * A null state falls back to READY. The state-since timestamp only moves when the state
     * actually changes, but stateTicks is reset on every call, so setting the current state again
     * restarts its timed transition.
     */
    public void setDroneState(Sych1State state) {
        Sych1State resolvedState = state == null ? Sych1State.READY : state;
        if (resolvedState != this.getDroneState()) {
            this.f_19804_.m_135381_(DATA_POSE_STATE_SINCE, this.m_9236_().m_46467_());
        }
        this.f_19804_.m_135381_(DATA_STATE, resolvedState.ordinal());
        // The ground and parked states listed here force the gear down; airborne states such as
        // FLYING and LANDING leave the gear as it was.
        if (resolvedState == Sych1State.FOLDED
                || resolvedState == Sych1State.DEPLOYING
                || resolvedState == Sych1State.READY
                || resolvedState == Sych1State.ENGINE_STARTING
                || resolvedState == Sych1State.IDLE_ON_GROUND
                || resolvedState == Sych1State.ENGINE_STOPPING
                || resolvedState == Sych1State.DISABLED) {
            this.setGearRetracted(false);
        }
        this.stateTicks = 0;
    }

    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean hasOwner() {
        return this.ownerUUID != null;
    }

    public boolean isOwnedBy(Player player) {
        return this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
    }

    public ItemStack getFrameStack() {
        return this.f_19804_.m_135370_(DATA_FRAME_STACK);
    }

    /**
     * Stores a single-item copy of the stack, so later changes to the caller's stack do not reach
     * the drone. A null or empty stack clears the frame and returns before the relay check; the
     * server tick then switches the relay off once hasRelayModule reports false.
     */
    public void setFrameStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            this.f_19804_.m_135381_(DATA_FRAME_STACK, ItemStack.f_41583_);
            return;
        }

        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        this.f_19804_.m_135381_(DATA_FRAME_STACK, copy);
        // Turns the relay off when the new frame has no relay module, so a swapped frame cannot
        // keep a relay running.
        if (!DroneData.hasComponent(copy, DroneComponentType.RELAY_MODULE)) {
            this.setRelayEnabled(false);
        }
    }

    public boolean hasComponent(DroneComponentType type) {
        return DroneData.hasComponent(this.getFrameStack(), type);
    }

    public boolean hasRelayModule() {
        return this.hasComponent(DroneComponentType.RELAY_MODULE);
    }

    public boolean isRelayEnabled() {
        return this.f_19804_.m_135370_(DATA_RELAY_ENABLED);
    }

    /**
     * The requested value is ANDed with hasRelayModule, so enabling without the module stores
     * false.
     */
    public void setRelayEnabled(boolean enabled) {
        this.f_19804_.m_135381_(DATA_RELAY_ENABLED, enabled && this.hasRelayModule());
    }

    /**
     * Returns whether a toggle took place; without a relay module it forces the relay off and
     * reports false.
     */
    public boolean toggleRelay() {
        if (!this.hasRelayModule()) {
            this.setRelayEnabled(false);
            return false;
        }

        this.setRelayEnabled(!this.isRelayEnabled());
        return true;
    }

    /**
     * The relay counts as working only when the module is present, it is switched on, the drone is
     * not DISABLED or removed, and the power system reports avionics power.
     */
    public boolean isRelayOperational() {
        return this.hasRelayModule()
                && this.isRelayEnabled()
                && this.getDroneState() != Sych1State.DISABLED
                && !this.m_213877_()
                && DronePowerSystem.hasAvionicsPower(this);
    }

    public int getStateTicks() {
        return this.stateTicks;
    }

    public float getPitchInput() {
        return this.f_19804_.m_135370_(DATA_PITCH_INPUT);
    }

    /**
     * Flight inputs are clamped to the range -1 to 1 before they are synced, and the same happens
     * when loading.
     */
    public void setPitchInput(float value) {
        this.f_19804_.m_135381_(DATA_PITCH_INPUT, Mth.m_14036_(value, -1.0F, 1.0F));
    }

    public float getRollInput() {
        return this.f_19804_.m_135370_(DATA_ROLL_INPUT);
    }

    public void setRollInput(float value) {
        this.f_19804_.m_135381_(DATA_ROLL_INPUT, Mth.m_14036_(value, -1.0F, 1.0F));
    }

    public float getCameraPitch() {
        return this.f_19804_.m_135370_(DATA_CAMERA_PITCH);
    }

    /**
     * Camera pitch is clamped to the range -65 to 25, so a stored 90 loads as 25.
     */
    public void setCameraPitch(float value) {
        this.f_19804_.m_135381_(DATA_CAMERA_PITCH, Mth.m_14036_(value, -65.0F, 25.0F));
    }

    public boolean isGearRetracted() {
        return this.f_19804_.m_135370_(DATA_GEAR_RETRACTED);
    }

    /**
     * Stamps the gear-since time only on a real change, so repeated calls with the same value do
     * not restart the gear animation clock.
     */
    public void setGearRetracted(boolean retracted) {
        if (retracted != this.isGearRetracted()) {
            this.f_19804_.m_135381_(DATA_POSE_GEAR_SINCE, this.m_9236_().m_46467_());
        }
        this.f_19804_.m_135381_(DATA_GEAR_RETRACTED, retracted);
    }

    /**
     * Returns seconds since the last state or gear change, using client partial ticks for smooth
     * interpolation. For example, with game time 1000, since 980 and partialTick 0.5, the result
     * is (20 + 0.5) / 20 = 1.025 seconds.
     */
    public double getAssemblyPoseSeconds(boolean gearAnimation, float partialTick) {
        long since = this.f_19804_.m_135370_(gearAnimation ? DATA_POSE_GEAR_SINCE : DATA_POSE_STATE_SINCE);
        // The sentinel is caught before the subtraction, because game time minus Long.MIN_VALUE
        // would overflow; 1000 seconds is returned instead.
        if (since == Long.MIN_VALUE) {
            return 1000.0D;
        }
        // Math.max keeps the result from going negative when a stored timestamp is ahead of the
        // current game time, for example one carried over from a loaded tag.
        return Math.max(0.0D, (this.m_9236_().m_46467_() - since + partialTick) / 20.0D);
    }

    /**
     * Returns the gear state after the call. When the landing-gear subsystem is not operational,
     * nothing changes and the current state is returned.
     */
    public boolean toggleGear() {
        if (!DroneDamageSystem.isOperational(this, DroneSubsystem.LANDING_GEAR)) {
            return this.isGearRetracted();
        }
        boolean retracted = !this.isGearRetracted();
        this.setGearRetracted(retracted);
        return retracted;
    }

    public int getDamageFlags() {
        return this.f_19804_.m_135370_(DATA_DAMAGE_FLAGS);
    }

    /**
     * Negative flag values are stored as 0.
     */
    public void setDamageFlags(int flags) {
        this.f_19804_.m_135381_(DATA_DAMAGE_FLAGS, Math.max(0, flags));
    }

    public boolean hasDamageFlag(int flag) {
        return (this.getDamageFlags() & flag) != 0;
    }

    public boolean isBatteryBurning() {
        return this.f_19804_.m_135370_(DATA_BATTERY_BURNING);
    }

    public void setBatteryBurning(boolean burning) {
        this.f_19804_.m_135381_(DATA_BATTERY_BURNING, burning);
    }

    public int getBatteryFireTicks() {
        return this.batteryFireTicks;
    }

    public void setBatteryFireTicks(int ticks) {
        this.batteryFireTicks = Math.max(0, ticks);
    }

    public int getBatteryFireFuseTicks() {
        return Math.max(40, this.batteryFireFuseTicks);
    }

    public void setBatteryFireFuseTicks(int ticks) {
        this.batteryFireFuseTicks = Math.max(40, ticks);
    }

    public float getEngineSpoolVisual() {
        return this.f_19804_.m_135370_(DATA_ENGINE_SPOOL_VISUAL);
    }

    /**
     * The synced spool value is clamped to 0..1 and written only by the server tick and by load.
     */
    private void setEngineSpoolVisual(float spool) {
        this.f_19804_.m_135381_(DATA_ENGINE_SPOOL_VISUAL, Mth.m_14036_(spool, 0.0F, 1.0F));
    }

    /**
     * Interpolates between the previous and current wheel angles with the render partial tick.
     */
    public float getWheelRotation(float partialTick) {
        return Mth.m_14179_(partialTick, this.previousWheelRotation, this.wheelRotation);
    }

    /**
     * Writes every synced value plus the tick counters and the owner; the state is saved by enum
     * name, not by ordinal. Snapshots for remote view reuse this method.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128356_("AssemblyStateSince", this.f_19804_.m_135370_(DATA_POSE_STATE_SINCE));
        tag.m_128356_("AssemblyGearSince", this.f_19804_.m_135370_(DATA_POSE_GEAR_SINCE));
        tag.m_128359_("DroneState", this.getDroneState().name());
        tag.m_128405_("StateTicks", this.stateTicks);
        if (this.ownerUUID != null) {
            tag.m_128362_("OwnerUUID", this.ownerUUID);
        }

        ItemStack frameStack = this.getFrameStack();
        if (!frameStack.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frameStack.m_41739_(frameTag);
            tag.m_128365_("FrameStack", frameTag);
        }

        tag.m_128350_("PitchInput", this.getPitchInput());
        tag.m_128350_("RollInput", this.getRollInput());
        tag.m_128350_("CameraPitch", this.getCameraPitch());
        tag.m_128379_("GearRetracted", this.isGearRetracted());
        tag.m_128405_("DamageFlags", this.getDamageFlags());
        tag.m_128379_("BatteryBurning", this.isBatteryBurning());
        tag.m_128379_("RelayEnabled", this.isRelayEnabled());
        tag.m_128350_("VisualEngineSpool", this.getEngineSpoolVisual());
        tag.m_128405_("BatteryFireTicks", this.batteryFireTicks);
        tag.m_128405_("BatteryFireFuseTicks", this.batteryFireFuseTicks);
    }

    /**
     * Reads fields in an order that matters, because several setters overwrite values that were
     * read earlier.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        // An unknown or missing state name loads as READY. setDroneState also zeroes stateTicks
        // and stamps the current time, so both are restored right after it.
        if (tag.m_128441_("DroneState")) {
            try {
                this.setDroneState(Sych1State.valueOf(tag.m_128461_("DroneState")));
            } catch (IllegalArgumentException ignored) {
                this.setDroneState(Sych1State.READY);
            }
        } else {
            this.setDroneState(Sych1State.READY);
        }

        // Read after setDroneState so the saved counter is not wiped by the reset inside it.
        if (tag.m_128441_("StateTicks")) {
            this.stateTicks = Math.max(0, tag.m_128451_("StateTicks"));
        }
        // Without a saved timestamp, the state-since time is rebuilt as current time minus
        // stateTicks. For example, time 5000 and StateTicks 12 give 4988.
        this.f_19804_.m_135381_(
                DATA_POSE_STATE_SINCE,
                tag.m_128441_("AssemblyStateSince")
                        ? tag.m_128454_("AssemblyStateSince")
                        : this.m_9236_().m_46467_() - this.stateTicks);
        this.f_19804_.m_135381_(DATA_LEGACY_HEALTH, LEGACY_HEALTH_PLACEHOLDER);
        if (tag.m_128403_("OwnerUUID")) {
            this.ownerUUID = tag.m_128342_("OwnerUUID");
        }

        // The frame is restored before the relay flag, because setRelayEnabled only keeps true
        // when the frame has a relay module.
        if (tag.m_128441_("FrameStack")) {
            this.setFrameStack(ItemStack.m_41712_(tag.m_128469_("FrameStack")));
        }
        this.setRelayEnabled(tag.m_128441_("RelayEnabled") && tag.m_128471_("RelayEnabled"));

        if (tag.m_128441_("PitchInput")) {
            this.setPitchInput(tag.m_128457_("PitchInput"));
        }
        if (tag.m_128441_("RollInput")) {
            this.setRollInput(tag.m_128457_("RollInput"));
        }
        if (tag.m_128441_("CameraPitch")) {
            this.setCameraPitch(tag.m_128457_("CameraPitch"));
        }
        // Tags that lack the gear key default to retracted only for HAND_LAUNCHING and FLYING.
        if (tag.m_128441_("GearRetracted")) {
            this.setGearRetracted(tag.m_128471_("GearRetracted"));
        } else {
            this.setGearRetracted(this.getDroneState() == Sych1State.HAND_LAUNCHING || this.getDroneState() == Sych1State.FLYING);
        }
        this.setDamageFlags(tag.m_128441_("DamageFlags") ? tag.m_128451_("DamageFlags") : 0);
        this.setBatteryBurning(tag.m_128471_("BatteryBurning"));
        this.setEngineSpoolVisual(tag.m_128441_("VisualEngineSpool") ? tag.m_128457_("VisualEngineSpool") : 0.0F);
        this.batteryFireTicks = Math.max(0, tag.m_128451_("BatteryFireTicks"));
        // A missing fuse value falls back to the same 160 used at construction, and a stored value
        // is kept at 40 or more.
        this.batteryFireFuseTicks = tag.m_128441_("BatteryFireFuseTicks") ? Math.max(40, tag.m_128451_("BatteryFireFuseTicks")) : 160;
        // Written last, because setGearRetracted above may have stamped the current time; a
        // missing key resets it to the never-changed sentinel.
        this.f_19804_.m_135381_(
                DATA_POSE_GEAR_SINCE,
                tag.m_128441_("AssemblyGearSince") ? tag.m_128454_("AssemblyGearSince") : Long.MIN_VALUE);
    }

    /**
     * The long-range guard can skip the whole tick, including the superclass tick and the damage
     * systems. Visual rotation and client particles run on both sides, while the state machine,
     * power, autopilot and physics run only on a server level.
     */
    @Override
    public void m_8119_() {
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }

        super.m_8119_();
        DroneDamageSystemV2.tick(this);

        this.updateVisualRotations();

        if (this.m_9236_().f_46443_) {
            this.tickClientDamageEffects();
        }

        // Everything below needs a server level; a client copy stops here and relies on synced
        // data for its visuals.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Incremented before updateStateMachine, so a state set during an interaction reaches
        // DEPLOY_DURATION (35) on the 35th server tick after it.
        this.stateTicks++;
        // When the water interaction reports true, the drone skips the state machine, power and
        // physics for this tick and shows zero spool.
        if (DroneWaterInteraction.tickSych1(this)) {
            this.setEngineSpoolVisual(0.0F);
            return;
        }

        this.updateStateMachine();
        DroneLoadoutSpecification loadout = DroneLoadoutSpecification.resolveSych1(this.getFrameStack());
        DronePowerSystem.PowerSnapshot power = DronePowerSystem.tick(this, loadout, Sych1FlightPhysics.getThrottleFraction(this));
        // The relay is switched off when the module is missing or when the control power factor
        // drops to 0.05 or below.
        if (this.isRelayEnabled() && (!this.hasRelayModule() || power.controlPowerFactor() <= 0.05D)) {
            this.setRelayEnabled(false);
        }

        // When power is too low, autopilot is disengaged; a grounded drone in an engine-starting,
        // idle or takeoff state is sent back to READY and its ground idle is prepared. Flying
        // states are left as they are.
        if (power.controlPowerFactor() <= 0.05D || !DronePowerSystem.hasAvionicsPower(this)) {
            Sych1RouteAutopilot.disengage(this);
            if (this.m_20096_()
                    && (this.getDroneState() == Sych1State.ENGINE_STARTING
                    || this.getDroneState() == Sych1State.IDLE_ON_GROUND
                    || this.getDroneState() == Sych1State.GROUND_TAKEOFF)) {
                this.setDroneState(Sych1State.READY);
                Sych1FlightPhysics.prepareGroundIdle(this);
            }
        }
        // The autopilot still ticks after a disengage above, and the failure system may remove the
        // drone.
        Sych1RouteAutopilot.tick(this);
        Sych1FailureSystem.tick(this);
        // Stops before physics when the failure system has just removed the drone.
        if (this.m_213877_()) {
            return;
        }

        // Flight physics runs before applyBasicPhysics, which leaves motion unchanged for
        // GROUND_TAKEOFF and FLYING and moves the entity with whatever motion is current.
        Sych1FlightPhysics.tickDrone(serverLevel, this, loadout);
        this.setEngineSpoolVisual((float) Sych1FlightPhysics.getEngineSpoolFraction(this));
        this.applyBasicPhysics();
    }

    /**
     * Particles are spawned at a point near mid-height, offset along world Z rather than the
     * drone's facing.
     */
    private void tickClientDamageEffects() {
        double x = this.m_20185_();
        double y = this.m_20186_() + this.m_20206_() * 0.46D;
        double z = this.m_20189_() - 0.10D;

        // A burning battery emits one particle type on even ticks and another every third tick,
        // then returns, so the damage particles below are not shown while burning.
        if (this.isBatteryBurning()) {
            if ((this.f_19797_ & 1) == 0) {
                this.m_9236_().m_7106_(
                        ParticleTypes.f_123755_,
                        x + (this.f_19796_.m_188500_() - 0.5D) * 0.20D,
                        y + this.f_19796_.m_188500_() * 0.12D,
                        z + (this.f_19796_.m_188500_() - 0.5D) * 0.20D,
                        0.0D, 0.018D, 0.0D);
            }
            if (this.f_19797_ % 3 == 0) {
                this.m_9236_().m_7106_(
                        ParticleTypes.f_123744_,
                        x + (this.f_19796_.m_188500_() - 0.5D) * 0.18D,
                        y,
                        z + (this.f_19796_.m_188500_() - 0.5D) * 0.18D,
                        0.0D, 0.012D, 0.0D);
            }
            return;
        }

        // With any damage flag set, one particle is emitted every 15 ticks.
        if (this.getDamageFlags() != 0 && this.f_19797_ % 15 == 0) {
            this.m_9236_().m_7106_(
                    ParticleTypes.f_175830_,
                    x + (this.f_19796_.m_188500_() - 0.5D) * 0.34D,
                    y + (this.f_19796_.m_188500_() - 0.5D) * 0.18D,
                    z + (this.f_19796_.m_188500_() - 0.5D) * 0.34D,
                    0.0D, 0.02D, 0.0D);
        }
    }

    /**
     * Finishes the timed transitions; states not listed, such as FLYING, READY or DISABLED, never
     * leave on their own here and change only through interaction, power loss or other systems.
     */
    private void updateStateMachine() {
        switch (this.getDroneState()) {
            case DEPLOYING -> {
                if (this.stateTicks >= DEPLOY_DURATION) {
                    this.setDroneState(Sych1State.READY);
                }
            }
            case ENGINE_STARTING -> {
                if (this.stateTicks >= ENGINE_START_DURATION) {
                    Sych1FlightPhysics.prepareGroundIdle(this);
                    this.setDroneState(Sych1State.IDLE_ON_GROUND);
                }
            }
            case HAND_LAUNCHING -> {
                if (this.stateTicks >= HAND_LAUNCH_DURATION) {
                    this.setDroneState(Sych1State.FLYING);
                }
            }
            // Takeoff needs at least 5 ticks in the state, no ground contact and airspeed at or
            // above the minimum takeoff speed from flight physics; until then the drone stays in
            // GROUND_TAKEOFF.
            case GROUND_TAKEOFF -> {
                double speed = Sych1FlightPhysics.getAirspeedBlocksPerSecond(this);
                if (this.stateTicks >= 5
                        && !this.m_20096_()
                        && speed >= Sych1FlightPhysics.getMinimumTakeoffSpeedBlocksPerSecond()) {
                    this.setDroneState(Sych1State.FLYING);
                }
            }
            case LANDING -> {
                if (this.stateTicks >= LANDING_DURATION) {
                    this.setDroneState(Sych1State.IDLE_ON_GROUND);
                }
            }
            case ENGINE_STOPPING -> {
                if (this.stateTicks >= ENGINE_STOP_DURATION) {
                    this.setDroneState(Sych1State.READY);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Adds per-state motion, moves the entity, reports collisions as impacts, then applies
     * friction. GROUND_TAKEOFF and FLYING get friction 1.0, so their motion from flight physics
     * passes through unchanged.
     */
    private void applyBasicPhysics() {
        Sych1State state = this.getDroneState();
        Vec3 motion = this.m_20184_();

        switch (state) {
            // Each hand-launch tick adds 0.018 blocks/tick along the yaw direction and 0.006
            // upward, on top of the current motion.
            case HAND_LAUNCHING -> {
                Vec3 forward = this.getForwardDirection();
                motion = motion.m_82549_(forward.m_82490_(0.018D)).m_82520_(0.0D, 0.006D, 0.0D);
            }
            case GROUND_TAKEOFF, FLYING -> {
                // Flight physics writes the final motion for these states.
            }
            // Landing adds a steady sink of 0.014 blocks/tick each tick.
            case LANDING -> motion = motion.m_82520_(0.0D, -0.014D, 0.0D);
            // Other states fall with 0.04 blocks/tick² unless gravity is off or the drone is on
            // the ground.
            default -> {
                if (!this.m_20068_() && !this.m_20096_()) {
                    motion = motion.m_82520_(0.0D, -0.04D, 0.0D);
                }
            }
        }

        this.m_20256_(motion);
        // Motion is captured before the move, because moving into a block reduces the stored
        // velocity and would hide the impact speed.
        Vec3 intendedMotion = this.m_20184_();
        this.m_6478_(MoverType.SELF, this.m_20184_());

        // Impact damage is applied only on the server, only after a horizontal or vertical
        // collision, and only when the squared intended speed exceeds 0.0064, that is 0.08
        // blocks/tick.
        if (!this.m_9236_().f_46443_
                && (this.f_19862_ || this.f_19863_)
                && intendedMotion.m_82556_() > 0.0064D) {
            DroneDamageSystem.applyImpact(this, DroneLoadoutSpecification.resolveSych1(this.getFrameStack()), intendedMotion, this.f_19862_, this.f_19863_);
        }

        // Without physics control, horizontal motion keeps 82% per tick on the ground (0.5 becomes
        // 0.41) and 98.5% in the air; vertical keeps 99.5% in airborne states and 98% otherwise.
        boolean physicsControlled = state == Sych1State.GROUND_TAKEOFF || state == Sych1State.FLYING;
        double horizontalFriction = physicsControlled ? 1.0D : this.m_20096_() ? 0.82D : 0.985D;
        double verticalFriction = physicsControlled ? 1.0D : this.isAirborneState() ? 0.995D : 0.98D;
        this.m_20256_(this.m_20184_().m_82542_(horizontalFriction, verticalFriction, horizontalFriction));

        // A grounded drone never keeps a downward velocity, so gravity does not build up while it
        // rests.
        if (this.m_20096_() && this.m_20184_().f_82480_ < 0.0D) {
            this.m_20334_(this.m_20184_().f_82479_, 0.0D, this.m_20184_().f_82481_);
        }
    }

    /**
     * Turns yaw in degrees into a flat unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    private Vec3 getForwardDirection() {
        float yawRad = this.m_146908_() * Mth.f_14302_;
        return new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
    }

    private void updateVisualRotations() {
        this.previousWheelRotation = this.wheelRotation;

        // Wheels only turn on the ground, at 2.5 radians per block of horizontal speed; 0.2
        // blocks/tick adds 0.5 radians per tick.
        if (this.m_20096_()) {
            double horizontalSpeed = this.m_20184_().m_165924_();
            this.wheelRotation += (float) horizontalSpeed * 2.5F;
        }

        // Wrap to a single turn once the angle has grown large
        if (this.wheelRotation > 6283.1855F) {
            this.wheelRotation %= 6.2831855F;
        }
    }

    /**
     * Returns false for sources the entity is invulnerable to, for a removed drone, or when the
     * scaled damage is not positive; on the client it returns true without changing anything.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return false;
        }

        if (this.m_9236_().f_46443_) {
            return true;
        }
        if (this.m_213877_()) {
            return false;
        }

        // The amount is first scaled by the global balance multiplier, then by the damage-type
        // multiplier in calculateDamage.
        float finalDamage = this.calculateDamage(source, (float) ((double) amount * DroneBalance.damageTakenMultiplier()));
        if (finalDamage <= 0.0F) {
            return false;
        }
        // The same final damage is handed to both damage systems and then to the failure system,
        // in that order.
        DroneDamageSystem.applyExternalDamage(this, source, finalDamage);
        DroneDamageSystemV2.applyExternalDamage(this, source, finalDamage);
        Sych1FailureSystem.afterDamage(this, source, finalDamage);

        // Marks the entity as hurt and plays a hit sound with pitch varied from 1.25 to 1.40.
        this.m_5834_();
        this.m_9236_().m_5594_(
                null,
                this.m_20183_(),
                SoundEvents.f_12058_,
                SoundSource.NEUTRAL,
                0.8F,
                1.25F + this.f_19796_.m_188501_() * 0.15F);
        return true;
    }

    /**
     * Only the first matching tag applies, in the order checked. For example, 4 damage with a tag
     * matching the first check gives 4 × 1.75 = 7; a source that matches no tag keeps a multiplier
     * of 1.
     */
    private float calculateDamage(DamageSource source, float amount) {
        float multiplier = 1.0F;

        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            multiplier = 1.75F;
        } else if (source.m_269533_(DamageTypeTags.f_268745_)) {
            multiplier = 1.25F;
        } else if (source.m_269533_(DamageTypeTags.f_268549_)) {
            multiplier = 1.35F;
        }

        return Math.max(0.0F, amount * multiplier);
    }

    /**
     * The damage source is not used; destruction looks the same whatever caused it.
     */
    public void destroyFromFailure(DamageSource source) {
        this.destroyDrone();
    }

    /**
     * Does nothing on the client or when the drone is already removed, so repeated failure calls
     * do not replay the effects.
     */
    private void destroyDrone() {
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }

        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12059_, SoundSource.NEUTRAL, 1.0F, 1.35F);

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 effectOrigin = this.m_20182_().m_82520_(0.0D, this.m_20206_() * 0.45D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_123759_, effectOrigin.f_82479_, effectOrigin.f_82480_, effectOrigin.f_82481_,
                    38, 0.85D, 0.55D, 0.85D, 0.16D);
            serverLevel.m_8767_(ParticleTypes.f_123797_, effectOrigin.f_82479_, effectOrigin.f_82480_, effectOrigin.f_82481_,
                    30, 0.75D, 0.48D, 0.75D, 0.32D);
            serverLevel.m_8767_(ParticleTypes.f_175830_, effectOrigin.f_82479_, effectOrigin.f_82480_, effectOrigin.f_82481_,
                    20, 0.58D, 0.38D, 0.58D, 0.20D);
            serverLevel.m_8767_(ParticleTypes.f_123755_, effectOrigin.f_82479_, effectOrigin.f_82480_, effectOrigin.f_82481_,
                    16, 0.55D, 0.38D, 0.55D, 0.045D);
        }

        // Removes the entity without dropping the frame item, unlike collectIntoItem.
        this.m_146870_();
    }

    /**
     * The checks run in a fixed order, and the first match decides. Non-owners are refused,
     * sneaking with a burning battery is refused before any collect branch, and the remaining
     * branches depend on the state.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // A drone with no owner can be used by anyone.
        if (this.hasOwner() && !this.isOwnedBy(player)) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.not_owner")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.CONSUME;
        }

        Sych1State state = this.getDroneState();
        // Blocks only sneaking actions while the battery burns; a non-sneaking click still reaches
        // the state branches below.
        if (player.m_6144_() && this.isBatteryBurning()) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.battery_fire_active")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.CONSUME;
        }

        // A sneaking click on a grounded drone in an engine state shuts it down and collects it at
        // once. Because IDLE_ON_GROUND is one of these states, the ENGINE_STOPPING branch further
        // down is only reached when the drone is not on the ground.
        if (player.m_6144_() && this.m_20096_() && isGroundEngineState(state)) {
            Sych1RouteAutopilot.disengage(this);
            this.setRelayEnabled(false);
            this.setDroneState(Sych1State.READY);
            Sych1FlightPhysics.prepareGroundIdle(this);
            return this.collectIntoItem(player);
        }

        // Parked or disabled drones are collected directly; a sneaking click in FOLDED falls
        // through to the deploy branch instead.
        if (player.m_6144_() && (state == Sych1State.READY || state == Sych1State.DISABLED)) {
            return this.collectIntoItem(player);
        }

        if (state == Sych1State.FOLDED) {
            this.setDroneState(Sych1State.DEPLOYING);
            player.m_5661_(Component.m_237115_("message.mhwarfare.deploying"), true);
            return InteractionResult.CONSUME;
        }

        if (state == Sych1State.READY) {
            if (!DronePowerSystem.canStartEngine(this)) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.battery_cannot_start")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
                return InteractionResult.CONSUME;
            }
            this.setDroneState(Sych1State.ENGINE_STARTING);
            player.m_5661_(Component.m_237115_("message.mhwarfare.engine_starting"), true);
            return InteractionResult.CONSUME;
        }

        // Takeoff needs canStartEngine to pass again; on failure the drone stays idle and the
        // player gets the battery message.
        if (state == Sych1State.IDLE_ON_GROUND) {
            if (player.m_6144_()) {
                this.setDroneState(Sych1State.ENGINE_STOPPING);
                player.m_5661_(Component.m_237115_("message.mhwarfare.engine_stopping"), true);
            } else {
                if (DronePowerSystem.canStartEngine(this)) {
                    this.setDroneState(Sych1State.GROUND_TAKEOFF);
                    Sych1FlightPhysics.prepareGroundTakeoff(this);
                    player.m_5661_(Component.m_237115_("message.mhwarfare.ground_takeoff"), true);
                } else {
                    player.m_5661_(
                            Component.m_237115_("message.mhwarfare.battery_cannot_start")
                                    .m_130940_(ChatFormatting.RED),
                            true
                    );
                }
            }
            return InteractionResult.CONSUME;
        }

        // States without a branch, such as FLYING, LANDING or DEPLOYING, let the interaction pass.
        return InteractionResult.PASS;
    }


    private static boolean isGroundEngineState(Sych1State state) {
        return state == Sych1State.ENGINE_STARTING
                || state == Sych1State.IDLE_ON_GROUND
                || state == Sych1State.ENGINE_STOPPING
                || state == Sych1State.GROUND_TAKEOFF;
    }

    /**
     * Hands back a one-item copy of the frame with the current charge and damage written into it,
     * then removes the entity. A missing frame leaves the drone in place and only shows a message.
     */
    private InteractionResult collectIntoItem(Player player) {
        ItemStack returnStack = this.getFrameStack().m_41777_();
        if (returnStack.m_41619_()) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.missing_frame_data").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        returnStack.m_41764_(1);
        // Copy the live battery and damage state onto the returned stack.
        DronePowerSystem.storeChargeInFrame(this, returnStack);
        DroneDamageSystem.storeInFrame(this, returnStack);
        // When the inventory has no room, the stack is dropped at the player instead, so the drone
        // is never removed without returning its item.
        boolean inserted = player.m_150109_().m_36054_(returnStack);

        if (!inserted) {
            player.m_36176_(returnStack, false);
        }

        player.m_5661_(Component.m_237115_("message.mhwarfare.drone_collected").m_130940_(ChatFormatting.GREEN), true);
        this.m_146870_();
        return InteractionResult.CONSUME;
    }

    public boolean isFlying() {
        return this.getDroneState() == Sych1State.FLYING;
    }

    /**
     * Counts hand launch, takeoff and landing as airborne along with FLYING; applyBasicPhysics
     * uses this for vertical friction.
     */
    public boolean isAirborneState() {
        return switch (this.getDroneState()) {
            case HAND_LAUNCHING, GROUND_TAKEOFF, LANDING, FLYING -> true;
            default -> false;
        };
    }

    /**
     * ENGINE_STOPPING and every state not listed report a stopped engine.
     */
    public boolean isEngineRunning() {
        return switch (this.getDroneState()) {
            case ENGINE_STARTING, HAND_LAUNCHING, GROUND_TAKEOFF, LANDING, FLYING, IDLE_ON_GROUND -> true;
            default -> false;
        };
    }

    public boolean shouldGearBeRetracted() {
        return this.isGearRetracted();
    }

    @Override
    public boolean m_6087_() {
        return true;
    }


    @Override
    public boolean m_6097_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return true;
    }


    /**
     * Builds the snapshot with the normal save method, so it holds exactly what is persisted.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag tag = new CompoundTag();
        this.m_7380_(tag);
        return tag;
    }

    /**
     * Null or empty snapshots are ignored. A valid one goes through the full load path, which
     * re-stamps timestamps that are missing from the tag.
     */
    @Override
    public void applyRemoteViewSnapshot(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return;
        }
        this.m_7378_(tag);
    }

    /**
     * Two controllers, each with a 4-tick transition, read synced state every frame: one picks the
     * animation for the lifecycle state and one picks gear deploy or retract.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Any state without its own case plays the idle loop.
        controllers.add(new AnimationController<>(this, "state_controller", 4, state -> {
            RawAnimation animation = switch (this.getDroneState()) {
                case DEPLOYING -> WINGS_DEPLOY_ANIMATION;
                case ENGINE_STARTING -> ENGINE_START_ANIMATION;
                case HAND_LAUNCHING -> HAND_LAUNCH_ANIMATION;
                case GROUND_TAKEOFF -> GROUND_TAKEOFF_ANIMATION;
                case LANDING -> LANDING_ANIMATION;
                case ENGINE_STOPPING -> ENGINE_STOP_ANIMATION;
                case FLYING -> FLIGHT_ANIMATION;
                case FOLDED -> WINGS_FOLD_ANIMATION;
                default -> IDLE_ANIMATION;
            };
            return state.setAndContinue(animation);
        }));

        // Gear animation follows the synced gear flag only, whatever the lifecycle state.
        controllers.add(new AnimationController<>(this, "gear_controller", 4, state -> {
            RawAnimation gearAnimation = this.shouldGearBeRetracted()
                    ? GEAR_RETRACT_ANIMATION
                    : GEAR_DEPLOY_ANIMATION;

            return state.setAndContinue(gearAnimation);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Uses the Forge network hook to build the spawn packet for this entity.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
