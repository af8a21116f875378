/*
 * Holds an immutable snapshot of where remote-view streaming should focus for one update: the
 * window center, camera and lead chunks, radius, and motion figures from a
 * RemoteViewHighSpeedPlanner target. The chunk window and priority bands start as null and are
 * computed only on demand. materializeWindow and materializePriority fill them by returning a new
 * record. reuseGeometry carries them over from the previous plan when the chunks they depend on
 * are unchanged.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public record RemoteViewStreamPlan(
        ChunkPos center,
        ChunkPos cameraFocus,
        ChunkPos leadFocus,
        int radius,
        double speedBlocksPerTick,
        double horizonSeconds,
        RemoteViewStableWindowPlanner.Plan window,
        RemoteViewStreamingSlaPlanner.PriorityBands priority
) {
    /**
     * Advances the passed planner state with the source's current position and velocity, so every
     * call mutates that state. The returned plan has window and priority unset.
     */
    public static RemoteViewStreamPlan create(
            RemoteViewHighSpeedPlanner.State state,
            RemoteViewSource source,
            int radius
    ) {
        Vec3 position = source.getViewPosition();
        Vec3 velocity = source.getViewVelocity();
        RemoteViewHighSpeedPlanner.Target target = state.update(
                position.f_82479_,
                position.f_82481_,
                velocity.f_82479_,
                velocity.f_82481_,
                radius
        );
        ChunkPos center = chunk(target.center());
        ChunkPos camera = chunk(target.cameraFocus());
        ChunkPos lead = chunk(target.leadFocus());
        return new RemoteViewStreamPlan(
                center,
                camera,
                lead,
                radius,
                target.speedBlocksPerTick(),
                target.horizonSeconds(),
                null,
                null
        );
    }

    /**
     * Returns the same instance once a window is present, so repeated calls do no planning work.
     */
    public RemoteViewStreamPlan materializeWindow() {
        if (window != null) {
            return this;
        }
        return new RemoteViewStreamPlan(
                center,
                cameraFocus,
                leadFocus,
                radius,
                speedBlocksPerTick,
                horizonSeconds,
                stablePlan(radius),
                priority
        );
    }

    public RemoteViewStreamPlan materializePriority() {
        if (priority != null) {
            return this;
        }
        return new RemoteViewStreamPlan(
                center,
                cameraFocus,
                leadFocus,
                radius,
                speedBlocksPerTick,
                horizonSeconds,
                window,
                priorityPlan()
        );
    }

    public RemoteViewStreamPlan reuseGeometry(RemoteViewStreamPlan previous) {
        // The window depends only on center and radius, so it is reused whenever those match.
        // Otherwise it stays null until materializeWindow is called.
        RemoteViewStableWindowPlanner.Plan reusedWindow = previous != null
                && previous.window != null
                && hasSameWindowGeometry(previous)
                ? previous.window
                : null;
        // Priority bands also depend on camera and lead. Unlike the window, they are recomputed
        // immediately when anything differs.
        RemoteViewStreamingSlaPlanner.PriorityBands reusedPriority = previous != null
                && previous.priority != null
                && hasSamePriorityGeometry(previous)
                ? previous.priority
                : priorityPlan();
        return new RemoteViewStreamPlan(
                center,
                cameraFocus,
                leadFocus,
                radius,
                speedBlocksPerTick,
                horizonSeconds,
                reusedWindow,
                reusedPriority
        );
    }

    public RemoteViewStreamPlan reuseWindow(RemoteViewStreamPlan previous) {
        // Behaves exactly like reuseGeometry, so it may also reuse or compute priority bands.
        return reuseGeometry(previous);
    }

    public boolean hasSameWindowGeometry(RemoteViewStreamPlan other) {
        return other != null
                && radius == other.radius
                && center.equals(other.center);
    }

    public boolean hasSamePriorityGeometry(RemoteViewStreamPlan other) {
        // Includes the window check, so matching priority geometry implies matching window
        // geometry.
        return other != null
                && hasSameWindowGeometry(other)
                && cameraFocus.equals(other.cameraFocus)
                && leadFocus.equals(other.leadFocus);
    }

    /**
     * The radius parameter shadows the field, and its one caller passes the field.
     */
    private RemoteViewStableWindowPlanner.Plan stablePlan(int radius) {
        return RemoteViewStableWindowPlanner.plan(
                center.f_45578_,
                center.f_45579_,
                cameraFocus.f_45578_,
                cameraFocus.f_45579_,
                leadFocus.f_45578_,
                leadFocus.f_45579_,
                radius
        );
    }

    private RemoteViewStreamingSlaPlanner.PriorityBands priorityPlan() {
        return RemoteViewStreamingSlaPlanner.plan(
                center.f_45578_,
                center.f_45579_,
                cameraFocus.f_45578_,
                cameraFocus.f_45579_,
                leadFocus.f_45578_,
                leadFocus.f_45579_,
                radius
        );
    }

    /**
     * Converts the planner's chunk coordinates into a ChunkPos.
     */
    private static ChunkPos chunk(RemoteViewHighSpeedPlanner.Chunk chunk) {
        return new ChunkPos(chunk.x(), chunk.z());
    }
}
