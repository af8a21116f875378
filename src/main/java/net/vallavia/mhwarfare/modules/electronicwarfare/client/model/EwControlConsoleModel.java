/*
 * Feeds GeckoLib the console's geometry, animation and texture, and on each animation pass shows
 * or hides parts of the model according to the station's fitted components. The texture changes to
 * a thermal marker image while client thermal vision is on and the station's thermal signature is
 * at least 70 per mille. EwStationThermalRenderer raises the light under the same condition. Bone
 * visibility is written again on every pass, so a part hidden earlier reappears as soon as its
 * component is present.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class EwControlConsoleModel extends GeoModel<EwControlConsoleBlockEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/ew_control_console.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/block/ew_control_console.png");
    private static final ResourceLocation THERMAL_MARKER = new ResourceLocation("mhwarfare", "textures/misc/thermal_marker.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/ew_control_console.animation.json");

    @Override
    public ResourceLocation getModelResource(EwControlConsoleBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(EwControlConsoleBlockEntity animatable) {
        // A null station falls back to the normal texture. 70 per mille is 7%, so a signature of
        // 69 keeps the normal texture and 70 switches to the marker.
        if (animatable != null
                && ClientDroneFpvManager.isThermalVisionActive()
                && animatable.getThermalSignaturePermille() >= 70) {
            return THERMAL_MARKER;
        }
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(EwControlConsoleBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(EwControlConsoleBlockEntity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public void setCustomAnimations(EwControlConsoleBlockEntity station, long instanceId, AnimationState<EwControlConsoleBlockEntity> animationState) {
        super.setCustomAnimations(station, instanceId, animationState);
        // The antenna, transmitter and power unit bones follow the station's state. The three base
        // bones are set visible on every pass, so no earlier state can leave them hidden.
        setBoneVisible("antenna", station.hasAntenna());
        setBoneVisible("transmitter", station.hasTransmitter());
        setBoneVisible("power_unit", station.hasPowerUnit());
        setBoneVisible("root", true);
        setBoneVisible("stand", true);
        setBoneVisible("control_console", true);
    }

    private void setBoneVisible(String name, boolean visible) {
        // A bone name that the geometry lacks gives null and is skipped rather than failing.
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }
}
