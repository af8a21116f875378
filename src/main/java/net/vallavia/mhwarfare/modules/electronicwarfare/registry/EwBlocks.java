/*
 * Registers four electronic-warfare blocks under the mhwarfare namespace. Each block is built by a
 * supplier that runs only when Forge fires block registration, which happens after register has
 * attached the deferred register to the mod bus. The console and power unit use their own classes,
 * and EwBlockEntities pairs those two with block entity types. The transmitter and antenna are
 * plain Block instances. All four share one map color, one sound type and PushReaction.BLOCK.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.registry;

import net.vallavia.mhwarfare.modules.electronicwarfare.block.EwControlConsoleBlock;
import net.vallavia.mhwarfare.modules.electronicwarfare.block.EwPowerUnitBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EwBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "mhwarfare");
    /**
     * Only this block adds the m_60955_() call. Its float pair 4.0F and 8.0F sits between the
     * antenna's 3.0F and 6.0F and the 5.0F and 10.0F used by the transmitter and power unit.
     */
    public static final RegistryObject<Block> EW_CONTROL_CONSOLE = BLOCKS.register(
            "ew_control_console",
            () -> new EwControlConsoleBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(4.0F, 8.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()
                    .m_278166_(PushReaction.BLOCK))
    );
    /**
     * This block has no block entity. EwItems builds the item of the same name as an
     * EwComponentItem without passing this block in.
     */
    public static final RegistryObject<Block> EW_TRANSMITTER = BLOCKS.register(
            "ew_transmitter",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(5.0F, 10.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_278166_(PushReaction.BLOCK))
    );
    public static final RegistryObject<Block> EW_ANTENNA = BLOCKS.register(
            "ew_antenna",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(3.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_278166_(PushReaction.BLOCK))
    );
    public static final RegistryObject<Block> EW_POWER_UNIT = BLOCKS.register(
            "ew_power_unit",
            () -> new EwPowerUnitBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(5.0F, 10.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_278166_(PushReaction.BLOCK))
    );

    private EwBlocks() {
    }

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
