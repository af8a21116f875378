/*
 * One tick's worth of tracer samples for a bullet; the compact constructor stores an unmodifiable
 * copy, so later edits to the caller's list do not reach it.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import java.util.List;
import java.util.UUID;

public record TracerFrame(UUID id, long tick, boolean pistol, boolean ended, List<Sample> samples) {

    public TracerFrame {
        samples = List.copyOf(samples);
    }

    public record Sample(float phase, BulletPhysics.Vector position, float glow) {
    }
}
