/*
 * Draws a translucent textured square over each spinning propeller of the supported drone
 * entities, so a fast rotor shows as a blurred disc. render picks one branch by the entity's
 * concrete type, checks that each rotor's motor and propeller are fitted and attached, and passes
 * a spool value, spin direction, offset and radius to disc. disc asks PropellerVisualRuntime for a
 * sample keyed by entity and rotor key, skips near-invisible samples, then moves and turns the
 * pose stack and writes two opposite-facing quads through emitDiscSquare, emitQuad and vertex.
 * Offsets and radii are given in model units and divided by 16 to get blocks.
 */
package net.vallavia.mhwarfare.modules.drones.client.propeller;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberMountGeometry;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds only static methods; the private constructor means it is never instantiated.
 */
public final class PropellerMotionBlurRenderer {
    /**
     * Divisor from model units to blocks, e.g. an offset of 11.8 becomes 0.7375 blocks and a
     * radius of 4.45 becomes 0.278125 blocks.
     */
    private static final float MODEL_UNITS_PER_BLOCK = 16.0F;
    /**
     * Distance in blocks of each face from the disc plane: the front quad sits at +0.0022 and the
     * back quad at -0.0022 along the disc normal.
     */
    private static final float PLANE_EPSILON = 0.0022F;
    /**
     * One texture is shared by every disc, so all rotors of all drones use the same render type.
     */
    private static final ResourceLocation BLUR_TEXTURE = new ResourceLocation("mhwarfare",
            "textures/misc/propeller_motion_blur.png");

    private PropellerMotionBlurRenderer() {
    }

    /**
     * Called once per entity render; a null entity, pose stack or buffer source draws nothing. The
     * first matching instanceof branch draws its rotors and returns, so an entity gets one branch
     * only, and an entity of no listed type draws nothing. packedLight and partialTick pass
     * unchanged to every disc.
     */
    public static void render(
            Entity entity,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float partialTick
    ) {
        if (entity == null || poseStack == null || bufferSource == null) {
            return;
        }
        // Single rotor with key 0, hidden when the PROPELLER component is missing or damage flag 4
        // is set; it spins with direction -1 in the plane facing Z, radius 4.45 model units.
        if (entity instanceof Sych1Entity sych) {
            if (!sych.hasComponent(DroneComponentType.PROPELLER) || sych.hasDamageFlag(4)) {
                return;
            }
            float alignX = 0.0F;
            float alignY = 4.5F;
            float alignZ = 11.8F;
            disc(poseStack, bufferSource, packedLight, sych, 0, sych.getEngineSpoolVisual(), DronePropellerVisualProfiles.SYCH_1,
                    -1, partialTick, alignX, alignY, alignZ, 4.45F, RotationAxis.Z);
            return;
        }
        // Unlike Sych-1, presence is judged by the physical damage system: both ENGINE and
        // PROPELLER_MIDDLE_LEFT must be attached. The engine spool feeds the sample, and the large
        // Z offset of 34.9 puts the disc 2.18125 blocks along Z.
        if (entity instanceof Geran2Entity geran) {
            if (!physicalPropellerPresent(geran, DronePhysicalPart.ENGINE, DronePhysicalPart.PROPELLER_MIDDLE_LEFT)) {
                return;
            }
            float alignX = 0.0F;
            float alignY = 4.7F;
            float alignZ = 34.9F;
            disc(poseStack, bufferSource, packedLight, geran, 0, geran.getEngineSpool(), DronePropellerVisualProfiles.GERAN_2,
                    -1, partialTick, alignX, alignY, alignZ, 12.05F, RotationAxis.Z);
            return;
        }
        // Same ENGINE and PROPELLER_MIDDLE_LEFT check as Geran-2, with its own offset and a 9.25
        // radius.
        if (entity instanceof FP1Entity fp1) {
            if (!physicalPropellerPresent(fp1, DronePhysicalPart.ENGINE, DronePhysicalPart.PROPELLER_MIDDLE_LEFT)) {
                return;
            }
            float alignX = 0.0F;
            float alignY = 5.5F;
            float alignZ = 10.9F;
            disc(poseStack, bufferSource, packedLight, fp1, 0, fp1.getEngineSpool(), DronePropellerVisualProfiles.FP_1,
                    -1, partialTick, alignX, alignY, alignZ, 9.25F, RotationAxis.Z);
            return;
        }
        // Single-rotor drones driven by a motor spool; the check uses MOTOR_MIDDLE_LEFT instead of
        // ENGINE, and the spin direction is +1.
        if (entity instanceof HornetEntity hornet) {
            if (!physicalPropellerPresent(hornet, DronePhysicalPart.MOTOR_MIDDLE_LEFT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT)) {
                return;
            }
            float alignX = 0.0F;
            float alignY = 1.0F;
            float alignZ = 15.6F;
            disc(poseStack, bufferSource, packedLight, hornet, 0, hornet.getMotorSpool(), DronePropellerVisualProfiles.HORNET,
                    1, partialTick, alignX, alignY, alignZ, 2.75F, RotationAxis.Z);
            return;
        }
        // Presence here is tested by part name strings rather than DronePhysicalPart values;
        // either detached part hides the disc.
        if (entity instanceof LancetEntity lancet) {
            if (lancet.isLancetPartDetached("motor") || lancet.isLancetPartDetached("propeller")) {
                return;
            }
            float alignX = 0.0F;
            float alignY = 1.4F;
            float alignZ = 14.4F;
            disc(poseStack, bufferSource, packedLight, lancet, 0, lancet.getMotorSpool(), DronePropellerVisualProfiles.LANCET,
                    1, partialTick, alignX, alignY, alignZ, 3.52F, RotationAxis.Z);
            return;
        }
        // The negative Z offset puts this disc at -1.0375 blocks, on the other side of the origin
        // from the other single-rotor drones.
        if (entity instanceof Molniya1Entity molniya) {
            if (!physicalPropellerPresent(molniya, DronePhysicalPart.MOTOR_MIDDLE_LEFT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT)) {
                return;
            }
            float alignX = 0.0F;
            float alignY = 2.1F;
            float alignZ = -16.6F;
            disc(poseStack, bufferSource, packedLight, molniya, 0, molniya.getMotorSpool(), DronePropellerVisualProfiles.MOLNIYA_1,
                    1, partialTick, alignX, alignY, alignZ, 4.88F, RotationAxis.Z);
            return;
        }
        // Four rotors with keys 0 to 3; the diagonal pairs share a direction (front-left and
        // rear-right +1, front-right and rear-left -1). Each call hides only its own rotor, so the
        // others still draw when one is lost.
        if (entity instanceof MavicEntity mavic) {
            mavicDisc(poseStack, bufferSource, packedLight, mavic, 0, MavicComponentSlot.MOTOR_FRONT_LEFT,
                    MavicComponentSlot.PROPELLER_FRONT_LEFT, DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT,
                    DronePhysicalPart.PROPELLER_FRONT_LEFT, 1, partialTick, 10.2F, 4.8F, -5.7F);
            mavicDisc(poseStack, bufferSource, packedLight, mavic, 1, MavicComponentSlot.MOTOR_FRONT_RIGHT,
                    MavicComponentSlot.PROPELLER_FRONT_RIGHT, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT,
                    DronePhysicalPart.PROPELLER_FRONT_RIGHT, -1, partialTick, -8.868F, 4.8F, -5.52F);
            mavicDisc(poseStack, bufferSource, packedLight, mavic, 2, MavicComponentSlot.MOTOR_REAR_LEFT,
                    MavicComponentSlot.PROPELLER_REAR_LEFT, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT,
                    DronePhysicalPart.PROPELLER_REAR_LEFT, -1, partialTick, 8.505F, 3.6F, 9.655F);
            mavicDisc(poseStack, bufferSource, packedLight, mavic, 3, MavicComponentSlot.MOTOR_REAR_RIGHT,
                    MavicComponentSlot.PROPELLER_REAR_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT,
                    DronePhysicalPart.PROPELLER_REAR_RIGHT, 1, partialTick, -7.957F, 3.6F, 9.592F);
            return;
        }
        // Same diagonal direction pattern as Mavic. Each rotor passes a distinct power of two as
        // motorBit (1, 2, 4, 8) and its own spool from the entity's per-motor getter.
        if (entity instanceof P1SunEntity p1) {
            p1Disc(poseStack, bufferSource, packedLight, p1, 0, 1, DronePhysicalPart.MOTOR_FRONT_LEFT,
                    DronePhysicalPart.PROPELLER_FRONT_LEFT, p1.getMotorFrontLeft(), 1, partialTick, 3.7F, 5.0F, 4.4F);
            p1Disc(poseStack, bufferSource, packedLight, p1, 1, 2, DronePhysicalPart.MOTOR_FRONT_RIGHT,
                    DronePhysicalPart.PROPELLER_FRONT_RIGHT, p1.getMotorFrontRight(), -1, partialTick, -3.7F, 5.0F, 4.4F);
            p1Disc(poseStack, bufferSource, packedLight, p1, 2, 4, DronePhysicalPart.MOTOR_REAR_LEFT,
                    DronePhysicalPart.PROPELLER_REAR_LEFT, p1.getMotorRearLeft(), -1, partialTick, 3.7F, -2.4F, 4.4F);
            p1Disc(poseStack, bufferSource, packedLight, p1, 3, 8, DronePhysicalPart.MOTOR_REAR_RIGHT,
                    DronePhysicalPart.PROPELLER_REAR_RIGHT, p1.getMotorRearRight(), 1, partialTick, -3.7F, -2.35F, 4.4F);
            return;
        }
        // Six rotors with keys 0 to 5 in the order front-left, middle-left, rear-left,
        // front-right, middle-right, rear-right; the direction alternates +1 and -1 with the key.
        // The key also selects the rotor condition, spool and lift authority read in babaDisc.
        if (entity instanceof BabaYagaEntity baba) {
            babaDisc(poseStack, bufferSource, packedLight, baba, 0, BabaYagaComponentSlot.MOTOR_FRONT_LEFT,
                    BabaYagaComponentSlot.PROPELLER_FRONT_LEFT, DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT,
                    DronePhysicalPart.PROPELLER_FRONT_LEFT, 1, partialTick, 15.5F, 9.5F, -7.189F);
            babaDisc(poseStack, bufferSource, packedLight, baba, 1, BabaYagaComponentSlot.MOTOR_MIDDLE_LEFT,
                    BabaYagaComponentSlot.PROPELLER_MIDDLE_LEFT, DronePhysicalPart.ARM_MIDDLE_LEFT, DronePhysicalPart.MOTOR_MIDDLE_LEFT,
                    DronePhysicalPart.PROPELLER_MIDDLE_LEFT, -1, partialTick, 0.0F, 9.5F, -16.0F);
            babaDisc(poseStack, bufferSource, packedLight, baba, 2, BabaYagaComponentSlot.MOTOR_REAR_LEFT,
                    BabaYagaComponentSlot.PROPELLER_REAR_LEFT, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT,
                    DronePhysicalPart.PROPELLER_REAR_LEFT, 1, partialTick, 15.518F, 9.5F, 7.142F);
            babaDisc(poseStack, bufferSource, packedLight, baba, 3, BabaYagaComponentSlot.MOTOR_FRONT_RIGHT,
                    BabaYagaComponentSlot.PROPELLER_FRONT_RIGHT, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT,
                    DronePhysicalPart.PROPELLER_FRONT_RIGHT, -1, partialTick, -15.75F, 9.5F, -7.189F);
            babaDisc(poseStack, bufferSource, packedLight, baba, 4, BabaYagaComponentSlot.MOTOR_MIDDLE_RIGHT,
                    BabaYagaComponentSlot.PROPELLER_MIDDLE_RIGHT, DronePhysicalPart.ARM_MIDDLE_RIGHT, DronePhysicalPart.MOTOR_MIDDLE_RIGHT,
                    DronePhysicalPart.PROPELLER_MIDDLE_RIGHT, 1, partialTick, -0.0F, 9.5F, 15.85F);
            babaDisc(poseStack, bufferSource, packedLight, baba, 5, BabaYagaComponentSlot.MOTOR_REAR_RIGHT,
                    BabaYagaComponentSlot.PROPELLER_REAR_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT,
                    DronePhysicalPart.PROPELLER_REAR_RIGHT, -1, partialTick, -15.681F, 9.5F, 7.235F);
            return;
        }
        // Wild Hornets is the last type handled; any other entity ends here without drawing.
        if (!(entity instanceof WildHornetsEntity wild)) {
            return;
        }
        // The rear-right rotor height depends on frame material: 3.2 model units (0.2 blocks) for
        // carbon, 3.1 (0.19375 blocks) for any other material.
        float rearRightY = WildHornetsLoadout.frameMaterial(wild.getFrameStack()) == WildHornetsFrameMaterial.CARBON ? 3.2F : 3.1F;
        // Four rotors with keys 0 to 3 and the same diagonal direction pattern as Mavic; each
        // spool comes from the matching per-motor getter.
        wildDisc(poseStack, bufferSource, packedLight, wild, 0, WildHornetsComponentSlot.MOTOR_FRONT_LEFT,
                WildHornetsComponentSlot.PROPELLER_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.PROPELLER_FRONT_LEFT, wild.getMotorFrontLeft(),
                1, partialTick, 6.65F, 3.1F, -4.6F);
        wildDisc(poseStack, bufferSource, packedLight, wild, 1, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT,
                WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.PROPELLER_FRONT_RIGHT, wild.getMotorFrontRight(),
                -1, partialTick, -6.8F, 3.1F, -4.55F);
        wildDisc(poseStack, bufferSource, packedLight, wild, 2, WildHornetsComponentSlot.MOTOR_REAR_LEFT,
                WildHornetsComponentSlot.PROPELLER_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT, wild.getMotorRearLeft(), -1,
                partialTick, 7.1F, 3.1F, 6.2F);
        wildDisc(poseStack, bufferSource, packedLight, wild, 3, WildHornetsComponentSlot.MOTOR_REAR_RIGHT,
                WildHornetsComponentSlot.PROPELLER_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT, wild.getMotorRearRight(),
                1, partialTick, -6.65F, rearRightY, 6.2F);
    }

    /**
     * True only when neither part is detached; losing either one hides the disc.
     */
    private static boolean physicalPropellerPresent(Entity entity, DronePhysicalPart motor, DronePhysicalPart propeller) {
        return !DronePhysicalDamageSystem.isDetached(entity, motor) && !DronePhysicalDamageSystem.isDetached(entity, propeller);
    }

    /**
     * Draws one Mavic rotor only when both component slots are present in the frame stack and the
     * arm, motor and propeller parts are all attached.
     */
    private static void mavicDisc(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, MavicEntity mavic,
            int rotorKey, MavicComponentSlot motor, MavicComponentSlot propeller, DronePhysicalPart arm, DronePhysicalPart motorPart,
            DronePhysicalPart propellerPart, int direction, float partialTick, float x, float y, float z) {
        if (!MavicData.hasComponent(mavic.getFrameStack(), motor) || !MavicData.hasComponent(mavic.getFrameStack(), propeller)
                || DronePhysicalDamageSystem.isDetached(mavic, arm)
                || DronePhysicalDamageSystem.isDetached(mavic, motorPart)
                || DronePhysicalDamageSystem.isDetached(mavic, propellerPart)) {
            return;
        }
        // The shared motor spool is scaled by the damage system's authority for this arm, motor
        // and propeller, so a weakened rotor spins slower visually, e.g. spool 0.8 with authority
        // 0.5 gives 0.4; the double product is narrowed to float.
        float spool = (float) (mavic.getMotorSpool() * DronePhysicalDamageSystem.rotorAuthority(mavic, arm, motorPart, propellerPart));
        // Mavic discs lie in the plane facing Y with a 2.48 model-unit radius.
        disc(poseStack, bufferSource, packedLight, mavic, rotorKey, spool, DronePropellerVisualProfiles.MAVIC,
                direction, partialTick, x, y, z, 2.48F, RotationAxis.Y);
    }

    /**
     * Draws one P1-Sun rotor unless the motor reports failure for motorBit or either part is
     * detached; the spool is whatever the caller read for this motor.
     */
    private static void p1Disc(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, P1SunEntity p1,
            int rotorKey, int motorBit, DronePhysicalPart motorPart, DronePhysicalPart propellerPart, float spool,
            int direction, float partialTick, float x, float y, float z) {
        if (p1.isMotorFailed(motorBit) || DronePhysicalDamageSystem.isDetached(p1, motorPart)
                || DronePhysicalDamageSystem.isDetached(p1, propellerPart)) {
            return;
        }
        disc(poseStack, bufferSource, packedLight, p1, rotorKey, spool, DronePropellerVisualProfiles.P1_SUN,
                direction, partialTick, x, y, z, 1.73F, RotationAxis.Z);
    }

    private static void babaDisc(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, BabaYagaEntity baba,
            int rotorKey, BabaYagaComponentSlot motor, BabaYagaComponentSlot propeller, DronePhysicalPart arm, DronePhysicalPart motorPart,
            DronePhysicalPart propellerPart, int direction, float partialTick, float x, float y, float z) {
        // Beyond fitted components and attached parts, a rotor is hidden when its condition is at
        // or below 0.035 or its lift station authority is at or below 0.001, even though it is
        // still attached.
        if (!BabaYagaData.hasComponent(baba.getFrameStack(), motor) || !BabaYagaData.hasComponent(baba.getFrameStack(), propeller)
                || baba.getRotorCondition(rotorKey) <= 0.035F
                || DronePhysicalDamageSystem.isDetached(baba, arm)
                || DronePhysicalDamageSystem.isDetached(baba, motorPart)
                || DronePhysicalDamageSystem.isDetached(baba, propellerPart)
                || BabaYagaDamageSystem.liftStationAuthority(baba, rotorKey) <= 0.001D) {
            return;
        }
        // The per-rotor spool is used as is, without the authority scaling applied to Mavic.
        disc(poseStack, bufferSource, packedLight, baba, rotorKey, baba.getRotorSpool(rotorKey), DronePropellerVisualProfiles.BABA_YAGA,
                direction, partialTick, x, y, z, 5.18F, RotationAxis.Y);
    }

    /**
     * Draws one Wild Hornets rotor when both component slots are fitted and both physical parts
     * are attached, using the caller's offsets unless the drone is a Khizhak-13.
     */
    private static void wildDisc(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            WildHornetsEntity drone, int rotorKey, WildHornetsComponentSlot motor, WildHornetsComponentSlot propeller,
            DronePhysicalPart motorPart, DronePhysicalPart propellerPart, float spool, int direction, float partialTick,
            float x, float y, float z) {
        if (!drone.hasComponent(motor) || !drone.hasComponent(propeller)
                || DronePhysicalDamageSystem.isDetached(drone, motorPart)
                || DronePhysicalDamageSystem.isDetached(drone, propellerPart)) {
            return;
        }
        // Khizhak-13 takes its rotor centers from the fiber mount geometry.
        if (drone instanceof Khizhak13Entity) {
            Vec3 rotor = FiberMountGeometry.rotor(rotorKey);
            // The three components replace x, y and z in that order, so the caller's offsets,
            // including the material-dependent rear-right height, have no effect for this type.
            x = (float) rotor.f_82479_;
            y = (float) rotor.f_82480_;
            z = (float) rotor.f_82481_;
        }
        disc(poseStack, bufferSource, packedLight, drone, rotorKey, spool,
                DronePropellerVisualProfiles.WILD_HORNETS, direction, partialTick, x, y, z, 3.55F, RotationAxis.Y);
    }

    /**
     * Common path for every rotor: samples the visual state, then draws the disc at the given
     * offset, radius and plane.
     */
    private static void disc(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            Entity entity,
            int rotorKey,
            float authoritativeSpool,
            PropellerVisualProfile profile,
            int rotationDirection,
            float partialTick,
            float alignX,
            float alignY,
            float alignZ,
            float radiusModelUnits,
            RotationAxis axis
    ) {
        // The sample is keyed by entity and rotor key, so each rotor gets its own result; it
        // supplies the blur alpha and the phase angle used below.
        PropellerVisualRuntime.Sample visualSample = PropellerVisualRuntime.sample(
                entity,
                rotorKey,
                authoritativeSpool,
                profile,
                partialTick,
                rotationDirection
        );
        // Returns before any pose change when the blur is near invisible or the radius is not
        // positive, so the pose stack is left as the caller gave it.
        if (visualSample.blurAlpha() <= 0.01F || radiusModelUnits <= 0.0F) {
            return;
        }
        // Scales alpha to 0 to 255 and caps it at 235 so the disc never becomes fully opaque, e.g.
        // 0.5 gives round(127.5) = 128 and 1.0 gives 255, capped to 235.
        int blurAlpha = Math.max(0, Math.min(235, Math.round(visualSample.blurAlpha() * 255.0F)));
        float radius = radiusModelUnits / MODEL_UNITS_PER_BLOCK;
        poseStack.m_85836_();
        // Moves the origin to the rotor center in blocks, e.g. Geran-2's (0, 4.7, 34.9) becomes
        // (0, 0.29375, 2.18125).
        poseStack.m_252880_(alignX / MODEL_UNITS_PER_BLOCK, alignY / MODEL_UNITS_PER_BLOCK, alignZ / MODEL_UNITS_PER_BLOCK);
        // Turn the blur texture slowly with the rotor phase.
        float drift = visualSample.phaseRadians() * 0.12F;
        // Drift is 12% of the rotor phase, e.g. a phase of π gives about 0.377 radians. The
        // rotation is about the same axis the disc faces, so the square turns within its own
        // plane; any value other than Y or Z takes the last branch.
        if (axis == RotationAxis.Y) {
            poseStack.m_252781_(Axis.f_252436_.m_252961_(drift));
        } else if (axis == RotationAxis.Z) {
            poseStack.m_252781_(Axis.f_252403_.m_252961_(drift));
        } else {
            poseStack.m_252781_(Axis.f_252529_.m_252961_(drift));
        }
        // Both quads of the disc go into one vertex consumer from the render type built from the
        // blur texture.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(BLUR_TEXTURE));
        emitDiscSquare(poseStack, consumer, packedLight, radius, axis, blurAlpha);
        poseStack.m_85849_();
    }

    /**
     * Writes two squares of side 2 × radius centered on the current origin in the plane facing the
     * axis, one offset by +e and one by -e, each with its normal pointing away from the plane. The
     * back square lists its corners in reverse order so it faces the other side.
     */
    private static void emitDiscSquare(PoseStack poseStack, VertexConsumer consumer, int packedLight, float radius, RotationAxis axis, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        float e = PLANE_EPSILON;
        // For Y, e.g. with radius 0.155 (Mavic's 2.48 / 16), the corners are at ±0.155 in X and Z,
        // the top face at height 0.0022 with normal +Y and the bottom at -0.0022 with normal -Y.
        if (axis == RotationAxis.Y) {
            emitQuad(consumer, matrix, normal, packedLight, alpha,
                    -radius, e, -radius, radius, e, -radius, radius, e, radius, -radius, e, radius, 0.0F, 1.0F, 0.0F);
            emitQuad(consumer, matrix, normal, packedLight, alpha,
                    -radius, -e, radius, radius, -e, radius, radius, -e, -radius, -radius, -e, -radius, 0.0F, -1.0F, 0.0F);
        } else if (axis == RotationAxis.Z) {
            // For Z the square spans X and Y and the faces sit at ±e along Z with normals ±Z.
            emitQuad(consumer, matrix, normal, packedLight, alpha,
                    -radius, -radius, e, radius, -radius, e, radius, radius, e, -radius, radius, e, 0.0F, 0.0F, 1.0F);
            emitQuad(consumer, matrix, normal, packedLight, alpha,
                    -radius, radius, -e, radius, radius, -e, radius, -radius, -e, -radius, -radius, -e, 0.0F, 0.0F, -1.0F);
        } else {
            // For X the square spans Y and Z and the faces sit at ±e along X with normals ±X.
            emitQuad(consumer, matrix, normal, packedLight, alpha,
                    e, -radius, radius, e, -radius, -radius, e, radius, -radius, e, radius, radius, 1.0F, 0.0F, 0.0F);
            emitQuad(consumer, matrix, normal, packedLight, alpha,
                    -e, -radius, -radius, -e, -radius, radius, -e, radius, radius, -e, radius, -radius, -1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Emits the four corners in the given order with texture coordinates (0,1), (1,1), (1,0),
     * (0,0), so the whole texture covers the square once; all four vertices share one normal.
     */
    private static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int packedLight, int alpha,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float nx, float ny, float nz) {
        vertex(consumer, matrix, normal, packedLight, alpha, x0, y0, z0, 0.0F, 1.0F, nx, ny, nz);
        vertex(consumer, matrix, normal, packedLight, alpha, x1, y1, z1, 1.0F, 1.0F, nx, ny, nz);
        vertex(consumer, matrix, normal, packedLight, alpha, x2, y2, z2, 1.0F, 0.0F, nx, ny, nz);
        vertex(consumer, matrix, normal, packedLight, alpha, x3, y3, z3, 0.0F, 0.0F, nx, ny, nz);
    }

    /**
     * Writes one vertex with position transformed by the pose matrix, a fixed light gray-blue tint
     * of 222, 226, 230 with the given alpha, the texture coordinate, the fixed
     * OverlayTexture.f_118083_ value, the caller's light, and the normal transformed by the normal
     * matrix. The calls are chained in this order and the last one ends the vertex.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int packedLight, int alpha,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(222, 226, 230, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Selects both the plane of the disc square and the axis of its drift rotation; the disc faces
     * the named axis.
     */
    private enum RotationAxis {
        X,
        Y,
        Z
    }
}
