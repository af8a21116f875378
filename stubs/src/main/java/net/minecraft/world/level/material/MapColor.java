// Stand-in for net.minecraft.world.level.material.MapColor (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283906_ = new MapColor(11, 10987431);

    public final int f_283871_;

    /**
     * The id is dropped; Minecraft keeps it as the colour's id.
     */
    public MapColor(int id, int color) {
        this.f_283871_ = color;
    }

    public int m_284280_(Brightness brightness) {
        if (this == f_283808_) return 0;
        int m = brightness.f_283823_;
        int r = (f_283871_ >> 16 & 255) * m / 255;
        int g = (f_283871_ >> 8 & 255) * m / 255;
        int b = (f_283871_ & 255) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180),
        NORMAL(220),
        HIGH(255),
        LOWEST(135);

        public final int f_283823_;

        Brightness(int modifier) {
            this.f_283823_ = modifier;
        }
    }
}
