/*
 * Describes one selectable audio device. The reserved system-default entry always carries the same
 * id. Record construction rejects a null id or display name.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.util.Objects;

import net.vallavia.mhwarfare.client.ClientText;

public record AudioDeviceInfo(String id, String displayName, boolean systemDefault) {
    /**
     * findMixer treats this id, like a null or blank id, as meaning that no specific mixer was
     * chosen.
     */
    public static final String SYSTEM_DEFAULT_ID = "__system_default__";

    public AudioDeviceInfo {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
    }

    public static AudioDeviceInfo systemDefaultDevice() {
        return new AudioDeviceInfo(SYSTEM_DEFAULT_ID, ClientText.get(("screen.mhwarfare.audio.system_default")), true);
    }
}
