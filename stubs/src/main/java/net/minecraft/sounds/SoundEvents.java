// Stand-in for net.minecraft.sounds.SoundEvents: the vanilla sounds the mod plays (ids are best-effort labels).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11665_ = register("block.beacon.activate");
    public static final SoundEvent f_11667_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11668_ = register("block.beacon.ambient");
    public static final SoundEvent f_11669_ = register("block.anvil.place");
    public static final SoundEvent f_11874_ = register("entity.bee.loop");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11937_ = register("block.fire.extinguish");
    public static final SoundEvent f_12011_ = register("item.armor.equip_iron");
    public static final SoundEvent f_12012_ = register("block.note_block.hat");
    public static final SoundEvent f_12018_ = register("block.glass.break");
    public static final SoundEvent f_12033_ = register("entity.item.pickup");
    public static final SoundEvent f_12058_ = register("entity.generic.hurt");
    public static final SoundEvent f_12059_ = register("entity.generic.burn");
    public static final SoundEvent f_12088_ = register("block.stone.place");

    private SoundEvents() {
    }

    /**
     * Builds the event without putting it in any registry, unlike the game's SoundEvents, which
     * registers each one in the sound event registry.
     */
    private static SoundEvent register(String id) {
        return SoundEvent.m_262824_(new ResourceLocation(id));
    }
}
