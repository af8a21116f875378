// Stand-in for net.minecraftforge.registries.ForgeRegistries: the registries the mod registers into and looks up.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only seven registries are declared here; Forge's class also holds others, such as fluids, biomes
 * and enchantments.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.create("minecraft:block", null);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.create("minecraft:item", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = RegistryManager.create("minecraft:sound_event", null);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.create("minecraft:entity_type", null);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = RegistryManager.create("minecraft:block_entity_type", null);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = RegistryManager.create("minecraft:particle_type", null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = RegistryManager.create("minecraft:menu", null);

    private ForgeRegistries() {
    }

    static void init() {
    }
}
