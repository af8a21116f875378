/*
 * Runs the client-side control panel for an 82 mm mortar. It draws the mortar's state as read from
 * the menu in f_97732_, and turns button presses, held azimuth buttons and elevation slider moves
 * into MortarControlC2SPacket and MortarSetElevationC2SPacket messages sent through MortarNetwork.
 * Each tick it copies the menu's elevation into the slider unless the user is dragging it,
 * advances any azimuth hold, and refreshes the fire buttons' labels and enabled state. The nested
 * slider keeps its value on a 0.1-degree grid and throttles the packets it sends while being
 * dragged.
 */
package net.vallavia.mhwarfare.modules.mortars.client.screen;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarBallistics;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarFireMode;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformDefinition;
import net.vallavia.mhwarfare.modules.mortars.menu.Mortar82mmMenu;
import net.vallavia.mhwarfare.modules.mortars.network.MortarNetwork;
import net.vallavia.mhwarfare.modules.mortars.network.packet.MortarControlC2SPacket;
import net.vallavia.mhwarfare.modules.mortars.network.packet.MortarSetElevationC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public final class Mortar82mmScreen extends ResponsiveContainerScreen<Mortar82mmMenu> {
    /**
     * Ticks a held azimuth button waits before it starts repeating. With a repeat interval of 1, a
     * hold sends again on its sixth tick and then on every tick after that.
     */
    private static final int AZIMUTH_HOLD_DELAY_TICKS = 6;
    private static final int AZIMUTH_HOLD_REPEAT_TICKS = 1;

    private MortarElevationSlider elevationSlider;
    private Button azimuthLeftButton;
    private Button azimuthRightButton;
    private Button fireModeButton;
    private Button fireButton;
    /**
     * Azimuth action being repeated while the left mouse button stays down, or null when no hold
     * is active. heldAzimuthTicks counts ticks since the hold began.
     */
    private MortarControlC2SPacket.Action heldAzimuthAction;
    private int heldAzimuthTicks;

    public Mortar82mmScreen(
        final Mortar82mmMenu menu,
        final Inventory inventory,
        final Component title
    ) {
        super(menu, inventory, title);
        // These width and height values are the extent the background panels fill and the basis
        // for centring the two title lines.
        this.f_97726_ = 310;
        this.f_97727_ = 222;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Clears any hold that started before the widgets are rebuilt, so an old action cannot
        // keep repeating against the new buttons.
        endAzimuthHold();

        // Every widget position is an offset from these two origin values, so the whole layout
        // moves together.
        int x = this.f_97735_;
        int y = this.f_97736_;
        this.azimuthLeftButton = this.m_142416_(button(
            x + 20,
            y + 96,
            58,
            20,
            "screen.mhwarfare.mortar_82mm.azimuth_left",
            MortarControlC2SPacket.Action.AZIMUTH_LEFT
        ));
        this.azimuthRightButton = this.m_142416_(button(
            x + 82,
            y + 96,
            58,
            20,
            "screen.mhwarfare.mortar_82mm.azimuth_right",
            MortarControlC2SPacket.Action.AZIMUTH_RIGHT
        ));
        // The slider starts from the elevation the menu currently reports.
        this.elevationSlider = this.m_142416_(new MortarElevationSlider(
            x + 164,
            y + 96,
            126,
            20,
            this.f_97732_.elevationDegrees()
        ));

        // This label is only a placeholder. updateFireControls at the end of this method replaces
        // it with the actual fire mode.
        this.fireModeButton = this.m_142416_(button(
            x + 20,
            y + 144,
            170,
            24,
            "screen.mhwarfare.mortar_82mm.fire_mode.loading",
            MortarControlC2SPacket.Action.TOGGLE_FIRE_MODE
        ));
        this.fireButton = this.m_142416_(button(
            x + 196,
            y + 144,
            94,
            24,
            "screen.mhwarfare.mortar_82mm.fire",
            MortarControlC2SPacket.Action.FIRE
        ));
        this.m_142416_(button(
            x + 20,
            y + 176,
            126,
            24,
            "screen.mhwarfare.mortar_82mm.pack",
            MortarControlC2SPacket.Action.PACK
        ));
        this.m_142416_(button(
            x + 152,
            y + 176,
            138,
            24,
            "screen.mhwarfare.mortar_82mm.unload",
            MortarControlC2SPacket.Action.UNLOAD
        ));
        updateFireControls();
    }

    /**
     * Each press sends exactly one control packet carrying the fixed action. Repeating while held
     * is handled separately by the hold counter.
     */
    private Button button(
        final int x,
        final int y,
        final int width,
        final int height,
        final String translationKey,
        final MortarControlC2SPacket.Action action
    ) {
        return Button.m_253074_(
                Component.m_237115_(translationKey),
                ignored -> sendControl(action)
            )
            .m_252987_(x, y, width, height)
            .m_253136_();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Skipped while dragging, because otherwise the server's older value would pull the handle
        // back under the cursor between throttled sends.
        if (this.elevationSlider != null && !this.elevationSlider.isDraggingSlider()) {
            this.elevationSlider.syncFromServer(this.f_97732_.elevationDegrees());
        }
        tickHeldAzimuth();
        updateFireControls();
    }

    /**
     * The press itself already sent one packet through the button handler. On ticks 1 to 5 nothing
     * more is sent. On tick 6, repeatAge is 0 and a packet goes out, and because 1 divides every
     * age, one more follows on each later tick.
     */
    private void tickHeldAzimuth() {
        if (this.heldAzimuthAction == null) {
            return;
        }
        this.heldAzimuthTicks++;
        if (this.heldAzimuthTicks < AZIMUTH_HOLD_DELAY_TICKS) {
            return;
        }

        int repeatAge = this.heldAzimuthTicks - AZIMUTH_HOLD_DELAY_TICKS;
        if (repeatAge % AZIMUTH_HOLD_REPEAT_TICKS == 0) {
            sendControl(this.heldAzimuthAction);
        }
    }

    private void beginAzimuthHold(final MortarControlC2SPacket.Action action) {
        this.heldAzimuthAction = action;
        this.heldAzimuthTicks = 0;
    }

    private void endAzimuthHold() {
        this.heldAzimuthAction = null;
        this.heldAzimuthTicks = 0;
    }

    private void sendControl(final MortarControlC2SPacket.Action action) {
        MortarNetwork.sendToServer(new MortarControlC2SPacket(this.f_97732_.mortarEntityId(), action));
    }

    /**
     * A hold starts only when super reports the left click handled and the point lies over an
     * azimuth button. Any other handled left click cancels a hold.
     */
    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled && button == 0) {
            // The hit test uses design-space coordinates, the same space the widgets were laid out
            // in, rather than raw window coordinates.
            double designMouseX = responsiveMouseX(mouseX);
            double designMouseY = responsiveMouseY(mouseY);
            if (this.azimuthLeftButton != null && this.azimuthLeftButton.m_5953_(designMouseX, designMouseY)) {
                beginAzimuthHold(MortarControlC2SPacket.Action.AZIMUTH_LEFT);
            } else if (this.azimuthRightButton != null && this.azimuthRightButton.m_5953_(designMouseX, designMouseY)) {
                beginAzimuthHold(MortarControlC2SPacket.Action.AZIMUTH_RIGHT);
            } else {
                endAzimuthHold();
            }
            return handled;
        }

        return handled;
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button) {
        // Releasing the left button always stops the repeat, even when the release lands outside
        // the button that was pressed.
        if (button == 0) {
            endAzimuthHold();
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * The fire-mode button is clickable only when the menu says manual fire is supported;
     * otherwise its label uses the fixed variant.
     */
    private void updateFireControls() {
        if (this.fireModeButton != null) {
            Component modeName = Component.m_237115_(this.f_97732_.fireMode().translationKey());
            this.fireModeButton.m_93666_(Component.m_237110_(
                this.f_97732_.supportsManualFire()
                    ? "screen.mhwarfare.mortar_82mm.fire_mode.switch"
                    : "screen.mhwarfare.mortar_82mm.fire_mode.fixed",
                modeName
            ));
            this.fireModeButton.f_93623_ = this.f_97732_.supportsManualFire();
        }

        if (this.fireButton != null) {
            // Firing is offered only in MANUAL_COMMAND mode with a round loaded and a cooldown of
            // exactly zero. In any other mode the button stays disabled and shows the automatic
            // label.
            boolean manual = this.f_97732_.fireMode() == MortarFireMode.MANUAL_COMMAND;
            this.fireButton.f_93623_ = manual
                && this.f_97732_.isLoaded()
                && this.f_97732_.cooldownTicks() == 0;
            this.fireButton.m_93666_(Component.m_237115_(manual
                ? "screen.mhwarfare.mortar_82mm.fire"
                : "screen.mhwarfare.mortar_82mm.fire_auto"));
        }
    }

    /**
     * Elevation goes to the server as an integer count of tenths of a degree, so 62.5 degrees is
     * sent as 625.
     */
    private void sendElevationTenths(final int elevationTenths) {
        MortarNetwork.sendToServer(
            new MortarSetElevationC2SPacket(this.f_97732_.mortarEntityId(), elevationTenths)
        );
    }

    @Override
    public boolean m_7979_(
        final double mouseX,
        final double mouseY,
        final int button,
        final double dragX,
        final double dragY
    ) {
        // While the slider is being dragged, left-button drags go straight to it in design-space X
        // and are reported as handled, even when the cursor has left the slider's bounds.
        if (button == 0 && this.elevationSlider != null && this.elevationSlider.isDraggingSlider()) {
            this.elevationSlider.dragTo(responsiveMouseX(mouseX), false);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected void m_7286_(
        final GuiGraphics graphics,
        final float partialTick,
        final int mouseX,
        final int mouseY
    ) {
        // Draws three filled rectangles: the full panel, a readout band from y 27 to 84 and a
        // controls band from y 128 to 208, each inset 8 pixels at the sides.
        graphics.m_280509_(
            this.f_97735_,
            this.f_97736_,
            this.f_97735_ + this.f_97726_,
            this.f_97736_ + this.f_97727_,
            0xE810141A
        );
        graphics.m_280509_(
            this.f_97735_ + 8,
            this.f_97736_ + 27,
            this.f_97735_ + this.f_97726_ - 8,
            this.f_97736_ + 84,
            0xD01C2630
        );
        graphics.m_280509_(
            this.f_97735_ + 8,
            this.f_97736_ + 128,
            this.f_97735_ + this.f_97726_ - 8,
            this.f_97736_ + 208,
            0xA0141B22
        );
    }

    @Override
    protected void m_280003_(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY
    ) {
        MortarPlatformDefinition platform = this.f_97732_.platformDefinition();
        // Shows the loaded ammunition's own name, or the empty-ammo text when the menu has no
        // loaded definition.
        Component ammoName = this.f_97732_.loadedAmmoDefinition()
            .map(ammo -> (Component) Component.m_237115_(ammo.translationKey()))
            .orElseGet(() -> Component.m_237115_("screen.mhwarfare.mortar_82mm.ammo_empty"));

        graphics.m_280653_(
            this.f_96547_,
            Component.m_237115_("screen.mhwarfare.mortar_82mm.title"),
            this.f_97726_ / 2,
            9,
            0xFFFFFF
        );
        graphics.m_280653_(
            this.f_96547_,
            Component.m_237115_(platform.translationKey()),
            this.f_97726_ / 2,
            18,
            0xBBD7E8
        );

        // X positions of the two readout columns. The elevation slider and right-hand buttons sit
        // further right, at 164 and beyond.
        int left = 18;
        int right = 160;
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.platform_weight",
            Math.round(platform.weightKilograms())
        ), left, 34, 0xD9E7F2, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.ammunition",
            ammoName
        ), left, 49, this.f_97732_.isLoaded() ? 0x80E080 : 0xE08080, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.azimuth",
            this.f_97732_.azimuthDegrees()
        ), left, 64, 0xD9E7F2, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.elevation",
            this.f_97732_.elevationDegrees()
        ), right, 34, 0xD9E7F2, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.range",
            this.f_97732_.estimatedRangeBlocks()
        ), right, 49, 0xD9E7F2, false);
        // The platform's minimum and maximum range are rounded to whole blocks before display.
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.range_limits",
            Math.round(platform.minimumRangeBlocks()),
            Math.round(platform.maximumRangeBlocks())
        ), right, 64, 0xAFC0CE, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.cooldown",
            this.f_97732_.cooldownTicks()
        ), left, 121, 0xAFC0CE, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
            "screen.mhwarfare.mortar_82mm.health",
            this.f_97732_.healthPercent()
        ), right, 121, 0xAFC0CE, false);
    }

    @Override
    public void m_88315_(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
    ) {
        // m_280273_ draws before super, so everything super draws ends up on top of it.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider whose internal value f_93577_ in 0..1 maps linearly to 450..850 tenths of a degree.
     * The value is re-snapped to a whole tenth after every change.
     */
    private final class MortarElevationSlider extends AbstractSliderButton {
        private static final int MIN_TENTHS =
            (int) Math.round(45.0 * 10.0);
        private static final int MAX_TENTHS =
            (int) Math.round(85.0 * 10.0);
        /**
         * A 50 ms gap between non-forced sends, which limits a drag to about 20 elevation packets
         * per second.
         */
        private static final long LIVE_SEND_INTERVAL_NANOS = 50_000_000L;

        private boolean draggingSlider;
        /**
         * Integer.MIN_VALUE never equals a valid tenths value, so the first send is never skipped
         * as a duplicate.
         */
        private int lastSentTenths = Integer.MIN_VALUE;
        private long lastSendNanos;

        private MortarElevationSlider(
            final int x,
            final int y,
            final int width,
            final int height,
            final float elevationDegrees
        ) {
            // Starts with an empty message, then snaps the initial position and builds the label
            // from it.
            super(x, y, width, height, Component.m_237119_(), normalized(elevationDegrees));
            quantizeValue();
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // Locale.ROOT keeps a dot as the decimal separator, so 600 tenths is shown as 60.0
            // whatever the user's locale.
            this.m_93666_(Component.m_237110_(
                "screen.mhwarfare.mortar_82mm.elevation_slider",
                String.format(Locale.ROOT, "%.1f", elevationTenths() / 10.0F)
            ));
        }

        @Override
        protected void m_5697_() {
            quantizeValue();
            m_5695_();
            if (this.draggingSlider) {
                sendCurrentValue(false);
            }
        }

        @Override
        public void m_5716_(final double mouseX, final double mouseY) {
            // Marks the drag before the first move so that m_5697_ and the screen's drag routing
            // both treat later motion as dragging.
            this.draggingSlider = true;
            dragTo(mouseX, false);
        }

        @Override
        protected void m_7212_(final double mouseX, final double mouseY, final double dragX, final double dragY) {
            dragTo(mouseX, false);
        }

        @Override
        public void m_7691_(final double mouseX, final double mouseY) {
            // The release sends a forced value, so a final position that was throttled during the
            // drag still reaches the server before the flag clears.
            dragTo(mouseX, true);
            this.draggingSlider = false;
            super.m_7691_(mouseX, mouseY);
        }

        @Override
        public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
            // A key the slider handles sends its new value right away, bypassing the throttle.
            boolean handled = super.m_7933_(keyCode, scanCode, modifiers);
            if (handled) {
                sendCurrentValue(true);
            }
            return handled;
        }

        @Override
        public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
            // Each scroll notch moves the value by exactly one tenth in the direction of the
            // delta's sign, whatever its size, and sends it forced.
            if (m_5953_(mouseX, mouseY) && delta != 0.0D) {
                setElevationTenths(elevationTenths() + (delta > 0.0D ? 1 : -1));
                sendCurrentValue(true);
                return true;
            }
            return false;
        }

        private void dragTo(final double mouseX, final boolean force) {
            // The usable track is inset 4 pixels at each end. For a 126-pixel slider the track is
            // 118 wide, so a cursor 63 pixels in gives (63 - 4) / 118 = 0.5, which is 650 tenths
            // or 65.0 degrees. The Math.max guard keeps a very narrow slider from dividing by zero
            // or a negative width.
            double trackStart = m_252754_() + 4.0D;
            double trackWidth = Math.max(1.0D, m_5711_() - 8.0D);
            this.f_93577_ = Mth.m_14008_((mouseX - trackStart) / trackWidth, 0.0D, 1.0D);
            quantizeValue();
            sendCurrentValue(force);
        }

        /**
         * Sends nothing when the value equals the last one sent. An unforced send is also dropped
         * within 50 ms of the previous one, and the dropped value is not queued.
         */
        private void sendCurrentValue(final boolean force) {
            int tenths = elevationTenths();
            if (tenths == this.lastSentTenths) {
                return;
            }

            long now = System.nanoTime();
            if (!force && now - this.lastSendNanos < LIVE_SEND_INTERVAL_NANOS) {
                return;
            }

            this.lastSentTenths = tenths;
            this.lastSendNanos = now;
            Mortar82mmScreen.this.sendElevationTenths(tenths);
        }

        private void syncFromServer(final float elevationDegrees) {
            // Records the server's value as already sent, so the synced position is not echoed
            // back as a new request.
            int serverTenths = Math.round(elevationDegrees * 10.0F);
            if (serverTenths == elevationTenths()) {
                return;
            }
            setElevationTenths(serverTenths);
            this.lastSentTenths = serverTenths;
        }

        private void setElevationTenths(final int tenths) {
            // Values outside 450..850 are clamped before being turned into a fraction, and the
            // label is refreshed to match.
            int clamped = Mth.m_14045_(tenths, MIN_TENTHS, MAX_TENTHS);
            this.f_93577_ = (clamped - MIN_TENTHS) / (double) (MAX_TENTHS - MIN_TENTHS);
            m_5695_();
        }

        private void quantizeValue() {
            // Snaps any fractional position to the nearest tenth. For example, 0.3771 gives 450 +
            // 150.84, which rounds to 601, and is stored back as 0.3775.
            setElevationTenths(elevationTenths());
        }

        private int elevationTenths() {
            // Rounds the position to the nearest tenth and clamps it, so a value nudged outside
            // 0..1 still gives a valid 450..850.
            return Mth.m_14045_(
                (int) Math.round(MIN_TENTHS + this.f_93577_ * (MAX_TENTHS - MIN_TENTHS)),
                MIN_TENTHS,
                MAX_TENTHS
            );
        }

        private boolean isDraggingSlider() {
            return this.draggingSlider;
        }

        private static double normalized(final float elevationDegrees) {
            // Divides by 40, the width of the 45 to 85 degree span that MIN_TENTHS and MAX_TENTHS
            // also cover, so 60 degrees maps to 0.375.
            double clamped = MortarBallistics.clampElevation(elevationDegrees);
            return (clamped - 45.0) / 40.0;
        }
    }
}
