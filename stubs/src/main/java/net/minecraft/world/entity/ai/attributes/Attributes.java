// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22276_ = make("generic.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Attribute f_22277_ = make("generic.follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Attribute f_22278_ = make("generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Attribute f_22279_ = make("generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Attribute f_22280_ = make("generic.flying_speed", 0.4D, 0.0D, 1024.0D);
    public static final Attribute f_22281_ = make("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Attribute f_22282_ = make("generic.attack_knockback", 0.0D, 0.0D, 5.0D);
    public static final Attribute f_22283_ = make("generic.attack_speed", 4.0D, 0.0D, 1024.0D);
    public static final Attribute f_22284_ = make("generic.armor", 0.0D, 0.0D, 30.0D);
    public static final Attribute f_22285_ = make("generic.armor_toughness", 0.0D, 0.0D, 20.0D);
    public static final Attribute f_22286_ = make("generic.luck", 0.0D, -1024.0D, 1024.0D);

    private Attributes() {
    }

    private static Attribute make(String id, double def, double min, double max) {
        return new Attribute("attribute.name." + id, def, min, max) {
        };
    }
}
