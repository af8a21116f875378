/*
 * Spawns a P1 Sun drone entity when this item is used on a block, and fills its tooltip with role,
 * mass, warhead and usage lines read from the stack through P1SunData. On the server, the use
 * handler places the drone beside the clicked face and sets it up before adding it to the level:
 * rotation from the player, zero motion and roll, the frame stack, the player's UUID as owner,
 * motors disarmed, detonation locked and neutral control inputs. It then sends the player two
 * green messages, one of which holds the drone's UUID as text that can be clicked to copy. The
 * client side spawns nothing and only returns the side-dependent result.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class P1SunFrameItem extends Item {
    public P1SunFrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack frameStack = context.m_43722_();

        // Without a player there is no owner UUID to assign and no one to message, so the use is
        // passed on untouched.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // Only a server level spawns the drone; on the client the handler skips this whole block
        // and goes straight to the side-dependent result.
        if (level instanceof ServerLevel serverLevel) {
            P1SunEntity drone = ModEntities.P1_SUN.get().m_20615_(serverLevel);
            if (drone == null) {
                return InteractionResult.FAIL;
            }

            Vec3 click = context.m_43720_();
            Direction face = context.m_43719_();
            // The 0.68 shift is applied only when the face's axis reports m_122479_, and is scaled
            // on x and z by face.m_122429_() and m_122431_(); for example, if m_122429_() returns
            // 1, a click at x 10.5 puts the drone at x 11.18.
            double sideOffset = face.m_122434_().m_122479_() ? 0.68D : 0.0D;
            // UP and all side faces share the same 0.015 lift, and only DOWN differs: a click at y
            // 64.0 on a bottom face places the drone at 62.705.
            double yOffset = face == Direction.UP ? 0.015D : face == Direction.DOWN ? -1.295D : 0.015D;
            drone.m_6034_(
                    click.f_82479_ + face.m_122429_() * sideOffset,
                    click.f_82480_ + yOffset,
                    click.f_82481_ + face.m_122431_() * sideOffset
            );
            drone.m_146922_(player.m_146908_());
            drone.f_19859_ = player.m_146908_();
            drone.m_146926_(-90.0F);
            drone.f_19860_ = -90.0F;
            drone.m_20256_(Vec3.f_82478_);
            drone.setRollDegrees(0.0F);
            drone.setFrameStack(frameStack);
            drone.setOwnerUUID(player.m_20148_());
            drone.setMotorsArmed(false);
            drone.setDetonationLocked(true);
            drone.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
            // The drone is added only after every field above is set, so it enters the level
            // already owned, disarmed, locked and with zero inputs.
            serverLevel.m_7967_(drone);

            player.m_5661_(Component.m_237115_("message.mhwarfare.p1_sun.deployed").m_130940_(ChatFormatting.GREEN), true);
            // The UUID component comes from copyableUuid; the boolean passed here differs from the
            // first message's.
            player.m_5661_(Component.m_237110_("message.mhwarfare.p1_sun.deployed_uuid", copyableUuid(drone)).m_130940_(ChatFormatting.GREEN), false);

            if (!player.m_150110_().f_35937_) {
                frameStack.m_41774_(1);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Builds aqua text from the drone's UUID string; clicking it copies the same string to the
     * clipboard, and hovering shows a yellow translated hint.
     */
    private static Component copyableUuid(P1SunEntity drone) {
        String uuid = drone.m_20148_().toString();
        return Component.m_237113_(uuid)
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, uuid))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237115_("message.mhwarfare.copy_uuid").m_130940_(ChatFormatting.YELLOW))));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // A null tier means no warhead: the empty key is shown in yellow with an empty argument,
        // otherwise the installed key is shown in red with tier().
        P1SunWarheadTier tier = P1SunData.getWarheadTier(stack);
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.p1_sun.role").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.p1_sun.mass",
                Long.valueOf(Math.round(P1SunData.totalMassGrams(stack)))
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(
                tier == null ? "tooltip.mhwarfare.p1_sun.warhead_empty" : "tooltip.mhwarfare.p1_sun.warhead_installed",
                tier == null ? "" : tier.tier()
        ).m_130940_(tier == null ? ChatFormatting.YELLOW : ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.p1_sun.open_assembly").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.p1_sun.deploy").m_130940_(ChatFormatting.YELLOW));
        // The superclass lines are added after this item's own lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
