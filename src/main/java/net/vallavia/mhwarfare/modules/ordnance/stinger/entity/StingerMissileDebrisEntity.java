/*
 * Gives Stinger missile debris its own entity type while reusing the parent visual-debris
 * behaviour unchanged, with the constructor only forwarding the type and level.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.entity;

import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class StingerMissileDebrisEntity extends FP1VisualDebrisEntity {
    public StingerMissileDebrisEntity(EntityType<? extends StingerMissileDebrisEntity> type, Level level) {
        super(type, level);
    }
}
