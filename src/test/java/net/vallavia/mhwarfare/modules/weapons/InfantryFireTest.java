/*
 * Fires weapons end to end through the test host: each test resets the range with WeaponRange,
 * puts a loaded pistol or rifle in hand, and drives it with key and tick commands through
 * TestHost.run. Rounds and cooldowns change on the key press itself, while a hit lands only after
 * the bullet has flown for some ticks. Each test uses its own stretch of the range in z, so the
 * tests do not share targets.
 */
package net.vallavia.mhwarfare.modules.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74State;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import org.junit.jupiter.api.Test;

/** The fire action sent by the client's left click, its bullet flown over ticks, and its refusals. */
class InfantryFireTest {
    @Test
    void pistolShotUsesARoundSetsTheCooldownAndHurtsTheMobInItsPath() {
        ExampleHost host = WeaponRange.reset(100.5);
        ItemStack pistol = WeaponRange.holdPistol(8);
        // Ten blocks straight down range (z 110.5 against the player's 100.5) on the player's
        // centre line, so an unaimed shot along +z meets it.
        LivingEntity target = WeaponRange.zombie(host.overworld, WeaponRange.X + 0.5, 64, 110.5);

        TestHost.run("key key.attack");
        // Checked before any tick, so the round is taken on the key press: 8 loaded minus 1 gives
        // 7.
        assertEquals(7, MakarovPMState.rounds(WeaponRange.held()));
        assertTrue(host.player.m_36335_().m_41519_(pistol.m_41720_()));
        // Three ticks let the bullet fly the ten blocks; the zombie starts at 20 health, so any
        // hit shows below that.
        TestHost.run("tick 3");
        assertTrue(target.m_21223_() < 20.0F, "health " + target.m_21223_());
        assertEquals("mhwarfare.bullet", target.m_21225_().m_19385_());
    }

    @Test
    void againstArmourA7N22RoundHurtsMoreThanA7N6AtTheSameRange() {
        // 7N22's hit is already reduced by its share of the armour; its bullet_ap type bypasses the rest.
        float[] damage = new float[2];
        for (int i = 0; i < 2; i++) {
            ExampleHost host = WeaponRange.reset(150.5);
            // 7N6 on the first pass and 7N22 on the second, each on a freshly reset range at the
            // same z.
            WeaponRange.holdRifle(1, i == 0 ? CartridgeProfile.N6 : CartridgeProfile.N22);
            LivingEntity target = WeaponRange.zombie(host.overworld, WeaponRange.X + 0.5, 64, 170.5);
            // The rifle starts on safe, so one selector press, given five ticks, moves it to semi
            // before the shot.
            TestHost.run("attribute " + target.m_19879_() + " generic.armor 20",
                    "key key.mhwarfare.weapon_safety", "tick 5", "key key.attack", "tick 3");
            assertEquals(i == 0 ? "mhwarfare.bullet" : "mhwarfare.bullet_ap", target.m_21225_().m_19385_());
            damage[i] = 20.0F - target.m_21223_();
            // Removed so it cannot block the next pass, whose zombie spawns on the same spot.
            target.m_146870_();
        }
        assertTrue(damage[1] > damage[0], "7N6 " + damage[0] + ", 7N22 " + damage[1]);
    }

    @Test
    void aHeadshotDoesTwiceTheDamageOfABodyShot() {
        ExampleHost host = WeaponRange.reset(200.5);
        WeaponRange.holdPistol(8);
        // Same range, same round: one zombie with its head at eye level ahead, one to the east shot low in the body.
        LivingEntity head = WeaponRange.zombie(host.overworld, WeaponRange.X + 0.5, 64, 210.0);
        // 9.5 blocks from the player's x of 2000.5, matching the head zombie's 9.5 blocks down
        // range, so both bullets fly equally far.
        LivingEntity body = WeaponRange.zombie(host.overworld, WeaponRange.X + 10.0, 64, 200.5);
        // After the head shot the player is put back on the same spot facing east (yaw -90) and
        // pitched 4.5 degrees down, so the second round hits the body low.
        TestHost.run("key key.attack", "tick 20", "tp 2000.5 64 200.5 -90 4.5", "key key.attack", "tick 3");
        float headDamage = 20.0F - head.m_21223_();
        float bodyDamage = 20.0F - body.m_21223_();
        // Checked first so a miss fails here with its own message rather than as an infinite or
        // NaN ratio.
        assertTrue(bodyDamage > 0.0F, "body " + bodyDamage);
        // Head damage over body damage must be 2 within 0.1; 6 against 3, for example, gives 2.0.
        assertEquals(2.0, headDamage / bodyDamage, 0.1, "head " + headDamage + " body " + bodyDamage);
    }

    @Test
    void aHardBlockStopsTheBullet() {
        ExampleHost host = WeaponRange.reset(300.5);
        WeaponRange.holdPistol(8);
        // Two stacked stone blocks five blocks ahead (y 64 and 65) cover the eye line the bullet
        // starts on.
        host.overworld.m_7731_(new BlockPos(WeaponRange.X, 64, 305), Blocks.f_50069_.m_49966_(), 3);
        host.overworld.m_7731_(new BlockPos(WeaponRange.X, 65, 305), Blocks.f_50069_.m_49966_(), 3);
        LivingEntity behind = WeaponRange.zombie(host.overworld, WeaponRange.X + 0.5, 64, 310.5);
        TestHost.run("key key.attack", "tick 5");
        // The round is spent even though the wall takes it.
        assertEquals(7, MakarovPMState.rounds(WeaponRange.held()));
        assertEquals(20.0F, behind.m_21223_());
    }

    @Test
    void emptyMissingAndSafeMagazinesDoNotFireAndSaySo() {
        WeaponRange.reset(400.5);
        // A count of 0 inserts an empty magazine, while a negative count, used next, inserts none.
        WeaponRange.holdPistol(0);
        assertTrue(TestHost.run("key key.attack").contains("message.mhwarfare.makarov.empty_magazine"));
        WeaponRange.reset(400.5);
        WeaponRange.holdPistol(-1);
        assertTrue(TestHost.run("key key.attack").contains("message.mhwarfare.makarov.no_magazine"));
        WeaponRange.reset(400.5);
        ItemStack pistol = WeaponRange.holdPistol(8);
        MakarovPMState.setSafety(pistol, true);
        assertTrue(TestHost.run("key key.attack").contains("message.mhwarfare.makarov.safety_on"));
        assertEquals(8, MakarovPMState.rounds(WeaponRange.held()));
    }

    @Test
    void theRifleSelectorCyclesSafeSemiAutoAndAutoRepeatsWhileHeld() {
        WeaponRange.reset(500.5);
        WeaponRange.holdRifle(30);
        // Three presses must report modes 1, 2, then 0, wrapping back to safe.
        String out = TestHost.run("key key.mhwarfare.weapon_safety", "tick 5",
                "key key.mhwarfare.weapon_safety", "tick 5", "key key.mhwarfare.weapon_safety", "tick 5");
        assertTrue(out.matches("(?s).*mode_1.*mode_2.*mode_0.*"), out);
        assertEquals(0, AK74State.mode(WeaponRange.held()));
        assertTrue(TestHost.run("key key.attack", "tick 5").contains("message.mhwarfare.ak74.safety_on"));
        assertEquals(30, AK74State.rounds(WeaponRange.held()));

        // From safe one press gives semi, where the held attack fires only once: 30 down to 29.
        TestHost.run("key key.mhwarfare.weapon_safety", "tick 5", "key key.attack 10", "tick 5");
        assertEquals(29, AK74State.rounds(WeaponRange.held()), "semi fires once per press");
        TestHost.run("key key.mhwarfare.weapon_safety", "tick 5", "key key.attack 10", "tick 5");
        // One more press gives auto, which must spend at least three more rounds on the same held
        // attack.
        assertTrue(AK74State.rounds(WeaponRange.held()) <= 26, "auto: " + AK74State.rounds(WeaponRange.held()));
    }
}
