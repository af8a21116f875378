/*
 * Drives the client side of voice chat from one shared instance: each client tick reads the
 * proximity and radio push-to-talk keys, advances two transmit latches, starts or stops the
 * microphone and playback lines with idle grace periods and retry back-off, and sends batched
 * packets to the server. Captured frames arrive through a listener at onCapturedFrame, where they
 * are preprocessed, mu-law encoded and routed to the radio batcher, the voice-activation path or
 * the proximity batcher, with radio first. A radio transmission is a lease: a START sets a pending
 * flag, and the server's GRANTED, BUSY, RELEASED or INVALID reply settles it through
 * handleRadioPttState, while STOP is queued and sent at the end of a tick. Incoming packets are
 * filtered by keepalive level, squelch and mute, decoded frame by frame and handed to the local
 * monitor. Audio and network errors are logged and held as one pending message until the next tick
 * shows it.
 */
package net.vallavia.mhwarfare.modules.voice.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.LineUnavailableException;

import net.vallavia.mhwarfare.client.ClientText;
import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.client.audio.AudioDeviceInfo;
import net.vallavia.mhwarfare.modules.voice.client.audio.LocalAudioMonitor;
import net.vallavia.mhwarfare.modules.voice.client.audio.MicrophoneCaptureEngine;
import net.vallavia.mhwarfare.modules.voice.client.audio.VoicePreprocessor;
import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.vallavia.mhwarfare.modules.voice.client.network.VoicePacketBatcher;
import net.vallavia.mhwarfare.modules.voice.client.screen.PlayerVoiceControlsScreen;
import net.vallavia.mhwarfare.modules.voice.client.screen.VoiceHudScaleScreen;
import net.vallavia.mhwarfare.modules.voice.client.screen.VoiceSettingsScreen;
import net.vallavia.mhwarfare.modules.voice.codec.MuLawCodec;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;
import net.vallavia.mhwarfare.modules.voice.input.VoiceKeyMappings;
import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundProximityModePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioPttPacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceActivationMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceTransmitLatch;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client runtime orchestration of physical input, transmission state, playback, UI, and packet I/O.
 */
public final class VoiceClientController {
    /**
     * Single shared controller; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final VoiceClientController INSTANCE = new VoiceClientController();

    /**
     * Back-off before a failed microphone or playback device is tried again, so a missing device
     * is not reopened on every tick.
     */
    private static final long AUDIO_RETRY_DELAY_NANOS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * After the last reason to capture ends, the microphone keeps running this long, so a quick
     * re-press does not reopen the line; updateCaptureState moves the deadline forward while
     * demand lasts.
     */
    private static final long CAPTURE_IDLE_GRACE_NANOS = TimeUnit.SECONDS.toNanos(2L);
    /**
     * Same grace as capture, applied to the playback mixer by updateOutputState.
     */
    private static final long OUTPUT_IDLE_GRACE_NANOS = TimeUnit.SECONDS.toNanos(2L);
    /**
     * isRadioReceiving stays true until this long after the last accepted radio packet; the
     * squelch open and close tones follow that edge.
     */
    private static final long RADIO_RECEIVE_HOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(750L);
    /**
     * How long the busy indicator stays up after a BUSY reply once the radio key is no longer
     * held.
     */
    private static final long RADIO_BUSY_HOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(1300L);
    /**
     * In HOLD mode a key release must last this long before the radio latch sees it, so a brief
     * flicker of the key does not end the lease.
     */
    private static final long RADIO_HOLD_RELEASE_GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(160L);
    /**
     * Frames voice activation keeps sending after the level drops below the threshold; at the 20
     * ms frame size that logDevices reports, this is 360 ms.
     */
    private static final int VOICE_ACTIVATION_HANGOVER_FRAMES = 18;
    /**
     * Frames kept from just before voice activation triggers and sent ahead of the first loud
     * frame; four 20 ms frames give 80 ms of lead-in.
     */
    private static final int VOICE_ACTIVATION_PRE_ROLL_FRAMES = 4;
    /**
     * Radio packets with an audio level at or below this permille count as silent keepalives and
     * are ignored for reception, speaker tracking and playback.
     */
    private static final int RADIO_SILENT_KEEPALIVE_MAX_LEVEL = 3;

    /**
     * Shared with the screens; changes made through this controller are written back with save.
     */
    private final VoiceClientSettings settings = VoiceClientSettings.getInstance();
    /**
     * Holds per-stream processing state; it is reset whenever capture starts or stops, or the
     * input device or processing settings change.
     */
    private final VoicePreprocessor preprocessor = new VoicePreprocessor();
    /**
     * Frames and failures from the capture engine are forwarded to onCapturedFrame and
     * onAudioFailure; the fields those touch are volatile, atomic or guarded by
     * voiceActivationLock because the tick path reads and writes them too.
     */
    private final MicrophoneCaptureEngine captureEngine = new MicrophoneCaptureEngine(new MicrophoneCaptureEngine.FrameListener() {
        @Override
        public void onFrame(short[] pcmSamples, long capturedAtNanos) {
            VoiceClientController.this.onCapturedFrame(pcmSamples, capturedAtNanos);
        }

        @Override
        public void onFailure(String message, Throwable throwable) {
            VoiceClientController.this.onAudioFailure(message, throwable);
        }
    });
    /**
     * One mixer serves both self-monitoring and remote playback; its route volumes are pushed
     * every tick and again after each start.
     */
    private final LocalAudioMonitor localMonitor = new LocalAudioMonitor();
    /**
     * Each route has its own batcher, so a radio lease can discard or flush its frames without
     * touching proximity audio.
     */
    private final VoicePacketBatcher proximityPacketBatcher = new VoicePacketBatcher(VoiceRoute.PROXIMITY);
    private final VoicePacketBatcher radioPacketBatcher = new VoicePacketBatcher(VoiceRoute.RADIO);

    /**
     * Failure text is parked here and shown by clientTick; compareAndSet against null keeps only
     * the first message until it is shown, so a burst of failures yields one line.
     */
    private final AtomicReference<String> pendingFailureMessage = new AtomicReference<>();
    /**
     * Device fallback notices use the same first-wins handoff as failures.
     */
    private final AtomicReference<String> pendingInfoMessage = new AtomicReference<>();

    /**
     * Turns the proximity key into a transmit state for HOLD and TOGGLE; in VOICE mode it is only
     * reset to follow the key.
     */
    private final VoiceTransmitLatch localTransmitLatch = new VoiceTransmitLatch();
    /**
     * Radio key latch; its transmitting state means the user wants a lease, not that the server
     * has granted one.
     */
    private final VoiceTransmitLatch radioTransmitLatch = new VoiceTransmitLatch();
    private final ActiveSpeakerTracker activeSpeakerTracker = new ActiveSpeakerTracker();
    /**
     * Guards voiceActivationTransmitting, the hangover counter and the pre-roll queue, which both
     * captured frames and resets from the tick and settings paths change.
     */
    private final Object voiceActivationLock = new Object();
    /**
     * Holds at most VOICE_ACTIVATION_PRE_ROLL_FRAMES encoded frames while voice activation is
     * idle.
     */
    private final ArrayDeque<PendingEncodedFrame> voiceActivationPreRoll = new ArrayDeque<>();
    private volatile boolean initialized;
    private volatile boolean voiceActivationTransmitting;
    private int voiceActivationHangoverFrames;
    /**
     * True while proximity audio is being sent; kept false while a radio lease is active or
     * requested.
     */
    private volatile boolean localTransmitActive;
    /**
     * Set only once the server grants the lease; radioPttRequestPending covers the gap between
     * START and the reply.
     */
    private volatile boolean radioTransmitActive;
    /**
     * Debounced key state from stabilizeRadioPttInput; radioPttPhysicalDown holds the raw key
     * value.
     */
    private volatile boolean radioPttDown;
    private volatile boolean radioPttPhysicalDown;
    /**
     * Time the HOLD-mode release was first seen, or 0 while no release is being timed.
     */
    private volatile long radioReleaseCandidateNanos;
    private volatile boolean radioPttRequestPending;
    /**
     * Set when a STOP must reach the server; flushPendingRadioStop sends it at the end of a tick
     * and clears it.
     */
    private volatile boolean radioStopPending;
    /**
     * Channel from the last GRANTED reply, or 0 when none; canContinueRadioTransmission ends the
     * lease if the equipped radio leaves this channel.
     */
    private volatile int radioGrantedChannel;
    private volatile boolean radioChannelBusy;
    private volatile int radioBusyChannel;
    private volatile long radioBusyUntilNanos;
    private volatile boolean monitorEnabled;
    /**
     * When false, syncProximityModeIfNeeded sends the mode on the next tick; when true, the mode
     * is resent every 10 seconds while connected.
     */
    private volatile boolean proximityModeSynced;
    private volatile long lastProximityModeSyncNanos;
    /**
     * Normalized RMS of the latest processed frame, read through latestRms and
     * microphoneLevelPercent.
     */
    private volatile double latestRms;
    private volatile long lastCapturedAtNanos;
    /**
     * These four are System.nanoTime deadlines; 0 means no wait and no grace period.
     */
    private long nextCaptureRetryNanos;
    private long nextOutputRetryNanos;
    private long captureIdleDeadlineNanos;
    private long outputIdleDeadlineNanos;

    /**
     * Each radio refusal message is shown once, until a START is sent or the radio latch stops.
     */
    private boolean radioUnavailableMessageShown;
    private boolean radioPoweredOffMessageShown;
    private boolean radioBatteryEmptyMessageShown;
    /**
     * Last accepted radio reception; the channel, signal and relay fields below change for every
     * non-keepalive radio packet, even one later dropped by own transmission, squelch or mute.
     */
    private volatile long lastRadioReceiveNanos;
    private volatile int lastRadioReceiveChannel;
    private volatile int lastRadioSignalPermille;
    private volatile boolean lastRadioRelayed;
    private volatile String lastRadioSpeakerName = "";
    /**
     * Receiving state from the previous tick, used to detect squelch open and close edges.
     */
    private boolean wasRadioReceiving;

    private VoiceClientController() {
    }

    public static VoiceClientController getInstance() {
        return INSTANCE;
    }

    /**
     * Runs once: the first call loads settings, migrates the old key setting, applies saved
     * volumes to the monitor and logs the detected devices; later calls return at once.
     */
    public void initialize() {
        if (initialized)
            return;

        initialized = true;
        settings.load();
        VoiceKeyMappings.migrateLegacySettingsKey(settings);
        localMonitor.setProximityVolume(settings.proximityVolume());
        localMonitor.setRadioVolume(settings.radioVolume());
        logDevices();
    }

    /**
     * Meant to run once per client tick with the raw key states. The local latch is updated before
     * the radio input, so VOICE mode sees the radio flags as they stood before this tick's radio
     * changes. Pending messages show before devices are started or stopped, packets drain after
     * the state changes so a flush from a stopped latch goes out this tick, and the radio STOP
     * goes last, behind the final radio frames.
     */
    public void clientTick(boolean localTalkKeyPressed, boolean radioPttPressed) {
        syncProximityModeIfNeeded();

        final VoiceTransmitLatch.Transition localTransition = updateLocalTransmissionState(localTalkKeyPressed);
        updateRadioPttInput(radioPttPressed);

        // A latch that just stopped sends its partial batch instead of leaving it waiting for more
        // frames.
        if (localTransition.stopped())
            proximityPacketBatcher.flush();

        final long now = System.nanoTime();
        // The stored busy flag clears only once the key is up and the 1300 ms hold has passed,
        // matching isRadioChannelBusy.
        if (radioChannelBusy && !radioPttDown && now >= radioBusyUntilNanos)
            radioChannelBusy = false;

        // getAndSet(null) takes the message and frees the slot for the next failure.
        final String failure = pendingFailureMessage.getAndSet(null);
        if (failure != null)
            displayClientMessage(Component.m_237113_(failure).m_130940_(ChatFormatting.RED));

        final String info = pendingInfoMessage.getAndSet(null);
        if (info != null)
            displayClientMessage(Component.m_237113_(info).m_130940_(ChatFormatting.YELLOW));

        updateListenerState();
        updateCaptureState();
        updateOutputState();
        // Volumes are pushed every tick, so a slider change takes effect even without a settings
        // callback.
        localMonitor.setProximityVolume(settings.proximityVolume());
        localMonitor.setRadioVolume(settings.radioVolume());
        // Compares this tick's receiving state with the last one to play squelch tones.
        updateRadioReceiveTransition();
        // Sends what the capture path has batched, or drops it when there is no connection.
        drainOutgoingVoicePackets();
        // Runs after the radio drain, so the last radio frames are sent before the STOP.
        flushPendingRadioStop();
    }


    public void openSettingsScreen(Screen parent) {
        Minecraft.m_91087_().m_91152_(new VoiceSettingsScreen(parent, this));
    }

    public void openPlayerVoiceControlsScreen(Screen parent) {
        Minecraft.m_91087_().m_91152_(new PlayerVoiceControlsScreen(parent, this));
    }

    public void openHudScaleScreen(Screen parent) {
        // The HUD scale screen edits settings directly rather than through this controller.
        Minecraft.m_91087_().m_91152_(new VoiceHudScaleScreen(parent, settings));
    }

    public void toggleLocalMonitor() {
        setLocalMonitorEnabled(!monitorEnabled);
    }

    /**
     * Disabling drops queued self-monitor audio; enabling clears the output retry wait, so the
     * mixer can open on the next tick even right after a failure.
     */
    public void setLocalMonitorEnabled(boolean enabled) {
        monitorEnabled = enabled;

        if (!enabled)
            localMonitor.clearLocalFrames();
        else
            nextOutputRetryNanos = 0L;

        final Component message = Component.m_237115_(enabled
                ? "message.mhwarfare.monitor_enabled"
                : "message.mhwarfare.monitor_disabled").m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY);

        displayClientMessage(message);
    }

    /**
     * Stopping capture here, with the retry wait and idle deadline cleared, lets
     * updateCaptureState open the new device on the next tick if capture is still wanted. If the
     * microphone is now off, proximity transmission stops and any radio lease or request ends with
     * a queued STOP.
     */
    public void onInputDeviceChanged() {
        captureEngine.stop();
        preprocessor.reset();
        latestRms = 0.0D;
        nextCaptureRetryNanos = 0L;
        captureIdleDeadlineNanos = 0L;

        if (!settings.microphoneEnabled()) {
            stopLocalTransmission(VoiceKeyMappings.LOCAL_PUSH_TO_TALK.m_90857_(), false);
            endRadioTransmission(true);
        }
    }

    /**
     * Stops proximity transmission without a notice and clears the hangover and pre-roll, so no
     * frames from the old mode carry into the new one.
     */
    public void onLocalActivationModeChanged() {
        stopLocalTransmission(VoiceKeyMappings.LOCAL_PUSH_TO_TALK.m_90857_(), false);
        resetVoiceActivation();
        settings.save();

        // The switch covers all three activation modes with no default, so a new mode constant
        // stops this from compiling until it gets a message.
        final String messageKey = switch (settings.localActivationMode()) {
            case HOLD -> "message.mhwarfare.activation_hold_selected";
            case TOGGLE -> "message.mhwarfare.activation_toggle_selected";
            case VOICE -> "message.mhwarfare.activation_voice_selected";
        };

        displayClientMessage(Component.m_237115_(messageKey).m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Releases any radio lease with the release tone, then aligns the debounced key state and the
     * latch with the key as it is now, so the new mode starts from that state.
     */
    public void onRadioActivationModeChanged() {
        endRadioTransmission(true);
        resetRadioPttInputState(VoiceKeyMappings.RADIO_PUSH_TO_TALK.m_90857_());
        radioTransmitLatch.reset(radioPttDown);
        settings.save();

        // Any mode other than HOLD is reported as toggle.
        final Component message = Component.m_237115_(settings.radioActivationMode() == VoiceActivationMode.HOLD
                ? "message.mhwarfare.radio_activation_hold_selected"
                : "message.mhwarfare.radio_activation_toggle_selected").m_130940_(ChatFormatting.AQUA);
        displayClientMessage(message);
    }

    /**
     * Moves to the next proximity mode and applies it at once.
     */
    public void cycleProximityVoiceMode() {
        settings.setProximityVoiceMode(settings.proximityVoiceMode().next());
        onProximityVoiceModeChanged();
    }

    /**
     * Pending proximity frames are dropped because they were batched under the old mode; clearing
     * the sync flag makes the next sync call send the new mode at once instead of waiting for the
     * 10 second resend.
     */
    public void onProximityVoiceModeChanged() {
        proximityPacketBatcher.discardPending();
        proximityModeSynced = false;
        lastProximityModeSyncNanos = 0L;
        settings.save();
        syncProximityModeIfNeeded();

        final ProximityVoiceMode mode = settings.proximityVoiceMode();
        // The range is rounded to whole blocks, e.g. 12.5 shows as 13.
        displayClientMessage(Component.m_237110_(
                "message.mhwarfare.proximity_mode_changed",
                Component.m_237115_("proximity_mode.mhwarfare." + mode.configValue()),
                Math.round(mode.rangeBlocks()))
                .m_130940_(ChatFormatting.AQUA));
    }

    public void onProximityAudioSettingsChanged() {
        localMonitor.setProximityVolume(settings.proximityVolume());
    }

    /**
     * With the mixer stopped and both deadlines cleared, updateOutputState opens the new device on
     * the next tick if playback is still wanted.
     */
    public void onOutputDeviceChanged() {
        localMonitor.stop();
        nextOutputRetryNanos = 0L;
        outputIdleDeadlineNanos = 0L;
    }

    /**
     * Clears preprocessor state whenever processing settings change.
     */
    public void onProcessingSettingsChanged() {
        preprocessor.reset();
    }

    public void onRadioAudioSettingsChanged() {
        localMonitor.setRadioVolume(settings.radioVolume());
    }

    /**
     * Ignores packets while f_91074_ is null or when the speaker id equals its own id. The name is
     * resolved and remembered even for muted speakers, so they stay listed in the voice controls.
     */
    public void receiveRemoteVoice(ClientboundVoicePacket packet) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20148_().equals(packet.speakerId()))
            return;

        final String speakerName = resolveSpeakerName(packet.speakerId());
        settings.rememberPlayerName(packet.speakerId(), speakerName);
        final boolean muted = settings.isPlayerMuted(packet.speakerId());

        // Radio checks run in order: keepalive level, then channel and signal bookkeeping, then
        // own transmission, then squelch. E.g. a squelch of 0.25 becomes 250 permille, so a packet
        // with signal 240 is dropped.
        if (packet.route() == VoiceRoute.RADIO) {
            if (packet.audioLevelPermille() <= RADIO_SILENT_KEEPALIVE_MAX_LEVEL)
                return;

            lastRadioReceiveChannel = packet.radioChannel();
            lastRadioSignalPermille = packet.signalPermille();
            lastRadioRelayed = packet.relayed();

            // While this client holds or requests a lease, incoming radio is neither tracked nor
            // played.
            if (radioTransmitActive || radioPttRequestPending)
                return;

            final int squelchPermille = (int) Math.round(settings.radioSquelchThreshold() * 1000.0D);
            if (packet.signalPermille() < squelchPermille)
                return;

            // Muted speakers do not open the squelch or show as the last radio speaker.
            if (!muted) {
                lastRadioReceiveNanos = System.nanoTime();
                lastRadioSpeakerName = speakerName;
            }
        }

        // The speaker is marked and its volume and mute pushed to the mixer before the mute check,
        // so a muted player still shows as talking.
        activeSpeakerTracker.mark(packet.speakerId(), speakerName, packet.route(), packet.audioLevelPermille(), muted);
        localMonitor.setSpeakerPreferences(packet.speakerId(), settings.playerVolume(packet.speakerId()), muted);

        if (muted)
            return;

        // Payload holds consecutive mu-law frames of 480 bytes each
        final byte[] payload = packet.audioBytesView();
        final int frameCount = packet.frameCount();
        // The long product avoids int overflow for large counts. The packet is dropped if the
        // payload is missing, the count is negative or the bytes cannot hold every frame, e.g. 3
        // frames need 1440 bytes; extra trailing bytes are ignored.
        if (payload == null || frameCount < 0 || (long) frameCount * 480L > payload.length)
            return;

        // Each frame decodes from its own 480-byte slice; a count of zero passes the check and
        // enqueues an empty batch.
        final short[][] decodedFrames = new short[frameCount][];
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            final int from = frameIndex * 480;
            decodedFrames[frameIndex] = MuLawCodec.decode(payload, from, 480);
        }
        localMonitor.enqueueRemoteBatch(
                packet.speakerId(),
                packet.route(),
                packet.sourceX(),
                packet.sourceY(),
                packet.sourceZ(),
                packet.signalPermille(),
                packet.proximityMode(),
                packet.occlusionPermille(),
                packet.firstSequence(),
                packet.discontinuity(),
                decodedFrames);
    }

    /**
     * Server replies to a START. RELEASED clears the lease and request without a tone and without
     * queuing a STOP; other states go to their handlers.
     */
    public void handleRadioPttState(ClientboundRadioPttStatePacket packet) {
        switch (packet.state()) {
            case GRANTED -> onRadioPttGranted(packet.channel());
            case BUSY -> onRadioPttBusy(packet.channel());
            case RELEASED -> {
                radioPttRequestPending = false;
                radioTransmitActive = false;
                radioGrantedChannel = 0;
            }
            case INVALID -> onRadioPttInvalid();
            default -> {
            }
        }
    }

    /**
     * If connected while a lease is held or requested, sends STOP directly instead of through
     * flushPendingRadioStop, ignoring a send failure. Every runtime field is then cleared, both
     * audio lines stopped and settings saved. initialized stays true, so a later initialize does
     * not reload settings.
     */
    public void shutdown() {
        if ((radioTransmitActive || radioPttRequestPending) && Minecraft.m_91087_().m_91403_() != null) {
            try {
                VoiceNetwork.sendToServer(new ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action.STOP));
            } catch (RuntimeException ignored) {
            }
        }

        localTransmitLatch.reset(false);
        radioTransmitLatch.reset(false);
        resetRadioPttInputState(false);
        resetVoiceActivation();
        activeSpeakerTracker.clear();
        localTransmitActive = false;
        radioTransmitActive = false;
        radioPttDown = false;
        radioPttRequestPending = false;
        radioStopPending = false;
        radioGrantedChannel = 0;
        radioChannelBusy = false;
        radioBusyChannel = 0;
        radioBusyUntilNanos = 0L;
        radioUnavailableMessageShown = false;
        radioPoweredOffMessageShown = false;
        radioBatteryEmptyMessageShown = false;
        monitorEnabled = false;
        proximityModeSynced = false;
        lastProximityModeSyncNanos = 0L;
        latestRms = 0.0D;
        lastCapturedAtNanos = 0L;
        lastRadioReceiveNanos = 0L;
        lastRadioReceiveChannel = 0;
        lastRadioSignalPermille = 0;
        lastRadioRelayed = false;
        lastRadioSpeakerName = "";
        wasRadioReceiving = false;
        nextCaptureRetryNanos = 0L;
        nextOutputRetryNanos = 0L;
        captureIdleDeadlineNanos = 0L;
        outputIdleDeadlineNanos = 0L;
        proximityPacketBatcher.reset();
        radioPacketBatcher.reset();
        captureEngine.stop();
        localMonitor.stop();
        preprocessor.reset();
        settings.save();
    }

    public VoiceClientSettings settings() {
        return settings;
    }

    /**
     * Live view of the tracker, used for speaker indicators.
     */
    public List<ActiveSpeakerTracker.ActiveSpeaker> activeSpeakers() {
        return activeSpeakerTracker.activeSpeakers();
    }

    /**
     * Builds the voice controls list from three sources in priority order: the tab list (online),
     * recent speakers, then players remembered in settings; putIfAbsent lets the earlier source
     * win. The local player is left out.
     */
    public List<PlayerVoiceEntry> playerVoiceEntries() {
        final Minecraft minecraft = Minecraft.m_91087_();
        final Map<UUID, PlayerVoiceEntry> entries = new LinkedHashMap<>();
        final UUID selfId = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();

        // Every tab list name is also remembered, so the player stays listed after leaving.
        if (minecraft.m_91403_() != null) {
            minecraft.m_91403_().m_105142_().forEach(info -> {
                if (info.m_105312_() == null)
                    return;

                final UUID playerId = info.m_105312_().getId();
                if (playerId == null || playerId.equals(selfId))
                    return;

                final String name = info.m_105312_().getName();
                settings.rememberPlayerName(playerId, name);
                entries.put(playerId, createPlayerVoiceEntry(playerId, name, true));
            });
        }

        for (UUID playerId : activeSpeakerTracker.recentPlayerIds()) {
            if (playerId.equals(selfId))
                continue;

            final String name = activeSpeakerTracker.recentName(playerId);
            entries.putIfAbsent(playerId, createPlayerVoiceEntry(playerId, name, false));
        }

        for (UUID playerId : settings.knownPlayerIds()) {
            if (playerId.equals(selfId))
                continue;

            final String name = settings.lastKnownPlayerName(playerId);
            entries.putIfAbsent(playerId, createPlayerVoiceEntry(playerId, name, false));
        }

        final List<PlayerVoiceEntry> result = new ArrayList<>(entries.values());
        // The first reversed applies only to the active key, so active entries sort first; online
        // is reversed on its own comparator, then names sort ignoring case.
        result.sort(Comparator
                .comparing(PlayerVoiceEntry::active).reversed()
                .thenComparing(Comparator.comparing(PlayerVoiceEntry::online).reversed())
                .thenComparing(PlayerVoiceEntry::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Stores the volume, pushes the value read back from settings to the mixer and saves at once.
     */
    public void setPlayerVolume(UUID playerId, double volume) {
        settings.setPlayerVolume(playerId, volume);
        localMonitor.setSpeakerPreferences(playerId, settings.playerVolume(playerId), settings.isPlayerMuted(playerId));
        settings.save();
    }

    /**
     * Stores the mute, pushes it to the mixer with the current volume and saves at once.
     */
    public void setPlayerMuted(UUID playerId, boolean muted) {
        settings.setPlayerMuted(playerId, muted);
        localMonitor.setSpeakerPreferences(playerId, settings.playerVolume(playerId), muted);
        settings.save();
    }

    /**
     * The name falls back from the given name to the saved name to the first eight characters of
     * the UUID, e.g. an id starting 123e4567- shows as 123e4567.
     */
    private PlayerVoiceEntry createPlayerVoiceEntry(UUID playerId, String fallbackName, boolean online) {
        String name = fallbackName == null || fallbackName.isBlank() ? settings.lastKnownPlayerName(playerId) : fallbackName;
        if (name == null || name.isBlank())
            name = playerId.toString().substring(0, 8);
        return new PlayerVoiceEntry(
                playerId,
                name,
                settings.playerVolume(playerId),
                settings.isPlayerMuted(playerId),
                activeSpeakerTracker.isActive(playerId),
                activeSpeakerTracker.lastRoute(playerId),
                activeSpeakerTracker.lastLevelPermille(playerId),
                online);
    }

    public List<AudioDeviceInfo> inputDevices() {
        return MicrophoneCaptureEngine.listCompatibleInputDevices();
    }

    public List<AudioDeviceInfo> outputDevices() {
        return LocalAudioMonitor.listCompatibleOutputDevices();
    }

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    public boolean isLocalTransmitActive() {
        return localTransmitActive;
    }

    public boolean isRadioTransmitActive() {
        return radioTransmitActive;
    }

    /**
     * True between sending START and the server's reply.
     */
    public boolean isRadioPttPending() {
        return radioPttRequestPending;
    }

    /**
     * Busy reads true while the key is held and for 1300 ms after a BUSY reply; clientTick clears
     * the stored flag once both lapse.
     */
    public boolean isRadioChannelBusy() {
        return radioChannelBusy && (radioPttDown || System.nanoTime() < radioBusyUntilNanos);
    }

    public int radioBusyChannel() {
        return radioBusyChannel;
    }

    public boolean isCaptureRunning() {
        return captureEngine.isRunning();
    }

    public boolean isOutputRunning() {
        return localMonitor.isRunning();
    }

    public double latestRms() {
        return latestRms;
    }

    public String activeInputName() {
        return captureEngine.activeDeviceName();
    }

    public int activeInputSampleRate() {
        return captureEngine.activeSampleRate();
    }

    public int activeInputChannels() {
        return captureEngine.activeChannels();
    }

    public String activeOutputName() {
        return localMonitor.activeDeviceName();
    }

    public int activeOutputSampleRate() {
        return localMonitor.activeSampleRate();
    }

    public int activeOutputChannels() {
        return localMonitor.activeChannels();
    }

    /**
     * Playback diagnostics, read straight from the monitor.
     */
    public int outputQueueFrames() {
        return localMonitor.queuedFrameCount();
    }

    public int outputUnderruns() {
        return localMonitor.underrunCount();
    }

    public int outputOverruns() {
        return localMonitor.overrunCount();
    }

    public int remoteSpeakerCount() {
        return localMonitor.remoteSpeakerCount();
    }

    public int remoteUnderruns() {
        return localMonitor.remoteUnderrunCount();
    }

    /**
     * Counts as receiving only while this client neither holds nor requests a lease and an
     * accepted packet arrived within the last 750 ms.
     */
    public boolean isRadioReceiving() {
        return !radioTransmitActive && !radioPttRequestPending
                && System.nanoTime() - lastRadioReceiveNanos < RADIO_RECEIVE_HOLD_NANOS;
    }

    public int lastRadioReceiveChannel() {
        return lastRadioReceiveChannel;
    }

    public int lastRadioSignalPermille() {
        return lastRadioSignalPermille;
    }

    public boolean lastRadioRelayed() {
        return lastRadioRelayed;
    }

    public String lastRadioSpeakerName() {
        return lastRadioSpeakerName;
    }

    /**
     * Maps the latest RMS to a percentage through Pcm16AudioMath.
     */
    public int microphoneLevelPercent() {
        return Pcm16AudioMath.levelPercent(latestRms);
    }

    /**
     * Skips while disconnected. A failed send leaves the flag and timestamp unchanged, so the next
     * tick tries again.
     */
    private void syncProximityModeIfNeeded() {
        if (Minecraft.m_91087_().m_91403_() == null)
            return;

        final long now = System.nanoTime();
        if (proximityModeSynced && now - lastProximityModeSyncNanos < TimeUnit.SECONDS.toNanos(10L))
            return;

        try {
            VoiceNetwork.sendToServer(new ServerboundProximityModePacket(settings.proximityVoiceMode()));
            proximityModeSynced = true;
            lastProximityModeSyncNanos = now;
        } catch (RuntimeException exception) {
            onAudioFailure("Unable to synchronize proximity voice mode", exception);
        }
    }

    /**
     * In VOICE mode the latch is bypassed: the state comes from voiceActivationTransmitting, set
     * by the capture path, and is forced off while a radio lease is active or requested. The
     * returned transition compares against the state before this tick, so clientTick can flush on
     * a stop.
     */
    private VoiceTransmitLatch.Transition updateLocalTransmissionState(boolean keyDown) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final boolean available = settings.microphoneEnabled() && minecraft.f_91074_ != null;

        if (settings.localActivationMode() == VoiceActivationMode.VOICE) {
            final boolean before = localTransmitActive;
            localTransmitLatch.reset(keyDown);
            localTransmitActive = available && voiceActivationTransmitting && !radioTransmitActive && !radioPttRequestPending;
            return new VoiceTransmitLatch.Transition(before, localTransmitActive);
        }

        final VoiceTransmitLatch.Transition transition = localTransmitLatch.update(settings.localActivationMode(), keyDown, available);
        localTransmitActive = transition.isTransmitting();

        // Only TOGGLE announces starts and stops; HOLD changes are silent.
        if (settings.localActivationMode() == VoiceActivationMode.TOGGLE) {
            if (transition.started())
                displayClientMessage(Component.m_237115_("message.mhwarfare.toggle_transmission_on").m_130940_(ChatFormatting.GREEN));
            else if (transition.stopped())
                displayClientMessage(Component.m_237115_("message.mhwarfare.toggle_transmission_off").m_130940_(ChatFormatting.GRAY));
        }

        return transition;
    }

    /**
     * Ends proximity transmission at once, clears voice activation and sends any partial batch;
     * the off message appears only when asked for and the latch was actually on.
     */
    private void stopLocalTransmission(boolean keyDown, boolean showMessage) {
        final VoiceTransmitLatch.Transition transition = localTransmitLatch.reset(keyDown);
        localTransmitActive = false;
        resetVoiceActivation();
        proximityPacketBatcher.flush();

        if (showMessage && transition.stopped())
            displayClientMessage(Component.m_237115_("message.mhwarfare.toggle_transmission_off").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Turns radio latch edges into lease actions: a start sends START, and if that is refused
     * locally the latch is reset so it does not stay on with no request behind it; a stop ends the
     * lease and re-arms the refusal messages. The last check ends a lease or request once the
     * microphone, player or radio no longer allow it.
     */
    private void updateRadioPttInput(boolean pttPressed) {
        radioPttPhysicalDown = pttPressed;
        radioPttDown = stabilizeRadioPttInput(pttPressed);

        final Minecraft minecraft = Minecraft.m_91087_();
        final boolean inputAvailable = settings.microphoneEnabled() && minecraft.f_91074_ != null;
        final VoiceTransmitLatch.Transition transition = radioTransmitLatch.update(settings.radioActivationMode(), radioPttDown, inputAvailable);

        if (transition.started()) {
            if (!requestRadioTransmission())
                radioTransmitLatch.reset(radioPttDown);
        } else if (transition.stopped()) {
            endRadioTransmission(true);
            radioUnavailableMessageShown = false;
            radioPoweredOffMessageShown = false;
            radioBatteryEmptyMessageShown = false;
            if (settings.radioActivationMode() == VoiceActivationMode.TOGGLE) {
                displayClientMessage(Component.m_237115_("message.mhwarfare.radio_toggle_transmission_off").m_130940_(ChatFormatting.GRAY));
            }
        }

        if ((radioTransmitActive || radioPttRequestPending) && !canContinueRadioTransmission())
            endRadioTransmission(true);
    }

    /**
     * In hold mode, a release is only accepted after it persists for a short grace period.
     */
    private boolean stabilizeRadioPttInput(boolean physicalDown) {
        // Outside HOLD the raw key is used. In HOLD a release seen at t=0 still reports down, as
        // it does at t=100 ms, and reads up only once 160 ms have passed, e.g. at t=170 ms; any
        // press in between restarts the wait.
        if (settings.radioActivationMode() != VoiceActivationMode.HOLD) {
            radioReleaseCandidateNanos = 0L;
            return physicalDown;
        }

        if (physicalDown) {
            radioReleaseCandidateNanos = 0L;
            return true;
        }

        // Already released, so there is nothing to time.
        if (!radioPttDown) {
            radioReleaseCandidateNanos = 0L;
            return false;
        }

        final long now = System.nanoTime();
        if (radioReleaseCandidateNanos == 0L) {
            radioReleaseCandidateNanos = now;
            return true;
        }

        if (now - radioReleaseCandidateNanos < RADIO_HOLD_RELEASE_GRACE_NANOS)
            return true;

        radioReleaseCandidateNanos = 0L;
        return false;
    }

    /**
     * Aligns the debounced and raw key state with the given value and drops any pending release.
     */
    private void resetRadioPttInputState(boolean physicalDown) {
        radioPttPhysicalDown = physicalDown;
        radioPttDown = physicalDown;
        radioReleaseCandidateNanos = 0L;
    }

    /**
     * Checks locally before asking the server, in this order: microphone and player, radio
     * equipped, battery above zero, powered on; each refusal message shows once until re-armed. On
     * success it clears the busy indicator, any old grant and the refusal flags, marks the request
     * pending and sends START.
     */
    private boolean requestRadioTransmission() {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (!settings.microphoneEnabled() || minecraft.f_91074_ == null)
            return false;

        final ItemStack radio = RadioEquipmentApi.getEquippedRadio(minecraft.f_91074_);
        if (radio.m_41619_()) {
            if (!radioUnavailableMessageShown) {
                radioUnavailableMessageShown = true;
                displayClientMessage(Component.m_237115_("message.mhwarfare.radio_not_equipped").m_130940_(ChatFormatting.RED));
            }
            return false;
        }

        if (RadioItemData.getBatteryPermille(radio) <= 0) {
            if (!radioBatteryEmptyMessageShown) {
                radioBatteryEmptyMessageShown = true;
                displayClientMessage(Component.m_237115_("message.mhwarfare.radio_battery_empty").m_130940_(ChatFormatting.RED));
            }
            return false;
        }

        if (!RadioItemData.isPowered(radio)) {
            if (!radioPoweredOffMessageShown) {
                radioPoweredOffMessageShown = true;
                displayClientMessage(Component.m_237115_("message.mhwarfare.radio_is_off").m_130940_(ChatFormatting.RED));
            }
            return false;
        }

        radioUnavailableMessageShown = false;
        radioPoweredOffMessageShown = false;
        radioBatteryEmptyMessageShown = false;
        radioChannelBusy = false;
        radioPttRequestPending = true;
        radioGrantedChannel = 0;
        VoiceNetwork.sendToServer(new ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action.START));
        return true;
    }

    /**
     * A lease continues while the microphone is on, f_91074_ is present and the equipped radio is
     * non-empty and powered. Before a grant (channel 0) any channel passes; after it, moving to
     * another channel ends the lease.
     */
    private boolean canContinueRadioTransmission() {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (!settings.microphoneEnabled() || minecraft.f_91074_ == null)
            return false;

        final ItemStack radio = RadioEquipmentApi.getEquippedRadio(minecraft.f_91074_);
        return !radio.m_41619_() && RadioItemData.isPowered(radio)
                && (radioGrantedChannel <= 0 || RadioItemData.getChannel(radio) == radioGrantedChannel);
    }

    /**
     * A grant is taken only if the latch still wants to transmit and the radio can continue. On
     * first grant it stops proximity transmission, clears queued incoming radio playback and
     * reception state, and plays the press tone once; a repeated grant while active changes only
     * the channel.
     */
    private void onRadioPttGranted(int channel) {
        radioPttRequestPending = false;
        radioChannelBusy = false;
        radioGrantedChannel = channel;

        if (radioTransmitLatch.isTransmitting() && canContinueRadioTransmission()) {
            if (!radioTransmitActive) {
                radioTransmitActive = true;
                localTransmitActive = false;
                proximityPacketBatcher.flush();
                localMonitor.clearRemoteRoute(VoiceRoute.RADIO);
                lastRadioReceiveNanos = 0L;
                wasRadioReceiving = false;
                localMonitor.playRadioPttPress();
                if (settings.radioActivationMode() == VoiceActivationMode.TOGGLE) {
                    displayClientMessage(Component.m_237115_("message.mhwarfare.radio_toggle_transmission_on").m_130940_(ChatFormatting.GREEN));
                }
            }
            return;
        }

        // Grant arrived after the user released or the radio became unusable; give it back.
        radioStopPending = true;
        radioGrantedChannel = 0;
    }

    /**
     * Drops the request and any frames batched for radio, resets the latch to the current key,
     * plays the busy tone and shows the channel as busy while the key is held or for 1300 ms.
     */
    private void onRadioPttBusy(int channel) {
        radioTransmitLatch.reset(radioPttDown);
        radioPttRequestPending = false;
        radioTransmitActive = false;
        radioGrantedChannel = 0;
        radioPacketBatcher.discardPending();
        radioChannelBusy = true;
        radioBusyChannel = channel;
        radioBusyUntilNanos = System.nanoTime() + RADIO_BUSY_HOLD_NANOS;
        localMonitor.playRadioBusyTone();
        displayClientMessage(Component.m_237110_("message.mhwarfare.radio_channel_busy", channel)
                .m_130940_(ChatFormatting.RED));
    }

    /**
     * Ends the lease like BUSY, but plays the release tone only if a lease was granted and sets no
     * busy indicator; no STOP is queued.
     */
    private void onRadioPttInvalid() {
        radioTransmitLatch.reset(radioPttDown);
        final boolean wasActive = radioTransmitActive;
        radioPttRequestPending = false;
        radioTransmitActive = false;
        radioGrantedChannel = 0;
        radioPacketBatcher.discardPending();
        if (wasActive) {
            localMonitor.playRadioPttRelease();
        }
        displayClientMessage(Component.m_237115_("message.mhwarfare.radio_ptt_invalid").m_130940_(ChatFormatting.RED));
    }

    /**
     * Clears the lease and request; if either existed, the partial radio batch is flushed so it is
     * sent before the STOP queued here. The release tone plays only for a granted lease, not for a
     * request still waiting on the server.
     */
    private void endRadioTransmission(boolean playReleaseTone) {
        radioTransmitLatch.reset(radioPttDown);
        final boolean hadLeaseOrRequest = radioTransmitActive || radioPttRequestPending;
        final boolean wasActive = radioTransmitActive;
        radioTransmitActive = false;
        radioPttRequestPending = false;
        radioGrantedChannel = 0;
        if (!hadLeaseOrRequest)
            return;

        radioPacketBatcher.flush();
        radioStopPending = true;
        if (wasActive && playReleaseTone)
            localMonitor.playRadioPttRelease();
    }

    /**
     * Skipped while f_91074_ is null, so the monitor keeps the last listener values.
     */
    private void updateListenerState() {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null)
            return;

        localMonitor.updateListener(
                minecraft.f_91074_.m_20185_(),
                minecraft.f_91074_.m_20188_(),
                minecraft.f_91074_.m_20189_(),
                minecraft.f_91074_.m_146908_());
    }

    /**
     * Capture is wanted in VOICE mode, during any transmission or radio request, while monitoring,
     * or while the voice settings screen is open; each such tick moves the idle deadline 2 s
     * ahead. A failed start sets a 5 s retry wait.
     */
    private void updateCaptureState() {
        final Minecraft minecraft = Minecraft.m_91087_();
        final long now = System.nanoTime();
        final boolean playerPresent = minecraft.f_91074_ != null;
        final boolean captureDemand = settings.microphoneEnabled()
                && playerPresent
                && (settings.localActivationMode() == VoiceActivationMode.VOICE
                || localTransmitActive
                || radioTransmitActive
                || radioPttRequestPending
                || monitorEnabled
                || minecraft.f_91080_ instanceof VoiceSettingsScreen);
        if (captureDemand)
            captureIdleDeadlineNanos = now + CAPTURE_IDLE_GRACE_NANOS;
        // E.g. with the key released at t=0, demand ends, the deadline is t=2 s, and capture stops
        // on the first tick after that unless demand returns.
        final boolean shouldCapture = captureDemand
                || settings.microphoneEnabled() && playerPresent && captureEngine.isRunning() && now < captureIdleDeadlineNanos;

        if (!shouldCapture) {
            if (captureEngine.isRunning()) {
                captureEngine.stop();
                preprocessor.reset();
                latestRms = 0.0D;
            }
            return;
        }

        if (captureEngine.isRunning())
            return;
        if (now < nextCaptureRetryNanos)
            return;

        try {
            captureEngine.start(settings.inputDeviceId());
            nextCaptureRetryNanos = 0L;
            preprocessor.reset();
            MHVoice.LOGGER.info("MH Voice microphone started: {} at {} Hz, {} channel(s)", captureEngine.activeDeviceName(), captureEngine.activeSampleRate(), captureEngine.activeChannels());
            // The fallback notice is queued only if no other info message is waiting.
            if (captureEngine.usedFallbackDevice())
                pendingInfoMessage.compareAndSet(null, ClientText.get("message.mhwarfare.voice.microphone_fallback", captureEngine.activeDeviceName()));
        } catch (LineUnavailableException | RuntimeException exception) {
            nextCaptureRetryNanos = now + AUDIO_RETRY_DELAY_NANOS;
            onAudioFailure("Unable to open microphone", exception);
        }
    }

    /**
     * Same pattern as capture: output is wanted while monitoring or while the mixer has queued
     * playback, stays up 2 s after demand ends and retries 5 s after a failure; volumes are
     * reapplied after each start.
     */
    private void updateOutputState() {
        final boolean playerPresent = Minecraft.m_91087_().f_91074_ != null;
        final long now = System.nanoTime();
        final boolean pendingPlayback = localMonitor.hasPendingPlayback();
        final boolean outputDemand = playerPresent && (monitorEnabled || pendingPlayback);
        if (outputDemand)
            outputIdleDeadlineNanos = now + OUTPUT_IDLE_GRACE_NANOS;
        final boolean shouldOutput = playerPresent && (outputDemand || localMonitor.isRunning() && now < outputIdleDeadlineNanos);

        if (!shouldOutput) {
            if (localMonitor.isRunning())
                localMonitor.stop();
            outputIdleDeadlineNanos = 0L;
            return;
        }

        if (localMonitor.isRunning())
            return;
        if (now < nextOutputRetryNanos)
            return;

        try {
            localMonitor.start(settings.outputDeviceId());
            localMonitor.setProximityVolume(settings.proximityVolume());
            localMonitor.setRadioVolume(settings.radioVolume());
            nextOutputRetryNanos = 0L;
            MHVoice.LOGGER.info("MH Voice playback mixer started: {} at {} Hz, {} channel(s)", localMonitor.activeDeviceName(), localMonitor.activeSampleRate(), localMonitor.activeChannels());
            if (localMonitor.usedFallbackDevice())
                pendingInfoMessage.compareAndSet(null, ClientText.get("message.mhwarfare.voice.playback_fallback", localMonitor.activeDeviceName()));
        } catch (LineUnavailableException | RuntimeException exception) {
            nextOutputRetryNanos = now + AUDIO_RETRY_DELAY_NANOS;
            onAudioFailure("Unable to open playback device", exception);
        }
    }

    /**
     * Plays the open tone on the rising edge of isRadioReceiving and the close tone on the falling
     * edge, both at the last signal level; a grant clears wasRadioReceiving, so no close tone
     * follows it.
     */
    private void updateRadioReceiveTransition() {
        final boolean receiving = isRadioReceiving();
        if (receiving && !wasRadioReceiving)
            localMonitor.playRadioSquelchOpen(lastRadioSignalPermille);
        else if (!receiving && wasRadioReceiving)
            localMonitor.playRadioSquelchClose(lastRadioSignalPermille);
        wasRadioReceiving = receiving;
    }


    /**
     * Preprocesses, records the level and updates voice activation, then encodes once and routes
     * the frame. Radio comes before VOICE mode and proximity, so a frame reaches at most one
     * batcher. The level clamps RMS to 0..1 and scales it, e.g. 0.1234 becomes 123 permille.
     */
    private void onCapturedFrame(short[] pcmSamples, long capturedAtNanos) {
        final short[] processed = preprocessor.process(
                pcmSamples,
                settings.inputGain(),
                settings.noiseGateEnabled(),
                settings.noiseGateThresholdRms());

        latestRms = Pcm16AudioMath.normalizedRms(processed);
        lastCapturedAtNanos = capturedAtNanos;
        final int levelPermille = (int) Math.round(Pcm16AudioMath.clamp(latestRms, 0.0D, 1.0D) * 1000.0D);

        final VoiceTransmitLatch.Transition voiceTransition = updateVoiceActivationFromAudio(latestRms);
        final boolean voiceMode = settings.localActivationMode() == VoiceActivationMode.VOICE;
        final boolean frameNeeded = monitorEnabled || localTransmitActive || radioTransmitActive || voiceMode;
        // With no consumer the frame is not encoded, though the level meter still updates.
        if (!frameNeeded)
            return;

        final byte[] encoded = MuLawCodec.encode(processed);

        if (radioTransmitActive) {
            radioPacketBatcher.acceptFrame(encoded, levelPermille);
        } else if (voiceMode) {
            handleVoiceActivatedFrame(encoded, levelPermille, voiceTransition);
        } else if (localTransmitActive) {
            proximityPacketBatcher.acceptFrame(encoded, levelPermille);
        }

        if (monitorEnabled && localMonitor.isRunning()) {
            // With compression preview the monitor plays the encoded-then-decoded frame, so the
            // mu-law loss is audible; otherwise it plays the processed frame.
            final short[] previewSamples = settings.compressionPreview() ? MuLawCodec.decode(encoded) : processed;
            final short[] adjusted = Pcm16AudioMath.applyGain(previewSamples, settings.monitorVolume());
            localMonitor.enqueue(adjusted);
        }
    }

    /**
     * Outside VOICE mode returns a no-change transition. A frame at or above the threshold starts
     * or extends transmission and reloads the hangover to 18; quieter frames count it down. E.g.
     * one loud frame then silence sends that frame and 18 quiet ones, and the 19th quiet frame
     * stops.
     */
    private VoiceTransmitLatch.Transition updateVoiceActivationFromAudio(double rms) {
        if (settings.localActivationMode() != VoiceActivationMode.VOICE)
            return new VoiceTransmitLatch.Transition(localTransmitActive, localTransmitActive);

        synchronized (voiceActivationLock) {
            final boolean wasActive = voiceActivationTransmitting;
            final boolean available = settings.microphoneEnabled()
                    && Minecraft.m_91087_().f_91074_ != null
                    && !radioTransmitActive
                    && !radioPttRequestPending;

            // A radio lease or request, a disabled microphone or a missing player drops activation
            // at once and clears the hangover.
            if (!available) {
                voiceActivationTransmitting = false;
                voiceActivationHangoverFrames = 0;
            } else if (rms >= settings.voiceActivationThresholdRms()) {
                voiceActivationTransmitting = true;
                voiceActivationHangoverFrames = VOICE_ACTIVATION_HANGOVER_FRAMES;
            } else if (voiceActivationHangoverFrames > 0) {
                voiceActivationHangoverFrames--;
                voiceActivationTransmitting = true;
            } else {
                voiceActivationTransmitting = false;
            }

            // Sets localTransmitActive from the capture path, ahead of the next tick's update.
            localTransmitActive = voiceActivationTransmitting;
            final VoiceTransmitLatch.Transition transition = new VoiceTransmitLatch.Transition(wasActive, voiceActivationTransmitting);
            // A stop flushes the partial proximity batch.
            if (transition.stopped()) {
                proximityPacketBatcher.flush();
            }
            return transition;
        }
    }

    /**
     * On the starting frame the saved pre-roll goes out first, oldest first, then the current
     * frame. While idle each frame is queued and the oldest dropped past four, so a trigger sends
     * up to four earlier frames ahead of the loud one.
     */
    private void handleVoiceActivatedFrame(byte[] encoded, int levelPermille, VoiceTransmitLatch.Transition transition) {
        synchronized (voiceActivationLock) {
            if (transition.started()) {
                while (!voiceActivationPreRoll.isEmpty()) {
                    final PendingEncodedFrame preRoll = voiceActivationPreRoll.removeFirst();
                    proximityPacketBatcher.acceptFrame(preRoll.encoded(), preRoll.levelPermille());
                }
            }

            if (voiceActivationTransmitting) {
                proximityPacketBatcher.acceptFrame(encoded, levelPermille);
                return;
            }

            voiceActivationPreRoll.addLast(new PendingEncodedFrame(encoded, levelPermille));
            while (voiceActivationPreRoll.size() > VOICE_ACTIVATION_PRE_ROLL_FRAMES)
                voiceActivationPreRoll.removeFirst();
        }
    }

    /**
     * Called from the tick and settings paths; takes the lock because the capture path updates the
     * same fields.
     */
    private void resetVoiceActivation() {
        synchronized (voiceActivationLock) {
            voiceActivationTransmitting = false;
            voiceActivationHangoverFrames = 0;
            voiceActivationPreRoll.clear();
        }
    }

    /**
     * Without a connection both batchers are reset and their frames dropped; otherwise each hands
     * ready packets to sendVoicePacketSafely, proximity first.
     */
    private void drainOutgoingVoicePackets() {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() == null) {
            proximityPacketBatcher.reset();
            radioPacketBatcher.reset();
            return;
        }

        proximityPacketBatcher.drainTo(this::sendVoicePacketSafely);
        radioPacketBatcher.drainTo(this::sendVoicePacketSafely);
    }

    /**
     * The flag is cleared before sending, so a failed STOP is reported but not retried. While
     * disconnected the flag stays set and the STOP goes out once a connection exists.
     */
    private void flushPendingRadioStop() {
        if (!radioStopPending || Minecraft.m_91087_().m_91403_() == null)
            return;

        radioStopPending = false;
        try {
            VoiceNetwork.sendToServer(new ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action.STOP));
        } catch (RuntimeException exception) {
            onAudioFailure("Unable to stop radio transmission", exception);
        }
    }

    /**
     * Catches a runtime failure from one packet, logs it and queues a message, so the drain
     * continues with the remaining packets.
     */
    private void sendVoicePacketSafely(ServerboundVoicePacket packet) {
        try {
            VoiceNetwork.sendToServer(packet);
        } catch (RuntimeException exception) {
            onAudioFailure("Unable to send voice packet", exception);
        }
    }

    /**
     * Logs the detailed message but queues only one generic localized text; later failures before
     * the next tick are logged but not shown.
     */
    private void onAudioFailure(String message, Throwable throwable) {
        MHVoice.LOGGER.error(message, throwable);
        pendingFailureMessage.compareAndSet(null, ClientText.get("message.mhwarfare.voice.audio_failure"));
    }

    /**
     * Logs devices at startup along with the wire format: 24000 Hz for 20 ms gives 480 samples at
     * one mu-law byte each, the 480-byte frame receiveRemoteVoice expects.
     */
    private void logDevices() {
        final List<AudioDeviceInfo> inputs = inputDevices();
        final List<AudioDeviceInfo> outputs = outputDevices();

        MHVoice.LOGGER.info("MH Voice input devices ({}):", inputs.size());
        inputs.forEach(device -> MHVoice.LOGGER.info(" - [{}] {}", device.id(), device.displayName()));

        MHVoice.LOGGER.info("MH Voice output devices ({}):", outputs.size());
        outputs.forEach(device -> MHVoice.LOGGER.info(" - [{}] {}", device.id(), device.displayName()));

        MHVoice.LOGGER.info(
                "MH Voice wire format: {} Hz mono, {} ms frames, mu-law {} bytes/frame, {} frames/network packet",
                24000,
                20,
                480,
                3);
    }

    /**
     * Tries the tab list, then a player in f_91073_, then the first eight characters of the UUID.
     */
    private static String resolveSpeakerName(UUID speakerId) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() != null) {
            final PlayerInfo info = minecraft.m_91403_().m_104949_(speakerId);
            if (info != null && info.m_105312_() != null)
                return info.m_105312_().getName();
        }

        if (minecraft.f_91073_ != null) {
            final Player player = minecraft.f_91073_.m_46003_(speakerId);
            if (player != null)
                return player.m_5446_().getString();
        }

        final String raw = speakerId.toString();
        return raw.substring(0, Math.min(8, raw.length()));
    }

    /**
     * Messages raised while f_91074_ is null are dropped.
     */
    private static void displayClientMessage(Component component) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null)
            minecraft.f_91074_.m_5661_(component, true);
    }

    /**
     * An encoded frame and its level, held for the voice-activation pre-roll.
     */
    private record PendingEncodedFrame(byte[] encoded, int levelPermille) {
    }
}
