/*
 * Holds client-side flags for entities marked as remote, plus a nesting counter for
 * vanilla-movement replay scopes. Callers query both through static methods, and clear resets
 * both.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class RemoteEntityInterpolationContext {
    /**
     * Backed by a WeakHashMap, so a marked entity drops out once nothing else references it and
     * never needs unmarking.
     */
    private static final Set<Entity> REMOTE_ENTITIES =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static int vanillaMovementReplayScopes;

    private RemoteEntityInterpolationContext() {}

    public static void markRemote(Entity entity) {
        if (entity != null) {
            REMOTE_ENTITIES.add(entity);
        }
    }

    public static boolean isRemote(Entity entity) {
        return entity != null && REMOTE_ENTITIES.contains(entity);
    }

    public static void beginVanillaMovementReplay() {
        vanillaMovementReplayScopes++;
    }

    public static void endVanillaMovementReplay() {
        // Clamped at zero, so an unmatched end call cannot push the counter negative and stop the
        // next begin call from suppressing.
        vanillaMovementReplayScopes = Math.max(0, vanillaMovementReplayScopes - 1);
    }

    public static boolean isSuppressingVanillaMovement() {
        return vanillaMovementReplayScopes > 0;
    }

    public static void clear() {
        REMOTE_ENTITIES.clear();
        vanillaMovementReplayScopes = 0;
    }
}
