/*
 * Picks which remote controller a player should use for a given drone, or returns null if the
 * player carries none.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class DroneControllerAllocator {
    private DroneControllerAllocator() {
    }

    /**
     * Search order: a controller bound to targetDroneUuid in f_35974_, then in f_35976_; then any
     * unbound controller in f_35974_, then in f_35976_; then the main-hand controller, then the
     * off-hand one, even if that one is bound to another drone. The first match wins, so a bound
     * match always beats an unbound one.
     */
    @Nullable
    public static ItemStack select(ServerPlayer player, UUID targetDroneUuid) {
        if (player == null || targetDroneUuid == null) return null;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isController(stack) && targetDroneUuid.equals(RemoteControllerItem.getBoundDroneUUID(stack))) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isController(stack) && targetDroneUuid.equals(RemoteControllerItem.getBoundDroneUUID(stack))) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isController(stack) && !RemoteControllerItem.isBound(stack)) return stack;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isController(stack) && !RemoteControllerItem.isBound(stack)) return stack;
        }
        ItemStack mainHand = player.m_21120_(InteractionHand.MAIN_HAND);
        if (isController(mainHand)) return mainHand;
        ItemStack offHand = player.m_21120_(InteractionHand.OFF_HAND);
        return isController(offHand) ? offHand : null;
    }

    /**
     * This check is null-safe, and only the item type decides the result, not binding.
     */
    private static boolean isController(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof RemoteControllerItem;
    }
}
