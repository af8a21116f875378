/*
 * Keeps a bounded queue of explosion shake pulses on the client and turns them into extra yaw,
 * pitch and roll each time the camera angles are computed. accept adds a pulse at age zero, tick
 * ages every pulse once per call and drops those that reach their profile lifetime, and
 * onComputeCameraAngles sums the live pulses into one offset. All three share the static ACTIVE
 * deque, so tick must be called once per game tick for pulses to expire. clear empties the deque,
 * and tick also calls it when f_91073_ is null.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

import java.util.ArrayDeque;
import java.util.Deque;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeMath;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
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
public final class ExplosionCameraShakeManager {
    /**
     * Once this many pulses are live, the oldest are evicted first, so a burst of ten explosions
     * keeps only the last eight.
     */
    private static final int MAX_ACTIVE_PULSES = 8;
    /**
     * The front holds the oldest pulse and the back the newest; both accept and tick keep that
     * order.
     */
    private static final Deque<Pulse> ACTIVE = new ArrayDeque<>();

    private ExplosionCameraShakeManager() {
    }

    public static void accept(Vec3 origin, int profileId) {
        // A non-finite origin component would turn the distance and phase sums into NaN, so such
        // pulses are ignored along with a null origin.
        if (origin != null && Double.isFinite(origin.f_82479_) && Double.isFinite(origin.f_82480_) && Double.isFinite(origin.f_82481_)) {
            while (ACTIVE.size() >= MAX_ACTIVE_PULSES) {
                ACTIVE.removeFirst();
            }
            ACTIVE.addLast(new Pulse(origin, ExplosionCameraShakeProfile.byNetworkId(profileId), 0));
        }
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }

        int count = ACTIVE.size();
        // Only the entries present at the start pass through the deque. Each is taken off the
        // front and, if still alive, re-added at the back one tick older, so order is kept. With a
        // lifetime of 20, a new pulse is seen at ages 0 to 19 and is removed on the twentieth
        // call.
        for (int index = 0; index < count; index++) {
            Pulse pulse = ACTIVE.removeFirst();
            int nextAge = pulse.ageTicks + 1;
            if (nextAge < pulse.profile.lifetimeTicks()) {
                ACTIVE.addLast(new Pulse(pulse.origin, pulse.profile, nextAge));
            }
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * LOWEST priority makes this handler run after the other handlers of the event, so its offset
     * is added on top of whatever angles they set.
     */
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
        double partialTick = event.getPartialTick();
        float yaw = 0.0F;
        float pitch = 0.0F;
        float roll = 0.0F;

        for (Pulse pulse : ACTIVE) {
            ExplosionCameraShakeProfile profile = pulse.profile;
            double distance = Math.sqrt(cameraPos.m_82557_(pulse.origin));
            double distanceEnvelope = ExplosionCameraShakeMath.distanceEnvelope(distance, profile.maxDistanceBlocks());
            if (distanceEnvelope <= 0.0) {
                continue;
            }

            // The age includes the partial tick so the shake moves smoothly between game ticks.
            double age = pulse.ageTicks + partialTick;
            double lifeEnvelope = ExplosionCameraShakeMath.lifeEnvelope(age, profile.lifetimeTicks());
            if (lifeEnvelope <= 0.0) {
                continue;
            }

            double envelope = distanceEnvelope * lifeEnvelope;
            // The origin components and profile id shift the phase, so pulses from different
            // places or profiles do not swing in step.
            double phase = age * profile.oscillationRate()
                    + pulse.origin.f_82479_ * 0.011
                    + pulse.origin.f_82480_ * 0.007
                    + pulse.origin.f_82481_ * 0.015
                    + profile.networkId() * 0.61;
            // The kick is scaled by the distance envelope only, not the life envelope, and is
            // subtracted from pitch below.
            double kick = profile.initialKick()
                    * ExplosionCameraShakeMath.kickEnvelope(age)
                    * distanceEnvelope;
            yaw += (float) (Math.sin(phase * 1.07 + 0.25) * envelope * profile.yawAmplitude());
            pitch += (float) (Math.sin(phase * 1.63 + 0.85) * envelope * profile.pitchAmplitude() - kick);
            roll += (float) (Math.cos(phase * 1.29 + 0.42) * envelope * profile.rollAmplitude());
        }

        // The user scale multiplies the summed offsets before the bounds of 3, 5.5 and 4 are
        // passed to m_14036_. Those bounds therefore apply to the total of all overlapping pulses,
        // not to each pulse.
        float userScale = MHWarfareConfig.CLIENT.cameraShakeIntensity.get().floatValue();
        yaw = Mth.m_14036_(yaw * userScale, -3.0F, 3.0F);
        pitch = Mth.m_14036_(pitch * userScale, -5.5F, 5.5F);
        roll = Mth.m_14036_(roll * userScale, -4.0F, 4.0F);

        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }

    /**
     * A Pulse is never changed in place; tick replaces it with a new record carrying the next age.
     */
    private record Pulse(Vec3 origin, ExplosionCameraShakeProfile profile, int ageTicks) {
    }
}
