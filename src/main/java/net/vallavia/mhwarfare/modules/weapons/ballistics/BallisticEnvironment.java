/*
 * Supplies the inputs of the bullet simulation that depend on server configuration or on the
 * world. It covers wind at a point, projectile parameters and muzzle speed for a cartridge
 * profile, and the tracer window. PMT takes mass, drag, muzzle speed and tracer end from
 * configuration, while T3M has fixed tracer values. glow turns the distance a bullet has travelled
 * into a tracer brightness from 0 to 1, using the ignition and burnout distances from this class.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.physics.DroneAtmosphereModel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class BallisticEnvironment {
    private BallisticEnvironment() {}

    public static BulletPhysics.Vector wind() {
        // A configured horizontal wind that is the same everywhere, with no vertical component.
        return new BulletPhysics.Vector(MHWarfareConfig.SERVER.ballisticWindX.get(), 0.0D, MHWarfareConfig.SERVER.ballisticWindZ.get());
    }

    public static BulletPhysics.Vector wind(ServerLevel level, BulletPhysics.Vector position) {
        if (!MHWarfareConfig.SERVER.ballisticUseWorldWind.get()) return wind();
        // Floor before the int cast keeps negative coordinates in the correct block. The shift by
        // 4 and the mask of 15 below then give the chunk index and the column within the chunk,
        // including for negatives.
        int blockX = (int) Math.floor(position.x());
        int blockZ = (int) Math.floor(position.z());
        LevelChunk chunk = level.m_7726_().m_7131_(blockX >> 4, blockZ >> 4);
        // When the chunk lookup returns null, the level's m_5736_ height stands in for the ground.
        double ground = chunk == null ? level.m_5736_()
                : chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX & 15, blockZ & 15);
        // Time is game time divided by 20, i.e. seconds at 20 ticks per second. Height above
        // ground is clamped at zero. The fifth argument is 1.0, 0.55 or 0.0, depending on two
        // level flags checked in that order.
        Vec3 world = DroneAtmosphereModel.windField(level.m_7328_(), level.m_46467_() / 20.0D,
                new Vec3(position.x(), position.y(), position.z()), Math.max(0.0D, position.y() - ground),
                level.m_46470_() ? 1.0D : level.m_46471_() ? 0.55D : 0.0D, 0.0D);
        // The configured constant wind is added on top of the world field.
        return new BulletPhysics.Vector(world.f_82479_, world.f_82480_, world.f_82481_).add(wind());
    }

    public static BulletPhysics.Parameters parameters(CartridgeProfile profile) {
        if (profile == CartridgeProfile.PMT) {
            return new BulletPhysics.Parameters(
                    MHWarfareConfig.SERVER.pmTracerMassGrams.get() / 1000.0D, profile.diameter,
                    MHWarfareConfig.SERVER.pmTracerDragScale.get(), true);
        }
        return BulletPhysics.Parameters.of(profile);
    }

    public static double muzzleSpeed(CartridgeProfile profile) {
        return profile == CartridgeProfile.PMT ? MHWarfareConfig.SERVER.pmTracerMuzzleSpeed.get() : profile.muzzleSpeed;
    }

    public static double ignition(CartridgeProfile profile, double randomUnit) {
        // Gives 50 to 120 for randomUnit from 0 to 1.
        if (profile == CartridgeProfile.T3M) return 50.0D + 70.0D * randomUnit;
        double low = MHWarfareConfig.SERVER.pmTracerIgnitionMin.get();
        double high = MHWarfareConfig.SERVER.pmTracerIgnitionMax.get();
        // Every profile other than T3M uses the configured range, and min and abs keep it valid if
        // the bounds are swapped. Example: min 30 and max 10 give 10 + 20 * randomUnit.
        return Math.min(low, high) + Math.abs(high - low) * randomUnit;
    }

    public static double burnout(CartridgeProfile profile) {
        return profile == CartridgeProfile.T3M ? 850.0D : MHWarfareConfig.SERVER.pmTracerEnd.get();
    }

    public static float glow(boolean hasTracer, double travelledDistance, double ignition, double burnout) {
        // Outside the window from ignition up to, but not including, burnout, the glow is dark.
        if (!hasTracer || travelledDistance < ignition || travelledDistance >= burnout) return 0.0f;
        double fadeIn = Math.min(1.0D, (travelledDistance - ignition) / 2.0D);
        double fadeOut = Math.min(1.0D, (burnout - travelledDistance) / 15.0D);
        // Ramps up over the first 2 units after ignition and down over the last 15 before burnout.
        // Example: ignition 50 and burnout 850 give 0.5 at 51 and about 0.67 at 840.
        return (float) Math.max(0.0D, Math.min(fadeIn, fadeOut));
    }
}
