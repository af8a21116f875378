// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    public static final Block f_50016_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
    public static final Block f_50083_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
    public static final Block f_50440_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.6F));
    public static final Block f_50034_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
    public static final Block f_50035_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
    public static final Block f_50359_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
    public static final Block f_50360_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
    public static final Block f_152481_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F));
    public static final Block f_50069_ = new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F));
    public static final Block f_50493_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F));
    public static final Block f_50752_ = new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F));
}
