/*
 * Implements a directional catapult block whose placement needs solid ground and a clear run
 * ahead, and which reports status or unloads when right-clicked. Sneaking unloads through
 * JetInterceptorCatapultSupport and an empty-handed click reports status; held items are not
 * handled here. The static helpers map an authored carriage pivot to a world position and give an
 * 8 degree launch vector, both based on the block center and horizontal facing. A server-only
 * ticker drives the block entity, and replacing the block drops any loaded contents.
 */
package net.vallavia.mhwarfare.modules.drones.block;

import net.vallavia.mhwarfare.modules.drones.blockentity.JetInterceptorCatapultBlockEntity;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultMountMath;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class JetInterceptorCatapultBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Inset one sixteenth on each side (14/16 wide) and 13/16 of a block tall, used for both
     * outline and collision.
     */
    private static final VoxelShape BASE_SHAPE = m_49796_(1.0, 0.0, 1.0, 15.0, 13.0, 15.0);

    public JetInterceptorCatapultBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces the horizontal direction the placing player looks.
        return m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        // Sneaking is checked first, so a sneaking player with any item still tries to unload. A
        // failed unload passes the click on.
        if (player.m_6144_()) {
            return JetInterceptorCatapultSupport.tryUnload(serverLevel, pos, player)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
        }
        // An empty hand reports the catapult's status to the player and consumes the click.
        if (player.m_21120_(hand).m_41619_()) {
            JetInterceptorCatapultSupport.reportStatus(serverLevel, pos, player);
            return InteractionResult.CONSUME;
        }
        // A non-empty hand without sneaking is not handled, so the held item can act normally.
        return InteractionResult.PASS;
    }

    /**
     * The pivot's z is negated before scaling the facing vector, so a positive authored z places
     * the point behind the block center along the facing. The authored y is added straight to the
     * center height.
     */
    public static Vec3 mountReferencePosition(BlockPos pos, Direction facing) {
        JetInterceptorCatapultMountMath.LocalMountPoint authored =
            JetInterceptorCatapultMountMath.carriagePivotBlocks(-8.0);
        return Vec3.m_82539_(pos)
            .m_82549_(horizontalForward(facing).m_82490_(-authored.zBlocks()))
            .m_82520_(0.0, authored.yBlocks(), 0.0);
    }

    /**
     * Facing east: (1,0,0) scaled by cos 8 ≈ 0.990, plus y sin 8 ≈ 0.139, giving about (0.990,
     * 0.139, 0), already unit length.
     */
    public static Vec3 launchDirection(Direction facing) {
        Vec3 horizontal = horizontalForward(facing);
        double radians = Math.toRadians(8.0);
        return horizontal.m_82490_(Math.cos(radians))
            .m_82520_(0.0, Math.sin(radians), 0.0)
            .m_82541_();
    }

    /**
     * Facing east from (0,64,0), this needs sturdy tops at (0,63,0) and (5,63,0) and empty
     * collision at x 1..6, y 65..67. The origin's own level on the forward row (y 64) is not
     * checked. An up or down facing is tested as north.
     */
    public static boolean hasPlacementClearance(LevelReader level, BlockPos origin, Direction facing) {
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        if (!isSupported(level, origin.m_7495_())) {
            return false;
        }

        // The second support point is the block under the fifth block ahead.
        BlockPos frontSupport = origin.m_5484_(horizontal, 5).m_7495_();
        if (!isSupported(level, frontSupport)) {
            return false;
        }

        // 6 steps by 3 heights gives 18 positions. Any block with a non-empty collision shape,
        // even a partial one, rejects placement; blocks without collision, such as air, pass.
        for (int step = 1; step <= 6; step++) {
            BlockPos center = origin.m_5484_(horizontal, step);
            for (int y = 1; y <= 3; y++) {
                BlockPos check = center.m_6630_(y);
                BlockState state = level.m_8055_(check);
                if (!state.m_60812_(level, check).m_83281_()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Support means the block's upward face is sturdy, not just that the block is non-air.
     */
    private static boolean isSupported(LevelReader level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60783_(level, pos, Direction.UP);
    }

    private static Vec3 horizontalForward(Direction facing) {
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        return Vec3.m_82528_(horizontal.m_122436_()).m_82541_();
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new JetInterceptorCatapultBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Server-only ticker, returned only for this mod's catapult block entity type.
        if (level.f_46443_) {
            return null;
        }
        return m_152132_(
            type,
            ModBlockEntities.JET_INTERCEPTOR_CATAPULT.get(),
            (tickLevel, tickPos, tickState, entity) -> JetInterceptorCatapultBlockEntity.serverTick(
                tickLevel,
                tickPos,
                tickState,
                entity
            )
        );
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BASE_SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unlike the heavy strike launcher, collision is the same box for every entity.
        return BASE_SHAPE;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drops contents only on the server and only when the block itself is replaced, before the
        // superclass call removes the block entity.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            JetInterceptorCatapultSupport.dropLoadedContents(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the equivalent rotation of the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING});
    }
}
