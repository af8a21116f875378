package net.vallavia.mhwarfare.modules.drones;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;

/** The airframe tests' share of the one booted host: ground near x=6000 and entity lookup. */
final class DroneTestWorld {
    private DroneTestWorld() {
    }

    static ExampleHost host() {
        ExampleHost host = TestHost.get();
        // No gamepad or GLFW here; control packets come from the test faster than real time.
        DroneGamepadSettings.get().enabled = false;
        MHWarfareConfig.SERVER.controlMaximumPacketsPerSecond.set(100000);
        // Start each test empty-handed, standing, with no menu open.
        host.exec("close");
        if (host.minecraft.f_91080_ != null) host.minecraft.m_91152_(null);
        if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
        host.player.m_20260_(false);
        host.player.m_150109_().m_6211_();
        host.player.m_150109_().f_35977_ = 0;
        // Warheads go off near the operator in these tests; the shared player must outlive them.
        host.player.m_20331_(true);
        return host;
    }

    /** Run after each airframe test: the shared player leaves as found (vulnerable, healthy, no menu, empty-handed). */
    static void tidy() {
        ExampleHost host = TestHost.get();
        host.exec("close");
        if (host.minecraft.f_91080_ != null) host.minecraft.m_91152_(null);
        if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
        host.player.m_20331_(false);
        host.player.m_21153_(host.player.m_21233_());
        // Blasts push the player; nothing damps a player's motion here, so stop it.
        host.player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        host.player.m_20260_(false);
        host.player.m_6858_(false);
        host.player.m_150109_().m_6211_();
        host.player.m_150109_().f_35977_ = 0;
    }

    static void floor(ExampleHost host, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                host.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
    }

    static <T extends Entity> T newest(ExampleHost host, Class<T> type) {
        T found = null;
        for (Entity e : host.overworld.m_8583_()) {
            if (type.isInstance(e) && (found == null || e.m_19879_() > found.m_19879_())) {
                found = type.cast(e);
            }
        }
        return found;
    }

    /** Puts one of the item in the owner's first hotbar slot and selects it (tests share the one player). */
    static ItemStack hold(ExampleHost host, String item) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("mhwarfare", item)));
        host.player.m_150109_().f_35977_ = 0;
        host.player.m_150109_().f_35974_.set(0, stack);
        return stack;
    }

    /** Saves the drone, loads the save into a fresh entity of its type and checks the fresh one saves the same. */
    static void assertSavesAndLoadsBack(ExampleHost host, Entity drone) {
        net.minecraft.nbt.CompoundTag saved = drone.m_20240_(new net.minecraft.nbt.CompoundTag());
        Entity loaded = drone.m_6095_().m_20615_(host.overworld);
        loaded.m_20258_(saved);
        net.minecraft.nbt.CompoundTag again = loaded.m_20240_(new net.minecraft.nbt.CompoundTag());
        org.junit.jupiter.api.Assertions.assertEquals(drone.m_146908_(), loaded.m_146908_(), 1.0E-3);
        org.junit.jupiter.api.Assertions.assertEquals(drone.m_146909_(), loaded.m_146909_(), 1.0E-3);
        saved.m_128473_("Rotation");
        again.m_128473_("Rotation");
        org.junit.jupiter.api.Assertions.assertEquals(saved, again);
    }

    static void ticks(ExampleHost host, int n) {
        for (int i = 0; i < n; i++) host.tick();
    }
}
