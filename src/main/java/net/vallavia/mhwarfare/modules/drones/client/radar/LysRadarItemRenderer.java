/*
 * Renders LysRadarItem through GeckoLib using an anonymous GeoModel whose three resource methods
 * return fixed mhwarfare paths, the same geometry, texture and animation files LysRadarModel uses,
 * whatever item is passed.
 */
package net.vallavia.mhwarfare.modules.drones.client.radar;

import net.vallavia.mhwarfare.modules.drones.radar.LysRadarItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class LysRadarItemRenderer extends GeoItemRenderer<LysRadarItem> {
    public LysRadarItemRenderer() {
        // Unlike LysRadarModel, this model has no setCustomAnimations override, so no bearing is
        // applied to a rotor bone.
        super(new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(LysRadarItem item) {
                return new ResourceLocation("mhwarfare", "geo/radar_lys_m.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(LysRadarItem item) {
                return new ResourceLocation("mhwarfare", "textures/entity/radar_lys_m.png");
            }

            @Override
            public ResourceLocation getAnimationResource(LysRadarItem item) {
                return new ResourceLocation("mhwarfare",
                        "animations/radar_lys_m.animation.json");
            }
        });
    }
}
