/*
 * Defines the item class shared by every ordnance item; each instance is bound to one definition
 * id. Stacks are brought up to date through OrdnanceStackData when the default stack is built and
 * when the stack is ticked on the side where level.f_46443_ is false. The tooltip combines the
 * definition from OrdnanceDefinitionManager with the per-stack state read from the stack.
 */
package net.vallavia.mhwarfare.modules.ordnance.item;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.ordnance.data.OrdnanceStackData;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class OrdnanceItem extends Item {
    /**
     * Only the id is stored; the definition itself is looked up whenever it is needed.
     */
    private final String definitionId;

    public OrdnanceItem(String definitionId, Properties properties) {
        super(properties);
        this.definitionId = definitionId;
        // The lookup runs during construction and its result is discarded; nothing is stored from
        // it.
        OrdnanceDefinitionManager.getOrBuiltIn(definitionId);
    }

    public String definitionId() {
        return definitionId;
    }

    /**
     * Resolves through the manager on every call instead of caching, so callers get whatever
     * definition the manager holds at that moment, including after a data reload.
     */
    public OrdnanceDefinition definition() {
        return OrdnanceDefinitionManager.getOrBuiltIn(definitionId);
    }

    @Override
    public ItemStack m_7968_() {
        // The stack built by the superclass is brought in line with this item's definition before
        // it is returned, so callers such as the creative tab icon receive an initialised stack.
        ItemStack stack = super.m_7968_();
        OrdnanceStackData.ensureCurrent(stack, definitionId);
        return stack;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The update runs only when level.f_46443_ is false, so stack data is written on one side
        // and not on the other.
        if (!level.f_46443_) {
            OrdnanceStackData.ensureCurrent(stack, definitionId);
        }
        super.m_6883_(stack, level, entity, slot, selected);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        OrdnanceDefinition definition = definition();
        OrdnanceStackData.State state = OrdnanceStackData.read(stack, definitionId);
        // Mass is formatted with Locale.ROOT and two decimals, so 2.5 kg shows as "2.50" with a
        // dot whatever the player's locale is.
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.ordnance.mass",
                String.format(Locale.ROOT, "%.2f", definition.massKilograms()),
                Component.m_237115_(definition.massClass().translationKey())
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.ordnance.damage_type",
                Component.m_237115_(definition.damage().type().translationKey())
        ).m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.ordnance.fuse_type",
                Component.m_237115_(definition.detonation().fuseType().translationKey())
        ).m_130940_(ChatFormatting.GOLD));
        // Unlike the three lines above, which come from the shared definition, this line comes
        // from the state read from this particular stack.
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.ordnance.state",
                Component.m_237115_(state.armingState().translationKey())
        ).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ordnance.universal").m_130940_(ChatFormatting.DARK_GRAY));
        // An exact string match on the full namespaced id means only the item registered with
        // "mhwarfare:tm_62b" gets the two extra lines.
        if ("mhwarfare:tm_62b".equals(definitionId)) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.tm62b.baba_yaga_exclusive")
                    .m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.tm62b.delayed_fuse")
                    .m_130940_(ChatFormatting.RED));
        }
        // The superclass call comes last, so any lines it adds appear below the ordnance lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
