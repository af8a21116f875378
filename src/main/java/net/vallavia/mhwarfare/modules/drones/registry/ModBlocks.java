/*
 * Declares the four drone-station blocks registered under the mhwarfare namespace. All four share
 * one property chain of map color, sound type, PushReaction.BLOCK and m_60955_. They differ only
 * in the block class and in the two floats given to m_60913_. The entries are created once
 * register attaches BLOCKS to the mod event bus.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.block.GroundStationBlock;
import net.vallavia.mhwarfare.modules.drones.block.HeavyStrikeLauncherBlock;
import net.vallavia.mhwarfare.modules.drones.block.JetInterceptorCatapultBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "mhwarfare");

    /**
     * Each block is built lazily inside its supplier, and the string id becomes its registry path.
     * ModBlockEntities looks these blocks up through the RegistryObjects, so changing an id or a
     * field here affects those lookups. PushReaction.BLOCK stops pistons from moving the block.
     */
    public static final RegistryObject<Block> GROUND_STATION = BLOCKS.register("ground_station",
            () -> new GroundStationBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60913_(3.5F, 6.0F).m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60955_()));
    public static final RegistryObject<Block> DRONE_LAUNCH_RAIL = BLOCKS.register("drone_launch_rail",
            () -> new DroneLaunchRailBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60913_(1.8F, 6.0F).m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60955_()));
    public static final RegistryObject<Block> HEAVY_STRIKE_LAUNCHER = BLOCKS.register("heavy_strike_launcher",
            () -> new HeavyStrikeLauncherBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60913_(2.2F, 7.0F).m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60955_()));
    public static final RegistryObject<Block> JET_INTERCEPTOR_CATAPULT = BLOCKS.register(
            "jet_interceptor_catapult",
            () -> new JetInterceptorCatapultBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60913_(2.4F, 7.0F).m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60955_()));

    private ModBlocks() {}

    public static void register(IEventBus eventBus) { BLOCKS.register(eventBus); }
}
