/*
 * On a launch rail, the server passes the held frame to the rail support, which loads it or
 * refuses. Used in the air, the server creates a Molniya-1 in front of the player and gives it the
 * frame stack, owner and launch state. It then adds the drone to the level and spends one frame
 * only if the add succeeded. The tooltip reads the stored payload and upgrade through Molniya1Data
 * to show total mass and warhead name.
 */
package net.vallavia.mhwarfare.modules.drones.molniya;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.physics.Molniya1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

/**
 * Loads a Molniya-1 onto a clicked launch rail, or hand-launches it along the player's look.
 */
public final class Molniya1FrameItem extends Item {
    public Molniya1FrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        BlockState clickedState = level.m_8055_(context.m_8083_());
        // Only a launch rail is handled here; any other block passes on to the hand launch.
        if (player == null || !(clickedState.m_60734_() instanceof DroneLaunchRailBlock)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            // CONSUME when the rail support loaded the drone, FAIL otherwise; the held stack is
            // passed as is and is not shrunk in this method.
            return DroneLaunchRailSupport.tryLoadMolniya1(serverLevel, context.m_8083_(), clickedState, player, context.m_43722_())
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // On the client a rail click reports SUCCESS without loading anything; the server's run of
        // this call decides.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack frameStack = player.m_21120_(hand);
        if (level instanceof ServerLevel serverLevel) {
            Molniya1Entity drone = ModEntities.MOLNIYA_1.get().m_20615_(serverLevel);
            // Entity creation may give null; the use then fails and the held stack is untouched.
            if (drone == null) {
                return InteractionResultHolder.m_19100_(frameStack);
            }
            Vec3 look = player.m_20154_().m_82541_();
            // Released 1.6 blocks ahead of the eyes and slightly below them, clear of the thrower.
            Vec3 spawn = player.m_146892_().m_82549_(look.m_82490_(1.6)).m_82520_(0.0, -0.3, 0.0);
            // Example: eyes at y 65.62 looking level along +x put the drone 1.6 blocks further
            // along x, at y 65.32.
            drone.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            // Frame and owner are set before the count drops below, so the drone gets the frame
            // with its payload and upgrade data.
            drone.setFrameStack(frameStack);
            drone.setOwnerUUID(player.m_20148_());
            Molniya1FlightPhysics.prepareHandLaunch(drone, look);
            // A failed add keeps the held stack.
            if (!serverLevel.m_7967_(drone)) {
                return InteractionResultHolder.m_19100_(frameStack);
            }
            player.m_5661_(Component.m_237115_("message.mhwarfare.molniya_1.hand_launched")
                    .m_130940_(ChatFormatting.GREEN), true);
            // Skipped when the player's abilities flag is set; otherwise one frame is taken, and
            // only after the add succeeded.
            if (!player.m_150110_().f_35937_) {
                frameStack.m_41774_(1);
            }
        }
        // Reached on the client without any spawn, and on the server after a launch.
        return InteractionResultHolder.m_19092_(frameStack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.molniya_1.role").m_130940_(ChatFormatting.AQUA));
        // Locale.ROOT fixes the decimal point; a bare frame shows 3.40.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.molniya_1.mass",
                String.format(Locale.ROOT, "%.2f", Molniya1Data.totalMassKilograms(stack))).m_130940_(ChatFormatting.GRAY));
        // A frame with no allowed payload maps to NONE and shows its empty-name key.
        Molniya1PayloadType payload = Molniya1Payloads.type(Molniya1Data.getPayload(stack));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.molniya_1.payload",
                Component.m_237115_(payload.translationKey())).m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
