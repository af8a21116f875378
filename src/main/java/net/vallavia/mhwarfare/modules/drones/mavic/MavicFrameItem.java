/*
 * Deploys a drone entity when the frame is used on a block, and shows its build state in the
 * tooltip. Using it checks through MavicData and MavicLoadout that every required part is fitted
 * and that there is enough thrust for the weight. If both hold, the server spawns the drone just
 * off the clicked face, gives it the frame stack and owner, and uses up the frame. The tooltip
 * runs the same checks on a copy of the stack.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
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

public class MavicFrameItem extends Item {
    public MavicFrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack frame = context.m_43722_();
        // Called on the held stack itself, before the player check and the readiness tests, so
        // whatever it sets up is in place for them.
        SimplifiedDroneAssemblyDefaults.ensureMavicInternal(frame);
        if (player == null) return InteractionResult.PASS;

        // A missing part takes priority over low thrust: the message names insufficient thrust
        // only when every required part is present. The message goes to the action bar on the
        // server only, and the returned result matches the success path, so the click is not
        // passed on.
        if (!MavicData.isFlightReady(frame) || !MavicLoadout.canLift(frame)) {
            if (!level.f_46443_) {
                Component message = Component.m_237115_(
                        MavicData.isFlightReady(frame)
                                ? "message.mhwarfare.mavic.insufficient_thrust"
                                : "message.mhwarfare.mavic.incomplete_deploy").m_130940_(ChatFormatting.RED);
                player.m_5661_(message, true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (level instanceof ServerLevel serverLevel) {
            MavicEntity drone = ModEntities.MAVIC.get().m_20615_(serverLevel);
            if (drone == null) return InteractionResult.FAIL;

            // The drone spawns 0.18 blocks out along the clicked face's normal, so a click on the
            // top of a block at y 64 places it at y 64.18, outside the block.
            Vec3 click = context.m_43720_();
            Direction face = context.m_43719_();
            drone.m_6034_(
                    click.f_82479_ + face.m_122429_() * 0.18D,
                    click.f_82480_ + face.m_122430_() * 0.18D,
                    click.f_82481_ + face.m_122431_() * 0.18D);
            // The drone faces the player's heading with zero pitch and a level visual attitude,
            // and it starts disarmed.
            drone.m_146922_(player.m_146908_());
            drone.m_146926_(0.0F);
            drone.setVisualAttitude(0.0F, 0.0F);
            drone.setFrameStack(frame);
            drone.setOwnerUUID(player.m_20148_());
            drone.setArmed(false);
            serverLevel.m_7967_(drone);

            player.m_5661_(Component.m_237115_("message.mhwarfare.mavic.deployed")
                    .m_130940_(ChatFormatting.GREEN), true);
            // A second message, sent to chat rather than the action bar, carries the drone's UUID
            // in clickable form.
            player.m_5661_(Component.m_237110_("message.mhwarfare.mavic.deployed_uuid", copyableUuid(drone))
                    .m_130940_(ChatFormatting.GREEN), false);
            // The frame is handed to the drone before its count drops; players with instant
            // building keep the item.
            if (!player.m_150110_().f_35937_) frame.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Shows the UUID in aqua, underlined; clicking it copies the UUID to the clipboard, and
     * hovering shows a hint.
     */
    private static Component copyableUuid(MavicEntity drone) {
        String uuid = drone.m_20148_().toString();
        return Component.m_237113_(uuid).m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, uuid))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_("message.mhwarfare.copy_uuid").m_130940_(ChatFormatting.YELLOW))));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Works on a copy, so the setup call and the migration done by the reads do not change the
        // stack being displayed.
        ItemStack preview = stack.m_41777_();
        SimplifiedDroneAssemblyDefaults.ensureMavicInternal(preview);
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mavic.installed",
                MavicData.installedCount(preview), MavicComponentSlot.values().length)
                .m_130940_(ChatFormatting.GRAY));
        // There are three states: able to lift, all required parts fitted but too little thrust,
        // or parts missing; only the first is shown in green.
        tooltip.add(Component.m_237115_(MavicLoadout.canLift(preview)
                ? "tooltip.mhwarfare.mavic.flight_ready"
                : MavicData.isFlightReady(preview)
                        ? "tooltip.mhwarfare.mavic.insufficient_thrust"
                        : "tooltip.mhwarfare.mavic.incomplete")
                .m_130940_(MavicLoadout.canLift(preview) ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.mavic.open_assembly").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.mavic.deploy").m_130940_(ChatFormatting.YELLOW));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
