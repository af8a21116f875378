package net.vallavia.mhwarfare.modules.drones.alexa;

/**
 * Picks which step a missed-tick continuity advance applies: the step prepared after damage and
 * failsafe when its envelope is usable, otherwise the earlier preview, otherwise none.
 */
public final class AlexaContinuityStepPolicy {
    private AlexaContinuityStepPolicy() {
    }

    public enum Selection {
        REJECT,
        PREVIEW,
        PREPARED
    }

    public static Selection select(boolean previewAllowed, boolean preparedAllowed) {
        if (preparedAllowed) {
            return Selection.PREPARED;
        }
        return previewAllowed ? Selection.PREVIEW : Selection.REJECT;
    }
}
