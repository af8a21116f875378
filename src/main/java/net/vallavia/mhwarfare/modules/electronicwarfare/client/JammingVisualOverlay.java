/*
 * Draws signal-degradation effects over a drone's first-person control screen after the screen has
 * rendered, driven by the client's latest video and telemetry link assessment for that drone. Each
 * frame the render handler resolves the drone from the open screen and fetches its snapshot. It
 * bails out for fibre links or when no snapshot exists, and otherwise derives two noise seeds.
 * Video effects are then picked by transport type and scaled by a 0–100 severity, and telemetry
 * effects flicker corner masks and status text. A small per-drone state map keeps a slowly
 * changing seed so band and drift artefacts hold still briefly instead of jumping every frame.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.vallavia.mhwarfare.modules.drones.client.screen.AlexaSpatiumControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.HornetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.LancetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.MavicControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.UJ25ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsControlScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Client overlays that make video and telemetry degradation visible. */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class JammingVisualOverlay {
    /**
     * Caps the per-drone seed map so drones that are no longer viewed do not accumulate entries.
     */
    private static final int MAX_TEMPORAL_STATES = 24;
    /**
     * Random per class load, so the noise pattern differs between game sessions even for the same
     * drone and frame count.
     */
    private static final long SESSION_SALT = ThreadLocalRandom.current().nextLong();
    /**
     * Access-ordered map (third constructor argument true), so lookups through computeIfAbsent
     * mark a drone as most recent and the eldest entry dropped is the least recently viewed drone.
     */
    private static final Map<UUID, TemporalNoiseState> TEMPORAL_STATES =
            new LinkedHashMap<>(MAX_TEMPORAL_STATES + 1, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, TemporalNoiseState> eldest) {
                    // Evicts once a 25th drone is inserted, keeping at most 24 states.
                    return size() > MAX_TEMPORAL_STATES;
                }
            };
    /**
     * Incremented once per seed request so two frames with equal nanoTime and random draws still
     * produce different fast seeds.
     */
    private static long frameSerial;

    private JammingVisualOverlay() {}

    /**
     * True only for that one screen type when it is in FPV mode and its menu reports fibre mode;
     * other screen types never count as fibre views here.
     */
    public static boolean isFiberView(Screen screen) {
        return screen instanceof WildHornetsControlScreen control
                && control.isFpvMode()
                && control.m_6262_().isFiberMode();
    }

    /**
     * True only when an id is given and the client already holds a sampled signal assessment for
     * it.
     */
    public static boolean hasTransportSnapshot(@Nullable UUID droneId) {
        return droneId != null && ClientSignalLinkState.sample(droneId).isPresent();
    }

    /**
     * Lowest priority makes this handler run after higher-priority Post handlers, so its fills
     * land over what they drew.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        UUID droneId = activeFpvDrone(event.getScreen());
        // Skips when there is no local player, the screen is not an FPV drone view, or it is a
        // fibre view.
        if (minecraft.f_91074_ == null || droneId == null || isFiberView(event.getScreen())) {
            return;
        }
        Optional<ClientSignalLinkState.ClientSignalSnapshot> snapshotOptional = ClientSignalLinkState.sample(droneId);
        if (snapshotOptional.isEmpty()) {
            // No overlay until a client signal assessment exists.
            return;
        }

        ClientSignalLinkState.ClientSignalSnapshot snapshot = snapshotOptional.get();
        SignalChannelSnapshot video = snapshot.videoChannel();
        SignalChannelSnapshot telemetry = snapshot.telemetryChannel();

        // Fibre links never show snow, blackout or interference overlays.
        if ((video != null && video.transport() == SignalTransport.FIBER_OPTIC)
                || (telemetry != null && telemetry.transport() == SignalTransport.FIBER_OPTIC)) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = event.getScreen().f_96543_;
        int height = event.getScreen().f_96544_;
        // Fetching seeds also creates or refreshes this drone's slow-seed state, so it must happen
        // once per rendered frame.
        NoiseSeeds seeds = nextNoiseSeeds(droneId);
        long fastSeed = seeds.fastSeed();
        long slowSeed = seeds.slowSeed();

        renderVideoTransport(graphics, minecraft, width, height, video, fastSeed, slowSeed);
        // Telemetry effects draw after video effects so their masks and text stay readable over
        // snow.
        renderTelemetryInterference(graphics, minecraft, width, height, telemetryIntensity(telemetry), slowSeed);
    }

    private static void renderVideoTransport(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                             SignalChannelSnapshot video, long fastSeed, long slowSeed) {
        if (video == null) {
            return;
        }

        // Analog degrades gradually with noise; digital shows nothing until it switches to a
        // warning or a full black screen.
        switch (video.transport()) {
            case ANALOG_RF -> renderAnalogVideo(graphics, minecraft, width, height, video, fastSeed, slowSeed);
            case DIGITAL_RF -> renderDigitalVideo(graphics, minecraft, width, height, video);
            case NONE -> {
                // With no transport, a black screen appears only on a lost link; any other state
                // draws nothing.
                if (video.state() == SignalLinkState.LOST) {
                    renderBlackLoss(graphics, minecraft, width, height,
                            "hud.mhwarfare.ew.video_lost", 0xFFFF626A);
                }
            }
            // Other transports get no video overlay.
            default -> {
            }
        }
    }

    private static void renderAnalogVideo(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                          SignalChannelSnapshot video, long fastSeed, long slowSeed) {
        double quality = Mth.m_14008_(video.qualityPercent(), 0.0, 100.0);
        double packetLoss = Mth.m_14008_(video.packetLossPercent(), 0.0, 100.0);
        double interference = Mth.m_14008_(video.interferencePercent(), 0.0, 100.0);
        // Bounded inputs keep the severity within 0 to 100, which every downstream threshold
        // assumes.
        double noise = analogNoiseSeverity(quality, packetLoss, interference);

        // Below 4 percent quality or on a lost link the view is replaced by full static instead of
        // layered artefacts.
        if (quality < 4.0 || video.state() == SignalLinkState.LOST) {
            renderAnalogLoss(graphics, minecraft, width, height, noise, fastSeed);
            return;
        }

        // Shimmer and speckles use the per-frame seed so they crawl, while bands and drift use the
        // slow seed so they hold for a short time.
        renderScanShimmer(graphics, width, height, noise, fastSeed, false);
        renderAnalogSpeckles(graphics, width, height, noise, fastSeed);
        renderAnalogTrackingBands(graphics, width, height, noise, slowSeed);
        renderAnalogChromaDrift(graphics, width, height, noise, slowSeed);
    }

    private static void renderDigitalVideo(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                           SignalChannelSnapshot video) {
        double quality = Mth.m_14008_(video.qualityPercent(), 0.0, 100.0);
        double packetLoss = Mth.m_14008_(video.packetLossPercent(), 0.0, 100.0);
        // Digital video is all or nothing: below 5 percent quality or when lost, the frame goes
        // black with a message.
        if (quality < 5.0 || video.state() == SignalLinkState.LOST) {
            renderBlackLoss(graphics, minecraft, width, height, "hud.mhwarfare.signal.digital_lost", 0xFFFF626A);
            return;
        }
        // Between 5 and 28 percent quality, or at 18 percent packet loss or more, only a warning
        // label appears; the picture itself stays untouched.
        if (quality < 28.0 || packetLoss >= 18.0) {
            drawCenteredStatus(graphics, minecraft, width, height,
                    "hud.mhwarfare.signal.digital_unstable", 0xFFFFC85A);
        }
    }

    /**
     * Severity is the larger of missing quality and weighted interference plus loss, e.g. quality
     * 70, loss 20, interference 40 gives max(30, 38 + 5) = 43.
     */
    static double analogNoiseSeverity(double quality, double packetLoss, double interference) {
        double weakness = 100.0 - quality;
        return Mth.m_14008_(Math.max(weakness, interference * 0.95 + packetLoss * 0.25), 0.0, 100.0);
    }

    private static void renderScanShimmer(GuiGraphics graphics, int width, int height, double severity,
                                          long seed, boolean stronger) {
        // Line spacing scales with screen height, at least 6 pixels; for height 270 the normal
        // case gives max(6, 3) = 6.
        int step = Math.max(6, height / (stronger ? 92 : 70));
        int offset = Math.floorMod((int) seed, step);
        // Normal mode at severity 43 gives alpha 2 + round(1.29) = 3, a faint line; strong mode at
        // 90 gives 5 + round(4.95) = 10.
        int alpha = (stronger ? 5 : 2) + (int) Math.round(severity * (stronger ? 0.055 : 0.030));
        int rgb = stronger ? 0xE7E7E7 : 0xA8AEB0;
        // One-pixel-high full-width lines, starting at a seed-derived offset so the pattern shifts
        // per frame.
        for (int y = offset; y < height; y += step) {
            graphics.m_280509_(0, y, width, Math.min(height, y + 1), (alpha << 24) | rgb);
        }
    }

    private static void renderAnalogSpeckles(GuiGraphics graphics, int width, int height, double severity, long seed) {
        double normalized = Mth.m_14008_(severity / 100.0, 0.0, 1.0);
        int area = Math.max(1, width * height);
        // A floor keeps even mild degradation visible; the area-driven count ramps up with severity.
        int severityDriven = 70 + (int) Math.round(severity * 19.0);
        // Example with a 480x270 area (129600) and severity 43: the severity term is 70 + 817 =
        // 887, the area term is about 218, so 887 speckles are drawn within the 70–5600 bounds.
        int areaDriven = (int) Math.round(area * (0.00028 + 0.00435 * Math.pow(normalized, 1.34)));
        int count = Mth.m_14045_(Math.max(severityDriven, areaDriven), 70, 5600);
        renderSnowField(graphics, width, height, severity, seed, count, false);
        // Heavy degradation layers a second, finer field from an independently salted seed so its
        // grains do not coincide with the first.
        if (severity >= 48.0) {
            int fineCount = Mth.m_14045_(220 + (int) Math.round((severity - 48.0) * 31.0), 220, 2200);
            renderSnowField(graphics, width, height, severity,
                    seed ^ SESSION_SALT ^ 0x6A09E667F3BCC909L, fineCount, true);
        }
    }

    private static void renderSnowField(GuiGraphics graphics, int width, int height, double severity, long seed,
                                        int count, boolean fineOnly) {
        for (int index = 0; index < count; index++) {
            // Each index is hashed with the seed so speckle positions are reproducible for a given
            // seed yet scattered; floorMod keeps the possibly negative hash within range.
            int mixed = mix(seed ^ ((long) index * -7046029254386353131L));
            int x = Math.floorMod(mixed, Math.max(1, width));
            // Different bit slices of the same hash act as separate draws for x, y, brightness,
            // run length and shade.
            int y = Math.floorMod(mixed >>> 9, Math.max(1, height));
            // About 96 percent of coarse speckles are bright; the fine field is always bright.
            boolean bright = fineOnly || Math.floorMod(mixed >>> 18, 100) < 96;
            int run = 1;
            // From severity 62, roughly 7 percent of coarse speckles stretch into a horizontal run
            // of 2 or 3 pixels.
            if (!fineOnly && severity >= 62.0 && Math.floorMod(mixed >>> 22, 100) < 7) {
                run = 2 + Math.floorMod(mixed >>> 27, 2);
            }
            // Bright speckles take shades 218 to 255 and dark ones 6 to 47, giving grey snow with
            // occasional black pits.
            int shade = bright ? (218 + Math.floorMod(mixed >>> 23, 38)) : (6 + Math.floorMod(mixed >>> 23, 42));
            int alphaBase = fineOnly ? 34 : 24;
            int alphaRange = fineOnly ? 126 : 184;
            // Example for a coarse speckle at severity 43: 24 + 62 + (0 to 27) gives 86 to 113,
            // inside the 24–208 bounds; both maxima stay under 256 so the alpha fits in the top
            // byte.
            int alpha = Mth.m_14045_(alphaBase
                    + (int) Math.round(severity * (fineOnly ? 1.02 : 1.45))
                    + Math.floorMod(mixed >>> 27, 28), alphaBase, alphaBase + alphaRange);
            int rgb = (shade << 16) | (shade << 8) | shade;
            graphics.m_280509_(x, y, Math.min(width, x + run), Math.min(height, y + 1), (alpha << 24) | rgb);
        }
    }

    private static void renderAnalogTrackingBands(GuiGraphics graphics, int width, int height, double severity,
                                                  long seed) {
        // Bands only appear from severity 32 and, even then, only on some slow-seed periods.
        if (severity < 32.0) {
            return;
        }
        int eventRoll = Math.floorMod(mix(seed ^ SESSION_SALT), 100);
        // Example at severity 50: chance is 10 + round(12.96) = 23, so about 23 percent of
        // slow-seed periods show a band; the chance tops out at 58.
        int eventChance = Mth.m_14045_(10 + (int) Math.round((severity - 32.0) * 0.72), 10, 58);
        if (eventRoll >= eventChance) {
            return;
        }

        int mixed = mix(seed * 29L ^ 0x632BE59BD9B4E019L);
        int centerY = Math.floorMod(mixed >>> 4, Math.max(1, height));
        // Severity 50 gives two rows spread within 7 pixels of the centre; from 72 there are four
        // rows spread by 12.
        int rows = severity >= 72.0 ? 4 : severity >= 52.0 ? 3 : 2;
        int spread = severity >= 70.0 ? 12 : 7;
        for (int row = 0; row < rows; row++) {
            int rowSeed = mix(mixed ^ ((long) row * -4417276706812531889L));
            // Each row sits within spread pixels of the centre line, bounded to a valid row of the
            // screen.
            int y = Mth.m_14045_(centerY + Math.floorMod(rowSeed >>> 6, spread * 2 + 1) - spread,
                    0, Math.max(0, height - 1));
            int fragments = 26 + (int) Math.round(severity * 0.62);
            for (int index = 0; index < fragments; index++) {
                int grain = mix(rowSeed ^ ((long) index * -7046029254386353131L));
                int x = Math.floorMod(grain, Math.max(1, width));
                // Fragments are 1 to 9 pixels long, or 1 to 18 from severity 68.
                int length = 1 + Math.floorMod(grain >>> 17, severity >= 68.0 ? 18 : 9);
                int shade = 224 + Math.floorMod(grain >>> 23, 32);
                // Alpha stays between 24 and 172, so the packed colour cannot overflow the alpha
                // byte.
                int alpha = 24 + Math.min(148, (int) Math.round(severity * 1.18)
                        + Math.floorMod(grain >>> 27, 34));
                int rgb = (shade << 16) | (shade << 8) | shade;
                graphics.m_280509_(x, y, Math.min(width, x + length), Math.min(height, y + 1), (alpha << 24) | rgb);
            }
        }

        // From severity 60 a faint full-width line marks the band centre as well.
        if (severity >= 60.0) {
            int edgeAlpha = 8 + Math.min(38, (int) Math.round((severity - 60.0) * 0.85));
            graphics.m_280509_(0, centerY, width, Math.min(height, centerY + 1),
                    (edgeAlpha << 24) | 0xECECEC);
        }
    }

    private static void renderAnalogChromaDrift(GuiGraphics graphics, int width, int height, double severity,
                                                long seed) {
        if (severity < 30.0) {
            return;
        }
        // One tinted window normally, two from severity 74, each placed from the slow seed plus
        // the window index.
        int windows = severity >= 74.0 ? 2 : 1;
        for (int index = 0; index < windows; index++) {
            int mixed = mix(seed * 59L + index * 131L);
            int y = Math.floorMod(mixed >>> 4, Math.max(1, height));
            // Window height is 5 to 18 pixels, or 5 to 32 from severity 70.
            int h = 5 + Math.floorMod(mixed >>> 11, severity >= 70.0 ? 28 : 14);
            int inset = Math.floorMod(mixed >>> 20, Math.max(1, width / 7 + 1));
            // Example at severity 50: 5 + min(34, round(11.52)) = 17, so the tint is faint; the
            // cap keeps alpha at 39 or below.
            int alpha = 5 + Math.min(34, (int) Math.round((severity - 26.0) * 0.48));
            int top = Math.max(0, y);
            int bottom = Math.min(height, y + h);
            // Two overlapping fills of different tints, the second shifted 2 pixels right, produce
            // a colour fringe; the max calls keep right edges from falling left of the insets.
            graphics.m_280509_(inset, top, Math.max(inset, width - inset), bottom, (alpha << 24) | 0x785163);
            graphics.m_280509_(Math.min(width, inset + 2), top, Math.max(Math.min(width, inset + 2), width - inset),
                    bottom, (alpha << 24) | 0x4D7376);
        }
    }

    private static void renderAnalogLoss(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                         double degradation, long seed) {
        // An opaque grey base hides the scene entirely before static is drawn over it.
        graphics.m_280509_(0, 0, width, height, 0xFF4B4E50);
        int area = Math.max(1, width * height);
        // Speckle count follows area but is bounded; a 129600 area gives 2234 coarse and 1117 fine
        // speckles.
        int snowCount = Mth.m_14045_(area / 58, 2000, 7200);
        // Severity floors of 88, 100 and 90 keep total loss at full static even when the computed
        // degradation is lower.
        renderSnowField(graphics, width, height, Math.max(88.0, degradation), seed, snowCount, false);
        renderSnowField(graphics, width, height, 100.0, seed ^ 0xBB67AE8584CAA73BL,
                Mth.m_14045_(snowCount / 2, 1000, 3600), true);
        renderScanShimmer(graphics, width, height, Math.max(90.0, degradation), seed, true);
        // Full-severity bands are always eligible here, though whether they appear still depends
        // on the session-salted roll inside.
        renderAnalogTrackingBands(graphics, width, height, 100.0, seed ^ 0x3C6EF372FE94F82BL);
        drawCenteredStatus(graphics, minecraft, width, height, "hud.mhwarfare.signal.analog_lost", 0xFFFF626A);
    }

    private static void renderBlackLoss(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                        String translationKey, int colour) {
        graphics.m_280509_(0, 0, width, height, 0xFF050708);
        drawCenteredStatus(graphics, minecraft, width, height, translationKey, colour);
    }

    private static void drawCenteredStatus(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                           String translationKey, int colour) {
        Component text = Component.m_237115_(translationKey);
        // Text is centred horizontally with its baseline nudged 4 pixels above the vertical
        // midpoint.
        graphics.m_280653_(minecraft.f_91062_, text, width / 2, height / 2 - 4, colour);
    }

    /** Worst of interference, missing quality and weighted packet loss on the telemetry channel. */
    private static double telemetryIntensity(@Nullable SignalChannelSnapshot telemetry) {
        if (telemetry == null) {
            return 0.0;
        }
        // Example: interference 10, quality 60, loss 50 gives max(10, max(40, 55)) = 55, enough
        // for the darker mask and the unstable message.
        return Math.max(telemetry.interferencePercent(),
                Math.max(100.0 - telemetry.qualityPercent(), telemetry.packetLossPercent() * 1.1));
    }

    /**
     * Flickers masks over the top-left and bottom-right HUD corners; at high intensity a telemetry status
     * line is drawn as well.
     */
    private static void renderTelemetryInterference(GuiGraphics graphics, Minecraft minecraft, int width, int height,
                                                    double intensity, long seed) {
        // No telemetry effects below intensity 25.
        if (intensity < 25.0) {
            return;
        }
        int pulse = Math.floorMod(mix(seed), 100);
        // The chance grows with intensity and is capped at 92 percent; intensity 55 gives 41.3, so
        // pulse values 0 to 41 draw the masks.
        double flickerChance = Math.min(92.0, (intensity - 20.0) * 1.18);
        if (pulse >= flickerChance) {
            return;
        }
        // From intensity 55 the masks turn darker, hiding HUD elements almost completely.
        int maskAlpha = intensity >= 55.0 ? 190 : 110;
        int mask = (maskAlpha << 24) | 0x080D10;
        // Top-left mask is up to 220 by 44 pixels and bottom-right up to 220 by 76; both are
        // limited to the screen.
        graphics.m_280509_(0, 0, Math.min(220, width), 44, mask);
        graphics.m_280509_(Math.max(0, width - 220), Math.max(0, height - 76), width, height, mask);
        if (intensity >= 55.0) {
            // At 80 or more the lost message replaces the unstable one, shown in red rather than
            // amber.
            Component text = Component.m_237115_(intensity >= 80.0
                    ? "hud.mhwarfare.ew.telemetry_lost"
                    : "hud.mhwarfare.ew.telemetry_unstable");
            graphics.m_280653_(minecraft.f_91062_, text, width / 2, 10,
                    intensity >= 80.0 ? 0xFFFF626A : 0xFFFFC85A);
        }
    }

    /** The fast seed changes every frame; the slow seed is refreshed per drone every 75 to 245 ms. */
    private static NoiseSeeds nextNoiseSeeds(UUID droneId) {
        long now = System.nanoTime();
        // The first request for a drone seeds its state and schedules the first refresh.
        TemporalNoiseState state = TEMPORAL_STATES.computeIfAbsent(droneId, ignored -> new TemporalNoiseState(now));
        state.refreshIfNeeded(now);

        // Per-frame randomness, session salt, drone id bits, the frame counter and time are XORed
        // so neighbouring frames and drones diverge.
        long fast = ThreadLocalRandom.current().nextLong()
                ^ SESSION_SALT
                ^ droneId.getMostSignificantBits()
                ^ Long.rotateLeft(droneId.getLeastSignificantBits(), 23)
                ^ ((++frameSerial) * -7046029254386353131L)
                ^ now;
        return new NoiseSeeds(fast, state.slowSeed);
    }

    private static final class TemporalNoiseState {
        /**
         * Starting value is random per drone state, so two drones viewed together get unrelated
         * slow patterns.
         */
        private long slowSeed = ThreadLocalRandom.current().nextLong() ^ SESSION_SALT;
        private long nextSlowRefreshNanos;

        private TemporalNoiseState(long now) {
            scheduleSlowRefresh(now);
        }

        private void refreshIfNeeded(long now) {
            // Refreshes at most once per call; a long gap between frames still yields just one new
            // seed.
            if (now >= nextSlowRefreshNanos) {
                // The new seed folds in the old one rotated, plus random bits and the time.
                slowSeed = ThreadLocalRandom.current().nextLong()
                        ^ Long.rotateLeft(slowSeed, 17)
                        ^ now;
                scheduleSlowRefresh(now);
            }
        }

        private void scheduleSlowRefresh(long now) {
            // Upper bound is exclusive, so each slow seed lives 75 to 244 milliseconds.
            long lifetimeMillis = ThreadLocalRandom.current().nextLong(75L, 245L);
            nextSlowRefreshNanos = now + lifetimeMillis * 1_000_000L;
        }
    }

    private record NoiseSeeds(long fastSeed, long slowSeed) {
    }

    /**
     * Checks screen types in a fixed order and returns the first one in FPV mode; any other
     * screen, or FPV mode off, gives null.
     */
    static UUID activeFpvDrone(Screen screen) {
        if (screen instanceof DroneControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof WildHornetsControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof MavicControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof P1SunControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof Molniya1ControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof HornetControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof LancetControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof AlexaSpatiumControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof UJ25ControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        if (screen instanceof BabaYagaControlScreen control && control.isFpvMode()) {
            return control.m_6262_().getDroneUUID();
        }
        return null;
    }

    /** MurmurHash3-style 64-bit finalizer, truncated to int, turning seeds into display-space noise. */
    private static int mix(long value) {
        // Alternating shifts and multiplies spread every input bit across the result; only the low
        // 32 bits survive the cast, so callers must use floorMod or unsigned shifts on possibly
        // negative values.
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return (int) value;
    }
}
