/*
 * Drives the weapons range for two checks. A single pistol shot drops exactly one spent casing,
 * which falls to the floor, settles and is removed after SpentCasingMath.LIFETIME_TICKS. A
 * cartridge fired in a level of its own is saved while still in flight. A second server reading
 * the same world folder then restores the level, the target and the bullet, and the target takes
 * damage within ten ticks.
 */
package net.vallavia.mhwarfare.modules.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingEntity;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingMath;
import net.vallavia.mhwarfare.modules.weapons.damage.InfantryHitscan;
import org.junit.jupiter.api.Test;

/** Spent casings fall, settle and expire; bullets in flight are saved with their level and resumed when the save is read back. */
class CasingsAndSavedBulletsTest {
    @Test
    void eachShotEjectsACasingThatFallsSettlesAndIsGoneAfterItsLifetime() {
        ExampleHost host = WeaponRange.reset(800.5);
        WeaponRange.holdPistol(8);
        TestHost.run("key key.attack");
        // The box spans a few blocks around the shooter at x=X, z from 796 to 805, and exactly one
        // casing inside it means one casing per shot.
        List<SpentCasingEntity> casings = host.overworld.m_45976_(SpentCasingEntity.class,
                new AABB(WeaponRange.X - 4, 60, 796, WeaponRange.X + 5, 70, 805));
        assertEquals(1, casings.size());
        SpentCasingEntity casing = casings.get(0);
        // Above 64.5 means the casing starts above the floor it later settles on at y=64.
        assertTrue(casing.m_20186_() > 64.5, "ejected at hand height: " + casing.m_20186_());

        // Sixty ticks are enough for the casing to fall and settle, and it must still exist, so
        // its lifetime is longer than that.
        TestHost.run("tick 60");
        assertTrue(casing.isSettled());
        assertFalse(casing.m_213877_());
        assertEquals(64.0, casing.m_20186_(), 0.1);
        TestHost.run("tick " + SpentCasingMath.LIFETIME_TICKS);
        assertTrue(casing.m_213877_());
    }

    @Test
    void aBulletInFlightIsSavedWithItsLevelAndResumedWhenTheSaveIsReadBack() {
        ExampleHost host = WeaponRange.reset(900.5);
        // A level of its own, so reading it back touches no other test's world.
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("mhwarfare", "weapons_save_range"));
        ServerLevel range = host.server.createLevel(key);
        // A single block at y=63 under the target's spot gives the zombie something to stand on at
        // y=64.
        range.m_7731_(new BlockPos(WeaponRange.X, 63, 1100), Blocks.f_50069_.m_49966_(), 2);
        WeaponRange.zombie(range, WeaponRange.X + 0.5, 64, 1100.5);
        // Fired just before one tick and the save, so the bullet is still in flight when the level
        // is written.
        InfantryHitscan.fireCartridge(range, host.player, CartridgeProfile.N6);
        TestHost.run("tick", "save");

        // A new start on the same world folder: the level, its target and the bullet come back from the save.
        MinecraftServer next = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"));
        ServerLevel again = next.createLevel(key);
        LivingEntity target = again.m_45976_(LivingEntity.class, new AABB(WeaponRange.X, 63, 1099, WeaponRange.X + 1, 67, 1102)).get(0);
        assertEquals(20.0F, target.m_21223_());
        // Ten ticks on the new server give the resumed bullet time to reach the target before the
        // health check.
        for (int i = 0; i < 10; i++) next.tickServer();
        next.unloadAll();
        assertTrue(target.m_21223_() < 20.0F, "health " + target.m_21223_());
    }
}
