/*
 * Works out how a bullet meets a block. The material is picked from block tags in priority order:
 * glass, wood, foliage, hard, then soft. The bullet's line is traced through the block's collision
 * boxes to measure how much solid it crosses and where it exits. That thickness, the velocity and
 * the face normal go to BulletSurfaceMath.respond, and the response is returned with the exit
 * point.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class BulletSurfaceContact {
    private static TagKey<Block> tag(String path) {
        // Tags are block tags under the mhwarfare namespace.
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("mhwarfare", path));
    }

    public static final TagKey<Block> HARD = tag("ballistic_hard");
    public static final TagKey<Block> GLASS = tag("ballistic_glass");
    public static final TagKey<Block> WOOD = tag("ballistic_wood");
    public static final TagKey<Block> FOLIAGE = tag("ballistic_foliage");
    public static final TagKey<Block> IGNITABLE = tag("tracer_ignitable");

    private BulletSurfaceContact() {}

    public record Result(BulletSurfaceMath.Response response, Vec3 exit) {}

    public static Result resolve(ServerLevel level, BlockHitResult hit, BulletPhysics.Parameters projectile,
                                 Vec3 velocity, double armorFraction) {
        BlockState state = level.m_8055_(hit.m_82425_());
        // Glass, wood and foliage are checked before hard, so a block carrying several of these
        // tags takes the first match.
        BulletSurfaceMath.Material material = state.m_204336_(GLASS) ? BulletSurfaceMath.Material.GLASS
                : state.m_204336_(WOOD) ? BulletSurfaceMath.Material.WOOD
                : state.m_204336_(FOLIAGE) ? BulletSurfaceMath.Material.FOLIAGE
                : state.m_204336_(HARD) ? BulletSurfaceMath.Material.HARD : BulletSurfaceMath.Material.SOFT;
        // The direction is normalised, so interval distances along it are in blocks.
        Vec3 dir = velocity.m_82541_();
        Vec3 entry = hit.m_82450_();
        List<double[]> words = new ArrayList<>();
        for (AABB local : state.m_60812_(level, hit.m_82425_()).m_83299_()) {
            // Collision boxes are local to the block and are moved to the hit position before
            // tracing.
            AABB box = local.m_82338_(hit.m_82425_());
            double[] word = BulletSurfaceMath.interval(
                    new double[]{entry.f_82479_, entry.f_82480_, entry.f_82481_}, new double[]{dir.f_82479_, dir.f_82480_, dir.f_82481_},
                    new double[]{box.f_82288_, box.f_82289_, box.f_82290_}, new double[]{box.f_82291_, box.f_82292_, box.f_82293_});
            if (word != null) words.add(word);
        }
        // Sorting by entry distance lets the loop below merge overlapping boxes in one pass.
        words.sort(Comparator.comparingDouble(value -> value[0]));
        double thickness = 0.0D;
        double exitDistance = 0.0D;
        for (double[] word : words) {
            // Only the part of each interval beyond the furthest exit so far is added, so overlaps
            // count once. Example: [0, 0.5] and [0.3, 0.8] give thickness 0.5 + 0.3 = 0.8 and exit
            // 0.8.
            thickness += Math.max(0.0D, word[1] - Math.max(exitDistance, word[0]));
            exitDistance = Math.max(exitDistance, word[1]);
        }
        // If no box extends past the entry point along the path, the hit is treated as soft
        // regardless of its tags.
        if (exitDistance <= 0.0D) material = BulletSurfaceMath.Material.SOFT;
        Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        BulletSurfaceMath.Response response = BulletSurfaceMath.respond(material, projectile,
                new BulletPhysics.Vector(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_),
                new BulletPhysics.Vector(normal.f_82479_, normal.f_82480_, normal.f_82481_), thickness, armorFraction);
        // The exit point is placed 0.002 past the last box exit along the direction, so it lies
        // just beyond the shape.
        return new Result(response, entry.m_82549_(dir.m_82490_(exitDistance + 0.002D)));
    }
}
