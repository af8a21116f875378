/*
 * Contract for an aircraft entity held on a jet catapult: it reports mounting, ownership and
 * engine state, takes pre-spool and stop commands, releases with a given initial velocity, and
 * supplies a recovery item.
 */
package net.vallavia.mhwarfare.modules.drones.launch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public interface JetCatapultCompatibleAircraft {
    boolean isMountedToJetCatapult(BlockPos catapultPos);

    boolean isOwnedBy(Player player);

    boolean requestJetCatapultPreSpool(double command);

    boolean requestJetCatapultEngineStop();

    boolean isJetCatapultEngineRunning();

    double jetCatapultEngineSpool();

    boolean releaseFromJetCatapult(Vec3 initialVelocity);

    ItemStack jetCatapultRecoveryStack();
}
