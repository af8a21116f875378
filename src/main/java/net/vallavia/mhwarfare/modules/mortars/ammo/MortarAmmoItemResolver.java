/*
 * Maps the three mortar round items to their MortarAmmoCatalog definitions and back. fromStack
 * matches on the item itself, while createStack matches on the definition's id string, so
 * createStack depends on the catalog ids matching the literal strings it checks.
 */
package net.vallavia.mhwarfare.modules.mortars.ammo;

import java.util.Optional;

import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoDefinition;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.minecraft.world.item.ItemStack;

public final class MortarAmmoItemResolver {
    private MortarAmmoItemResolver() {
    }

    /**
     * Tests the stack against each round item in turn and returns the first match. A null stack, a
     * stack for which m_41619_ is true, or any other item gives an empty Optional.
     */
    public static Optional<MortarAmmoDefinition> fromStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Optional.empty();
        }

        if (stack.m_150930_(OrdnanceItems.O_832DU_MORTAR_ROUND.get())) {
            return Optional.of(MortarAmmoCatalog.O_832DU);
        }
        if (stack.m_150930_(OrdnanceItems.THREE_O_12D_MORTAR_ROUND.get())) {
            return Optional.of(MortarAmmoCatalog.THREE_O_12D);
        }
        if (stack.m_150930_(OrdnanceItems.THREE_O_12_RADIO_MORTAR_ROUND.get())) {
            return Optional.of(MortarAmmoCatalog.THREE_O_12_RADIO);
        }

        return Optional.empty();
    }

    /**
     * A null definition gives ItemStack.f_41583_. Any id other than the two checked, including an
     * unknown one, falls through to the O_832DU round.
     */
    public static ItemStack createStack(MortarAmmoDefinition definition) {
        if (definition == null) {
            return ItemStack.f_41583_;
        }
        if (definition.id().equals("mhwarfare:3_o_12d")) {
            return OrdnanceItems.THREE_O_12D_MORTAR_ROUND.get().m_7968_();
        }
        if (definition.id().equals("mhwarfare:3_o_12_radio")) {
            return OrdnanceItems.THREE_O_12_RADIO_MORTAR_ROUND.get().m_7968_();
        }
        return OrdnanceItems.O_832DU_MORTAR_ROUND.get().m_7968_();
    }
}
