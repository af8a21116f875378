// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
