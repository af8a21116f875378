/*
 * Binds renderers to the three launcher block entity types (launch rail, heavy strike launcher and
 * jet interceptor catapult) when the client's renderer registration event fires.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import net.vallavia.mhwarfare.modules.drones.client.renderer.DroneLaunchRailRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.HeavyStrikeLauncherRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.JetInterceptorCatapultRenderer;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the mod event bus and only for the client dist, so this registration does not run
 * on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientDroneBlockRenderEvents {
    private ClientDroneBlockRenderEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each registry holder is resolved with get() only when the event fires, and is passed on
        // as a raw BlockEntityType.
        event.registerBlockEntityRenderer((BlockEntityType) ModBlockEntities.DRONE_LAUNCH_RAIL.get(), DroneLaunchRailRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) ModBlockEntities.HEAVY_STRIKE_LAUNCHER.get(), HeavyStrikeLauncherRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) ModBlockEntities.JET_INTERCEPTOR_CATAPULT.get(), JetInterceptorCatapultRenderer::new);
    }
}
