/*
 * Declares the mod's entity types in a deferred register under the "mhwarfare" namespace and
 * attaches that register to an event bus, so the single spent-casing type is built when
 * registration fires rather than when the class loads.
 */
package net.vallavia.mhwarfare.modules.weapons.registry;

import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WeaponEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhwarfare");

    /**
     * The supplier runs only during registration, and the builder's final call receives the same
     * "spent_casing" string that serves as the registry key.
     */
    public static final RegistryObject<EntityType<SpentCasingEntity>> SPENT_CASING =
            ENTITY_TYPES.register("spent_casing", () -> EntityType.Builder
                    .<SpentCasingEntity>m_20704_(SpentCasingEntity::new, MobCategory.MISC)
                    .m_20699_(0.08f, 0.05f)
                    .m_20702_(48)
                    .m_20717_(2)
                    .m_20712_("spent_casing"));

    private WeaponEntities() {}

    /**
     * Call once with the mod event bus; SPENT_CASING has no value to get() until the entity
     * registration event has run.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
