/*
 * Keeps the highest sequence up to which every payload has completed, parking later arrivals in a
 * set until the gap before them fills. complete returns that prefix as the acknowledgement value,
 * and isCompleted accepts both the prefix and parked entries.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

import java.util.HashSet;
import java.util.Set;

/** Tracks out-of-order payload receipts without skipping not-yet-received gaps. */
public final class RemoteViewPayloadSequenceTracker {
    private long contiguousSequence;
    /**
     * Entries are added only when greater than contiguousSequence + 1 and are removed as the
     * prefix reaches them.
     */
    private final Set<Long> completedAhead = new HashSet<>();

    public RemoteViewPayloadSequenceTracker(long initialContiguousSequence) {
        this.reset(initialContiguousSequence);
    }

    public void reset(long initialContiguousSequence) {
        this.contiguousSequence = initialContiguousSequence;
        this.completedAhead.clear();
    }

    public long contiguousSequence() {
        return this.contiguousSequence;
    }

    public int completedAheadCount() {
        return this.completedAhead.size();
    }

    public boolean isCompleted(long sequence) {
        return sequence <= this.contiguousSequence || this.completedAhead.contains(sequence);
    }

    /** Marks a sequence complete and returns the new contiguous prefix acknowledgement. */
    public long complete(long sequence) {
        // Duplicates and old sequences leave state unchanged.
        if (sequence <= this.contiguousSequence) {
            return this.contiguousSequence;
        }
        if (sequence != this.contiguousSequence + 1L) {
            this.completedAhead.add(sequence);
            return this.contiguousSequence;
        }

        // Example: at 5 with 7 and 8 parked, completing 6 advances through 7 and 8, removes them
        // and returns 8.
        this.contiguousSequence = sequence;
        while (this.completedAhead.remove(this.contiguousSequence + 1L)) {
            this.contiguousSequence++;
        }
        return this.contiguousSequence;
    }
}
