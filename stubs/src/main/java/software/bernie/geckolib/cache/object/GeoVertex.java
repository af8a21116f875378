// Stand-in for software.bernie.geckolib.cache.object.GeoVertex (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
    public GeoVertex(double x, double y, double z) {
        this(new Vector3f((float) x, (float) y, (float) z), 0.0F, 0.0F);
    }
}
