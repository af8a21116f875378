/*
 * Turns a SYCH-1 frame stack into a live Sych1Entity, either set down on a clicked block through
 * m_6225_ or thrown from the player's hand through m_7203_. Both paths first run
 * SimplifiedDroneAssemblyDefaults.ensureSych1 and then DroneData.isComplete on the stack. Each
 * builds the entity only on a ServerLevel, gives it the stack, the player's UUID and a state, and
 * lets Sych1FlightPhysics prepare it. It then spawns the entity, posts a chat line with a
 * click-to-copy UUID and calls consumeFrame. m_7373_ builds the tooltip from the same data, power
 * and damage helpers, so it shows the checks that gate each path.
 */
package net.vallavia.mhwarfare.modules.drones.item;

import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.data.DroneBatteryData;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * SYCH-1 frame/item counterpart.
 *
 * Used on a block, a complete frame deploys the drone on the ground; used
 * in the air, it hand-launches the drone if the battery allows it.
 */
public class DroneFrameItem extends Item {

    public DroneFrameItem(Properties properties) {
        super(properties);
    }

    /**
     * Ground deploy path. A null player returns PASS before the stack is touched, and an
     * incomplete frame only gets a message. Everything that creates or consumes happens inside the
     * ServerLevel branch; any other level falls through to the final return without side effects.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();

        if (player == null) {
            return InteractionResult.PASS;
        }

        // Runs before the completeness check so DroneData.isComplete reads the stack after
        // ensureSych1 has acted on it; m_7203_ keeps the same order.
        SimplifiedDroneAssemblyDefaults.ensureSych1(stack);

        if (!DroneData.isComplete(stack)) {
            showIncompleteMessage(player, level);
            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (level instanceof ServerLevel serverLevel) {
            Sych1Entity drone = ModEntities.SYCH_1.get().m_20615_(serverLevel);

            // If entity creation yields null, the method fails before anything is spawned,
            // messaged or consumed.
            if (drone == null) {
                return InteractionResult.FAIL;
            }

            Vec3 clickLocation = context.m_43720_();
            Direction face = context.m_43719_();

            // Moves the spawn point 0.05 off the clicked point along the face's per-axis values.
            // If the face gives (0, 1, 0), a click at y = 64.0 spawns the drone at y = 64.05 with
            // x and z unchanged.
            double spawnX = clickLocation.f_82479_ + face.m_122429_() * 0.05D;
            double spawnY = clickLocation.f_82480_ + face.m_122430_() * 0.05D;
            double spawnZ = clickLocation.f_82481_ + face.m_122431_() * 0.05D;

            drone.m_6034_(spawnX, spawnY, spawnZ);
            drone.m_146922_(player.m_146908_());
            drone.m_146926_(0.0F);
            drone.setFrameStack(stack);
            // The drone is still deployed, and the frame still consumed, when the frame is not
            // flightworthy; it only starts as DISABLED instead of READY.
            drone.setDroneState(DroneDamageSystem.isFrameFlightworthy(stack)
                    ? Sych1State.READY
                    : Sych1State.DISABLED);
            drone.setOwnerUUID(player.m_20148_());
            drone.setGearRetracted(false);
            // Ground-idle setup runs after position, rotation, state, owner and gear are set, and
            // before the entity is added to the level by m_7967_.
            Sych1FlightPhysics.prepareGroundIdle(drone);

            serverLevel.m_7967_(drone);

            // Built from the drone's own UUID, so the chat line names the entity that was just
            // added.
            Component copyableUuid = createCopyableUuidComponent(drone.m_20148_());

            player.m_5661_(
                    Component.m_237110_("message.mhwarfare.drone_deployed", copyableUuid)
                            .m_130940_(ChatFormatting.GREEN),
                    false
            );

            // Runs only after the drone has been spawned and announced; the earlier returns leave
            // the stack as it was.
            consumeFrame(player, stack);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Hand-launch path. After the completeness check it adds a battery gate through
     * DronePowerSystem.canHandLaunch. Both refusals return the stack unchanged and set no
     * cooldown.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        SimplifiedDroneAssemblyDefaults.ensureSych1(stack);

        if (!DroneData.isComplete(stack)) {
            showIncompleteMessage(player, level);
            return InteractionResultHolder.m_19100_(stack);
        }

        if (!DronePowerSystem.canHandLaunch(stack)) {
            if (!level.f_46443_) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.battery_cannot_hand_launch")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
            }
            return InteractionResultHolder.m_19100_(stack);
        }

        if (level instanceof ServerLevel serverLevel) {
            Sych1Entity drone = ModEntities.SYCH_1.get().m_20615_(serverLevel);

            if (drone == null) {
                return InteractionResultHolder.m_19100_(stack);
            }

            Vec3 look = player.m_20154_().m_82541_();
            // The spawn point starts from the player's m_146892_ position, moves 1.2 along look
            // and then 0.35 down, so the drone appears ahead of and a little below that point.
            Vec3 spawn = player.m_146892_().m_82549_(look.m_82490_(1.2D)).m_82520_(0.0D, -0.35D, 0.0D);

            drone.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            drone.m_146922_(player.m_146908_());
            // Pitch is the player's pitch passed through Mth.m_14036_ with bounds -25 and 20, so a
            // player looking at 90 gives the drone 20.
            drone.m_146926_(Mth.m_14036_(player.m_146909_(), -25.0F, 20.0F));
            drone.setDroneState(Sych1State.HAND_LAUNCHING);
            drone.setFrameStack(stack);
            drone.setOwnerUUID(player.m_20148_());
            Sych1FlightPhysics.prepareHandLaunch(drone);

            // Initial velocity is 0.72 times look plus 0.12 upward; for look = (1, 0, 0) this is
            // (0.72, 0.12, 0).
            Vec3 handLaunchVelocity = look.m_82490_(0.72D).m_82520_(0.0D, 0.12D, 0.0D);
            drone.m_20256_(handLaunchVelocity);

            serverLevel.m_7967_(drone);

            Component copyableUuid = createCopyableUuidComponent(drone.m_20148_());

            player.m_5661_(
                    Component.m_237110_("message.mhwarfare.hand_launch_started", copyableUuid)
                            .m_130940_(ChatFormatting.GREEN),
                    false
            );

            consumeFrame(player, stack);
        }

        // The cooldown of 15 sits outside the server branch, so it is applied on both sides. It is
        // skipped for calls stopped by the completeness or battery checks or by the null-entity
        // return.
        player.m_36335_().m_41524_(this, 15);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Builds an aqua chat fragment showing the UUID text. Clicking it copies that same string to
     * the clipboard, and hovering shows the translated copy_uuid hint in yellow.
     */
    private static Component createCopyableUuidComponent(UUID droneUuid) {
        String uuidString = droneUuid.toString();

        MutableComponent component = Component.m_237113_(uuidString)
                .m_130938_((style) -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, uuidString))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237115_("message.mhwarfare.copy_uuid")
                                        .m_130940_(ChatFormatting.YELLOW)
                        ))
                );

        return component;
    }

    /**
     * Sends the red incomplete-frame notice only when level.f_46443_ is false. It passes true to
     * m_5661_ like the battery notice, while the deploy and launch messages pass false.
     */
    private static void showIncompleteMessage(Player player, Level level) {
        if (!level.f_46443_) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.incomplete_drone")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
        }
    }

    /**
     * Calls m_41774_(1) on the stack unless the player's m_150110_ has f_35937_ set, in which case
     * the stack is left as is.
     */
    private static void consumeFrame(Player player, ItemStack stack) {
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
    }

    /**
     * Lines are appended in a fixed order: description, installed/required count, relay status,
     * battery charge (only when a BATTERY is installed), condition and the assembly hint. The
     * deploy and hand-launch hints follow only for a complete frame.
     */
    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.sych_1_frame")
                .m_130940_(ChatFormatting.GRAY));

        int installed = DroneData.getInstalledRequiredComponentCount(stack);
        int required = DroneData.getRequiredComponentCount();

        tooltip.add(Component.m_237110_("tooltip.mhwarfare.installed_components", installed, required)
                .m_130940_(DroneData.isComplete(stack) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        tooltip.add(Component.m_237115_(
                DroneData.hasComponent(stack, DroneComponentType.RELAY_MODULE)
                        ? "tooltip.mhwarfare.relay_installed"
                        : "tooltip.mhwarfare.relay_not_installed"
        ).m_130940_(DroneData.hasComponent(stack, DroneComponentType.RELAY_MODULE)
                ? ChatFormatting.AQUA
                : ChatFormatting.DARK_GRAY));

        // Charge colour: above 15 is green, 6 to 15 is yellow, and 5 or below is red, so 15 shows
        // yellow and 5 shows red.
        if (DroneData.hasComponent(stack, DroneComponentType.BATTERY)) {
            int chargePercent = DroneBatteryData.getFrameChargePercent(stack);
            tooltip.add(Component.m_237110_("tooltip.mhwarfare.battery_charge", chargePercent)
                    .m_130940_(chargePercent > 15
                            ? ChatFormatting.GREEN
                            : chargePercent > 5 ? ChatFormatting.YELLOW : ChatFormatting.RED));
        }

        // Condition is the overall value times 100, rounded. 0.746 becomes 75 and shows green,
        // 0.744 becomes 74 and shows yellow, and anything under 45 shows red.
        int conditionPercent = (int) Math.round(DroneDamageSystem.getFrameOverallCondition(stack) * 100.0D);
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.condition", conditionPercent)
                .m_130940_(conditionPercent >= 75
                        ? ChatFormatting.GREEN
                        : conditionPercent >= 45 ? ChatFormatting.YELLOW : ChatFormatting.RED));

        tooltip.add(Component.m_237115_("tooltip.mhwarfare.open_assembly")
                .m_130940_(ChatFormatting.AQUA));

        if (DroneData.isComplete(stack)) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.deploy_ground")
                    .m_130940_(ChatFormatting.GREEN));
            // When canHandLaunch is false, the battery refusal message key is reused as the
            // tooltip line, so the tooltip and chat wording match.
            tooltip.add(Component.m_237115_(DronePowerSystem.canHandLaunch(stack)
                    ? "tooltip.mhwarfare.hand_launch"
                    : "message.mhwarfare.battery_cannot_hand_launch")
                    .m_130940_(DronePowerSystem.canHandLaunch(stack)
                            ? ChatFormatting.GREEN
                            : ChatFormatting.RED));
        }

        super.m_7373_(stack, level, tooltip, flag);
    }
}
