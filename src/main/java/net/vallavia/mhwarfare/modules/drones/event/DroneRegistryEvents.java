/*
 * Keeps each server level's drone registry in step with entity lifecycle and drives periodic drone
 * work. Controllable drones are registered or updated when they join a server level. They are
 * removed as terminal only when killed or discarded; an FP1 removed that way also has its launcher
 * occupancy cleared. At the end of every server tick the FP1 block destruction queue advances,
 * every 20 ticks loaded drones are synchronized, and the queue is emptied when the server stops.
 */
package net.vallavia.mhwarfare.modules.drones.event;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1BlockDestructionQueue;
import net.vallavia.mhwarfare.modules.drones.launch.HeavyStrikeLauncherSupport;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySavedData;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistryService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "mhwarfare",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class DroneRegistryEvents {
    /**
     * A single counter for the whole server, since it advances on the server tick rather than per
     * level; it goes back to 0 each time it reaches 20.
     */
    private static int synchronizationTicks;

    private DroneRegistryEvents() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (!DroneEntityResolver.isControllableDrone(event.getEntity())) return;
        DroneRegistrySavedData.get(serverLevel).registerOrUpdate(event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        Entity entity = event.getEntity();
        Entity.RemovalReason reason = entity.m_146911_();
        // Any other removal reason, such as unloading or changing dimension, leaves the registry
        // entry and launcher occupancy untouched.
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return;

        // This runs before the controllable-drone check, so occupancy is cleared for any FP1
        // removed this way, even one the resolver does not accept.
        if (entity instanceof FP1Entity fp1) {
            HeavyStrikeLauncherSupport.clearOccupancyForTerminalRemoval(serverLevel, fp1);
        }

        if (!DroneEntityResolver.isControllableDrone(entity)) return;
        UUID ownerUuid = DroneEntityResolver.ownerUuid(entity);
        DroneRegistrySavedData.get(serverLevel).removeTerminal(ownerUuid, entity.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        FP1BlockDestructionQueue.tick(event.getServer().m_129785_());
        synchronizationTicks++;
        // Ticks 1 to 19 return here; on the 20th the counter resets and synchronization runs,
        // about once a second at 20 ticks per second.
        if (synchronizationTicks < 20) return;
        synchronizationTicks = 0;
        DroneRegistryService.synchronizeLoaded(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        FP1BlockDestructionQueue.clearAll();
    }
}
