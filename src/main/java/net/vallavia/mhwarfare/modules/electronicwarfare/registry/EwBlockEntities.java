/*
 * Declares block entity types for the control console and power unit blocks, and hands their
 * deferred register to the mod event bus. Each type's supplier calls get() on the matching
 * EwBlocks entry, so it can only run after Forge has registered blocks. Forge registers blocks
 * before block entity types, so the call succeeds. register must be called with the mod bus, or
 * neither type exists.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.registry;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwPowerUnitBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EwBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mhwarfare");
    /**
     * The type is tied to the console block alone, so it only covers block entities on that block.
     */
    public static final RegistryObject<BlockEntityType<EwControlConsoleBlockEntity>> EW_CONTROL_CONSOLE = BLOCK_ENTITY_TYPES.register(
            "ew_control_console",
            () -> BlockEntityType.Builder.m_155273_(EwControlConsoleBlockEntity::new, EwBlocks.EW_CONTROL_CONSOLE.get()).m_58966_(null)
    );
    public static final RegistryObject<BlockEntityType<EwPowerUnitBlockEntity>> EW_POWER_UNIT = BLOCK_ENTITY_TYPES.register(
            "ew_power_unit",
            () -> BlockEntityType.Builder.m_155273_(EwPowerUnitBlockEntity::new, EwBlocks.EW_POWER_UNIT.get()).m_58966_(null)
    );

    private EwBlockEntities() {
    }

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITY_TYPES.register(eventBus);
    }
}
