/*
 * Poses the Sych drone's model bones from hard-coded keyframe tracks, writing one rotation in
 * radians per bone and axis to a sink. apply maps the drone state to one body or wing animation,
 * writes a rest pose for the body and both wings, and lets sample overwrite the bones that
 * animation drives. It then samples a gear animation on a second clock from
 * getAssemblyPoseSeconds(true, ...). sample only holds the keyframe tables per animation name, and
 * bone does the frame search, easing and conversion to radians.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;

/** Applies the Sych assembly timeline to the model bones. */
public final class SychAssemblyPose {
    private SychAssemblyPose() {}

    /**
     * One keyframe: a time on the same clock as the time passed to bone, a rotation in degrees per
     * axis, and an easing code that bone reads when this frame is the one being approached. Frames
     * in a track must be in ascending time order for the search in bone to work.
     */
    private record Frame(double time, double x, double y, double z, int easing) {}

    public static void apply(Sych1Entity entity, float partialTick, DroneControlSurfacePose.Sink sink) {
        String animation = switch (entity.getDroneState()) {
            case FOLDED -> "wings_fold";
            case DEPLOYING -> "wings_deploy";
            case HAND_LAUNCHING -> "hand_launch";
            case GROUND_TAKEOFF -> "ground_takeoff";
            case LANDING -> "landing";
            default -> "idle";
        };
        double time = entity.getAssemblyPoseSeconds(false, partialTick);
        // Rest pose with empty tracks, so each bone gets only its inherited angles, e.g. wing_left
        // z gets toRadians(-180). sample runs after this, so its writes for the same bones come
        // last. For idle, which sample ignores, this rest pose is all that is written.
        bone(sink, "body", 0.0, 0.0, 0.0, new Frame[0], time);
        bone(sink, "wing_left", 0.0, 0.0, -180.0, new Frame[0], time);
        bone(sink, "wing_right", 0.0, 0.0, 0.0, new Frame[0], time);
        sample(animation, time, sink);
        // One of the two gear tracks runs on every call, chosen by isGearRetracted, and it uses
        // its own time whatever the wing or body animation is.
        sample(entity.isGearRetracted() ? "gear_retract" : "gear_deploy",
                entity.getAssemblyPoseSeconds(true, partialTick), sink);
    }

    private static void sample(String animation, double time, DroneControlSurfacePose.Sink sink) {
        switch (animation) {
            case "wings_deploy" -> {
                bone(sink, "wing_right", 0.0, 0.0, 0.0, new Frame[] {
                        new Frame(0.0, 0.0, 75.0, 0.0, 0),
                        new Frame(1.625, 0.0, 0.0, 0.0, 1)
                }, time);
                bone(sink, "wing_left", 0.0, 0.0, -180.0, new Frame[] {
                        new Frame(0.0, 0.0, 75.0, 0.0, 0),
                        new Frame(1.625, 0.0, 0.0, 0.0, 1)
                }, time);
            }
            case "wings_fold" -> {
                bone(sink, "wing_right", 0.0, 0.0, 0.0, new Frame[] {
                        new Frame(0.0, 0.0, 0.0, 0.0, 0),
                        new Frame(1.7083, 0.0, 75.0, 0.0, 5)
                }, time);
                bone(sink, "wing_left", 0.0, 0.0, -180.0, new Frame[] {
                        new Frame(0.0, 0.0, 0.0, 0.0, 0),
                        new Frame(1.7083, 0.0, 75.0, 0.0, 5)
                }, time);
            }
            case "ground_takeoff" -> bone(sink, "body", 0.0, 0.0, 0.0, new Frame[] {
                    new Frame(0.0, 0.0, 0.0, 0.0, 0), new Frame(0.5417, 0.0, 0.0, 0.0, 0),
                    new Frame(0.7083, -2.0, 0.0, 0.0, 0), new Frame(0.9167, -5.0, 0.0, 0.0, 0)
            }, time);
            case "landing" -> bone(sink, "body", 0.0, 0.0, 0.0, new Frame[] {
                    new Frame(0.0, 5.0, 0.0, 0.0, 0), new Frame(0.4583, 0.0, 0.0, 0.0, 0)
            }, time);
            case "hand_launch" -> bone(sink, "body", 0.0, 0.0, 0.0, new Frame[] {
                    new Frame(0.0, -5.0, 0.0, 0.0, 0), new Frame(0.125, -4.8996, 0.0436, 0.225, 0),
                    new Frame(0.25, -4.9992, 0.0872, 0.45, 0), new Frame(0.3333, -5.0, 0.09, 0.34, 0),
                    new Frame(0.4167, -5.1012, 0.0891, 0.2447, 0), new Frame(0.5833, -4.9992, 0.0872, 0.0, 0),
                    new Frame(0.9167, -4.9992, 0.0872, -0.45, 0)
            }, time);
            case "gear_deploy" -> {
                bone(sink, "landing_skid_left", 0.0, 0.0, 0.0, new Frame[] {
                        new Frame(0.0, 90.0, 0.0, 0.0, 0), new Frame(0.25, 72.0, 0.0, 0.0, 1),
                        new Frame(0.92, -3.0, 0.0, 0.0, 2), new Frame(1.2, 0.0, 0.0, 0.0, 2)
                }, time);
                bone(sink, "landing_skid_right", 0.0, 180.0, 0.0, new Frame[] {
                        new Frame(0.0, -90.0, 0.0, 0.0, 0), new Frame(0.25, -72.0, 0.0, 0.0, 1),
                        new Frame(0.92, 3.0, 0.0, 0.0, 2), new Frame(1.2, 0.0, 0.0, 0.0, 2)
                }, time);
                bone(sink, "landing_skid_central", 0.0, 0.0, 0.0, new Frame[] {
                        new Frame(0.0, 107.5, 0.0, 0.0, 0), new Frame(0.35, 82.0, 0.0, 0.0, 1),
                        new Frame(1.02, -4.0, 0.0, 0.0, 2), new Frame(1.25, 0.0, 0.0, 0.0, 2)
                }, time);
            }
            case "gear_retract" -> {
                bone(sink, "landing_skid_left", 0.0, 0.0, 0.0, new Frame[] {
                        new Frame(0.0, 0.0, 0.0, 0.0, 0), new Frame(0.2, -3.0, 0.0, 0.0, 1),
                        new Frame(0.95, 82.0, 0.0, 0.0, 3), new Frame(1.25, 90.0, 0.0, 0.0, 2)
                }, time);
                bone(sink, "landing_skid_right", 0.0, 180.0, 0.0, new Frame[] {
                        new Frame(0.0, 0.0, 0.0, 0.0, 0), new Frame(0.2, 3.0, 0.0, 0.0, 1),
                        new Frame(0.95, -82.0, 0.0, 0.0, 3), new Frame(1.25, -90.0, 0.0, 0.0, 2)
                }, time);
                bone(sink, "landing_skid_central", 0.0, 0.0, 0.0, new Frame[] {
                        new Frame(0.0, 0.0, 0.0, 0.0, 0), new Frame(0.28, -4.0, 0.0, 0.0, 1),
                        new Frame(1.02, 98.0, 0.0, 0.0, 3), new Frame(1.25, 107.5, 0.0, 0.0, 2)
                }, time);
            }
            default -> {
            }
        }
    }

    /**
     * Samples one track at time and writes three rotations. Before the first frame the first
     * frame's angles hold, and after the last frame the last frame's angles hold. An empty track
     * leaves x, y and z at zero, so only the inherited angles remain.
     */
    private static void bone(
            DroneControlSurfacePose.Sink sink,
            String bone,
            double inheritedX,
            double inheritedY,
            double inheritedZ,
            Frame[] frames,
            double time
    ) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        if (frames.length > 0) {
            Frame previous = frames[0];
            Frame next = previous;
            // Stops at the first frame whose time is at or after the sample time. previous is the
            // frame before it, or the same frame when the sample time is at or before frames[0] or
            // past the last frame.
            for (Frame frame : frames) {
                next = frame;
                if (time <= frame.time) {
                    break;
                }
                previous = frame;
            }
            // raw is the clamped fraction between the two frames. It is 0 when both are the same
            // frame, which also avoids a zero divisor. Example, wings_deploy at 0.8125: raw =
            // (0.8125 - 0) / 1.625 = 0.5.
            double raw = next.time == previous.time ? 0.0
                    : Math.max(0.0, Math.min(1.0, (time - previous.time) / (next.time - previous.time)));
            // Easing comes from the frame being approached. Code 1 squares raw, 2 is the mirrored
            // square, 3 cubes, and 5 takes the fifth power. Any other code, including 0, stays
            // linear. In the example, code 1 gives 0.25, so y = 75 + (0 - 75) * 0.25 = 56.25
            // degrees.
            double eased = switch (next.easing) {
                case 1 -> raw * raw;
                case 2 -> 1.0 - (1.0 - raw) * (1.0 - raw);
                case 3 -> raw * raw * raw;
                case 5 -> raw * raw * raw * raw * raw;
                default -> raw;
            };
            x = previous.x + (next.x - previous.x) * eased;
            y = previous.y + (next.y - previous.y) * eased;
            z = previous.z + (next.z - previous.z) * eased;
        }
        final int xAxis = 0;
        // x and y are negated together with their inherited part while z is added, so wing_right
        // at y = 56.25 is written as toRadians(-56.25).
        sink.set(bone, xAxis, (float) Math.toRadians(-inheritedX - x));
        final int yAxis = 1;
        sink.set(bone, yAxis, (float) Math.toRadians(-inheritedY - y));
        final int zAxis = 2;
        sink.set(bone, zAxis, (float) Math.toRadians(inheritedZ + z));
    }
}
