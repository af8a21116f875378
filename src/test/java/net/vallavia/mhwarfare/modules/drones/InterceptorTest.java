/*
 * Tests interceptor drones against targets already in the air: a P1-Sun against a hand-launched
 * Sych-1, a P1-Sun against an FP-1 leaving a heavy launcher, and an Alexa Spatium flown off a jet
 * catapult with stick input sent by the test. Each test spawns the interceptor, opens its control
 * menu through DroneControlAccess and presses buttons by the menu's container ID. It then checks
 * the target shows in the targeting list, commands or steers the intercept, and checks the
 * interceptor is gone and the target removed or damaged. Sych launches use a second player named
 * Pilot, created only when first needed.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumTargetingSystem;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.AlexaSpatiumControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.AlexaSpatiumSelectTargetC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunGuidanceCommandC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunData;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunTargetingSystem;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InterceptorTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /** A Sych-1 hand-launched by a second pilot standing on a tower, flying on past overhead. */
    private static Sych1Entity flyingSych(ExampleHost host, int x, int y, int z) {
        // The stone one block under the launch spot gives the second player something to stand on
        // at height y.
        host.exec("place minecraft:stone " + x + " " + (y - 1) + " " + z);
        // The Pilot player stays between tests, so it is created only when absent but teleported
        // into place every time.
        if (!host.players.containsKey("Pilot")) host.exec("player Pilot " + (x + 0.5) + " " + y + " " + (z + 0.5));
        // Pitch -10 tilts the pilot's view slightly upward before the frame is used.
        host.exec("as Pilot tp " + (x + 0.5) + " " + y + " " + (z + 0.5) + " 0 -10");
        host.exec("as Pilot give sych_1_frame");
        host.exec("as Pilot use");
        Sych1Entity sych = DroneTestWorld.newest(host, Sych1Entity.class);
        // After 30 ticks the Sych must report FLYING, otherwise the test fails here showing its
        // state.
        DroneTestWorld.ticks(host, 30);
        assertTrue(sych.getDroneState() == Sych1State.FLYING, "sych " + sych.getDroneState());
        return sych;
    }

    @Test
    void aP1SunListsTheSychOverheadTakesItAsTargetAndStrikesIt() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6440;
        DroneTestWorld.floor(host, x - 4, -4, x + 4, 4);
        host.exec("tp " + (x + 0.5) + " 64 -2.5 0 0");
        DroneTestWorld.hold(host, "p1_sun_frame");
        // The tier-5 warhead is set on the held frame stack before the frame is placed onto the
        // block at y 63.
        P1SunData.setWarhead(host.player.m_21205_(), ModItems.P1_SUN_WARHEAD_TIER_5.get().m_7968_());
        host.exec("useon " + x + " 63 0");
        P1SunEntity interceptor = DroneTestWorld.newest(host, P1SunEntity.class);
        assertNotNull(interceptor);
        assertTrue(DroneControlAccess.open(host.player, interceptor));
        P1SunControlMenu menu = (P1SunControlMenu) host.player.f_36096_;
        // Buttons go through the open menu's container ID: motors on, then the detonation-lock
        // toggle; only the motors are asserted afterwards.
        host.minecraft.f_91072_.m_105208_(menu.f_38840_, P1SunControlMenu.BUTTON_TOGGLE_MOTORS);
        host.minecraft.f_91072_.m_105208_(menu.f_38840_, P1SunControlMenu.BUTTON_TOGGLE_DETONATION_LOCK);
        assertTrue(interceptor.isMotorsArmed());

        // The Sych starts 30 blocks north of the interceptor and about 36 blocks above it.
        Sych1Entity sych = flyingSych(host, x, 100, -30);
        host.tick();
        // One tick passes before the targeting list is built from the player and the interceptor;
        // the Sych must be in it by UUID.
        List<P1SunTargetsS2CPacket.TargetEntry> inView = P1SunTargetingSystem.collect(host.player, interceptor);
        assertTrue(inView.stream().anyMatch(t -> t.uuid().equals(sych.m_20148_())), "targets " + inView);

        // The guidance command names the Sych by UUID; the loop then runs up to 400 ticks and
        // stops early once the interceptor has been removed.
        ModNetworking.sendToServer(new P1SunGuidanceCommandC2SPacket(interceptor.m_20148_(), true, sych.m_20148_()));
        for (int i = 0; i < 400 && !interceptor.m_213877_(); i++) {
            host.tick();
        }
        // The interceptor's warhead went off at the Sych and tore into its airframe (whether the
        // Sych also drops out of the sky depends on the damage rolls: a battery fire or a part
        // falling below flight condition).
        assertTrue(interceptor.m_213877_(), "interceptor at " + interceptor.m_20182_());
        // Either result passes: the Sych removed, or its structure condition below 1.0.
        assertTrue(sych.m_213877_() || DroneDamageSystem.getCondition(sych, DroneSubsystem.STRUCTURE) < 1.0,
                "sych " + sych.getDroneState() + " at " + sych.m_20182_());
        // The target and interceptor are discarded and the menu closed so nothing carries into the
        // next test.
        sych.m_146870_();
        host.exec("close");
        interceptor.m_146870_();
    }

    @Test
    void aP1SunTakesAnFp1InFlightAsTargetGuidesToItAndTheHeavyKillPathBringsItDown() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6420;
        // An FP-1 leaves a heavy launcher 150 blocks south of the interceptor, flying north at it.
        DroneTestWorld.floor(host, x - 6, 294, x + 6, 306);
        host.exec("place heavy_strike_launcher " + x + " 64 300");
        host.exec("tp " + (x + 3.5) + " 64 303.5 180 0");
        DroneTestWorld.hold(host, "fp_1_frame");
        FP1Data.setLaunchBooster(host.player.m_21205_(), ModItems.FP_1_LAUNCH_BOOSTER.get().m_7968_());
        host.exec("useon " + x + " 64 300");
        FP1Entity fp1 = DroneTestWorld.newest(host, FP1Entity.class);
        // Uses repeat up to 60 times, 10 ticks apart, until the FP-1 passes z 299, one block off
        // the launcher at z 300; it must also report flight released.
        for (int k = 0; k < 60 && fp1.m_20189_() > 299; k++) {
            host.exec("useon " + x + " 64 300");
            DroneTestWorld.ticks(host, 10);
        }
        assertTrue(fp1.isFlightReleased() && fp1.m_20189_() < 299, "fp-1 at " + fp1.m_20182_());

        // A small floor at z 146 to 154 holds the interceptor at z 150, 150 blocks from the
        // launcher.
        DroneTestWorld.floor(host, x - 4, 146, x + 4, 154);
        host.exec("tp " + (x + 0.5) + " 64 147.5 0 0");
        DroneTestWorld.hold(host, "p1_sun_frame");
        P1SunData.setWarhead(host.player.m_21205_(), ModItems.P1_SUN_WARHEAD_TIER_5.get().m_7968_());
        host.exec("useon " + x + " 63 150");
        P1SunEntity interceptor = DroneTestWorld.newest(host, P1SunEntity.class);
        assertTrue(DroneControlAccess.open(host.player, interceptor));
        P1SunControlMenu menu = (P1SunControlMenu) host.player.f_36096_;
        host.minecraft.f_91072_.m_105208_(menu.f_38840_, P1SunControlMenu.BUTTON_TOGGLE_MOTORS);
        host.minecraft.f_91072_.m_105208_(menu.f_38840_, P1SunControlMenu.BUTTON_TOGGLE_DETONATION_LOCK);
        // It shows in the interceptor's list once it climbs into the camera's view.
        boolean inView = false;
        // The FP-1 gets up to 200 ticks to enter the list; the failure message adds the camera's
        // forward vector to show where the interceptor was looking.
        for (int i = 0; i < 200 && !inView; i++) {
            host.tick();
            inView = P1SunTargetingSystem.collect(host.player, interceptor).stream().anyMatch(t -> t.uuid().equals(fp1.m_20148_()));
        }
        assertTrue(inView, "fp-1 at " + fp1.m_20182_() + " cam " + interceptor.getCameraForwardVector());

        ModNetworking.sendToServer(new P1SunGuidanceCommandC2SPacket(interceptor.m_20148_(), true, fp1.m_20148_()));
        for (int i = 0; i < 400 && !interceptor.m_213877_(); i++) {
            host.tick();
        }
        // It runs the FP-1 down from behind and its warhead goes off at it; an FP-1-class drone hit
        // by a P1-Sun goes to the heavy-kill resolver, which always kills: 98% a payload airburst
        // (the FP-1 is gone), otherwise a catastrophic fall (a crashed wreck).
        assertTrue(interceptor.m_213877_(), "interceptor at " + interceptor.m_20182_() + " fp-1 at " + fp1.m_20182_());
        // The heavy-kill path records its result in the FP-1's persistent data under this key, so
        // the key proves that path ran whichever outcome was rolled.
        assertTrue(fp1.getPersistentData().m_128441_("MHWarfareP1SunHeavyKillOutcome"), "fp-1 " + fp1.getPersistentData());
        assertTrue(fp1.m_213877_() || fp1.isCrashed(), "fp-1 at " + fp1.m_20182_() + " health " + fp1.getHealthValue());
        host.exec("close");
        fp1.m_146870_();
    }

    @Test
    void anAlexaSpatiumOffItsCatapultListsTheSychTakesItAndTheOperatorFliesItInAndDetonates() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6540;
        DroneTestWorld.floor(host, x - 5, -5, x + 5, 5);
        host.exec("place jet_interceptor_catapult " + x + " 64 0");
        host.exec("tp " + (x + 3.5) + " 64 3.5 180 0");
        DroneTestWorld.hold(host, "alexa_spatium_frame");
        host.exec("useon " + x + " 64 0");
        AlexaSpatiumEntity alexa = DroneTestWorld.newest(host, AlexaSpatiumEntity.class);
        // Using the frame on the catapult leaves the jet locked to it until the release button.
        assertTrue(alexa.isJetCatapultLocked());
        assertTrue(DroneControlAccess.open(host.player, alexa));
        int menu = host.player.f_36096_.f_38840_;
        // The container ID is kept in menu so later button presses reuse it.
        host.minecraft.f_91072_.m_105208_(menu, AlexaSpatiumControlMenu.BUTTON_ENGINE_TOGGLE);
        // The open control screen sends its own (centred) stick packets each client tick; the test's
        // stick numbers its packets well ahead of the screen's so the newest input is the test's.
        int sequence = 1_000_000;
        // Spool the turbine up on the catapult, then release.
        for (int i = 0; i < 200; i++) {
            // 200 ticks of throttle 1.0 with the other three axes at zero, each packet taking the
            // next sequence number.
            ModNetworking.sendToServer(new AlexaSpatiumControlInputC2SPacket(alexa.m_20148_(), 1.0F, 0.0F, 0.0F, 0.0F, sequence++));
            host.tick();
        }
        // The release button must set flight-released at once, before any further tick.
        host.minecraft.f_91072_.m_105208_(menu, AlexaSpatiumControlMenu.BUTTON_RELEASE);
        assertTrue(alexa.isFlightReleased());

        // A Sych-1 coming the other way, 250 blocks out.
        host.exec("place minecraft:stone " + x + " 99 -250");
        if (!host.players.containsKey("Pilot")) host.exec("player Pilot " + (x + 0.5) + " 100 -249.5");
        host.exec("as Pilot tp " + (x + 0.5) + " 100 -249.5 0 -10");
        host.exec("as Pilot give sych_1_frame");
        host.exec("as Pilot use");
        Sych1Entity sych = DroneTestWorld.newest(host, Sych1Entity.class);
        // One tick after launch the Sych must already be in the Alexa's list, which uses the same
        // entry type as the P1-Sun's.
        host.tick();
        List<P1SunTargetsS2CPacket.TargetEntry> inView = AlexaSpatiumTargetingSystem.collect(host.player, alexa);
        assertTrue(inView.stream().anyMatch(t -> t.uuid().equals(sych.m_20148_())), "targets " + inView);
        // The selection packet needs one tick before the Alexa reports the Sych as its selected
        // target.
        ModNetworking.sendToServer(new AlexaSpatiumSelectTargetC2SPacket(alexa.m_20148_(), sych.m_20148_()));
        host.tick();
        assertEquals(sych.m_20148_(), alexa.getSelectedTargetUUID());

        // The operator keeps the nose on the target and fires the charge once it is inside the
        // blast radius (11 blocks).
        boolean fired = false;
        for (int i = 0; i < 300 && !fired; i++) {
            // Pitch input is proportional: the wanted nose angle toward the Sych minus current
            // pitch, times 0.05, clamped to ±0.6. Example: dy 36 over run 100 gives atan2 about
            // 19.8 degrees, wanted -19.8; from level flight (-19.8 - 0) × 0.05 ≈ -0.99, clamped to
            // -0.6. Run is floored at 1 so the angle stays defined near straight above or below.
            double dy = sych.m_20186_() - alexa.m_20186_();
            double run = Math.hypot(sych.m_20185_() - alexa.m_20185_(), sych.m_20189_() - alexa.m_20189_());
            double wantedNoseDown = -Math.toDegrees(Math.atan2(dy, Math.max(run, 1.0)));
            float pitch = (float) Math.max(-0.6, Math.min(0.6, (wantedNoseDown - alexa.m_146909_()) * 0.05));
            ModNetworking.sendToServer(new AlexaSpatiumControlInputC2SPacket(alexa.m_20148_(), 1.0F, pitch, 0.0F, 0.0F, sequence++));
            host.tick();
            // The charge goes off inside 9 blocks, 2 short of the 11-block radius, and the loop
            // ends after the press.
            if (alexa.m_20270_(sych) < 9.0F) {
                host.minecraft.f_91072_.m_105208_(menu, AlexaSpatiumControlMenu.BUTTON_AIR_DETONATE);
                fired = true;
            }
        }
        assertTrue(fired, "never came within 9 blocks: alexa " + alexa.m_20182_() + " sych " + sych.m_20182_());
        // One tick after the detonate button the Alexa must be gone.
        host.tick();
        assertTrue(alexa.m_213877_());
        assertTrue(sych.m_213877_() || DroneDamageSystem.getCondition(sych, DroneSubsystem.STRUCTURE) < 1.0,
                "sych " + sych.getDroneState());
        sych.m_146870_();
    }
}
