/*
 * Defines a two-block-tall station with a LOWER and an UPPER half that share one FACING, and uses
 * the lower position as the key for everything tied to the station. Placement yields only the
 * lower half, and the follow-up hook either adds the matching upper half or removes itself again.
 * A neighbor update turns a half into air once its partner is gone. On the server, a right-click
 * opens the station through GroundStationAccess or, when player.m_6144_() is true, toggles an
 * armor-stand seat tagged with the lower position. Removing either half deletes those seats and
 * clears the per-station drone-list and service data.
 */
package net.vallavia.mhwarfare.modules.drones.block;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationAccess;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationDroneListData;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationMapService;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationServiceData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class GroundStationBlock extends HorizontalDirectionalBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    /**
     * Seat armor stands carry this prefix followed by the packed lower position. The dismount
     * check in toggleSeat matches only the prefix, so it applies to a seat of any station.
     */
    private static final String SEAT_TAG_PREFIX = "mhwarfare:ground_station_seat:";

    /**
     * Each lower shape is a full-width body box plus a narrower box reaching the block's top, set
     * toward one side. The other facings are this box turned about the vertical axis: north z
     * 8.75–11.5 becomes east x 4.5–7.25 (16 minus each bound).
     */
    private static final VoxelShape LOWER_NORTH_SHAPE = Shapes.m_83110_(
        Block.m_49796_(0.0D, 0.0D, 4.25D, 16.0D, 11.75D, 11.75D),
        Block.m_49796_(0.25D, 11.75D, 8.75D, 15.75D, 16.0D, 11.5D)
    );
    private static final VoxelShape LOWER_EAST_SHAPE = Shapes.m_83110_(
        Block.m_49796_(4.25D, 0.0D, 0.0D, 11.75D, 11.75D, 16.0D),
        Block.m_49796_(4.5D, 11.75D, 0.25D, 7.25D, 16.0D, 15.75D)
    );
    private static final VoxelShape LOWER_SOUTH_SHAPE = Shapes.m_83110_(
        Block.m_49796_(0.0D, 0.0D, 4.25D, 16.0D, 11.75D, 11.75D),
        Block.m_49796_(0.25D, 11.75D, 4.5D, 15.75D, 16.0D, 7.25D)
    );
    private static final VoxelShape LOWER_WEST_SHAPE = Shapes.m_83110_(
        Block.m_49796_(4.25D, 0.0D, 0.0D, 11.75D, 11.75D, 16.0D),
        Block.m_49796_(8.75D, 11.75D, 0.25D, 11.5D, 16.0D, 15.75D)
    );
    /**
     * The narrow box continues 8.25 units into the upper block, in the same place for each facing.
     */
    private static final VoxelShape UPPER_NORTH_SHAPE = Block.m_49796_(0.25D, 0.0D, 8.75D, 15.75D, 8.25D, 11.5D);
    private static final VoxelShape UPPER_EAST_SHAPE = Block.m_49796_(4.5D, 0.0D, 0.25D, 7.25D, 8.25D, 15.75D);
    private static final VoxelShape UPPER_SOUTH_SHAPE = Block.m_49796_(0.25D, 0.0D, 4.5D, 15.75D, 8.25D, 7.25D);
    private static final VoxelShape UPPER_WEST_SHAPE = Block.m_49796_(8.75D, 0.0D, 0.25D, 11.5D, 8.25D, 15.75D);

    public GroundStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    /**
     * Returns null, refusing placement, when pos is not below m_151558_() minus one or the block
     * above fails m_60629_ for this context, so the upper half always has a place to go. Only a
     * LOWER state is produced here.
     */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        if (pos.m_123342_() >= level.m_151558_() - 1 || !level.m_8055_(pos.m_7494_()).m_60629_(context)) {
            return null;
        }
        return this.m_49966_()
            .m_61124_(FACING, context.m_8125_().m_122424_())
            .m_61124_(HALF, DoubleBlockHalf.LOWER);
    }

    /**
     * Runs after the lower half is set. If the block above is already this block's UPPER half,
     * nothing is placed. If the block above fails m_60795_(), the lower half is reset to air and
     * the method returns before the prewarm. Otherwise the same state, with HALF set to UPPER, is
     * written above.
     */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        BlockPos upperPos = pos.m_7494_();
        BlockState desiredUpper = state.m_61124_(HALF, DoubleBlockHalf.UPPER);
        BlockState currentUpper = level.m_8055_(upperPos);
        if (!currentUpper.m_60713_(this) || currentUpper.m_61143_(HALF) != DoubleBlockHalf.UPPER) {
            if (!currentUpper.m_60795_()) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                return;
            }
            level.m_7731_(upperPos, desiredUpper, 3);
        }
        // The map prewarm is scheduled only when placement completed, keyed by the lower position.
        if (level instanceof ServerLevel serverLevel) {
            GroundStationMapService.schedulePrewarm(serverLevel, pos);
        }
    }

    /**
     * A lower half accepts either an m_60795_() block above or its own UPPER half there. An upper
     * half needs this block's LOWER half directly below.
     */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos otherPos = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState other = level.m_8055_(otherPos);
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            return other.m_60795_() || (other.m_60713_(this) && other.m_61143_(HALF) == DoubleBlockHalf.UPPER);
        }
        return other.m_60713_(this) && other.m_61143_(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos currentPos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        Direction otherDirection = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
        // A half collapses to air when the neighbor in its partner's direction is another block,
        // or is this block with the same half. For example, a LOWER half with another LOWER half
        // above it collapses. Updates from other directions go to the superclass.
        if (direction == otherDirection && (!neighborState.m_60713_(this) || neighborState.m_61143_(HALF) == half)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, currentPos, neighborPos);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client returns SUCCESS at once, and all further work runs on the server. That early
        // return is also why the ServerLevel cast below cannot fail.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Both halves resolve to the lower position, so the seat and the access screen key on one
        // spot.
        BlockPos lowerPos = lowerPos(state, pos);
        if (player.m_6144_()) {
            return toggleSeat((ServerLevel)level, lowerPos, player) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            GroundStationAccess.open(serverPlayer, lowerPos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns true when the player was dismounted or mounted. A player riding any prefixed seat is
     * dismounted first, even one from another station. Otherwise a seat for this lower position is
     * reused or created, and the player boards it only if it has no passengers.
     */
    private boolean toggleSeat(ServerLevel level, BlockPos lowerPos, Player player) {
        if (player.m_20202_() instanceof ArmorStand current && current.m_19880_().stream().anyMatch(tag -> tag.startsWith(SEAT_TAG_PREFIX))) {
            player.m_8127_();
            return true;
        }
        BlockState lowerState = level.m_8055_(lowerPos);
        // A lower position that no longer holds this block gets no seat.
        if (!lowerState.m_60713_(this)) {
            return false;
        }
        ArmorStand seat = findSeat(level, lowerPos);
        if (seat == null) {
            seat = EntityType.f_20529_.m_20615_(level);
            if (seat == null) {
                return false;
            }
            Direction facing = lowerState.m_61143_(FACING);
            Vec3 center = Vec3.m_82539_(lowerPos);
            // The seat is placed from the point named center, moved 0.62 down and 0.82 along
            // facing.m_122429_() and m_122431_(). For a facing whose values are 0 and -1, the
            // offset is (0, -0.62, -0.82).
            Vec3 seatPosition = center.m_82520_(facing.m_122429_() * 0.82D, -0.62D, facing.m_122431_() * 0.82D);
            seat.m_6034_(seatPosition.f_82479_, seatPosition.f_82480_, seatPosition.f_82481_);
            seat.m_6842_(true);
            seat.m_20242_(true);
            seat.m_20331_(true);
            seat.m_20225_(true);
            seat.m_31678_(true);
            // The exact per-station tag is what findSeat and removeSeats search for later.
            seat.m_20049_(seatTag(lowerPos));
            level.m_7967_(seat);
        }
        // An existing passenger blocks mounting: the player gets a message and the method returns
        // false.
        if (!seat.m_20197_().isEmpty()) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.ground_station.seat_occupied"), true);
            return false;
        }
        Direction facing = lowerState.m_61143_(FACING);
        boolean mounted = player.m_7998_(seat, true);
        // Rotation is applied only after a successful mount, so a failed mount leaves the player's
        // view unchanged.
        if (mounted) {
            float operatorYaw = facing.m_122424_().m_122435_();
            player.m_146922_(operatorYaw);
            player.m_5616_(operatorYaw);
        }
        return mounted;
    }

    @Nullable
    private ArmorStand findSeat(ServerLevel level, BlockPos lowerPos) {
        // Searches a box grown by 2 blocks on every side of the lower position for the exact seat
        // tag. If several stands match, the first in the list is used.
        AABB search = new AABB(lowerPos).m_82377_(2.0D, 2.0D, 2.0D);
        List<ArmorStand> seats = level.m_6443_(ArmorStand.class, search, entity -> entity.m_19880_().contains(seatTag(lowerPos)));
        return seats.isEmpty() ? null : seats.get(0);
    }

    /**
     * Discards every armor stand with this station's tag inside the same 2-block box. Off a server
     * level it does nothing.
     */
    private void removeSeats(Level level, BlockPos lowerPos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        AABB search = new AABB(lowerPos).m_82377_(2.0D, 2.0D, 2.0D);
        serverLevel.m_6443_(ArmorStand.class, search, entity -> entity.m_19880_().contains(seatTag(lowerPos)))
            .forEach(Entity::m_146870_);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Cleanup keys on the lower position whichever half is broken.
        BlockPos lowerPos = lowerPos(state, pos);
        removeSeats(level, lowerPos);
        if (level instanceof ServerLevel serverLevel) {
            GroundStationDroneListData.get(serverLevel).clearStation(lowerPos);
            GroundStationServiceData.get(serverLevel).dropAndClear(serverLevel, lowerPos);
        }
        if (!level.f_46443_) {
            // The partner half is cleared with flag 51. An item is dropped at the lower position
            // only when the broken half was UPPER and the player's m_150110_().f_35937_ is false.
            BlockPos otherPos = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
            BlockState other = level.m_8055_(otherPos);
            if (other.m_60713_(this)) {
                level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 51);
                if (!player.m_150110_().f_35937_ && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
                    m_49840_(level, lowerPos, new ItemStack(ModItems.GROUND_STATION.get()));
                }
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Seats and station data are removed only when the block becomes a different block. State
        // changes of this block, such as facing or half, keep the seat.
        if (!state.m_60713_(newState.m_60734_())) {
            // Both halves resolve to the same lower position, so removing either half clears the
            // same seats and station data.
            removeSeats(level, lowerPos(state, pos));
            if (level instanceof ServerLevel serverLevel) {
                GroundStationDroneListData.get(serverLevel).clearStation(lowerPos(state, pos));
                GroundStationServiceData.get(serverLevel).dropAndClear(serverLevel, lowerPos(state, pos));
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * An UPPER half maps to the position below it and a LOWER half maps to itself. For example, an
     * upper half at y 65 gives y 64.
     */
    private static BlockPos lowerPos(BlockState state, BlockPos pos) {
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
    }

    // Tag that links a seat armor stand to the station at the given lower position
    private static String seatTag(BlockPos lowerPos) {
        return SEAT_TAG_PREFIX + lowerPos.m_121878_();
    }

    /**
     * The default branch also covers NORTH, so every facing value yields a shape.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(FACING);
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            return switch (facing) {
                case EAST -> LOWER_EAST_SHAPE;
                case SOUTH -> LOWER_SOUTH_SHAPE;
                case WEST -> LOWER_WEST_SHAPE;
                default -> LOWER_NORTH_SHAPE;
            };
        }
        return switch (facing) {
            case EAST -> UPPER_EAST_SHAPE;
            case SOUTH -> UPPER_SOUTH_SHAPE;
            case WEST -> UPPER_WEST_SHAPE;
            default -> UPPER_NORTH_SHAPE;
        };
    }

    /**
     * Only FACING is rotated; HALF stays as it is, so both halves rotate alike.
     */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing and passed to the rotate
        // method above, so facing logic lives in one place.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor and placement set them
        // on states of this block.
        builder.m_61104_(FACING, HALF);
    }
}
