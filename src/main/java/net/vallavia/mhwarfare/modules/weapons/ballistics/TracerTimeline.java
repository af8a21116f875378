/*
 * Buffers tracer samples from incoming frames and replays them smoothly behind a short delay.
 * accept merges frames into a time-ordered point list and adjusts the target playback rate.
 * playbackTime moves a cursor through the points and marks when it stalls at the end, which
 * playbackAlpha turns into a fade. at and tail read positions at the cursor time, and expired
 * tells the owner when to drop the timeline.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import java.util.ArrayList;
import java.util.List;

public final class TracerTimeline {

    public record Point(double time, BulletPhysics.Vector position, float glow) {
    }

    private static final double BUFFER = 0.20;

    private final ArrayList<Point> points = new ArrayList<>();
    private long lastTick = Long.MIN_VALUE;
    public boolean pistol, ended;
    public double received;

    private double cursor = Double.NaN, lastPlayback = Double.NaN, starvedSince = Double.NaN;
    private double flowStart, flowEnd, rate = 1.0, targetRate = 1.0;

    public boolean accept(TracerFrame frame, double now) {
        // Frames with an already-seen or older tick, or no samples, are rejected with false.
        if (frame.tick() <= lastTick || frame.samples().isEmpty())
            return false;
        lastTick = frame.tick();
        pistol = frame.pistol();
        boolean contiguous = false;
        if (!points.isEmpty()) {
            var first = frame.samples().get(0).position();
            var last = points.get(points.size() - 1).position;
            // A frame continues the stored trail when its first sample lies within 1e-4 of the
            // last stored point; otherwise all playback state is reset.
            contiguous = first.add(last.scale(-1)).speed() < 1.0e-4;
        }
        if (!points.isEmpty() && !contiguous) {
            points.clear();
            starvedSince = Double.NaN;
            lastPlayback = Double.NaN;
            cursor = Double.NaN;
        }
        // Times are in seconds at 0.05 per tick. A continuing frame is anchored so its first
        // sample lands on the current end time; e.g. a fresh frame at tick 40 with phase 0.5 gives
        // 2.025.
        double origin = contiguous ? endTime() - frame.samples().get(0).phase() * 0.05 : frame.tick() * 0.05;
        boolean advanced = false;
        for (var sample : frame.samples()) {
            double time = origin + sample.phase() * 0.05;
            if (!points.isEmpty()) {
                var previous = points.get(points.size() - 1);
                // Samples that go back in time, or that repeat the last point's position and glow,
                // are skipped.
                if (time < previous.time - 1.0e-9
                        || sample.position().add(previous.position.scale(-1)).speed() < 1.0e-6
                        && sample.glow() == previous.glow)
                    continue;
            }
            points.add(new Point(time, sample.position(), sample.glow()));
            advanced = true;
        }
        if (advanced || frame.ended()) {
            received = now;
            ended = frame.ended();
        }
        if (!Double.isFinite(cursor) && !points.isEmpty()) {
            // Playback starts 0.2 s before the first point, so that much data is buffered ahead of
            // the cursor.
            cursor = points.get(0).time - BUFFER;
            lastPlayback = now;
            starvedSince = Double.NaN;
            flowStart = now;
            flowEnd = endTime();
            targetRate = 1;
            rate = 1;
        } else if (advanced && now - flowStart >= BUFFER - 1.0e-9) {
            // The target rate is the trail time gained per real second over a window of at least
            // 0.2 s, clamped to 0.25..1; e.g. 0.1 s gained in 0.2 s gives 0.5.
            targetRate = Math.max(0.25, Math.min(1, (endTime() - flowEnd) / (now - flowStart)));
            flowStart = now;
            flowEnd = endTime();
        }
        // Keeps at most 192 points and drops points older than 0.75 s before the end, always
        // leaving at least two.
        while (points.size() > 192
                || points.size() > 2 && points.get(1).time < endTime() - 0.75)
            points.remove(0);
        return true;
    }

    public double playbackTime(double now) {
        if (points.isEmpty())
            return Double.NaN;
        // Elapsed time is capped at 0.1 s, so a long frame gap cannot make the cursor jump.
        double elapsed = Math.max(0, Math.min(0.1, now - lastPlayback));
        lastPlayback = now;
        // Trimming can leave the cursor before the buffer start, so it is pulled forward.
        if (cursor < points.get(0).time - BUFFER) cursor = points.get(0).time - BUFFER;
        double from = cursor;
        // The rate eases toward the target with a 0.08 s time constant instead of snapping to it.
        rate += (targetRate - rate) * (1 - Math.exp(-elapsed / 0.08));
        cursor = Math.min(endTime(), cursor + elapsed * rate);
        // Starvation begins only when the cursor sits at the end and did not move on this call.
        if (cursor < endTime() - 1.0e-9 || cursor > from + 1.0e-9)
            starvedSince = Double.NaN;
        else if (!Double.isFinite(starvedSince))
            starvedSince = now;
        return cursor;
    }

    public float playbackAlpha(double now) {
        if (!Double.isFinite(starvedSince))
            return 1;
        // After starving, alpha holds for 0.06 s and then fades over 0.08 s; e.g. 0.1 s starved
        // gives 0.5. An ended trail fades over 0.025 s with no hold.
        double grace = ended ? 0 : 0.06, fade = ended ? 0.025 : 0.08;
        return (float) Math.max(0, Math.min(1, 1 - (now - starvedSince - grace) / fade));
    }

    public boolean expired(double now) {
        // Expires after 2 s with no new data, or after 0.5 s once playback has reached the end and
        // fully faded.
        return now - received > 2
                || now - received > 0.5 && cursor >= endTime() && playbackAlpha(now) <= 0;
    }

    public Point at(double time) {
        // Returns null before the first point and the last point past the end; between points it
        // interpolates position and glow linearly.
        if (points.isEmpty() || time < points.get(0).time)
            return null;
        var previous = points.get(0);
        for (int i = 1; i < points.size(); i++) {
            var next = points.get(i);
            if (next.time > time) {
                double t = (time - previous.time) / Math.max(1.0e-12, next.time - previous.time);
                return new Point(time, previous.position.scale(1 - t).add(next.position.scale(t)),
                        (float) (previous.glow + (next.glow - previous.glow) * t));
            }
            previous = next;
        }
        return previous;
    }

    public double endTime() {
        return points.isEmpty() ? 0 : points.get(points.size() - 1).time;
    }

    /**
     * Walks back from the interpolated head, up to 0.06 s and only over lit points, until the
     * streak reaches 0.5 (pistol) or 1.8 in length. The final segment is cut to fit; e.g. 1.5 used
     * plus a 0.6 segment gives t = 0.5.
     */
    public List<Point> tail(double time) {
        var head = at(time);
        if (head == null || head.glow <= 0)
            return List.of();
        var result = new ArrayList<Point>();
        result.add(head);
        var previous = head;
        double used = 0, target = pistol ? 0.5 : 1.8;
        for (int i = points.size() - 1; i >= 0; i--) {
            var point = points.get(i);
            if (point.time >= head.time) continue;
            if (head.time - point.time > 0.06 || point.glow <= 0) break;
            double segment = point.position.add(previous.position.scale(-1)).speed();
            if (segment < 1.0e-8) continue;
            if (used + segment > target) {
                double t = (target - used) / segment;
                result.add(new Point(previous.time + (point.time - previous.time) * t,
                        previous.position.scale(1 - t).add(point.position.scale(t)), point.glow));
                break;
            }
            result.add(point);
            used += segment;
            previous = point;
        }
        return result;
    }
}
