/*
 * Tracks which drone, by UUID, occupies a heavy strike launcher, plus a booster stack that is
 * filled only from saved data. Each server tick hands the launcher to
 * HeavyStrikeLauncherSupport.reconcileLoadedDroneOccupancy. A missing-ticks counter gives a grace
 * period: noteMissingLoadedDroneTick counts up and reports true after 40 counted ticks, while
 * setting the UUID or calling resetLoadedDroneValidation zeroes it. Changes to the UUID or the
 * booster go out through syncToClients. Each is saved under its key only when present, and loading
 * restarts the counter from zero.
 */
package net.vallavia.mhwarfare.modules.drones.blockentity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.launch.HeavyStrikeLauncherSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class HeavyStrikeLauncherBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Number of counted ticks a loaded drone may be missing before noteMissingLoadedDroneTick
     * reports it as stale.
     */
    private static final int STALE_OCCUPANCY_GRACE_TICKS = 40;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    @Nullable
    private UUID loadedDroneUUID;
    /**
     * In this class the stack is filled only by m_142466_ from the Booster key and emptied only by
     * takeLegacyBooster.
     */
    private ItemStack legacyBooster = ItemStack.f_41583_;
    /**
     * Never goes above STALE_OCCUPANCY_GRACE_TICKS, because noteMissingLoadedDroneTick stops
     * incrementing there.
     */
    private int missingLoadedDroneTicks;

    public HeavyStrikeLauncherBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HEAVY_STRIKE_LAUNCHER.get(), pos, state);
    }

    @Nullable
    public UUID getLoadedDroneUUID() {
        return loadedDroneUUID;
    }

    public void setLoadedDroneUUID(@Nullable UUID value) {
        // Null-safe equality check; an unchanged value still resets the missing counter but sends
        // no sync.
        if (value == null ? loadedDroneUUID == null : value.equals(loadedDroneUUID)) {
            missingLoadedDroneTicks = 0;
            return;
        }
        loadedDroneUUID = value;
        missingLoadedDroneTicks = 0;
        syncToClients();
    }

    public boolean hasLoadedDrone() {
        return loadedDroneUUID != null;
    }

    public void resetLoadedDroneValidation() {
        missingLoadedDroneTicks = 0;
    }

    /**
     * @return {@code true} once the loaded drone has been missing for the full grace period
     */
    public boolean noteMissingLoadedDroneTick() {
        // With no drone loaded there is nothing to go missing, so the counter is cleared and false
        // is returned.
        if (loadedDroneUUID == null) {
            missingLoadedDroneTicks = 0;
            return false;
        }
        // Saturating count: 40 calls in a row with no reset return true on the 40th call and every
        // call after it, without overflowing.
        if (missingLoadedDroneTicks < STALE_OCCUPANCY_GRACE_TICKS) {
            missingLoadedDroneTicks++;
        }
        return missingLoadedDroneTicks >= STALE_OCCUPANCY_GRACE_TICKS;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HeavyStrikeLauncherBlockEntity launcher) {
        // Runs only on a ServerLevel; any other level returns at once.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        HeavyStrikeLauncherSupport.reconcileLoadedDroneOccupancy(serverLevel, pos, launcher);
    }

    public boolean hasLegacyBooster() {
        return !legacyBooster.m_41619_();
    }

    /**
     * Removes and returns the stored legacy booster, or an empty stack if there is none.
     */
    public ItemStack takeLegacyBooster() {
        // An empty booster returns the empty stack without a sync.
        if (legacyBooster.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Copies the stack with m_41777_ before clearing the field, so the caller gets its own
        // stack while the entity holds the empty one.
        ItemStack result = legacyBooster.m_41777_();
        legacyBooster = ItemStack.f_41583_;
        syncToClients();
        return result;
    }

    public void clearLoadedDrone() {
        setLoadedDroneUUID(null);
    }

    /**
     * Always calls m_6596_, then calls m_7260_ with flag 2 only when f_58857_ is set and its
     * f_46443_ is false.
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
        // With no UUID no key is written, and m_142466_ reads the missing key back as null.
        if (loadedDroneUUID != null) {
            tag.m_128362_("LoadedDrone", loadedDroneUUID);
        }
        if (!legacyBooster.m_41619_()) {
            // The booster is saved as a nested tag filled by m_41739_ and rebuilt on load by
            // ItemStack.m_41712_.
            CompoundTag boosterTag = new CompoundTag();
            legacyBooster.m_41739_(boosterTag);
            tag.m_128365_("Booster", boosterTag);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        loadedDroneUUID = tag.m_128403_("LoadedDrone") ? tag.m_128342_("LoadedDrone") : null;
        legacyBooster = tag.m_128441_("Booster") ? ItemStack.m_41712_(tag.m_128469_("Booster")) : ItemStack.f_41583_;
        // The grace counter is not saved, so a freshly loaded launcher starts its missing count
        // from zero.
        missingLoadedDroneTicks = 0;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Render bounds come from a box at f_58858_ passed through m_82377_ with 3.25, 2.75, 3.25.
        return new AABB(this.f_58858_).m_82377_(3.25D, 2.75D, 3.25D);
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
