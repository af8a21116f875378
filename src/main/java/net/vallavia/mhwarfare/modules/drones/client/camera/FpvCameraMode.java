/*
 * The two FPV camera modes, each with a translation key for display; next toggles between them.
 */
package net.vallavia.mhwarfare.modules.drones.client.camera;

public enum FpvCameraMode {
    BODY_LOCKED("screen.mhwarfare.fpv.camera_mode.body_locked"),
    STABILIZED("screen.mhwarfare.fpv.camera_mode.stabilized");

    private final String translationKey;

    FpvCameraMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public FpvCameraMode next() {
        return this == BODY_LOCKED ? STABILIZED : BODY_LOCKED;
    }
}
