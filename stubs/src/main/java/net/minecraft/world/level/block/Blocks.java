// Stand-in for net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names or its tags hold, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50083_ = register("fire", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.6F)));
    public static final Block f_50034_ = register("grass", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50035_ = register("fern", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50359_ = register("tall_grass", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50360_ = register("large_fern", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    /**
     * Hardness 3.0 here; the game's dirt path has 0.65.
     */
    public static final Block f_152481_ = register("dirt_path", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F)));
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_50652_ = register("cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50076_ = register("bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50075_ = register("iron_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 6.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50705_ = register("oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block f_49999_ = register("oak_log", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    public static final Block f_50050_ = register("oak_leaves", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_()));
    public static final Block f_50335_ = register("hay_block", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_50058_ = register("glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    public static final Block f_50185_ = register("glass_pane", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    public static final Block f_49990_ = register("water", liquid(Fluids.f_76193_));
    public static final Block f_49991_ = register("lava", liquid(Fluids.f_76195_));

    private static Block register(String id, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation(id), block);
        return block;
    }

    // A liquid block: no collision, replaceable, holding its fluid's source state.
    private static Block liquid(Fluid fluid) {
        // A plain block that only reports its fluid's source state; the game's liquid block also
        // spreads and ticks the fluid.
        return new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_().m_60978_(100.0F)) {
            @Override
            public FluidState m_5888_(BlockState state) {
                return fluid.m_76145_();
            }
        };
    }
}
