/*
 * Keeps the client's voice, audio and HUD settings in one process-wide instance, reads them from a
 * properties file in the Forge config directory, and writes them back when save() is called.
 * load() reads the file at most once per process; if the file is absent it writes the current
 * defaults instead. The loader and every numeric setter pass values through the same clamp, so
 * malformed or non-finite input ends up inside each setting's fixed range. Per-player volume, mute
 * and last-known name live in a concurrent map keyed by UUID and are stored as
 * "player.<uuid>.<field>" keys. The legacy microphone HUD flag is kept equal to the OR of the
 * local and radio HUD flags.
 */
package net.vallavia.mhwarfare.modules.voice.client.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceActivationMode;
import net.minecraftforge.fml.loading.FMLPaths;

public final class VoiceClientSettings {
    /**
     * Created eagerly, and the constructor is private, so getInstance() always returns this same
     * object.
     */
    private static final VoiceClientSettings INSTANCE = new VoiceClientSettings();

    private static final String FILE_NAME = "mhwarfare-client.properties";
    private static final String PLAYER_PREFIX = "player.";

    /**
     * Set before any file access in load(), so a failed read still counts as loaded and later
     * calls do not retry it.
     */
    private volatile boolean loaded;
    private volatile boolean microphoneEnabled = true;
    /**
     * The "__system_default__" value stands for the system default device; blank or null device
     * ids are replaced with it by load() and by normalizeDeviceId.
     */
    private volatile String inputDeviceId = "__system_default__";
    private volatile String outputDeviceId = "__system_default__";
    private volatile double inputGain = 1.0;
    private volatile double monitorVolume = 0.8;
    private volatile double proximityVolume = 1.0;
    private volatile double radioVolume = 0.9;
    private volatile double radioSquelchThreshold = 0.05;
    private volatile boolean chuykaAlertSoundEnabled = true;
    private volatile double chuykaAlertVolume = 0.65;
    private volatile boolean noiseGateEnabled = false;
    private volatile double noiseGateThresholdRms = 0.006;
    private volatile double voiceActivationThresholdRms = 0.012;
    private volatile boolean compressionPreview = true;
    private volatile boolean showMicrophoneStatus = true;
    private volatile boolean showActiveSpeakers = true;
    private volatile boolean showLocalVoiceHud = true;
    private volatile boolean showRadioHud = true;
    private volatile double activeSpeakersHudScale = 1.0;
    private volatile double localVoiceHudScale = 1.0;
    private volatile double radioHudScale = 1.0;
    private volatile boolean ewSignalHudAutoScale = true;
    private volatile double ewSignalHudScale = 1.0;
    private volatile VoiceActivationMode localActivationMode = VoiceActivationMode.HOLD;
    private volatile VoiceActivationMode radioActivationMode = VoiceActivationMode.HOLD;
    private volatile ProximityVoiceMode proximityVoiceMode = ProximityVoiceMode.NORMAL;
    /**
     * This flag and the one below are only stored, read back and persisted here; nothing in this
     * class acts on them.
     */
    private volatile boolean settingsKeyMigratedToH;
    private volatile boolean monitorKeyMigratedToUnbound;
    /**
     * A concurrent map lets the per-player setters run without the object's lock, and compute()
     * gives each player's read-modify-write atomically.
     */
    private final ConcurrentMap<UUID, PlayerPreference> playerPreferences = new ConcurrentHashMap<>();

    private VoiceClientSettings() {
    }

    public static VoiceClientSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized with save(), so a save cannot interleave with a load in progress.
     */
    public synchronized void load() {
        if (this.loaded) {
            return;
        }
        this.loaded = true;

        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            // With no file on disk, writing the defaults creates the config directory and file.
            // save() is also synchronized, but Java monitors are reentrant, so calling it from
            // here does not deadlock.
            save();
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            MHVoice.LOGGER.error("Unable to read MH Voice client settings from {}", path, exception);
            // On a read error every field keeps its default and nothing is written back, so the
            // unreadable file is left as it is.
            return;
        }

        // Each parse takes the field's current value as its fallback, so a missing or unparseable
        // key leaves the default in place.
        this.microphoneEnabled = parseBoolean(properties, "microphoneEnabled", this.microphoneEnabled);
        this.inputDeviceId = properties.getProperty("inputDeviceId", this.inputDeviceId).trim();
        this.outputDeviceId = properties.getProperty("outputDeviceId", this.outputDeviceId).trim();
        // Example: "inputGain=abc" fails to parse and falls back to 1.0, while "inputGain=NaN"
        // does parse, and clamp then turns the NaN into the minimum 0.25.
        this.inputGain = clamp(parseDouble(properties, "inputGain", this.inputGain), 0.25D, 3.0D);
        this.monitorVolume = clamp(parseDouble(properties, "monitorVolume", this.monitorVolume), 0.0D, 1.5D);
        this.proximityVolume = clamp(parseDouble(properties, "proximityVolume", this.proximityVolume), 0.0D, 1.5D);
        this.radioVolume = clamp(parseDouble(properties, "radioVolume", this.radioVolume), 0.0D, 1.5D);
        this.radioSquelchThreshold = clamp(parseDouble(properties, "radioSquelchThreshold", this.radioSquelchThreshold), 0.0D,
                0.35D);
        this.chuykaAlertSoundEnabled = parseBoolean(properties, "chuykaAlertSoundEnabled", this.chuykaAlertSoundEnabled);
        this.chuykaAlertVolume = clamp(parseDouble(properties, "chuykaAlertVolume", this.chuykaAlertVolume), 0.0D, 1.0D);
        this.noiseGateEnabled = parseBoolean(properties, "noiseGateEnabled", this.noiseGateEnabled);
        this.noiseGateThresholdRms = clamp(parseDouble(properties, "noiseGateThresholdRms", this.noiseGateThresholdRms), 0.001D,
                0.05D);
        this.voiceActivationThresholdRms = clamp(
                parseDouble(properties, "voiceActivationThresholdRms", this.voiceActivationThresholdRms), 0.002D,
                0.08D);
        this.compressionPreview = parseBoolean(properties, "compressionPreview", this.compressionPreview);
        this.showMicrophoneStatus = parseBoolean(properties, "showMicrophoneStatus", this.showMicrophoneStatus);
        this.showActiveSpeakers = parseBoolean(properties, "showActiveSpeakers", this.showActiveSpeakers);
        // Both HUD flags fall back to the showMicrophoneStatus value just read, so an older file
        // holding only showMicrophoneStatus=false hides both HUDs.
        this.showLocalVoiceHud = parseBoolean(properties, "showLocalVoiceHud", this.showMicrophoneStatus);
        this.showRadioHud = parseBoolean(properties, "showRadioHud", this.showMicrophoneStatus);
        // Recomputes the legacy flag from the two HUD flags. Example: showMicrophoneStatus=true
        // with showLocalVoiceHud=false and showRadioHud=false leaves the legacy flag false.
        syncLegacyMicrophoneHudFlag();
        this.activeSpeakersHudScale = clamp(parseDouble(properties, "activeSpeakersHudScale", this.activeSpeakersHudScale), 0.5D,
                2.0D);
        this.localVoiceHudScale = clamp(parseDouble(properties, "localVoiceHudScale", this.localVoiceHudScale), 0.5D, 2.0D);
        this.radioHudScale = clamp(parseDouble(properties, "radioHudScale", this.radioHudScale), 0.5D, 2.0D);
        this.ewSignalHudAutoScale = parseBoolean(properties, "ewSignalHudAutoScale", this.ewSignalHudAutoScale);
        this.ewSignalHudScale = clamp(parseDouble(properties, "ewSignalHudScale", this.ewSignalHudScale), 0.5D, 2.0D);
        this.localActivationMode = VoiceActivationMode.fromConfig(
                properties.getProperty("localActivationMode", this.localActivationMode.configValue()));
        this.radioActivationMode = VoiceActivationMode.fromConfig(
                properties.getProperty("radioActivationMode", this.radioActivationMode.configValue()));
        // Radio transmission does not use voice activation.
        if (this.radioActivationMode == VoiceActivationMode.VOICE) {
            this.radioActivationMode = VoiceActivationMode.HOLD;
        }
        this.proximityVoiceMode = ProximityVoiceMode.fromConfig(
                properties.getProperty("proximityVoiceMode", this.proximityVoiceMode.configValue()));
        this.settingsKeyMigratedToH = parseBoolean(properties, "settingsKeyMigratedToH", this.settingsKeyMigratedToH);
        this.monitorKeyMigratedToUnbound = parseBoolean(properties, "monitorKeyMigratedToUnbound", this.monitorKeyMigratedToUnbound);
        // Replaces the whole player map with what the file holds.
        loadPlayerPreferences(properties);

        // Runs after all parsing because trimming can turn a whitespace-only id into an empty
        // string; the result matches what normalizeDeviceId would give.
        if (this.inputDeviceId.isBlank()) {
            this.inputDeviceId = "__system_default__";
        }
        if (this.outputDeviceId.isBlank()) {
            this.outputDeviceId = "__system_default__";
        }
    }

    /**
     * Builds a new Properties object from the fields alone, so the whole file is rewritten and any
     * key this class does not know is dropped.
     */
    public synchronized void save() {
        Path path = configPath();
        Properties properties = new Properties();
        properties.setProperty("microphoneEnabled", Boolean.toString(this.microphoneEnabled));
        properties.setProperty("inputDeviceId", this.inputDeviceId);
        properties.setProperty("outputDeviceId", this.outputDeviceId);
        properties.setProperty("inputGain", Double.toString(this.inputGain));
        properties.setProperty("monitorVolume", Double.toString(this.monitorVolume));
        properties.setProperty("proximityVolume", Double.toString(this.proximityVolume));
        properties.setProperty("radioVolume", Double.toString(this.radioVolume));
        properties.setProperty("radioSquelchThreshold", Double.toString(this.radioSquelchThreshold));
        properties.setProperty("chuykaAlertSoundEnabled", Boolean.toString(this.chuykaAlertSoundEnabled));
        properties.setProperty("chuykaAlertVolume", Double.toString(this.chuykaAlertVolume));
        properties.setProperty("noiseGateEnabled", Boolean.toString(this.noiseGateEnabled));
        properties.setProperty("noiseGateThresholdRms", Double.toString(this.noiseGateThresholdRms));
        properties.setProperty("voiceActivationThresholdRms", Double.toString(this.voiceActivationThresholdRms));
        properties.setProperty("compressionPreview", Boolean.toString(this.compressionPreview));
        // Recomputed before writing so the stored legacy flag agrees with the two HUD flags
        // written just after it.
        syncLegacyMicrophoneHudFlag();
        properties.setProperty("showMicrophoneStatus", Boolean.toString(this.showMicrophoneStatus));
        properties.setProperty("showActiveSpeakers", Boolean.toString(this.showActiveSpeakers));
        properties.setProperty("showLocalVoiceHud", Boolean.toString(this.showLocalVoiceHud));
        properties.setProperty("showRadioHud", Boolean.toString(this.showRadioHud));
        properties.setProperty("activeSpeakersHudScale", Double.toString(this.activeSpeakersHudScale));
        properties.setProperty("localVoiceHudScale", Double.toString(this.localVoiceHudScale));
        properties.setProperty("radioHudScale", Double.toString(this.radioHudScale));
        properties.setProperty("ewSignalHudAutoScale", Boolean.toString(this.ewSignalHudAutoScale));
        properties.setProperty("ewSignalHudScale", Double.toString(this.ewSignalHudScale));
        properties.setProperty("localActivationMode", this.localActivationMode.configValue());
        properties.setProperty("radioActivationMode", this.radioActivationMode.configValue());
        properties.setProperty("proximityVoiceMode", this.proximityVoiceMode.configValue());
        properties.setProperty("settingsKeyMigratedToH", Boolean.toString(this.settingsKeyMigratedToH));
        properties.setProperty("monitorKeyMigratedToUnbound", Boolean.toString(this.monitorKeyMigratedToUnbound));
        // Iteration over the concurrent map is weakly consistent: a player update made while the
        // save runs may or may not be written.
        for (Map.Entry<UUID, PlayerPreference> entry : this.playerPreferences.entrySet()) {
            UUID playerId = entry.getKey();
            PlayerPreference preference = entry.getValue();
            String prefix = PLAYER_PREFIX + playerId + ".";
            properties.setProperty(prefix + "volume", Double.toString(preference.volume()));
            properties.setProperty(prefix + "muted", Boolean.toString(preference.muted()));
            // A blank name is left out of the file; on load a missing name reads back as "", so
            // the round trip keeps it.
            if (!preference.lastKnownName().isBlank()) {
                properties.setProperty(prefix + "name", preference.lastKnownName());
            }
        }

        try {
            // Creates the config directory if needed, so a first-run save does not fail on a
            // missing parent.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                properties.store(writer, "MH Voice client audio settings");
            }
        } catch (IOException exception) {
            // Failures are logged, not thrown, so callers go on with the in-memory values and the
            // file may lag behind them.
            MHVoice.LOGGER.error("Unable to save MH Voice client settings to {}", path, exception);
        }
    }

    /**
     * Runs in two passes: the first collects distinct player ids, since each player can own up to
     * three keys, and the second reads each player's fields once.
     */
    private void loadPlayerPreferences(Properties properties) {
        this.playerPreferences.clear();
        Set<UUID> playerIds = new HashSet<>();
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith(PLAYER_PREFIX)) {
                continue;
            }
            // PLAYER_PREFIX is 7 characters long, so for "player.<uuid>.volume" the search starts
            // at index 7 and finds the dot after the uuid. A result of -1 (no second dot) or
            // exactly 7 (as in "player..volume") means there is no usable id, and the key is
            // skipped.
            int suffixSeparator = key.indexOf('.', PLAYER_PREFIX.length());
            if (suffixSeparator <= PLAYER_PREFIX.length()) {
                continue;
            }
            try {
                // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and
                // that is caught below.
                playerIds.add(UUID.fromString(key.substring(PLAYER_PREFIX.length(), suffixSeparator)));
            } catch (IllegalArgumentException ignored) {
                // Ignore malformed entries instead of failing the whole client config.
            }
        }

        for (UUID playerId : playerIds) {
            String prefix = PLAYER_PREFIX + playerId + ".";
            // An id with only a "muted" or "name" key still gets an entry, with the default volume
            // 1.0; stored volumes are clamped to 0 through 2.
            double volume = clamp(parseDouble(properties, prefix + "volume", PlayerPreference.DEFAULT.volume()), 0.0D, 2.0D);
            boolean muted = parseBoolean(properties, prefix + "muted", PlayerPreference.DEFAULT.muted());
            // Names are trimmed here just as rememberPlayerName trims them, so a loaded name
            // compares equal to a freshly remembered one.
            String name = properties.getProperty(prefix + "name", "").trim();
            this.playerPreferences.put(playerId, new PlayerPreference(volume, muted, name));
        }
    }

    public boolean microphoneEnabled() {
        return this.microphoneEnabled;
    }

    public void setMicrophoneEnabled(boolean microphoneEnabled) {
        this.microphoneEnabled = microphoneEnabled;
    }

    public String inputDeviceId() {
        return this.inputDeviceId;
    }

    public void setInputDeviceId(String inputDeviceId) {
        // Null, empty or whitespace-only ids become the system-default value; other ids are stored
        // trimmed.
        this.inputDeviceId = normalizeDeviceId(inputDeviceId);
    }

    public String outputDeviceId() {
        return this.outputDeviceId;
    }

    public void setOutputDeviceId(String outputDeviceId) {
        this.outputDeviceId = normalizeDeviceId(outputDeviceId);
    }

    public double inputGain() {
        return this.inputGain;
    }

    public void setInputGain(double inputGain) {
        // The same bounds the loader uses, so a value set here round-trips through save() and
        // load() unchanged.
        this.inputGain = clamp(inputGain, 0.25D, 3.0D);
    }

    public double monitorVolume() {
        return this.monitorVolume;
    }

    public void setMonitorVolume(double monitorVolume) {
        this.monitorVolume = clamp(monitorVolume, 0.0D, 1.5D);
    }

    public double proximityVolume() {
        return this.proximityVolume;
    }

    public void setProximityVolume(double proximityVolume) {
        this.proximityVolume = clamp(proximityVolume, 0.0D, 1.5D);
    }

    public double radioVolume() {
        return this.radioVolume;
    }

    public void setRadioVolume(double radioVolume) {
        this.radioVolume = clamp(radioVolume, 0.0D, 1.5D);
    }

    public double radioSquelchThreshold() {
        return this.radioSquelchThreshold;
    }

    public void setRadioSquelchThreshold(double radioSquelchThreshold) {
        // The squelch range 0 to 0.35 is much narrower than the volume ranges; values outside it
        // are pulled back to the nearest bound.
        this.radioSquelchThreshold = clamp(radioSquelchThreshold, 0.0D, 0.35D);
    }

    public boolean chuykaAlertSoundEnabled() {
        return this.chuykaAlertSoundEnabled;
    }

    public void setChuykaAlertSoundEnabled(boolean chuykaAlertSoundEnabled) {
        this.chuykaAlertSoundEnabled = chuykaAlertSoundEnabled;
    }

    public double chuykaAlertVolume() {
        return this.chuykaAlertVolume;
    }

    public void setChuykaAlertVolume(double chuykaAlertVolume) {
        this.chuykaAlertVolume = clamp(chuykaAlertVolume, 0.0D, 1.0D);
    }

    public boolean noiseGateEnabled() {
        return this.noiseGateEnabled;
    }

    public void setNoiseGateEnabled(boolean noiseGateEnabled) {
        this.noiseGateEnabled = noiseGateEnabled;
    }

    public double noiseGateThresholdRms() {
        return this.noiseGateThresholdRms;
    }

    public void setNoiseGateThresholdRms(double noiseGateThresholdRms) {
        // The noise gate and voice activation thresholds have different clamp ranges (0.001–0.05
        // and 0.002–0.08), so one value cannot be copied into the other unchecked.
        this.noiseGateThresholdRms = clamp(noiseGateThresholdRms, 0.001D, 0.05D);
    }

    public double voiceActivationThresholdRms() {
        return this.voiceActivationThresholdRms;
    }

    public void setVoiceActivationThresholdRms(double voiceActivationThresholdRms) {
        this.voiceActivationThresholdRms = clamp(voiceActivationThresholdRms, 0.002D, 0.08D);
    }

    public boolean compressionPreview() {
        return this.compressionPreview;
    }

    public void setCompressionPreview(boolean compressionPreview) {
        this.compressionPreview = compressionPreview;
    }

    public boolean showMicrophoneStatus() {
        return this.showMicrophoneStatus;
    }

    /**
     * Setting the legacy flag drives both HUD flags, which keeps the rule that it equals their OR.
     */
    public void setShowMicrophoneStatus(boolean showMicrophoneStatus) {
        this.showMicrophoneStatus = showMicrophoneStatus;
        this.showLocalVoiceHud = showMicrophoneStatus;
        this.showRadioHud = showMicrophoneStatus;
    }

    public boolean showActiveSpeakers() {
        return this.showActiveSpeakers;
    }

    public void setShowActiveSpeakers(boolean showActiveSpeakers) {
        this.showActiveSpeakers = showActiveSpeakers;
    }

    public boolean showLocalVoiceHud() {
        return this.showLocalVoiceHud;
    }

    public void setShowLocalVoiceHud(boolean showLocalVoiceHud) {
        this.showLocalVoiceHud = showLocalVoiceHud;
        // Recomputes the legacy flag, so hiding the local HUD while the radio HUD is shown leaves
        // showMicrophoneStatus true.
        syncLegacyMicrophoneHudFlag();
    }

    public boolean showRadioHud() {
        return this.showRadioHud;
    }

    public void setShowRadioHud(boolean showRadioHud) {
        this.showRadioHud = showRadioHud;
        // Same recomputation as in setShowLocalVoiceHud, for the radio HUD.
        syncLegacyMicrophoneHudFlag();
    }

    private void syncLegacyMicrophoneHudFlag() {
        this.showMicrophoneStatus = this.showLocalVoiceHud || this.showRadioHud;
    }

    public double activeSpeakersHudScale() {
        return this.activeSpeakersHudScale;
    }

    public void setActiveSpeakersHudScale(double activeSpeakersHudScale) {
        this.activeSpeakersHudScale = clamp(activeSpeakersHudScale, 0.5D, 2.0D);
    }

    public double localVoiceHudScale() {
        return this.localVoiceHudScale;
    }

    public void setLocalVoiceHudScale(double localVoiceHudScale) {
        this.localVoiceHudScale = clamp(localVoiceHudScale, 0.5D, 2.0D);
    }

    public double radioHudScale() {
        return this.radioHudScale;
    }

    public void setRadioHudScale(double radioHudScale) {
        this.radioHudScale = clamp(radioHudScale, 0.5D, 2.0D);
    }

    public boolean ewSignalHudAutoScale() {
        return this.ewSignalHudAutoScale;
    }

    public void setEwSignalHudAutoScale(boolean ewSignalHudAutoScale) {
        this.ewSignalHudAutoScale = ewSignalHudAutoScale;
    }

    public double ewSignalHudScale() {
        return this.ewSignalHudScale;
    }

    public void setEwSignalHudScale(double ewSignalHudScale) {
        this.ewSignalHudScale = clamp(ewSignalHudScale, 0.5D, 2.0D);
    }

    public VoiceActivationMode localActivationMode() {
        return this.localActivationMode;
    }

    public void setLocalActivationMode(VoiceActivationMode localActivationMode) {
        // Null falls back to HOLD, so the field is never null and save() can always call
        // configValue() on it.
        this.localActivationMode = localActivationMode == null ? VoiceActivationMode.HOLD : localActivationMode;
    }

    public VoiceActivationMode radioActivationMode() {
        return this.radioActivationMode;
    }

    public void setRadioActivationMode(VoiceActivationMode radioActivationMode) {
        // Any value except TOGGLE, including VOICE and null, is stored as HOLD, in line with the
        // loader's rule that radio does not use voice activation.
        this.radioActivationMode = radioActivationMode == VoiceActivationMode.TOGGLE ? VoiceActivationMode.TOGGLE
                : VoiceActivationMode.HOLD;
    }

    public ProximityVoiceMode proximityVoiceMode() {
        return this.proximityVoiceMode;
    }

    public void setProximityVoiceMode(ProximityVoiceMode proximityVoiceMode) {
        // Null falls back to NORMAL for the same reason as the activation-mode setter.
        this.proximityVoiceMode = proximityVoiceMode == null ? ProximityVoiceMode.NORMAL : proximityVoiceMode;
    }

    public boolean settingsKeyMigratedToH() {
        return this.settingsKeyMigratedToH;
    }

    public void setSettingsKeyMigratedToH(boolean settingsKeyMigratedToH) {
        this.settingsKeyMigratedToH = settingsKeyMigratedToH;
    }

    public boolean monitorKeyMigratedToUnbound() {
        return this.monitorKeyMigratedToUnbound;
    }

    public void setMonitorKeyMigratedToUnbound(boolean monitorKeyMigratedToUnbound) {
        this.monitorKeyMigratedToUnbound = monitorKeyMigratedToUnbound;
    }

    public double playerVolume(UUID playerId) {
        // Returns 1.0 for a null or unknown player through the shared default preference.
        return playerPreference(playerId).volume();
    }

    public boolean isPlayerMuted(UUID playerId) {
        return playerPreference(playerId).muted();
    }

    public String lastKnownPlayerName(UUID playerId) {
        return playerPreference(playerId).lastKnownName();
    }

    public void setPlayerVolume(UUID playerId, double volume) {
        if (playerId == null) {
            return;
        }
        // compute() makes the update atomic per player. A player with no entry starts from the
        // default, so setting a volume creates an entry that save() will write.
        this.playerPreferences.compute(playerId, (ignored, old) -> {
            PlayerPreference previous = old == null ? PlayerPreference.DEFAULT : old;
            // Only the volume changes; the mute state and name carry over from the previous
            // record, and the new volume is clamped to 0 through 2.
            return new PlayerPreference(clamp(volume, 0.0D, 2.0D), previous.muted(), previous.lastKnownName());
        });
    }

    public void setPlayerMuted(UUID playerId, boolean muted) {
        if (playerId == null) {
            return;
        }
        this.playerPreferences.compute(playerId, (ignored, old) -> {
            PlayerPreference previous = old == null ? PlayerPreference.DEFAULT : old;
            return new PlayerPreference(previous.volume(), muted, previous.lastKnownName());
        });
    }

    public void rememberPlayerName(UUID playerId, String name) {
        // Null or blank names are ignored, so a stored name is never replaced by an empty one.
        if (playerId == null || name == null || name.isBlank()) {
            return;
        }
        String cleanName = name.trim();
        this.playerPreferences.compute(playerId, (ignored, old) -> {
            PlayerPreference previous = old == null ? PlayerPreference.DEFAULT : old;
            if (cleanName.equals(previous.lastKnownName())) {
                // Returning the existing record when the name is unchanged avoids building a new
                // identical one on each call.
                return previous;
            }
            return new PlayerPreference(previous.volume(), previous.muted(), cleanName);
        });
    }

    public Set<UUID> knownPlayerIds() {
        // Returns an immutable snapshot, so callers can iterate it while other threads add
        // players.
        return Set.copyOf(this.playerPreferences.keySet());
    }

    private PlayerPreference playerPreference(UUID playerId) {
        if (playerId == null) {
            // A null id would make ConcurrentHashMap.getOrDefault throw a NullPointerException, so
            // it is answered with the default before the lookup.
            return PlayerPreference.DEFAULT;
        }
        return this.playerPreferences.getOrDefault(playerId, PlayerPreference.DEFAULT);
    }

    private static Path configPath() {
        // Resolved on each call from Forge's config directory, so load() and save() always use the
        // same file.
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static String normalizeDeviceId(String deviceId) {
        return deviceId == null || deviceId.isBlank() ? "__system_default__" : deviceId.trim();
    }

    private static boolean parseBoolean(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean is true only for "true" in any case, so a key that is present but
        // malformed, such as "yes", reads as false rather than the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static double parseDouble(Properties properties, String key, double fallback) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            // Java's parser accepts "NaN" and "Infinity", so those come back as non-finite values
            // and are left to clamp to handle.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double clamp(double value, double min, double max) {
        // Non-finite input maps to the minimum whatever its sign. Example: Infinity passed for
        // inputGain gives 0.25, not 3.0.
        if (!Double.isFinite(value)) {
            return min;
        }
        return Pcm16AudioMath.clamp(value, min, max);
    }

    /**
     * Immutable record, so every change replaces the player's whole entry, and DEFAULT can be
     * shared across all players that have no stored preference.
     */
    private record PlayerPreference(double volume, boolean muted, String lastKnownName) {
        private static final PlayerPreference DEFAULT = new PlayerPreference(1.0D, false, "");
    }
}
