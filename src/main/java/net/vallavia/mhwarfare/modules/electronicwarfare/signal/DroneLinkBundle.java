/*
 * Groups a drone's four channel profiles by role together with its default camera sensor. Null
 * profiles are replaced with SignalChannelProfile.none for that role and a null sensor with NONE,
 * but a profile placed in the wrong role's slot throws. channel looks up a profile by role.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.Objects;

public record DroneLinkBundle(
    SignalChannelProfile control,
    SignalChannelProfile video,
    SignalChannelProfile telemetry,
    SignalChannelProfile navigation,
    CameraSensorType defaultSensor
) {
    public DroneLinkBundle {
        control = requireRole(control, SignalRole.CONTROL);
        video = requireRole(video, SignalRole.VIDEO);
        telemetry = requireRole(telemetry, SignalRole.TELEMETRY);
        navigation = requireRole(navigation, SignalRole.NAVIGATION);
        defaultSensor = defaultSensor == null ? CameraSensorType.NONE : defaultSensor;
    }

    /**
     * A null role throws NullPointerException with the message "role" instead of failing inside
     * the switch.
     */
    public SignalChannelProfile channel(SignalRole role) {
        return switch (Objects.requireNonNull(role, "role")) {
            case CONTROL -> control;
            case VIDEO -> video;
            case TELEMETRY -> telemetry;
            case NAVIGATION -> navigation;
        };
    }

    /**
     * Only a role mismatch is an error; a missing profile is filled in with the role's none
     * profile.
     */
    private static SignalChannelProfile requireRole(SignalChannelProfile profile, SignalRole expectedRole) {
        if (profile == null) {
            return SignalChannelProfile.none(expectedRole);
        }
        if (profile.role() != expectedRole) {
            throw new IllegalArgumentException("Expected " + expectedRole + " profile, got " + profile.role());
        }
        return profile;
    }
}
