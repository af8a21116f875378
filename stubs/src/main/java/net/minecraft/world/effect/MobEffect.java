// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    protected MobEffect(String descriptionId, boolean beneficial) {
        this.descriptionId = descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
