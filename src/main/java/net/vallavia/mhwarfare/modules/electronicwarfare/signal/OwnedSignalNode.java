package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Signal node that may report the id of its owner.
 */
public interface OwnedSignalNode extends SignalNode {
    /**
     * Null means no owner is reported, and callers must allow for it.
     */
    @Nullable
    UUID getSignalOwnerId();
}
