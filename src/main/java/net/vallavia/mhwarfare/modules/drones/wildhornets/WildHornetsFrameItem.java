/*
 * A drone frame item that spawns a drone entity when used on a block and shows its assembly state
 * in the tooltip. Using it first passes the stack to
 * SimplifiedDroneAssemblyDefaults.ensureWildHornetsInternal and refuses frames that are not
 * flight-ready with an action-bar message. On the server it then spawns the entity just off the
 * clicked face and gives it the frame stack, the owner, a disarmed state and zero control inputs.
 * Finally it reports the drone's UUID as text that can be copied. The tooltip runs the same
 * defaults call on a copy, so showing it does not change the held stack.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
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

public class WildHornetsFrameItem extends Item {

    /**
     * Fixed when the item is built; it supplies the mass and the translation-key id shown in the
     * tooltip.
     */
    private final WildHornetsFrameMaterial material;

    public WildHornetsFrameItem(WildHornetsFrameMaterial material, Properties properties) {
        super(properties);
        this.material = material;
    }

    public WildHornetsFrameMaterial getMaterial() {
        return material;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack frameStack = context.m_43722_();
        // This runs before the player check, so it is applied even when there is no player.
        SimplifiedDroneAssemblyDefaults.ensureWildHornetsInternal(frameStack);

        if (player == null) {
            return InteractionResult.PASS;
        }

        if (!WildHornetsData.isFlightReady(frameStack)) {
            // The message is sent from the server only; sidedSuccess returns SUCCESS on the client
            // and CONSUME on the server, so the use still counts as handled.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.wild_hornets.incomplete_deploy")
                        .m_130940_(ChatFormatting.RED), true);
            }

            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (level instanceof ServerLevel serverLevel) {
            WildHornetsEntity drone = createDrone(serverLevel);

            // FAIL is returned if the entity type yields no entity.
            if (drone == null) {
                return InteractionResult.FAIL;
            }

            Vec3 click = context.m_43720_();
            Direction face = context.m_43719_();

            // Spawn slightly off the clicked face
            drone.m_6034_(
                    click.f_82479_ + face.m_122429_() * 0.12D,
                    click.f_82480_ + face.m_122430_() * 0.12D,
                    click.f_82481_ + face.m_122431_() * 0.12D
            );
            // The drone takes the player's yaw but starts with zero pitch and zero roll.
            drone.m_146922_(player.m_146908_());
            drone.m_146926_(0.0F);
            drone.setRollDegrees(0.0F);

            drone.setFrameStack(frameStack);
            drone.setOwnerUUID(player.m_20148_());
            drone.setArmed(false);
            drone.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);

            // The entity is added only after its position, owner and controls are set, so it
            // enters the world already configured.
            serverLevel.m_7967_(drone);

            player.m_5661_(Component.m_237115_("message.mhwarfare.wild_hornets.deployed")
                    .m_130940_(ChatFormatting.GREEN), true);
            // The UUID line goes to chat instead of the action bar, so its click and hover events
            // can be used.
            player.m_5661_(Component.m_237110_("message.mhwarfare.wild_hornets.deployed_uuid",
                            copyableUuid(drone))
                    .m_130940_(ChatFormatting.GREEN), false);

            // Players with instant building keep the frame; everyone else loses one from the
            // stack.
            if (!player.m_150110_().f_35937_) {
                frameStack.m_41774_(1);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Protected so subclasses can supply another entity; a null result makes the use fail.
     */
    protected WildHornetsEntity createDrone(ServerLevel level) {
        return ModEntities.WILD_HORNETS.get().m_20615_(level);
    }

    /**
     * The UUID is shown in aqua and underlined; clicking copies it to the clipboard, and hovering
     * shows a yellow hint.
     */
    private static Component copyableUuid(WildHornetsEntity drone) {
        String uuid = drone.m_20148_().toString();

        return Component.m_237113_(uuid)
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, uuid))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237115_("message.mhwarfare.copy_uuid")
                                        .m_130940_(ChatFormatting.YELLOW)
                        )));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Works on a copy so that the defaults call and any warhead migration leave the displayed
        // stack unchanged.
        ItemStack preview = stack.m_41777_();
        SimplifiedDroneAssemblyDefaults.ensureWildHornetsInternal(preview);

        // The key ends with the material id, for example ...frame_material.carbon.
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.frame_material." + material.id())
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.wild_hornets.frame_mass", Math.round(material.massGrams()))
                .m_130940_(ChatFormatting.GRAY));
        // The total shown counts slots only, so the night-vision upgrade can push the first number
        // past it.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.wild_hornets.installed",
                        WildHornetsData.getInstalledCount(preview),
                        WildHornetsComponentSlot.values().length)
                .m_130940_(ChatFormatting.GRAY));

        // Mission readiness is checked first because it requires flight readiness.
        if (WildHornetsData.isMissionReady(preview)) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.mission_ready")
                    .m_130940_(ChatFormatting.GREEN));
        } else if (WildHornetsData.isFlightReady(preview)) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.flight_ready")
                    .m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.incomplete")
                    .m_130940_(ChatFormatting.RED));
        }

        tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.open_assembly")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.deploy")
                .m_130940_(ChatFormatting.YELLOW));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
