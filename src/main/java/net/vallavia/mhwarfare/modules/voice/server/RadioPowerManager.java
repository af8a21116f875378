/*
 * Drains the equipped radio's battery on every server tick, at a transmit, receive or standby rate
 * scaled by the radio's model. Fractional costs build up per player in a static map until at least
 * one whole permille can be taken from the battery. After each real change, depletion ends any
 * transmission and warns the player, fixed levels give a low-battery warning, and the radio state
 * is synced. markReceiving keeps the receive rate active for a short hold after incoming radio
 * audio. removePlayer and clearAll discard the saved state.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioModel;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RadioPowerManager {
    /**
     * Base rates in permille per tick before model multipliers: standby takes one permille per
     * 1200 ticks, receive one per 200, transmit one per 40.
     */
    private static final double STANDBY_COST_PER_TICK = 1.0D / 1200.0D;
    private static final double RECEIVE_COST_PER_TICK = 1.0D / 200.0D;
    private static final double TRANSMIT_COST_PER_TICK = 1.0D / 40.0D;
    private static final long RECEIVE_HOLD_TICKS = 20L;

    /**
     * Keyed by player UUID; an entry stays until removePlayer or clearAll drops it.
     */
    private static final Map<UUID, DrainState> STATES = new HashMap<>();

    private RadioPowerManager() {
    }

    public static void markReceiving(ServerPlayer player) {
        if (player == null) {
            return;
        }

        DrainState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new DrainState());
        // Math.max stops a later call from shortening a longer hold; a call at game time 1000
        // holds receive mode up to 1020.
        state.receiveUntilGameTime = Math.max(state.receiveUntilGameTime, player.m_284548_().m_46467_() + RECEIVE_HOLD_TICKS);
    }

    public static void tick(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }

        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_() || !RadioItemData.isPowered(radio)) {
            return;
        }

        DrainState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new DrainState());
        long gameTime = player.m_284548_().m_46467_();
        boolean transmitting = RadioChannelManager.isTransmitting(player);
        // Transmitting takes priority over receiving. Receive mode still applies on the tick equal
        // to receiveUntilGameTime.
        boolean receiving = !transmitting && gameTime <= state.receiveUntilGameTime;

        RadioModel model = RadioItemData.getModel(radio);
        double costPerTick;
        if (transmitting) {
            costPerTick = TRANSMIT_COST_PER_TICK * model.transmitPowerMultiplier();
        } else if (receiving) {
            costPerTick = RECEIVE_COST_PER_TICK * model.receivePowerMultiplier();
        } else {
            costPerTick = STANDBY_COST_PER_TICK * model.standbyPowerMultiplier();
        }

        // With a transmit multiplier of 2, the cost is 0.05 per tick, so about 20 ticks pass
        // between whole-permille drains.
        state.pendingPermille += costPerTick;
        int wholeDrain = (int) Math.floor(state.pendingPermille);
        if (wholeDrain <= 0) {
            return;
        }

        // Only the whole part is taken from the battery; the leftover fraction carries into later
        // ticks so no cost is lost.
        state.pendingPermille -= wholeDrain;
        int before = RadioItemData.getBatteryPermille(radio);
        int after = RadioItemData.drainBattery(radio, wholeDrain);

        // An unchanged stored value skips the messages and the sync below, so a flat battery is
        // not handled again on every tick.
        if (after == before) {
            return;
        }

        // At zero the player's transmission is released and the client gets an INVALID
        // push-to-talk state for the radio's channel.
        if (after <= 0) {
            RadioChannelManager.releaseTransmission(player);
            VoiceNetwork.sendToPlayer(player, new ClientboundRadioPttStatePacket(
                    ClientboundRadioPttStatePacket.State.INVALID,
                    RadioItemData.getChannel(radio)
            ));
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.radio_battery_depleted").m_130940_(ChatFormatting.RED),
                    true
            );
        } else if (after == 200 || after == 100 || after == 50) {
            player.m_5661_(
                    Component.m_237110_("message.mhwarfare.radio_battery_low", new Object[]{after / 10}).m_130940_(ChatFormatting.YELLOW),
                    true
            );
        }

        RadioEquipmentApi.syncTo(player);
    }

    public static void removePlayer(UUID playerId) {
        STATES.remove(playerId);
    }

    public static void clearAll() {
        STATES.clear();
    }

    /**
     * Per-player carry-over of unspent fractional cost, plus the game time until which the receive
     * rate applies.
     */
    private static final class DrainState {
        private double pendingPermille;
        private long receiveUntilGameTime;
    }
}
