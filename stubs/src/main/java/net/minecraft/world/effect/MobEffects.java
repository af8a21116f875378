// Stand-in for net.minecraft.world.effect.MobEffects (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19610_ = new MobEffect("effect.minecraft.blindness", false);
    public static final MobEffect f_216964_ = new MobEffect("effect.minecraft.darkness", false);

    private MobEffects() {
    }
}
