/*
 * Reports whether bullets may use chunk x,z: the level's chunk source lookup must return a chunk,
 * and the bullet entity storage must report true for the packed chunk position.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import net.vallavia.mhwarfare.modules.drones.mixin.ServerLevelEntitiesAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class BulletTerrainReadiness {

    private BulletTerrainReadiness() {
    }

    public static boolean ready(ServerLevel level, int x, int z) {
        return level.m_7726_().m_7131_(x, z) != null
                && ((ServerLevelEntitiesAccessor) level).mhwarfare$bulletEntities()
                .m_157507_(ChunkPos.m_45589_(x, z));
    }
}
