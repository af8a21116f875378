/*
 * Lets the local player cut a fiber cable by holding a key while aimed at one of its segments.
 * Each client tick, tick finds the aimed segment through aimed and ClientFiberCables.pick. While
 * the hold stays on one segment, it sends a cut packet every fourth tick and shows a progress
 * message. It sends one release packet when the hold ends. The static fields carry the hold
 * between ticks, and use cancels the use-item interaction while a segment is aimed.
 */
package net.vallavia.mhwarfare.modules.drones.client.fiber;

import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableCutC2SPacket;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT)
public final class ClientFiberCutInput {
    /**
     * Segment of the hold in progress, or null when no hold is active.
     */
    private static FiberCableSnapshotS2CPacket.Segment target;
    /**
     * Last level object seen, compared by identity so that a level change drops any hold.
     */
    private static Object world;
    /**
     * Ticks held on the current segment; progress is heldTicks * 100 / 30 capped at 99, so 12
     * ticks shows 40.
     */
    private static int heldTicks;

    private ClientFiberCutInput() {}

    /**
     * Returns null unless every listed player and client check passes; otherwise it passes two
     * vectors taken from the player to ClientFiberCables.pick, which may itself return null.
     */
    private static FiberCableSnapshotS2CPacket.Segment aimed() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()
                || !mc.f_91074_.m_6144_() || mc.m_91288_() != mc.f_91074_) return null;
        return ClientFiberCables.pick(mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancelling here, at highest priority, stops the use key's normal action and hand swing
        // while it is aimed at a cable.
        if (event.isUseItem() && aimed() != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the hold counts once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            target = null;
            heldTicks = 0;
            world = mc.f_91073_;
        }
        FiberCableSnapshotS2CPacket.Segment next = mc.f_91066_.f_92095_.m_90857_() ? aimed() : null;
        if (next == null) {
            // The release packet goes only when a hold was active and a connection exists; false,
            // null and -1 carry no segment.
            if (target != null && mc.m_91403_() != null)
                ModNetworking.sendToServer(new FiberCableCutC2SPacket(false, null, -1));
            target = null;
            heldTicks = 0;
            return;
        }
        // Moving to another cable, or another index on the same cable, restarts the count.
        if (target == null || !target.cable().equals(next.cable()) || target.index() != next.index()) heldTicks = 0;
        target = next;
        // Packets and messages go on ticks 0, 4, 8 and so on; at tick 28 the message shows 93.
        if (heldTicks % 4 == 0) {
            ModNetworking.sendToServer(new FiberCableCutC2SPacket(true, target.cable(), target.index()));
            mc.f_91074_.m_5661_(Component.m_237110_(
                    "message.mhwarfare.fiber.cut_hold", Math.min(99, heldTicks * 100 / 30)), true);
        }
        heldTicks++;
    }
}
