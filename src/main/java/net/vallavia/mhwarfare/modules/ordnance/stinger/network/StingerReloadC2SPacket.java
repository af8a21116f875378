/*
 * Carries a client's request to reload the Stinger in a given hand and applies it on the server. A
 * reload needs a held launcher with a SPENT tube. Outside creative-style instant building, it also
 * takes one Stinger missile item from the inventory. On success it cancels any inspection, marks
 * the tube READY and clears the target lock. It then plays the reload animation and handling cue,
 * sets an 18-tick cooldown and tells the player on the action bar.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.network;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerTubeState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetLockManager;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAnimationIdentity;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record StingerReloadC2SPacket(InteractionHand hand) {
    public static void encode(StingerReloadC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand == null ? InteractionHand.MAIN_HAND : packet.hand);
    }

    public static StingerReloadC2SPacket decode(FriendlyByteBuf buffer) {
        return new StingerReloadC2SPacket(buffer.m_130066_(InteractionHand.class));
    }

    public static void handle(StingerReloadC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs on the server main thread, since it edits the player's inventory and items.
        context.enqueueWork(() -> reload(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void reload(StingerReloadC2SPacket packet, ServerPlayer player) {
        if (player == null || player.m_213877_() || !player.m_6084_()) {
            return;
        }
        InteractionHand hand = packet.hand == null ? InteractionHand.MAIN_HAND : packet.hand;
        ItemStack launcher = player.m_21120_(hand);
        // Reloading is only possible from SPENT, so a READY tube cannot be loaded twice.
        if (!(launcher.m_41720_() instanceof StingerLauncherItem) || StingerLauncherItem.getTubeState(launcher) != StingerTubeState.SPENT) {
            return;
        }
        // Players with instant-build abilities skip ammunition; everyone else must have a missile
        // taken, or gets a no-ammo notice and nothing changes.
        if (!player.m_150110_().f_35937_ && !consumeMissile(player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.stinger.no_ammo"), true);
            return;
        }
        WeaponHandling.cancelInspection(player, launcher);
        player.m_5810_();
        StingerLauncherItem.setTubeState(launcher, StingerTubeState.READY);
        StingerTargetLockManager.clearAfterReload(player);
        // The animation is triggered only in a server level, while the handling cue and cooldown
        // below always apply.
        if (player.m_9236_() instanceof ServerLevel level) {
            long animationId = WeaponAnimationIdentity.prepare(player, launcher);
            ((StingerLauncherItem) launcher.m_41720_()).triggerAnim(
                    player, animationId, "stinger_presentation", "reload");
        }
        // The 18 passed here matches the 18-tick cooldown on the next line.
        WeaponHandling.emit(player, launcher, WeaponHandling.Kind.RELOAD, 18, -1);
        player.m_36335_().m_41524_(launcher.m_41720_(), 18);
        player.m_5661_(Component.m_237115_("message.mhwarfare.stinger.reloaded"), true);
    }

    /**
     * Scans inventory slots in index order and takes one missile from the first non-empty matching
     * stack. It marks the inventory changed and returns false if no slot holds one.
     */
    private static boolean consumeMissile(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(OrdnanceItems.STINGER_MISSILE.get()) && !stack.m_41619_()) {
                stack.m_41774_(1);
                player.m_150109_().m_6596_();
                return true;
            }
        }
        return false;
    }
}
