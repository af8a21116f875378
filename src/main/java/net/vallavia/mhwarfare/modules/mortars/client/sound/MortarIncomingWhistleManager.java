/*
 * Drives the incoming-shell whistles on the client. Each tick call collects nearby
 * MortarShell82mmO832duEntity instances, keeps the nearest twelve, and tracks one WhistleSet per
 * shell UUID in the shared static ACTIVE map. A WhistleSet creates its
 * MortarIncomingWhistleSoundInstance only once MortarIncomingWhistleMath reports the shell
 * audible, then refreshes the listener position on every tick the shell is seen. Every tick
 * brackets each set with beginFrame and endFrame, so sets not seen that tick count missing ticks
 * and are stopped and dropped once expired; stopAll tears everything down when there is no player
 * or level.
 */
package net.vallavia.mhwarfare.modules.mortars.client.sound;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.vallavia.mhwarfare.modules.mortars.sound.MortarIncomingWhistleMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class MortarIncomingWhistleManager {

    /**
     * Caps how many shells are handled per tick; shells beyond the nearest twelve are not marked
     * seen, so they start counting toward expiry.
     */
    private static final int MAX_ACTIVE_SHELLS = 12;
    /**
     * A set is dropped only after more than this many consecutive unseen ticks, that is on the
     * 41st miss, so short gaps in the entity list keep the same set and sound.
     */
    private static final int MISSING_GRACE_TICKS = 40;
    private static final double COLLECTION_DISTANCE_BLOCKS = 1184.0;
    private static final Map<UUID, WhistleSet> ACTIVE = new HashMap<>();

    private MortarIncomingWhistleManager() {}

    public static void tick() {
        Minecraft client = Minecraft.m_91087_();
        // Without a player or level there is nothing to listen from, so every whistle is stopped
        // and the map is emptied before returning.
        if (client.f_91074_ == null || client.f_91073_ == null) {
            stopAll();
            return;
        }

        // Clearing the seen flag first lets endFrame tell which sets the candidate loop did not
        // reach this tick.
        for (WhistleSet set : ACTIVE.values()) {
            set.beginFrame();
        }

        Entity listener = client.f_91074_;
        Vec3 listenerPosition = listener.m_146892_();
        ClientLevel level = client.f_91073_;
        double maximumDistanceSquared = COLLECTION_DISTANCE_BLOCKS * COLLECTION_DISTANCE_BLOCKS;
        List<MortarShell82mmO832duEntity> candidates = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof MortarShell82mmO832duEntity shell) || shell.m_213877_()) {
                continue;
            }
            // The m_20280_ value is compared against the squared limit directly, with no square
            // root, and the sort below orders by that same value.
            if (shell.m_20280_(listener) > maximumDistanceSquared) continue;
            candidates.add(shell);
        }
        // Only the nearest shells get a whistle.
        candidates.sort(Comparator.comparingDouble(shell -> shell.m_20280_(listener)));
        if (candidates.size() > MAX_ACTIVE_SHELLS) {
            // Keeps the first twelve after sorting; for example, with 15 candidates the three
            // farthest are left out of this tick.
            candidates = candidates.subList(0, MAX_ACTIVE_SHELLS);
        }

        for (MortarShell82mmO832duEntity shell : candidates) {
            UUID uuid = shell.m_20148_();
            WhistleSet set = ACTIVE.get(uuid);
            if (set == null) {
                set = new WhistleSet(shell);
                ACTIVE.put(uuid, set);
            } else if (set.shell() != shell) {
                set.rebind(shell, listenerPosition);
            }
            set.markSeen(client, listenerPosition);
        }

        // endFrame runs for every set, seen or not, before the expiry check, and expired sets stop
        // their sound before removal so nothing keeps playing after the map drops it.
        ACTIVE.entrySet().removeIf(entry -> {
            WhistleSet set = entry.getValue();
            set.endFrame();
            if (!set.expired()) return false;
            set.stop();
            return true;
        });
    }

    public static void stopAll() {
        for (WhistleSet set : ACTIVE.values()) {
            set.stop();
        }
        ACTIVE.clear();
    }

    private static final class WhistleSet {
        private MortarShell82mmO832duEntity shell;
        private MortarIncomingWhistleSoundInstance sound;
        private boolean seenThisFrame;
        private int missingTicks;

        private WhistleSet(MortarShell82mmO832duEntity shell) {
            this.shell = shell;
        }

        private MortarShell82mmO832duEntity shell() {
            return shell;
        }

        private void beginFrame() {
            seenThisFrame = false;
        }

        private void markSeen(Minecraft client, Vec3 listenerPosition) {
            seenThisFrame = true;
            missingTicks = 0;
            // The sound is created only when the math reports the shell audible; until then each
            // seen tick evaluates again, and the instance goes to m_91106_().m_120367_ just once,
            // on creation.
            if (sound == null) {
                MortarIncomingWhistleMath.Parameters start = evaluate(listenerPosition);
                if (start.audible()) {
                    sound = new MortarIncomingWhistleSoundInstance(
                            shell,
                            listenerPosition,
                            start
                    );
                    client.m_91106_().m_120367_(sound);
                }
            }
            if (sound != null) {
                sound.setListenerPosition(listenerPosition);
                sound.setSourceActive(true);
            }
        }

        private MortarIncomingWhistleMath.Parameters evaluate(Vec3 listenerPosition) {
            if (shell == null || shell.m_213877_()) {
                return MortarIncomingWhistleMath.Parameters.SILENT;
            }
            Vec3 velocity = shell.getFlightVelocity();
            return MortarIncomingWhistleMath.evaluate(
                    shell.m_20185_(),
                    shell.m_20186_(),
                    shell.m_20189_(),
                    velocity.f_82479_,
                    velocity.f_82480_,
                    velocity.f_82481_,
                    listenerPosition.f_82479_,
                    listenerPosition.f_82480_,
                    listenerPosition.f_82481_
            );
        }

        private void endFrame() {
            if (seenThisFrame) return;
            missingTicks++;
        }

        private boolean expired() {
            return missingTicks > MISSING_GRACE_TICKS || shell == null || shell.m_213877_();
        }

        private void rebind(MortarShell82mmO832duEntity replacement, Vec3 listenerPosition) {
            shell = replacement;
            if (sound != null) {
                sound.rebind(replacement, listenerPosition);
            }
        }

        private void stop() {
            if (sound != null) {
                sound.forceStop();
            }
        }
    }
}
