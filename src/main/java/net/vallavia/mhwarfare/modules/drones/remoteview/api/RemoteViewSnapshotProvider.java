package net.vallavia.mhwarfare.modules.drones.remoteview.api;

import net.minecraft.nbt.CompoundTag;

public interface RemoteViewSnapshotProvider {

    CompoundTag createRemoteViewSnapshot();

    void applyRemoteViewSnapshot(CompoundTag tag);

    /**
     * Defaults keep the vanilla tracking supplement on and stable frustum visibility off;
     * implementers override only to opt out or in.
     */
    default boolean usesVanillaRemoteTrackingSupplement() {
        return true;
    }

    default boolean forceStableRemoteViewFrustumVisibility() {
        return false;
    }
}
