/*
 * Spawns one casing entity per shot on the server. It places the casing beside the shooter's eye
 * position, using a frame built from the look direction, and gives it the shooter's own motion
 * plus a randomized ejection kick taken from a CasingEjectionProfile. The public overloads default
 * the hand to MAIN_HAND or read the type and profile from the weapon. A null shooter or a level
 * that is not a ServerLevel does nothing. Before each spawn, makeRoomIfNeeded keeps the number of
 * live casings near the shooter at the cap, and all randomness comes from the level's f_46441_
 * source.
 */
package net.vallavia.mhwarfare.modules.weapons.casing;

import java.util.Comparator;
import java.util.List;

import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.CasingEjectionProfile;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SpentCasingSpawner {
    /**
     * Once 256 casings that are not m_213877_ lie inside the shooter's box inflated by 64, each
     * new ejection first discards one of them.
     */
    private static final int LOCAL_CASING_CAP = 256;
    private static final double CAP_RADIUS = 64.0D;

    private SpentCasingSpawner() {
    }

    public static void eject(LivingEntity shooter, InfantryWeaponItem weapon) {
        eject(shooter, weapon, InteractionHand.MAIN_HAND);
    }

    public static void eject(LivingEntity shooter, InfantryWeaponItem weapon, InteractionHand hand) {
        if (weapon == null) {
            return;
        }
        eject(shooter, weapon.spentCasingType(), weapon.casingEjectionProfile(), hand);
    }

    public static void eject(LivingEntity shooter, SpentCasingType casingType, CasingEjectionProfile profile) {
        eject(shooter, casingType, profile, InteractionHand.MAIN_HAND);
    }

    private static void eject(
            LivingEntity shooter,
            SpentCasingType casingType,
            CasingEjectionProfile profile,
            InteractionHand hand
    ) {
        if (shooter == null || !(shooter.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // A null profile falls back to PISTOL_BASELINE and a null type falls back to PISTOL, so
        // callers may pass either as null.
        CasingEjectionProfile safeProfile = profile == null ? CasingEjectionProfile.PISTOL_BASELINE : profile;
        SpentCasingEntity casing = WeaponEntities.SPENT_CASING.get().m_20615_(level);
        // If no instance is produced, nothing spawns; because makeRoomIfNeeded runs after this
        // check, no casing is discarded either.
        if (casing == null) {
            return;
        }

        makeRoomIfNeeded(level, shooter);

        // The frame is made of the look vector, a pitch-free horizontal forward, and a horizontal
        // right vector. Looking straight up or down leaves the horizontal part empty, so forward
        // falls back to +z and the frame stays usable.
        Vec3 look = safeNormalize(shooter.m_20154_(), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 horizontalForward = safeNormalize(new Vec3(look.f_82479_, 0.0D, look.f_82481_), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = new Vec3(-horizontalForward.f_82481_, 0.0D, horizontalForward.f_82479_);
        Vec3 up = right.m_82537_(look).m_82541_();
        // True for a right-armed shooter using the main hand, or a left-armed shooter using the
        // off hand. side then mirrors both the right offset and the side impulse.
        boolean rightHand = (shooter.m_5737_() == HumanoidArm.RIGHT) == (hand == InteractionHand.MAIN_HAND);
        double side = rightHand ? 1.0D : -1.0D;

        // While aiming (m_6117_ is true and m_7655_ is this hand), the right offset becomes a
        // fixed 0.045 instead of the profile value.
        boolean aiming = shooter.m_6117_() && shooter.m_7655_() == hand;
        Vec3 origin = shooter.m_146892_()
                .m_82549_(look.m_82490_(safeProfile.forwardOffset()))
                .m_82549_(right.m_82490_((aiming ? 0.045D : safeProfile.rightOffset()) * side))
                .m_82549_(up.m_82490_(safeProfile.upOffset()));

        // Side and up kicks are drawn uniformly within the profile ranges, and forward is centered
        // jitter. Vertical scatter is 0.72 of horizontal, so randomJitter 0.1 gives up to ±0.05 on
        // x and z but ±0.036 on y.
        double sideImpulse = randomRange(level, safeProfile.sideImpulseMin(), safeProfile.sideImpulseMax());
        double upImpulse = randomRange(level, safeProfile.upImpulseMin(), safeProfile.upImpulseMax());
        double forwardImpulse = centeredRandom(level, safeProfile.forwardJitter());
        Vec3 ejection = right.m_82490_(sideImpulse * side)
                .m_82549_(up.m_82490_(upImpulse))
                .m_82549_(horizontalForward.m_82490_(forwardImpulse));
        Vec3 inherited = shooter.m_20184_();
        double randomJitter = Math.max(0.0D, safeProfile.randomJitter());
        Vec3 jitter = new Vec3(
                centeredRandom(level, randomJitter),
                centeredRandom(level, randomJitter * 0.72D),
                centeredRandom(level, randomJitter)
        );

        casing.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        casing.m_146922_(shooter.m_146908_());
        casing.m_146926_(shooter.m_146909_());
        casing.initialize(
                casingType == null ? SpentCasingType.PISTOL : casingType,
                inherited.m_82549_(ejection).m_82549_(jitter),
                level.f_46441_.m_188502_()
        );
        // The shooter id and hand travel to clients through DATA_SHOOTER and DATA_OFFHAND.
        casing.setShooter(shooter.m_19879_(), hand == InteractionHand.OFF_HAND);
        level.m_7967_(casing);
    }

    private static void makeRoomIfNeeded(ServerLevel level, LivingEntity shooter) {
        List<SpentCasingEntity> nearby = level.m_6443_(
                SpentCasingEntity.class,
                shooter.m_20191_().m_82400_(CAP_RADIUS),
                entity -> !entity.m_213877_()
        );
        if (nearby.size() < LOCAL_CASING_CAP) {
            return;
        }

        // Only the casing with the largest f_19797_ is discarded, once per ejection. The count
        // therefore stays at the cap rather than dropping below it: 256 found, one removed, one
        // added.
        nearby.stream()
                .max(Comparator.comparingInt(entity -> entity.f_19797_))
                .ifPresent(Entity::m_146870_);
    }

    private static double randomRange(ServerLevel level, double min, double max) {
        // Reversed bounds are swapped, so (0.3, 0.1) samples the same range as (0.1, 0.3).
        double low = Math.min(min, max);
        double high = Math.max(min, max);
        return low + level.f_46441_.m_188500_() * (high - low);
    }

    private static double centeredRandom(ServerLevel level, double width) {
        // The random sample is shifted by 0.5 and scaled by the width; a negative width is treated
        // as 0, so the result is 0.
        return (level.f_46441_.m_188500_() - 0.5D) * Math.max(0.0D, width);
    }

    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        // Returns the fallback for null, for an m_82556_ value below 1e-8, or when normalization
        // yields a non-finite component.
        if (value == null || value.m_82556_() < 1.0E-8D) {
            return fallback;
        }

        Vec3 normalized = value.m_82541_();
        if (!Double.isFinite(normalized.f_82479_) || !Double.isFinite(normalized.f_82480_)
                || !Double.isFinite(normalized.f_82481_)) {
            return fallback;
        }

        return normalized;
    }
}
