/*
 * Declares item tag keys under the "mhwarfare" namespace, each with a path beginning "ordnance/",
 * such as mhwarfare:ordnance/light. These are keys only: which items belong to each tag is decided
 * by tag data, and no registration step is needed.
 */
package net.vallavia.mhwarfare.modules.ordnance.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class OrdnanceTags {
    public static final TagKey<Item> ALL = itemTag("ordnance/all");
    public static final TagKey<Item> DRONE_PAYLOADS = itemTag("ordnance/drone_payloads");
    public static final TagKey<Item> LIGHT = itemTag("ordnance/light");
    public static final TagKey<Item> MEDIUM = itemTag("ordnance/medium");
    public static final TagKey<Item> HEAVY = itemTag("ordnance/heavy");
    public static final TagKey<Item> DIRECTIONAL = itemTag("ordnance/directional");
    public static final TagKey<Item> MORTAR_82MM = itemTag("ordnance/mortar_82mm");
    public static final TagKey<Item> RPG_AMMUNITION = itemTag("ordnance/rpg_ammunition");
    public static final TagKey<Item> WEAPON_AMMUNITION = itemTag("ordnance/weapon_ammunition");

    /**
     * These two keys are built the same way as the ones above; their contents also come only from
     * tag data.
     */
    public static final TagKey<Item> FUTURE_PLACEABLE_MINES = itemTag("ordnance/future_placeable_mines");
    public static final TagKey<Item> FUTURE_DEMOLITION_CHARGES = itemTag("ordnance/future_demolition_charges");

    private OrdnanceTags() {
    }

    /**
     * Wraps a path such as "ordnance/heavy" into the item-registry tag key
     * mhwarfare:ordnance/heavy.
     */
    private static TagKey<Item> itemTag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("mhwarfare", path));
    }
}
