/*
 * Adds nothing of its own: the constructor passes the type and level straight to FP1BoosterEntity,
 * so it inherits all of that class's behaviour.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class UJ25BoosterEntity extends FP1BoosterEntity {
    public UJ25BoosterEntity(EntityType<? extends UJ25BoosterEntity> entityType, Level level) {
        super(entityType, level);
    }
}
