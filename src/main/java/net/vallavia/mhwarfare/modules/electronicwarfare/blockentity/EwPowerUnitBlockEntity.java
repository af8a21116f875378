/*
 * Stores energy for the power unit. It starts at 1,500,000 units and holds at most 10,000,000. The
 * block adds energy in bulk through addEnergy, while other mods see it as a Forge energy
 * capability that accepts up to 4,000 per call and never gives any out. Inside this class,
 * consumeEnergy is the only way to draw energy. Every real change calls m_6596_, and the stored
 * amount is saved under "Energy" and clamped when loaded.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.blockentity;

import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EwPowerUnitBlockEntity extends BlockEntity implements IEnergyStorage {
    public static final int CAPACITY = 10_000_000;
    public static final int INITIAL_ENERGY = 1_500_000;
    public static final int MAX_RECEIVE = 4_000;

    private int energy = INITIAL_ENERGY;
    /**
     * The capability hands out this same object. It is invalidated and rebuilt along with the
     * entity's own capabilities.
     */
    private LazyOptional<IEnergyStorage> energyCapability = LazyOptional.of(() -> this);

    public EwPowerUnitBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType)EwBlockEntities.EW_POWER_UNIT.get(), pos, state);
    }

    public int addEnergy(int amount) {
        // Negative amounts become 0 and any amount above the free space is cut off. With 9,000,000
        // stored, offering 5,000,000 accepts 1,000,000.
        int accepted = Math.min(Math.max(0, amount), CAPACITY - energy);
        if (accepted > 0) {
            energy += accepted;
            m_6596_();
        }
        return accepted;
    }

    public int consumeEnergy(int amount, boolean simulate) {
        // The request is clamped to 0..CAPACITY and the result never exceeds what is stored. A
        // simulated call reports this amount without changing anything.
        int requested = Mth.m_14045_(amount, 0, CAPACITY);
        int extracted = Math.min(energy, requested);
        if (!simulate && extracted > 0) {
            energy -= extracted;
            m_6596_();
        }
        return extracted;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Has no per-call limit, unlike addEnergy. Example: offering 10,000 with 9,998,000 stored
        // gives min(4,000, 2,000) = 2,000.
        int received = Math.min(Math.min(MAX_RECEIVE, Math.max(0, maxReceive)), CAPACITY - energy);
        if (!simulate && received > 0) {
            energy += received;
            m_6596_();
        }
        return received;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // External extraction always returns 0 and canExtract reports false, so other mods can
        // fill the unit but cannot drain it.
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Energy", energy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The loaded value is clamped to 0..CAPACITY, so an out-of-range saved number cannot break
        // the storage invariant.
        energy = Mth.m_14045_(tag.m_128451_("Energy"), 0, CAPACITY);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCapability.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating tells holders of the old optional that this storage is gone.
        energyCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A new optional is needed because an invalidated LazyOptional stays invalid.
        energyCapability = LazyOptional.of(() -> this);
    }
}
