/*
 * Client screen that lists drone snapshots from the menu five rows at a time, with per-row buttons
 * to connect, copy the drone's UUID, or forget it after a second confirming click. Scroll state,
 * the armed forget and the copy notice live in fields. Any change to the scroll offset or the
 * armed forget calls m_232761_, which lays the buttons out again because each button's position,
 * target drone and label are fixed when it is built. Button presses go through sendAction, which
 * drops rapid repeats before sending an action packet to the server. Drawing reads the same
 * entries and scroll offset to paint the rows, a scrollbar and a range indicator.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.menu.DroneRegistryMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneRegistryActionC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenDroneRegistryC2SPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySnapshot;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistryStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Registry screen: scrollable drone list with connect, copy and two-step forget actions. */
public final class DroneRegistryScreen extends ResponsiveContainerScreen<DroneRegistryMenu> {
    /**
     * Five entries show at once; this sets maxScrollOffset, the scrollbar track height (5 × 52 =
     * 260) and the last index of the range indicator.
     */
    private static final int VISIBLE_ROWS = 5;
    /**
     * Row pitch; each panel is ROW_PANEL_HEIGHT (48) high, so rowAt counts the 4-pixel gap below a
     * panel as part of that row.
     */
    private static final int ROW_HEIGHT = 52;
    private static final int ROW_START_Y = 68;
    private static final int ROW_PANEL_HEIGHT = 48;
    private static final int LIST_LEFT = 16;
    private static final int LIST_RIGHT_PADDING = 22;
    /**
     * Width of the strip, starting 8 right of LIST_LEFT, where a left click copies the UUID and
     * hovering shows it in full; it covers the shortened UUID drawn at x + 10.
     */
    private static final int UUID_HIT_WIDTH = 150;
    private static final int SCROLLBAR_WIDTH = 4;
    /**
     * Window for the second forget click; requestForget and forgetButtonText both treat the
     * instant it ends as still inside.
     */
    private static final long FORGET_CONFIRM_MILLIS = 2_500L;
    /**
     * sendAction drops repeats of the same action on the same drone within this time.
     */
    private static final long ACTION_COOLDOWN_MILLIS = 250L;
    private static final long COPY_NOTICE_MILLIS = 1_500L;

    /**
     * Index of the first visible entry, kept between 0 and maxScrollOffset.
     */
    private int scrollOffset;
    /**
     * Drone armed for forgetting, or null; pendingForgetUntil holds the epoch millisecond at which
     * the arming lapses, and the two are always cleared together.
     */
    private UUID pendingForgetUuid;
    private long pendingForgetUntil;
    /**
     * Last sent action, its drone and its time, used only to drop quick repeats.
     */
    private UUID lastActionUuid;
    private DroneRegistryActionC2SPacket.Action lastAction;
    private long lastActionAt;
    /**
     * Epoch millisecond until which the copied notice is drawn.
     */
    private long copiedNoticeUntil;

    public DroneRegistryScreen(DroneRegistryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Design size is 700 by 390; the fixed button x positions (400, 496, 590 plus their
        // widths) end at 678, the list's right edge of 700 - 22.
        this.f_97726_ = 700;
        this.f_97727_ = 390;
        this.f_97728_ = 16;
        this.f_97729_ = 13;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        // Buttons come from m_232761_, the same method every later state change calls.
        super.m_7856_();
        m_232761_();
    }

    /**
     * Lays the buttons out again from the current entries and state. It clamps scrollOffset first
     * because the entry list can shrink between calls: with 7 entries the maximum offset is 2, so
     * an offset of 4 becomes 2.
     */
    protected void m_232761_() {
        m_169413_();
        List<DroneRegistrySnapshot> entries = this.f_97732_.getEntries();
        int maxOffset = maxScrollOffset(entries);
        this.scrollOffset = clamp(this.scrollOffset, 0, maxOffset);

        // An armed forget whose drone is no longer listed is dropped, so a stale UUID cannot be
        // confirmed later.
        if (this.pendingForgetUuid != null && entries.stream().noneMatch(entry -> this.pendingForgetUuid.equals(entry.droneUuid()))) {
            this.pendingForgetUuid = null;
            this.pendingForgetUntil = 0L;
        }

        // Only rows that have an entry get buttons; the loop stops at the first index past the
        // end.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = this.scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }

            DroneRegistrySnapshot entry = entries.get(index);
            // Row top, matching renderEntry; buttons sit 14 below it, so a 20-high button fits
            // inside the 48-high panel.
            int y = this.f_97736_ + ROW_START_Y + row * ROW_HEIGHT;
            // Each lambda captures this row's entry, so the button keeps acting on that drone
            // until the next layout.
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.drone_registry.connect"),
                            button -> sendAction(entry.droneUuid(), DroneRegistryActionC2SPacket.Action.CONNECT))
                    .m_252987_(this.f_97735_ + 400, y + 14, 90, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.drone_registry.copy"),
                            button -> copyUuid(entry.droneUuid()))
                    .m_252987_(this.f_97735_ + 496, y + 14, 88, 20).m_253136_());
            // The label is fixed at build time, which is why arming, confirming and expiry must
            // all call m_232761_ to change its text.
            this.m_142416_(Button.m_253074_(forgetButtonText(entry.droneUuid()),
                            button -> requestForget(entry.droneUuid()))
                    .m_252987_(this.f_97735_ + 590, y + 14, 88, 20).m_253136_());
        }

        // Refresh sends the open packet again and changes no local state.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.drone_registry.refresh"),
                        button -> ModNetworking.sendToServer(new OpenDroneRegistryC2SPacket()))
                .m_252987_(this.f_97735_ + 16, this.f_97736_ + this.f_97727_ - 31, 120, 20).m_253136_());
        // Done sits 16 in from the right edge, mirroring Refresh 16 in from the left, both 31
        // above the bottom.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
                .m_252987_(this.f_97735_ + this.f_97726_ - 136, this.f_97736_ + this.f_97727_ - 31, 120, 20).m_253136_());
    }

    /**
     * Ignores null input, then drops a send if the same action for the same drone went out less
     * than 250 ms ago. For example, CONNECT at t=1000 and again at t=1200 sends once, a third at
     * t=1250 sends, and a CONNECT for another drone is not held back.
     */
    private void sendAction(UUID uuid, DroneRegistryActionC2SPacket.Action action) {
        if (uuid == null || action == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (uuid.equals(this.lastActionUuid) && action == this.lastAction && now - this.lastActionAt < ACTION_COOLDOWN_MILLIS) {
            return;
        }

        // Time is recorded only for sends that pass, so a burst of clicks cannot keep extending
        // the block.
        this.lastActionUuid = uuid;
        this.lastAction = action;
        this.lastActionAt = now;
        ModNetworking.sendToServer(new DroneRegistryActionC2SPacket(uuid, action));
    }

    /**
     * Passes the full UUID string to f_96541_.f_91068_ and starts the 1.5-second copied notice;
     * does nothing when f_96541_ or the UUID is null.
     */
    private void copyUuid(UUID uuid) {
        if (this.f_96541_ == null || uuid == null) {
            return;
        }

        this.f_96541_.f_91068_.m_90911_(uuid.toString());
        this.copiedNoticeUntil = System.currentTimeMillis() + COPY_NOTICE_MILLIS;
    }

    /**
     * The confirm label shows only for the armed drone and only while its window is open, using
     * the same inclusive test as requestForget.
     */
    private Component forgetButtonText(UUID uuid) {
        boolean confirming = uuid != null
                && uuid.equals(this.pendingForgetUuid)
                && System.currentTimeMillis() <= this.pendingForgetUntil;
        return Component.m_237115_(confirming
                ? "screen.mhwarfare.drone_registry.confirm_forget"
                : "screen.mhwarfare.drone_registry.forget");
    }

    /**
     * A second click inside the window disarms and sends FORGET; any other click, including one on
     * another drone or after expiry, arms this drone for 2.5 s and replaces any earlier arming.
     * Both paths run the layout again so the button text follows the state.
     */
    private void requestForget(UUID uuid) {
        if (uuid == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (uuid.equals(this.pendingForgetUuid) && now <= this.pendingForgetUntil) {
            this.pendingForgetUuid = null;
            this.pendingForgetUntil = 0L;
            // State is cleared before sending, so the layout below draws the plain forget label.
            sendAction(uuid, DroneRegistryActionC2SPacket.Action.FORGET);
            m_232761_();
        } else {
            // First click only arms the confirmation; a second click within the window forgets the drone.
            this.pendingForgetUuid = uuid;
            this.pendingForgetUntil = now + FORGET_CONFIRM_MILLIS;
            m_232761_();
        }
    }

    /**
     * Maps the raw mouse position to design coordinates, then offers a left click to the scrollbar
     * first and the UUID strip second; all other clicks go to super with the raw coordinates.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double designX = this.responsiveMouseX(mouseX);
        double designY = this.responsiveMouseY(mouseY);
        if (button == 0 && clickScrollbar(designX, designY)) {
            return true;
        }

        int row = rowAt(designX, designY);
        if (button == 0 && row >= 0 && designX >= this.f_97735_ + LIST_LEFT + 8
                && designX < this.f_97735_ + LIST_LEFT + 8 + UUID_HIT_WIDTH) {
            // The row slot may lie past the end of the list, so the index is checked before
            // copying.
            int index = this.scrollOffset + row;
            if (index < this.f_97732_.getEntries().size()) {
                this.copyUuid(this.f_97732_.getEntries().get(index).droneUuid());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Jumps the list so the thumb centres on the click. With 13 entries the thumb is 260 × 5 / 13
     * = 100 high and the maximum offset is 8, so usable travel is 160; a click 130 below the track
     * top gives (130 - 50) × 8 / 160 = 4. Any left click in the track returns true, even when the
     * offset stays the same.
     */
    private boolean clickScrollbar(double designX, double designY) {
        List<DroneRegistrySnapshot> entries = this.f_97732_.getEntries();
        int maxOffset = maxScrollOffset(entries);
        // When every entry fits there is no scrollbar, so the click passes through.
        if (maxOffset <= 0) {
            return false;
        }

        int trackX = this.f_97735_ + this.f_97726_ - 10;
        int trackY = this.f_97736_ + ROW_START_Y;
        int trackHeight = VISIBLE_ROWS * ROW_HEIGHT;
        // The hit zone reaches 3 past the drawn bar on each side.
        if (designX < trackX - 3 || designX > trackX + SCROLLBAR_WIDTH + 3
                || designY < trackY || designY >= trackY + trackHeight) {
            return false;
        }

        int thumbHeight = scrollbarThumbHeight(entries.size(), trackHeight);
        // Kept at 1 or more so the division below stays defined.
        double usable = Math.max(1, trackHeight - thumbHeight);
        double local = designY - trackY - thumbHeight * 0.5D;
        int requested = (int) Math.round(local * maxOffset / usable);
        int next = clamp(requested, 0, maxOffset);
        if (next != this.scrollOffset) {
            this.scrollOffset = next;
            // Moving the list cancels an armed forget.
            this.pendingForgetUuid = null;
            this.pendingForgetUntil = 0L;
            m_232761_();
        }
        return true;
    }

    /**
     * A wheel event inside the list moves it one row whatever the size of delta, and a negative
     * delta scrolls down. Events outside the list, or ones that cannot move it because it is
     * already at an end, go to super.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double designX = this.responsiveMouseX(mouseX);
        double designY = this.responsiveMouseY(mouseY);
        if (!this.isInsideList(designX, designY)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        int maxOffset = maxScrollOffset(this.f_97732_.getEntries());
        int previous = this.scrollOffset;
        if (delta < 0.0D) {
            this.scrollOffset = Math.min(maxOffset, this.scrollOffset + 1);
        } else if (delta > 0.0D) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 1);
        }
        if (this.scrollOffset != previous) {
            this.pendingForgetUuid = null;
            this.pendingForgetUntil = 0L;
            this.m_232761_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Covers the list's width up to the right padding and the full height of the five row slots,
     * whether or not they hold entries.
     */
    private boolean isInsideList(double x, double y) {
        return x >= this.f_97735_ + LIST_LEFT && x < this.f_97735_ + this.f_97726_ - LIST_RIGHT_PADDING
                && y >= this.f_97736_ + ROW_START_Y && y < this.f_97736_ + ROW_START_Y + VISIBLE_ROWS * ROW_HEIGHT;
    }

    /**
     * Maps a point to a row slot from 0 to 4, or -1 outside the list; a point 110 below the list
     * top gives 110 / 52 = 2. The slot may lie past the last entry, so callers check the index.
     */
    private int rowAt(double x, double y) {
        if (!this.isInsideList(x, y)) {
            return -1;
        }
        int row = (int) ((y - (this.f_97736_ + ROW_START_Y)) / ROW_HEIGHT);
        return row >= 0 && row < VISIBLE_ROWS ? row : -1;
    }

    /**
     * Lapses an armed forget once its window has passed and runs the layout again so the button
     * shows the plain label.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (this.pendingForgetUuid != null && System.currentTimeMillis() > this.pendingForgetUntil) {
            this.pendingForgetUuid = null;
            this.pendingForgetUntil = 0L;
            this.m_232761_();
        }
    }

    /**
     * Draws the panel, text and rows; with no entries it shows the empty message and skips the
     * scrollbar and range indicator.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xF011171C);
        border(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, 0xFF5E7382);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.drone_registry.description"),
                this.f_97735_ + 16, this.f_97736_ + 32, 0xFFBFC9D2, false);
        List<DroneRegistrySnapshot> entries = this.f_97732_.getEntries();
        this.renderSummary(graphics, entries);
        this.renderColumnHeadings(graphics);

        if (entries.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.drone_registry.empty"),
                    this.f_97735_ + this.f_97726_ / 2, this.f_97736_ + 181, 0xFF9BA9B4);
            return;
        }

        // Same row range as the button layout, so each drawn row lines up with its buttons.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = this.scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }
            renderEntry(graphics, entries.get(index), row, mouseX, mouseY);
        }
        this.renderScrollbar(graphics, entries);
        this.renderPageIndicator(graphics, entries);
    }

    /**
     * Sorts entries into three counts: ACTIVE and FIBER_CONNECTED as active, out-of-range plus
     * fiber disconnected or broken together, and OFFLINE. The first number passed is the full list
     * size. A null status throws from the switch.
     */
    private void renderSummary(GuiGraphics graphics, List<DroneRegistrySnapshot> entries) {
        int active = 0;
        int outOfRange = 0;
        int offline = 0;
        for (DroneRegistrySnapshot entry : entries) {
            switch (entry.status()) {
                case ACTIVE, FIBER_CONNECTED -> active++;
                case OUT_OF_RANGE, FIBER_DISCONNECTED, FIBER_BROKEN -> outOfRange++;
                case OFFLINE -> offline++;
            }
        }
        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.drone_registry.summary",
                        new Object[]{entries.size(), active, outOfRange, offline}),
                this.f_97735_ + 16, this.f_97736_ + 46, 0xFF7F929F, false);
    }

    /**
     * Headings sit over renderEntry's columns; the actions heading at LIST_LEFT + 481, 497 from
     * the panel edge, lands just over the copy button at 496.
     */
    private void renderColumnHeadings(GuiGraphics graphics) {
        int y = this.f_97736_ + 58;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.drone_registry.column.drone"),
                this.f_97735_ + LIST_LEFT + 8, y, 0xFF718794, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.drone_registry.column.status"),
                this.f_97735_ + LIST_LEFT + 219, y, 0xFF718794, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.drone_registry.column.actions"),
                this.f_97735_ + LIST_LEFT + 481, y, 0xFF718794, false);
    }

    /**
     * Row fill alternates by screen slot rather than entry index, so colours stay in place while
     * scrolling. The hovered row gets a lighter fill and brighter border, and a 3-wide strip on
     * the left takes the status colour.
     */
    private void renderEntry(GuiGraphics graphics, DroneRegistrySnapshot entry, int row, int mouseX, int mouseY) {
        int x = this.f_97735_ + LIST_LEFT;
        int y = this.f_97736_ + ROW_START_Y + row * ROW_HEIGHT;
        int width = this.f_97726_ - LIST_LEFT - LIST_RIGHT_PADDING;
        boolean hovered = this.rowAt(mouseX, mouseY) == row;
        int fill = hovered ? 0xE0202E37 : row % 2 == 0 ? 0xD0182229 : 0xD0141C22;
        graphics.m_280509_(x, y, x + width, y + ROW_PANEL_HEIGHT, fill);
        border(graphics, x, y, width, ROW_PANEL_HEIGHT, hovered ? 0xFF5C8195 : 0xFF344956);
        graphics.m_280509_(x, y, x + 3, y + ROW_PANEL_HEIGHT, statusColor(entry.status()));

        graphics.m_280614_(this.f_96547_, Component.m_237115_(typeTranslation(entry.typeId())), x + 10, y + 7, 0xFFE5EDF2, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(statusTranslation(entry.status())), x + 219, y + 7,
                statusColor(entry.status()), false);
        // The second line holds the shortened UUID, the dimension path and the coordinates.
        graphics.m_280614_(this.f_96547_, Component.m_237113_(shortUuid(entry.droneUuid())), x + 10, y + 25, 0xFF6FC9E8, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(shortDimension(entry.dimension())), x + 166, y + 25, 0xFF8EA4B1, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.drone_registry.position",
                new Object[]{entry.x(), entry.y(), entry.z()}), x + 245, y + 25, 0xFFAAB7C0, false);
    }

    /**
     * Thumb position is proportional to the offset: with 13 entries, a thumb of 100 and offset 4
     * of 8 place its top (260 - 100) × 4 / 8 = 80 below the track top. It is drawn only when the
     * list overflows, which also keeps maxOffset non-zero in the division.
     */
    private void renderScrollbar(GuiGraphics graphics, List<DroneRegistrySnapshot> entries) {
        int maxOffset = maxScrollOffset(entries);
        if (maxOffset <= 0) {
            return;
        }

        int trackX = this.f_97735_ + this.f_97726_ - 10;
        int trackY = this.f_97736_ + ROW_START_Y;
        int trackHeight = VISIBLE_ROWS * ROW_HEIGHT;
        graphics.m_280509_(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackHeight, 0xFF26343D);
        int thumbHeight = scrollbarThumbHeight(entries.size(), trackHeight);
        int thumbY = trackY + (trackHeight - thumbHeight) * this.scrollOffset / maxOffset;
        graphics.m_280509_(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight, 0xFF6FC9E8);
    }

    /**
     * Shows the 1-based range of visible entries; offset 8 with 13 entries gives 9 to 13 of 13.
     */
    private void renderPageIndicator(GuiGraphics graphics, List<DroneRegistrySnapshot> entries) {
        if (entries.isEmpty()) {
            return;
        }
        int first = this.scrollOffset + 1;
        int last = Math.min(entries.size(), this.scrollOffset + VISIBLE_ROWS);
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.mhwarfare.drone_registry.range", new Object[]{first, last, entries.size()}),
                this.f_97735_ + this.f_97726_ / 2, this.f_97736_ + this.f_97727_ - 25, 0xFF718794);
    }

    /**
     * The copied notice shows for 1.5 s after a copy, and the full-UUID tooltip appears only while
     * the mouse is over the UUID strip of a row that holds an entry.
     */
    @Override
    protected void renderResponsiveOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (System.currentTimeMillis() <= this.copiedNoticeUntil) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.drone_registry.copied"),
                    this.f_97735_ + this.f_97726_ / 2, this.f_97736_ + this.f_97727_ - 43, 0xFF55E39A);
        }

        int row = this.rowAt(mouseX, mouseY);
        if (row < 0 || mouseX < this.f_97735_ + LIST_LEFT + 8 || mouseX >= this.f_97735_ + LIST_LEFT + 8 + UUID_HIT_WIDTH) {
            return;
        }
        int index = this.scrollOffset + row;
        if (index >= this.f_97732_.getEntries().size()) {
            return;
        }
        DroneRegistrySnapshot entry = this.f_97732_.getEntries().get(index);
        graphics.m_280557_(this.f_96547_, Component.m_237113_(entry.droneUuid().toString()), mouseX, mouseY);
    }

    /**
     * Known type ids map to entity keys; any other id, including a misspelt one, gets the
     * unknown-type key, and a null id throws.
     */
    private static String typeTranslation(String typeId) {
        return switch (typeId) {
            case "mavic" -> "entity.mhwarfare.mavic";
            case "alexa_spatium" -> "entity.mhwarfare.alexa_spatium";
            case "fp_1" -> "entity.mhwarfare.fp_1";
            case "wild_hornets" -> "entity.mhwarfare.wild_hornets";
            case "baba_yaga" -> "entity.mhwarfare.baba_yaga";
            case "lancet" -> "entity.mhwarfare.lancet";
            case "p1_sun" -> "entity.mhwarfare.p1_sun";
            case "uj_25" -> "entity.mhwarfare.uj_25";
            case "hornet" -> "entity.mhwarfare.hornet";
            case "khizhak_13_reboff" -> "entity.mhwarfare.khizhak_13_reboff";
            case "molniya_1" -> "entity.mhwarfare.molniya_1";
            case "geran_2" -> "entity.mhwarfare.geran_2";
            case "sych_1" -> "entity.mhwarfare.sych_1";
            case "geran_3" -> "entity.mhwarfare.geran_3";
            default -> "screen.mhwarfare.drone_registry.type.unknown";
        };
    }

    /**
     * As switch expressions over the enum, this method and statusColor must name every status to
     * compile; the fiber states reuse hud keys.
     */
    private static String statusTranslation(DroneRegistryStatus status) {
        return switch (status) {
            case ACTIVE -> "screen.mhwarfare.drone_registry.status.active";
            case OUT_OF_RANGE -> "screen.mhwarfare.drone_registry.status.out_of_range";
            case OFFLINE -> "screen.mhwarfare.drone_registry.status.offline";
            case FIBER_CONNECTED -> "hud.mhwarfare.fiber.connected";
            case FIBER_DISCONNECTED -> "hud.mhwarfare.fiber.disconnected";
            case FIBER_BROKEN -> "hud.mhwarfare.fiber.broken";
        };
    }

    /**
     * ACTIVE and FIBER_CONNECTED share one colour and OUT_OF_RANGE and FIBER_DISCONNECTED another,
     * while OFFLINE and FIBER_BROKEN each have their own.
     */
    private static int statusColor(DroneRegistryStatus status) {
        return switch (status) {
            case ACTIVE -> 0xFF55E39A;
            case OUT_OF_RANGE -> 0xFFFFC857;
            case OFFLINE -> 0xFF909CA5;
            case FIBER_CONNECTED -> 0xFF55E39A;
            case FIBER_DISCONNECTED -> 0xFFFFC857;
            case FIBER_BROKEN -> 0xFFFF626A;
        };
    }

    /**
     * Highest offset that still fills all five rows: 0 for five or fewer entries, and 8 for 13
     * entries.
     */
    private static int maxScrollOffset(List<DroneRegistrySnapshot> entries) {
        return Math.max(0, entries.size() - VISIBLE_ROWS);
    }

    /**
     * The thumb shrinks with the visible share but never below 22; 60 entries give 260 × 5 / 60 =
     * 21, which is raised to 22.
     */
    private static int scrollbarThumbHeight(int entryCount, int trackHeight) {
        return Math.max(22, trackHeight * VISIBLE_ROWS / Math.max(1, entryCount));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Keeps the first 8 and last 4 characters of the 36-character UUID text, joined by an
     * ellipsis.
     */
    private static String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "—";
        }
        String value = uuid.toString();
        return value.substring(0, 8) + "…" + value.substring(value.length() - 4);
    }

    /**
     * Returns a dash for null or blank input, drops everything up to the first colon, and cuts
     * values over 12 characters to 11 plus an ellipsis; "minecraft:the_nether" becomes
     * "the_nether", and a 15-character path keeps its first 11.
     */
    private static String shortDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) {
            return "—";
        }
        int separator = dimension.indexOf(':');
        String value = separator >= 0 ? dimension.substring(separator + 1) : dimension;
        return value.length() > 12 ? value.substring(0, 11) + "…" : value;
    }

    /**
     * m_280273_ runs before super draws and m_280072_ after, so the first sits under everything
     * super paints and the second on top of it.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Draws four 1-pixel edges inside the given box; the corners are painted twice.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }
}
