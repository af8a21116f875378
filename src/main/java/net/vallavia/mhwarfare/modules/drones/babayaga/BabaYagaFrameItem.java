/*
 * Turns a frame item into a live drone when it is used on a block, and describes the frame in its
 * tooltip. On use, the held stack first goes through
 * SimplifiedDroneAssemblyDefaults.ensureBabaYagaInternal, and then BabaYagaLoadout.canHover and
 * BabaYagaDamageSystem.isFrameFlightworthy decide whether deployment may go ahead. Only in a
 * ServerLevel is a BabaYagaEntity created, placed next to the clicked face, given the frame stack
 * and the player's UUID as owner, set disarmed and added to the level. The player then gets a
 * status message and a chat line with the drone's UUID, which copies to the clipboard on click.
 * The tooltip reads every value from a preview stack.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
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

public final class BabaYagaFrameItem extends Item {

    public BabaYagaFrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack frame = context.m_43722_();
        // Runs before the null-player check, so the held stack goes through ensureBabaYagaInternal
        // even when the context has no player.
        SimplifiedDroneAssemblyDefaults.ensureBabaYagaInternal(frame);

        if (player == null) {
            return InteractionResult.PASS;
        }

        // Both checks must pass. A frame that can hover but fails isFrameFlightworthy, or the
        // reverse, is refused with the incomplete message.
        if (!BabaYagaLoadout.canHover(frame) || !BabaYagaDamageSystem.isFrameFlightworthy(frame)) {
            // The message is sent only when the level's f_46443_ flag is false, and the return
            // value is derived from the same flag.
            if (!level.f_46443_) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.baba_yaga.incomplete")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
            }

            return InteractionResult.m_19078_(level.f_46443_);
        }

        // Past the checks, a level that is not a ServerLevel returns without spawning anything.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        BabaYagaEntity drone = ModEntities.BABA_YAGA.get().m_20615_(serverLevel);
        // If m_20615_ gives null, FAIL is returned and m_41774_ is never applied to the frame
        // stack.
        if (drone == null) {
            return InteractionResult.FAIL;
        }

        Vec3 click = context.m_43720_();
        Direction face = context.m_43719_();

        // The drone is placed 0.55 blocks out from the clicked point along the face's per-axis
        // values. For a face whose values are (0, 1, 0), it appears 0.55 above the click point.
        drone.m_6034_(
                click.f_82479_ + face.m_122429_() * 0.55D,
                click.f_82480_ + face.m_122430_() * 0.55D,
                click.f_82481_ + face.m_122431_() * 0.55D
        );
        // The drone takes the player's m_146908_ value through m_146922_, while m_146926_ and the
        // visual attitude are set to zero.
        drone.m_146922_(player.m_146908_());
        drone.m_146926_(0.0F);

        drone.setVisualAttitude(0.0F, 0.0F);
        drone.setFrameStack(frame);
        // The placing player becomes the owner, and the drone starts disarmed.
        drone.setOwnerUUID(player.m_20148_());
        drone.setArmed(false);

        serverLevel.m_7967_(drone);

        player.m_5661_(
                Component.m_237115_(
                                "message.mhwarfare.baba_yaga.deployed"
                        )
                        .m_130940_(net.minecraft.ChatFormatting.GREEN),
                true
        );

        // This second message carries the clickable UUID built by copyableUuid.
        player.m_5661_(
                Component.m_237110_(
                                "message.mhwarfare.baba_yaga.deployed_uuid",
                                copyableUuid(drone)
                        )
                        .m_130940_(net.minecraft.ChatFormatting.GREEN),
                false
        );

        // The frame stack gets m_41774_(1) only when the f_35937_ flag of the player's m_150110_
        // is false.
        if (!player.m_150110_().f_35937_) {
            frame.m_41774_(1);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Builds the UUID text with a click event that copies the same UUID string to the clipboard,
     * and a hover hint taken from the copy_uuid translation key.
     */
    private static Component copyableUuid(BabaYagaEntity drone) {
        String uuid = drone.m_20148_().toString();

        return Component.m_237113_(uuid)
                .m_130938_(style -> style
                        .m_131140_(net.minecraft.ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.COPY_TO_CLIPBOARD,
                                uuid
                        ))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237115_(
                                                "message.mhwarfare.copy_uuid"
                                        )
                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                        ))
                );
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        // Defaults are applied to preview, the m_41777_ result, rather than to the stack passed
        // in, and every value below is read from preview.
        ItemStack preview = stack.m_41777_();
        SimplifiedDroneAssemblyDefaults.ensureBabaYagaInternal(preview);

        tooltip.add(Component.m_237115_("tooltip.mhwarfare.baba_yaga.description")
                .m_130940_(ChatFormatting.GRAY));

        if (BabaYagaData.isStageOnePrototype(preview)) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.baba_yaga.prototype")
                    .m_130940_(ChatFormatting.GOLD));
        }

        // Shows installed parts against the total number of slots; installedCount skips entries
        // that fail slot validation.
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.baba_yaga.installed",
                        BabaYagaData.installedCount(preview),
                        BabaYagaComponentSlot.values().length)
                .m_130940_(ChatFormatting.AQUA));

        // Mass and thrust-to-weight are formatted with Locale.ROOT, so the decimal separator does
        // not depend on the user's locale.
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.baba_yaga.mass",
                        String.format(Locale.ROOT, "%.1f", BabaYagaLoadout.totalMassKilograms(preview)))
                .m_130940_(ChatFormatting.GRAY));

        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.baba_yaga.twr",
                        String.format(Locale.ROOT, "%.2f", BabaYagaLoadout.thrustToWeightRatio(preview)))
                .m_130940_(ChatFormatting.GREEN));

        // The colour bands use strict thresholds on the raw value, while the shown percentage is
        // rounded. So 0.66 shows 66% in yellow, 0.34 shows 34% in red, and 0.67 shows 67% in
        // green.
        double frameCondition = BabaYagaDamageSystem.frameOverallCondition(preview);
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.baba_yaga.condition",
                        Math.round(frameCondition * 100.0D))
                .m_130940_(frameCondition > 0.66D
                        ? ChatFormatting.GREEN
                        : frameCondition > 0.34D ? ChatFormatting.YELLOW : ChatFormatting.RED));

        tooltip.add(Component.m_237115_("tooltip.mhwarfare.baba_yaga.sensors")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));

        tooltip.add(Component.m_237115_("tooltip.mhwarfare.baba_yaga.assembly")
                .m_130940_(ChatFormatting.AQUA));

        tooltip.add(Component.m_237115_("tooltip.mhwarfare.baba_yaga.deploy")
                .m_130940_(ChatFormatting.YELLOW));

        super.m_7373_(stack, level, tooltip, flag);
    }
}
