// Stand-in for software.bernie.geckolib.animatable.GeoEntity (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    private long geckolibInstanceId() {
        // This stub uses id 0 for a non-entity, where GeckoLib casts to Entity.
        return this instanceof Entity e ? e.m_19879_() : 0L;
    }

    default void stopTriggeredAnimation(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(geckolibInstanceId()).stopTriggeredAnimation(controllerName, animName);
    }
}
