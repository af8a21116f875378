/*
 * Lets at most one player at a time transmit on each pair of dimension and channel, through a
 * lease that expires after 2 seconds without activity. ACTIVE_BY_CHANNEL maps each pair to its
 * lease, and CHANNEL_BY_PLAYER maps each player to the pair they last took. Every public method is
 * synchronized on the class, so the two maps change together. A sender calls requestStart, then
 * refreshTransmission while talking, then releaseTransmission. requestStart and ownsTransmission,
 * and so refreshTransmission and isTransmitting, first purge expired leases.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Grants exclusive transmission leases per dimension and radio channel. A lease
 * expires when it is not refreshed within the timeout.
 */
public final class RadioChannelManager {

    /**
     * Measured with System.nanoTime: a lease last touched at time t is dropped by the first purge
     * that runs more than 2 s after t.
     */
    private static final long LEASE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(2L);
    private static final Map<ChannelKey, TransmissionLease> ACTIVE_BY_CHANNEL = new HashMap<>();
    private static final Map<UUID, ChannelKey> CHANNEL_BY_PLAYER = new HashMap<>();

    private RadioChannelManager() {
    }

    /**
     * Returns INVALID with channel 0, and drops any lease the player holds, when no usable channel
     * exists. Returns BUSY with the channel when another player's lease covers the pair. Otherwise
     * returns GRANTED, either taking a new lease or refreshing the player's own.
     */
    public static synchronized RequestResult requestStart(ServerPlayer player) {
        long now = System.nanoTime();
        cleanupExpired(now);
        int channel = usableChannel(player);
        if (channel <= 0) {
            releaseLocked(player.m_20148_());
            return new RequestResult(RequestStatus.INVALID, 0);
        }

        ChannelKey requestedKey = new ChannelKey(player.m_284548_().m_46472_(), channel);
        ChannelKey previousKey = CHANNEL_BY_PLAYER.get(player.m_20148_());
        // A player who moves to another channel or dimension gives up the old pair before the new
        // one is checked, so the old pair is freed for others even if the new request turns out
        // BUSY.
        if (previousKey != null && !previousKey.equals(requestedKey)) {
            releaseLocked(player.m_20148_());
        }

        TransmissionLease current = ACTIVE_BY_CHANNEL.get(requestedKey);
        // This return comes before CHANNEL_BY_PLAYER is written, so a refused request records no
        // new pair for the player.
        if (current != null && !current.playerId.equals(player.m_20148_())) {
            return new RequestResult(RequestStatus.BUSY, channel);
        }
        if (current == null) {
            current = new TransmissionLease(player.m_20148_(), now);
            ACTIVE_BY_CHANNEL.put(requestedKey, current);
        } else {
            current.lastActivityNanos = now;
        }
        CHANNEL_BY_PLAYER.put(player.m_20148_(), requestedKey);
        return new RequestResult(RequestStatus.GRANTED, channel);
    }

    /**
     * Verifies that the recorded pair still matches what the radio now allows. A player granted
     * channel 3 whose radio now reports channel 4, or who changed dimension, loses both the record
     * and the lease and gets false. If only the lease expired, the purge already removed the
     * record, so key is null and the result is false.
     */
    public static synchronized boolean ownsTransmission(ServerPlayer player) {
        long now = System.nanoTime();
        cleanupExpired(now);
        ChannelKey key = CHANNEL_BY_PLAYER.get(player.m_20148_());
        int currentChannel = usableChannel(player);
        if (key == null || currentChannel <= 0 || key.channel != currentChannel || !key.dimension.equals(player.m_284548_().m_46472_())) {
            releaseLocked(player.m_20148_());
            return false;
        }
        TransmissionLease lease = ACTIVE_BY_CHANNEL.get(key);
        return lease != null && lease.playerId.equals(player.m_20148_());
    }

    /**
     * Only a current owner gets the lease time reset; a player whose lease expired has to call
     * requestStart again.
     */
    public static synchronized boolean refreshTransmission(ServerPlayer player) {
        if (!ownsTransmission(player)) {
            return false;
        }
        ChannelKey key = CHANNEL_BY_PLAYER.get(player.m_20148_());
        TransmissionLease lease = ACTIVE_BY_CHANNEL.get(key);
        if (lease == null) {
            return false;
        }
        lease.lastActivityNanos = System.nanoTime();
        return true;
    }

    public static synchronized boolean isTransmitting(ServerPlayer player) {
        return ownsTransmission(player);
    }

    public static synchronized int releaseTransmission(ServerPlayer player) {
        return releaseLocked(player.m_20148_());
    }

    public static synchronized void removePlayer(UUID playerId) {
        releaseLocked(playerId);
    }

    public static synchronized void clearAll() {
        ACTIVE_BY_CHANNEL.clear();
        CHANNEL_BY_PLAYER.clear();
    }

    /**
     * Returns 0 when the player is null, m_6084_ is false, m_5833_ is true, the equipped stack
     * reports m_41619_, the radio is not powered, or the profile is not usable. Otherwise it
     * returns the profile's channel, and callers treat any value above 0 as usable.
     */
    private static int usableChannel(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return 0;
        }
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_() || !RadioItemData.isPowered(radio)) {
            return 0;
        }
        RadioNetworkProfile profile = RadioNetworkProfile.from(player, radio);
        return profile.isUsable() ? profile.channel() : 0;
    }

    /**
     * Removes the player's pair record but frees the lease only if this player still holds it, so
     * a release never evicts another player's lease on the same pair. Returns the released
     * channel, or 0 when nothing was recorded.
     */
    private static int releaseLocked(UUID playerId) {
        ChannelKey key = CHANNEL_BY_PLAYER.remove(playerId);
        if (key == null) {
            return 0;
        }
        TransmissionLease lease = ACTIVE_BY_CHANNEL.get(key);
        if (lease != null && lease.playerId.equals(playerId)) {
            ACTIVE_BY_CHANNEL.remove(key);
        }
        return key.channel;
    }

    private static void cleanupExpired(long now) {
        Iterator<Map.Entry<ChannelKey, TransmissionLease>> iterator = ACTIVE_BY_CHANNEL.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChannelKey, TransmissionLease> entry = iterator.next();
            TransmissionLease lease = entry.getValue();
            // The two-argument remove clears the player's record only if it still points at this
            // pair, so a record for a newer pair survives.
            if (now - lease.lastActivityNanos > LEASE_TIMEOUT_NANOS) {
                iterator.remove();
                CHANNEL_BY_PLAYER.remove(lease.playerId, entry.getKey());
            }
        }
    }

    public enum RequestStatus {
        GRANTED,
        BUSY,
        INVALID
    }

    public record RequestResult(RequestStatus status, int channel) {
    }

    private record ChannelKey(ResourceKey<Level> dimension, int channel) {
    }

    private static final class TransmissionLease {
        private final UUID playerId;
        private long lastActivityNanos;

        private TransmissionLease(UUID playerId, long lastActivityNanos) {
            this.playerId = playerId;
            this.lastActivityNanos = lastActivityNanos;
        }
    }
}
