/*
 * Sets up one Forge SimpleChannel and every packet class that travels on it, and wraps the three
 * send targets used elsewhere. register gives each packet a numeric id from a counter in call
 * order, so a packet's id is its place in the list. The channel's version string, this id order
 * and each packet's encode and decode layout form the wire contract both sides must share.
 * register must run before any send, because the channel only knows classes passed to message;
 * calls after the first are ignored through the registered flag.
 */
package net.vallavia.mhwarfare.modules.drones.network;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableCutC2SPacket;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.AlexaSpatiumControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.AlexaSpatiumSelectTargetC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.BabaYagaControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.BindRemoteControllerByUuidC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneRegistryActionC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneVideoSensorModeC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneViewRestoreReadyS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.ExplosionCameraShakeS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.FP1ImpactFeedbackS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.FP1LongRangeAudioS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationConnectDroneC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationFleetTelemetryS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapDataS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapInvalidateS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapPatchS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapRefreshPatchS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapRequestC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteSyncS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.HornetControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.HornetDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LancetControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LancetDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LongRangeDroneVisibilityS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.MavicControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1DetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenBabaYagaAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenDroneAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenDroneRegistryC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenFP1AssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenMavicAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenMolniya1AssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenP1SunAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenWildHornetsAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunGuidanceCommandC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunSelectTargetC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteExplosionVisualS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewCameraChunkMissingC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewClientReadyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewModEntitySpawnS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPayloadAckC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPayloadS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPlayerSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionEndS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionRejectedS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionStartS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewTransformS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewWindowS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.SetDroneViewC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Sych1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.UJ25LongRangeAudioS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.ordnance.stinger.network.StingerLaunchC2SPacket;
import net.vallavia.mhwarfare.modules.ordnance.stinger.network.StingerReloadC2SPacket;
import net.vallavia.mhwarfare.modules.ordnance.stinger.network.StingerTargetStateS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryImpactS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryWeaponActionC2SPacket;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryWeaponSoundS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.TracerFramesS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.WeaponHandlingS2CPacket;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The shared play channel of the drones module. The Stinger and infantry weapon packets travel on
 * it too.
 */
public final class ModNetworking {

    /**
     * Both sides must report exactly this string; bump it whenever a packet's wire layout changes.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Named mhwarfare:drones. The first lambda is the version this side offers, and the two
     * predicates judge the versions received from client and server. Both are equals on the same
     * string, so only a peer offering exactly "1" passes, and a peer without the channel offers a
     * different marker and fails.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhwarfare", "drones"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Next id to hand out; starts at 0 and only message advances it, so after register it equals
     * the packet count, 67.
     */
    private static int packetId;
    /**
     * Set once by register and never cleared, so registration runs at most once while the class is
     * loaded.
     */
    private static boolean registered;

    private ModNetworking() {
    }

    /**
     * Ids come from packetId++ in call order, so both sides register the same packets in the same
     * order. Append new packets at the end.
     */
    public static synchronized void register() {
        // A second pass would hand the same classes fresh ids starting at 67, so later calls leave
        // here.
        if (registered) {
            return;
        }
        // Set before the first message call. Since the method is synchronized, a concurrent caller
        // waits and then sees true. If a registration throws part way, the flag stays set and
        // later calls do not try again.
        registered = true;

        // Id 0. Each line passes the packet's encode, decode and handle methods. Encode writes
        // fields to the buffer and decode must read them back in the same order. The declared
        // direction marks which side receives the packet.
        message(AlexaSpatiumControlInputC2SPacket.class, AlexaSpatiumControlInputC2SPacket::encode, AlexaSpatiumControlInputC2SPacket::decode, AlexaSpatiumControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(AlexaSpatiumSelectTargetC2SPacket.class, AlexaSpatiumSelectTargetC2SPacket::encode, AlexaSpatiumSelectTargetC2SPacket::decode, AlexaSpatiumSelectTargetC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(BabaYagaControlInputC2SPacket.class, BabaYagaControlInputC2SPacket::encode, BabaYagaControlInputC2SPacket::decode, BabaYagaControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(BindRemoteControllerByUuidC2SPacket.class, BindRemoteControllerByUuidC2SPacket::encode, BindRemoteControllerByUuidC2SPacket::decode, BindRemoteControllerByUuidC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Id 4. Decode runs on the receiving side with only the buffer, so it cannot see anything
        // encode did not write.
        message(DroneRegistryActionC2SPacket.class, DroneRegistryActionC2SPacket::encode, DroneRegistryActionC2SPacket::decode, DroneRegistryActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(DroneVideoSensorModeC2SPacket.class, DroneVideoSensorModeC2SPacket::encode, DroneVideoSensorModeC2SPacket::decode, DroneVideoSensorModeC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Id 6, the first PLAY_TO_CLIENT entry. Both directions share one id sequence, so a change
        // of direction does not reset the counter.
        message(DroneViewRestoreReadyS2CPacket.class, DroneViewRestoreReadyS2CPacket::encode, DroneViewRestoreReadyS2CPacket::decode, DroneViewRestoreReadyS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 7 to 9 are client-bound. Each handle takes the message and a Supplier of
        // NetworkEvent.Context, as the BiConsumer type in message requires.
        message(ExplosionCameraShakeS2CPacket.class, ExplosionCameraShakeS2CPacket::encode, ExplosionCameraShakeS2CPacket::decode, ExplosionCameraShakeS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(FP1ImpactFeedbackS2CPacket.class, FP1ImpactFeedbackS2CPacket::encode, FP1ImpactFeedbackS2CPacket::decode, FP1ImpactFeedbackS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(FP1LongRangeAudioS2CPacket.class, FP1LongRangeAudioS2CPacket::encode, FP1LongRangeAudioS2CPacket::decode, FP1LongRangeAudioS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 10 to 18 are the ground station packets, both directions mixed in name order.
        message(GroundStationConnectDroneC2SPacket.class, GroundStationConnectDroneC2SPacket::encode, GroundStationConnectDroneC2SPacket::decode, GroundStationConnectDroneC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(GroundStationFleetTelemetryS2CPacket.class, GroundStationFleetTelemetryS2CPacket::encode, GroundStationFleetTelemetryS2CPacket::decode, GroundStationFleetTelemetryS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(GroundStationMapDataS2CPacket.class, GroundStationMapDataS2CPacket::encode, GroundStationMapDataS2CPacket::decode, GroundStationMapDataS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(GroundStationMapInvalidateS2CPacket.class, GroundStationMapInvalidateS2CPacket::encode, GroundStationMapInvalidateS2CPacket::decode, GroundStationMapInvalidateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(GroundStationMapPatchS2CPacket.class, GroundStationMapPatchS2CPacket::encode, GroundStationMapPatchS2CPacket::decode, GroundStationMapPatchS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(GroundStationMapRefreshPatchS2CPacket.class, GroundStationMapRefreshPatchS2CPacket::encode, GroundStationMapRefreshPatchS2CPacket::decode, GroundStationMapRefreshPatchS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(GroundStationMapRequestC2SPacket.class, GroundStationMapRequestC2SPacket::encode, GroundStationMapRequestC2SPacket::decode, GroundStationMapRequestC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(GroundStationRouteC2SPacket.class, GroundStationRouteC2SPacket::encode, GroundStationRouteC2SPacket::decode, GroundStationRouteC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(GroundStationRouteSyncS2CPacket.class, GroundStationRouteSyncS2CPacket::encode, GroundStationRouteSyncS2CPacket::decode, GroundStationRouteSyncS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 19 to 22: Hornet, then Lancet, each with a control input and a detonate packet, all
        // client to server.
        message(HornetControlInputC2SPacket.class, HornetControlInputC2SPacket::encode, HornetControlInputC2SPacket::decode, HornetControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(HornetDetonateC2SPacket.class, HornetDetonateC2SPacket::encode, HornetDetonateC2SPacket::decode, HornetDetonateC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(LancetControlInputC2SPacket.class, LancetControlInputC2SPacket::encode, LancetControlInputC2SPacket::decode, LancetControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(LancetDetonateC2SPacket.class, LancetDetonateC2SPacket::encode, LancetDetonateC2SPacket::decode, LancetDetonateC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Id 23 is client-bound; the next entry, at 24, goes back to client to server.
        message(LongRangeDroneVisibilityS2CPacket.class, LongRangeDroneVisibilityS2CPacket::encode, LongRangeDroneVisibilityS2CPacket::decode, LongRangeDroneVisibilityS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(MavicControlInputC2SPacket.class, MavicControlInputC2SPacket::encode, MavicControlInputC2SPacket::decode, MavicControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Ids 25 and 26. Example: 25 entries come before this one and each moved packetId on once,
        // so Molniya1ControlInputC2SPacket gets 25.
        message(Molniya1ControlInputC2SPacket.class, Molniya1ControlInputC2SPacket::encode, Molniya1ControlInputC2SPacket::decode, Molniya1ControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(Molniya1DetonateC2SPacket.class, Molniya1DetonateC2SPacket::encode, Molniya1DetonateC2SPacket::decode, Molniya1DetonateC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Ids 27 to 34 are the assembly and registry open requests, all client to server.
        message(OpenBabaYagaAssemblyC2SPacket.class, OpenBabaYagaAssemblyC2SPacket::encode, OpenBabaYagaAssemblyC2SPacket::decode, OpenBabaYagaAssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenDroneAssemblyC2SPacket.class, OpenDroneAssemblyC2SPacket::encode, OpenDroneAssemblyC2SPacket::decode, OpenDroneAssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenDroneRegistryC2SPacket.class, OpenDroneRegistryC2SPacket::encode, OpenDroneRegistryC2SPacket::decode, OpenDroneRegistryC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenFP1AssemblyC2SPacket.class, OpenFP1AssemblyC2SPacket::encode, OpenFP1AssemblyC2SPacket::decode, OpenFP1AssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenMavicAssemblyC2SPacket.class, OpenMavicAssemblyC2SPacket::encode, OpenMavicAssemblyC2SPacket::decode, OpenMavicAssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenMolniya1AssemblyC2SPacket.class, OpenMolniya1AssemblyC2SPacket::encode, OpenMolniya1AssemblyC2SPacket::decode, OpenMolniya1AssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenP1SunAssemblyC2SPacket.class, OpenP1SunAssemblyC2SPacket::encode, OpenP1SunAssemblyC2SPacket::decode, OpenP1SunAssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(OpenWildHornetsAssemblyC2SPacket.class, OpenWildHornetsAssemblyC2SPacket::encode, OpenWildHornetsAssemblyC2SPacket::decode, OpenWildHornetsAssemblyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Ids 35 to 38: three P1Sun client-to-server packets, then its client-bound targets packet
        // at 38.
        message(P1SunControlInputC2SPacket.class, P1SunControlInputC2SPacket::encode, P1SunControlInputC2SPacket::decode, P1SunControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(P1SunGuidanceCommandC2SPacket.class, P1SunGuidanceCommandC2SPacket::encode, P1SunGuidanceCommandC2SPacket::decode, P1SunGuidanceCommandC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(P1SunSelectTargetC2SPacket.class, P1SunSelectTargetC2SPacket::encode, P1SunSelectTargetC2SPacket::decode, P1SunSelectTargetC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(P1SunTargetsS2CPacket.class, P1SunTargetsS2CPacket::encode, P1SunTargetsS2CPacket::decode, P1SunTargetsS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Id 39, client-bound.
        message(RemoteExplosionVisualS2CPacket.class, RemoteExplosionVisualS2CPacket::encode, RemoteExplosionVisualS2CPacket::decode, RemoteExplosionVisualS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 40 to 50 are the remote view packets, client-bound and server-bound mixed in name
        // order. A client and server that ran these in different orders would decode each other's
        // packets as the wrong class.
        message(RemoteViewCameraChunkMissingC2SPacket.class, RemoteViewCameraChunkMissingC2SPacket::encode, RemoteViewCameraChunkMissingC2SPacket::decode, RemoteViewCameraChunkMissingC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(RemoteViewClientReadyC2SPacket.class, RemoteViewClientReadyC2SPacket::encode, RemoteViewClientReadyC2SPacket::decode, RemoteViewClientReadyC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(RemoteViewModEntitySpawnS2CPacket.class, RemoteViewModEntitySpawnS2CPacket::encode, RemoteViewModEntitySpawnS2CPacket::decode, RemoteViewModEntitySpawnS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewPayloadAckC2SPacket.class, RemoteViewPayloadAckC2SPacket::encode, RemoteViewPayloadAckC2SPacket::decode, RemoteViewPayloadAckC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(RemoteViewPayloadS2CPacket.class, RemoteViewPayloadS2CPacket::encode, RemoteViewPayloadS2CPacket::decode, RemoteViewPayloadS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewPlayerSnapshotS2CPacket.class, RemoteViewPlayerSnapshotS2CPacket::encode, RemoteViewPlayerSnapshotS2CPacket::decode, RemoteViewPlayerSnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewSessionEndS2CPacket.class, RemoteViewSessionEndS2CPacket::encode, RemoteViewSessionEndS2CPacket::decode, RemoteViewSessionEndS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewSessionRejectedS2CPacket.class, RemoteViewSessionRejectedS2CPacket::encode, RemoteViewSessionRejectedS2CPacket::decode, RemoteViewSessionRejectedS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewSessionStartS2CPacket.class, RemoteViewSessionStartS2CPacket::encode, RemoteViewSessionStartS2CPacket::decode, RemoteViewSessionStartS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewTransformS2CPacket.class, RemoteViewTransformS2CPacket::encode, RemoteViewTransformS2CPacket::decode, RemoteViewTransformS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(RemoteViewWindowS2CPacket.class, RemoteViewWindowS2CPacket::encode, RemoteViewWindowS2CPacket::decode, RemoteViewWindowS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 51 to 55 end the name-ordered run: SetDroneView, Sych1, UJ25 and the two Wild
        // Hornets packets.
        message(SetDroneViewC2SPacket.class, SetDroneViewC2SPacket::encode, SetDroneViewC2SPacket::decode, SetDroneViewC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(Sych1ControlInputC2SPacket.class, Sych1ControlInputC2SPacket::encode, Sych1ControlInputC2SPacket::decode, Sych1ControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(UJ25LongRangeAudioS2CPacket.class, UJ25LongRangeAudioS2CPacket::encode, UJ25LongRangeAudioS2CPacket::decode, UJ25LongRangeAudioS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(WildHornetsControlInputC2SPacket.class, WildHornetsControlInputC2SPacket::encode, WildHornetsControlInputC2SPacket::decode, WildHornetsControlInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(WildHornetsDetonateC2SPacket.class, WildHornetsDetonateC2SPacket::encode, WildHornetsDetonateC2SPacket::decode, WildHornetsDetonateC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // The entries from here on are not in name order: the fiber cable packets take ids 56 and
        // 57.
        message(FiberCableCutC2SPacket.class, FiberCableCutC2SPacket::encode, FiberCableCutC2SPacket::decode, FiberCableCutC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(FiberCableSnapshotS2CPacket.class, FiberCableSnapshotS2CPacket::encode, FiberCableSnapshotS2CPacket::decode, FiberCableSnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Id 58, client-bound.
        message(RadarSnapshotS2CPacket.class, RadarSnapshotS2CPacket::encode, RadarSnapshotS2CPacket::decode, RadarSnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 59 to 61 are the Stinger launch, reload and target state packets.
        message(StingerLaunchC2SPacket.class, StingerLaunchC2SPacket::encode, StingerLaunchC2SPacket::decode, StingerLaunchC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(StingerReloadC2SPacket.class, StingerReloadC2SPacket::encode, StingerReloadC2SPacket::decode, StingerReloadC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(StingerTargetStateS2CPacket.class, StingerTargetStateS2CPacket::encode, StingerTargetStateS2CPacket::decode, StingerTargetStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Ids 62 to 66 are the infantry weapon packets; only the action packet at 62 goes to the
        // server.
        message(InfantryWeaponActionC2SPacket.class, InfantryWeaponActionC2SPacket::encode, InfantryWeaponActionC2SPacket::decode, InfantryWeaponActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        message(WeaponHandlingS2CPacket.class, WeaponHandlingS2CPacket::encode, WeaponHandlingS2CPacket::decode, WeaponHandlingS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(InfantryImpactS2CPacket.class, InfantryImpactS2CPacket::encode, InfantryImpactS2CPacket::decode, InfantryImpactS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(TracerFramesS2CPacket.class, TracerFramesS2CPacket::encode, TracerFramesS2CPacket::decode, TracerFramesS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Last id, 66. A packet added after this line gets 67 and moves no existing id; one
        // inserted higher up would renumber every entry below it.
        message(InfantryWeaponSoundS2CPacket.class, InfantryWeaponSoundS2CPacket::encode, InfantryWeaponSoundS2CPacket::decode, InfantryWeaponSoundS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Every packet joins the channel through here, so the counter and the direction wrapper are
     * applied the same way each time.
     */
    private static <M> void message(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    NetworkDirection direction) {
        // Post-increment: the current value becomes this packet's id before the counter moves on,
        // so the first call gets 0. Optional.of means each packet declares a direction.
        CHANNEL.registerMessage(packetId++, type, encoder, decoder, handler, Optional.of(direction));
    }

    /**
     * Sends from the client over this channel; the message's class must have been registered
     * above.
     */
    public static <M> void sendToServer(M message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Reaches only the given player's connection; the supplier just returns the captured argument.
     */
    public static <M> void sendToPlayer(ServerPlayer player, M message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** Sends to every player tracking the entity (not to the entity itself). */
    public static <M> void sendToTracking(Entity entity, M message) {
        // The entity is captured by the supplier, and delivery goes to the players tracking it
        // when the message is sent.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }
}
