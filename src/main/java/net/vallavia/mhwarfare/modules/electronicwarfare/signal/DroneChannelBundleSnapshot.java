/*
 * Holds one channel snapshot per signal role (control, video, telemetry, navigation) plus the
 * default camera sensor. The constructor rejects any missing snapshot or one whose role does not
 * match its slot. lost builds the bundle from a DroneLinkBundle's profiles with every channel
 * marked lost.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

public record DroneChannelBundleSnapshot(
    SignalChannelSnapshot control,
    SignalChannelSnapshot video,
    SignalChannelSnapshot telemetry,
    SignalChannelSnapshot navigation,
    CameraSensorType defaultSensor
) {
    /**
     * A null channel throws here instead of being defaulted, while a null sensor becomes NONE.
     */
    public DroneChannelBundleSnapshot {
        control = requireRole(control, SignalRole.CONTROL);
        video = requireRole(video, SignalRole.VIDEO);
        telemetry = requireRole(telemetry, SignalRole.TELEMETRY);
        navigation = requireRole(navigation, SignalRole.NAVIGATION);
        defaultSensor = defaultSensor == null ? CameraSensorType.NONE : defaultSensor;
    }

    public SignalChannelSnapshot channel(SignalRole role) {
        return switch (role) {
            case CONTROL -> control;
            case VIDEO -> video;
            case TELEMETRY -> telemetry;
            case NAVIGATION -> navigation;
        };
    }

    /**
     * Each profile goes through SignalChannelSnapshot.lost, and the constructor's role check then
     * applies to each result.
     */
    public static DroneChannelBundleSnapshot lost(DroneLinkBundle bundle) {
        return new DroneChannelBundleSnapshot(
            SignalChannelSnapshot.lost(bundle.control()),
            SignalChannelSnapshot.lost(bundle.video()),
            SignalChannelSnapshot.lost(bundle.telemetry()),
            SignalChannelSnapshot.lost(bundle.navigation()),
            bundle.defaultSensor()
        );
    }

    /**
     * A null snapshot and a role mismatch both throw IllegalArgumentException with the same
     * message.
     */
    private static SignalChannelSnapshot requireRole(SignalChannelSnapshot snapshot, SignalRole expected) {
        if (snapshot == null || snapshot.role() != expected) {
            throw new IllegalArgumentException("Missing " + expected + " channel snapshot");
        }
        return snapshot;
    }
}
