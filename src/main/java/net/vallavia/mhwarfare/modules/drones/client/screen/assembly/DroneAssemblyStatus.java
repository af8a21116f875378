package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import net.minecraft.network.chat.Component;

/**
 * Строка готовности всей сборки.
 */
public record DroneAssemblyStatus(Component text, int color) {
}
