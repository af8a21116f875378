/*
 * Drives client-side drone state from the game's tick and connection events. At the END phase of
 * each client tick, when f_91074_ or f_91073_ is null, it clears sound, audio, impact feedback,
 * camera shake and ground-station state. Otherwise it ticks those managers and the flight visuals
 * for the main level and any separate remote-view level, and polls key mappings that send
 * screen-opening packets to the server. Login and logout clear audio, and logout also clears
 * ground-station state and the remote view transform mailbox; the tick path and logout share the
 * private ground-station clear helper.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaFrameItem;
import net.vallavia.mhwarfare.modules.drones.client.effects.DroneFlightVisualEffects;
import net.vallavia.mhwarfare.modules.drones.client.effects.ExplosionCameraShakeManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.FP1ImpactFeedbackManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.RemoteExplosionVisualManager;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationRouteClientState;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewTransformMailbox;
import net.vallavia.mhwarfare.modules.drones.client.sound.DroneSoundManager;
import net.vallavia.mhwarfare.modules.drones.client.sound.FP1LongRangeAudioClient;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3FrameItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneFrameItem;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicFrameItem;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1FrameItem;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenBabaYagaAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenDroneAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenDroneRegistryC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenFP1AssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenMavicAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenMolniya1AssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenP1SunAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenWildHornetsAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunFrameItem;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25FrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END is handled, so the work runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        // While either is null these clears repeat every tick and nothing else runs, so no manager
        // ticks without a level.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            DroneSoundManager.stopAll();
            FP1LongRangeAudioClient.clear();
            FP1ImpactFeedbackManager.clear();
            ExplosionCameraShakeManager.clear();
            clearGroundStationClientState();
            return;
        }

        DroneSoundManager.tick();
        FP1LongRangeAudioClient.tick();
        FP1ImpactFeedbackManager.tick();
        ExplosionCameraShakeManager.tick();

        if (minecraft.f_91080_ == null) {
            // Looping until m_90859_ returns false can send several registry packets in one tick.
            while (ModKeyMappings.OPEN_DRONE_REGISTRY.m_90859_()) {
                ModNetworking.sendToServer(new OpenDroneRegistryC2SPacket());
            }
        }

        Entity mainObserver = minecraft.m_91288_();
        DroneFlightVisualEffects.tick(minecraft.f_91073_, mainObserver);

        ClientLevel remoteLevel = RemoteViewClientEngine.getRemoteLevel();
        // A remote level equal to the main level is skipped so its flight effects are not ticked
        // twice. When there is no separate remote level, remote explosion visuals are cleared
        // instead of ticked.
        if (remoteLevel != null && remoteLevel != minecraft.f_91073_) {
            DroneFlightVisualEffects.tick(remoteLevel, RemoteViewClientEngine.getRemoteCameraEntity());
            RemoteExplosionVisualManager.tick(remoteLevel);
        } else {
            RemoteExplosionVisualManager.clear();
        }

        // Assembly key handling needs f_91080_ to be null. This check comes after the visual
        // ticks, so effects keep running while it is set.
        if (minecraft.f_91080_ != null) {
            return;
        }

        while (ModKeyMappings.OPEN_DRONE_ASSEMBLY.m_90859_()) {
            ItemStack mainHandStack = minecraft.f_91074_.m_21205_();

            // Branches are tested in order and DroneFrameItem comes last, so an item that matches
            // an earlier frame type gets that branch's packet even if it is also a DroneFrameItem.
            // FP1, Geran2, Geran3 and UJ25 frames share the FP1 assembly packet, and any other
            // item sends nothing.
            if (mainHandStack.m_41720_() instanceof BabaYagaFrameItem) {
                ModNetworking.sendToServer(new OpenBabaYagaAssemblyC2SPacket());
            } else if (mainHandStack.m_41720_() instanceof FP1FrameItem
                    || mainHandStack.m_41720_() instanceof Geran2FrameItem
                    || mainHandStack.m_41720_() instanceof Geran3FrameItem
                    || mainHandStack.m_41720_() instanceof UJ25FrameItem) {
                ModNetworking.sendToServer(new OpenFP1AssemblyC2SPacket());
            } else if (mainHandStack.m_41720_() instanceof Molniya1FrameItem) {
                ModNetworking.sendToServer(new OpenMolniya1AssemblyC2SPacket());
            } else if (mainHandStack.m_41720_() instanceof P1SunFrameItem) {
                ModNetworking.sendToServer(new OpenP1SunAssemblyC2SPacket());
            } else if (mainHandStack.m_41720_() instanceof MavicFrameItem) {
                ModNetworking.sendToServer(new OpenMavicAssemblyC2SPacket());
            } else if (mainHandStack.m_41720_() instanceof WildHornetsFrameItem) {
                ModNetworking.sendToServer(new OpenWildHornetsAssemblyC2SPacket());
            } else if (mainHandStack.m_41720_() instanceof DroneFrameItem) {
                ModNetworking.sendToServer(new OpenDroneAssemblyC2SPacket());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Login clears only audio. Logout also clears ground-station map and route state and the
        // remote view transform mailbox.
        clearOwnedAudioLifecycle();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Audio is cleared first, then ground-station state, then the mailbox for every remote
        // view.
        clearOwnedAudioLifecycle();
        clearGroundStationClientState();
        RemoteViewTransformMailbox.clearAll();
    }

    /**
     * Shared by login and logout; the tick path calls the same two audio clears inline, along with
     * the impact and shake clears.
     */
    private static void clearOwnedAudioLifecycle() {
        DroneSoundManager.stopAll();
        FP1LongRangeAudioClient.clear();
    }

    /**
     * Shared by the tick path's null-level reset and by logout, so map and route state are always
     * cleared together.
     */
    private static void clearGroundStationClientState() {
        GroundStationMapClientState.clear();
        GroundStationRouteClientState.clear();
    }
}
