/*
 * Adds nothing of its own: the constructor passes the type and level straight to
 * FP1VisualDebrisEntity, so it inherits all of that class's behaviour.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class UJ25VisualDebrisEntity extends FP1VisualDebrisEntity {
    public UJ25VisualDebrisEntity(EntityType<? extends UJ25VisualDebrisEntity> entityType, Level level) {
        super(entityType, level);
    }
}
