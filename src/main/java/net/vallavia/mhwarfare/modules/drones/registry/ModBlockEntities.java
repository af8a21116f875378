/*
 * Registers block entity types for the three launcher blocks under the mhwarfare namespace through
 * a Forge DeferredRegister. Each type is bound to its constructor factory and to the matching
 * block from ModBlocks. No entry is created until register hands the register to the mod event
 * bus.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import net.vallavia.mhwarfare.modules.drones.blockentity.DroneLaunchRailBlockEntity;
import net.vallavia.mhwarfare.modules.drones.blockentity.HeavyStrikeLauncherBlockEntity;
import net.vallavia.mhwarfare.modules.drones.blockentity.JetInterceptorCatapultBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mhwarfare");

    /**
     * The supplier runs only when the registry fires, so ModBlocks.DRONE_LAUNCH_RAIL.get()
     * resolves after blocks are registered. Each type lists exactly one valid block.
     */
    public static final RegistryObject<BlockEntityType<DroneLaunchRailBlockEntity>> DRONE_LAUNCH_RAIL =
            BLOCK_ENTITY_TYPES.register("drone_launch_rail", () -> BlockEntityType.Builder
                    .m_155273_(DroneLaunchRailBlockEntity::new, ModBlocks.DRONE_LAUNCH_RAIL.get())
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<HeavyStrikeLauncherBlockEntity>> HEAVY_STRIKE_LAUNCHER =
            BLOCK_ENTITY_TYPES.register("heavy_strike_launcher", () -> BlockEntityType.Builder
                    .m_155273_(HeavyStrikeLauncherBlockEntity::new, ModBlocks.HEAVY_STRIKE_LAUNCHER.get())
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<JetInterceptorCatapultBlockEntity>>
            JET_INTERCEPTOR_CATAPULT = BLOCK_ENTITY_TYPES.register("jet_interceptor_catapult",
                    () -> BlockEntityType.Builder.m_155273_(JetInterceptorCatapultBlockEntity::new,
                            ModBlocks.JET_INTERCEPTOR_CATAPULT.get()).m_58966_(null));

    private ModBlockEntities() {}

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITY_TYPES.register(eventBus);
    }
}
