/*
 * Static helpers that sort item stacks for ordnance use. definition gets the OrdnanceDefinition
 * from a stack whose item is an OrdnanceItem. matches tests a stack against an item tag and backs
 * both the drone-payload check and the 82 mm mortar check. Null stacks, null tags and stacks for
 * which m_41619_ is true never match.
 */
package net.vallavia.mhwarfare.modules.ordnance.compat;

import java.util.Optional;

import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.item.OrdnanceItem;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class OrdnanceCompatibility {
    private OrdnanceCompatibility() {
    }

    public static Optional<OrdnanceDefinition> definition(ItemStack stack) {
        // The instanceof pattern binds ordnanceItem. Any other item type, like a null stack,
        // yields an empty Optional instead of an exception.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof OrdnanceItem ordnanceItem)) {
            return Optional.empty();
        }
        return Optional.of(ordnanceItem.definition());
    }

    public static boolean matches(ItemStack stack, TagKey<Item> compatibilityTag) {
        // The short-circuit order keeps m_204117_ from being called with a null stack or a null
        // tag.
        return stack != null && !stack.m_41619_() && compatibilityTag != null && stack.m_204117_(compatibilityTag);
    }

    public static boolean isDronePayload(ItemStack stack) {
        return matches(stack, OrdnanceTags.DRONE_PAYLOADS);
    }

    public static boolean isMortar82Round(ItemStack stack) {
        return matches(stack, OrdnanceTags.MORTAR_82MM);
    }
}
