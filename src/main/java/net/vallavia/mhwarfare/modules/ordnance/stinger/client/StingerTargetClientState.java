package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceSounds;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetState;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Holds the last targeting update the client received in static fields that the rest of the client
 * reads. accept replaces all three values and plays the lock tone on the change into LOCKED, and
 * clear resets them to IDLE with no target.
 */
public final class StingerTargetClientState {

    private static StingerTargetState state = StingerTargetState.IDLE;
    private static int targetEntityId = -1;
    private static float progress = 0.0f;

    private StingerTargetClientState() {
    }

    public static void accept(StingerTargetState newState, int newTargetEntityId, float newProgress) {
        StingerTargetState previous = state;
        state = newState == null ? StingerTargetState.IDLE : newState;
        targetEntityId = newTargetEntityId;
        // A null state becomes IDLE and progress is bounded to 0..1. The target id is stored as
        // given.
        progress = Mth.m_14036_(newProgress, 0.0f, 1.0f);

        // Play the lock tone once when a lock is first acquired
        if (state == StingerTargetState.LOCKED && previous != StingerTargetState.LOCKED) {
            Minecraft minecraft = Minecraft.m_91087_();
            // If either client field is null the tone is skipped, but the state has already moved
            // to LOCKED, so later LOCKED updates will not play it for this lock.
            if (minecraft.f_91074_ != null && minecraft.f_91073_ != null) {
                minecraft.f_91073_.m_6269_(minecraft.f_91074_, minecraft.f_91074_,
                    OrdnanceSounds.STINGER_LOCK_TONE.get(), SoundSource.PLAYERS, 0.6f, 1.0f);
            }
        }
    }

    public static StingerTargetState state() {
        return state;
    }

    public static int targetEntityId() {
        return targetEntityId;
    }

    public static float progress() {
        return progress;
    }

    /**
     * Resets without any sound. A later LOCKED update after this counts as a new lock and plays
     * the tone again.
     */
    public static void clear() {
        state = StingerTargetState.IDLE;
        targetEntityId = -1;
        progress = 0.0f;
    }
}
