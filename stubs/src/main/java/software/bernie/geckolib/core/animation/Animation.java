// Stand-in for software.bernie.geckolib.core.animation.Animation (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.core.animation;

public final class Animation {
    private Animation() {
    }

    public enum LoopType {
        DEFAULT,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
