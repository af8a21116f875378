/*
 * Defines a heavy fixed-wing strike drone that reuses the FP1 entity machinery and supplies its
 * own flight profile, fuel burn, health, booster geometry and player interaction. The strike-point
 * autopilot hooks delegate to Geran2StrikePointAutopilot, which can also force full power. The
 * installed launch booster is recorded on the frame item stack, located from rolled body axes, and
 * on detachment spawned as a separate entity. A fast enough contact in the terminal phase
 * detonates the drone, and a right-click unloads it, picks it up or toggles the engine, depending
 * on launcher lock, ownership and sneaking.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.vallavia.mhwarfare.modules.drones.block.HeavyStrikeLauncherBlock;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1HeavyImpactEffects;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1ImpactExplosionService;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2Data;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FlightProfile;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2StrikePointAutopilot;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public final class Geran2Entity extends FP1Entity
{
    /**
     * Scale the model is drawn at; divided by 16 it turns model pixels into blocks, 0.58 / 16 =
     * 0.03625 blocks per pixel, for the booster offsets below.
     */
    public static final float MODEL_RENDER_SCALE = 0.58F;
    /**
     * Height of the model origin above the entity position, added before the booster offset is
     * applied.
     */
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.2D;
    /**
     * Applied in the constructor and returned by getMaximumHealthValue, so both use the same
     * value.
     */
    public static final float MAX_HEALTH = 150.0F;
    /**
     * Minimum impact speed, in blocks per tick, for a terminal-phase contact to detonate; a 0.5
     * impact gets only the parent's handling.
     */
    private static final double TERMINAL_CONTACT_DETONATION_MIN_SPEED = 0.6D;
    /**
     * Booster root in model pixels: X sideways, Y up, and Z rearward, since Z is applied against
     * the forward axis.
     */
    private static final double BOOSTER_ROOT_MODEL_X = 0.0D;
    private static final double BOOSTER_ROOT_MODEL_Y = -3.0D;
    private static final double BOOSTER_ROOT_MODEL_Z = 15.9D;

    /**
     * Chosen per engine state in registerControllers; start and stop play once, then settle into
     * the fly or idle loop.
     */
    private static final RawAnimation ENGINE_OFF = RawAnimation.begin().thenLoop("animation.geran2.engine_idle");
    private static final RawAnimation ENGINE_START = RawAnimation.begin().thenPlay("animation.geran2.engine_start")
        .thenLoop("animation.geran2.engine_fly");
    private static final RawAnimation ENGINE_RUN = RawAnimation.begin().thenLoop("animation.geran2.engine_fly");
    private static final RawAnimation ENGINE_STOP = RawAnimation.begin().thenPlay("animation.geran2.engine_shotdown")
        .thenLoop("animation.geran2.engine_idle");

    public Geran2Entity(final EntityType<? extends Geran2Entity> type, final Level level)
    {
        super(type, level);
        this.setHealthValue(MAX_HEALTH);
    }

    @Override
    public HeavyFixedWingFlightProfile getHeavyFlightProfile()
    {
        return Geran2FlightProfile.PROFILE;
    }

    @Override
    public boolean updatePlatformStrikeTargets()
    {
        return Geran2StrikePointAutopilot.updateTargets(this);
    }

    @Override
    public boolean tickPlatformScriptedTerminal()
    {
        return Geran2StrikePointAutopilot.tickScriptedTerminal(this);
    }

    @Override
    public float adjustPlatformAutopilotPower(final FP1AutopilotPhase phase, final float requestedPower)
    {
        // The phase is ignored; when the autopilot asks for full power the request becomes 1.0,
        // otherwise it passes through unchanged.
        return Geran2StrikePointAutopilot.shouldCommandFullPower(this) ? 1.0F : requestedPower;
    }

    @Override
    public void consumeFuelForFlight(final double normalizedLoad)
    {
        // No burn before release or at zero or negative load, so a parked airframe keeps its fuel.
        if (!this.isFlightReleased() || normalizedLoad <= 0.0D)
        {
            return;
        }

        final double referencePerTick = 1.7361111111111112E-6D;
        // Load is clamped to 0..1 and mapped to 0.3..1.18 of the reference rate; at load 0.5 the
        // factor is 0.3 + 0.44 = 0.74.
        final double loadFactor = 0.3D + Math.max(0.0D, Math.min(1.0D, normalizedLoad)) * 0.88D;
        this.setFuelFraction(this.getFuelFraction() - referencePerTick * loadFactor);
    }

    @Override
    public float getMaximumHealthValue()
    {
        return MAX_HEALTH;
    }

    @Override
    public void onHeavyFixedWingImpact(final Vec3 impactVelocity)
    {
        final double impactSpeed = impactVelocity == null ? 0.0D : impactVelocity.m_82553_();
        // Decided before the parent handler runs, from the state at contact: server side, not
        // removed, released, in TERMINAL phase, and hitting at a finite speed of at least the
        // threshold.
        final boolean committedTerminalImpact = !this.m_9236_().f_46443_
            && !this.m_213877_()
            && this.isFlightReleased()
            && this.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL
            && Double.isFinite(impactSpeed)
            && impactSpeed >= TERMINAL_CONTACT_DETONATION_MIN_SPEED;
        // A null velocity is passed on as the zero vector, and its speed of 0 never qualifies for
        // detonation.
        super.onHeavyFixedWingImpact(impactVelocity == null ? Vec3.f_82478_ : impactVelocity);
        // Also skipped if the parent handler removed the entity, so nothing detonates for a
        // removed drone.
        if (!committedTerminalImpact || this.m_213877_())
        {
            return;
        }

        // The explosion runs first, then the visual-only heavy impact effects.
        FP1ImpactExplosionService.detonate(this);
        FP1HeavyImpactEffects.detonateVisualOnly(this);
    }

    @Override
    public boolean hasInstalledLaunchBooster()
    {
        return Geran2Data.hasLaunchBooster(this.getFrameStack());
    }

    @Override
    public void consumeInstalledLaunchBooster()
    {
        // Only the server edits the frame stack.
        if (this.m_9236_().f_46443_)
        {
            return;
        }

        // The stored stack is copied, edited and written back through setFrameStack instead of
        // being changed in place.
        final var frame = this.getFrameStack().m_41777_();
        Geran2Data.clearLaunchBooster(frame);
        this.setFrameStack(frame);
    }

    @Override
    protected Vec3 getHeavyLauncherMountPosition(final BlockPos launcherPos, final Direction facing)
    {
        return HeavyStrikeLauncherBlock.loadedGeran2Position(launcherPos, facing);
    }

    @Override
    protected Vec3 launchBoosterAttachmentWorldPosition()
    {
        // one model pixel in blocks at render scale
        final double unit = MODEL_RENDER_SCALE / 16.0F;
        // With unit 0.03625, local = (0, -0.10875, 0.576375), which puts the root about 0.58
        // blocks behind and 0.11 below the origin.
        final Vec3 local = new Vec3(
            BOOSTER_ROOT_MODEL_X * unit,
            BOOSTER_ROOT_MODEL_Y * unit,
            BOOSTER_ROOT_MODEL_Z * unit);
        // Body axes come from pitch and yaw. A degenerate forward falls back to +Z, and a vertical
        // forward, whose cross product with world up is zero, gives a sideways fallback of +X.
        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        forward = forward.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        right = right.m_82556_() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        final Vec3 up = right.m_82537_(forward).m_82541_();
        // Roll turns the sideways and up axes about forward; at 90 degrees rolledRight becomes up
        // and rolledUp becomes minus the sideways axis.
        final double roll = Math.toRadians(this.getRollDegrees());
        final double cos = Math.cos(roll);
        final double sin = Math.sin(roll);
        final Vec3 rolledRight = right.m_82490_(cos).m_82549_(up.m_82490_(sin));
        final Vec3 rolledUp = up.m_82490_(cos).m_82546_(right.m_82490_(sin));
        // Model Z is subtracted along forward, so positive Z places the booster behind the nose.
        final Vec3 offset = rolledRight.m_82490_(local.f_82479_)
            .m_82549_(rolledUp.m_82490_(local.f_82480_))
            .m_82549_(forward.m_82490_(-local.f_82481_));
        // The offset is added to the position raised by MODEL_ORIGIN_HEIGHT_BLOCKS.
        return this.m_20182_().m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D).m_82549_(offset);
    }

    @Override
    public Vec3 getLaunchBoosterNozzleWorldPosition()
    {
        // Rebuilds the same forward and rolled up axes as launchBoosterAttachmentWorldPosition;
        // only the rolled up axis is needed here.
        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        forward = forward.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        right = right.m_82556_() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        final double roll = Math.toRadians(this.getRollDegrees());
        up = up.m_82490_(Math.cos(roll)).m_82546_(right.m_82490_(Math.sin(roll)));
        final double unit = MODEL_RENDER_SCALE / 16.0F;
        // The nozzle sits 1.396 pixels up (about 0.0506 blocks) and 7.537 pixels further back
        // (about 0.2732 blocks) from the booster root.
        return this.launchBoosterAttachmentWorldPosition()
            .m_82549_(up.m_82490_(1.396D * unit))
            .m_82546_(forward.m_82490_(7.537D * unit));
    }

    /**
     * This and the next three overrides supply booster tuning to the parent's boost logic: the
     * ignition kick, the climb bias at ignition and during the burn, and the acceleration per
     * tick.
     */
    @Override
    protected double launchBoosterIgnitionKick()
    {
        return 0.22D;
    }

    @Override
    protected double launchBoosterIgnitionClimbBias()
    {
        return 0.52D;
    }

    @Override
    protected double launchBoosterContinuousClimbBias()
    {
        return 0.14D;
    }

    @Override
    protected double launchBoosterAccelerationPerTick()
    {
        return 0.023D;
    }

    @Override
    protected void detachLaunchBooster()
    {
        // Spawning happens only on a server level; elsewhere only the burn counter is reset.
        if (this.m_9236_() instanceof final ServerLevel serverLevel)
        {
            final Geran2BoosterEntity booster = ModEntities.GERAN_2_BOOSTER.get().m_20615_(serverLevel);
            // The booster starts at the attachment point with the drone's yaw and pitch.
            if (booster != null)
            {
                final Vec3 anchor = this.launchBoosterAttachmentWorldPosition();
                booster.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
                booster.m_146922_(this.m_146908_());
                booster.m_146926_(this.m_146909_());

                // Its velocity is the drone's minus 0.08 along forward, so it falls behind as it
                // separates; with a zero forward vector it inherits the velocity unchanged.
                final Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
                Vec3 inherited = this.m_20184_();
                if (forward.m_82556_() > 1.0E-8D)
                {
                    inherited = inherited.m_82546_(forward.m_82541_().m_82490_(0.08D));
                }
                booster.detach(inherited);
                serverLevel.m_7967_(booster);
            }
        }
        // Burn ticks are zeroed whether or not a booster entity was spawned.
        this.setLaunchBoosterBurnTicks(0);
    }

    @Override
    public InteractionResult m_6096_(final Player player, final InteractionHand hand)
    {
        // The client reports success at once; every decision below runs on the server.
        if (this.m_9236_().f_46443_)
        {
            return InteractionResult.SUCCESS;
        }

        // A drone locked on a heavy launcher can only be unloaded by sneaking; otherwise the
        // player is pointed to the launcher.
        if (this.isHeavyLaunchLocked())
        {
            if (player.m_6144_())
            {
                return this.tryUnloadMountedHeavyAirframe(player);
            }
            player.m_5661_(Component.m_237115_("message.mhwarfare.geran_2.use_heavy_launcher")
                .m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }

        // Ownership is checked after the launcher lock, so a non-owner who sneaks on a mounted
        // airframe still reaches the unload attempt.
        if (!this.isOwnedBy(player))
        {
            player.m_5661_(Component.m_237115_("message.mhwarfare.geran_2.not_owner")
                .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        if (player.m_6144_())
        {
            // Pickup is refused once the drone is released, or while its squared speed exceeds
            // 0.04, that is, a speed above 0.2 blocks per tick.
            if (this.isFlightReleased() || this.m_20184_().m_82556_() > 0.04D)
            {
                player.m_5661_(Component.m_237115_("message.mhwarfare.geran_2.pickup_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }

            // The current fuel fraction goes into a copy of the frame stack. That stack goes to
            // the inventory, or is dropped if it does not fit, before the booster visual is
            // removed and the entity discarded.
            final var stack = this.getFrameStack().m_41777_();
            Geran2Data.setFuelFraction(stack, this.getFuelFraction());
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack))
            {
                player.m_36176_(stack, false);
            }
            this.discardLaunchBoosterVisual();
            this.m_146870_();
            return InteractionResult.CONSUME;
        }

        final FP1EngineState state = this.getEngineState();
        // These three states count as off, so the click requests a start; any other state but
        // FAILED, which is refused, requests a stop.
        final boolean wantsOn = state == FP1EngineState.OFF
            || state == FP1EngineState.STOPPING
            || state == FP1EngineState.FUEL_STARVED;
        // FAILED is refused without calling requestEngineOn; otherwise the request's own result
        // decides the message.
        final boolean accepted = state != FP1EngineState.FAILED && this.requestEngineOn(wantsOn);

        player.m_5661_(Component.m_237115_(accepted
            ? wantsOn ? "message.mhwarfare.geran_2.engine_starting" : "message.mhwarfare.geran_2.engine_stopping"
            : "message.mhwarfare.geran_2.engine_unavailable")
            .m_130940_(accepted ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers)
    {
        // The controller uses a 1-tick transition and picks the animation each frame from the
        // current engine state, showing FUEL_STARVED and FAILED as idle.
        controllers.add(new AnimationController<>(this, "geran2_engine", 1, state ->
        {
            final RawAnimation animation = switch (this.getEngineState())
            {
                case STARTING -> ENGINE_START;
                case IDLE, RUNNING -> ENGINE_RUN;
                case STOPPING -> ENGINE_STOP;
                case OFF, FUEL_STARVED, FAILED -> ENGINE_OFF;
            };
            return state.setAndContinue(animation);
        }));
    }
}
