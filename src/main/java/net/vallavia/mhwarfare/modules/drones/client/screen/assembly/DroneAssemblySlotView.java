package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import net.minecraft.network.chat.Component;

/**
 * Данные одной интерактивной зоны сборки.
 */
public record DroneAssemblySlotView(
        int menuSlotIndex,
        Component shortLabel,
        Component fullLabel,
        boolean required,
        boolean installed,
        boolean enabled,
        String previewBoneName,
        float previewAnchorX,
        float previewAnchorY
) {
}
