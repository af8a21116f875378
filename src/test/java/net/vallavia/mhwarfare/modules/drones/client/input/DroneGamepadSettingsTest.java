/*
 * Checks that DroneGamepadSettings reads and writes its JSON file in the config directory, and
 * that DroneGamepad.poll reads as disconnected with no joystick present. The settings test
 * rewrites the real file three times, as missing, partial with out-of-range values, and malformed,
 * and reloads after each one.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.vallavia.mhwarfare.TestHost;
import org.junit.jupiter.api.Test;

/** config/mhwarfare_gamepad.json: defaults when missing or malformed, clamped values, written back whole. */
class DroneGamepadSettingsTest {
    @Test
    void missingOrMalformedFileGivesDefaultsAndLoadedValuesAreClampedAndSavedBack() throws Exception {
        // Starts the shared host before configPath is resolved.
        TestHost.get();
        Path path = DroneGamepadSettings.configPath();
        assertTrue(path.toString().endsWith("config/mhwarfare_gamepad.json"), path.toString());
        try {
            Files.deleteIfExists(path);
            DroneGamepadSettings settings = DroneGamepadSettings.reload();
            assertTrue(settings.enabled);
            assertEquals(0.12F, settings.stickDeadZone);
            assertTrue(Files.readString(path).contains("\"flightExpo\": 0.32"), "defaults are written to the new file");

            // The 0.9 dead zone is clamped down to 0.5 and the zero sensitivity up to 0.1, while
            // invertYaw is kept and flightExpo is left out.
            Files.writeString(path, "{\"stickDeadZone\": 0.9, \"invertYaw\": true, \"flightSensitivity\": 0}", StandardCharsets.UTF_8);
            settings = DroneGamepadSettings.reload();
            assertEquals(0.5F, settings.stickDeadZone);
            assertEquals(0.1F, settings.flightSensitivity);
            assertTrue(settings.invertYaw);
            assertEquals(0.32F, settings.flightExpo, "absent fields keep their defaults");
            assertTrue(Files.readString(path).contains("\"cameraExpo\""), "the file is written back with every field");

            // Malformed text falls back to the defaults, which also resets invertYaw to false, and
            // get() then returns a value equal to the one from reload.
            Files.writeString(path, "{ not json", StandardCharsets.UTF_8);
            settings = DroneGamepadSettings.reload();
            assertEquals(0.12F, settings.stickDeadZone);
            assertEquals(false, settings.invertYaw);
            assertEquals(settings, DroneGamepadSettings.get());
        } finally {
            // Runs even when an assertion fails, deleting the file and reloading so that later
            // tests start from defaults.
            Files.deleteIfExists(path);
            DroneGamepadSettings.reload();
        }
    }

    @Test
    void pollReadsDisconnectedWithoutAJoystick() {
        TestHost.get();
        // The test host has no joystick, so poll returns the shared DISCONNECTED constant.
        DroneGamepad.State state = new DroneGamepad().poll();
        assertEquals(false, state.connected());
        assertEquals(DroneGamepad.State.DISCONNECTED, state);
    }
}
