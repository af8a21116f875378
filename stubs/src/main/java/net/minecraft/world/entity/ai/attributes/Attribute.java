// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    /**
     * In the game, min and max belong to the RangedAttribute subclass.
     */
    protected Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() { return defaultValue; }

    @Override
    public String toString() {
        return descriptionId;
    }
}
