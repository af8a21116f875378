/*
 * Detonates a test definition at a fixed point and checks damage and knockback on player targets
 * at different distances. Targets stand 3 and 12 blocks east, 18 blocks east, 3 blocks west behind
 * a stone wall, and 3 blocks south as the owner whose UUID is passed to the detonation. The nearer
 * target must lose more health and be pushed harder along +x and upward. The targets 18 blocks
 * out, behind the wall and the owner must all keep full health, and the hidden one must not move.
 */
package net.vallavia.mhwarfare.modules.ordnance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDamageProfile;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDamageType;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDetonationProfile;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceFuseType;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceMassClass;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceRole;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import org.junit.jupiter.api.Test;

class OrdnanceDetonationTest {
    /**
     * This definition is built in code, so the test does not depend on loaded ordnance data.
     */
    private static final OrdnanceDefinition PROBE = new OrdnanceDefinition("test:probe", 1.0, OrdnanceMassClass.MEDIUM,
            EnumSet.of(OrdnanceRole.DRONE_PAYLOAD),
            new OrdnanceDamageProfile(OrdnanceDamageType.FRAGMENTATION, 8.0, 8.0, 64, 0.0, 1.0),
            new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 16.0, 0, 0, 0.0, false));

    @Test
    void damageAndPushFallOffWithDistanceAndExposure() {
        ExampleHost h = TestHost.get();
        Vec3 origin = new Vec3(1100.5, 100.5, 40.5);
        ServerPlayer near = target(h, "BlastNear", 1103.5, 100, 40.5);
        ServerPlayer far = target(h, "BlastFar", 1112.5, 100, 40.5);
        ServerPlayer outside = target(h, "BlastOutside", 1118.5, 100, 40.5);
        ServerPlayer hidden = target(h, "BlastHidden", 1097.5, 100, 40.5);
        ServerPlayer owner = target(h, "BlastOwner", 1100.5, 100, 43.5);
        // The wall fills x 1099, y 97..104, z 37..44, which is between the origin at x 1100.5 and
        // the hidden target at x 1097.5.
        for (int y = 97; y <= 104; y++) {
            for (int z = 37; z <= 44; z++) {
                h.overworld.m_7731_(new BlockPos(1099, y, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }

        OrdnanceDetonationService.detonate(h.overworld, null, origin, PROBE, owner.m_20148_());

        // Targets start at 20 health, so these figures are the damage each one took.
        float nearLoss = 20 - near.m_21223_();
        float farLoss = 20 - far.m_21223_();
        assertTrue(nearLoss > farLoss && farLoss > 0, nearLoss + " " + farLoss);
        assertEquals(20, outside.m_21223_());
        assertEquals(20, hidden.m_21223_());
        assertEquals(20, owner.m_21223_());
        // The targets stand east of the origin, so the push away from it shows up as positive x
        // velocity.
        assertTrue(near.m_20184_().f_82479_ > far.m_20184_().f_82479_ && far.m_20184_().f_82479_ > 0);
        assertTrue(near.m_20184_().f_82480_ > 0);
        assertEquals(Vec3.f_82478_, hidden.m_20184_());
    }

    /** Living targets with 20 health: players that join where the test needs them. */
    private static ServerPlayer target(ExampleHost h, String name, double x, double y, double z) {
        // A player is joined only the first time its name is used. After that the same player is
        // reused, so its health, motion and position are reset on every call.
        if (!h.players.containsKey(name)) {
            h.exec("player " + name + " " + x + " " + y + " " + z);
        }
        ServerPlayer player = h.players.get(name);
        player.m_21153_(20);
        player.m_20256_(Vec3.f_82478_);
        player.m_7678_(x, y, z, 0, 0);
        return player;
    }
}
