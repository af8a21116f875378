// Stand-in for software.bernie.geckolib.core.object.PlayState (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
