/*
 * Carbon-material frame item. The deploy logic inherited from WildHornetsFrameItem builds a
 * KHIZHAK_13_REBOFF entity through the createDrone hook. The tooltip adds fiber-drone lines whose
 * values come from FiberSpoolData reading this frame's own stack.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class Khizhak13FrameItem extends WildHornetsFrameItem {
    public Khizhak13FrameItem(Properties properties) {
        super(WildHornetsFrameMaterial.CARBON, properties);
    }

    @Override
    protected WildHornetsEntity createDrone(ServerLevel level) {
        // The cast requires the registered entity type to create a WildHornetsEntity or a subclass
        // of it.
        return (WildHornetsEntity) ModEntities.KHIZHAK_13_REBOFF.get().m_20615_(level);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fiber.drone")
                .m_130940_(ChatFormatting.AQUA));
        // Remaining fiber is rounded to the nearest whole number. The payload limit below is
        // truncated by the int cast, so 249.9 shows as 249.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.fiber.remaining",
                new Object[]{Math.round(FiberSpoolData.remaining(stack))}).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.fiber.payload",
                new Object[]{(int) FiberSpoolData.payloadLimitGrams(stack)}).m_130940_(ChatFormatting.GRAY));
        // The parent's tooltip lines come after the fiber lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
