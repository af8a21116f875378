// Stand-in for software.bernie.geckolib.renderer.layer.GeoRenderLayersContainer (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.renderer.layer;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Keeps one renderer's layers in the order they are added and returns the live list itself.
 */
public class GeoRenderLayersContainer<T extends GeoAnimatable> {
    private final GeoRenderer<T> renderer;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();

    public GeoRenderLayersContainer(GeoRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public List<GeoRenderLayer<T>> getRenderLayers() {
        return layers;
    }

    public void addLayer(GeoRenderLayer<T> layer) {
        layers.add(layer);
    }
}
