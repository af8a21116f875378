/*
 * Builds a fixed catalogue of breakable-part profiles, each assembled by feeding part definitions
 * and parent-child dependencies into a DroneBreakablePartProfile builder. There is one profile per
 * legacy physical profile, plus three hand-built profiles. For legacy profiles, each listed
 * physical part is mapped through a template, and its side, station and detach threshold are
 * adjusted per airframe. Dependency pairs are then added only where both parts exist. The Sych
 * profile also records which part id stands for each DroneSubsystem. All building happens during
 * class initialization, so the two lookups only read maps that are already filled.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageBalance;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalProfile;

public final class DroneBreakablePartProfiles {
    /**
     * Filled by the static block with one entry per DronePhysicalProfile constant, so
     * forLegacyProfile finds a profile for every non-null argument.
     */
    private static final Map<DronePhysicalProfile, DroneBreakablePartProfile> LEGACY_PROFILES =
            new EnumMap<>(DronePhysicalProfile.class);
    /**
     * Written only by addSych while SYCH_1 is being built. This field must stay declared above
     * SYCH_1, because static initializers run in text order and addSych would otherwise put into a
     * null map.
     */
    private static final Map<DroneSubsystem, String> SYCH_IDS = new EnumMap<>(DroneSubsystem.class);

    /**
     * Built after both maps exist, and building it fills SYCH_IDS as a side effect.
     */
    public static final DroneBreakablePartProfile SYCH_1 = buildSych1();
    public static final DroneBreakablePartProfile LANCET = buildLancet();
    public static final DroneBreakablePartProfile ALEXA_SPATIUM = buildAlexaSpatium();

    static {
        // Runs after the three named profiles, so each legacy profile is built once at class load
        // and then shared by every caller.
        for (DronePhysicalProfile profile : DronePhysicalProfile.values()) {
            LEGACY_PROFILES.put(profile, buildLegacyProfile(profile));
        }
    }

    private DroneBreakablePartProfiles() {
    }

    /**
     * Returns null for a null profile. Any other constant maps to the profile built for it during
     * class loading.
     */
    public static DroneBreakablePartProfile forLegacyProfile(DronePhysicalProfile profile) {
        return profile == null ? null : LEGACY_PROFILES.get(profile);
    }

    /**
     * Returns the part id registered for the subsystem in the Sych profile, e.g. MOTOR gives
     * "motor". A null input, or a subsystem that buildSych1 never registers, gives null.
     */
    public static String sychPartId(DroneSubsystem subsystem) {
        return subsystem == null ? null : SYCH_IDS.get(subsystem);
    }

    private static DroneBreakablePartProfile buildLegacyProfile(DronePhysicalProfile legacy) {
        // The profile id is the enum name lower-cased, e.g. GERAN_2 becomes "geran_2".
        DroneBreakablePartProfile.Builder builder = DroneBreakablePartProfile.builder(legacy.name().toLowerCase())
                .fragility(legacy.fragility());
        // Only parts the legacy profile lists are added, and each one is shaped by definitionFor.
        for (DronePhysicalPart part : legacy.parts()) {
            builder.part(definitionFor(legacy, part));
        }

        // Each arm carries its motor and each motor carries its propeller. The helper drops any
        // pair whose two ends are not both on this airframe, so a profile without middle arms
        // simply gets no middle links.
        dependency(builder, legacy, DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT);
        dependency(builder, legacy, DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.PROPELLER_FRONT_LEFT);
        dependency(builder, legacy, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT);
        dependency(builder, legacy, DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.PROPELLER_FRONT_RIGHT);
        dependency(builder, legacy, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT);
        dependency(builder, legacy, DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT);
        dependency(builder, legacy, DronePhysicalPart.ARM_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT);
        dependency(builder, legacy, DronePhysicalPart.MOTOR_REAR_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT);
        dependency(builder, legacy, DronePhysicalPart.ARM_MIDDLE_LEFT, DronePhysicalPart.MOTOR_MIDDLE_LEFT);
        dependency(builder, legacy, DronePhysicalPart.MOTOR_MIDDLE_LEFT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);
        dependency(builder, legacy, DronePhysicalPart.ARM_MIDDLE_RIGHT, DronePhysicalPart.MOTOR_MIDDLE_RIGHT);
        dependency(builder, legacy, DronePhysicalPart.MOTOR_MIDDLE_RIGHT, DronePhysicalPart.PROPELLER_MIDDLE_RIGHT);
        // Booms carry their wings, on airframes that have both.
        dependency(builder, legacy, DronePhysicalPart.LEFT_BOOM, DronePhysicalPart.LEFT_WING);
        dependency(builder, legacy, DronePhysicalPart.RIGHT_BOOM, DronePhysicalPart.RIGHT_WING);
        // The engine is linked to the middle-left propeller, which sits on CENTER on the
        // centreline airframes (see legacyMiddleSide).
        dependency(builder, legacy, DronePhysicalPart.ENGINE, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);

        // These four profiles get extra parts that DronePhysicalPart does not define: a fuel tank
        // and a left/right pair of control surfaces. HORNET shares the centreline layout but not
        // these parts.
        if (legacy == DronePhysicalProfile.FP_1
                || legacy == DronePhysicalProfile.GERAN_2
                || legacy == DronePhysicalProfile.GERAN_3
                || legacy == DronePhysicalProfile.UJ_25) {
            // The fuel tank cannot detach (threshold 0), is exposed only to kinetic and blast
            // damage, and feeds the propulsion effect.
            builder.part(DroneBreakablePartTemplates.custom(
                    "fuel_tank",
                    DronePartKind.CUSTOM,
                    DronePartSide.CENTER,
                    DronePartStation.MIDDLE,
                    false,
                    0.0F,
                    EnumSet.of(DronePartEffect.PROPULSION),
                    EnumSet.of(DroneDamageTypeV2.KINETIC, DroneDamageTypeV2.BLAST)
            ));
            for (DronePartSide side : new DronePartSide[]{DronePartSide.LEFT, DronePartSide.RIGHT}) {
                // The prefix forms both the surface id and the id of the wing it hangs from, e.g.
                // LEFT gives "left_control_surface" under "left_wing". That link is added by
                // string id directly, not through the dependency helper.
                String prefix = side == DronePartSide.LEFT ? "left" : "right";
                // Control surfaces detach at 0.15 and drive the control effect.
                builder.part(DroneBreakablePartTemplates.custom(
                        prefix + "_control_surface",
                        DronePartKind.CUSTOM,
                        side,
                        DronePartStation.REAR,
                        true,
                        0.15F,
                        EnumSet.of(DronePartEffect.CONTROL),
                        EnumSet.of(DroneDamageTypeV2.KINETIC, DroneDamageTypeV2.BLAST, DroneDamageTypeV2.STRUCTURAL)
                ));
                builder.dependency(prefix + "_wing", prefix + "_control_surface");
            }
        }
        return builder.build();
    }

    /**
     * Registers parent to child only when the profile has both parts. The link is keyed by each
     * part's key(), which matches the ids definitionFor gives the templates.
     */
    private static void dependency(
            DroneBreakablePartProfile.Builder builder,
            DronePhysicalProfile profile,
            DronePhysicalPart parent,
            DronePhysicalPart child
    ) {
        if (profile.has(parent) && profile.has(child)) {
            builder.dependency(parent.key(), child.key());
        }
    }

    private static DroneBreakablePartDefinition definitionFor(
            DronePhysicalProfile profile,
            DronePhysicalPart part
    ) {
        // This switch expression has no default, so adding a DronePhysicalPart constant fails
        // compilation until a case is added here.
        DroneBreakablePartDefinition base = switch (part) {
            case STRUCTURE -> DroneBreakablePartTemplates.structure(part.key());
            case LEFT_WING -> DroneBreakablePartTemplates.wing(part.key(), DronePartSide.LEFT);
            case RIGHT_WING -> DroneBreakablePartTemplates.wing(part.key(), DronePartSide.RIGHT);
            // Tail, camera and engine are placed at CENTER on the MIDDLE station whatever the
            // template says. copyGeometry keeps every other field.
            case TAIL -> copyGeometry(
                    DroneBreakablePartTemplates.tail(part.key()), DronePartSide.CENTER, DronePartStation.MIDDLE);
            case LANDING_GEAR -> DroneBreakablePartTemplates.landingGear(part.key());
            case CAMERA -> copyGeometry(
                    DroneBreakablePartTemplates.camera(part.key()), DronePartSide.CENTER, DronePartStation.MIDDLE);
            case ANTENNA -> DroneBreakablePartTemplates.antenna(part.key());
            case BATTERY -> DroneBreakablePartTemplates.battery(part.key());
            case PAYLOAD_MOUNT -> DroneBreakablePartTemplates.payloadMount(part.key());
            case FLIGHT_CONTROLLER -> DroneBreakablePartTemplates.flightController(part.key());
            case ARM_FRONT_LEFT -> DroneBreakablePartTemplates.arm(part.key(), DronePartSide.LEFT, DronePartStation.FRONT);
            case ARM_FRONT_RIGHT -> DroneBreakablePartTemplates.arm(part.key(), DronePartSide.RIGHT, DronePartStation.FRONT);
            case ARM_REAR_LEFT -> DroneBreakablePartTemplates.arm(part.key(), DronePartSide.LEFT, DronePartStation.REAR);
            case ARM_REAR_RIGHT -> DroneBreakablePartTemplates.arm(part.key(), DronePartSide.RIGHT, DronePartStation.REAR);
            case ARM_MIDDLE_LEFT -> DroneBreakablePartTemplates.arm(part.key(), DronePartSide.LEFT, DronePartStation.MIDDLE);
            case ARM_MIDDLE_RIGHT -> DroneBreakablePartTemplates.arm(part.key(), DronePartSide.RIGHT, DronePartStation.MIDDLE);
            case MOTOR_FRONT_LEFT -> DroneBreakablePartTemplates.motor(part.key(), DronePartSide.LEFT, DronePartStation.FRONT);
            case MOTOR_FRONT_RIGHT -> DroneBreakablePartTemplates.motor(part.key(), DronePartSide.RIGHT, DronePartStation.FRONT);
            case MOTOR_REAR_LEFT -> DroneBreakablePartTemplates.motor(part.key(), DronePartSide.LEFT, DronePartStation.REAR);
            case MOTOR_REAR_RIGHT -> DroneBreakablePartTemplates.motor(part.key(), DronePartSide.RIGHT, DronePartStation.REAR);
            // The middle-left motor and propeller move to CENTER on centreline airframes, while
            // the middle-right pair always keeps RIGHT.
            case MOTOR_MIDDLE_LEFT -> DroneBreakablePartTemplates.motor(
                    part.key(),
                    legacyMiddleSide(profile, DronePartSide.LEFT),
                    DronePartStation.MIDDLE
            );
            case MOTOR_MIDDLE_RIGHT -> DroneBreakablePartTemplates.motor(part.key(), DronePartSide.RIGHT, DronePartStation.MIDDLE);
            case PROPELLER_FRONT_LEFT -> DroneBreakablePartTemplates.propeller(part.key(), DronePartSide.LEFT, DronePartStation.FRONT);
            case PROPELLER_FRONT_RIGHT -> DroneBreakablePartTemplates.propeller(part.key(), DronePartSide.RIGHT, DronePartStation.FRONT);
            case PROPELLER_REAR_LEFT -> DroneBreakablePartTemplates.propeller(part.key(), DronePartSide.LEFT, DronePartStation.REAR);
            case PROPELLER_REAR_RIGHT -> DroneBreakablePartTemplates.propeller(part.key(), DronePartSide.RIGHT, DronePartStation.REAR);
            case PROPELLER_MIDDLE_LEFT -> DroneBreakablePartTemplates.propeller(
                    part.key(),
                    legacyMiddleSide(profile, DronePartSide.LEFT),
                    DronePartStation.MIDDLE
            );
            case PROPELLER_MIDDLE_RIGHT -> DroneBreakablePartTemplates.propeller(part.key(), DronePartSide.RIGHT, DronePartStation.MIDDLE);
            case LEFT_BOOM -> DroneBreakablePartTemplates.boom(part.key(), DronePartSide.LEFT);
            case RIGHT_BOOM -> DroneBreakablePartTemplates.boom(part.key(), DronePartSide.RIGHT);
            case ENGINE -> copyGeometry(
                    DroneBreakablePartTemplates.engine(part.key()), DronePartSide.CENTER, DronePartStation.MIDDLE);
        };
        // BABA_YAGA takes thresholds from its own balance table; every other profile uses the
        // part's own value.
        float threshold = profile == DronePhysicalProfile.BABA_YAGA
                ? BabaYagaDamageBalance.detachThreshold(part)
                : part.detachThreshold();
        // Non-detachable templates are returned untouched, so their threshold is never replaced. A
        // threshold within 1e-6 of the template's also keeps the template. A template at 0.20
        // against a part value of 0.25 would yield a copy at 0.25.
        if (!base.detachable() || Math.abs(base.detachThreshold() - threshold) < 0.000001F) {
            return base;
        }
        return copyWithThreshold(base, threshold);
    }

    /**
     * Returns CENTER for the five centreline airframes and the given fallback side for any other
     * profile.
     */
    private static DronePartSide legacyMiddleSide(DronePhysicalProfile profile, DronePartSide fallback) {
        return fixedWingCentreline(profile) ? DronePartSide.CENTER : fallback;
    }

    private static boolean fixedWingCentreline(DronePhysicalProfile profile) {
        return profile == DronePhysicalProfile.FP_1
                || profile == DronePhysicalProfile.GERAN_2
                || profile == DronePhysicalProfile.GERAN_3
                || profile == DronePhysicalProfile.UJ_25
                || profile == DronePhysicalProfile.HORNET;
    }

    /**
     * Replaces only side and station, keeping id, kind, detachability, threshold, effects and
     * damage types.
     */
    private static DroneBreakablePartDefinition copyGeometry(
            DroneBreakablePartDefinition base,
            DronePartSide side,
            DronePartStation station
    ) {
        return new DroneBreakablePartDefinition(
                base.id(), base.kind(), side, station, base.detachable(), base.detachThreshold(),
                base.effects(), base.exposedDamageTypes());
    }

    /**
     * Replaces only the detach threshold; the detachable flag stays as in the base.
     */
    private static DroneBreakablePartDefinition copyWithThreshold(DroneBreakablePartDefinition base, float threshold) {
        return new DroneBreakablePartDefinition(
                base.id(), base.kind(), base.side(), base.station(), base.detachable(),
                threshold, base.effects(), base.exposedDamageTypes());
    }

    /**
     * Every part goes through addSych, so SYCH_IDS maps each of the ten subsystems to its id.
     * Wings, motor, propeller, camera, antenna and landing gear are made detachable at 0.085. The
     * battery is pinned non-detachable, and structure and flight controller keep their template
     * values.
     */
    private static DroneBreakablePartProfile buildSych1() {
        DroneBreakablePartProfile.Builder builder = DroneBreakablePartProfile.builder("sych_1")
                .fragility(1.0);
        addSych(builder, DroneSubsystem.STRUCTURE, DroneBreakablePartTemplates.structure("structure"));
        addSych(builder, DroneSubsystem.LEFT_WING, sychDetachable(DroneBreakablePartTemplates.wing("left_wing", DronePartSide.LEFT)));
        addSych(builder, DroneSubsystem.RIGHT_WING, sychDetachable(DroneBreakablePartTemplates.wing("right_wing", DronePartSide.RIGHT)));
        addSych(builder, DroneSubsystem.MOTOR, sychDetachable(DroneBreakablePartTemplates.motor("motor", DronePartSide.CENTER, DronePartStation.REAR)));
        addSych(builder, DroneSubsystem.PROPELLER, sychDetachable(DroneBreakablePartTemplates.propeller("propeller", DronePartSide.CENTER, DronePartStation.REAR)));
        addSych(builder, DroneSubsystem.BATTERY, nonDetachable(DroneBreakablePartTemplates.battery("battery")));
        addSych(builder, DroneSubsystem.CAMERA, sychDetachable(DroneBreakablePartTemplates.camera("camera")));
        addSych(builder, DroneSubsystem.ANTENNA, sychDetachable(DroneBreakablePartTemplates.antenna("antenna")));
        addSych(builder, DroneSubsystem.FLIGHT_CONTROLLER, DroneBreakablePartTemplates.flightController("flight_controller"));
        addSych(builder, DroneSubsystem.LANDING_GEAR, sychDetachable(DroneBreakablePartTemplates.landingGear("landing_gear")));
        // This is the only dependency in this profile; no wing or other part is linked.
        builder.dependency("motor", "propeller");
        return builder.build();
    }

    /**
     * The four front wings are fixed lift surfaces detaching at 0.19. The four rear stabilizers
     * are all-moving, also drive CONTROL, and detach at 0.17. The remaining parts use their
     * templates unchanged.
     */
    private static DroneBreakablePartProfile buildLancet() {
        DroneBreakablePartProfile.Builder builder = DroneBreakablePartProfile.builder("lancet")
                .fragility(1.08)
                .part(DroneBreakablePartTemplates.structure("structure"));
        addLancetSurface(builder, "front_wing_upper_left", DronePartSide.LEFT, DronePartStation.FRONT, false);
        addLancetSurface(builder, "front_wing_upper_right", DronePartSide.RIGHT, DronePartStation.FRONT, false);
        addLancetSurface(builder, "front_wing_lower_left", DronePartSide.LEFT, DronePartStation.FRONT, false);
        addLancetSurface(builder, "front_wing_lower_right", DronePartSide.RIGHT, DronePartStation.FRONT, false);
        addLancetSurface(builder, "rear_stabilizer_upper_left", DronePartSide.LEFT, DronePartStation.REAR, true);
        addLancetSurface(builder, "rear_stabilizer_upper_right", DronePartSide.RIGHT, DronePartStation.REAR, true);
        addLancetSurface(builder, "rear_stabilizer_lower_left", DronePartSide.LEFT, DronePartStation.REAR, true);
        addLancetSurface(builder, "rear_stabilizer_lower_right", DronePartSide.RIGHT, DronePartStation.REAR, true);
        builder.part(DroneBreakablePartTemplates.camera("camera"));
        builder.part(DroneBreakablePartTemplates.motor("motor", DronePartSide.CENTER, DronePartStation.REAR));
        builder.part(DroneBreakablePartTemplates.propeller("propeller", DronePartSide.CENTER, DronePartStation.REAR));
        builder.part(DroneBreakablePartTemplates.antenna("antenna"));
        builder.part(DroneBreakablePartTemplates.battery("battery"));
        builder.part(DroneBreakablePartTemplates.flightController("flight_controller"));
        builder.part(DroneBreakablePartTemplates.payloadMount("payload_mount"));
        builder.dependency("motor", "propeller");
        return builder.build();
    }

    /**
     * Uses templates unchanged and declares no dependencies.
     */
    private static DroneBreakablePartProfile buildAlexaSpatium() {
        return DroneBreakablePartProfile.builder("alexa_spatium")
                .fragility(1.02)
                .part(DroneBreakablePartTemplates.structure("structure"))
                .part(DroneBreakablePartTemplates.wing("left_wing", DronePartSide.LEFT))
                .part(DroneBreakablePartTemplates.wing("right_wing", DronePartSide.RIGHT))
                .part(DroneBreakablePartTemplates.tail("tail"))
                .part(DroneBreakablePartTemplates.engine("engine"))
                .part(DroneBreakablePartTemplates.camera("camera"))
                .part(DroneBreakablePartTemplates.flightController("flight_controller"))
                .part(DroneBreakablePartTemplates.payloadMount("payload_mount"))
                .build();
    }

    /**
     * Every surface is a detachable LIFT_SURFACE exposed to kinetic, fragmentation, blast and
     * structural damage. The allMoving flag only adds CONTROL and lowers the threshold from 0.19
     * to 0.17.
     */
    private static void addLancetSurface(
            DroneBreakablePartProfile.Builder builder,
            String id,
            DronePartSide side,
            DronePartStation station,
            boolean allMoving
    ) {
        Set<DronePartEffect> effects = allMoving
                ? EnumSet.of(DronePartEffect.STRUCTURAL_INTEGRITY, DronePartEffect.LIFT, DronePartEffect.CONTROL)
                : EnumSet.of(DronePartEffect.STRUCTURAL_INTEGRITY, DronePartEffect.LIFT);
        builder.part(DroneBreakablePartTemplates.custom(
                id,
                DronePartKind.LIFT_SURFACE,
                side,
                station,
                true,
                allMoving ? 0.17F : 0.19F,
                effects,
                EnumSet.of(
                        DroneDamageTypeV2.KINETIC,
                        DroneDamageTypeV2.FRAGMENTATION,
                        DroneDamageTypeV2.BLAST,
                        DroneDamageTypeV2.STRUCTURAL)
        ));
    }

    /**
     * Adds the part and records its id under the subsystem. Passing the same subsystem again would
     * overwrite the earlier id.
     */
    private static void addSych(
            DroneBreakablePartProfile.Builder builder,
            DroneSubsystem subsystem,
            DroneBreakablePartDefinition definition
    ) {
        builder.part(definition);
        SYCH_IDS.put(subsystem, definition.id());
    }

    /**
     * Forces the part detachable with threshold 0.085, ignoring the template's values; other
     * fields carry over.
     */
    private static DroneBreakablePartDefinition sychDetachable(DroneBreakablePartDefinition base) {
        return new DroneBreakablePartDefinition(
                base.id(), base.kind(), base.side(), base.station(), true, 0.085F,
                base.effects(), base.exposedDamageTypes());
    }

    /**
     * Forces the part non-detachable with threshold 0, whatever the template said.
     */
    private static DroneBreakablePartDefinition nonDetachable(DroneBreakablePartDefinition base) {
        return new DroneBreakablePartDefinition(
                base.id(), base.kind(), base.side(), base.station(), false, 0.0F,
                base.effects(), base.exposedDamageTypes());
    }
}
