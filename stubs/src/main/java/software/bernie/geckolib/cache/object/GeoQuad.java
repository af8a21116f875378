// Stand-in for software.bernie.geckolib.cache.object.GeoQuad (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.cache.object;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {
}
