// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.biome;

public class Biome {
    public static final Biome PLAINS = new Biome(0.8F, 4159204, 7842607);

    private final int waterColor;
    private final int foliageColor;

    public Biome(float temperature, int waterColor, int foliageColor) {
        this.waterColor = waterColor;
        this.foliageColor = foliageColor;
    }

    public int m_47560_() {
        return waterColor;
    }

    /**
     * One colour for every position here; the game computes it per position.
     */
    public int m_47464_(double x, double z) {
        return 9551193;
    }

    public int m_47542_() {
        return foliageColor;
    }
}
