/*
 * Item that spawns an FP-1 drone entity when used on the top face of a block. The new entity
 * receives the player's yaw, ownership, the held frame stack and its stored fuel. One item is
 * consumed unless the player's m_150110_().f_35937_ flag is set. Using it in the air only sends a
 * hint message. The tooltip shows the fuel percentage and booster state read through FP1Data.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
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

public final class FP1FrameItem extends Item {
    public FP1FrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        // Without a player there is no owner to assign, so nothing is spawned.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Every face other than UP fails, so in the spawning code below the face == UP test always
        // holds and the 0.08 height lift is always applied.
        if (context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }
        // The entity is built only on the server-level side; on other sides the method goes
        // straight to the final result.
        if (level instanceof ServerLevel serverLevel) {
            FP1Entity drone = ModEntities.FP_1.get().m_20615_(serverLevel);
            if (drone == null) {
                return InteractionResult.FAIL;
            }
            Vec3 click = context.m_43720_();
            Direction face = context.m_43719_();
            drone.m_6034_(click.f_82479_ + face.m_122429_() * 0.55D,
                    click.f_82480_ + (face == Direction.UP ? 0.08D : 0.0D),
                    click.f_82481_ + face.m_122431_() * 0.55D);
            drone.m_146922_(player.m_146908_());
            drone.m_146926_(0.0F);
            drone.setRollDegrees(0.0F);
            drone.m_20256_(Vec3.f_82478_);
            drone.setOwnerUUID(player.m_20148_());
            // Frame stack and fuel are set before m_7967_, so the drone starts with the item's
            // stored fuel (1.0 if none was stored).
            drone.setFrameStack(context.m_43722_());
            drone.setFuelFraction(FP1Data.fuelFraction(context.m_43722_()));
            // If adding the entity fails, the method returns FAIL before the item is shrunk, so
            // nothing is consumed.
            if (!serverLevel.m_7967_(drone)) {
                return InteractionResult.FAIL;
            }
            if (!player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
            player.m_5661_(Component.m_237115_("message.mhwarfare.fp_1.deployed")
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The hint is sent only when f_46443_ is false, and the held stack is handed back without
        // being modified.
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.fp_1.launcher_required")
                    .m_130940_(ChatFormatting.YELLOW), true);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp_1.role").m_130940_(ChatFormatting.AQUA));
        // Fuel is shown as a rounded percentage, e.g. 0.456 becomes 46.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.fp_1.fuel",
                Math.round(FP1Data.fuelFraction(stack) * 100.0D)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp_1.engine").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp_1.v_tail").m_130940_(ChatFormatting.GRAY));
        // hasLaunchBooster runs twice, once for the key and once for the colour, and each call
        // decodes the nested booster tag.
        tooltip.add(Component.m_237115_(FP1Data.hasLaunchBooster(stack)
                        ? "tooltip.mhwarfare.fp_1.booster_installed"
                        : "tooltip.mhwarfare.fp_1.booster_missing")
                .m_130940_(FP1Data.hasLaunchBooster(stack) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp_1.open_assembly").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp_1.launcher_support").m_130940_(ChatFormatting.YELLOW));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
