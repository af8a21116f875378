/*
 * The constructor only passes the entity type and level up to FP1VisualDebrisEntity, so every
 * behaviour is inherited from it.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class AlexaSpatiumVisualDebrisEntity extends FP1VisualDebrisEntity {
    public AlexaSpatiumVisualDebrisEntity(EntityType<? extends AlexaSpatiumVisualDebrisEntity> type, Level level) {
        super(type, level);
    }
}
