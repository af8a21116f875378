/*
 * Keeps a per-entity map of component conditions, from 1.0 intact to 0.0 destroyed, inside the
 * entity's persistent data and turns incoming damage into condition loss. External and directed
 * damage is classified into a type, scaled by DroneDamageMathV2, spread over type-specific
 * candidate components (side-filtered for some profiles) and followed by cascade damage. Exact
 * localized kinetic hits instead strike one component and may ignite. tick runs burn timers, fuel
 * loss and FP1 roll imbalance each server tick, and the authority getters fold conditions into
 * floored 0..1 multipliers.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * V2 damage is component based.
 */
public final class DroneDamageSystemV2 {
    /**
     * Written into the root tag by initialize on every call.
     */
    public static final int DATA_VERSION = 2;
    private static final String ROOT = "MHWarfareDroneDamageV2";
    private static final String CONDITIONS = "Conditions";
    private static final String LAST_TYPE = "LastDamageType";
    /**
     * Countdown of remaining burn ticks; any positive value means a burn is active, and together
     * with BurnPart it tells a combustion fire from a generic heat burn.
     */
    private static final String BURN_TICKS = "BurnTicks";

    private DroneDamageSystemV2() {
    }

    public static boolean supports(Entity entity) {
        return entity != null && DronePlatformProfileV2.resolve(entity) != null;
    }

    /**
     * Idempotent: only missing component keys are set to 1.0, so existing damage survives repeated
     * calls from every damage path and from condition.
     */
    public static void initialize(Entity entity) {
        if (!supports(entity)) return;
        CompoundTag tag = root(entity);
        tag.m_128405_("DataVersion", DATA_VERSION);
        CompoundTag c = tag.m_128469_(CONDITIONS);
        for (DroneComponentV2 component : DronePlatformProfileV2.resolve(entity).components())
            if (!c.m_128441_(component.key())) c.m_128350_(component.key(), 1.0F);
        // Putting the compound back keeps a freshly created Conditions tag attached to the root.
        tag.m_128365_(CONDITIONS, c);
    }

    public static void applyExternalDamage(Entity entity, DamageSource source, float amount) {
        // Non-finite and non-positive amounts, client-side calls and unsupported entities are
        // ignored before any state changes.
        if (!supports(entity) || entity.m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F) return;

        DroneDamageTypeV2 type = classify(source);
        Vec3 direction = DronePhysicalDamageSystem.attackVector(entity, source);

        // Only an exact localized part name damages a specific component;
        // everything else goes through the randomized component selection.
        String exactPart = DroneLocalizedHit.damagePart(entity, source);
        // Only kinetic hits with a resolved part take the single-component path; all other hits go
        // through randomized multi-component selection.
        if (type == DroneDamageTypeV2.KINETIC && exactPart != null) {
            initialize(entity);

            double componentDamage = DroneDamageMathV2.componentDamage(amount, type);

            // Parts containing control_surface and fuel_tank cause no V2 component loss here; they
            // still record the damage type and may ignite. Scale: FP1 payload_mount 0.04, other
            // FP1 parts 0.10, other platforms 0.28; e.g. 10 kinetic gives 0.7, so FP1 loses 0.07
            // and other platforms 0.196.
            if (!exactPart.contains("control_surface") && !exactPart.equals("fuel_tank")) {
                damage(entity, DroneLocalizedHit.component(exactPart),
                        componentDamage * (entity instanceof FP1Entity
                                ? (exactPart.equals("payload_mount") ? 0.04D : 0.10D)
                                : 0.28D));
            }

            root(entity).m_128359_(LAST_TYPE, type.name());
            // Has an effect only for the engine and fuel_tank parts, since tryIgnite returns for
            // every other name.
            tryIgnite(entity, exactPart, amount);
        } else {
            applyDamageInternal(entity, type, direction, amount);
        }

        // Physical damage runs after the V2 bookkeeping in both branches.
        DronePhysicalDamageSystem.applyExternalDamage(entity, type, source, amount);
    }

    /**
     * Same as the randomized path of applyExternalDamage, but the type is supplied and the
     * direction comes from the attacker, with no exact part lookup.
     */
    public static void applyDirectedDamage(Entity entity, DroneDamageTypeV2 type, Entity attacker, float amount) {
        if (!supports(entity) || entity.m_9236_().f_46443_ || type == null || !Float.isFinite(amount) || amount <= 0.0F) return;
        Vec3 direction = DronePhysicalDamageSystem.attackVector(entity, attacker);
        applyDamageInternal(entity, type, direction, amount);
        DronePhysicalDamageSystem.applyDirectedDamage(entity, type, attacker, amount);
    }

    /**
     * Amount is subtracted from the condition directly, with no type scaling, cascade, LAST_TYPE
     * update or physical damage.
     */
    public static void applyFocusedDamage(Entity entity, DroneComponentV2 component, double amount) {
        if (!supports(entity) || entity.m_9236_().f_46443_ || amount <= 0.0D) return;
        initialize(entity);
        damage(entity, component, amount);
    }

    private static void applyDamageInternal(Entity entity, DroneDamageTypeV2 type, Vec3 direction, float amount) {
        if (!supports(entity) || entity.m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F) return;
        initialize(entity);
        List<DroneComponentV2> candidates = candidates(entity, type);
        if (candidates.isEmpty()) return;

        // BLAST strikes three components, FRAGMENTATION two, others one; selection is with
        // replacement, so one component can be hit repeatedly. E.g. BLAST 5: base 0.415, hits
        // 0.415, 0.257, 0.257, then cascade removes 0.249 from STRUCTURE and 0.149 from
        // PAYLOAD_MOUNT.
        int count = type == DroneDamageTypeV2.BLAST ? 3 : type == DroneDamageTypeV2.FRAGMENTATION ? 2 : 1;
        double base = DroneDamageMathV2.componentDamage(amount, type);
        RandomSource random = entity.m_9236_().f_46441_;
        int hitSide = fp1LocalizedHitSide(entity, direction, type);

        for (int i = 0; i < count; i++) {
            DroneComponentV2 component = selectComponent(candidates, random, hitSide);
            damage(entity, component, base * (i == 0 ? 1.0D : 0.62D));
        }

        if (type == DroneDamageTypeV2.FIRE || type == DroneDamageTypeV2.HEAT) {
            CompoundTag tag = root(entity);
            // Max keeps a longer running burn from being shortened; no BurnPart is set, so tick
            // treats this as a generic burn.
            tag.m_128405_(BURN_TICKS, Math.max(tag.m_128451_(BURN_TICKS), 120));
        }

        root(entity).m_128359_(LAST_TYPE, type.name());
        applyCascade(entity, type, base);
    }

    public static void tryIgnite(Entity entity, String part, float amount) {
        if (entity == null || entity.m_9236_().f_46443_ || amount <= 0.0F) return;
        if (!"engine".equals(part) && !"fuel_tank".equals(part)) return;
        // Needs some fuel and no active burn of any kind; entities other than FP1 and AlexaSpatium
        // report zero fuel and never ignite.
        if (fuel(entity) <= 0.001D || root(entity).m_128451_(BURN_TICKS) > 0) return;

        double chance = "engine".equals(part) ? 0.05D : 0.08D;
        if (entity.m_9236_().f_46441_.m_188500_() < chance) {
            // Ignition lasts 400 ticks, with a 5% chance per engine hit and 8% per fuel_tank hit.
            root(entity).m_128405_(BURN_TICKS, 20 * 20);
            root(entity).m_128359_("BurnPart", part);
        }
    }

    private static double fuel(Entity entity) {
        if (entity instanceof FP1Entity fp) return fp.getFuelFraction();
        if (entity instanceof AlexaSpatiumEntity alexa) return alexa.getFuelFraction();
        return 0.0D;
    }

    public static boolean isCombustionBurning(Entity entity) {
        return supports(entity) && root(entity).m_128451_(BURN_TICKS) > 0 && !root(entity).m_128461_("BurnPart").isEmpty();
    }

    /**
     * tick passes the counter as read before its decrement, so the 20- and 2-tick cadences run on
     * the pre-decrement value.
     */
    private static void tickCombustionFire(Entity entity, CompoundTag d, int remainingAfterDecrement) {
        String part = d.m_128461_("BurnPart");
        if (part.isEmpty()) return;
        // The m_20072_ check or running out of fuel ends the burn at once by zeroing the counter
        // and clearing BurnPart.
        if (entity.m_20072_() || fuel(entity) <= 0.001D) {
            d.m_128405_(BURN_TICKS, 0);
            d.m_128473_("BurnPart");
            return;
        }
        // 0.0008 fuel per tick, so a full 400-tick fire burns at most 0.32 of the tank.
        if (entity instanceof FP1Entity fp) fp.setFuelFraction(fp.getFuelFraction() - 0.0008D);
        else if (entity instanceof AlexaSpatiumEntity alexa) alexa.setFuelFraction(alexa.getFuelFraction() - 0.0008F);

        // Once per 20 ticks the fire eats the left propulsion, power bus, structure and the
        // burning breakable part.
        if (remainingAfterDecrement % 20 == 0) {
            damage(entity, DroneComponentV2.PROPULSION_LEFT, 0.025D);
            damage(entity, DroneComponentV2.POWER_BUS, 0.012D);
            damage(entity, DroneComponentV2.STRUCTURE, 0.006D);
            DroneBreakablePartsRuntime.damage(entity, part, 0.028D, false);
        }
        if (entity.m_9236_() instanceof ServerLevel level && remainingAfterDecrement % 2 == 0) {
            Vec3 forward = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
            // The smoke centre sits at half height and, for engine fires, is shifted back along
            // the facing by 0.32 of the width.
            Vec3 offset = forward.m_82490_("engine".equals(part) ? entity.m_20205_() * 0.32D : 0.0D);
            Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D).m_82546_(offset);
            // Trail points against motion at half the velocity; when its squared length exceeds 4
            // it is rescaled to length 2, bounding how far the three puffs spread.
            Vec3 trail = entity.m_20184_().m_82490_(-0.50D); if (trail.m_82556_() > 4.0D) trail = trail.m_82541_().m_82490_(2.0D);
            for (int i = 0; i < 3; i++) { Vec3 p = center.m_82549_(trail.m_82490_(i)); level.m_8767_(ParticleTypes.f_123755_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.10D, 0.08D, 0.10D, 0.02D); }
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.10D, 0.08D, 0.10D, 0.025D);
            if (remainingAfterDecrement % 10 == 0) level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.0D);
        }
        // Clears BurnPart on the last counted tick so isCombustionBurning turns false with the
        // timer.
        if (remainingAfterDecrement <= 1) d.m_128473_("BurnPart");
    }


    /**
     * Order per server tick: burn countdown and fire damage, FP1 roll imbalance and fuel-tank
     * leak, then physical damage.
     */
    public static void tick(Entity entity) {
        if (!supports(entity) || entity.m_9236_().f_46443_) return;
        initialize(entity);
        CompoundTag d = root(entity);

        int burn = d.m_128451_(BURN_TICKS);
        if (burn > 0) {
            d.m_128405_(BURN_TICKS, burn - 1);
            tickCombustionFire(entity, d, burn);
            // Generic burns, and a combustion fire just put out, deal heat damage once per 20
            // ticks; a 120-tick burn pulses at 120, 100, … 20, six times, removing 0.072 battery
            // in total.
            if (d.m_128461_("BurnPart").isEmpty() && burn % 20 == 0) {
                damage(entity, DroneComponentV2.BATTERY, 0.012D);
                damage(entity, DroneComponentV2.POWER_BUS, 0.006D);
                damage(entity, DroneComponentV2.STRUCTURE, 0.003D);
            }
        }

        if (entity instanceof FP1Entity fp) {
            if (fp.isFlightReleased() && !fp.isCrashed()) {
                double left = fp.controlSurfaceAuthority("left");
                double right = fp.controlSurfaceAuthority("right");
                // Unequal surface authority adds roll each tick; right 1.0 and left 0.5 add 0.009
                // to the roll rate, which is clamped to ±2.
                double asymmetry = right - left;
                if (Math.abs(asymmetry) > 0.001D) {
                    fp.setAngularRates(fp.getAngularPitchRadiansPerSecond(), fp.getAngularYawRadiansPerSecond(), Mth.m_14008_(fp.getAngularRollRadiansPerSecond() + asymmetry * 0.018D, -2.0D, 2.0D));
                }
            }
            double tank = DroneBreakablePartsRuntime.condition(entity, "fuel_tank");
            // A tank below 0.95 leaks fuel in proportion to its damage; condition 0.5 loses
            // 0.00009 per tick.
            if (tank < 0.95D) fp.setFuelFraction(fp.getFuelFraction() - (1.0D - tank) * 0.00018D);
        }

        DronePhysicalDamageSystem.tick(entity);
    }

    /**
     * Missing or unsupported entries read as fully intact 1.0, and stored values are clamped into
     * 0..1.
     */
    public static float condition(Entity entity, DroneComponentV2 component) {
        if (!supports(entity)) return 1.0F;
        initialize(entity);
        CompoundTag c = root(entity).m_128469_(CONDITIONS);
        return c.m_128441_(component.key()) ? Mth.m_14036_(c.m_128457_(component.key()), 0.0F, 1.0F) : 1.0F;
    }

    public static double controlAuthority(Entity entity) {
        // The weaker of controller and link sets control; controller 0.5 with link 1.0 gives
        // 0.18+0.82*0.25=0.385.
        return DroneDamageMathV2.authority(Math.min(condition(entity, DroneComponentV2.FLIGHT_CONTROLLER), condition(entity, DroneComponentV2.CONTROL_LINK)), 0.18D);
    }

    public static double signalAuthority(Entity entity) {
        return DroneDamageMathV2.authority(Math.min(condition(entity, DroneComponentV2.ANTENNA), condition(entity, DroneComponentV2.CONTROL_LINK)), 0.08D);
    }

    public static double cameraAuthority(Entity entity) {
        return DroneDamageMathV2.authority(Math.min(condition(entity, DroneComponentV2.CAMERA), condition(entity, DroneComponentV2.GIMBAL)), 0.12D);
    }

    public static double structuralAuthority(Entity entity) {
        float s = condition(entity, DroneComponentV2.STRUCTURE);
        float l = condition(entity, DroneComponentV2.LEFT_LIFT_SURFACE);
        float r = condition(entity, DroneComponentV2.RIGHT_LIFT_SURFACE);
        // Structure is limited by the weaker of the frame and the mean of both lift surfaces.
        return DroneDamageMathV2.authority(Math.min(s, (l + r) * 0.5D), 0.22D);
    }

    public static String lastDamageType(Entity entity) {
        return supports(entity) ? root(entity).m_128461_(LAST_TYPE) : "";
    }

    /**
     * First matching substring wins, so an id containing both explosion and fire is BLAST; a null
     * source is STRUCTURAL, and HEAT is never returned here.
     */
    public static DroneDamageTypeV2 classify(DamageSource source) {
        if (source == null) return DroneDamageTypeV2.STRUCTURAL;
        String id = source.m_19385_().toLowerCase(Locale.ROOT);
        if (id.contains("explosion") || id.contains("blast")) return DroneDamageTypeV2.BLAST;
        if (id.contains("fire") || id.contains("lava") || id.contains("hot")) return DroneDamageTypeV2.FIRE;
        if (id.contains("drown") || id.contains("water")) return DroneDamageTypeV2.WATER;
        if (id.contains("lightning") || id.contains("magic")) return DroneDamageTypeV2.ELECTRICAL;
        if (id.contains("fall") || id.contains("cram") || id.contains("fly_into_wall") || id.contains("flyintowall")) return DroneDamageTypeV2.STRUCTURAL;
        if (id.contains("arrow") || id.contains("trident") || id.contains("bullet")) return DroneDamageTypeV2.KINETIC;
        return source.m_7640_() == null ? DroneDamageTypeV2.FRAGMENTATION : DroneDamageTypeV2.KINETIC;
    }

    /**
     * Secondary loss on fixed components, on top of the randomized hits; kinetic, fragmentation,
     * fire and heat add none.
     */
    private static void applyCascade(Entity entity, DroneDamageTypeV2 type, double base) {
        switch (type) {
            case WATER -> { damage(entity, DroneComponentV2.POWER_BUS, base * 0.75D); damage(entity, DroneComponentV2.CAMERA, base * 0.42D); }
            case ELECTRICAL -> { damage(entity, DroneComponentV2.POWER_BUS, base * 0.72D); damage(entity, DroneComponentV2.FLIGHT_CONTROLLER, base * 0.45D); damage(entity, DroneComponentV2.CONTROL_LINK, base * 0.34D); }
            case BLAST -> { damage(entity, DroneComponentV2.STRUCTURE, base * 0.60D); damage(entity, DroneComponentV2.PAYLOAD_MOUNT, base * 0.36D); }
            case STRUCTURAL -> { damage(entity, DroneComponentV2.STRUCTURE, base * 0.62D); damage(entity, DroneComponentV2.LANDING_SYSTEM, base * 0.52D); }
            default -> {}
        }
    }

    /**
     * Lists are intersected with the profile's components in listed order; if none overlap, every
     * available component becomes a candidate.
     */
    private static List<DroneComponentV2> candidates(Entity entity, DroneDamageTypeV2 type) {
        EnumSet<DroneComponentV2> available = DronePlatformProfileV2.resolve(entity).components();
        List<DroneComponentV2> out = new ArrayList<>();
        switch (type) {
            case KINETIC, FRAGMENTATION -> add(out, available, DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.PROPULSION_RIGHT, DroneComponentV2.CAMERA, DroneComponentV2.BATTERY);
            case BLAST, STRUCTURAL -> add(out, available, DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE, DroneComponentV2.TAIL, DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.LANDING_SYSTEM);
            case FIRE, HEAT -> add(out, available, DroneComponentV2.BATTERY, DroneComponentV2.POWER_BUS, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.PROPULSION_RIGHT, DroneComponentV2.STRUCTURE);
            case WATER, ELECTRICAL -> add(out, available, DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.CAMERA, DroneComponentV2.BATTERY);
        }
        if (out.isEmpty()) out.addAll(available);
        return out;
    }

    /**
     * Only the lift surface on the side opposite the hit is removed; e.g. hitSide LEFT drops
     * RIGHT_LIFT_SURFACE and keeps all else.
     */
    private static DroneComponentV2 selectComponent(List<DroneComponentV2> candidates, RandomSource random, int hitSide) {
        if (hitSide == DroneDamageSideLocalizationMath.CENTER) return candidates.get(random.m_188503_(candidates.size()));

        List<DroneComponentV2> filtered = new ArrayList<>(candidates.size());
        for (DroneComponentV2 component : candidates) {
            if (component == DroneComponentV2.LEFT_LIFT_SURFACE) {
                if (DroneDamageSideLocalizationMath.allowsFp1PartSide(hitSide, DroneDamageSideLocalizationMath.LEFT)) {
                    filtered.add(component);
                }
            } else if (component == DroneComponentV2.RIGHT_LIFT_SURFACE) {
                if (DroneDamageSideLocalizationMath.allowsFp1PartSide(hitSide, DroneDamageSideLocalizationMath.RIGHT)) {
                    filtered.add(component);
                }
            } else {
                filtered.add(component);
            }
        }

        // Reached only when the candidates were just the opposite lift surface, which is then
        // picked anyway.
        if (filtered.isEmpty()) return candidates.get(random.m_188503_(candidates.size()));
        return filtered.get(random.m_188503_(filtered.size()));
    }

    private static int fp1LocalizedHitSide(Entity entity, Vec3 direction, DroneDamageTypeV2 type) {
        DronePlatformProfileV2 profile = DronePlatformProfileV2.resolve(entity);
        // Side filtering applies only to FP_1, GERAN_2, GERAN_3 and UJ_25 under kinetic or
        // fragmentation hits; every other case returns CENTER.
        if ((profile == DronePlatformProfileV2.FP_1 || profile == DronePlatformProfileV2.GERAN_2
                || profile == DronePlatformProfileV2.GERAN_3 || profile == DronePlatformProfileV2.UJ_25)
                && (type == DroneDamageTypeV2.KINETIC || type == DroneDamageTypeV2.FRAGMENTATION)) {
            // Bullet/shrapnel impacts: negative local-right means left,
            // positive means right, near-zero means center.
            return DroneDamageSideLocalizationMath.hitSide(direction.f_82479_);
        }

        return DroneDamageSideLocalizationMath.CENTER;
    }

    private static void add(List<DroneComponentV2> out, Set<DroneComponentV2> available, DroneComponentV2... components) {
        for (DroneComponentV2 c : components) if (available.contains(c)) out.add(c);
    }

    /**
     * Components outside the profile are ignored, and an absent key counts as 1.0 before
     * subtracting, so the result stays in 0..1.
     */
    private static void damage(Entity entity, DroneComponentV2 component, double amount) {
        if (amount <= 0.0D || !DronePlatformProfileV2.resolve(entity).components().contains(component)) return;
        CompoundTag root = root(entity);
        CompoundTag c = root.m_128469_(CONDITIONS);
        float current = c.m_128441_(component.key()) ? c.m_128457_(component.key()) : 1.0F;
        c.m_128350_(component.key(), Mth.m_14036_((float) (current - amount), 0.0F, 1.0F));
        root.m_128365_(CONDITIONS, c);
    }

    /**
     * Creates the root compound on first access, so reads on a fresh entity see empty defaults.
     */
    private static CompoundTag root(Entity entity) {
        CompoundTag forge = entity.getPersistentData();
        if (!forge.m_128441_(ROOT)) forge.m_128365_(ROOT, new CompoundTag());
        return forge.m_128469_(ROOT);
    }
}
