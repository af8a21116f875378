/*
 * Subclass whose only member is a constructor, so it inherits all FP1BoosterEntity behaviour
 * unchanged.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Geran2BoosterEntity extends FP1BoosterEntity {

    public Geran2BoosterEntity(EntityType<? extends Geran2BoosterEntity> type, Level level) {
        super(type, level);
    }
}
