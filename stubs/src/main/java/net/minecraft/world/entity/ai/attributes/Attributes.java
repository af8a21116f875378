// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22276_ = make("generic.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Attribute f_22278_ = make("generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Attribute f_22281_ = make("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Attribute f_22284_ = make("generic.armor", 0.0D, 0.0D, 30.0D);
    public static final Attribute f_22285_ = make("generic.armor_toughness", 0.0D, 0.0D, 20.0D);

    private Attributes() {
    }

    /**
     * Unlike the game, these are plain objects, never entered in the attribute registry.
     */
    private static Attribute make(String id, double def, double min, double max) {
        return new Attribute("attribute.name." + id, def, min, max) {
        };
    }
}
