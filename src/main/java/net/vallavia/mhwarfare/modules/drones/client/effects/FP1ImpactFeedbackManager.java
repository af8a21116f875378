/*
 * Shakes the client camera after FP1 impacts, using fixed falloff constants rather than
 * per-profile data. accept queues a pulse with its strength passed through m_14036_ with bounds 0
 * and 1.5. tick ages the pulses and removes them after 22 ticks, and onComputeCameraAngles sums
 * the live pulses into yaw, pitch and roll offsets. These methods share the static ACTIVE deque,
 * which is capped at four pulses and evicts the oldest first; tick empties it when f_91073_ is
 * null.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

import java.util.ArrayDeque;
import java.util.Deque;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "mhwarfare",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class FP1ImpactFeedbackManager {
    /**
     * At strength 1.0 the pulse uses the full amplitudes below; accept passes strengths up to 1.5.
     */
    public static final float DEFAULT_GAMEPLAY_STRENGTH = 1.0F;

    /**
     * A pulse at or beyond this distance from the camera adds nothing.
     */
    private static final double MAX_DISTANCE_BLOCKS = 176.0;
    /**
     * A pulse is seen at ages 0 through 21 and is dropped on the tick that would make it 22.
     */
    private static final int LIFETIME_TICKS = 22;
    private static final int MAX_ACTIVE_PULSES = 4;
    private static final Deque<Pulse> ACTIVE = new ArrayDeque<>();

    private FP1ImpactFeedbackManager() {
    }

    public static void accept(Vec3 origin, float strength) {
        if (origin == null || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_) || !Double.isFinite(origin.f_82481_)) {
            return;
        }
        while (ACTIVE.size() >= MAX_ACTIVE_PULSES) {
            ACTIVE.removeFirst();
        }
        ACTIVE.addLast(new Pulse(origin, Mth.m_14036_(strength, 0.0F, 1.5F), 0));
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }

        int count = ACTIVE.size();
        // Only the entries present at the start are processed. Survivors are re-added at the back,
        // so the oldest pulse stays at the front for eviction.
        for (int index = 0; index < count; index++) {
            Pulse pulse = ACTIVE.removeFirst();
            int nextAge = pulse.ageTicks + 1;
            if (nextAge < LIFETIME_TICKS) {
                ACTIVE.addLast(new Pulse(pulse.origin, pulse.strength, nextAge));
            }
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ACTIVE.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Entity camera = minecraft.m_91288_();
        if (camera == null) {
            return;
        }

        Vec3 cameraPos = camera.m_20182_();
        float yaw = 0.0F;
        float pitch = 0.0F;
        float roll = 0.0F;
        double partialTick = event.getPartialTick();

        for (Pulse pulse : ACTIVE) {
            double distance = Math.sqrt(cameraPos.m_82557_(pulse.origin));
            // A non-finite distance is skipped so that it cannot turn the summed angles into NaN.
            if (!Double.isFinite(distance) || distance >= MAX_DISTANCE_BLOCKS) {
                continue;
            }

            // Both factors fall linearly to zero and are then squared, so the shake fades quickly.
            // At 88 blocks and age 11 each factor is 0.5, so a strength 1 pulse gives an impulse
            // of 0.0625, which is a pitch swing of at most 0.2 before the user scale.
            double distanceFactor = 1.0 - distance / MAX_DISTANCE_BLOCKS;
            double age = pulse.ageTicks + partialTick;
            double lifeFactor = Math.max(0.0, 1.0 - age / LIFETIME_TICKS);
            double impulse = pulse.strength * distanceFactor * distanceFactor * lifeFactor * lifeFactor;
            // The phase depends on two origin components, so separate impacts oscillate out of
            // step. Unlike the explosion manager, there is no downward pitch kick.
            double phase = age * 2.35 + pulse.origin.f_82479_ * 0.013 + pulse.origin.f_82481_ * 0.017;
            yaw += (float) (Math.sin(phase * 1.13) * impulse * 1.2);
            pitch += (float) (
                    Math.sin(phase * 1.71 + 0.7) * impulse * 3.2);
            roll += (float) (Math.cos(phase * 1.37 + 0.35) * impulse * 2.0);
        }

        // The bounds 2, 4.5 and 3 are tighter than those of the explosion shake, and they are
        // applied after the user scale.
        float userScale = MHWarfareConfig.CLIENT.cameraShakeIntensity.get().floatValue();
        yaw = Mth.m_14036_(yaw * userScale, -2.0F, 2.0F);
        pitch = Mth.m_14036_(pitch * userScale, -4.5F, 4.5F);
        roll = Mth.m_14036_(roll * userScale, -3.0F, 3.0F);

        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }

    /**
     * Each tick replaces the record with a new one that is one tick older.
     */
    private record Pulse(Vec3 origin, float strength, int ageTicks) {
    }
}
