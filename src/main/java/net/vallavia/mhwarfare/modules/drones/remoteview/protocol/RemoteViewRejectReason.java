package net.vallavia.mhwarfare.modules.drones.remoteview.protocol;

/**
 * The boolean marks whether retrying the same request may succeed; the string is the translation
 * key shown to the player.
 */
public enum RemoteViewRejectReason {
    INVALID_REQUEST(false, "message.mhwarfare.fpv.invalid_request"),
    DRONE_NOT_FOUND(true, "message.mhwarfare.fpv.drone_not_found"),
    DRONE_UNAVAILABLE(false, "message.mhwarfare.fpv.drone_unavailable"),
    WRONG_DIMENSION(false, "message.mhwarfare.fpv.wrong_dimension"),
    NOT_OWNER(false, "message.mhwarfare.fpv.not_owner"),
    NOT_FLYING(true, "message.mhwarfare.fpv.not_flying"),
    OUT_OF_RANGE(false, "message.mhwarfare.fpv.out_of_range"),
    CONTROLLER_CLOSED(false, "message.mhwarfare.fpv.controller_closed"),
    /**
     * Retryable, and also the default result of RemoteViewSource.getAvailabilityRejection when a
     * source refuses a player.
     */
    SOURCE_UNAVAILABLE(true, "message.mhwarfare.fpv.source_unavailable"),
    SERVER_ERROR(false, "message.mhwarfare.fpv.server_error"),
    POWER_UNAVAILABLE(false, "message.mhwarfare.fpv.power_unavailable"),
    SERVER_BUSY(true, "message.mhwarfare.fpv.server_busy"),
    DISABLED_BY_SERVER(false, "message.mhwarfare.fpv.disabled_by_server");

    private final boolean retryable;
    private final String translationKey;

    RemoteViewRejectReason(boolean retryable, String translationKey) {
        this.retryable = retryable;
        this.translationKey = translationKey;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
