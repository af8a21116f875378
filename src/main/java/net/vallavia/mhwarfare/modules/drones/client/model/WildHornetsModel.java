/*
 * Chooses GeckoLib geometry and texture for WildHornetsEntity from its frame stack. On each
 * animation pass it sets bone visibility and propeller motion from installed components and
 * DronePhysicalDamageSystem detachment. Every slot bone is first set from hasComponent alone, then
 * payload and camera variants are chosen. Next, applyDetachedParts and the propeller pass
 * overwrite motor, propeller, battery and antenna bones with detachment-aware values, and
 * DroneModelPoseAdapter adds the auxiliary pose last. Because each step only sets a named bone's
 * hidden flag, the later step wins.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPayloads;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Per-instance frame model. The model and texture follow the frame material, and component bones
 * are toggled individually.
 */
public class WildHornetsModel extends GeoModel<WildHornetsEntity> {
    private static final ResourceLocation ALUMINUM_MODEL = new ResourceLocation(
            "mhwarfare", "geo/wild_hornets_aluminum_frame.geo.json");
    private static final ResourceLocation CARBON_MODEL = new ResourceLocation(
            "mhwarfare", "geo/wild_hornets_carbon_frame.geo.json");
    private static final ResourceLocation ALUMINUM_TEXTURE = new ResourceLocation(
            "mhwarfare", "textures/entity/wild_hornets_aluminum_frame.png");
    private static final ResourceLocation CARBON_TEXTURE = new ResourceLocation(
            "mhwarfare", "textures/entity/wild_hornets_carbon_frame.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "mhwarfare", "animations/wild_hornets.animation.json");

    @Override
    public ResourceLocation getModelResource(WildHornetsEntity animatable) {
        // This and getTextureResource both go through getMaterial, so geometry and texture always
        // come from the same material. Any material other than CARBON, including the ALUMINUM
        // fallback, uses the aluminum files.
        return getMaterial(animatable) == WildHornetsFrameMaterial.CARBON ? CARBON_MODEL : ALUMINUM_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(WildHornetsEntity animatable) {
        return getMaterial(animatable) == WildHornetsFrameMaterial.CARBON ? CARBON_TEXTURE : ALUMINUM_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(WildHornetsEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(WildHornetsEntity animatable, long instanceId,
                                    AnimationState<WildHornetsEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // This pass ignores detachment; applyDetachedParts and animatePropellers overwrite the
        // detachable slots afterwards, so they must stay after this loop.
        for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
            setBoneVisible(slot.boneName(), animatable.hasComponent(slot));
        }
        applyPayloadVariant(animatable);
        applyCameraVariant(animatable);
        applyDetachedParts(animatable);
        animatePropellers(animatable, animationState.getPartialTick());
        applyProceduralDamage(animatable, animationState.getPartialTick());
    }

    /**
     * Rotor keys 0 to 3 identify the four rotors to PropellerVisualRuntime, and each rotor takes
     * its spool value from its own motor getter. Diagonal pairs share a spin direction: front-left
     * and rear-right use 1, front-right and rear-left use -1.
     */
    private void animatePropellers(WildHornetsEntity entity, float partialTick) {
        rotatePropeller(entity, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT,
                DronePhysicalPart.PROPELLER_FRONT_LEFT, 0, entity.getMotorFrontLeft(), 1,
                partialTick);
        rotatePropeller(entity, WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT,
                DronePhysicalPart.PROPELLER_FRONT_RIGHT, 1, entity.getMotorFrontRight(), -1,
                partialTick);
        rotatePropeller(entity, WildHornetsComponentSlot.PROPELLER_REAR_LEFT,
                DronePhysicalPart.PROPELLER_REAR_LEFT, 2, entity.getMotorRearLeft(), -1,
                partialTick);
        rotatePropeller(entity, WildHornetsComponentSlot.PROPELLER_REAR_RIGHT,
                DronePhysicalPart.PROPELLER_REAR_RIGHT, 3, entity.getMotorRearRight(), 1,
                partialTick);
    }

    /**
     * A propeller counts as present only when its slot is filled and its DronePhysicalPart is not
     * detached, and only then is a sample taken. The bone is hidden when absent or when the sample
     * reports no solid blades. It turns about Y by the sample phase, or sits at 0 when absent.
     */
    private void rotatePropeller(WildHornetsEntity entity, WildHornetsComponentSlot slot,
                                 DronePhysicalPart part, int rotorKey, float spool,
                                 int direction, float partialTick) {
        CoreGeoBone bone = getAnimationProcessor().getBone(slot.boneName());
        if (bone == null) {
            return;
        }
        boolean present = entity.hasComponent(slot) && !DronePhysicalDamageSystem.isDetached(entity, part);
        PropellerVisualRuntime.Sample sample = present ? PropellerVisualRuntime.sample(
                entity,
                rotorKey,
                spool,
                DronePropellerVisualProfiles.WILD_HORNETS,
                partialTick,
                direction) : null;
        // This parses as !present || (sample != null && !sample.solidBladesVisible()).
        bone.setHidden(!present || sample != null && !sample.solidBladesVisible());
        bone.setRotY(sample != null ? sample.phaseRadians() : 0.0F);
    }

    /**
     * At most one of the four warhead bones is shown: the one whose name equals what
     * WildHornetsPayloads reports for the warhead slot's stack. A detached payload mount clears
     * the choice, and a null or unmatched name hides all four, since "literal".equals(null) is
     * false.
     */
    private void applyPayloadVariant(WildHornetsEntity entity) {
        ItemStack payload = WildHornetsData.getComponent(entity.getFrameStack(), WildHornetsComponentSlot.WARHEAD);
        String visibleBone = WildHornetsPayloads.visibleBone(payload);
        if (DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.PAYLOAD_MOUNT)) {
            visibleBone = null;
        }
        setBoneVisible("warhead_legacy", "warhead_legacy".equals(visibleBone));
        setBoneVisible("warhead_o_832du", "warhead_o_832du".equals(visibleBone));
        setBoneVisible("warhead_3_o_12d", "warhead_3_o_12d".equals(visibleBone));
        setBoneVisible("warhead_3_o_12_radio", "warhead_3_o_12_radio".equals(visibleBone));
    }

    private void applyCameraVariant(WildHornetsEntity entity) {
        // A detached camera part forces NONE, which matches none of the four variant bones, so all
        // of them hide.
        WildHornetsCameraModule module = WildHornetsLoadout.visualCameraModule(entity.getFrameStack());
        if (DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.CAMERA)) {
            module = WildHornetsCameraModule.NONE;
        }
        setBoneVisible("camera_day", module == WildHornetsCameraModule.DAY);
        setBoneVisible("camera_night_vision", module == WildHornetsCameraModule.NIGHT_VISION);
        setBoneVisible("camera_thermal", module == WildHornetsCameraModule.THERMAL);
        setBoneVisible("camera_multisensor", module == WildHornetsCameraModule.MULTISENSOR);
        // The shared camera bone follows only the local view state and is hidden while this client
        // views through the drone, whatever module is fitted.
        setBoneVisible("camera", !ClientDroneFpvManager.isViewing(entity));
    }

    /**
     * Re-applies visibility for slots that have a matching physical part, replacing the
     * hasComponent-only values from the slot loop. The propeller bones are set once more by
     * animatePropellers right after.
     */
    private void applyDetachedParts(WildHornetsEntity entity) {
        setDamageAwareComponent(entity, WildHornetsComponentSlot.MOTOR_FRONT_LEFT,
                DronePhysicalPart.MOTOR_FRONT_LEFT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT,
                DronePhysicalPart.MOTOR_FRONT_RIGHT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.MOTOR_REAR_LEFT,
                DronePhysicalPart.MOTOR_REAR_LEFT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.MOTOR_REAR_RIGHT,
                DronePhysicalPart.MOTOR_REAR_RIGHT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT,
                DronePhysicalPart.PROPELLER_FRONT_LEFT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT,
                DronePhysicalPart.PROPELLER_FRONT_RIGHT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.PROPELLER_REAR_LEFT,
                DronePhysicalPart.PROPELLER_REAR_LEFT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.PROPELLER_REAR_RIGHT,
                DronePhysicalPart.PROPELLER_REAR_RIGHT);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.BATTERY, DronePhysicalPart.BATTERY);
        setDamageAwareComponent(entity, WildHornetsComponentSlot.ANTENNA, DronePhysicalPart.ANTENNA);
    }

    /**
     * The bone is shown only when the slot is filled and the paired part is not detached.
     */
    private void setDamageAwareComponent(WildHornetsEntity entity, WildHornetsComponentSlot slot,
                                         DronePhysicalPart part) {
        setBoneVisible(slot.boneName(), entity.hasComponent(slot)
                && !DronePhysicalDamageSystem.isDetached(entity, part));
    }

    /**
     * The auxiliary pose is applied only when the geometry has a bone named root; the root bone
     * itself is not changed here.
     */
    private void applyProceduralDamage(WildHornetsEntity entity, float partialTick) {
        CoreGeoBone root = getAnimationProcessor().getBone("root");
        if (root == null) {
            return;
        }
        DroneModelPoseAdapter.applyAuxiliary(this, entity, partialTick);
    }

    private WildHornetsFrameMaterial getMaterial(WildHornetsEntity entity) {
        // Falls back to ALUMINUM when the item from m_41720_ on the frame stack is not a
        // WildHornetsFrameItem.
        return entity.getFrameStack().m_41720_() instanceof WildHornetsFrameItem frame
                ? frame.getMaterial()
                : WildHornetsFrameMaterial.ALUMINUM;
    }

    /**
     * A name absent from the chosen frame geometry is skipped without error.
     */
    private void setBoneVisible(String name, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }
}
