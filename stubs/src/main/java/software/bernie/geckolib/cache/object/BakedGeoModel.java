// Stand-in for software.bernie.geckolib.cache.object.BakedGeoModel (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/**
 * Holds only the bone list; GeckoLib's record also carries the model's properties.
 */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = find(bone, name);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) {
            return bone;
        }
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
