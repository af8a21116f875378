/*
 * Records which aircraft, by UUID, sits on a jet interceptor catapult and how long it has been
 * missing. Each server tick passes the catapult to
 * JetInterceptorCatapultSupport.reconcileLoadedAircraftOccupancy. noteMissingLoadedAircraftTick
 * counts up to a 40-tick grace limit and reports true once it is reached, while
 * setLoadedAircraftUUID, clearLoadedAircraft and resetLoadedAircraftValidation zero the count. A
 * change of UUID is pushed through syncToClients, and only the UUID is saved, so the count
 * restarts at zero after loading.
 */
package net.vallavia.mhwarfare.modules.drones.blockentity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class JetInterceptorCatapultBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Number of counted ticks a loaded aircraft may be missing before it is reported as stale.
     */
    private static final int STALE_OCCUPANCY_GRACE_TICKS = 40;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    @Nullable
    private UUID loadedAircraftUUID;
    /**
     * Capped at STALE_OCCUPANCY_GRACE_TICKS by noteMissingLoadedAircraftTick and never saved.
     */
    private int missingLoadedAircraftTicks;

    public JetInterceptorCatapultBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.JET_INTERCEPTOR_CATAPULT.get(), pos, state);
    }

    @Nullable
    public UUID getLoadedAircraftUUID() {
        return this.loadedAircraftUUID;
    }

    public boolean hasLoadedAircraft() {
        return this.loadedAircraftUUID != null;
    }

    public void setLoadedAircraftUUID(@Nullable UUID value) {
        // Null-safe equality check; setting the same value only zeroes the counter and sends no
        // sync.
        if (value == null ? this.loadedAircraftUUID == null : value.equals(this.loadedAircraftUUID)) {
            this.missingLoadedAircraftTicks = 0;
            return;
        }
        this.loadedAircraftUUID = value;
        this.missingLoadedAircraftTicks = 0;
        syncToClients();
    }

    public void clearLoadedAircraft() {
        setLoadedAircraftUUID(null);
    }

    public void resetLoadedAircraftValidation() {
        this.missingLoadedAircraftTicks = 0;
    }

    /**
     * @return {@code true} once the loaded aircraft has been missing for the full grace period.
     */
    public boolean noteMissingLoadedAircraftTick() {
        // No aircraft loaded means nothing can be missing, so the counter is cleared and false is
        // returned.
        if (this.loadedAircraftUUID == null) {
            this.missingLoadedAircraftTicks = 0;
            return false;
        }
        // Saturating count: the 40th consecutive call without a reset returns true, and so does
        // every call after it.
        if (this.missingLoadedAircraftTicks < STALE_OCCUPANCY_GRACE_TICKS) {
            this.missingLoadedAircraftTicks++;
        }
        return this.missingLoadedAircraftTicks >= STALE_OCCUPANCY_GRACE_TICKS;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, JetInterceptorCatapultBlockEntity launcher) {
        // Non-server levels skip reconciliation entirely.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        JetInterceptorCatapultSupport.reconcileLoadedAircraftOccupancy(serverLevel, pos, launcher);
    }

    /**
     * Always calls m_6596_, and calls m_7260_ with identical old and new state and flag 2 only
     * when f_58857_ is set and its f_46443_ is false.
     */
    private void syncToClients() {
        this.m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            BlockState state = this.m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, state, state, 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // No key is written for an empty catapult, and load reads its absence back as null.
        if (this.loadedAircraftUUID != null) {
            tag.m_128362_("LoadedAircraft", this.loadedAircraftUUID);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.loadedAircraftUUID = tag.m_128403_("LoadedAircraft") ? tag.m_128342_("LoadedAircraft") : null;
        // Loading restarts the missing count, so a reloaded catapult gets a full grace period.
        this.missingLoadedAircraftTicks = 0;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Uses wider bounds than the other launchers: a box at f_58858_ passed through m_82377_
        // with 7.5, 4.5, 7.5.
        return new AABB(this.f_58858_).m_82377_(7.5D, 4.5D, 7.5D);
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
