/*
 * Registers the Stinger missile and its debris as entity types under the mod namespace. Both use
 * constructor references with MobCategory.MISC and are built lazily when the deferred register
 * fires; register(IEventBus) attaches it to the bus.
 */
package net.vallavia.mhwarfare.modules.ordnance.registry;

import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileDebrisEntity;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OrdnanceEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhwarfare");

    /**
     * The string passed to m_20712_ repeats the registry name; keep the two in step if either is
     * renamed.
     */
    public static final RegistryObject<EntityType<StingerMissileEntity>> STINGER_MISSILE =
            ENTITY_TYPES.register("stinger_missile", () -> EntityType.Builder.<StingerMissileEntity>m_20704_(
                            StingerMissileEntity::new,
                            MobCategory.MISC
                    )
                    .m_20699_(0.22F, 0.22F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("stinger_missile"));

    /**
     * Builder values differ from the missile's: 0.32/0.2 instead of 0.22/0.22, 40 instead of 64,
     * and 2 instead of 1.
     */
    public static final RegistryObject<EntityType<StingerMissileDebrisEntity>> STINGER_MISSILE_DEBRIS =
            ENTITY_TYPES.register("stinger_missile_debris", () -> EntityType.Builder.<StingerMissileDebrisEntity>m_20704_(
                            StingerMissileDebrisEntity::new,
                            MobCategory.MISC
                    )
                    .m_20699_(0.32F, 0.2F)
                    .m_20702_(40)
                    .m_20717_(2)
                    .m_20712_("stinger_missile_debris"));

    private OrdnanceEntities() {
    }

    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
