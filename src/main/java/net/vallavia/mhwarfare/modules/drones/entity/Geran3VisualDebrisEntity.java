/*
 * Declares a distinct debris entity type that adds nothing to FP1VisualDebrisEntity beyond its own
 * constructor type.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Geran3VisualDebrisEntity extends FP1VisualDebrisEntity
{
    public Geran3VisualDebrisEntity(final EntityType<? extends Geran3VisualDebrisEntity> type, final Level level)
    {
        super(type, level);
    }
}
