/*
 * Holds the state of a drone launch rail: a loaded flag and the tick at which the last launch
 * began. It turns that tick into a catapult slide offset for rendering. Callers set the flag
 * through setLoaded and start a launch with startLaunchAnimation, which clears the flag and stamps
 * the start tick; both push the change through syncToClients. catapultOffsetModelUnits is then
 * sampled with a partial tick, so the offset comes from elapsed time rather than from GeckoLib
 * controllers. Both values are saved to and read back from the tag, with Long.MIN_VALUE meaning no
 * launch.
 */
package net.vallavia.mhwarfare.modules.drones.blockentity;

import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DroneLaunchRailBlockEntity extends BlockEntity implements GeoBlockEntity {

    public static final int CATAPULT_FORWARD_TICKS = 3;
    public static final int CATAPULT_RETURN_TICKS = 12;
    /**
     * A launch lasts 3 ticks of forward stroke plus 12 ticks of return, 15 in all; from then on
     * the offset is back to zero.
     */
    public static final int CATAPULT_TOTAL_TICKS = CATAPULT_FORWARD_TICKS + CATAPULT_RETURN_TICKS;
    /**
     * Offset reached at the end of the forward stroke; its sign sets the direction of travel in
     * model space.
     */
    public static final float CATAPULT_TRAVEL_MODEL_UNITS = -33.0F;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private boolean loaded;
    /**
     * While this holds Long.MIN_VALUE no launch is recorded, and catapultOffsetModelUnits returns
     * 0.
     */
    private long launchStartGameTime = Long.MIN_VALUE;

    public DroneLaunchRailBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRONE_LAUNCH_RAIL.get(), pos, state);
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setLoaded(boolean value) {
        // An unchanged value returns early, so no sync is sent.
        if (this.loaded == value) {
            return;
        }
        this.loaded = value;
        syncToClients();
    }

    public void startLaunchAnimation() {
        // Without f_58857_ there is no tick to stamp, so the call changes nothing, including the
        // loaded flag.
        if (this.f_58857_ == null) {
            return;
        }
        this.loaded = false;
        this.launchStartGameTime = this.f_58857_.m_46467_();
        syncToClients();
    }

    public float catapultOffsetModelUnits(float partialTick) {
        if (this.f_58857_ == null || this.launchStartGameTime == Long.MIN_VALUE) {
            return 0.0F;
        }
        // Elapsed time including partialTick: stamped at 100, read at 101 with partialTick 0.5,
        // this gives 1.5.
        float elapsedTicks = this.f_58857_.m_46467_() - this.launchStartGameTime + partialTick;
        // Before the start (negative elapsed) or at 15 ticks or later, the rail rests at zero
        // offset.
        if (elapsedTicks < 0.0F || elapsedTicks >= CATAPULT_TOTAL_TICKS) {
            return 0.0F;
        }

        // Forward stroke: 1.5 ticks gives smoothStep(0.5) = 0.5, an offset of -16.5; at exactly 3
        // ticks it is the full -33.
        if (elapsedTicks <= CATAPULT_FORWARD_TICKS) {
            float forwardT = smoothStep(elapsedTicks / CATAPULT_FORWARD_TICKS);
            return CATAPULT_TRAVEL_MODEL_UNITS * forwardT;
        }

        // Return stroke eases back to zero: 9 ticks gives (9 - 3) / 12 = 0.5, smoothStep 0.5,
        // offset -33 * 0.5 = -16.5.
        float returnT = smoothStep((elapsedTicks - CATAPULT_FORWARD_TICKS) / (float) CATAPULT_RETURN_TICKS);
        return CATAPULT_TRAVEL_MODEL_UNITS * (1.0F - returnT);
    }

    /**
     * Always calls m_6596_, then calls m_7260_ with the same state as old and new and flag 2, but
     * only when f_58857_ is set and its f_46443_ is false.
     */
    private void syncToClients() {
        this.m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            BlockState state = this.m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, state, state, 2);
        }
    }

    /**
     * Clamps to 0..1, then applies 3t² - 2t³, so each stroke starts and ends with zero slope; 0.25
     * maps to 0.15625.
     */
    private static float smoothStep(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t * t * (3.0F - 2.0F * t);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Loaded", this.loaded);
        // The sentinel is never written; on load a missing key reads back as Long.MIN_VALUE, so a
        // rail with no launch keeps that state after saving and reloading.
        if (this.launchStartGameTime != Long.MIN_VALUE) {
            tag.m_128356_("LaunchStartGameTime", this.launchStartGameTime);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.loaded = tag.m_128471_("Loaded");
        this.launchStartGameTime = tag.m_128441_("LaunchStartGameTime")
                ? tag.m_128454_("LaunchStartGameTime")
                : Long.MIN_VALUE;
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82377_(3.25D, 2.0D, 3.25D);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No controllers; the catapult offset is computed directly from the launch time.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
