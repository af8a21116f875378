package net.vallavia.mhwarfare.modules.drones.molniya;

import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoCatalog;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceCatalog;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.item.OrdnanceItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Molniya-1 payload rules: which ordnance items may be fitted, the warhead type and bone they
 * show, and fuse data. Like the Wild Hornets, it carries ordnance items as warheads.
 */
public final class Molniya1Payloads {
    private Molniya1Payloads() {
    }

    /** Maps an ordnance definition id to its payload type; unknown ids give NONE. */
    public static Molniya1PayloadType typeForDefinitionId(String definitionId) {
        if (definitionId == null) {
            return Molniya1PayloadType.NONE;
        }
        return switch (definitionId) {
            case OrdnanceCatalog.TM_62B -> Molniya1PayloadType.TM_62B;
            case OrdnanceCatalog.O_832DU_MORTAR_ROUND -> Molniya1PayloadType.O_832DU;
            case OrdnanceCatalog.THREE_O_12D_MORTAR_ROUND -> Molniya1PayloadType.THREE_O_12D;
            case OrdnanceCatalog.THREE_O_12_RADIO_MORTAR_ROUND -> Molniya1PayloadType.THREE_O_12_RADIO;
            default -> Molniya1PayloadType.NONE;
        };
    }

    public static Molniya1PayloadType type(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof OrdnanceItem ordnance)) {
            return Molniya1PayloadType.NONE;
        }
        return typeForDefinitionId(ordnance.definitionId());
    }

    /** True when the stack is one of the ordnance items a Molniya-1 may carry. */
    public static boolean isAllowed(ItemStack stack) {
        return type(stack).isExplosive();
    }

    /** The warhead bone to unhide, or an empty string for no payload. */
    public static String visibleBone(ItemStack stack) {
        return type(stack).bone();
    }

    /** The ordnance definition behind an allowed stack, or null. */
    public static @Nullable OrdnanceDefinition definition(ItemStack stack) {
        return isAllowed(stack) ? ((OrdnanceItem) stack.m_41720_()).definition() : null;
    }

    public static double massKilograms(ItemStack stack) {
        OrdnanceDefinition definition = definition(stack);
        return definition == null ? 0.0D : definition.massKilograms();
    }

    /** Ticks armed in flight before the fuse goes live, never below 2. */
    public static int armingDelayTicks(ItemStack stack) {
        OrdnanceDefinition definition = definition(stack);
        return definition == null ? 2 : Math.max(2, definition.detonation().armingDelayTicks());
    }

    /** Only the 3-O-12 round with the PR-82 radio fuse airbursts. */
    public static boolean hasRadioFuse(ItemStack stack) {
        return type(stack) == Molniya1PayloadType.THREE_O_12_RADIO;
    }

    /** PR-82 burst height, shared with the mortar round of the same type. */
    public static double radioProximityHeightBlocks() {
        return MortarAmmoCatalog.THREE_O_12_RADIO.proximityHeightBlocks();
    }
}
