/*
 * Turns a Hornet frame stack into a drone in one of three ways: loading it onto a launch rail,
 * setting it down where a block was clicked, or releasing it ahead of the player. It also
 * describes the drone in its tooltip. Both spawn paths run only on the server side. createDrone
 * builds the entity with the stack and owner, the path positions and spawns it, and only a
 * successful spawn sends the copyable UUID message and calls consumeFrame. Client calls skip all
 * of this and only return a result.
 */
package net.vallavia.mhwarfare.modules.drones.hornet;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.physics.HornetFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class HornetFrameItem extends Item {
    public HornetFrameItem(Properties properties) {
        super(properties);
    }

    /**
     * A null player gives PASS before anything is touched. A launch rail hands the stack to
     * tryLoadHornet on the server and gives CONSUME if it loaded, FAIL if not. It returns before
     * the placement below, so a rail click never spawns a loose drone. The client side answers
     * SUCCESS without deciding.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockState clickedState = level.m_8055_(context.m_8083_());
        if (clickedState.m_60734_() instanceof DroneLaunchRailBlock) {
            if (level instanceof ServerLevel serverLevel) {
                boolean loaded = DroneLaunchRailSupport.tryLoadHornet(
                        serverLevel, context.m_8083_(), clickedState, player, context.m_43722_()
                );
                return loaded ? InteractionResult.CONSUME : InteractionResult.FAIL;
            }
            return InteractionResult.SUCCESS;
        }
        if (level instanceof ServerLevel serverLevel) {
            HornetEntity drone = createDrone(serverLevel, player, context.m_43722_());
            if (drone == null) {
                return InteractionResult.FAIL;
            }
            Vec3 click = context.m_43720_();
            Direction face = context.m_43719_();
            // Moves the drone 0.40 blocks out from the click point, scaled by the face's
            // m_122429_() and m_122431_() values. It is lifted 0.04 only on Direction.UP, e.g. a
            // click at y 64.0 on an UP face gives y 64.04.
            drone.m_6034_(
                    click.f_82479_ + face.m_122429_() * 0.40,
                    click.f_82480_ + (face == Direction.UP ? 0.04 : 0.0),
                    click.f_82481_ + face.m_122431_() * 0.40
            );
            drone.m_146922_(player.m_146908_());
            // The placed drone starts level, motionless and disarmed, unlike the direct release
            // path, which hands it to HornetFlightPhysics.
            drone.m_146926_(0.0F);
            drone.setRollDegrees(0.0F);
            drone.m_20256_(Vec3.f_82478_);
            drone.setArmed(false);
            // A failed spawn returns FAIL before the message and before consumeFrame, so the stack
            // keeps its frame.
            if (!serverLevel.m_7967_(drone)) {
                return InteractionResult.FAIL;
            }
            sendDeployedMessage(player, drone.m_20148_());
            consumeFrame(player, context.m_43722_());
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Spawns the drone 2.05 blocks along the normalized look vector from the m_146892_() point,
     * and 0.42 lower. Yaw is copied from the player and pitch is clamped to [-22, 15], so a player
     * pitch of 40 gives 15 and -30 gives -22.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack frameStack = player.m_21120_(hand);
        if (level instanceof ServerLevel serverLevel) {
            HornetEntity drone = createDrone(serverLevel, player, frameStack);
            if (drone == null) {
                return InteractionResultHolder.m_19100_(frameStack);
            }
            Vec3 look = player.m_20154_().m_82541_();
            Vec3 spawn = player.m_146892_()
                    .m_82549_(look.m_82490_(2.05))
                    .m_82520_(0.0, -0.42, 0.0);
            drone.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            drone.m_146922_(player.m_146908_());
            drone.m_146926_(Mth.m_14036_(player.m_146909_(), -22.0F, 15.0F));
            drone.setRollDegrees(0.0F);
            HornetFlightPhysics.prepareDirectRelease(drone, look);
            // On spawn failure the unchanged stack goes back through m_19100_ and nothing is
            // consumed.
            if (!serverLevel.m_7967_(drone)) {
                return InteractionResultHolder.m_19100_(frameStack);
            }
            sendDeployedMessage(player, drone.m_20148_());
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.hornet.direct_released")
                            .m_130940_(ChatFormatting.GREEN),
                    true
            );
            consumeFrame(player, frameStack);
        }
        return InteractionResultHolder.m_19092_(frameStack, level.f_46443_);
    }

    /**
     * Returns null when the entity type yields no entity, and both callers turn that into a failed
     * result. The owner UUID set here is what HornetPayloadDetonation later passes to
     * OrdnanceDetonationService.
     */
    @Nullable
    private static HornetEntity createDrone(ServerLevel level, Player player, ItemStack frameStack) {
        HornetEntity drone = ModEntities.HORNET.get().m_20615_(level);
        if (drone == null) {
            return null;
        }
        drone.setFrameStack(frameStack);
        drone.setOwnerUUID(player.m_20148_());
        return drone;
    }

    /**
     * Removes one item unless the player's m_150110_().f_35937_ flag is set. It runs last in both
     * paths, so nothing is lost on failure.
     */
    private static void consumeFrame(Player player, ItemStack frameStack) {
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
    }

    /**
     * Wraps the UUID in an aqua, clickable component that copies the same string to the clipboard
     * and shows the copy_uuid hint on hover. It then embeds that component as the argument of the
     * deployed message.
     */
    private static void sendDeployedMessage(Player player, UUID uuid) {
        String value = uuid.toString();
        Component copy = Component.m_237113_(value).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value))
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237115_("message.mhwarfare.copy_uuid")
                )));
        player.m_5661_(
                Component.m_237110_("message.mhwarfare.hornet.deployed", copy)
                        .m_130940_(ChatFormatting.GREEN),
                false
        );
    }

    /**
     * Only the mass line depends on the stack. Locale.ROOT keeps a dot as the decimal separator,
     * so wingspan 2.20 shows as 2.2 and length 1.40 as 1.4, while speeds and ranges round to whole
     * numbers such as 100 and 200.
     */
    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.hornet.role")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.hornet.mass",
                String.format(Locale.ROOT, "%.2f", HornetData.totalMassKilograms(stack))
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.hornet.dimensions",
                formatOneDecimal(HornetData.REPORTED_WINGSPAN_METERS),
                formatOneDecimal(HornetData.REPORTED_LENGTH_METERS)
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.hornet.speed_envelope",
                Math.round(HornetData.REPORTED_SPEED_MINIMUM_KILOMETERS_PER_HOUR),
                Math.round(HornetData.REPORTED_SPEED_MAXIMUM_KILOMETERS_PER_HOUR)
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.hornet.mission_range",
                Math.round(HornetData.REPORTED_MISSION_RANGE_MINIMUM_KILOMETERS),
                Math.round(HornetData.REPORTED_MISSION_RANGE_MAXIMUM_KILOMETERS)
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.hornet.power_system")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.hornet.payload_gameplay")
                .m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.hornet.direct_release")
                .m_130940_(ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.hornet.launcher_pending")
                .m_130940_(ChatFormatting.GOLD));
        super.m_7373_(stack, level, tooltip, flag);
    }

    private static String formatOneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
