/*
 * A directional rail block that loads, unloads and launches drones. On the server, a right-click
 * is handed to DroneLaunchRailSupport, chosen by the player's m_6144_ check and the held frame
 * item. Static helpers place each loaded drone type and compute the launch direction, all from
 * FACING. The block has a block entity and animated entity rendering. Its outline is a narrow rail
 * aligned with its axis, and Molniya-1, Hornet and Lancet entities do not collide with it so they
 * can leave the rail.
 */
package net.vallavia.mhwarfare.modules.drones.block;

import net.vallavia.mhwarfare.modules.drones.blockentity.DroneLaunchRailBlockEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetFrameItem;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetFrameItem;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1FrameItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DroneLaunchRailBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    // Upward pitch of the launch direction.
    public static final float AIRCRAFT_ELEVATION_DEGREES = 14.5F;

    // Offset of a loaded drone from the rail block centre: back along the facing and slightly down.
    private static final double START_ANCHOR_BACKWARD_BLOCKS = 1.152;
    private static final double START_ANCHOR_ENTITY_Y_BLOCKS = -0.34;

    /**
     * Measured in pixels, the rail is 11 wide and 13 tall and runs the full block length along Z;
     * the east-west shape is the same turned onto X.
     */
    private static final VoxelShape NORTH_SOUTH_SHAPE = Shapes.m_83110_(
            Block.m_49796_(2.5D, 0.0D, 0.0D, 13.5D, 13.0D, 16.0D),
            Block.m_49796_(3.0D, 0.0D, 0.0D, 13.0D, 3.0D, 16.0D)
    );

    private static final VoxelShape EAST_WEST_SHAPE = Shapes.m_83110_(
            Block.m_49796_(0.0D, 0.0D, 2.5D, 16.0D, 13.0D, 13.5D),
            Block.m_49796_(0.0D, 0.0D, 3.0D, 16.0D, 3.0D, 13.0D)
    );

    public DroneLaunchRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly registered state faces north until placement overrides it.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state,
                                     Level level,
                                     BlockPos pos,
                                     Player player,
                                     InteractionHand hand,
                                     BlockHitResult hit) {
        // The client only reports success; every load, unload and launch happens on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        ItemStack held = player.m_21120_(hand);
        // This check comes first, so when it passes the rail only tries to unload, whatever the
        // player holds.
        if (player.m_6144_()) {
            return DroneLaunchRailSupport.tryUnloadLoadedDrone(serverLevel, pos, player)
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }

        // Frame items are tried in a fixed order. A failed load returns FAIL and never falls
        // through to the launch attempt.
        if (held.m_41720_() instanceof Molniya1FrameItem) {
            return DroneLaunchRailSupport.tryLoadMolniya1(serverLevel, pos, state, player, held)
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }

        if (held.m_41720_() instanceof HornetFrameItem) {
            return DroneLaunchRailSupport.tryLoadHornet(serverLevel, pos, state, player, held)
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }

        if (held.m_41720_() instanceof LancetFrameItem) {
            return DroneLaunchRailSupport.tryLoadLancet(serverLevel, pos, state, player, held)
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }

        // Any other held item, including an empty hand, tries to launch the drone already on the
        // rail.
        return DroneLaunchRailSupport.tryLaunchLoadedDrone(serverLevel, pos, state, player)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    /**
     * Example: facing north makes forward (0, 0, -1), so the drone sits at x + 0.5, y + 0.16, z +
     * 1.652, which is 1.152 behind the block centre and 0.34 below it.
     */
    public static Vec3 loadedDronePosition(BlockPos pos, Direction facing) {
        Vec3 forward = horizontalForward(facing);
        return Vec3.m_82512_(pos)
                .m_82546_(forward.m_82490_(START_ANCHOR_BACKWARD_BLOCKS))
                .m_82520_(0.0D, START_ANCHOR_ENTITY_Y_BLOCKS, 0.0D);
    }

    public static Vec3 loadedHornetPosition(BlockPos pos, Direction facing) {
        Vec3 forward = horizontalForward(facing);
        // Hornet sits slightly further back than Molniya-1 and is raised by the difference in mount heights.
        double hornetMountForward = 0.07187499850988388D;
        double molniyaMountHeight = 0.15424999989569188D;
        double hornetMountHeight = 0.1D;
        return loadedDronePosition(pos, facing)
                .m_82546_(forward.m_82490_(hornetMountForward))
                .m_82520_(0.0D, molniyaMountHeight - hornetMountHeight, 0.0D);
    }

    public static Vec3 loadedLancetPosition(BlockPos pos, Direction facing) {
        // Lancet is raised by the difference between Molniya-1's and its own mount height.
        double molniyaMountHeight = 0.15424999989569188D;
        // The Lancet keeps the shared horizontal anchor and is only raised by 0.05425.
        double lancetMountHeight = 0.1D;
        return loadedDronePosition(pos, facing)
                .m_82520_(0.0D, molniyaMountHeight - lancetMountHeight, 0.0D);
    }

    /**
     * Example: 14.5 degrees gives cos ≈ 0.968 and sin ≈ 0.250, so facing east yields about (0.968,
     * 0.250, 0). The vector is already unit length, and the final normalize only absorbs rounding.
     */
    public static Vec3 launchDirection(Direction facing) {
        Vec3 horizontal = horizontalForward(facing);
        double radians = Math.toRadians(AIRCRAFT_ELEVATION_DEGREES);
        return horizontal.m_82490_(Math.cos(radians))
                .m_82520_(0.0D, Math.sin(radians), 0.0D)
                .m_82541_();
    }

    // Vertical facings fall back to north instead of failing.
    private static Vec3 horizontalForward(Direction facing) {
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        return Vec3.m_82528_(horizontal.m_122436_()).m_82541_();
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DroneLaunchRailBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The rail is drawn through its block entity renderer rather than a static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // North and south facings share one shape, and east and west share the other.
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Z ? NORTH_SOUTH_SHAPE : EAST_WEST_SHAPE;
    }

    // Launchable drones pass through the rail without colliding.
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (context instanceof EntityCollisionContext entityContext
            && (entityContext.m_193113_() instanceof Molniya1Entity
                || entityContext.m_193113_() instanceof HornetEntity
                || entityContext.m_193113_() instanceof LancetEntity)) {
            return Shapes.m_83040_();
        }
        // Every other entity, and any context without an entity, collides with the same shape as
        // the outline.
        return m_5940_(state, level, pos, context);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotating or mirroring the block, for example in a placed structure, turns FACING with
        // it, so the shapes, drone positions and launch direction turn too.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here, or the default state and placement could not set it.
        builder.m_61104_(FACING);
    }
}
