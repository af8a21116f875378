/*
 * Sends engine-audio snapshots of FP1 drones from the server to nearby players. Each drone sends
 * at most once in every five game ticks, and only while its engine has spool or is starting or
 * stopping. The single entry point, tick, first checks the drone and the tick phase. It then
 * derives an engine spool and a combined condition value, packs position and velocity into one
 * packet, and sends that same packet to each player in the level that passes the range test. The
 * helpers turn non-finite numbers into zero so that a bad velocity or health value cannot reach
 * the packet.
 */
package net.vallavia.mhwarfare.modules.drones.server.audio;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AdvancedDamageController;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.FP1LongRangeAudioS2CPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class FP1LongRangeAudioServer {
    private FP1LongRangeAudioServer() {
    }

    public static void tick(ServerLevel level, FP1Entity fp1) {
        if (level == null || fp1 == null || fp1.m_213877_()) {
            return;
        }
        long gameTime = level.m_46467_();
        // Spread packets of different drones over a 5-tick window.
        int offset = Math.floorMod(fp1.m_20148_().hashCode(), 5);
        // Only ticks where gameTime plus the drone's offset is a multiple of 5 continue; with
        // offset 3, ticks 2, 7 and 12 send.
        if (Math.floorMod(gameTime + offset, 5) != 0) {
            return;
        }

        FP1EngineState state = fp1.getEngineState();
        // STOPPING counts as well as STARTING, so an engine that is winding down keeps sending
        // even after its spool has reached zero.
        boolean starting = state == FP1EngineState.STARTING || state == FP1EngineState.STOPPING;
        // A detached engine reports zero spool whatever getEngineSpool returns.
        float engineSpool = engineAttached(fp1) ? clamp01(fp1.getEngineSpool()) : 0.0F;
        if (engineSpool <= 0.001F && !starting) {
            return;
        }

        Vec3 velocity = fp1.m_20184_();
        float condition = condition(fp1);
        double radiusSqr = 4.734976E06;
        FP1LongRangeAudioS2CPacket packet = new FP1LongRangeAudioS2CPacket(
                fp1.m_20148_(),
                level.m_46472_().m_135782_(),
                gameTime,
                fp1.m_20185_(),
                fp1.m_20186_(),
                fp1.m_20189_(),
                finiteFloat(velocity.f_82479_),
                finiteFloat(velocity.f_82480_),
                finiteFloat(velocity.f_82481_),
                engineSpool,
                condition
        );

        for (ServerPlayer player : level.m_6907_()) {
            // The test is "not greater than", so a player exactly at the squared radius still
            // receives the packet; players for which m_213877_ is true are skipped.
            if (!player.m_213877_() && !(player.m_20280_(fp1) > radiusSqr)) {
                ModNetworking.sendToPlayer(player, packet);
            }
        }
    }

    private static boolean engineAttached(FP1Entity fp1) {
        return !DronePhysicalDamageSystem.isDetached(fp1, DronePhysicalPart.ENGINE);
    }

    private static float condition(FP1Entity fp1) {
        // Dividing by at least 1 avoids a division by zero when the maximum health is zero or
        // negative.
        float health = clamp01(fp1.getHealthValue() / Math.max(1.0F, fp1.getMaximumHealthValue()));
        float structure = clamp01(FP1AdvancedDamageController.structureAuthority(fp1));
        float propulsion = clamp01(fp1.getPropulsionAuthority());
        // Structure can only pull its term down to 0.58, and the weakest of the three values wins;
        // health 0.9, propulsion 1.0 and structure 0 give min(0.9, 1.0, 0.58) = 0.58.
        return clamp01(Math.min(health, Math.min(propulsion, 0.58F + structure * 0.42F)));
    }

    private static float finiteFloat(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) value;
    }

    private static float clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) Math.max(0.0, Math.min(1.0, value));
    }
}
