/*
 * Binds EwStationThermalRenderer as the block entity renderer for the control console block entity
 * type when renderers are registered on the client.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import net.vallavia.mhwarfare.modules.electronicwarfare.client.render.EwStationThermalRenderer;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlockEntities;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientElectronicWarfareRenderEvents {
    private ClientElectronicWarfareRenderEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw cast drops the type parameter, so the constructor reference is accepted whatever
        // type EW_CONTROL_CONSOLE is declared with.
        event.registerBlockEntityRenderer((BlockEntityType) EwBlockEntities.EW_CONTROL_CONSOLE.get(),
                EwStationThermalRenderer::new);
    }
}
