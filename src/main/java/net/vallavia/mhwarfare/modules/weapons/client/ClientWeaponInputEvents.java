/*
 * Turns client input into weapon action packets for the server. Attack key triggers and left-mouse
 * presses are cancelled when a held weapon supports firing, so vanilla attack handling does not
 * run, and they send FIRE. A mouse press also sets mouseHeld, and the end-of-tick handler then
 * resends FIRE every tick for items that repeat while held. The tick handler also turns the
 * inspect, reload, safety and eject keys into packets, and drops held fire and queued presses when
 * a screen opens, focus is lost, the level changes, or the slot, hand or item changes. sendFire's
 * shared throttle lets a press and the tick repeat in one game tick send only one packet.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponAction;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponActionItem;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryWeaponActionC2SPacket;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Sends sustained fire at most once per game tick. */
@Mod.EventBusSubscriber(
        modid = "mhwarfare",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public final class ClientWeaponInputEvents {
    // Cleared whenever a screen opens or the window loses focus.
    private static boolean mouseHeld;
    /**
     * Snapshot taken on press; sustained fire stops as soon as the selected slot, the firing hand
     * or the held Item differs from it.
     */
    private static int heldSlot;
    private static InteractionHand heldHand;
    private static Item heldItem;
    /**
     * Level seen last tick; a change resets held fire and the fire throttle.
     */
    private static ClientLevel inputLevel;
    /**
     * No real game time equals Long.MIN_VALUE, so the first fire after a reset is not throttled.
     */
    private static long lastFireGameTime = Long.MIN_VALUE;

    private ClientWeaponInputEvents() {
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack triggers are intercepted, and they are cancelled without a swing so the
        // weapon is not used as a melee attack.
        if (!event.isAttack()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        InteractionHand hand = firingHand(minecraft);
        if (hand == null) return;

        event.setCanceled(true);
        event.setSwingHand(false);
        sendFire(minecraft, hand);
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        // A release ends sustained fire whatever is held.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            mouseHeld = false;
            return;
        }
        // Only a fresh press starts holding.
        if (event.getAction() != GLFW.GLFW_PRESS) return;

        Minecraft minecraft = Minecraft.m_91087_();
        InteractionHand hand = firingHand(minecraft);
        if (hand == null) return;

        event.setCanceled(true);
        mouseHeld = true;
        heldSlot = minecraft.f_91074_.m_150109_().f_35977_;
        heldHand = hand;
        heldItem = minecraft.f_91074_.m_21120_(hand).m_41720_();
        sendFire(minecraft, hand);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != inputLevel) {
            inputLevel = minecraft.f_91073_;
            mouseHeld = false;
            lastFireGameTime = Long.MIN_VALUE;
        }

        if (minecraft.f_91074_ == null) {
            mouseHeld = false;
            return;
        }

        // With a screen open or the window unfocused, this stops holding and drains queued key
        // presses so they do not fire actions once the player returns.
        if (minecraft.f_91080_ != null || !minecraft.m_91302_()) {
            mouseHeld = false;
            drain();
            return;
        }

        // Each queued press is consumed in turn. Inspect goes to the first hand, main first, whose
        // stack WeaponHandling supports. Every action key also ends sustained fire.
        while (WeaponKeyMappings.INSPECT.m_90859_()) {
            mouseHeld = false;
            for (InteractionHand hand : InteractionHand.values()) {
                if (WeaponHandling.supports(minecraft.f_91074_.m_21120_(hand))) {
                    ModNetworking.sendToServer(new InfantryWeaponActionC2SPacket(hand, WeaponAction.INSPECT));
                    break;
                }
            }
        }

        while (WeaponKeyMappings.RELOAD.m_90859_()) {
            mouseHeld = false;
            InteractionHand hand = actionHand(minecraft, WeaponAction.RELOAD);
            if (hand != null) {
                ModNetworking.sendToServer(new InfantryWeaponActionC2SPacket(hand, WeaponAction.RELOAD));
            }
        }

        while (WeaponKeyMappings.SAFETY.m_90859_()) {
            mouseHeld = false;
            InteractionHand hand = actionHand(minecraft, WeaponAction.TOGGLE_SAFETY);
            if (hand != null) {
                ModNetworking.sendToServer(new InfantryWeaponActionC2SPacket(hand, WeaponAction.TOGGLE_SAFETY));
            }
        }

        while (WeaponKeyMappings.EJECT_MAGAZINE.m_90859_()) {
            mouseHeld = false;
            InteractionHand hand = actionHand(minecraft, WeaponAction.EJECT_MAGAZINE);
            if (hand != null) {
                ModNetworking.sendToServer(new InfantryWeaponActionC2SPacket(hand, WeaponAction.EJECT_MAGAZINE));
            }
        }

        InteractionHand firingHand = firingHand(minecraft);
        // The null check also ends holding when no hand can fire, and it comes before the item
        // lookup so that lookup never receives a null hand.
        if (minecraft.f_91074_.m_150109_().f_35977_ != heldSlot
                || firingHand != heldHand
                || firingHand == null
                || minecraft.f_91074_.m_21120_(firingHand).m_41720_() != heldItem) {
            mouseHeld = false;
        }

        // Repeats FIRE only for items whose repeatsWhileHeld returns true for the current stack.
        if (mouseHeld
                && minecraft.f_91074_.m_21120_(firingHand).m_41720_() instanceof WeaponActionItem action
                && action.repeatsWhileHeld(minecraft.f_91074_.m_21120_(firingHand))) {
            sendFire(minecraft, firingHand);
        }
    }

    private static void sendFire(Minecraft minecraft, InteractionHand hand) {
        if (minecraft.f_91074_ == null) return;
        long gameTime = minecraft.f_91074_.m_9236_().m_46467_();
        // A second call in the same game tick, such as a press followed by the tick repeat, sends
        // nothing.
        if (lastFireGameTime == gameTime) return;
        lastFireGameTime = gameTime;
        ModNetworking.sendToServer(new InfantryWeaponActionC2SPacket(hand, WeaponAction.FIRE));
    }

    private static InteractionHand firingHand(Minecraft minecraft) {
        // Nothing can fire while a screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return null;
        return actionHand(minecraft, WeaponAction.FIRE);
    }

    /**
     * Main hand is checked first, so when both hands support the action the main hand wins.
     */
    private static InteractionHand actionHand(Minecraft minecraft, WeaponAction action) {
        ItemStack main = minecraft.f_91074_.m_21205_();
        if (main.m_41720_() instanceof WeaponActionItem mainAction && mainAction.supportsWeaponAction(action)) {
            return InteractionHand.MAIN_HAND;
        }
        ItemStack off = minecraft.f_91074_.m_21206_();
        if (off.m_41720_() instanceof WeaponActionItem offAction && offAction.supportsWeaponAction(action)) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    /**
     * Discards queued presses of every action key so none replay later.
     */
    private static void drain() {
        while (WeaponKeyMappings.INSPECT.m_90859_()) {
            // Discard queued clicks.
        }
        while (WeaponKeyMappings.SAFETY.m_90859_()) {
            // Discard queued clicks.
        }
        while (WeaponKeyMappings.RELOAD.m_90859_()) {
            // Discard queued clicks.
        }
        while (WeaponKeyMappings.EJECT_MAGAZINE.m_90859_()) {
            // Discard queued clicks.
        }
    }
}
