// Stand-in for net.minecraft.world.InteractionHand (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
