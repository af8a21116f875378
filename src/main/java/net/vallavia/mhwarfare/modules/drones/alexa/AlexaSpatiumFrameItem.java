/*
 * Deploys an Alexa Spatium when its frame is used on a JetInterceptorCatapultBlock on a server
 * level whose launcher has no aircraft loaded. It creates the entity, records frame and owner,
 * mounts it facing the block's FACING value, adds it to the level and binds it through
 * JetInterceptorCatapultSupport; only after all of that succeeds is a frame taken from the stack.
 * The tooltip adds two fixed lines.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.block.JetInterceptorCatapultBlock;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultSupport;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Mounts an Alexa Spatium interceptor on a clicked jet interceptor catapult and binds it to the
 * launcher. It cannot be deployed any other way.
 */
public final class AlexaSpatiumFrameItem extends Item {
    public AlexaSpatiumFrameItem(Properties properties) {
        super(properties);
    }

    /**
     * Any block other than the catapult, or a use with no player, passes so other handlers can
     * act.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        BlockPos launcherPos = context.m_8083_();
        BlockState launcherState = level.m_8055_(launcherPos);
        if (player == null || !(launcherState.m_60734_() instanceof JetInterceptorCatapultBlock)) {
            return InteractionResult.PASS;
        }
        // A non-server level reports SUCCESS without spawning; the aircraft is created only in the
        // server branch.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        // One aircraft per catapult: an occupied launcher just reports its status.
        if (JetInterceptorCatapultSupport.findLoadedAircraft(serverLevel, launcherPos) != null) {
            JetInterceptorCatapultSupport.reportStatus(serverLevel, launcherPos, player);
            return InteractionResult.FAIL;
        }
        AlexaSpatiumEntity aircraft = ModEntities.ALEXA_SPATIUM.get().m_20615_(serverLevel);
        if (aircraft == null) {
            return InteractionResult.FAIL;
        }
        // The stack is handed to the aircraft before its count is reduced, and any failure below
        // returns before that reduction, so no frame is spent on a failed mount.
        ItemStack frameStack = context.m_43722_();
        aircraft.setFrameStack(frameStack);
        aircraft.setOwnerUUID(player.m_20148_());
        // Mounting places and aligns the aircraft on the carriage before it enters the level.
        aircraft.mountToJetCatapult(launcherPos, launcherState.m_61143_(JetInterceptorCatapultBlock.FACING));
        if (!serverLevel.m_7967_(aircraft)) {
            return InteractionResult.FAIL;
        }
        // When binding fails, m_146870_ is called on the aircraft that was just added, and the
        // stack is left as it was.
        if (!JetInterceptorCatapultSupport.bindMountedAircraft(serverLevel, launcherPos, aircraft)) {
            aircraft.m_146870_();
            return InteractionResult.FAIL;
        }
        // The frame is consumed only when the player's f_35937_ ability flag is not set.
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        player.m_5661_(Component.m_237115_("message.mhwarfare.jet_interceptor_catapult.mounted")
                .m_130940_(ChatFormatting.GREEN), true);
        return InteractionResult.CONSUME;
    }

    /**
     * The role and catapult-only lines come before whatever the base item adds.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.alexa_spatium.role").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.alexa_spatium.catapult_only").m_130940_(ChatFormatting.GOLD));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
