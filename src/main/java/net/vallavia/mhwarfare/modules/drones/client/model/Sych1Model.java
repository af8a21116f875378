/*
 * Supplies fixed GeckoLib geometry, texture and animation resources for Sych1Entity, and on each
 * animation pass it adjusts bones by name through the animation processor. Bone visibility comes
 * from installed components and damage flags. The propeller bone's visibility and Z rotation are
 * then overwritten from a PropellerVisualRuntime sample. Finally, DroneModelPoseAdapter poses the
 * elevons and the auxiliary parts. A bone name the geometry lacks is skipped without error.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class Sych1Model extends GeoModel<Sych1Entity> {

    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/sych_1.geo.json");

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/sych_1.png");
    private static final ResourceLocation ANIMATIONS =
            new ResourceLocation("mhwarfare", "animations/sych_1.animation.json");

    private static final float MAX_PITCH_ELEVON_ANGLE = (float) (Math.PI / 10.0D);
    private static final float MAX_ROLL_ELEVON_ANGLE = (float) (14.0D * Math.PI / 180.0D);

    @Override
    public ResourceLocation getModelResource(Sych1Entity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(Sych1Entity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(Sych1Entity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(Sych1Entity animatable, long instanceId, AnimationState<Sych1Entity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        float partialTick = animationState.getPartialTick();

        applyComponentVisibility(animatable);

        // This runs after applyComponentVisibility, so its hidden decision for the "propeller"
        // bone replaces the one set there. For example, an installed, undamaged propeller whose
        // sample reports no solid blades ends up hidden.
        animatePropeller(animatable, partialTick);
        animateElevons(animatable, partialTick);
        // The auxiliary pose comes last, after the elevon pose, and uses the same interpolated
        // partial tick.
        DroneModelPoseAdapter.applyAuxiliary(this, animatable, partialTick);
    }

    /**
     * Wings and landing gear depend only on damage flags (1 left wing, 2 right wing, 64 gear).
     * Battery and flight controller depend only on installed components, and relay bones depend
     * only on hasRelayModule. Camera (flag 32), rear motor (8), propeller (4) and antenna (16)
     * need both the component and a clear flag.
     */
    private void applyComponentVisibility(Sych1Entity animatable) {
        boolean leftWingPresent = !animatable.hasDamageFlag(1);
        boolean rightWingPresent = !animatable.hasDamageFlag(2);
        boolean gearPresent = !animatable.hasDamageFlag(64);

        // Each elevon shares its wing's flag, so losing a wing also hides the elevon on that side.
        setBoneVisible("wing_left", leftWingPresent);
        setBoneVisible("elevon_left", leftWingPresent);
        setBoneVisible("wing_right", rightWingPresent);
        setBoneVisible("elevon_right", rightWingPresent);

        boolean batteryPresent = animatable.hasComponent(DroneComponentType.BATTERY);
        // Both spellings receive the same value; whichever name the geometry lacks is skipped by
        // the null check in setBoneVisible.
        setBoneVisible("batery", batteryPresent);
        setBoneVisible("battery", batteryPresent);
        boolean cameraInstalled = animatable.hasComponent(DroneComponentType.CAMERA)
                && !animatable.hasDamageFlag(32);
        // Hide the camera while the local client is viewing through it.
        setBoneVisible("camera", cameraInstalled && !ClientDroneFpvManager.isViewing(animatable));

        setBoneVisible("rear_motor", animatable.hasComponent(DroneComponentType.MOTOR)
                && !animatable.hasDamageFlag(8));
        setBoneVisible("propeller", animatable.hasComponent(DroneComponentType.PROPELLER)
                && !animatable.hasDamageFlag(4));

        setBoneVisible("antenna", animatable.hasComponent(DroneComponentType.ANTENNA)
                && !animatable.hasDamageFlag(16));
        setBoneVisible("flight_controller", animatable.hasComponent(DroneComponentType.FLIGHT_CONTROLLER));

        boolean relayInstalled = animatable.hasRelayModule();
        setBoneVisible("relay_module", relayInstalled);
        setBoneVisible("relay_antenna", relayInstalled);

        // All six skid and wheel bones follow the single gear flag 64, so the gear is shown or
        // hidden as one unit.
        setBoneVisible("landing_skid_left", gearPresent);
        setBoneVisible("landing_skid_left_wheel", gearPresent);
        setBoneVisible("landing_skid_right", gearPresent);
        setBoneVisible("landing_skid_right_wheel", gearPresent);
        setBoneVisible("landing_skid_central", gearPresent);
        setBoneVisible("landing_skid_central_wheel", gearPresent);
    }

    /**
     * Hides the bone when visible is false; a bone missing from the geometry is ignored.
     */
    private void setBoneVisible(String boneName, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(boneName);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }

    /**
     * Repeats the installed test from applyComponentVisibility and takes a sample only when it
     * passes, using rotor key 0, the engine spool value, the SYCH_1 profile and direction -1. The
     * Z rotation is the sample phase, or 0 when nothing is installed.
     */
    private void animatePropeller(Sych1Entity animatable, float partialTick) {
        CoreGeoBone propeller = getAnimationProcessor().getBone("propeller");
        if (propeller == null) {
            return;
        }
        boolean installed = animatable.hasComponent(DroneComponentType.PROPELLER)
                && !animatable.hasDamageFlag(4);
        PropellerVisualRuntime.Sample sample = installed ? PropellerVisualRuntime.sample(
                animatable,
                0,
                animatable.getEngineSpoolVisual(),
                DronePropellerVisualProfiles.SYCH_1,
                partialTick,
                -1) : null;
        // This reads as !installed || (sample != null && !sample.solidBladesVisible()), since &&
        // binds tighter than ||.
        propeller.setHidden(!installed || sample != null && !sample.solidBladesVisible());
        propeller.setRotZ(sample != null ? sample.phaseRadians() : 0.0F);
    }

    /**
     * Elevon deflection is delegated wholly to DroneModelPoseAdapter.apply with the interpolated
     * partial tick.
     */
    private void animateElevons(Sych1Entity animatable, float partialTick) {
        DroneModelPoseAdapter.apply(this, animatable, partialTick);
    }

    private void animateCamera(Sych1Entity animatable) {
        CoreGeoBone camera = getAnimationProcessor().getBone("camera");
        if (camera == null) {
            return;
        }
        camera.setRotX(animatable.getCameraPitch() * (float) (Math.PI / 180.0D));
    }

    private void animateWheels(Sych1Entity animatable, float partialTick) {
        float wheelAngle = animatable.getWheelRotation(partialTick);
        rotateWheel("landing_skid_left_wheel", wheelAngle);
        rotateWheel("landing_skid_right_wheel", wheelAngle);
        rotateWheel("landing_skid_central_wheel", wheelAngle);
    }

    private void rotateWheel(String boneName, float angle) {
        CoreGeoBone wheel = getAnimationProcessor().getBone(boneName);
        if (wheel != null) {
            wheel.setRotX(angle);
        }
    }
}
