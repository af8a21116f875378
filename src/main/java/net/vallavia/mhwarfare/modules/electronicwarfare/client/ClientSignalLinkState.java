/*
 * Keeps a client-side cache of the latest signal-link data for each drone, fed by
 * SignalLinkSnapshotS2CPacket through accept and read by sample. Each packet becomes an Entry that
 * pairs the value currently on screen with the new target. Reads blend between the two by elapsed
 * time over INTERPOLATION_MILLISECONDS, so HUD values glide instead of jumping. Entries expire
 * after STALE_AFTER_MILLISECONDS without a new packet, checked both on read and at the end of each
 * client tick. The whole map is cleared when the client session check in onClientTick fails. All
 * state is static and shared by every caller.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.SignalLinkSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneChannelBundleSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteType;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientSignalLinkState
{
    /**
     * Length of each blend from the shown value to a new target. A read 190 ms after a packet
     * gives an alpha of 190 / 380 = 0.5, halfway between start and target.
     */
    private static final long INTERPOLATION_MILLISECONDS = 380L;
    /**
     * An entry whose last packet is older than this is dropped, both by sample and by the tick
     * sweep, so a drone whose server updates stop disappears from the HUD after 2.5 seconds.
     */
    private static final long STALE_AFTER_MILLISECONDS = 2_500L;
    /**
     * One Entry per drone id, replaced whole on every accepted packet and removed on an
     * unavailable packet, on staleness or on clear.
     */
    private static final Map<UUID, Entry> LINKS = new HashMap<>();
    /**
     * Remembers whether the previous tick saw an active session, so the map is cleared on the
     * frame the session ends.
     */
    private static boolean clientSessionActive;

    private ClientSignalLinkState()
    {
    }

    /**
     * Packets with no drone id are ignored. An unavailable packet deletes the drone's entry at
     * once rather than blending towards it.
     */
    public static void accept(SignalLinkSnapshotS2CPacket packet)
    {
        if (packet == null || packet.droneId() == null)
        {
            return;
        }
        if (!packet.available())
        {
            LINKS.remove(packet.droneId());
            return;
        }
        // The new start is what the old entry shows right now, not the old target, so a packet
        // arriving mid-blend continues from the on-screen value. Example: old strength 40 to 80,
        // read 190 ms in, gives 60, and the next blend starts from 60. A first packet starts at
        // its own target, so it shows without any blend.
        long now = Util.m_137550_();
        ClientSignalSnapshot target = ClientSignalSnapshot.from(packet);
        Entry old = LINKS.get(packet.droneId());
        ClientSignalSnapshot start = old == null ? target : old.sample(now);
        LINKS.put(packet.droneId(), new Entry(start, target, now));
    }

    /**
     * Returns empty for a null id, an unknown drone or a stale entry. A stale entry is also
     * removed here, so a stale read never returns data even between tick sweeps.
     */
    public static Optional<ClientSignalSnapshot> sample(UUID droneId)
    {
        if (droneId == null)
        {
            return Optional.empty();
        }
        long now = Util.m_137550_();
        Entry entry = LINKS.get(droneId);
        if (entry == null)
        {
            return Optional.empty();
        }
        if (now - entry.receivedAtMilliseconds > STALE_AFTER_MILLISECONDS)
        {
            LINKS.remove(droneId);
            return Optional.empty();
        }
        return Optional.of(entry.sample(now));
    }

    /**
     * Clears server-authored HUD link data between client sessions.
     */
    public static void clear()
    {
        LINKS.clear();
    }

    /**
     * Work runs only in the END phase, so the sweep happens once per tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }

        /*
         * The cache lives as long as the client session (player, level and connection present).
         * When the session ends the cache is cleared; otherwise stale entries are dropped.
         */
        Minecraft minecraft = Minecraft.m_91087_();
        boolean activeNow = minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && minecraft.m_91403_() != null;
        if (!activeNow)
        {
            // Clears on the tick the session ends, and again if packets filled the map while the
            // session is inactive.
            if (clientSessionActive || !LINKS.isEmpty())
            {
                ClientSignalLinkState.clear();
            }
            clientSessionActive = false;
            return;
        }

        clientSessionActive = true;
        long now = Util.m_137550_();
        // Removes through the iterator because removing from LINKS directly while looping over its
        // values would break the iteration.
        Iterator<Entry> iterator = LINKS.values().iterator();
        while (iterator.hasNext())
        {
            if (now - iterator.next().receivedAtMilliseconds > STALE_AFTER_MILLISECONDS)
            {
                iterator.remove();
            }
        }
    }

    /**
     * start and target are fixed when the packet arrives. Only the elapsed time since
     * receivedAtMilliseconds changes what sample returns.
     */
    private record Entry(ClientSignalSnapshot start, ClientSignalSnapshot target, long receivedAtMilliseconds)
    {
        private ClientSignalSnapshot sample(long nowMilliseconds)
        {
            // The elapsed fraction goes through Mth.m_14008_ with bounds 0 and 1. Past 380 ms the
            // result stays at the target, and before that it moves linearly.
            double alpha = Mth.m_14008_(
                    (nowMilliseconds - receivedAtMilliseconds) / (double) INTERPOLATION_MILLISECONDS,
                    0.0D,
                    1.0D
            );
            return ClientSignalSnapshot.interpolate(start, target, alpha);
        }
    }

    /**
     * Display form of one link reading. Permille fields from the packet are stored here as
     * percentages, and the channel bundle is kept for per-channel access.
     */
    public record ClientSignalSnapshot(
            UUID droneId,
            SignalRouteType routeType,
            SignalLinkState state,
            double distanceBlocks,
            double strengthPercent,
            double latencyMilliseconds,
            double packetLossPercent,
            double interferencePercent,
            double videoJammingPercent,
            double telemetryJammingPercent,
            int affectingStationCount,
            double effectiveRangeBlocks,
            double transmitPowerPercent,
            double receiveQualityPercent,
            double antennaHealthPercent,
            double distanceLossPercent,
            double jammingLossPercent,
            double relayBonusPercent,
            long calculatedAtGameTime,
            DroneChannelBundleSnapshot channels
    )
    {
        /**
         * Divides each permille field by 10 to get a percentage, so 875 becomes 87.5. Counts,
         * distances, latency and game time are copied unchanged.
         */
        private static ClientSignalSnapshot from(SignalLinkSnapshotS2CPacket packet)
        {
            return new ClientSignalSnapshot(
                    packet.droneId(),
                    packet.routeType(),
                    packet.state(),
                    packet.distanceBlocks(),
                    packet.strengthPermille() / 10.0D,
                    packet.latencyMilliseconds(),
                    packet.packetLossPermille() / 10.0D,
                    packet.interferencePermille() / 10.0D,
                    packet.videoJammingPermille() / 10.0D,
                    packet.telemetryJammingPermille() / 10.0D,
                    packet.affectingStationCount(),
                    packet.effectiveRangeBlocks(),
                    packet.transmitPowerPermille() / 10.0D,
                    packet.receiveQualityPermille() / 10.0D,
                    packet.antennaHealthPermille() / 10.0D,
                    packet.distanceLossPermille() / 10.0D,
                    packet.jammingLossPermille() / 10.0D,
                    packet.relayBonusPermille() / 10.0D,
                    packet.calculatedAtGameTime(),
                    packet.channels()
            );
        }

        /**
         * Numeric fields are blended. Discrete fields such as route type, station count, game time
         * and the default sensor come from the target only, because they cannot be blended
         * meaningfully.
         */
        private static ClientSignalSnapshot interpolate(ClientSignalSnapshot start, ClientSignalSnapshot target, double alpha)
        {
            // The link state is recomputed from the blended strength instead of taken from the
            // target, so the shown state matches the shown strength during the blend.
            double strength = lerp(start.strengthPercent, target.strengthPercent, alpha);
            return new ClientSignalSnapshot(
                    target.droneId,
                    target.routeType,
                    SignalLinkState.fromStrength(strength),
                    lerp(start.distanceBlocks, target.distanceBlocks, alpha),
                    strength,
                    lerp(start.latencyMilliseconds, target.latencyMilliseconds, alpha),
                    lerp(start.packetLossPercent, target.packetLossPercent, alpha),
                    lerp(start.interferencePercent, target.interferencePercent, alpha),
                    lerp(start.videoJammingPercent, target.videoJammingPercent, alpha),
                    lerp(start.telemetryJammingPercent, target.telemetryJammingPercent, alpha),
                    target.affectingStationCount,
                    lerp(start.effectiveRangeBlocks, target.effectiveRangeBlocks, alpha),
                    lerp(start.transmitPowerPercent, target.transmitPowerPercent, alpha),
                    lerp(start.receiveQualityPercent, target.receiveQualityPercent, alpha),
                    lerp(start.antennaHealthPercent, target.antennaHealthPercent, alpha),
                    lerp(start.distanceLossPercent, target.distanceLossPercent, alpha),
                    lerp(start.jammingLossPercent, target.jammingLossPercent, alpha),
                    lerp(start.relayBonusPercent, target.relayBonusPercent, alpha),
                    target.calculatedAtGameTime,
                    new DroneChannelBundleSnapshot(
                            SignalChannelSnapshot.interpolate(start.channels.control(), target.channels.control(), alpha),
                            SignalChannelSnapshot.interpolate(start.channels.video(), target.channels.video(), alpha),
                            SignalChannelSnapshot.interpolate(start.channels.telemetry(), target.channels.telemetry(), alpha),
                            SignalChannelSnapshot.interpolate(start.channels.navigation(), target.channels.navigation(), alpha),
                            target.channels.defaultSensor()
                    )
            );
        }

        /**
         * Returns start when alpha is 0 and end when alpha is 1. With start 20, end 60 and alpha
         * 0.25 it gives 30.
         */
        private static double lerp(double start, double end, double alpha)
        {
            return start + (end - start) * alpha;
        }

        public SignalChannelSnapshot controlChannel()
        {
            return this.channels.control();
        }

        public SignalChannelSnapshot videoChannel()
        {
            return this.channels.video();
        }

        public SignalChannelSnapshot telemetryChannel()
        {
            return this.channels.telemetry();
        }

        public SignalChannelSnapshot navigationChannel()
        {
            return this.channels.navigation();
        }
    }
}
