/*
 * Sends engine-audio packets for jet drones, both UJ25 and Geran3, to players on the server. It
 * uses the same five-tick staggering as the FP1 sender but a larger squared range. Both public
 * tick overloads read the drone's jet engine phase and hand off to tickJet, which builds one
 * packet and sends it to each qualifying player. tickJet takes an FP1Entity, so both drone types
 * supply spool, health and propulsion through that type's getters.
 */
package net.vallavia.mhwarfare.modules.drones.server.audio;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.UJ25LongRangeAudioS2CPacket;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class UJ25LongRangeAudioServer {
    private UJ25LongRangeAudioServer() {
    }

    public static void tick(ServerLevel level, UJ25Entity drone) {
        if (drone == null) {
            return;
        }

        tickJet(level, drone, drone.getJetEnginePhase());
    }

    public static void tick(ServerLevel level, Geran3Entity drone) {
        if (drone == null) {
            return;
        }

        tickJet(level, drone, drone.getJetEnginePhase());
    }

    private static void tickJet(ServerLevel level, FP1Entity drone, JetUavEnginePhase enginePhase) {
        if (level == null || drone == null || drone.m_213877_()) {
            return;
        }

        long gameTime = level.m_46467_();
        // Spread packets of different drones over a 5-tick window.
        int offset = Math.floorMod(drone.m_20148_().hashCode(), 5);
        if (Math.floorMod(gameTime + offset, 5) != 0) {
            return;
        }

        float spoolUp = clamp01(drone.getEngineSpool());
        // Unlike the FP1 sender, a STARTING or RUNNING phase keeps packets flowing even at zero
        // spool; any other phase needs a spool above 0.001.
        if (spoolUp <= 0.001F && enginePhase != JetUavEnginePhase.STARTING && enginePhase != JetUavEnginePhase.RUNNING) {
            return;
        }

        // Condition is the lower of the health fraction and propulsion authority, with no
        // structure term; half health with 0.8 propulsion gives 0.5.
        float condition = clamp01(Math.min(
                drone.getHealthValue() / Math.max(1.0F, drone.getMaximumHealthValue()),
                drone.getPropulsionAuthority()
        ));

        Vec3 velocity = drone.m_20184_();
        UJ25LongRangeAudioS2CPacket packet = new UJ25LongRangeAudioS2CPacket(drone.m_20148_(), level.m_46472_().m_135782_(), gameTime, drone.m_20185_(), drone.m_20186_(), drone.m_20189_(), finite(velocity.f_82479_), finite(velocity.f_82480_), finite(velocity.f_82481_), spoolUp, condition);
        double rangeSqr = 2.8901376E07;

        for (ServerPlayer player : level.m_6907_()) {
            // Players exactly at the boundary are included, matching the FP1 sender's inverted
            // greater-than test.
            if (!player.m_213877_() && player.m_20280_(drone) <= rangeSqr) {
                ModNetworking.sendToPlayer(player, packet);
            }
        }
    }

    private static float finite(double value) {
        return Double.isFinite(value) ? (float) value : 0.0F;
    }

    private static float clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) Math.max(0.0, Math.min(1.0, value));
    }
}
