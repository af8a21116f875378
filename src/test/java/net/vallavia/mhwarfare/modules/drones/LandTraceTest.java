package net.vallavia.mhwarfare.modules.drones;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Sych1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import org.junit.jupiter.api.Test;

class LandTraceTest {
    @Test
    void trace() {
        ExampleHost host = DroneTestWorld.host();
        int x = Integer.getInteger("x", 7000);
        int lx = Integer.getInteger("lx", 7000), lz = Integer.getInteger("lz", 250);
        long time = Long.getLong("gt", -1);
        if (time >= 0) for (long k = 0; k < time; k++) host.tick();
        Sych1Entity drone;
        if (Boolean.getBoolean("hand")) {
            int py = Integer.getInteger("py", 63);
            for (int i = -4; i <= 4; i++) for (int k = -6; k <= 4; k++) host.overworld.m_7731_(new BlockPos(x + i, py, k), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
            DroneTestWorld.floor(host, lx - 20, lz - 20, lx + 20, lz + 20);
            host.exec("tp " + (x + 0.5) + " " + (py + 1) + " 0.5 0 0");
            DroneTestWorld.hold(host, "sych_1_frame");
            host.exec("use");
            drone = DroneTestWorld.newest(host, Sych1Entity.class);
            DroneTestWorld.ticks(host, Integer.getInteger("pre", 40));
        } else {
        DroneTestWorld.floor(host, x - 200, -160, x + 200, 700);
        host.exec("tp " + (x + 0.5) + " 64 -2.5 0 0");
        DroneTestWorld.hold(host, "sych_1_frame");
        host.exec("useon " + x + " 63 0");
        drone = DroneTestWorld.newest(host, Sych1Entity.class);
        host.exec("interact " + drone.m_19879_());
        DroneTestWorld.ticks(host, 80);
        host.exec("interact " + drone.m_19879_());
        DroneControlAccess.open(host.player, drone);
        for (int i = 0; i < 200; i++) {
            ModNetworking.sendToServer(new Sych1ControlInputC2SPacket(drone.m_20148_(), i > 120 ? 0.4F : 0.0F, 0.0F, 0.0F, 1.0F));
            host.tick();
        }
        }
        System.out.println("after takeoff " + drone.getDroneState() + " " + drone.m_20182_());
        host.exec("place ground_station " + (x + 3) + " 64 -3");
        host.exec("useon " + (x + 3) + " 64 -3");
        BlockPos point = new BlockPos(lx, 63, lz);
        int spd = Integer.getInteger("spd", 18);
        String via = System.getProperty("via", "");
        for (String w : via.isEmpty() ? new String[0] : via.split(";")) {
            String[] c = w.split(",");
            ModNetworking.sendToServer(new GroundStationRouteC2SPacket(GroundStationRouteC2SPacket.Action.ADD_WAYPOINT, drone.m_20148_(), "minecraft:overworld",
                new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])),
                DroneRouteData.MissionCommand.TRANSIT, FP1MissionMode.values()[0], 32, 30, spd));
        }
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(GroundStationRouteC2SPacket.Action.ADD_WAYPOINT, drone.m_20148_(), "minecraft:overworld", point,
                DroneRouteData.MissionCommand.LAND, FP1MissionMode.values()[0], 32, 30, spd));
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(GroundStationRouteC2SPacket.Action.TOGGLE_AUTOPILOT, drone.m_20148_(), "minecraft:overworld", BlockPos.f_121853_,
                DroneRouteData.MissionCommand.TRANSIT, FP1MissionMode.values()[0], 32, 30, 18));
        host.tick();
        System.out.println("points " + DroneRouteData.getMissionPoints(drone));
        boolean handed = false;
        for (int t = 0; t < Integer.getInteger("max", 1400) && drone.m_6084_(); t++) {
            host.tick();
            CompoundTag d = drone.getPersistentData();
            double dx = lx + 0.5 - drone.m_20185_(), dz = lz + 0.5 - drone.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (t % Integer.getInteger("every", 5) == 0 || h < Integer.getInteger("near", 12) || drone.getDroneState() != Sych1State.FLYING)
                System.out.printf("t=%d %s pos=(%.1f,%.1f,%.1f) dist=%.1f hgt=%.1f as=%.1f vy=%.1f ph=%d crs=%.0f yaw=%.0f thr=%.2f pitch=%.1f gear=%s en=%s%n",
                    t, drone.getDroneState(), drone.m_20185_(), drone.m_20186_(), drone.m_20189_(), h, drone.m_20186_() - 63.5,
                    Sych1FlightPhysics.getAirspeedBlocksPerSecond(drone), drone.m_20184_().f_82480_ * 20,
                    d.m_128451_("MHDronesAutopilotApproachPhase"), d.m_128459_("MHDronesAutopilotApproachHeading"), drone.m_146908_(),
                    Sych1FlightPhysics.getThrottleFraction(drone), Sych1FlightPhysics.getPitchDegrees(drone), drone.isGearRetracted(), DroneRouteData.isEnabled(drone));
            if (drone.getDroneState() == Sych1State.LANDING && !handed) { handed = true; System.out.printf("HANDOFF t=%d dist=%.1f hgt=%.1f%n", t, h, drone.m_20186_() - 63.5); }
            if (drone.getDroneState() == Sych1State.IDLE_ON_GROUND) { System.out.printf("REST t=%d dist=%.1f struct=%.2f gear=%.2f%n", t, h, net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem.getCondition(drone, net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem.STRUCTURE), net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem.getCondition(drone, net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem.LANDING_GEAR)); break; }
        }
        host.exec("close");
        drone.m_146870_();
    }
}
