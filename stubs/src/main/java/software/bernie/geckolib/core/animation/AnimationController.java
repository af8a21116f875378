// Stand-in for software.bernie.geckolib.core.animation.AnimationController (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected RawAnimation currentRawAnimation;
    protected RawAnimation triggeredAnimation;
    protected String triggeredAnimationName;

    /**
     * transitionTickTime is ignored in this stub, while GeckoLib uses it to blend into a new
     * animation over that many ticks.
     */
    public AnimationController(T animatable, String name, int transitionTickTime,
                               AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.stateHandler = animationHandler;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredAnimation = animation;
        triggeredAnimationName = animName;
        setAnimation(animation);
        return true;
    }

    public String getTriggeredAnimationName() {
        return triggeredAnimationName;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
        }
    }

    public void stop() {
        triggeredAnimation = null;
        triggeredAnimationName = null;
    }

    public PlayState handleAnimationState(AnimationState<T> state) {
        state.withController(this);
        // Here a trigger holds until stop() is called, while GeckoLib clears it once the triggered
        // animation finishes.
        if (triggeredAnimation != null) {
            return PlayState.CONTINUE;
        }
        return stateHandler == null ? PlayState.STOP : stateHandler.handle(state);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
