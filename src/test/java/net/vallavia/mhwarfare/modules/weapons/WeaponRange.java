package net.vallavia.mhwarfare.modules.weapons;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineState;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74State;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineState;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;

/** The weapons tests' firing range at x=2000: a stone floor and backstop, the player at its south end looking down range (+z). */
final class WeaponRange {
    static final int X = 2000;

    private WeaponRange() {
    }

    /** Clears the player's inventory and cooldowns, lays the floor and stands the player at (2000.5, 64, z) facing +z. */
    static ExampleHost reset(double z) {
        ExampleHost host = TestHost.get();
        ServerPlayer player = host.player;
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        for (Item item : ForgeRegistries.ITEMS) player.m_36335_().m_41527_(item);
        for (int x = X - 12; x <= X + 12; x++) {
            for (int dz = -4; dz <= 40; dz++) {
                host.overworld.m_7731_(new BlockPos(x, 63, (int) Math.floor(z) + dz), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        // A backstop 35 blocks down range, so no bullet leaves this test's range for another's.
        for (int x = X - 2; x <= X + 2; x++) {
            for (int y = 64; y <= 68; y++) {
                host.overworld.m_7731_(new BlockPos(x, y, (int) Math.floor(z) + 35), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        player.m_7678_(X + 0.5, 64, z, 0, 0);
        TestHost.run("tick");
        return host;
    }

    static Item item(String name) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("mhwarfare", name));
    }

    /** A Makarov PM with a magazine of the given PM rounds inserted (or none when rounds < 0), put in the selected slot. */
    static ItemStack holdPistol(int rounds) {
        ItemStack pistol = new ItemStack(item("makarov_pm"));
        if (rounds >= 0) {
            ItemStack magazine = new ItemStack(item("makarov_pm_magazine"));
            for (int i = 0; i < rounds; i++) MakarovMagazineState.push(magazine, CartridgeProfile.PM);
            MakarovPMState.setMagazine(pistol, magazine);
        }
        return hold(pistol);
    }

    /** An AK-74M with a magazine of the given rounds (7N6 unless named) inserted, put in the selected slot. */
    static ItemStack holdRifle(int rounds) {
        return holdRifle(rounds, CartridgeProfile.N6);
    }

    static ItemStack holdRifle(int rounds, CartridgeProfile profile) {
        ItemStack rifle = new ItemStack(item("ak_74m"));
        ItemStack magazine = new ItemStack(item("ak_74m_magazine"));
        for (int i = 0; i < rounds; i++) AK74MagazineState.push(magazine, profile);
        AK74State.setMagazine(rifle, magazine);
        return hold(rifle);
    }

    static ItemStack hold(ItemStack stack) {
        ServerPlayer player = TestHost.get().player;
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, stack);
        return stack;
    }

    static ItemStack held() {
        return TestHost.get().player.m_21205_();
    }

    static LivingEntity zombie(Level level, double x, double y, double z) {
        Entity zombie = EntityType.m_20632_("minecraft:zombie").orElseThrow().m_20615_(level);
        zombie.m_7678_(x, y, z, 180, 0);
        level.m_7967_(zombie);
        return (LivingEntity) zombie;
    }
}
