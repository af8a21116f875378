/*
 * Breaks glass blocks reached by an explosion's pressure in two passes. shatter() sends one ray
 * from the origin toward each of the 1352 surface cells of a 16×16×16 direction grid. traceRay()
 * marches each ray in 0.42-block steps and records glass whose pressure meets its threshold in a
 * shared map that keeps the highest pressure per position; it weakens the ray at every glass or
 * solid block. shatter() then breaks the recorded positions strongest first, nearest first on
 * ties, up to a cap.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Traces rays from an explosion towards the surface cells of a 16x16x16 grid.
 * Each ray carries pressure and transmission through the blocks it crosses;
 * glass blocks whose pressure reaches their threshold are broken, while other
 * blocks reduce the ray's transmission.
 */
public final class DroneGlassBlastService {
    private static final TagKey<Block> FORGE_GLASS = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("forge", "glass"));
    private static final TagKey<Block> FORGE_GLASS_PANES = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("forge", "glass_panes"));
    private static final int RAY_GRID = 16;
    private static final double STEP_BLOCKS = 0.42;
    /**
     * Tracing stops once this many distinct positions are recorded, and at most MAX_GLASS_BREAKS
     * of them are broken per call, which bounds the work for large blasts.
     */
    private static final int MAX_GLASS_CANDIDATES = 768;
    private static final int MAX_GLASS_BREAKS = 512;
    /**
     * A ray whose transmission falls below this floor ends early.
     */
    private static final double MIN_TRANSMISSION = 0.055;

    private DroneGlassBlastService() {
    }

    public static int shatter(ServerLevel level, Vec3 origin, DroneGlassBlastProfile profile) {
        if (level == null || origin == null || profile == null || !profile.active()) {
            return 0;
        }
        final Map<BlockPos, Double> candidates = new HashMap<>();
        for (int ix = 0; ix < RAY_GRID; ix++) {
            for (int iy = 0; iy < RAY_GRID; iy++) {
                for (int iz = 0; iz < RAY_GRID; iz++) {
                    // Skips interior cells, so only the 1352 shell cells (16³ − 14³) cast rays.
                    if (ix != 0 && ix != RAY_GRID - 1
                            && iy != 0 && iy != RAY_GRID - 1
                            && iz != 0 && iz != RAY_GRID - 1) {
                        continue;
                    }
                    traceRay(level, origin, profile, ix, iy, iz, candidates);
                    // The candidate cap is rechecked after each ray and at each loop level, so
                    // tracing ends as soon as the map reaches 768 entries.
                    if (candidates.size() >= MAX_GLASS_CANDIDATES) {
                        break;
                    }
                }
                if (candidates.size() >= MAX_GLASS_CANDIDATES) {
                    break;
                }
            }
            if (candidates.size() >= MAX_GLASS_CANDIDATES) {
                break;
            }
        }
        if (candidates.isEmpty()) {
            return 0;
        }
        final List<Map.Entry<BlockPos, Double>> ordered = new ArrayList<>(candidates.entrySet());
        // Sorting by negated pressure puts the strongest candidates first, so the 512-break cap
        // drops the weakest ones.
        ordered.sort(Comparator.<Map.Entry<BlockPos, Double>>comparingDouble(entry -> -entry.getValue())
                .thenComparingDouble(entry -> distanceSqr(origin, entry.getKey())));
        int broken = 0;
        for (Map.Entry<BlockPos, Double> entry : ordered) {
            if (broken >= MAX_GLASS_BREAKS) {
                break;
            }
            final BlockPos pos = entry.getKey();
            // Each candidate is rechecked with m_46805_ and isBreakableGlass before m_46961_ is
            // called; only calls returning true count toward the returned total.
            if (!level.m_46805_(pos)) {
                continue;
            }
            final BlockState state = level.m_8055_(pos);
            if (!isBreakableGlass(state)) {
                continue;
            }
            if (!level.m_46961_(pos, false)) {
                continue;
            }
            broken++;
        }
        return broken;
    }

    private static void traceRay(
            ServerLevel level,
            Vec3 origin,
            DroneGlassBlastProfile profile,
            int ix,
            int iy,
            int iz,
            Map<BlockPos, Double> candidates
    ) {
        final double half = (RAY_GRID - 1) * 0.5;
        // Components run from -1 to 1 in steps of 2/15: index 0 gives -1 and index 15 gives 1. The
        // vector is then normalized to a unit direction.
        Vec3 direction = new Vec3((ix - half) / half, (iy - half) / half, (iz - half) / half);
        if (direction.m_82556_() < 1.0e-8) {
            return;
        }
        direction = direction.m_82541_();
        // The jitter is fixed per grid cell and scaled by edgeVariation, so pressure on a given
        // ray varies by at most ±24% and repeats the same way across calls.
        final double jitter = rayJitter(ix, iy, iz) * profile.edgeVariation();
        double transmission = 1.0;
        long lastBlock = Long.MIN_VALUE;
        final double radius = profile.glassRadiusBlocks();
        for (double distance = 0.18; distance <= radius; distance += STEP_BLOCKS) {
            final Vec3 point = origin.m_82549_(direction.m_82490_(distance));
            final BlockPos pos = BlockPos.m_274446_(point);
            final long packed = pos.m_121878_();
            // Consecutive samples in the same block are skipped, so each block is charged and
            // recorded only once per ray.
            if (packed == lastBlock) {
                continue;
            }
            lastBlock = packed;
            if (!level.m_46805_(pos)) {
                return;
            }
            final double distanceFactor = Math.max(0.0, 1.0 - distance / radius);
            // Example: peak 1.55, radius 7.6, distance 3.8, full transmission and zero jitter give
            // 1.55 × 0.5^1.34 ≈ 0.61, above both glass thresholds.
            final double pressure = profile.peakPressure()
                    * Math.pow(distanceFactor, 1.34)
                    * transmission
                    * (1.0 + jitter);
            if (pressure <= 0.02) {
                return;
            }
            final BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                // States matching m_60795_ cost only 0.5% of transmission per block.
                transmission *= 0.995;
                continue;
            }
            if (isBreakableGlass(state)) {
                final double threshold = glassThreshold(level, pos, state);
                if (pressure >= threshold) {
                    // Keeps the highest pressure seen for a position across all rays.
                    candidates.merge(pos.m_7949_(), pressure, Math::max);
                }
                // Glass weakens the ray multiplicatively, panes less than full blocks, while other
                // blocks below subtract a fixed loss.
                transmission *= isGlassPane(state) ? 0.91 : 0.84;
                if (transmission < MIN_TRANSMISSION) {
                    return;
                }
            } else {
                final float resistance = Math.max(0.0f, state.m_60734_().m_7325_());
                // Example: resistance 6 gives a loss of 0.16 + 2.5 × 0.115 ≈ 0.45, which division
                // by an obstacle transmission of 1.13 cuts to about 0.40. A higher
                // obstacleTransmission lets a ray pass more blocks.
                final double materialLoss = 0.16 + Math.min(1.35, Math.sqrt(resistance + 0.25) * 0.115);
                transmission -= materialLoss / profile.obstacleTransmission();
                if (transmission < MIN_TRANSMISSION) {
                    return;
                }
            }
        }
    }

    private static boolean isBreakableGlass(BlockState state) {
        // Matches either forge glass tag, or a registry path that is glass or glass_pane or ends
        // in _glass or _glass_pane.
        if (state.m_204336_(FORGE_GLASS) || state.m_204336_(FORGE_GLASS_PANES)) {
            return true;
        }
        final ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null) {
            return false;
        }
        final String path = id.m_135815_();
        return path.equals("glass")
                || path.endsWith("_glass")
                || path.equals("glass_pane")
                || path.endsWith("_glass_pane");
    }

    private static boolean isGlassPane(BlockState state) {
        if (state.m_204336_(FORGE_GLASS_PANES)) {
            return true;
        }
        final ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id != null && id.m_135815_().contains("glass_pane");
    }

    private static double glassThreshold(ServerLevel level, BlockPos pos, BlockState state) {
        final ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        final String path = id == null ? "" : id.m_135815_();
        // Example: a full block with destroy speed 0.3 needs 0.30 + 0.0075 = 0.3075. The speed
        // bonus is capped at 0.10, and tinted paths add 0.08.
        double threshold = isGlassPane(state) ? 0.20 : 0.30;
        if (path.contains("tinted_glass")) {
            threshold += 0.08;
        }
        final float destroySpeed = state.m_60800_(level, pos);
        if (destroySpeed > 0.0f && Float.isFinite(destroySpeed)) {
            threshold += Math.min(0.10, destroySpeed * 0.025);
        }
        return threshold;
    }

    private static double rayJitter(int x, int y, int z) {
        // Mixes the three indices into a deterministic hash and maps its low 16 bits linearly onto
        // -1..1.
        long value = x * 73428767L ^ y * 912367421L ^ z * 192486581L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return ((value & 0xFFFFL) / 65535.0) * 2.0 - 1.0;
    }

    private static double distanceSqr(Vec3 origin, BlockPos pos) {
        // Measures to the block centre; it is used only to break ties between equal pressures.
        final double dx = pos.m_123341_() + 0.5 - origin.f_82479_;
        final double dy = pos.m_123342_() + 0.5 - origin.f_82480_;
        final double dz = pos.m_123343_() + 0.5 - origin.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }
}
