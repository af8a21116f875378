/*
 * Builds a client voice settings panel of buttons and sliders that read and write one
 * VoiceClientSettings object taken from VoiceClientController, and tells the controller after
 * changes that affect capture, playback, radio, proximity or processing. Button handlers flip or
 * cycle a setting, relabel their own button from a message helper, then notify the controller.
 * Sliders go through the nested VoiceSettingSlider, which maps a 0 to 1 fraction onto a real range
 * and hands the value to a consumer. Device lists come from the controller and fall back to a
 * single system default device, so index lookups always have an element. Settings are saved in
 * m_7379_ and m_7861_, and two toggles also save at once.
 */
package net.vallavia.mhwarfare.modules.voice.client.screen;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveScreen;
import net.vallavia.mhwarfare.modules.voice.client.VoiceClientController;
import net.vallavia.mhwarfare.modules.voice.client.audio.AudioDeviceInfo;
import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceActivationMode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VoiceSettingsScreen extends ResponsiveScreen {
    /**
     * Every full row spans this width from left. Half-width widgets are (380 - 2) / 2 = 189
     * pixels, so two of them plus the 2-pixel gap fill exactly 380.
     */
    private static final int PANEL_WIDTH = 380;
    /**
     * Height of every button and slider. Rows are placed 20 pixels apart, which is this height
     * plus ROW_GAP.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int ROW_GAP = 2;

    private final Screen parent;
    private final VoiceClientController controller;
    private final VoiceClientSettings settings;
    /**
     * Starts as a one-element list holding the system default, so inputDeviceMessage and
     * outputDeviceMessage have an element to read even before refreshDeviceLists replaces these
     * lists.
     */
    private List<AudioDeviceInfo> inputDevices = List.of(AudioDeviceInfo.systemDefaultDevice());
    private List<AudioDeviceInfo> outputDevices = List.of(AudioDeviceInfo.systemDefaultDevice());
    /**
     * Positions into inputDevices and outputDevices. They are set by refreshDeviceLists and
     * advanced with wrap-around by the cycle methods.
     */
    private int inputIndex;
    private int outputIndex;

    /**
     * Kept as fields so handlers and m_86600_ can relabel them after the settings change.
     */
    private Button microphoneButton;
    private Button monitorButton;
    private Button activationModeButton;
    private Button radioActivationModeButton;
    private Button proximityModeButton;
    private Button compressionButton;
    private Button inputDeviceButton;
    private Button outputDeviceButton;
    private Button noiseGateButton;
    private Button activeSpeakersButton;
    private Button chuykaAlertButton;
    /**
     * Kept so their f_93623_ flag can be switched when the noise gate or activation mode changes.
     */
    private VoiceSettingSlider noiseGateSlider;
    private VoiceSettingSlider voiceActivationSlider;

    public VoiceSettingsScreen(Screen parent, VoiceClientController controller) {
        super(Component.m_237115_("screen.mhwarfare.title"));
        this.parent = parent;
        this.controller = controller;
        // The one settings object read and written by every widget here.
        this.settings = controller.settings();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Passes false, so opening the screen only looks up the saved devices. A saved device that
        // is no longer listed is shown as the first entry but is not written back to settings.
        refreshDeviceLists(false);

        // Centers the panel: with f_96543_ of 480, left is (480 - 380) / 2 = 50. Rows start at y
        // 20 and step by 20, so the bottom row lands at 260.
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = 20;
        int halfWidth = (PANEL_WIDTH - 2) / 2;

        this.microphoneButton = m_142416_(Button.m_253074_(microphoneMessage(), button -> {
                    settings.setMicrophoneEnabled(!settings.microphoneEnabled());
                    button.m_93666_(microphoneMessage());
                    // The enable flag is reported through onInputDeviceChanged; no other
                    // controller call follows this toggle.
                    controller.onInputDeviceChanged();
                })
                .m_252987_(left, y, halfWidth, ROW_HEIGHT)
                .m_253136_());
        this.monitorButton = m_142416_(Button.m_253074_(monitorMessage(), button -> {
                    // Monitor state is read from the controller, not from settings, so the label
                    // is rebuilt from isMonitorEnabled after toggling.
                    controller.toggleLocalMonitor();
                    button.m_93666_(monitorMessage());
                })
                .m_252987_(left + halfWidth + 2, y, halfWidth, ROW_HEIGHT)
                .m_253136_());

        y += 20;
        this.activationModeButton = m_142416_(Button.m_253074_(activationModeMessage(), button -> {
                    // The slider state is refreshed before the controller is notified, so the
                    // threshold slider's f_93623_ already matches the new mode.
                    settings.setLocalActivationMode(settings.localActivationMode().next());
                    button.m_93666_(activationModeMessage());
                    updateVoiceActivationSliderState();
                    controller.onLocalActivationModeChanged();
                })
                .m_252987_(left, y, halfWidth, ROW_HEIGHT)
                .m_253136_());
        this.radioActivationModeButton = m_142416_(Button.m_253074_(radioActivationModeMessage(), button -> {
                    // Radio uses nextRadioMode instead of next, and radioActivationModeMessage
                    // shows every mode other than HOLD with the toggle label.
                    settings.setRadioActivationMode(settings.radioActivationMode().nextRadioMode());
                    button.m_93666_(radioActivationModeMessage());
                    controller.onRadioActivationModeChanged();
                })
                .m_252987_(left + halfWidth + 2, y, halfWidth, ROW_HEIGHT)
                .m_253136_());

        y += 20;
        // Range 0.002 to 0.080 RMS, shown as a percentage: 0.041 renders as 4.10%. Its setter only
        // updates settings, with no controller call.
        this.voiceActivationSlider = m_142416_(new VoiceSettingSlider(
                left,
                y,
                halfWidth,
                settings.voiceActivationThresholdRms(),
                0.002,
                0.080,
                value -> Component.m_237110_(
                        "screen.mhwarfare.voice_activation_threshold",
                        String.format(Locale.ROOT, "%.2f%%", value * 100.0)
                ),
                settings::setVoiceActivationThresholdRms
        ));
        this.activeSpeakersButton = m_142416_(Button.m_253074_(activeSpeakersMessage(), button -> {
                    settings.setShowActiveSpeakers(!settings.showActiveSpeakers());
                    // Saves immediately instead of waiting for the screen to close.
                    settings.save();
                    button.m_93666_(activeSpeakersMessage());
                })
                .m_252987_(left + halfWidth + 2, y, halfWidth, ROW_HEIGHT)
                .m_253136_());
        // Must run after voiceActivationSlider is assigned, because
        // updateVoiceActivationSliderState does nothing while the field is null. It sets the
        // slider's initial f_93623_ from the current mode.
        updateVoiceActivationSliderState();

        y += 20;
        this.proximityModeButton = m_142416_(Button.m_253074_(proximityModeMessage(), button -> {
                    settings.setProximityVoiceMode(settings.proximityVoiceMode().next());
                    button.m_93666_(proximityModeMessage());
                    controller.onProximityVoiceModeChanged();
                })
                .m_252987_(left, y, halfWidth, ROW_HEIGHT)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.player_controls"), button ->
                        controller.openPlayerVoiceControlsScreen(this))
                .m_252987_(left + halfWidth + 2, y, halfWidth, ROW_HEIGHT)
                .m_253136_());

        y += 20;
        this.inputDeviceButton = m_142416_(Button.m_253074_(inputDeviceMessage(), button -> cycleInputDevice())
                .m_252987_(left, y, PANEL_WIDTH, ROW_HEIGHT)
                .m_253136_());

        y += 20;
        this.outputDeviceButton = m_142416_(Button.m_253074_(outputDeviceMessage(), button -> cycleOutputDevice())
                .m_252987_(left, y, PANEL_WIDTH, ROW_HEIGHT)
                .m_253136_());

        y += 20;
        // Input gain spans 0.25 to 3.0 and is labelled with two decimals, such as 1.00x. Like the
        // voice threshold, it changes settings only.
        m_142416_(new VoiceSettingSlider(
                left,
                y,
                PANEL_WIDTH,
                settings.inputGain(),
                0.25,
                3.0,
                value -> Component.m_237110_("screen.mhwarfare.input_gain", String.format(Locale.ROOT, "%.2fx", value)),
                settings::setInputGain
        ));

        y += 20;
        // Label shows a rounded percentage, so 0.75 becomes 75. Only settings are updated here,
        // while the proximity and radio sliders below also notify the controller.
        m_142416_(new VoiceSettingSlider(
                left,
                y,
                halfWidth,
                settings.monitorVolume(),
                0.0,
                1.5,
                value -> Component.m_237110_("screen.mhwarfare.monitor_volume", Math.round(value * 100.0)),
                settings::setMonitorVolume
        ));
        m_142416_(new VoiceSettingSlider(
                left + halfWidth + 2,
                y,
                halfWidth,
                settings.proximityVolume(),
                0.0,
                1.5,
                value -> Component.m_237110_("screen.mhwarfare.proximity_volume", Math.round(value * 100.0)),
                value -> {
                    // Every value the slider passes to this consumer also triggers
                    // onProximityAudioSettingsChanged.
                    settings.setProximityVolume(value);
                    controller.onProximityAudioSettingsChanged();
                }
        ));

        y += 20;
        m_142416_(new VoiceSettingSlider(
                left,
                y,
                halfWidth,
                settings.radioVolume(),
                0.0,
                1.5,
                value -> Component.m_237110_("screen.mhwarfare.radio_volume", Math.round(value * 100.0)),
                value -> {
                    // Radio volume and squelch both report through onRadioAudioSettingsChanged.
                    settings.setRadioVolume(value);
                    controller.onRadioAudioSettingsChanged();
                }
        ));
        // Squelch is capped at 0.35 and shown as a rounded percentage, so the label tops out at
        // 35.
        m_142416_(new VoiceSettingSlider(
                left + halfWidth + 2,
                y,
                halfWidth,
                settings.radioSquelchThreshold(),
                0.0,
                0.35,
                value -> Component.m_237110_("screen.mhwarfare.radio_squelch", Math.round(value * 100.0)),
                value -> {
                    settings.setRadioSquelchThreshold(value);
                    controller.onRadioAudioSettingsChanged();
                }
        ));

        y += 20;
        this.noiseGateButton = m_142416_(Button.m_253074_(noiseGateMessage(), button -> {
                    settings.setNoiseGateEnabled(!settings.noiseGateEnabled());
                    button.m_93666_(noiseGateMessage());
                    // noiseGateSlider is assigned after this button is built. This lambda runs
                    // only on click, by which time the field is set.
                    noiseGateSlider.f_93623_ = settings.noiseGateEnabled();
                    controller.onProcessingSettingsChanged();
                })
                .m_252987_(left, y, halfWidth, ROW_HEIGHT)
                .m_253136_());
        // Threshold range 0.001 to 0.050, so 0.005 reads as 0.50%. Each change re-notifies the
        // processing settings.
        this.noiseGateSlider = m_142416_(new VoiceSettingSlider(
                left + halfWidth + 2,
                y,
                halfWidth,
                settings.noiseGateThresholdRms(),
                0.001,
                0.050,
                value -> Component.m_237110_("screen.mhwarfare.noise_gate_threshold_short", String.format(Locale.ROOT, "%.2f%%", value * 100.0)),
                value -> {
                    settings.setNoiseGateThresholdRms(value);
                    controller.onProcessingSettingsChanged();
                }
        ));
        // Initial f_93623_ follows the saved noise gate flag, and the button handler keeps it in
        // step afterwards.
        this.noiseGateSlider.f_93623_ = settings.noiseGateEnabled();

        y += 20;
        this.chuykaAlertButton = m_142416_(Button.m_253074_(chuykaAlertMessage(), button -> {
                    settings.setChuykaAlertSoundEnabled(!settings.chuykaAlertSoundEnabled());
                    // Saved immediately, like the active speakers toggle.
                    settings.save();
                    button.m_93666_(chuykaAlertMessage());
                })
                .m_252987_(left, y, halfWidth, ROW_HEIGHT)
                .m_253136_());
        m_142416_(new VoiceSettingSlider(
                left + halfWidth + 2,
                y,
                halfWidth,
                settings.chuykaAlertVolume(),
                0.0,
                1.0,
                value -> Component.m_237110_("screen.mhwarfare.chuyka_alert_volume", Math.round(value * 100.0)),
                settings::setChuykaAlertVolume
        ));

        y += 20;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.hud_scale_open"), button ->
                        controller.openHudScaleScreen(this))
                .m_252987_(left, y, PANEL_WIDTH, ROW_HEIGHT)
                .m_253136_());

        // Рядок внизу: стиснення, пересканування пристроїв і "Готово".
        y += 20;
        // The first two bottom buttons are (380 - 4) / 3 = 125 wide. The last gets 380 - 250 - 4 =
        // 126, starting at left + 254, so the row still totals 380 with two 2-pixel gaps.
        int thirdWidth = (PANEL_WIDTH - 4) / 3;
        this.compressionButton = m_142416_(Button.m_253074_(compressionMessage(), button -> {
                    // Only settings change; no controller call follows this toggle.
                    settings.setCompressionPreview(!settings.compressionPreview());
                    button.m_93666_(compressionMessage());
                })
                .m_252987_(left, y, thirdWidth, ROW_HEIGHT)
                .m_253136_());
        // Passes true, so a saved device missing from the new lists is replaced by the first
        // listed device and the controller is told.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.rescan_devices"), button -> refreshDeviceLists(true))
                .m_252987_(left + thirdWidth + 2, y, thirdWidth, ROW_HEIGHT)
                .m_253136_());
        // Goes through m_7379_, which saves settings before handing parent to f_96541_.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(left + (thirdWidth + 2) * 2, y, PANEL_WIDTH - thirdWidth * 2 - 4, ROW_HEIGHT)
                .m_253136_());
    }

    @Override
    public void m_86600_() {
        // Re-derives the labels of six buttons, and the voice threshold slider's f_93623_, from
        // current settings and controller state on each call. Each null check covers buttons not
        // yet built. Microphone, noise gate, compression and device labels are not refreshed here.
        super.m_86600_();
        if (monitorButton != null) {
            monitorButton.m_93666_(monitorMessage());
        }
        if (activationModeButton != null) {
            activationModeButton.m_93666_(activationModeMessage());
        }
        if (radioActivationModeButton != null) {
            radioActivationModeButton.m_93666_(radioActivationModeMessage());
        }
        if (proximityModeButton != null) {
            proximityModeButton.m_93666_(proximityModeMessage());
        }
        if (activeSpeakersButton != null) {
            activeSpeakersButton.m_93666_(activeSpeakersMessage());
        }
        if (chuykaAlertButton != null) {
            chuykaAlertButton.m_93666_(chuykaAlertMessage());
        }
        updateVoiceActivationSliderState();
    }

    /**
     * Ширина 404: контент = PANEL_WIDTH(380) + невеликий паддінг.
     */
    @Override
    protected int responsiveContentWidth() {
        return PANEL_WIDTH + 24;
    }

    @Override
    protected int responsiveContentHeight() {
        return 365;
    }

    @Override
    protected void renderResponsiveContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Title is centered at f_96543_ / 2 at y 8. The status line is drawn at f_96544_ - 16 in
        // light blue.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFFF);
        // latestRms is turned into a percent by Pcm16AudioMath. It is shown both as a 16-cell bar
        // and as a number, followed by the controller's output queue frame count and underrun
        // count.
        int levelPercent = Pcm16AudioMath.levelPercent(controller.latestRms());
        Component status = Component.m_237110_(
                "screen.mhwarfare.status",
                createMeter(levelPercent),
                levelPercent,
                controller.outputQueueFrames(),
                controller.outputUnderruns()
        );
        graphics.m_280653_(this.f_96547_, status, this.f_96543_ / 2, this.f_96544_ - 16, 0xA0E8FF);
    }

    @Override
    public void m_7379_() {
        // Saves before passing parent to f_96541_. If f_96541_ is null, only the save happens.
        settings.save();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_7861_() {
        // Saves here as well as in m_7379_, so settings are written on either path.
        settings.save();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void updateVoiceActivationSliderState() {
        if (voiceActivationSlider != null) {
            // True only for VOICE, false for HOLD and TOGGLE.
            voiceActivationSlider.f_93623_ = settings.localActivationMode() == VoiceActivationMode.VOICE;
        }
    }

    private void cycleInputDevice() {
        if (inputDevices.isEmpty()) {
            return;
        }
        // Wraps around: with 3 devices, index 2 advances to 0. The id is stored in settings before
        // the controller is notified.
        inputIndex = (inputIndex + 1) % inputDevices.size();
        AudioDeviceInfo selected = inputDevices.get(inputIndex);
        settings.setInputDeviceId(selected.id());
        inputDeviceButton.m_93666_(inputDeviceMessage());
        controller.onInputDeviceChanged();
    }

    private void cycleOutputDevice() {
        if (outputDevices.isEmpty()) {
            return;
        }
        // Same wrap-around as the input cycle, applied to output devices and
        // onOutputDeviceChanged.
        outputIndex = (outputIndex + 1) % outputDevices.size();
        AudioDeviceInfo selected = outputDevices.get(outputIndex);
        settings.setOutputDeviceId(selected.id());
        outputDeviceButton.m_93666_(outputDeviceMessage());
        controller.onOutputDeviceChanged();
    }

    private void refreshDeviceLists(boolean applyFallback) {
        // Empty or null device lists become the single system default, keeping every get below in
        // range.
        inputDevices = ensureNonEmpty(controller.inputDevices());
        outputDevices = ensureNonEmpty(controller.outputDevices());
        // A saved id that is not in the list maps to index 0.
        inputIndex = findDeviceIndex(inputDevices, settings.inputDeviceId());
        outputIndex = findDeviceIndex(outputDevices, settings.outputDeviceId());
        if (applyFallback) {
            // If index 0 came from a failed lookup, its id differs from the saved one, so the
            // setting is overwritten and the controller is notified. A device that was found
            // leaves settings untouched.
            if (!inputDevices.get(inputIndex).id().equals(settings.inputDeviceId())) {
                settings.setInputDeviceId(inputDevices.get(inputIndex).id());
                controller.onInputDeviceChanged();
            }
            if (!outputDevices.get(outputIndex).id().equals(settings.outputDeviceId())) {
                settings.setOutputDeviceId(outputDevices.get(outputIndex).id());
                controller.onOutputDeviceChanged();
            }
        }
        // These null checks cover the call from m_7856_, which runs before the device buttons are
        // built.
        if (inputDeviceButton != null) {
            inputDeviceButton.m_93666_(inputDeviceMessage());
        }
        if (outputDeviceButton != null) {
            outputDeviceButton.m_93666_(outputDeviceMessage());
        }
    }

    private Component microphoneMessage() {
        return Component.m_237115_(settings.microphoneEnabled()
                ? "screen.mhwarfare.microphone_on"
                : "screen.mhwarfare.microphone_off");
    }

    private Component monitorMessage() {
        return Component.m_237115_(controller.isMonitorEnabled()
                ? "screen.mhwarfare.stop_test"
                : "screen.mhwarfare.start_test");
    }

    private Component activationModeMessage() {
        // The switch expression covers HOLD, TOGGLE and VOICE with no default. A new constant in
        // VoiceActivationMode would need a case here for this to compile.
        return Component.m_237115_(switch (settings.localActivationMode()) {
            case HOLD -> "screen.mhwarfare.activation_hold";
            case TOGGLE -> "screen.mhwarfare.activation_toggle";
            case VOICE -> "screen.mhwarfare.activation_voice";
        });
    }

    private Component radioActivationModeMessage() {
        return Component.m_237115_(settings.radioActivationMode() == VoiceActivationMode.HOLD
                ? "screen.mhwarfare.radio_activation_hold"
                : "screen.mhwarfare.radio_activation_toggle");
    }

    private Component proximityModeMessage() {
        ProximityVoiceMode mode = settings.proximityVoiceMode();
        // The mode name key is proximity_mode.mhwarfare plus configValue, and rangeBlocks is
        // rounded to whole blocks for display.
        return Component.m_237110_(
                "screen.mhwarfare.proximity_mode",
                Component.m_237115_("proximity_mode.mhwarfare." + mode.configValue()),
                Math.round(mode.rangeBlocks())
        );
    }

    private Component activeSpeakersMessage() {
        return Component.m_237115_(settings.showActiveSpeakers()
                ? "screen.mhwarfare.active_hud_on"
                : "screen.mhwarfare.active_hud_off");
    }

    private Component inputDeviceMessage() {
        // Clamps the index into 0 to size - 1, so a stale index past the end of a shorter list
        // shows the last device instead of throwing.
        AudioDeviceInfo selected = inputDevices.get(Math.max(0, Math.min(inputIndex, inputDevices.size() - 1)));
        return Component.m_237110_("screen.mhwarfare.input_device", shorten(selected.displayName()));
    }

    private Component outputDeviceMessage() {
        AudioDeviceInfo selected = outputDevices.get(Math.max(0, Math.min(outputIndex, outputDevices.size() - 1)));
        return Component.m_237110_("screen.mhwarfare.output_device", shorten(selected.displayName()));
    }

    private Component noiseGateMessage() {
        return Component.m_237115_(settings.noiseGateEnabled()
                ? "screen.mhwarfare.noise_gate_on"
                : "screen.mhwarfare.noise_gate_off");
    }

    private Component chuykaAlertMessage() {
        return Component.m_237115_(settings.chuykaAlertSoundEnabled()
                ? "screen.mhwarfare.chuyka_alert_on"
                : "screen.mhwarfare.chuyka_alert_off");
    }

    private Component compressionMessage() {
        return Component.m_237115_(settings.compressionPreview()
                ? "screen.mhwarfare.preview_compressed"
                : "screen.mhwarfare.preview_raw");
    }

    private static List<AudioDeviceInfo> ensureNonEmpty(List<AudioDeviceInfo> devices) {
        // Returns the caller's list as is when it has elements.
        return devices == null || devices.isEmpty() ? List.of(AudioDeviceInfo.systemDefaultDevice()) : devices;
    }

    private static int findDeviceIndex(List<AudioDeviceInfo> devices, String selectedId) {
        // Linear search by id. The first match wins when ids repeat, and no match, including a
        // null selectedId, gives 0.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).id().equals(selectedId)) {
                return i;
            }
        }
        return 0;
    }

    private static String shorten(String value) {
        // Strings over 50 characters are cut to 49 plus an ellipsis, so the result is 50
        // characters; a 60-character name keeps its first 49.
        int maxLength = 50;
        return value.length() <= maxLength ? value : value.substring(0, maxLength - 1) + "…";
    }

    private static String createMeter(int percent) {
        // Each of the 16 cells stands for 6.25 percent, rounded up: 50 gives 8 filled cells, 1
        // gives 1, and 94 or more gives 16. Values outside 0 to 100 clamp to 0 or 16 cells.
        int filled = Math.min(16, Math.max(0, (int) Math.ceil(percent / 6.25)));
        return "█".repeat(filled) + "░".repeat(16 - filled);
    }

    @FunctionalInterface
    private interface ValueMessageFactory {
        Component create(double value);
    }

    @FunctionalInterface
    private interface DoubleValueConsumer {
        void accept(double value);
    }

    /**
     * Maps a fixed min to max range onto the base slider. The constructor converts the initial
     * value to a fraction, and actualValue converts back.
     */
    private static final class VoiceSettingSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final ValueMessageFactory messageFactory;
        private final DoubleValueConsumer valueConsumer;

        private VoiceSettingSlider(
                int x,
                int y,
                int width,
                double initialValue,
                double min,
                double max,
                ValueMessageFactory messageFactory,
                DoubleValueConsumer valueConsumer
        ) {
            // Starts with an empty message because the label factory is not stored yet. The
            // m_5695_ call at the end fills the label in from the initial value.
            super(x, y, width, ROW_HEIGHT, Component.m_237119_(), normalize(initialValue, min, max));
            this.min = min;
            this.max = max;
            this.messageFactory = messageFactory;
            this.valueConsumer = valueConsumer;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // The label shows the real value, not the fraction.
            m_93666_(messageFactory.create(actualValue()));
        }

        @Override
        protected void m_5697_() {
            // Pushes the real value to the consumer, which writes settings and, for some sliders,
            // notifies the controller.
            valueConsumer.accept(actualValue());
        }

        private double actualValue() {
            // Linear map of f_93577_: for a range of 0.0 to 1.5, f_93577_ of 0.5 gives 0.75.
            return min + f_93577_ * (max - min);
        }

        private static double normalize(double value, double min, double max) {
            // A zero or inverted range gives 0.0 instead of dividing by zero or by a negative
            // span.
            if (max <= min) {
                return 0.0;
            }
            // Out-of-range inputs are clamped. On 0.25 to 3.0, a gain of 4.0 gives 1.0, and 1.0
            // gives (1.0 - 0.25) / 2.75, about 0.27.
            return Pcm16AudioMath.clamp((value - min) / (max - min), 0.0, 1.0);
        }
    }
}
