/*
 * Declares the mod's Forge configuration, with one spec for world-specific server settings and one
 * for client-only visual and diagnostic settings. The static initializer builds each spec by
 * running the matching holder constructor against a fresh builder, and keeps both the holder and
 * the spec. register() must run while the mod is loading. It first repairs a malformed client file
 * on the client side, then registers both specs with their file names. Other code reads settings
 * through the public holder fields, whose get() calls return the values Forge has loaded from the
 * TOML files.
 */
package net.vallavia.mhwarfare.config;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public final class MHWarfareConfig {
    /**
     * Used only to report the outcome of client config recovery.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by the recovery path and the client registration, so both refer to the same file. If
     * the two names differed, recovery would inspect a file that Forge never loads.
     */
    private static final String CLIENT_FILE_NAME = "mhwarfare-client.toml";
    /**
     * Holds the handles for each server setting. Its values come from the spec paired with it and
     * are only meaningful once Forge has loaded that spec for a world.
     */
    public static final Server SERVER;
    public static final ForgeConfigSpec SERVER_SPEC;

    public static final Client CLIENT;
    public static final ForgeConfigSpec CLIENT_SPEC;

    static {
        // configure() passes the builder to the Server constructor, which defines every entry,
        // then builds the spec from those definitions. Using a separate builder for each side
        // keeps server and client keys from mixing into one spec.
        Pair<Server, ForgeConfigSpec> serverPair = new ForgeConfigSpec.Builder().configure(Server::new);
        SERVER = serverPair.getLeft();
        SERVER_SPEC = serverPair.getRight();

        Pair<Client, ForgeConfigSpec> clientPair = new ForgeConfigSpec.Builder().configure(Client::new);
        CLIENT = clientPair.getLeft();
        CLIENT_SPEC = clientPair.getRight();
    }

    /**
     * The class only carries static state, so it is never instantiated.
     */
    private MHWarfareConfig() {
    }

    /**
     * Order matters: the client file is checked and repaired before its spec is registered, so
     * Forge sees the repaired file rather than the broken one. ModLoadingContext.get() resolves
     * the mod being loaded, so this must be called from that mod's loading code.
     */
    public static void register() {
        recoverMalformedClientConfig();
        ModLoadingContext loadingContext = ModLoadingContext.get();
        loadingContext.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC, "mhwarfare-server.toml");
        loadingContext.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, CLIENT_FILE_NAME);
    }

    /**
     * Client configs only exist on the client distribution, so on a dedicated server this returns
     * at once without touching the file system.
     */
    private static void recoverMalformedClientConfig() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // Client configs live directly in the game's config directory, unlike server configs,
        // which are stored per world. The file name is resolved there to build the path handed to
        // the recovery helper.
        Path configPath = FMLPaths.CONFIGDIR.get().resolve(CLIENT_FILE_NAME);
        ClientConfigRecovery.Result result = ClientConfigRecovery.recoverIfMalformed(configPath);
        // A repaired file is logged as a warning with its backup location and cause, and a failed
        // repair is logged as an error with the path. Every other status falls to the empty
        // default branch and logs nothing.
        switch (result.status()) {
            case RECOVERED -> LOGGER.warn("Recovered malformed MH Warfare client config. Backup: {}. Cause: {}",
                    result.backupPath(), result.detail());
            case FAILED -> LOGGER.error("Could not recover malformed MH Warfare client config {}: {}",
                    configPath, result.detail());
            default -> {
            }
        }
    }

    /**
     * These constants are written to the TOML by name through defineEnum, so renaming one no
     * longer matches values already stored in existing world configs.
     */
    public enum Sych1FailsafeMode {
        CONTINUE_ROUTE, HOLD_HEADING
    }
    public enum MavicFailsafeMode {
        HOVER, RETURN_TO_CONTROLLER
    }
    public enum WildHornetsFailsafeMode {
        EMERGENCY_DROP, HOLD_LAST_COMMAND
    }
    public enum BabaYagaFailsafeMode {
        HOVER, CONTROLLED_DESCENT
    }

    public enum P1SunFailsafeMode {
        CONTINUE_GUIDANCE, HOLD_HEADING
    }
    /**
     * Each field is a handle into the server spec rather than a plain value. Callers read the
     * current setting through get(), which picks up the loaded TOML value.
     */
    public static final class Server {
        public final ForgeConfigSpec.BooleanValue ballisticUseWorldWind;
        public final ForgeConfigSpec.DoubleValue ballisticWindX;
        public final ForgeConfigSpec.DoubleValue ballisticWindZ;
        public final ForgeConfigSpec.DoubleValue pmTracerMassGrams;
        public final ForgeConfigSpec.DoubleValue pmTracerMuzzleSpeed;
        public final ForgeConfigSpec.DoubleValue pmTracerDragScale;
        public final ForgeConfigSpec.DoubleValue pmTracerIgnitionMin;
        public final ForgeConfigSpec.DoubleValue pmTracerIgnitionMax;
        public final ForgeConfigSpec.DoubleValue pmTracerEnd;
        public final ForgeConfigSpec.DoubleValue tracerIgnitionChance;
        public final ForgeConfigSpec.BooleanValue remoteViewEnabled;
        public final ForgeConfigSpec.IntValue remoteViewMaximumRadiusChunks;
        public final ForgeConfigSpec.IntValue remoteViewMaximumConcurrentSessions;
        public final ForgeConfigSpec.IntValue remoteViewChunksPerTick;
        public final ForgeConfigSpec.IntValue remoteViewBootstrapChunksPerTick;
        public final ForgeConfigSpec.IntValue remoteViewStreamBudgetMilliseconds;
        public final ForgeConfigSpec.IntValue remoteViewBootstrapBudgetMilliseconds;
        public final ForgeConfigSpec.IntValue remoteViewEntityRefreshTicks;
        public final ForgeConfigSpec.IntValue remoteViewModEntityCorrectionTicks;
        public final ForgeConfigSpec.IntValue controlInputTimeoutTicks;
        public final ForgeConfigSpec.IntValue controlMaximumPacketsPerSecond;
        public final ForgeConfigSpec.BooleanValue voiceEnabled;
        public final ForgeConfigSpec.IntValue voiceMaximumPacketsPerSecond;
        public final ForgeConfigSpec.DoubleValue voiceProximityRangeMultiplier;
        public final ForgeConfigSpec.BooleanValue voiceRadioSpeakerLeak;
        public final ForgeConfigSpec.DoubleValue voiceRadioSpeakerLeakRangeBlocks;
        public final ForgeConfigSpec.BooleanValue ewEnabled;
        public final ForgeConfigSpec.IntValue ewSignalUpdateIntervalTicks;
        public final ForgeConfigSpec.IntValue ewClientSyncIntervalTicks;
        public final ForgeConfigSpec.IntValue ewQueryCacheTicks;
        public final ForgeConfigSpec.IntValue ewMaximumActiveStations;
        public final ForgeConfigSpec.IntValue ewJammerMaxRangeBlocks;
        public final ForgeConfigSpec.DoubleValue ewJammerPowerConsumptionMultiplier;
        public final ForgeConfigSpec.BooleanValue ewJammerAffectsFriendlyUnits;
        public final ForgeConfigSpec.BooleanValue ewEnableRadioJamming;
        public final ForgeConfigSpec.BooleanValue ewEnableVideoJamming;
        public final ForgeConfigSpec.BooleanValue ewEnableControlJamming;
        public final ForgeConfigSpec.DoubleValue ewTerrainSignalLoss;
        public final ForgeConfigSpec.DoubleValue ewBuildingSignalLoss;
        public final ForgeConfigSpec.IntValue relayMaxRangeBlocks;
        public final ForgeConfigSpec.IntValue relayMaxConnections;
        public final ForgeConfigSpec.DoubleValue relayPowerConsumptionWatts;
        public final ForgeConfigSpec.EnumValue<Sych1FailsafeMode> sych1FailsafeMode;
        public final ForgeConfigSpec.EnumValue<MavicFailsafeMode> mavicFailsafeMode;
        public final ForgeConfigSpec.EnumValue<WildHornetsFailsafeMode> wildHornetsFailsafeMode;
        public final ForgeConfigSpec.EnumValue<BabaYagaFailsafeMode> babaYagaFailsafeMode;
        public final ForgeConfigSpec.EnumValue<P1SunFailsafeMode> p1SunFailsafeMode;
        public final ForgeConfigSpec.DoubleValue globalBatteryDrainMultiplier;
        public final ForgeConfigSpec.DoubleValue globalDamageTakenMultiplier;
        public final ForgeConfigSpec.DoubleValue babaYagaSpeedMultiplier;
        public final ForgeConfigSpec.DoubleValue fpvImpactDamageMultiplier;
        public final ForgeConfigSpec.BooleanValue fp1BlockDestruction;
        public final ForgeConfigSpec.IntValue fp1BlockDestructionRadiusBlocks;
        public final ForgeConfigSpec.IntValue fp1BlockDestructionBlocksPerTick;

        private Server(ForgeConfigSpec.Builder builder) {
            // A comment attached before any push documents the top of the generated file instead
            // of a single entry.
            builder.comment("MH Warfare server-authoritative settings.",
                            "Changes to SERVER config are world-specific and should be made while the world is stopped.");

            // Every push opens a TOML section and must be closed by the pop at the end of its
            // group. A missing pop would nest all later keys inside this section.
            builder.push("ballistics");
            ballisticUseWorldWind = builder.comment(
                    "Use the shared drone weather/gust wind field for every infantry cartridge. X/Z below add a constant m/s offset.")
                    .define("ballisticUseWorldWind", true);
            // Only the entry directly after a comment receives it, so wind_z_mps below has no
            // description of its own. Both components share the same ±40 m/s range.
            ballisticWindX = builder.comment("Uniform server wind in m/s. Positive X east, positive Z south. All bullets use relative air velocity.")
                    .defineInRange("wind_x_mps", 0.0, -40.0, 40.0);
            ballisticWindZ = builder.defineInRange("wind_z_mps", 0.0, -40.0, 40.0);
            // Unlike the options around it, these cartridge parameters are stored in metric units,
            // namely grams and metres per second.
            pmTracerMassGrams = builder.comment(
                            "57-T-181 estimates; not confirmed factory measurements. Snapshotted for each shot.")
                    .defineInRange("pm_tracer_mass_g", 6.1, 2.0, 10.0);
            // Values read from the file are limited to the stated range. A muzzle speed must
            // therefore lie between 150 and 335 m/s, around the 315 default.
            pmTracerMuzzleSpeed = builder.defineInRange("pm_tracer_muzzle_mps", 315.0, 150.0, 335.0);
            pmTracerDragScale = builder.defineInRange("pm_tracer_drag_scale", 1.0, 0.5, 2.0);
            // With the defaults, ignition falls somewhere in the first 0 to 5 m of flight. Both
            // bounds may be set anywhere in 0–100 m.
            pmTracerIgnitionMin = builder.defineInRange("pm_tracer_ignition_min_m", 0.0, 0.0, 100.0);
            pmTracerIgnitionMax = builder.defineInRange("pm_tracer_ignition_max_m", 5.0, 0.0, 100.0);
            // The lowest allowed end distance, 110 m, lies above the 100 m ceiling of both
            // ignition bounds. The tracer's end is therefore always set past any configured
            // ignition distance.
            pmTracerEnd = builder.defineInRange("pm_tracer_end_m", 180.0, 110.0, 400.0);
            // The default 0.01 is a one-in-a-hundred chance. The cap of 0.05 limits it to one in
            // twenty.
            tracerIgnitionChance = builder.comment(
                            "Chance per burning impact on mhwarfare:tracer_ignitable. Zero disables block ignition.")
                    .defineInRange("tracer_ignition_chance", 0.01, 0.0, 0.05);
            builder.pop();

            builder.push("remote_view");
            remoteViewEnabled = builder.comment("Allow long-range drone Remote View sessions.")
                    .define("enabled", true);
            // Worked example: the default radius 19 gives a window 19 * 2 + 1 = 39 chunks wide.
            // The limits 2 and 20 give widths of 5 and 41 chunks.
            remoteViewMaximumRadiusChunks = builder.comment(
                            "Hard upper limit for every Remote View source.",
                            "The visible window is (radius * 2 + 1) chunks wide.")
                    .defineInRange("maximumRadiusChunks", 19, 2, 20);
            remoteViewMaximumConcurrentSessions = builder.comment(
                            "Maximum simultaneous Remote View observers on one server.")
                    .defineInRange("maximumConcurrentSessions", 4, 1, 32);
            remoteViewChunksPerTick = builder.comment(
                            "Normal maximum number of new remote chunks streamed per session per tick.")
                    .defineInRange("chunksPerTick", 5, 1, 32);
            // The bootstrap pair raises the defaults from 5 to 9 chunks per tick and from 5 to 9
            // ms per session. This holds only while a session is starting, after which the normal
            // limits apply.
            remoteViewBootstrapChunksPerTick = builder.comment(
                            "Temporary chunk burst while a new Remote View session starts.")
                    .defineInRange("bootstrapChunksPerTick", 9, 1, 64);
            remoteViewStreamBudgetMilliseconds = builder.comment(
                            "Normal per-session CPU-time budget for chunk streaming.")
                    .defineInRange("streamBudgetMilliseconds", 5, 1, 50);
            remoteViewBootstrapBudgetMilliseconds = builder.comment(
                            "Per-session CPU-time budget during initial bootstrap.")
                    .defineInRange("bootstrapBudgetMilliseconds", 9, 1, 75);
            remoteViewEntityRefreshTicks = builder.comment(
                            "How often vanilla entity tracking is refreshed for a remote observer.")
                    .defineInRange("entityRefreshTicks", 10, 2, 100);
            // The stored value can ask for anything from 1 to 20 ticks. The comment states that
            // moving entities are capped at two ticks at runtime regardless.
            remoteViewModEntityCorrectionTicks = builder.comment(
                            "Requested cadence for MH Warfare entity corrections.",
                            "Moving Remote View entities are runtime-capped to two ticks",
                            "so old world configs cannot reintroduce one-second stepping.")
                    .defineInRange("modEntityCorrectionTicks", 1, 1, 20);
            builder.pop();

            builder.push("controls");
            // At the standard 20 ticks per second, the default 12 ticks is 0.6 s without a valid
            // packet before commands are neutralized.
            controlInputTimeoutTicks = builder.comment(
                            "Failsafe timeout after the last valid control packet.",
                            "Stale commands are neutralized instead of remaining held after focus loss or disconnect.")
                    .defineInRange("inputTimeoutTicks", 12, 4, 60);
            // The floor of 20 stops this limit from being set low enough to starve ordinary
            // control input.
            controlMaximumPacketsPerSecond = builder.comment(
                            "Server-side safety limit for control packets from one player.")
                    .defineInRange("maximumPacketsPerSecond", 40, 20, 100);
            builder.pop();

            builder.push("voice");
            voiceEnabled = builder.comment("Enable proximity voice and radio routing.")
                    .define("enabled", true);
            voiceMaximumPacketsPerSecond = builder.comment(
                            "Maximum accepted voice packets per player per second.")
                    .defineInRange("maximumPacketsPerSecond", 24, 8, 60);
            // One factor scales all three speaking ranges together, so 0.5 halves each and 2.0
            // doubles each.
            voiceProximityRangeMultiplier = builder.comment(
                            "Server-wide multiplier for whisper/normal/shout ranges.")
                    .defineInRange("proximityRangeMultiplier", 1.0, 0.25, 2.0);
            voiceRadioSpeakerLeak = builder.comment(
                            "Allow nearby players to hear a received handheld radio through its loudspeaker.")
                    .define("radioSpeakerLeak", true);
            // Loudspeaker leak only has an effect when radioSpeakerLeak above is true. The default
            // leak distance is 3.25 blocks.
            voiceRadioSpeakerLeakRangeBlocks = builder.comment(
                            "Maximum distance at which a handheld radio loudspeaker can be heard.")
                    .defineInRange("radioSpeakerLeakRangeBlocks", 3.25, 0.5, 12.0);
            builder.pop();

            builder.push("electronic_warfare");
            // Each toggle and tuning value in this section is a separate key, and this switch is
            // stored alongside them.
            ewEnabled = builder.comment(
                            "Master switch for server-side EW station and jamming simulation.")
                    .define("enabled", true);
            // The default 5 ticks means four full recalculations per second at 20 ticks per
            // second, and 40 gives one every two seconds.
            ewSignalUpdateIntervalTicks = builder.comment(
                            "Ticks between full drone signal graph recalculations.")
                    .defineInRange("signalUpdateIntervalTicks", 5, 1, 40);
            ewClientSyncIntervalTicks = builder.comment(
                            "Ticks between EW HUD snapshots sent to drone owners.")
                    .defineInRange("clientSyncIntervalTicks", 10, 2, 100);
            // Unlike the other intervals here, this one allows 0, which gives cache entries no
            // lifetime.
            ewQueryCacheTicks = builder.comment(
                            "Lifetime of quantized EW field-query cache entries.")
                    .defineInRange("queryCacheTicks", 5, 0, 40);
            ewMaximumActiveStations = builder.comment(
                            "Hard safety limit for simultaneously published active EW stations.")
                    .defineInRange("maximumActiveStations", 64, 1, 512);
            ewJammerMaxRangeBlocks = builder.comment(
                            "Maximum effective radius of one ground EW station.")
                    .defineInRange("jammerMaxRangeBlocks", 320, 32, 2048);
            ewJammerPowerConsumptionMultiplier = builder.comment(
                            "Multiplier applied to ground EW station FE consumption.")
                    .defineInRange("jammerPowerConsumptionMultiplier", 1.0, 0.1, 10.0);
            // With the default true, stations jam friendly links too. Only when this is false are
            // links whose two endpoints belong to the station's owner or team skipped.
            ewJammerAffectsFriendlyUnits = builder.comment(
                            "When true, EW stations jam every matching channel.",
                            "When false, a station ignores links whose two endpoints belong to its owner or scoreboard team.")
                    .define("jammerAffectsFriendlyUnits", true);
            // The three jamming toggles are independent. BROADBAND appears in each, so it reaches
            // radios, video and control only as far as the matching toggle allows.
            ewEnableRadioJamming = builder.comment(
                            "Allow RADIO and BROADBAND modes to affect handheld radios.")
                    .define("enableRadioJamming", true);
            ewEnableVideoJamming = builder.comment(
                            "Allow VIDEO LINK and BROADBAND modes to affect FPV video and telemetry.")
                    .define("enableVideoJamming", true);
            ewEnableControlJamming = builder.comment(
                            "Allow DRONE CONTROL and BROADBAND modes to affect control commands.")
                    .define("enableControlJamming", true);
            // Both loss values are fractions of the signal, so terrain stays at or below 0.9 and
            // buildings at or below 0.95. Neither can remove the whole signal.
            ewTerrainSignalLoss = builder.comment(
                            "Signal loss fraction applied for each covered endpoint.")
                    .defineInRange("terrainSignalLoss", 0.28, 0.0, 0.9);
            ewBuildingSignalLoss = builder.comment(
                            "Base signal loss fraction for a solid obstruction; scaled by loaded local penetration depth so thin walls attenuate less than deep terrain/cave rock.")
                    .defineInRange("buildingSignalLoss", 0.42, 0.0, 0.95);
            builder.pop();

            builder.push("relay");
            // The underscores are only Java digit grouping. The default is 33000 blocks, allowed
            // from 256 to 50000.
            relayMaxRangeBlocks = builder.comment(
                            "Hard maximum range of an airborne SYCH-1 relay module.")
                    .defineInRange("relayMaxRangeBlocks", 33_000, 256, 50_000);
            relayMaxConnections = builder.comment(
                            "Maximum simultaneous drone routes assigned to one airborne relay.")
                    .defineInRange("relayMaxConnections", 8, 1, 64);
            relayPowerConsumptionWatts = builder.comment(
                            "Additional electrical load while the SYCH-1 relay module is enabled.")
                    .defineInRange("relayPowerConsumptionWatts", 80.0, 0.0, 1_000.0);
            builder.pop();

            // These entries carry no comments. Each key holds the name of one constant from the
            // matching enum, and the second argument is the default used for a new file.
            builder.push("failsafe");
            sych1FailsafeMode = builder.defineEnum("sych1", Sych1FailsafeMode.CONTINUE_ROUTE);
            mavicFailsafeMode = builder.defineEnum("mavic", MavicFailsafeMode.HOVER);
            wildHornetsFailsafeMode = builder.defineEnum("wildHornets", WildHornetsFailsafeMode.EMERGENCY_DROP);
            babaYagaFailsafeMode = builder.defineEnum("babaYaga", BabaYagaFailsafeMode.HOVER);
            p1SunFailsafeMode = builder.defineEnum("p1Sun", P1SunFailsafeMode.CONTINUE_GUIDANCE);
            builder.pop();

            // Each multiplier defaults to 1.0, which leaves behaviour unchanged. The ranges keep
            // them positive, with a floor of 0.25, or 0.5 for the Baba Yaga speed.
            builder.push("balance");
            globalBatteryDrainMultiplier = builder.comment("Global multiplier for drone battery consumption.")
                    .defineInRange("globalBatteryDrainMultiplier", 1.0, 0.25, 3.0);
            globalDamageTakenMultiplier = builder.comment("Global multiplier applied to component damage received by drones.")
                    .defineInRange("globalDamageTakenMultiplier", 1.0, 0.25, 4.0);
            babaYagaSpeedMultiplier = builder.comment("Additional speed multiplier for Baba Yaga only.")
                    .defineInRange("babaYagaSpeedMultiplier", 1.0, 0.5, 1.5);
            fpvImpactDamageMultiplier = builder.comment("Multiplier for direct FPV impact/warhead damage against drones.")
                    .defineInRange("fpvImpactDamageMultiplier", 1.0, 0.25, 3.0);
            builder.pop();

            builder.push("fp1_impact");
            fp1BlockDestruction = builder.comment(
                            "Allow heavy strike impact events to destroy Minecraft blocks.",
                            "Used by FP-1/Geran-2 crater gameplay and block-enabled canonical ordnance such as UJ-25.",
                            "Disable this to keep entity damage and impact VFX while preserving terrain.")
                    .define("blockDestruction", true);
            // Radius is in blocks and limited to 2 to 16, with a default of 8.
            fp1BlockDestructionRadiusBlocks = builder.comment(
                            "Gameplay-only crater radius for the legacy FP-1/Geran-2 heavy impact path.",
                            "This is a Minecraft tuning value, not a real explosive-equivalence model.")
                    .defineInRange("blockDestructionRadiusBlocks", 8, 2, 16);
            // The budget is shared by the whole server rather than per impact. With the default
            // 96, simultaneous impacts together remove at most 96 blocks per tick.
            fp1BlockDestructionBlocksPerTick = builder.comment(
                            "Global server budget for FP-1 block removals per tick.",
                            "Lower values reduce block-update spikes when several impacts happen together.")
                    .defineInRange("blockDestructionBlocksPerTick", 96, 8, 512);
            builder.pop();
        }
    }

    /**
     * Built into the client spec, which is registered under CLIENT_FILE_NAME and may be replaced
     * by recovery before it loads.
     */
    public static final class Client {
        public final ForgeConfigSpec.BooleanValue flightParticles;
        public final ForgeConfigSpec.DoubleValue cameraShakeIntensity;
        public final ForgeConfigSpec.IntValue remoteViewCacheGuardRings;
        public final ForgeConfigSpec.BooleanValue verboseRemoteViewLogging;

        private Client(ForgeConfigSpec.Builder builder) {
            builder.comment("MH Warfare client-only visual and diagnostic settings.");
            builder.push("visuals");
            flightParticles = builder.comment("Enable rotor wash, dust, water spray and fixed-wing landing dust.")
                    .define("flightParticles", true);
            // The range starts at 0, which turns the vibration off as the comment says. The upper
            // limit of 2.0 doubles it.
            cameraShakeIntensity = builder.comment("Multiplier for procedural FPV vibration. Set to 0 to disable.")
                    .defineInRange("cameraShakeIntensity", 1.0, 0.0, 2.0);
            builder.pop();

            builder.push("remote_view");
            // The 0–4 ring margin is purely a client setting, separate from the server's
            // maximumRadiusChunks, and is limited to 0 to 4 rings.
            remoteViewCacheGuardRings = builder.comment(
                            "Invisible client cache margin around the streamed window.",
                            "This does not increase server view distance.")
                    .defineInRange("cacheGuardRings", 2, 0, 4);
            // Defaults to false, so detailed Remote View diagnostics are written only when a
            // player turns this on.
            verboseRemoteViewLogging = builder.comment("Write detailed Remote View diagnostics to latest.log.")
                    .define("verboseLogging", false);
            builder.pop();
        }
    }
}
