// Stand-in for software.bernie.geckolib.animatable.GeoBlockEntity (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoBlockEntity extends GeoAnimatable {
    default void stopTriggeredAnimation(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0L).stopTriggeredAnimation(controllerName, animName);
    }
}
