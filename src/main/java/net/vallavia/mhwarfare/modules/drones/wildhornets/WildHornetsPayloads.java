package net.vallavia.mhwarfare.modules.drones.wildhornets;

import java.util.Set;

import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoCatalog;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.item.OrdnanceItem;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * WildHornets payload rules: which warheads may be installed, the visible warhead a payload
 * produces, and mass / fuse information.
 *
 * <p>WildHornets reuse mortar ordnance items as their warheads.</p>
 */
public final class WildHornetsPayloads {
    /** Mortar ordnance definitions a hornet may carry. */
    private static final Set<String> ALLOWED_DEFINITION_IDS = Set.of(
        "mhwarfare:o_832du_mortar_round",
        "mhwarfare:3_o_12d_mortar_round",
        "mhwarfare:3_o_12_radio_mortar_round"
    );

    /** Visible warhead bone driven by each type. */
    public static final String BONE_LEGACY = "warhead_legacy";
    public static final String BONE_O_832DU = "warhead_o_832du";
    public static final String BONE_THREE_O_12D = "warhead_3_o_12d";
    public static final String BONE_THREE_O_12_RADIO = "warhead_3_o_12_radio";

    private WildHornetsPayloads() {
    }

    /** True when {@code definitionId} is one of the hornet-compatible modular warheads. */
    public static boolean isAllowedDefinitionId(String definitionId) {
        // Set.of sets throw NullPointerException from contains(null), so the null check has to
        // come first.
        return definitionId != null && ALLOWED_DEFINITION_IDS.contains(definitionId);
    }

    /** True when {@code stack} is an allowed modular ordnance item. */
    public static boolean isAllowedOrdnance(ItemStack stack) {
        // Null and empty stacks are refused before the item is inspected.
        return stack != null
            && !stack.m_41619_()
            && stack.m_41720_() instanceof OrdnanceItem ordnance
            && isAllowedDefinitionId(ordnance.definitionId());
    }

    /** True when {@code stack} is the legacy high-explosive warhead item. */
    public static boolean isLegacyWarhead(ItemStack stack) {
        return stack != null
            && !stack.m_41619_()
            && stack.m_41720_() instanceof WildHornetsComponentItem component
            && component.getComponentType() == WildHornetsComponentType.WARHEAD;
    }

    /** True when {@code stack} may be stored in a hornet payload slot. */
    public static boolean isValidStoredPayload(ItemStack stack) {
        // Storage also accepts the legacy component, but isInstallablePayload accepts only the
        // allowed ordnance.
        return isAllowedOrdnance(stack) || isLegacyWarhead(stack);
    }

    /** Migrates the legacy high-explosive component into the closest modular HE warhead. */
    public static ItemStack migrateLegacyPayload(ItemStack stack) {
        if (!isLegacyWarhead(stack)) {
            // Stacks that are not legacy come back unchanged. Null becomes the empty stack, so
            // this method never returns null.
            return stack == null ? ItemStack.f_41583_ : stack;
        }
        // The replacement is built from the item alone, so nothing from the input stack is carried
        // over.
        return OrdnanceItems.O_832DU_MORTAR_ROUND.get().m_7968_();
    }

    /** True when {@code stack} is an ordnance item that may be installed as a payload. */
    public static boolean isInstallablePayload(ItemStack stack) {
        return isAllowedOrdnance(stack);
    }

    /** The visible warhead type {@code stack} represents. */
    public static WildHornetsWarheadType type(ItemStack stack) {
        // Checked first because the legacy component is not an OrdnanceItem and would otherwise
        // map to NONE.
        if (isLegacyWarhead(stack)) {
            return WildHornetsWarheadType.HIGH_EXPLOSIVE;
        }
        if (stack == null || !(stack.m_41720_() instanceof OrdnanceItem ordnance)) {
            return WildHornetsWarheadType.NONE;
        }
        // Ordnance that is not allowed also reaches this line, and its id falls through to NONE.
        return typeForDefinitionId(ordnance.definitionId());
    }

    /** Maps a warhead definition id to its visible type. */
    public static WildHornetsWarheadType typeForDefinitionId(String definitionId) {
        // These ids must match ALLOWED_DEFINITION_IDS. A new round needs an entry in that set, a
        // branch here, an enum constant and a bone.
        if ("mhwarfare:o_832du_mortar_round".equals(definitionId)) {
            return WildHornetsWarheadType.O_832DU;
        }
        if ("mhwarfare:3_o_12d_mortar_round".equals(definitionId)) {
            return WildHornetsWarheadType.THREE_O_12D;
        }
        if ("mhwarfare:3_o_12_radio_mortar_round".equals(definitionId)) {
            return WildHornetsWarheadType.THREE_O_12_RADIO;
        }
        return WildHornetsWarheadType.NONE;
    }

    /** The warhead bone to unhide for {@code stack}, or empty for an empty slot. */
    public static String visibleBone(ItemStack stack) {
        // The switch covers every enum constant with no default, so a new constant does not
        // compile until it is given a bone. NONE yields an empty string, meaning no bone to
        // unhide.
        return switch (type(stack)) {
            case NONE -> "";
            case HIGH_EXPLOSIVE -> BONE_LEGACY;
            case O_832DU -> BONE_O_832DU;
            case THREE_O_12D -> BONE_THREE_O_12D;
            case THREE_O_12_RADIO -> BONE_THREE_O_12_RADIO;
        };
    }

    /** The ordnance definition behind {@code stack}, or {@code null} when not allowed ordnance. */
    public static @Nullable OrdnanceDefinition definition(ItemStack stack) {
        if (!isAllowedOrdnance(stack)) {
            return null;
        }
        // isAllowedOrdnance has already confirmed that the item is an OrdnanceItem.
        return ((OrdnanceItem) stack.m_41720_()).definition();
    }

    /** Payload mass in grams. */
    public static double massGrams(ItemStack stack) {
        OrdnanceDefinition definition = definition(stack);
        if (definition != null) {
            // Definitions store kilograms, so 0.5 kg becomes 500 g.
            return definition.massKilograms() * 1000.0;
        }
        // The legacy component uses its specification mass. Anything else weighs 0.
        if (stack != null && stack.m_41720_() instanceof WildHornetsComponentItem component) {
            return component.getSpecification().massGrams();
        }
        return 0.0;
    }

    /** Ticks of flight before the fuse arms. */
    public static int armingDelayTicks(ItemStack stack) {
        OrdnanceDefinition definition = definition(stack);
        // The delay is never below 2 ticks, even without a definition. For example, a definition
        // delay of 0 gives 2 and 10 gives 10.
        return definition == null ? 2
            : Math.max(2, definition.detonation().armingDelayTicks());
    }

    /** True for the PR-82 radio proximity-fused round. */
    public static boolean hasRadioProximityFuse(ItemStack stack) {
        // This is decided from the type, so only the 3-O-12 radio round qualifies.
        return type(stack) == WildHornetsWarheadType.THREE_O_12_RADIO;
    }

    /** PR-82 burst height, shared with the mortar round of the same type. */
    public static double radioProximityHeightBlocks() {
        return MortarAmmoCatalog.THREE_O_12_RADIO.proximityHeightBlocks();
    }
}
