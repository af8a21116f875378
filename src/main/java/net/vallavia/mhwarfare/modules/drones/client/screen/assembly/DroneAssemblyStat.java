/*
 * Pairs a stat label and value with a display color; the two-argument constructor supplies a fixed
 * default color.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import net.minecraft.network.chat.Component;

/**
 * Строка характеристики сборки.
 */
public record DroneAssemblyStat(Component label, Component value, int color) {

    public DroneAssemblyStat(Component label, Component value) {
        this(label, value, 0xFFDCE7EE);
    }
}
