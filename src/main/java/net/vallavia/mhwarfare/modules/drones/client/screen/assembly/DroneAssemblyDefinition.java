package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import net.minecraft.network.chat.Component;

/**
 * Статические профильные поля конкретной платформы.
 */
public record DroneAssemblyDefinition(
        Component platformName,
        Component platformClass,
        int accentColor,
        float defaultYaw,
        float defaultPitch,
        float defaultScale,
        float minimumScale,
        float maximumScale,
        int previewYOffset
) {
}
