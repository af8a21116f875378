// Stand-in for software.bernie.geckolib.animatable.GeoBlockEntity (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.DataTicket;
import software.bernie.geckolib.util.RenderUtils;

public interface GeoBlockEntity extends GeoAnimatable {
    @Override
    default double getTick(Object blockEntity) {
        return RenderUtils.getCurrentTick();
    }

    default <D> D getAnimData(DataTicket<D> dataTicket) {
        return getAnimatableInstanceCache().getManagerForId(0L).getData(dataTicket);
    }

    default <D> void setAnimData(DataTicket<D> dataTicket, D data) {
        getAnimatableInstanceCache().getManagerForId(0L).setData(dataTicket, data);
    }

    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0L).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnimation(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0L).stopTriggeredAnimation(controllerName, animName);
    }
}
