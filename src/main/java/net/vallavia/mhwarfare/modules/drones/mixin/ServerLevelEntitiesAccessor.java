/*
 * Casting a ServerLevel to this interface returns its private entityManager field; the Accessor
 * value, not the method name mhwarfare$bulletEntities, picks the field.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ServerLevelEntitiesAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> mhwarfare$bulletEntities();
}
