/*
 * Checks the remote FPV session between an owner and a Sych-1 far from spawn. It covers starting
 * from the control screen, refusals, chunk, entity and block streaming into the client's remote
 * level, window movement, outbound routing, reuse of the parked client world, each way a session
 * ends, and explosion visuals. setUp moves the host player to x 7000.5 over a placed block and
 * installs a channel observer that records every server-to-client message for that player in
 * toClient. tearDown removes the observer, closes up to two screens, stops any session, and
 * returns the player to the overworld and its starting position. flyingSych spawns an owned drone
 * in FLYING state at y 90, openFpv waits up to 10 ticks for a session, and remoteViewTickets
 * counts the chunk tickets keyed by the player's UUID, which must fall to zero when a session
 * ends.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.entity.RemoteExplosionVisualEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPayloadS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionRejectedS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewTransformS2CPacket;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemotePacketKind;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Remote view (FPV) of a Sych-1 opened from its control screen, far from the origin at x = 7000. */
class RemoteViewSessionTest {
    /**
     * X is a block centre. Each test puts its drones at offsets from it with a z of its own (0.5,
     * 4.5, 30.5 and so on), so drones from different tests don't share a spot.
     */
    private static final double X = 7000.5;
    /**
     * Filled by the observer installed in setUp. Tests clear it before the step they inspect so
     * that earlier traffic isn't counted.
     */
    private final List<Object> toClient = new ArrayList<>();
    private ExampleHost host;
    /**
     * The player's position before setUp moves it, restored at the end of tearDown.
     */
    private Vec3 home;

    @BeforeEach
    void setUp() {
        host = TestHost.get();
        home = host.player.m_20182_();
        host.player.m_6034_(X, 64, 0.5);
        host.overworld.m_7731_(new BlockPos(7000, 63, 0), Blocks.f_50069_.m_49966_(), 2);
        // Only PLAY_TO_CLIENT messages to the host player are kept. Messages to another player
        // such as Viewer9 are read through takeReceived instead.
        SimpleChannel.setObserver((channel, direction, player, message) -> {
            if (direction == NetworkDirection.PLAY_TO_CLIENT && player == host.player) toClient.add(message);
        });
    }

    @AfterEach
    void tearDown() {
        SimpleChannel.setObserver(null);
        // Closing twice handles a second screen still open after the first is closed; each call
        // does nothing when no screen is open.
        closeScreen();
        closeScreen();
        DroneViewSessionManager.stop(host.player);
        // DIMENSION_CHANGE leaves the player in the nether, so it is sent back before the tick and
        // the position reset.
        if (host.player.m_9236_() != host.overworld) host.exec("dimension minecraft:overworld");
        host.tick();
        host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
    }

    /** An owned Sych-1 in flight, fitted with tier-2 parts (no antenna when {@code antenna} is false). */
    private Sych1Entity flyingSych(double x, double z, boolean antenna) {
        // The drone is built from the registry type rather than by placing an item, so the code
        // below sets its frame, owner and position itself.
        Sych1Entity drone = (Sych1Entity) ForgeRegistries.ENTITY_TYPES.getValue(id("sych_1")).m_20615_(host.overworld);
        ItemStack frame = new ItemStack(ForgeRegistries.ITEMS.getValue(id("sych_1_frame")));
        part(frame, DroneComponentType.BATTERY, "battery_tier_2");
        part(frame, DroneComponentType.CAMERA, "camera_tier_2");
        part(frame, DroneComponentType.MOTOR, "motor_set_tier_2");
        part(frame, DroneComponentType.PROPELLER, "propeller_set_tier_2");
        part(frame, DroneComponentType.FLIGHT_CONTROLLER, "flight_controller_tier_2");
        // Without the antenna the drone serves the NO_SIGNAL case, which the server must refuse as
        // OUT_OF_RANGE.
        if (antenna) part(frame, DroneComponentType.ANTENNA, "antenna_tier_2");
        drone.setFrameStack(frame);
        drone.setOwnerUUID(host.player.m_20148_());
        drone.m_7678_(x, 90, z, 0, 0);
        host.overworld.m_7967_(drone);
        // FLYING is set after the drone is in the world. In flight, opening control then goes into
        // FPV by itself.
        drone.setDroneState(Sych1State.FLYING);
        return drone;
    }

    private static void part(ItemStack frame, DroneComponentType type, String item) {
        // A part that doesn't fit its slot fails the test here, before a half-built drone reaches
        // any session check.
        assertTrue(DroneData.setComponent(frame, type, new ItemStack(ForgeRegistries.ITEMS.getValue(id(item)))));
    }

    /** Opens the drone's control screen; in flight it enters FPV by itself within its first ticks. */
    private Sych1Entity openFpv(double x, double z) {
        Sych1Entity drone = flyingSych(x, z, true);
        assertTrue(DroneControlAccess.open(host.player, drone));
        // Ticks up to 10 times and stops as soon as the server has a session. The failure message
        // shows the current screen, the client FPV status and every message sent, to show where
        // the start stalled.
        for (int i = 0; i < 10 && !DroneViewSessionManager.hasSession(host.player); i++) host.tick();
        assertTrue(DroneViewSessionManager.hasSession(host.player), () -> "no session: screen " + host.minecraft.f_91080_
                + ", FPV " + ClientDroneFpvManager.getConnectionStatusMessage().getString() + ", sent " + toClient);
        // A live session must hold at least one chunk ticket for the player. The 5 further ticks
        // run before the caller reads anything.
        assertTrue(remoteViewTickets() > 0);
        ticks(5);
        return drone;
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    private void closeScreen() {
        if (host.minecraft.f_91080_ != null) host.exec("close");
    }

    private long remoteViewTickets() {
        ServerChunkCache cache = host.overworld.m_7726_();
        // Counts tickets whose value equals the player's UUID; tickets with a null value are
        // skipped.
        return cache.tickets().stream().filter(t -> t.value() != null && t.value().equals(host.player.m_20148_())).count();
    }

    private <T> List<T> sent(Class<T> type) {
        // Keeps only messages of the given class, in the order they were sent.
        return toClient.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("mhwarfare", path);
    }

    @Test
    void controlScreenStartsTheOwnersSessionAndASecondPlayerIsRejected() {
        Sych1Entity drone = openFpv(X + 10, 0.5);
        assertTrue(DroneViewSessionManager.hasSession(host.player));
        assertEquals(drone, DroneViewSessionManager.getViewEntity(host.player));
        assertTrue(ClientDroneFpvManager.isRemoteViewReady());

        if (!host.players.containsKey("Viewer9")) host.exec("player Viewer9 7002 64 2");
        ServerPlayer other = host.players.get("Viewer9");
        // Drains whatever Viewer9 has already received, so the next read holds only the reply to
        // this start.
        SimpleChannel.takeReceived(other);
        // Viewer9 asks for the owner's drone while the owner's session runs. start must return
        // false, send a rejection with CONTROLLER_CLOSED, and leave the owner's session running.
        assertFalse(DroneViewSessionManager.start(other, drone.m_20148_()));
        List<Object> received = SimpleChannel.takeReceived(other);
        assertTrue(received.stream().anyMatch(p -> p instanceof RemoteViewSessionRejectedS2CPacket r
                && r.reason() == RemoteViewRejectReason.CONTROLLER_CLOSED), received.toString());
        assertFalse(DroneViewSessionManager.hasSession(other));
        assertTrue(DroneViewSessionManager.hasSession(host.player));
    }

    /**
     * NO_SIGNAL comes from the drone being built without an antenna; the other two come from
     * server config.
     */
    enum Refusal { NO_SIGNAL, TOO_MANY_SESSIONS, REMOTE_VIEW_OFF }

    @ParameterizedTest
    @EnumSource(Refusal.class)
    void aRefusedStartTellsTheClientWhy(Refusal refusal) {
        Sych1Entity drone = flyingSych(X + 12, 4.5, refusal != Refusal.NO_SIGNAL);
        assertTrue(DroneControlAccess.open(host.player, drone));
        // Each case gives a setter where true brings on the refusal and false undoes it. For
        // TOO_MANY_SESSIONS that means a cap of 0, then 16. NO_SIGNAL needs no setting.
        Consumer<Boolean> setting = switch (refusal) {
            case NO_SIGNAL -> on -> { };
            case TOO_MANY_SESSIONS -> on -> MHWarfareConfig.SERVER.remoteViewMaximumConcurrentSessions.set(on ? 0 : 16);
            case REMOTE_VIEW_OFF -> on -> MHWarfareConfig.SERVER.remoteViewEnabled.set(!on);
        };
        // The cap is saved before any change and put back in finally, so a value other than the 16
        // written by setting.accept(false) still survives.
        int sessionsBefore = MHWarfareConfig.SERVER.remoteViewMaximumConcurrentSessions.get();
        setting.accept(true);
        try {
            toClient.clear();
            // The client-side start itself must succeed. The refusal comes from the server within
            // one tick, while the setting is still in force.
            assertTrue(ClientDroneFpvManager.start(drone.m_20148_(), null));
            host.tick();
        } finally {
            setting.accept(false);
            MHWarfareConfig.SERVER.remoteViewMaximumConcurrentSessions.set(sessionsBefore);
        }
        RemoteViewRejectReason expected = switch (refusal) {
            case NO_SIGNAL -> RemoteViewRejectReason.OUT_OF_RANGE;
            case TOO_MANY_SESSIONS -> RemoteViewRejectReason.SERVER_BUSY;
            case REMOTE_VIEW_OFF -> RemoteViewRejectReason.DISABLED_BY_SERVER;
        };
        List<RemoteViewSessionRejectedS2CPacket> rejected = sent(RemoteViewSessionRejectedS2CPacket.class);
        assertFalse(rejected.isEmpty());
        // Only the first rejection's reason is checked. Afterwards no session and no chunk ticket
        // for the player may remain.
        assertEquals(expected, rejected.get(0).reason());
        assertFalse(DroneViewSessionManager.hasSession(host.player));
        assertEquals(0, remoteViewTickets());
        drone.m_146870_();
    }

    @Test
    void readyClientGetsChunksTransformsEntitiesAndBlockChangesAndBuildsItsRemoteLevel() {
        // 200 blocks out, beyond the viewer's own view distance: what it gets there comes through the session.
        host.overworld.m_7731_(new BlockPos(7230, 70, 40), Blocks.f_50069_.m_49966_(), 2);
        // The neighbour is 4 blocks east and 6 further along z from the viewed drone, so it must
        // also show up as a remote entity.
        Sych1Entity neighbour = flyingSych(X + 224, 36.5, true);
        // Cleared before openFpv, so the payload and transform counts below cover this session
        // from its start.
        toClient.clear();
        Sych1Entity drone = openFpv(X + 220, 30.5);
        // Keeps the highest ticket count seen in any tick, since the count can change while chunks
        // are streamed.
        long tickets = 0;
        // Acknowledged payloads free the in-flight window (48 chunks), so more chunks than that arrive.
        for (int i = 0; i < 300 && (i < 30 || RemoteViewClientEngine.getReceivedChunks() <= 48); i++) {
            host.tick();
            tickets = Math.max(tickets, remoteViewTickets());
        }

        assertTrue(tickets > 0);
        assertTrue(RemoteViewClientEngine.isReady());
        assertTrue(RemoteViewClientEngine.getReceivedChunks() > 48, "chunks " + RemoteViewClientEngine.getReceivedChunks());
        // Each received chunk came in a payload, so payloads sent can't be fewer than chunks
        // received. At least 35 transforms must also have been sent.
        assertTrue(sent(RemoteViewPayloadS2CPacket.class).size() >= RemoteViewClientEngine.getReceivedChunks());
        assertTrue(sent(RemoteViewTransformS2CPacket.class).size() >= 35);
        Level remote = RemoteViewClientEngine.getRemoteLevel();
        // 7230 >> 4 and 40 >> 4 give chunk 451, 2, the one holding the block placed before the
        // session started.
        assertNotNull(remote.m_7726_().m_62227_(7230 >> 4, 40 >> 4, false));
        assertEquals(Blocks.f_50069_, remote.m_8055_(new BlockPos(7230, 70, 40)).m_60734_());
        assertNotNull(RemoteViewClientEngine.getRemoteEntity(drone.m_20148_()));
        assertNotNull(RemoteViewClientEngine.getRemoteEntity(neighbour.m_20148_()));

        // A block change there reaches the remote level in order, behind the chunks already queued.
        host.overworld.m_7731_(new BlockPos(7222, 75, 31), Blocks.f_50069_.m_49966_(), 3);
        // Waits up to 300 ticks for the change to show in the remote level.
        for (int i = 0; i < 300 && remote.m_8055_(new BlockPos(7222, 75, 31)).m_60795_(); i++) host.tick();
        assertEquals(Blocks.f_50069_, remote.m_8055_(new BlockPos(7222, 75, 31)).m_60734_());
        neighbour.m_146870_();
    }

    @Test
    void aMobNextToTheDroneReachesTheRemoteLevelThroughVanillaTrackingAndLeavesWhenDiscarded() {
        Sych1Entity drone = openFpv(X + 220, 240.5);
        Entity zombie = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(host.overworld);
        zombie.m_20242_(true);
        zombie.m_7678_(drone.m_20185_() + 3, drone.m_20186_(), drone.m_20189_() + 2, 0, 0);
        host.overworld.m_7967_(zombie);
        Level remote = RemoteViewClientEngine.getRemoteLevel();
        // Polls up to 300 ticks for an entity with the zombie's numeric id in the remote level;
        // its UUID must match as well.
        for (int i = 0; i < 300 && remote.m_6815_(zombie.m_19879_()) == null; i++) host.tick();
        Entity copy = remote.m_6815_(zombie.m_19879_());
        assertNotNull(copy);
        assertEquals(zombie.m_20148_(), copy.m_20148_());
        // It came as the tracker's own add packet, routed into the session (not only as a snapshot).
        assertTrue(sent(RemoteViewPayloadS2CPacket.class).stream().anyMatch(p -> p.kind() == RemotePacketKind.ADD_ENTITY
                && ((ClientboundAddEntityPacket) p.kind().decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(p.payload())))).m_131496_() == zombie.m_19879_()));

        // The removal reaches the remote level in order, behind the payloads already queued; the client drains
        // them under a real-time budget, one chunk a tick plus a cooldown after a slow one when the machine is
        // loaded, so up to three ticks per queued chunk (at most 48 in flight).
        zombie.m_146870_();
        for (int i = 0; i < 300 && remote.m_6815_(zombie.m_19879_()) != null; i++) host.tick();
        assertNull(remote.m_6815_(zombie.m_19879_()));
    }

    @Test
    void windowAndCameraFollowTheFlyingDrone() {
        Sych1Entity drone = openFpv(X + 10, 60.5);
        // The generation and the window centre's x are read before the flight. The window must
        // move on at least once, and its centre x must advance by 8 or more.
        int generation = RemoteViewClientEngine.getGeneration();
        int startCenterX = RemoteViewClientEngine.getCenter().f_45578_;
        // Flies 4 blocks a tick east for 40 ticks, then hovers.
        for (int i = 1; i <= 60; i++) {
            // Position is set each tick to X + 10 + min(i, 40) * 4, which is 160 blocks (10
            // chunks) east by i = 40. Velocity is 4 east while i < 40, then 0 for the last 20
            // ticks.
            drone.m_6034_(X + 10 + Math.min(i, 40) * 4, 90, 60.5);
            drone.m_20256_(new Vec3(i < 40 ? 4 : 0, 0, 0));
            host.tick();
        }
        assertTrue(RemoteViewClientEngine.getGeneration() > generation);
        assertTrue(RemoteViewClientEngine.getCenter().f_45578_ >= startCenterX + 8, "center " + RemoteViewClientEngine.getCenter());
        Entity camera = RemoteViewClientEngine.getRemoteCameraEntity();
        // After the hover the remote camera entity must be within 2 blocks of the drone.
        assertTrue(camera.m_20182_().m_82554_(drone.m_20182_()) < 2.0, camera.m_20182_() + " vs " + drone.m_20182_());
    }

    @Test
    void outboundRoutingCopiesOnlyTerrainInsideTheWindowAndAddsViewersOnlyWhileABroadcastIsRouted() {
        Sych1Entity drone = openFpv(X + 10, 150.5);
        // inside is 10 blocks below the drone; outside is 640 blocks (40 chunks) further east.
        BlockPos inside = drone.m_20183_().m_6625_(10);
        BlockPos outside = inside.m_7918_(16 * 40, 0, 0);
        toClient.clear();
        // An update outside the window must add no payload for the session.
        assertFalse(DroneViewSessionManager.routeOutbound(host.player,
                new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(outside, Blocks.f_50069_.m_49966_())));
        assertTrue(sent(RemoteViewPayloadS2CPacket.class).isEmpty());
        // Inside the window the viewer also gets a copy, but the normal send still goes ahead.
        assertFalse(DroneViewSessionManager.routeOutbound(host.player,
                new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(inside, Blocks.f_50069_.m_49966_())));
        assertEquals(1, sent(RemoteViewPayloadS2CPacket.class).size());
        List<ServerPlayer> none = List.of();
        // With no remote viewers to add, the very same empty list object must come back.
        assertTrue(none == DroneViewSessionManager.appendRemoteViewers(host.overworld, drone.m_146902_(), none));
    }

    @Test
    void switchingToAnotherDronesViewOrLeavingItKeepsTheClientWorldParkedForReuse() {
        Sych1Entity first = openFpv(X + 10, 210.5);
        Level world = RemoteViewClientEngine.getRemoteLevel();
        // The controller opens the second drone's control while the first one's view is open, so the server closes
        // the first menu (ending its session) and the client's screen goes when it handles that.
        Sych1Entity second = openFpv(X + 14, 210.5);
        // assertSame checks identity: the second drone's view uses the level object already built
        // for the first.
        assertSame(world, RemoteViewClientEngine.getRemoteLevel());
        // Leaving the view parks the world too (the client parks it before the server ends the session).
        closeScreen();
        // Three ticks pass before control of the first drone is reopened.
        ticks(3);
        assertTrue(DroneControlAccess.open(host.player, first));
        // Waits up to 10 ticks for the new session, then checks that the level is still the parked
        // one.
        for (int i = 0; i < 10 && !DroneViewSessionManager.hasSession(host.player); i++) host.tick();
        assertSame(world, RemoteViewClientEngine.getRemoteLevel());
        first.m_146870_();
        second.m_146870_();
    }

    /**
     * Each value is one way a session can end. Every one must leave no session, no ticket for the
     * player and no ticket chunks counted by the manager.
     */
    enum End { LEAVE_FPV, DRONE_DEATH, LOGOUT, DIMENSION_CHANGE, SERVER_STOP }

    @ParameterizedTest
    @EnumSource(End.class)
    void sessionEndsRestoresTheViewerAndReleasesItsTickets(End end) {
        Sych1Entity drone = openFpv(X + 10, 90.5);
        switch (end) {
            case LEAVE_FPV -> closeScreen();
            case DRONE_DEATH -> drone.m_6074_();
            case LOGOUT -> {
                // Dev's connection drops and comes back: the logout handlers run from the event, then the login ones.
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(host.player));
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player));
            }
            case DIMENSION_CHANGE -> host.exec("dimension minecraft:the_nether");
            // SERVER_STOP calls the manager's handler with a constructed event, so the host server
            // itself keeps running.
            case SERVER_STOP -> DroneViewSessionManager.onServerStopped(new ServerStoppedEvent(host.server));
        }
        // The handlers of those events end the session at once, before any tick.
        if (end == End.LOGOUT || end == End.DIMENSION_CHANGE) assertFalse(DroneViewSessionManager.hasSession(host.player));
        ticks(3);
        assertFalse(DroneViewSessionManager.hasSession(host.player));
        assertEquals(0, remoteViewTickets());
        assertEquals(0, DroneViewSessionManager.getActiveTicketChunkCount());
        // Only these three ends also check that the client's FPV manager and remote engine have
        // shut down.
        if (end == End.LEAVE_FPV || end == End.DRONE_DEATH || end == End.DIMENSION_CHANGE) {
            assertFalse(ClientDroneFpvManager.isActive());
            assertFalse(RemoteViewClientEngine.isReady());
        }
        drone.m_146870_();
    }

    @Test
    void explosionVisualsReachViewersNearTheBlastOnly() {
        Sych1Entity drone = openFpv(X + 10, 120.5);
        Level remote = RemoteViewClientEngine.getRemoteLevel();
        // One blast is 3000 blocks east of X. The other is 6 east and 20 below the drone, about
        // 20.9 blocks away (the square root of 436), so only that one may reach the remote level.
        DroneViewSessionManager.broadcastExplosionVisual(host.overworld, new Vec3(X + 3000, 70, 120.5), 4.0F);
        DroneViewSessionManager.broadcastExplosionVisual(host.overworld, drone.m_20182_().m_82520_(6, -20, 0), 4.0F);
        List<Entity> visuals = new ArrayList<>();
        remote.allEntities().forEach(e -> {
            if (e instanceof RemoteExplosionVisualEntity) visuals.add(e);
        });
        // Exactly one visual must exist, and it must lie within 25 blocks of the drone, which fits
        // the near blast.
        assertEquals(1, visuals.size());
        assertTrue(visuals.get(0).m_20182_().m_82554_(drone.m_20182_()) < 25.0);
    }
}
