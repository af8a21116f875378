/*
 * Frame item that places a drone entity when used on the top face of a block, and otherwise only
 * tells the player a launcher is required. On the server, useOn creates the entity just above the
 * clicked point, facing the player's yaw, level and motionless. It then hands the entity the
 * owner, the frame stack and that stack's fuel fraction. The entity is spawned, and only after a
 * successful spawn is one frame consumed outside creative. The tooltip shows the stack's fuel
 * percentage and booster state, read through Geran2Data.
 */
package net.vallavia.mhwarfare.modules.drones.geran2;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Geran2FrameItem extends Item {
    public Geran2FrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        // A context without a player passes, so nothing is spawned.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Clicks on side faces or undersides fail, so drones can only be placed on top surfaces.
        if (context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }

        // The client skips spawning and only reaches the sided result below; all entity work
        // happens on the server.
        if (level instanceof ServerLevel serverLevel) {
            Geran2Entity drone = ModEntities.GERAN_2.get().m_20615_(serverLevel);
            if (drone == null) {
                return InteractionResult.FAIL;
            }

            var clickPos = context.m_43720_();
            // Lifts the spawn point 0.08 above the click, e.g. a click on a block top at y=64
            // places the drone at y=64.08.
            drone.m_6034_(clickPos.f_82479_, clickPos.f_82480_ + 0.08, clickPos.f_82481_);
            drone.m_146922_(player.m_146908_());
            drone.m_146926_(0.0F);
            drone.setRollDegrees(0.0F);
            drone.m_20256_(Vec3.f_82478_);
            drone.setOwnerUUID(player.m_20148_());
            drone.setFrameStack(context.m_43722_());
            // Fuel comes from the held frame, so the drone starts with the fraction saved on it,
            // or full when none is saved.
            drone.setFuelFraction(Geran2Data.fuelFraction(context.m_43722_()));

            // A refused spawn fails before the stack is shrunk, so the frame is not used up.
            if (!serverLevel.m_7967_(drone)) {
                return InteractionResult.FAIL;
            }

            // Creative players keep the frame; all others lose one item from the held stack.
            if (!player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
            player.m_5661_(Component.m_237115_("message.mhwarfare.geran_2.deployed")
                    .m_130940_(ChatFormatting.GREEN), true);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack frame = player.m_21120_(hand);
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.geran_2.launcher_required")
                    .m_130940_(ChatFormatting.YELLOW), true);
        }
        return InteractionResultHolder.m_19100_(frame);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2.role").m_130940_(ChatFormatting.AQUA));
        // The fuel fraction is shown as a rounded percentage, e.g. 0.456 × 100 = 45.6 rounds to
        // 46.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.geran_2.fuel", Math.round(Geran2Data.fuelFraction(stack) * 100.0))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2.engine").m_130940_(ChatFormatting.GRAY));
        // The text and its colour both come from the same booster check, so an installed booster
        // shows in green and a missing one in yellow.
        tooltip.add(Component.m_237115_(Geran2Data.hasLaunchBooster(stack)
                ? "tooltip.mhwarfare.geran_2.booster_installed"
                : "tooltip.mhwarfare.geran_2.booster_missing")
                .m_130940_(Geran2Data.hasLaunchBooster(stack) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2.open_assembly").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2.heavy_launcher").m_130940_(ChatFormatting.YELLOW));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
