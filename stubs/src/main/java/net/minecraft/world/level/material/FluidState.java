// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_ || amount <= 0;
    }

    /**
     * Height is always amount/9, ignoring level and pos; Minecraft gives 1.0 when the same fluid
     * lies above.
     */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        return amount / 9.0F;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.hasTag(tag);
    }
}
