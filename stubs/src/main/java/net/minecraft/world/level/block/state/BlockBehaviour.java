// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final float f_155943_;
    protected final SoundType f_60446_;
    protected final BlockBehaviour.Properties f_60439_;

    public BlockBehaviour(BlockBehaviour.Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
        this.f_155943_ = properties.destroyTime;
        this.f_60446_ = properties.soundType;
    }

    protected abstract Block m_7374_();

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos currentPos, BlockPos neighborPos) {
        return state;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return f_60439_.replaceable && !context.m_43722_().m_41619_() && context.m_43722_().m_41720_() != m_7374_().m_5456_();
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean replaceable;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        MapColor mapColor = MapColor.f_283808_;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /**
         * Changes nothing here, unlike Minecraft, where it marks the block as not occluding
         * neighbouring faces.
         */
        public Properties m_60955_() {
            return this;
        }

        /**
         * Only collision is turned off here; Minecraft also turns off occlusion.
         */
        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        /**
         * The push reaction is ignored here, unlike Minecraft, which stores it for pistons to
         * read.
         */
        public Properties m_278166_(PushReaction pushReaction) {
            return this;
        }

        public Properties m_284180_(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState m_7160_();

        public Block m_60734_() {
            return f_61112_;
        }

        public boolean m_60713_(Block block) {
            return f_61112_ == block;
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return f_61112_.hasTag(tag);
        }

        public boolean m_60795_() {
            return f_61112_.isAirBlock();
        }

        public boolean m_155947_() {
            return f_61112_ instanceof EntityBlock;
        }

        public FluidState m_60819_() {
            return f_61112_.m_5888_(m_7160_());
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return f_61112_.f_155943_;
        }

        public RenderShape m_60799_() {
            return f_61112_.m_7514_(m_7160_());
        }

        public SoundType m_60827_() {
            return f_61112_.f_60446_;
        }

        public MapColor m_284242_(BlockGetter level, BlockPos pos) {
            return f_61112_.f_60439_.mapColor;
        }

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
            return m_60651_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5940_(m_7160_(), level, pos, context);
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return m_60742_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5939_(m_7160_(), level, pos, context);
        }

        /**
         * Ignores the direction and needs a single collision box covering the whole unit cube, so
         * a shape made of several boxes, or one with only a full face on that side, gives false;
         * Minecraft tests only the face on that side.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
            VoxelShape shape = m_60812_(level, pos);
            for (net.minecraft.world.phys.AABB box : shape.m_83299_()) {
                if (box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0 && box.f_82291_ >= 1 && box.f_82292_ >= 1 && box.f_82293_ >= 1) return true;
            }
            return false;
        }

        public boolean m_247087_() {
            return f_61112_.f_60439_.replaceable;
        }

        public boolean m_60629_(BlockPlaceContext context) {
            return f_61112_.m_6864_(m_7160_(), context);
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return f_61112_.m_7898_(m_7160_(), level, pos);
        }

        public BlockState m_60717_(Rotation rotation) {
            return f_61112_.m_6843_(m_7160_(), rotation);
        }

        public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            f_61112_.m_6810_(m_7160_(), level, pos, newState, movedByPiston);
        }

        public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            f_61112_.m_6807_(m_7160_(), level, pos, oldState, movedByPiston);
        }

        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return f_61112_.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }
    }
}
