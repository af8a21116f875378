/*
 * Exercises the radio kit end to end. Covered are: equipping by using a radio, the kit screen and
 * its menu slot on server and client, the kit surviving death and respawn, each control action
 * with its chat message, push-to-talk channel leases, team network mode, battery drain and antenna
 * wear. Tests set up players and radios through VoiceWorld, act through host commands, key presses
 * or packets sent straight into the voice channel, then check item data, RadioChannelManager
 * state, chat messages or inbox packets. The kit holds the radio in slot 0, a spare battery in
 * slot 1 and an antenna in slot 2, and each test keeps to its own z row near x=3000.
 */
package net.vallavia.mhwarfare.modules.voice;

import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.channel;
import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.equipRadio;
import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.inbox;
import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.kit;
import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.voice.input.VoiceKeyMappings;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioControlPacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioPttPacket;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioNetworkMode;
import net.vallavia.mhwarfare.modules.voice.radio.capability.IRadioEquipment;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.radio.menu.RadioEquipmentMenu;
import net.vallavia.mhwarfare.modules.voice.registry.ModItems;
import net.vallavia.mhwarfare.modules.voice.server.RadioChannelManager;
import org.junit.jupiter.api.Test;

class RadioKitTest {
    @Test
    void rightClickEquipsAndSyncsThenOpensTheKitScreenWithItsSlots() {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close", "tp 3000 64 600");
        IRadioEquipment kit = kit(h.player);
        // Empties all three kit slots so the use below starts from an empty kit whatever earlier
        // tests left.
        for (int slot = 0; slot < 3; slot++) {
            kit.setStackInSlot(slot, ItemStack.f_41583_);
        }
        h.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_RANGE_RADIO.get()));
        // Using the radio in hand moves it into slot 0 with the equipped message; the hand must
        // then be empty and the client's copy of the kit must show the same radio, which proves
        // the sync.
        assertTrue(TestHost.run("use").contains("[Dev] message.mhwarfare.radio_equipped"));
        assertSame(ModItems.LONG_RANGE_RADIO.get(), kit.getStackInSlot(0).m_41720_());
        assertTrue(h.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        assertSame(ModItems.LONG_RANGE_RADIO.get(), RadioEquipmentApi.getEquippedRadio(h.localPlayer).m_41720_());

        // With the long-range radio already equipped, using a portable radio opens the kit screen,
        // and the menu's radio slot must still show the long-range radio on both server and
        // client.
        h.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PORTABLE_RADIO.get()));
        String out = TestHost.run("use", "screen");
        try {
            assertTrue(out.contains("screen RadioEquipmentScreen"), out);
            assertSame(ModItems.LONG_RANGE_RADIO.get(),
                    h.player.f_36096_.m_38853_(RadioEquipmentMenu.RADIO_MENU_SLOT).m_7993_().m_41720_());
            assertSame(ModItems.LONG_RANGE_RADIO.get(),
                    h.localPlayer.f_36096_.m_38853_(RadioEquipmentMenu.RADIO_MENU_SLOT).m_7993_().m_41720_());
            // The screen's ">" button steps the channel on the server.
            assertTrue(TestHost.run("click 1").contains("message.mhwarfare.radio_channel_changed[2]"));
        } finally {
            // Runs even on failure, so later tests start with no screen open and nothing in the
            // main hand.
            TestHost.run("close");
            h.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void theKitCarriesOverWhenDevDiesToATm62bAndRespawns() {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close", "tp 3000.5 64 800.5");
        // Kept so the check below can show that respawn hands the host a different player object.
        ServerPlayer dead = h.player;
        equipRadio(dead, 11);
        // Summons a payload 2 blocks east whose detonation game time is 1; the test expects a
        // single tick to set it off and kill the player.
        String out = TestHost.run("summon baba_yaga_payload 3002.5 64 800.5 {PayloadKind:1,DetonationGameTime:1l}", "tick");
        assertTrue(out.contains("Dev died"), out);
        // After respawn, both the text of the kit screen opened by key and the new player's
        // equipped radio must show channel 11, the channel set before death.
        out = TestHost.run("respawn", "key key.mhwarfare.open_radio_equipment", "text", "close");
        assertNotSame(dead, h.player);
        assertEquals(11, RadioItemData.getChannel(RadioEquipmentApi.getEquippedRadio(h.player)));
        assertTrue(out.contains("screen.mhwarfare.radio_channel[11]"), out);
    }

    @Test
    void controlsChangeTheRadioWithTheirMessages() {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close");
        ServerPlayer p = player("RadioOperator", 3000, 64, 700);
        ItemStack radio = equipRadio(p, 16);
        // Stepping up from 16 wraps to 1 and stepping down from 1 wraps back to 16, so 16 is the
        // top channel.
        assertEquals("message.mhwarfare.radio_channel_changed[1]", control(p, ServerboundRadioControlPacket.Action.NEXT_CHANNEL));
        assertEquals("message.mhwarfare.radio_channel_changed[16]", control(p, ServerboundRadioControlPacket.Action.PREVIOUS_CHANNEL));

        // A freshly equipped radio is on, so the first toggle turns it off.
        assertEquals("message.mhwarfare.radio_powered_off", control(p, ServerboundRadioControlPacket.Action.TOGGLE_POWER));
        // With the battery at 0, the toggle refuses to power on and reports the empty battery, and
        // the power switch stays off.
        RadioItemData.setBatteryPermille(radio, 0);
        assertEquals("message.mhwarfare.radio_battery_empty", control(p, ServerboundRadioControlPacket.Action.TOGGLE_POWER));
        assertFalse(RadioItemData.isPowerSwitchOn(radio));

        RadioItemData.setBatteryPermille(radio, 100);
        ItemStack spare = new ItemStack(ModItems.RADIO_BATTERY.get());
        RadioBatteryItemData.setChargePermille(spare, 900);
        kit(p).setStackInSlot(1, spare);
        // Radio at 100 permille and spare at 900: the message gives both charges in percent, 90
        // for the battery going in and 10 for the one taken out, and the radio then reads 900.
        assertEquals("message.mhwarfare.radio_battery_swapped[90, 10]", control(p, ServerboundRadioControlPacket.Action.SWAP_BATTERY));
        assertEquals(900, RadioItemData.getBatteryPermille(kit(p).getStackInSlot(0)));

        // A long-range battery does not fit the portable radio, so this swap is refused.
        kit(p).setStackInSlot(1, new ItemStack(ModItems.LONG_RANGE_RADIO_BATTERY.get()));
        assertTrue(control(p, ServerboundRadioControlPacket.Action.SWAP_BATTERY).startsWith("message.mhwarfare.radio_incompatible_battery"));

        // Antenna worn down to 400 permille; replacing it from slot 2 restores 1000 and uses up
        // the spare.
        RadioItemData.setAntennaHealthPermille(kit(p).getStackInSlot(0), 400);
        kit(p).setStackInSlot(2, new ItemStack(ModItems.RADIO_ANTENNA.get()));
        assertEquals("message.mhwarfare.radio_antenna_replaced", control(p, ServerboundRadioControlPacket.Action.REPLACE_ANTENNA));
        assertEquals(1000, RadioItemData.getAntennaHealthPermille(kit(p).getStackInSlot(0)));
        assertTrue(kit(p).getStackInSlot(2).m_41619_());

        // For network mode and encryption key only a change is checked, so any cycle order passes.
        String mode = RadioItemData.getNetworkMode(kit(p).getStackInSlot(0)).name();
        assertTrue(control(p, ServerboundRadioControlPacket.Action.CYCLE_NETWORK_MODE).startsWith("message.mhwarfare.radio_network_mode_changed"));
        assertNotEquals(mode, RadioItemData.getNetworkMode(kit(p).getStackInSlot(0)).name());
        String key = RadioItemData.getEncryptionKey(kit(p).getStackInSlot(0)).name();
        assertTrue(control(p, ServerboundRadioControlPacket.Action.NEXT_ENCRYPTION_KEY).startsWith("message.mhwarfare.radio_encryption_key_changed"));
        assertNotEquals(key, RadioItemData.getEncryptionKey(kit(p).getStackInSlot(0)).name());

        // The local keys ] [ and U send the same controls for the local player.
        TestHost.run("tp 3000 64 700");
        // The host's own radio goes to channel 5, and the next, previous and power keys step it to
        // 6, back to 5, then off; the power state must also show on the client's copy of the
        // radio.
        equipRadio(h.player, 5);
        String keyOut = TestHost.run("key key.mhwarfare.next_radio_channel");
        assertTrue(keyOut.contains("[Dev] message.mhwarfare.radio_channel_changed[6]"), keyOut);
        assertTrue(TestHost.run("key key.mhwarfare.previous_radio_channel").contains("[Dev] message.mhwarfare.radio_channel_changed[5]"));
        assertTrue(TestHost.run("key key.mhwarfare.toggle_radio_power").contains("[Dev] message.mhwarfare.radio_powered_off"));
        assertFalse(RadioItemData.isPowered(RadioEquipmentApi.getEquippedRadio(h.localPlayer)));
    }

    @Test
    void radioPushToTalkReachesTheSameChannelInRangeAndHoldsItBusy() {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close", "tp 3000 64 -600");
        equipRadio(h.player, 3);
        ServerPlayer same = player("OnChannel3", 3020, 64, -600);
        ServerPlayer other = player("OnChannel4", 2980, 64, -600);
        ServerPlayer unpowered = player("RadioOff", 3000, 64, -620);
        // OnChannel3 is 20 blocks east on channel 3, OnChannel4 is 20 blocks west on channel 4,
        // and RadioOff is on channel 3 but switched off, so only the first should hear the host.
        equipRadio(same, 3);
        equipRadio(other, 4);
        RadioItemData.setPowered(equipRadio(unpowered, 3), false);

        // The key is pressed directly rather than through hold(), so the lease can be checked
        // while the key is still down.
        net.minecraft.client.KeyMapping.m_90837_(VoiceKeyMappings.RADIO_PUSH_TO_TALK.getKey(), true);
        String out;
        try {
            out = VoiceWorld.ticksFor(900);
            assertTrue(RadioChannelManager.isTransmitting(h.player));
            // While the host holds channel 3, another player's START on that channel is answered
            // BUSY for channel 3.
            channel().sendFromPlayer(same, new ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action.START));
            assertEquals(new ClientboundRadioPttStatePacket(ClientboundRadioPttStatePacket.State.BUSY, 3), lastPtt(same));
        } finally {
            // Released in finally so the key never stays down into later tests.
            net.minecraft.client.KeyMapping.m_90837_(VoiceKeyMappings.RADIO_PUSH_TO_TALK.getKey(), false);
        }
        // Further ticks let the STOP sent on release reach the server and let late frames print.
        out += VoiceWorld.ticksFor(400);
        String radio = "received ClientboundVoicePacket[speakerId=" + h.player.m_20148_() + ", route=RADIO, proximityMode=NORMAL";
        assertTrue(out.contains("OnChannel3 " + radio), out);
        assertTrue(out.contains("radioChannel=3"), out);
        assertFalse(out.contains("OnChannel4 " + radio), out);
        assertFalse(out.contains("RadioOff " + radio), out);
        // Releasing P sent STOP: the channel is free for the next speaker.
        assertFalse(RadioChannelManager.isTransmitting(h.player));
        // With the channel free again, START is GRANTED, and STOP is answered RELEASED for channel
        // 3.
        channel().sendFromPlayer(same, new ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action.START));
        assertEquals(ClientboundRadioPttStatePacket.State.GRANTED, lastPtt(same).state());
        channel().sendFromPlayer(same, new ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action.STOP));
        assertEquals(new ClientboundRadioPttStatePacket(ClientboundRadioPttStatePacket.State.RELEASED, 3), lastPtt(same));
    }

    @Test
    void teamModeRadioReachesTheSendersTeamOnly() {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close", "tp 3000 64 -1100");
        ServerPlayer mate = player("Teammate", 3020, 64, -1100);
        ServerPlayer other = player("OtherTeam", 2980, 64, -1100);
        for (ServerPlayer p : List.of(h.player, mate, other)) {
            // All three radios are on channel 9 in TEAM mode, so team membership is the only thing
            // that separates who hears.
            RadioItemData.setNetworkMode(equipRadio(p, 9), RadioNetworkMode.TEAM);
        }
        // The host and Teammate join red, while OtherTeam joins blue, although it is just as close
        // and on the same channel.
        TestHost.run("/team add red", "/team add blue", "/team join red", "/team join red Teammate",
                "/team join blue OtherTeam");
        String out;
        try {
            out = VoiceWorld.hold(VoiceKeyMappings.RADIO_PUSH_TO_TALK, 900) + VoiceWorld.ticksFor(400);
        } finally {
            // Runs in finally on the red and blue team names created above, so the team setup does
            // not outlast this test.
            h.overworld.m_6188_().m_83475_(h.overworld.m_6188_().m_83489_("red"));
            h.overworld.m_6188_().m_83475_(h.overworld.m_6188_().m_83489_("blue"));
        }
        String radio = "received ClientboundVoicePacket[speakerId=" + h.player.m_20148_() + ", route=RADIO";
        assertTrue(out.contains("Teammate " + radio), out);
        assertFalse(out.contains("OtherTeam " + radio), out);
    }

    @Test
    void poweredRadioDrainsFasterWhileTransmittingAndSwitchesOffWhenEmpty() {
        VoiceWorld.host();
        ServerPlayer p = player("DrainingRadio", 3000, 64, 900);
        ItemStack radio = equipRadio(p, 7);
        TestHost.run("tick 100");
        // A fresh radio starts at 1000 permille, so what is missing after 100 ticks is the standby
        // drain. The transmitting loss then subtracts that as well: with standby 5 and a reading
        // of 985 after 200 ticks, transmitDrain is 1000-5-985=10.
        int standbyDrain = 1000 - RadioItemData.getBatteryPermille(radio);
        assertEquals(RadioChannelManager.RequestStatus.GRANTED, RadioChannelManager.requestStart(p).status());
        TestHost.run("tick 100");
        int transmitDrain = 1000 - standbyDrain - RadioItemData.getBatteryPermille(radio);
        assertTrue(transmitDrain > standbyDrain, standbyDrain + " vs " + transmitDrain);

        // With 1 permille left while transmitting, 60 ticks must empty the battery. The radio then
        // powers off, the lease ends, and the player gets the depleted message and an INVALID
        // state for channel 7.
        RadioItemData.setBatteryPermille(radio, 1);
        RadioChannelManager.requestStart(p);
        String out = TestHost.run("tick 60");
        assertEquals(0, RadioItemData.getBatteryPermille(radio));
        assertFalse(RadioItemData.isPowered(radio));
        assertFalse(RadioChannelManager.isTransmitting(p));
        assertTrue(out.contains("[DrainingRadio] message.mhwarfare.radio_battery_depleted"), out);
        assertTrue(out.contains("DrainingRadio received ClientboundRadioPttStatePacket[state=INVALID, channel=7]"), out);
    }

    @Test
    void heavyExplosionDamageWearsTheAntennaButLightHitsDoNot() {
        VoiceWorld.host();
        ServerPlayer p = player("Wounded", 3000, 64, 950);
        ItemStack radio = equipRadio(p, 2);
        p.f_19802_ = 0;
        // A 3-point hit leaves the antenna at 1000, while a 5-point hit takes 150 off, down to
        // 850, reported as 85 percent. The wear threshold therefore lies above 3 and at or below
        // 5.
        p.m_6469_(p.m_269291_().m_269036_(null, null), 3.0F);
        assertEquals(1000, RadioItemData.getAntennaHealthPermille(radio));
        p.f_19802_ = 0;
        p.m_6469_(p.m_269291_().m_269036_(null, null), 5.0F);
        assertEquals(850, RadioItemData.getAntennaHealthPermille(radio));
        assertTrue(messages(p).contains("message.mhwarfare.radio_antenna_damaged[85]"));
        p.m_21153_(20.0F);
    }

    /**
     * Clears the list first so only replies to this one packet are read. Returns the first reply's
     * text, or an empty string if there was none, and clears the list again.
     */
    private static String control(ServerPlayer p, ServerboundRadioControlPacket.Action action) {
        p.receivedMessages.clear();
        channel().sendFromPlayer(p, new ServerboundRadioControlPacket(action));
        List<Component> messages = List.copyOf(p.receivedMessages);
        p.receivedMessages.clear();
        return messages.isEmpty() ? "" : messages.get(0).getString();
    }

    /**
     * Joins every message with newlines and drains the list, so each call sees only what arrived
     * since the last drain.
     */
    private static String messages(ServerPlayer p) {
        String all = p.receivedMessages.stream().map(Component::getString).collect(Collectors.joining("\n"));
        p.receivedMessages.clear();
        return all;
    }

    /**
     * Drains the whole inbox and keeps the last push-to-talk state packet, or null if none came;
     * all other packets are discarded.
     */
    private static ClientboundRadioPttStatePacket lastPtt(ServerPlayer p) {
        List<Object> packets = inbox(p);
        ClientboundRadioPttStatePacket last = null;
        for (Object packet : packets) {
            if (packet instanceof ClientboundRadioPttStatePacket state) last = state;
        }
        return last;
    }
}
