/*
 * Holds the gamepad tuning values and loads them from, and writes them to, a pretty-printed JSON
 * file in the client's config folder. get loads the file once and caches a shared instance, and
 * reload replaces that instance from disk. Every load or save first clamps the values into fixed
 * ranges. Fields are public and read directly by input code, so a caller that changes them should
 * call save to persist and re-clamp them.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class DroneGamepadSettings {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    private static final String FILE_NAME = "mhwarfare_gamepad.json";

    /**
     * Null until the first get or reload.
     */
    private static DroneGamepadSettings instance;

    /**
     * These defaults apply when the file is missing or unreadable. Because Gson builds the object
     * through its no-argument constructor, they also apply to any keys missing from the file.
     */
    public boolean enabled = true;
    public float stickDeadZone = 0.12F;
    public float triggerDeadZone = 0.05F;
    public float flightExpo = 0.32F;
    public float cameraExpo = 0.22F;
    public float flightSensitivity = 1.0F;
    public float cameraSensitivity = 0.78F;
    public float axisRisePerTick = 0.22F;
    public float axisFallPerTick = 0.30F;
    public float wildHornetsThrottleRatePerTick = 0.015F;
    public float p1SunThrottleRatePerTick = 0.018F;
    public boolean invertFlightPitch = false;
    public boolean invertCameraPitch = false;
    public boolean invertRoll = false;
    public boolean invertYaw = false;

    public static DroneGamepadSettings get() {
        if (instance == null) {
            instance = loadFromDisk();
        }
        return instance;
    }

    public static DroneGamepadSettings reload() {
        instance = loadFromDisk();
        return instance;
    }

    public void save() {
        // Clamping before writing means the file never holds out-of-range values.
        sanitize();
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // Saving is best-effort; write failures are ignored.
        }
    }

    public static Path configPath() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }

    private static DroneGamepadSettings loadFromDisk() {
        Path path = configPath();
        DroneGamepadSettings settings = new DroneGamepadSettings();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // fromJson returns null for an empty file, in which case the defaults stay.
                DroneGamepadSettings loaded = GSON.fromJson(reader, DroneGamepadSettings.class);
                if (loaded != null) {
                    settings = loaded;
                }
            } catch (IOException | RuntimeException ignored) {
                settings = new DroneGamepadSettings();
            }
        }
        settings.sanitize();
        // Saving after every load rewrites the file with clamped values and any fields it lacked,
        // and creates the file on first run.
        settings.save();
        return settings;
    }

    /**
     * Example: a stickDeadZone of 0.8 in the file becomes 0.5, and a flightSensitivity of 0
     * becomes 0.1.
     */
    private void sanitize() {
        stickDeadZone = Mth.m_14036_(stickDeadZone, 0.0F, 0.5F);
        triggerDeadZone = Mth.m_14036_(triggerDeadZone, 0.0F, 0.5F);
        flightExpo = Mth.m_14036_(flightExpo, 0.0F, 1.0F);
        cameraExpo = Mth.m_14036_(cameraExpo, 0.0F, 1.0F);
        flightSensitivity = Mth.m_14036_(flightSensitivity, 0.1F, 1.5F);
        cameraSensitivity = Mth.m_14036_(cameraSensitivity, 0.1F, 1.5F);
        axisRisePerTick = Mth.m_14036_(axisRisePerTick, 0.01F, 1.0F);
        axisFallPerTick = Mth.m_14036_(axisFallPerTick, 0.01F, 1.0F);
        wildHornetsThrottleRatePerTick = Mth.m_14036_(wildHornetsThrottleRatePerTick, 0.001F, 0.05F);
        p1SunThrottleRatePerTick = Mth.m_14036_(p1SunThrottleRatePerTick, 0.001F, 0.05F);
    }
}
