/*
 * Runs the client side of the Stinger launcher on the Forge event bus. Attack and left-mouse input
 * on a ready, active launcher are cancelled and turned into a launch packet through tryLaunch,
 * which sends only while the target state is LOCKED. Each client tick advances two sound managers
 * and sends one reload packet per reported reload key press. HUD and FOV handlers read
 * StingerTargetClientState and StingerClientPoseState. The only state this class keeps is the game
 * time of the last launch it sent.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.mortars.client.sound.MortarIncomingWhistleManager;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerTubeState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.network.StingerLaunchC2SPacket;
import net.vallavia.mhwarfare.modules.ordnance.stinger.network.StingerReloadC2SPacket;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StingerClientPresentationEvents {
    /**
     * Scale applied to the base FOV at full aim progress; a base of 70 gives an aimed value of
     * 47.6.
     */
    private static final double ADS_FOV_MULTIPLIER = 0.68D;
    /**
     * Starts at Long.MIN_VALUE, so the first launch input is suppressed only if the game time
     * equals that value.
     */
    private static long lastLaunchInputGameTime = Long.MIN_VALUE;

    private StingerClientPresentationEvents() {
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack triggers are taken over; use and pick triggers pass through unchanged.
        if (!event.isAttack()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        var hand = activeReadyStingerHand(minecraft);
        if (hand == null) return;
        // The event is cancelled before tryLaunch checks the lock, so an attack on a ready
        // launcher does nothing even when no target is LOCKED.
        event.setCanceled(true);
        event.setSwingHand(false);
        tryLaunch(minecraft, hand);
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // One click can reach both this handler and onInteractionKey; tryLaunch's same-tick check
        // keeps it to a single packet.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft minecraft = Minecraft.m_91087_();
        var hand = activeReadyStingerHand(minecraft);
        if (hand == null) return;
        event.setCanceled(true);
        tryLaunch(minecraft, hand);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so all of this work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // The sound managers tick before the f_91074_ check, so they keep advancing when that
        // field is null.
        StingerMissileSoundManager.tick();
        MortarIncomingWhistleManager.tick();
        if (minecraft.f_91074_ == null) {
            StingerTargetClientState.clear();
            return;
        }
        // While f_91080_ is set, m_90859_ is called until it returns false and the result is
        // ignored, so nothing is sent for those presses.
        if (minecraft.f_91080_ != null) {
            while (StingerKeyMappings.RELOAD.m_90859_()) {
            }
            return;
        }
        // Each reported press sends its own packet, choosing the main hand first when both hands
        // hold a SPENT launcher.
        while (StingerKeyMappings.RELOAD.m_90859_()) {
            InteractionHand hand = reloadableStingerHand(minecraft.f_91074_.m_21205_(),
                    minecraft.f_91074_.m_21206_());
            if (hand != null) {
                ModNetworking.sendToServer(new StingerReloadC2SPacket(hand));
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The HUD draws only for an active launcher in the READY state, matching the conditions
        // that activeReadyStingerHand uses for launching.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || !minecraft.f_91074_.m_6117_()
                || !(minecraft.f_91074_.m_21211_().m_41720_() instanceof StingerLauncherItem)
                || StingerLauncherItem.getTubeState(minecraft.f_91074_.m_21211_()) != StingerTubeState.READY) return;

        StingerTargetState state = StingerTargetClientState.state();
        float progress = StingerTargetClientState.progress();
        GuiGraphics graphics = event.getGuiGraphics();
        int centerX = graphics.m_280182_() / 2;
        int centerY = graphics.m_280206_() / 2;
        String key = switch (state) {
            case LOCKED -> "hud.mhwarfare.stinger.locked";
            case ACQUIRING -> "hud.mhwarfare.stinger.acquiring";
            case SEARCHING, IDLE -> "hud.mhwarfare.stinger.searching";
        };
        // The colour follows the label: green for LOCKED, amber for ACQUIRING, and grey for
        // SEARCHING and IDLE.
        int color = state == StingerTargetState.LOCKED ? 0xFF70FF72
                : state == StingerTargetState.ACQUIRING ? 0xFFFFD264 : 0xFFD8D8D8;

        Component label = Component.m_237115_(key);
        graphics.m_280653_(minecraft.f_91062_, label, centerX, centerY + 28, color);

        // The bar is 52 by 3 pixels, 40 below the centre. With progress 0.5 it fills round(26) =
        // 26 pixels, and the filled width is bounded to between 0 and 52.
        if (state == StingerTargetState.ACQUIRING) {
            int width = 52;
            int x0 = centerX - width / 2;
            int y0 = centerY + 40;
            graphics.m_280509_(x0, y0, x0 + width, y0 + 3, 0x88000000);
            int filled = Mth.m_14045_(Math.round(width * progress), 0, width);
            graphics.m_280509_(x0, y0, x0 + filled, y0 + 3, color);
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // This returns when the camera entity is not f_91074_, so other camera entities keep the
        // unchanged FOV.
        if (minecraft.f_91074_ == null || event.getCamera().m_90592_() != minecraft.f_91074_) return;
        boolean holdingStinger = minecraft.f_91074_.m_21205_().m_41720_() instanceof StingerLauncherItem
                || minecraft.f_91074_.m_21206_().m_41720_() instanceof StingerLauncherItem;
        float progress = StingerClientPoseState.currentProgress(minecraft.f_91074_);
        // Either hand holding a launcher is enough. Zero progress leaves the FOV exactly as
        // computed.
        if (!holdingStinger || progress <= 0.0F) return;
        double baseFov = event.getFOV();
        double aimedFov = baseFov * ADS_FOV_MULTIPLIER;
        event.setFOV(Mth.m_14139_(progress, baseFov, aimedFov));
    }

    private static InteractionHand activeReadyStingerHand(Minecraft minecraft) {
        // This returns null whenever f_91080_ is set, so input on screens is never captured.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || !minecraft.f_91074_.m_6117_()) return null;
        if (!(minecraft.f_91074_.m_21211_().m_41720_() instanceof StingerLauncherItem)
                || StingerLauncherItem.getTubeState(minecraft.f_91074_.m_21211_()) != StingerTubeState.READY)
            return null;
        // This returns the hand in use, so a launcher in the off hand launches as OFF_HAND.
        return minecraft.f_91074_.m_7655_();
    }

    private static void tryLaunch(Minecraft minecraft, InteractionHand hand) {
        if (minecraft.f_91074_ == null || StingerTargetClientState.state() != StingerTargetState.LOCKED)
            return;
        long gameTime = minecraft.f_91074_.m_9236_().m_46467_();
        // Repeated calls within the same game time are ignored, so a click seen by both input
        // handlers yields one packet.
        if (gameTime == lastLaunchInputGameTime) return;
        lastLaunchInputGameTime = gameTime;
        ModNetworking.sendToServer(new StingerLaunchC2SPacket(hand));
    }

    /**
     * Only a SPENT tube can be reloaded, and the main hand is checked first. This returns null
     * when neither hand qualifies, and nothing is sent.
     */
    private static InteractionHand reloadableStingerHand(ItemStack mainHand, ItemStack offHand) {
        if (mainHand.m_41720_() instanceof StingerLauncherItem
                && StingerLauncherItem.getTubeState(mainHand) == StingerTubeState.SPENT) {
            return InteractionHand.MAIN_HAND;
        }
        if (offHand.m_41720_() instanceof StingerLauncherItem
                && StingerLauncherItem.getTubeState(offHand) == StingerTubeState.SPENT) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
