/*
 * Runs the server side of weapon handling presentation: it starts and cancels inspection
 * animations and sends handling events to the acting player and to those tracking them. An
 * inspection lasts 60 ticks and is kept per player in INSPECTIONS. inspect creates the entry. At
 * the end phase of each player tick, the entry is dropped when it has expired, or cancelled when
 * its conditions fail. emit with any other kind drops it silently, and cancelInspection plays the
 * end animation and sends CANCEL.
 */
package net.vallavia.mhwarfare.modules.weapons.presentation;

import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import net.vallavia.mhwarfare.modules.weapons.network.WeaponHandlingS2CPacket;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoItem;

@Mod.EventBusSubscriber(modid = "mhwarfare")
public final class WeaponHandling {
    public enum Kind {
        FIRE,
        RELOAD,
        EJECT,
        SELECTOR,
        DRY,
        INSPECT,
        CANCEL
    }

    /**
     * end is the game time at which the inspection counts as finished.
     */
    private record Inspection(ItemStack stack, InteractionHand hand, long end) {
    }

    /**
     * Weak keys mean the map does not keep a player object alive on its own. At most one
     * inspection exists per player.
     */
    private static final WeakHashMap<ServerPlayer, Inspection> INSPECTIONS = new WeakHashMap<>();

    private WeaponHandling() {
    }

    private static boolean open(ItemStack stack) {
        // A Makarov whose slide is locked selects the open variants of the inspect animations.
        return stack.m_41720_() instanceof MakarovPMItem && MakarovPMState.isSlideLocked(stack);
    }

    /**
     * Drops a finished inspection, or cancels it when the player dies, starts
     * using an item, or no longer holds the inspected stack in that hand.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        Inspection active = INSPECTIONS.get(player);
        if (active == null)
            return;
        // The held-stack test is by reference, so switching to a different stack of the same item
        // still cancels the inspection.
        if (!player.m_6084_() || player.m_21120_(active.hand) != active.stack ||
                player.m_6117_()) {
            cancelInspection(player, active.stack);
            return;
        }
        // For example, an inspection started at game time 1000 ends at 1060. It is dropped on the
        // first end-phase tick at or after 1060, and no CANCEL is sent.
        if (active.end <= player.m_9236_().m_46467_())
            INSPECTIONS.remove(player);
    }

    public static boolean supports(ItemStack stack) {
        return stack.m_41720_() instanceof InfantryWeaponItem || stack.m_41720_() instanceof StingerLauncherItem;
    }

    public static String controller(ItemStack stack) {
        if (stack.m_41720_() instanceof StingerLauncherItem)
            return "stinger_presentation";
        // Any supported item that is neither a Stinger launcher nor an AK74 falls through to the
        // Makarov controller.
        return stack.m_41720_() instanceof AK74Item ? "ak_74m_presentation" : "makarov_pm_presentation";
    }

    public static void inspect(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!supports(stack) || !(stack.m_41720_() instanceof GeoItem geo))
            return;
        // Inspection is refused while any of these three player checks holds.
        if (player.m_5833_() || player.m_6117_() ||
                player.m_36335_().m_41519_(stack.m_41720_()))
            return;
        Inspection active = INSPECTIONS.get(player);
        long now = player.m_9236_().m_46467_();
        // A running inspection blocks a new one, while an expired entry that has not yet been
        // dropped is simply replaced.
        if (active != null && active.end > now)
            return;
        INSPECTIONS.put(player, new Inspection(stack, hand, now + 60L));
        geo.triggerAnim(player, WeaponAnimationIdentity.prepare(player, stack),
                controller(stack), open(stack) ? "inspect_open" : "inspect");
        // oldRounds is -1 because an inspection carries no round count.
        emit(player, stack, Kind.INSPECT, 60, -1);
    }

    public static void cancelInspection(ServerPlayer player, ItemStack stack) {
        // The entry is removed before the checks, so even a mismatched or expired entry is
        // cleared. Only a live inspection of this exact stack goes on to send CANCEL.
        Inspection active = INSPECTIONS.remove(player);
        if (active == null || active.stack != stack ||
                active.end <= player.m_9236_().m_46467_())
            return;
        // The end animation only plays while the stack is still in the player's inventory.
        if (stack.m_41720_() instanceof GeoItem geo &&
                WeaponAnimationIdentity.owns(player, stack))
            geo.triggerAnim(player, WeaponAnimationIdentity.prepare(player, stack),
                    controller(stack), open(stack) ? "inspect_end_open" : "inspect_end");
        broadcast(player, stack, active.hand, Kind.CANCEL, 1, -1);
    }

    /**
     * Sends a handling event for a held stack to the player and everyone
     * tracking them. Any kind other than INSPECT ends a running inspection.
     */
    public static void emit(ServerPlayer player, ItemStack stack, Kind kind, int ticks, int oldRounds) {
        if (kind != Kind.INSPECT)
            INSPECTIONS.remove(player);
        // A stack that is not the main-hand item is assumed to be in the off hand. The check below
        // returns without sending when the stack is in neither hand.
        InteractionHand hand = player.m_21205_() == stack
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        if (player.m_21120_(hand) != stack)
            return;
        broadcast(player, stack, hand, kind, ticks, oldRounds);
    }

    private static void broadcast(ServerPlayer player, ItemStack stack, InteractionHand hand,
            Kind kind, int ticks, int oldRounds) {
        WeaponHandlingS2CPacket packet = new WeaponHandlingS2CPacket(player.m_19879_(), player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(), hand,
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()), kind, ticks, oldRounds);
        // The packet goes to the players tracking this one and, separately, to the player.
        ModNetworking.sendToTracking(player, packet);
        ModNetworking.sendToPlayer(player, packet);
    }
}
