/*
 * Listens on the Forge event bus for blocks broken, blocks placed by entities and fluids placing
 * blocks. It passes each affected position to GroundStationMapService.invalidateTerrain so the map
 * data for that spot can be refreshed. Events on non-server levels are ignored because only a
 * ServerLevel is forwarded.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GroundStationTerrainChangeEvents {
    private GroundStationTerrainChangeEvents() {
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        invalidate(event);
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        invalidate(event);
    }

    @SubscribeEvent
    public static void onFluidPlaced(BlockEvent.FluidPlaceBlockEvent event) {
        invalidate(event);
    }

    private static void invalidate(BlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            GroundStationMapService.invalidateTerrain(level, event.getPos());
        }
    }
}
