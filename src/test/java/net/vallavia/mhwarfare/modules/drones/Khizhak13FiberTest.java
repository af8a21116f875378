/*
 * Checks that a player can cut a Khizhak-13's fiber cable. The drone is armed through
 * WildHornetsStrikeTest.armed, flown briefly with neutral input so the cable lays a path, and then
 * the player turns to face the midpoint of the cable's first segment. The player then holds use
 * while sneaking, through the client-side hold-to-cut. Afterwards the cable path must no longer be
 * intact, and the drone must report its fiber broken and itself disarmed.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.phys.Vec3;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableAim;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableEvents;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSavedData;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Khizhak13FiberTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    @Test
    void aPlayerHoldingUseOnTheFiberCutsItAndTheDroneDisarms() {
        ExampleHost host = DroneTestWorld.host();
        // Armed at x 6100 with an O-832DU mortar round; it must start out fiber-linked.
        Khizhak13Entity drone = (Khizhak13Entity) WildHornetsStrikeTest.armed(host, "khizhak_13_reboff", 6100,
                OrdnanceItems.O_832DU_MORTAR_ROUND);
        assertTrue(drone.isFiberLinked());
        host.exec("close");
        // Step aside (the cable follows its operator), look at the middle of the first segment and
        // hold use while sneaking.
        host.exec("tp 6101.5 64 -1.5");
        WildHornetsStrikeTest.fly(host, drone, 10, i -> new float[] {0.0F, 0.0F});
        FiberCableSavedData.Cable cable = FiberCableSavedData.get(host.overworld).get(drone.m_20148_());
        assertNotNull(cable);
        Vec3 eye = host.player.m_146892_();
        Vec3 a = cable.path.nodes.get(0).point;
        Vec3 b = cable.path.nodes.get(1).point;
        // Aim runs from the eye to the midpoint of nodes 0 and 1; yaw is atan2(-dx, dz) and pitch
        // -atan2(dy, horizontal), in degrees. Example: a midpoint 2 blocks east and 1 below (dx 2,
        // dy -1, dz 0) gives yaw -90 and pitch about 26.6, looking down.
        Vec3 aim = a.m_82549_(b).m_82490_(0.5).m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.f_82480_, Math.hypot(aim.f_82479_, aim.f_82481_)));
        host.exec("tp 6101.5 64 -1.5 " + yaw + " " + pitch);
        // FiberCableAim.pick must find the segment along the new look direction before the hold
        // starts.
        assertNotNull(FiberCableAim.pick(host.player.m_146892_(), host.player.m_20154_(), a, b));
        // The client's hold-to-cut reads the local player's sneak and the held use key.
        TestHost.run("sneak", "key key.use " + (FiberCableEvents.HOLD_TICKS + 6), "sneak off");
        assertFalse(cable.path.intact());
        assertTrue(drone.isFiberBroken());
        assertFalse(drone.isArmed());
        drone.m_146870_();
    }
}
