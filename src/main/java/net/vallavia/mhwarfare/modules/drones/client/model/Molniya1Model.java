/*
 * Drives the bones of a Molniya1Entity's GeckoLib model each frame from its payload stack and
 * physical damage state. setCustomAnimations shows the warhead matching the payload, hands
 * control-surface posing to DroneModelPoseAdapter, hides detached structure, then spins the single
 * center propeller. Order matters: applyDetachedParts can hide warheads that
 * applyPayloadVisibility showed, and animatePropeller sets the propeller's final visibility after
 * applyDetachedParts has set it.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Payloads;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class Molniya1Model extends GeoModel<Molniya1Entity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/molniya_1.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/molniya_1.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/molniya_1.animation.json");
    private static final float MAX_AILERON_ANGLE = 0.33161256F;
    private static final float MAX_ELEVATOR_ANGLE = 0.31415927F;
    private static final float MAX_RUDDER_ANGLE = 0.27925268F;

    @Override
    public ResourceLocation getModelResource(Molniya1Entity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(Molniya1Entity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(Molniya1Entity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(
            Molniya1Entity entity,
            long instanceId,
            AnimationState<Molniya1Entity> state
    ) {
        super.setCustomAnimations(entity, instanceId, state);
        applyPayloadVisibility(entity);
        animateControlSurfaces(entity);
        applyDetachedParts(entity);
        animatePropeller(entity, state.getPartialTick());
    }

    private void animatePropeller(Molniya1Entity entity, float partialTick) {
        CoreGeoBone propeller = this.getAnimationProcessor().getBone("propeller_center");
        // Exits early when the geometry has no propeller_center bone, leaving its visibility as
        // applyDetachedParts set it.
        if (propeller == null) {
            return;
        }
        // The propeller needs both the middle-left motor and propeller parts attached; the
        // entity's motor spool is passed as is, with rotor key 0 and direction 1.
        boolean present = !detached(entity, DronePhysicalPart.MOTOR_MIDDLE_LEFT)
                && !detached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);
        PropellerVisualRuntime.Sample sample = present
                ? PropellerVisualRuntime.sample(
                entity,
                0,
                entity.getMotorSpool(),
                DronePropellerVisualProfiles.MOLNIYA_1,
                partialTick,
                1
        )
                : null;
        // Hidden when a part is detached or when the sample reports solid blades not visible.
        propeller.setHidden(!present || (sample != null && !sample.solidBladesVisible()));
        // Spins about Z from the sampled phase, reset to 0 when no sample was taken.
        propeller.setRotZ(sample != null ? sample.phaseRadians() : 0.0f);
    }

    /**
     * Molniya1Payloads names the one warhead bone to show; comparing from the string literal means
     * a null result hides all four instead of throwing.
     */
    private void applyPayloadVisibility(Molniya1Entity entity) {
        String visible = Molniya1Payloads.visibleBone(entity.getPayloadStack());
        setVisible("warhead_tm62b", "warhead_tm62b".equals(visible));
        setVisible("warhead_o_832du", "warhead_o_832du".equals(visible));
        setVisible("warhead_3_o_12d", "warhead_3_o_12d".equals(visible));
        setVisible("warhead_3_o_12_radio", "warhead_3_o_12_radio".equals(visible));
    }

    private void animateControlSurfaces(Molniya1Entity entity) {
        // Control-surface rotations are delegated to DroneModelPoseAdapter, which receives this
        // model and the entity.
        DroneModelPoseAdapter.apply(this, entity, 1.0f);
    }

    /**
     * Wings depend on their booms and ailerons follow their wings, so a detached boom hides the
     * wing and aileron on that side too.
     */
    private void applyDetachedParts(Molniya1Entity entity) {
        boolean leftBoom = !detached(entity, DronePhysicalPart.LEFT_BOOM);
        boolean rightBoom = !detached(entity, DronePhysicalPart.RIGHT_BOOM);
        boolean leftWing = leftBoom && !detached(entity, DronePhysicalPart.LEFT_WING);
        boolean rightWing = rightBoom && !detached(entity, DronePhysicalPart.RIGHT_WING);
        setVisible("boom_left", leftBoom);
        setVisible("wing_left", leftWing);
        setVisible("aileron_left", leftWing);
        setVisible("boom_right", rightBoom);
        setVisible("wing_right", rightWing);
        setVisible("aileron_right", rightWing);
        // A single TAIL part governs every tail surface bone below.
        boolean tail = !detached(entity, DronePhysicalPart.TAIL);
        setVisible("tail", tail);
        setVisible("vertical_tail", tail);
        setVisible("horizontal_tail", tail);
        setVisible("rudder", tail);
        setVisible("elevator_left", tail);
        setVisible("elevator_right", tail);
        boolean motor = !detached(entity, DronePhysicalPart.MOTOR_MIDDLE_LEFT);
        setVisible("motor_center", motor);
        // Propeller visibility here is provisional; animatePropeller overwrites it when the bone
        // exists.
        setVisible("propeller_center", motor && !detached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT));
        // The FPV camera hides while detached or while this drone is viewed in FPV.
        setVisible("fpv_camera", !detached(entity, DronePhysicalPart.CAMERA) && !ClientDroneFpvManager.isViewing(entity));
        setVisible("antenna", !detached(entity, DronePhysicalPart.ANTENNA));
        setVisible("battery", !detached(entity, DronePhysicalPart.BATTERY));
        // A detached payload mount hides every warhead, overriding the selection made by
        // applyPayloadVisibility.
        if (detached(entity, DronePhysicalPart.PAYLOAD_MOUNT)) {
            setVisible("warhead_tm62b", false);
            setVisible("warhead_o_832du", false);
            setVisible("warhead_3_o_12d", false);
            setVisible("warhead_3_o_12_radio", false);
        }
    }

    private static boolean detached(Molniya1Entity entity, DronePhysicalPart part) {
        return DronePhysicalDamageSystem.isDetached(entity, part);
    }

    /**
     * Absent bones are ignored, so a name missing from the geometry has no effect.
     */
    private void setVisible(String name, boolean visible) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }

    private void setRotX(String name, float radians) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setRotX(radians);
        }
    }

    private void setRotY(String name, float radians) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setRotY(radians);
        }
    }

    private void setRotZ(String name, float radians) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setRotZ(radians);
        }
    }
}
