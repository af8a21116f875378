/*
 * Registers the two entity types for the mortar module under the mhwarfare namespace: the placed
 * 82mm mortar and its O-832DU shell. Both are MISC category, and each is built only when the
 * deferred register fires after register has been given the event bus.
 */
package net.vallavia.mhwarfare.modules.mortars.registry;

import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MortarEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhwarfare");

    /**
     * Builder values for the mortar itself: 1.15F and 1.45F for m_20699_, 12 for m_20702_ and 1
     * for m_20717_. The same registry name is passed to m_20712_.
     */
    public static final RegistryObject<EntityType<Mortar82mmEntity>> MORTAR_82MM = ENTITY_TYPES.register("mortar_82mm",
            () -> EntityType.Builder.<Mortar82mmEntity>m_20704_(Mortar82mmEntity::new, MobCategory.MISC)
                    .m_20699_(1.15F, 1.45F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("mortar_82mm"));

    /**
     * The shell uses much smaller m_20699_ values (0.18F), and 72 for m_20702_ where the mortar
     * uses 12. Only the entity class and name differ otherwise.
     */
    public static final RegistryObject<EntityType<MortarShell82mmO832duEntity>> MORTAR_SHELL_82MM_O832DU = ENTITY_TYPES.register("mortar_shell_82mm_o832du",
            () -> EntityType.Builder.<MortarShell82mmO832duEntity>m_20704_(MortarShell82mmO832duEntity::new, MobCategory.MISC)
                    .m_20699_(0.18F, 0.18F)
                    .m_20702_(72)
                    .m_20717_(1)
                    .m_20712_("mortar_shell_82mm_o832du"));

    private MortarEntities() {}

    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
