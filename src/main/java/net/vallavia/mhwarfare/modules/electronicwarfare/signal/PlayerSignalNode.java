/*
 * Adapts a server player into an operator signal node. Id, dimension and position are read live
 * from the player on each call, while the signal profile is one fixed instance shared by all
 * player nodes. The node reports itself active only while the player's m_213877_ check is false.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PlayerSignalNode implements SignalNode {
    /**
     * A single static profile is shared by every player node, so changing it alters every
     * operator's link characteristics at once.
     */
    private static final SignalProfile OPERATOR_PROFILE = new SignalProfile(
            200_000.0, 200_000.0, 1.0, 1.0, 1.0, 11.0);

    private final ServerPlayer player;

    public PlayerSignalNode(ServerPlayer player) {
        // A null player is rejected here, so the getters below need no null checks.
        this.player = Objects.requireNonNull(player, "player");
    }

    @Override
    public UUID getSignalNodeId() {
        return player.m_20148_();
    }

    @Override
    public SignalNodeType getSignalNodeType() {
        return SignalNodeType.OPERATOR;
    }

    @Override
    public ResourceKey<Level> getSignalDimension() {
        return player.m_9236_().m_46472_();
    }

    @Override
    public Vec3 getSignalPosition() {
        return player.m_20182_();
    }

    @Override
    public SignalProfile getSignalProfile() {
        return OPERATOR_PROFILE;
    }

    @Override
    public boolean isSignalNodeActive() {
        return !player.m_213877_();
    }

    @Override
    public String getSignalDebugName() {
        // The debug name is prefixed with "operator:" to tell operator nodes apart in logs.
        return "operator:" + player.m_36316_().getName();
    }
}
