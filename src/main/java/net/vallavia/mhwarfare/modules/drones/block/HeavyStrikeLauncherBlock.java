/*
 * Implements a directional launcher block that holds one aircraft at a time and advances its
 * launch when players right-click it. Right-clicks are sorted by the held item: frame items load
 * an aircraft, booster items only show a hint, sneaking unloads and anything else advances the
 * launch, with all loading and launching done by HeavyStrikeLauncherSupport. The static helpers
 * turn a block position and facing into the world position of each mounted aircraft type and a
 * shared unit launch vector. A server-only ticker drives the block entity, and breaking or
 * replacing the block drops whatever is loaded.
 */
package net.vallavia.mhwarfare.modules.drones.block;

import net.vallavia.mhwarfare.modules.drones.blockentity.HeavyStrikeLauncherBlockEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1FrameItem;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3FrameItem;
import net.vallavia.mhwarfare.modules.drones.launch.HeavyStrikeLauncherSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25FrameItem;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25LaunchBoosterItem;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class HeavyStrikeLauncherBlock extends BaseEntityBlock {
    /**
     * Horizontal facing stored in the block state; placement, rotation and mirroring keep it set,
     * and callers pass it into the static position and direction helpers.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Climb angle in degrees above horizontal, used by launchDirection to tilt the launch vector.
     */
    public static final float AIRCRAFT_ELEVATION_DEGREES = 14.0f;

    // Mount attachment offsets per aircraft, in blocks relative to the launcher block center.
    private static final double AIRCRAFT_MOUNT_FORWARD = 0.19375;
    private static final double AIRCRAFT_MOUNT_MODEL_Y = 1.03125;
    private static final double GERAN_2_MOUNT_FORWARD = 0.4505795305543811;
    private static final double GERAN_2_MOUNT_MODEL_Y = 1.4615742098109565;
    private static final double GERAN_3_MOUNT_FORWARD = 0.436633125;
    private static final double GERAN_3_MOUNT_MODEL_Y = 1.527615;
    private static final double UJ_25_MOUNT_FORWARD = 0.14611479378236086;
    private static final double UJ_25_MOUNT_MODEL_Y = 1.3569674146219266;

    /**
     * Box in sixteenths of a block: the full 1x1 footprint, 12/16 = 0.75 of a block tall, used for
     * both outline and collision.
     */
    private static final VoxelShape BASE_SHAPE = m_49796_(0.0, 0.0, 0.0, 16.0, 12.0, 16.0);

    /**
     * Every new state starts facing north until placement or rotation changes it.
     */
    public HeavyStrikeLauncherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The launcher takes the horizontal direction the placing player is looking, so the rail
        // points away from them.
        return m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // On the client, SUCCESS is returned without any other work; loading, unloading and
        // launching happen only in the server pass below.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        ItemStack held = player.m_21120_(hand);
        // Frame items are checked before the sneak test, so a frame still tries to load while
        // sneaking. A failed load returns FAIL so the click is not handled further.
        if (held.m_41720_() instanceof FP1FrameItem) {
            return HeavyStrikeLauncherSupport.tryLoadFP1(serverLevel, pos, state, player, held)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
        }
        if (held.m_41720_() instanceof Geran2FrameItem) {
            return HeavyStrikeLauncherSupport.tryLoadGeran2(serverLevel, pos, state, player, held)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
        }
        if (held.m_41720_() instanceof Geran3FrameItem) {
            return HeavyStrikeLauncherSupport.tryLoadGeran3(serverLevel, pos, state, player, held)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
        }
        if (held.m_41720_() instanceof UJ25FrameItem) {
            return HeavyStrikeLauncherSupport.tryLoadUJ25(serverLevel, pos, state, player, held)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
        }
        // A bare booster cannot be mounted here. The player gets a yellow action-bar hint, and
        // CONSUME stops the booster item's own use from running.
        if (held.m_41720_() instanceof FP1LaunchBoosterItem) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.heavy_strike_launcher.booster_assembly_required")
                .m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }
        if (held.m_41720_() instanceof Geran2LaunchBoosterItem) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.heavy_strike_launcher.booster_assembly_required")
                .m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }
        if (held.m_41720_() instanceof UJ25LaunchBoosterItem) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.heavy_strike_launcher.booster_assembly_required")
                .m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }
        // Only reached when the hand holds none of the item types above. A failed unload returns
        // PASS rather than FAIL, so the click can still fall through to other handling.
        if (player.m_6144_()) {
            return HeavyStrikeLauncherSupport.tryUnload(serverLevel, pos, player) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        // The default action for any other click, including an empty hand, steps the launch
        // sequence forward.
        return HeavyStrikeLauncherSupport.tryAdvanceLaunch(serverLevel, pos, state, player)
            ? InteractionResult.CONSUME
            : InteractionResult.FAIL;
    }

    public static Vec3 loadedDronePosition(BlockPos pos, Direction facing) {
        // Facing north at block (0,64,0): center (0.5,64.5,0.5), moved 0.19375 north to z =
        // 0.30625 and raised 1.03125 - 0.22 = 0.81125 to y = 65.31125.
        return loadedAircraftPosition(pos, facing, AIRCRAFT_MOUNT_FORWARD, AIRCRAFT_MOUNT_MODEL_Y, 0.22);
    }

    public static Vec3 loadedGeran2Position(BlockPos pos, Direction facing) {
        return loadedAircraftPosition(pos, facing, GERAN_2_MOUNT_FORWARD, GERAN_2_MOUNT_MODEL_Y, 0.2);
    }

    public static Vec3 loadedGeran3Position(BlockPos pos, Direction facing) {
        return loadedAircraftPosition(pos, facing, GERAN_3_MOUNT_FORWARD, GERAN_3_MOUNT_MODEL_Y, 0.2);
    }

    public static Vec3 loadedUJ25Position(BlockPos pos, Direction facing) {
        return loadedAircraftPosition(pos, facing, UJ_25_MOUNT_FORWARD, UJ_25_MOUNT_MODEL_Y, 0.12);
    }

    /**
     * Starts from the block center, moves mountForward blocks along the facing, then raises by the
     * mount height minus the model's origin height. The origin height is subtracted so that the
     * entity position, not the model's mount point, lands at the right spot.
     */
    private static Vec3 loadedAircraftPosition(BlockPos pos, Direction facing, double mountForward, double mountModelY, double modelOriginHeightBlocks) {
        Vec3 forward = horizontalForward(facing);
        return Vec3.m_82539_(pos)
            .m_82549_(forward.m_82490_(mountForward))
            .m_82520_(0.0, mountModelY - modelOriginHeightBlocks, 0.0);
    }

    /**
     * Facing north with 14 degrees: horizontal (0,0,-1) scaled by cos 14 ≈ 0.970, then y += sin 14
     * ≈ 0.242, giving about (0, 0.242, -0.970). That vector is already unit length, so the final
     * normalize changes it only by rounding.
     */
    public static Vec3 launchDirection(Direction facing) {
        Vec3 horizontal = horizontalForward(facing);
        double radians = Math.toRadians(AIRCRAFT_ELEVATION_DEGREES);
        return horizontal.m_82490_(Math.cos(radians))
            .m_82520_(0.0, Math.sin(radians), 0.0)
            .m_82541_();
    }

    private static Vec3 horizontalForward(Direction facing) {
        // An up or down facing falls back to north, so the result is always a horizontal unit
        // vector.
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        return Vec3.m_82528_(horizontal.m_122436_()).m_82541_();
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HeavyStrikeLauncherBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; on the server the helper returns a ticker only when the
        // requested type is this mod's launcher block entity type.
        if (level.f_46443_) {
            return null;
        }
        return m_152132_(
            type,
            ModBlockEntities.HEAVY_STRIKE_LAUNCHER.get(),
            (tickLevel, tickPos, tickState, entity) -> HeavyStrikeLauncherBlockEntity.serverTick(
                tickLevel,
                tickPos,
                tickState,
                entity
            )
        );
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block is drawn by its block entity renderer instead of a static baked model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BASE_SHAPE;
    }

    /**
     * Collision only; the outline shape above stays BASE_SHAPE for every entity.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FP1 drones and their boosters pass through the launcher so they can leave the rail.
        if (context instanceof EntityCollisionContext entityContext
            && (entityContext.m_193113_() instanceof FP1Entity || entityContext.m_193113_() instanceof FP1BoosterEntity)) {
            return Shapes.m_83040_();
        }
        return BASE_SHAPE;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only on the server, and only when the block itself is replaced, not when just its
        // state (such as facing) changes. The contents are dropped before the superclass call,
        // which removes the block entity.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            HeavyStrikeLauncherSupport.dropLoadedContents(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotates the stored facing, for example when a structure is placed rotated.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that mirror yields for the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property, so each facing gives exactly one block state.
        builder.m_61104_(new Property[]{FACING});
    }
}
