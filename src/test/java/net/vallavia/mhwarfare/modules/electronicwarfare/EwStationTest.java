/*
 * Covers the EW control console block entity. It is placed from the item, with the owner recorded,
 * fitted with three parts through its menu, charged with a block item, and switched in mode and
 * power by screen clicks. Tests then check energy and heat per tick, overheating forced through
 * saved NBT values, and damage from a projectile event and from explosions until the block is
 * destroyed. listed() shows whether EwStationService lists the console in dimension
 * Level.f_46428_; it is used to see the console appear once active and disappear after overheating
 * or removal.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.EwControlConsoleScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.EwControlConsoleMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlocks;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationMode;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationService;
import org.junit.jupiter.api.Test;

/** The EW control console: placing, fitting, charging, its screen, its tick and the damage it takes. */
class EwStationTest {
    /**
     * Stations are matched to the console by block position.
     */
    private static boolean listed(EwControlConsoleBlockEntity console) {
        ExampleHost h = EwWorld.host();
        return EwStationService.get(h.server).snapshot(Level.f_46428_).stream()
                .anyMatch(station -> station.pos().equals(console.m_58899_()));
    }

    @Test
    void placedConsoleIsOwnedFittedChargedAndSwitchedFromItsScreen() {
        ExampleHost h = EwWorld.host();
        h.player.m_150109_().m_6211_();
        // The console is placed on top of the block at y 63, so it is read back at y 64.
        TestHost.run("place minecraft:stone 4000 63 0", "tp 4000 64 2", "give ew_control_console", "useon 4000 63 0");
        EwControlConsoleBlockEntity console = (EwControlConsoleBlockEntity) h.overworld.m_7702_(new BlockPos(4000, 64, 0));
        assertEquals(h.player.m_20148_(), console.getOwnerUuid());

        TestHost.run("give ew_transmitter", "give ew_antenna", "give ew_power_unit", "give minecraft:redstone_block",
                "useon 4000 64 0");
        EwControlConsoleMenu menu = assertInstanceOf(EwControlConsoleMenu.class, h.player.f_36096_);
        assertInstanceOf(EwControlConsoleScreen.class, h.minecraft.f_91080_);
        // Slot 0 must refuse an antenna.
        assertFalse(menu.m_38853_(0).m_5857_(new ItemStack(EwItems.EW_ANTENNA.get())), "the transmitter slot takes only a transmitter");
        // These three slot commands move the given parts into the console, after which all its
        // components are present.
        TestHost.run("slot 30", "slot 31", "slot 32", "close");
        assertTrue(console.hasAllComponents());

        int before = console.getStoredEnergy();
        // The fourth item given, the block, is selected; one use adds exactly 5_000_000 energy.
        String charged = TestHost.run("select 3", "useon 4000 64 0");
        assertEquals(before + 5_000_000, console.getStoredEnergy(), charged);
        assertTrue(h.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "the redstone block is used up");

        // From the console's starting state this click sequence gives enabled, VIDEO_LINK, 60
        // percent power and range shown; the single click 2 afterwards lowers the power by 10, to
        // 50.
        TestHost.run("select 0", "useon 4000 64 0", "click 0", "click 1", "click 3", "click 4", "tick");
        assertTrue(console.isEnabled() && console.isStationActive());
        assertEquals(EwStationMode.VIDEO_LINK, console.getMode());
        assertEquals(60, console.getPowerPercent());
        assertTrue(console.isShowRangeEnabled());
        TestHost.run("click 2", "close");
        assertEquals(50, console.getPowerPercent());
        assertTrue(listed(console));
        EwWorld.remove(console);
        assertFalse(listed(console), "a removed console is no longer listed");
    }

    @Test
    void activeConsoleSpendsEnergyHeatsWearsAndOverheats() {
        EwControlConsoleBlockEntity console = EwWorld.console(4010, 0, true);
        assertTrue(console.isStationActive() && listed(console));
        int energy = console.getStoredEnergy();
        double temperature = console.getTemperatureCelsius();
        EwWorld.ticks(1);
        // One active tick costs exactly the reported energy cost per tick.
        assertEquals(energy - console.getEnergyCostPerTick(), console.getStoredEnergy());
        assertTrue(console.getTemperatureCelsius() > temperature);

        // The saved tag is edited and loaded back, so the key names must match those the console
        // saves; Mode is stored as an ordinal, so reordering EwStationMode would change which mode
        // this sets.
        CompoundTag hot = console.m_187482_();
        hot.m_128347_("TemperatureC", 100.0D);
        hot.m_128405_("Mode", EwStationMode.BROADBAND.ordinal());
        hot.m_128405_("PowerPercent", 100);
        console.m_142466_(hot);
        // Twenty-five ticks at 100 °C in BROADBAND at full power wear the transmitter.
        EwWorld.ticks(25);
        assertTrue(console.getTransmitterHealthPermille() < 1000, "running hot wears the transmitter");

        CompoundTag limit = console.m_187482_();
        // The temperature is set just under the overheating point so that three active ticks cross
        // it.
        limit.m_128347_("TemperatureC", 104.99D);
        console.m_142466_(limit);
        EwWorld.ticks(3);
        assertTrue(console.isOverheated());
        assertFalse(console.isEnabled() || console.isStationActive());
        assertFalse(listed(console), "an overheated console stops jamming");
        console.toggleEnabled();
        assertFalse(console.isEnabled(), "an overheated console cannot be switched on again");
        EwWorld.remove(console);
    }

    @Test
    void consoleWithoutEnergyOrPartsStaysOff() {
        EwControlConsoleBlockEntity console = EwWorld.console(4015, 0, false);
        // With the antenna slot emptied the console is missing a part, so toggling must leave it
        // off.
        console.m_8016_(EwControlConsoleBlockEntity.SLOT_ANTENNA);
        console.toggleEnabled();
        assertFalse(console.isEnabled(), "a console missing a part cannot be switched on");
        EwWorld.remove(console);
    }

    @Test
    void projectilesAndBlastsLowerHealthAndZeroDestroysTheConsole() {
        ExampleHost h = EwWorld.host();
        EwControlConsoleBlockEntity console = EwWorld.console(4030, 0, false);
        BlockPos pos = console.m_58899_();

        // An anonymous arrow with speed 1.5 along z, built with the raw type from castType.
        AbstractArrow dart = new AbstractArrow(castType(), h.overworld) { };
        dart.m_20334_(0.0D, 0.0D, 1.5D);
        // The hit at y 64.8 lands on the upper half of the console at y 64, and the impact stops
        // without dealing damage.
        ProjectileImpactEvent impact = new ProjectileImpactEvent(dart,
                new BlockHitResult(new Vec3(4030.5D, 64.8D, 0.0D), Direction.NORTH, pos, false));
        MinecraftForge.EVENT_BUS.post(impact);
        assertEquals(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE, impact.getImpactResult());
        assertTrue(console.getAntennaHealthPermille() < 1000, "a hit on the upper half damages the antenna");

        int health = console.getConsoleHealthPermille();
        // An explosion one block east lowers health without breaking the block.
        h.overworld.m_254849_(null, 4031.5D, 64.5D, 0.5D, 2.0F, Level.ExplosionInteraction.TNT);
        assertTrue(console.getConsoleHealthPermille() < health, "an explosion next to it lowers its health");
        assertTrue(h.overworld.m_8055_(pos).m_60713_(EwBlocks.EW_CONTROL_CONSOLE.get()), "the blast does not break the console itself");

        health = console.getConsoleHealthPermille();
        EwStationBlastDamage.apply(h.overworld, null, Vec3.m_82512_(pos), 4.0D, 600);
        assertTrue(console.getConsoleHealthPermille() < health);
        // At most six heavy blasts are applied, stopping as soon as the block entity is gone, so
        // the loop ends even if the console never breaks.
        for (int i = 0; i < 6 && h.overworld.m_7702_(pos) != null; i++) {
            EwStationBlastDamage.apply(h.overworld, null, Vec3.m_82512_(pos), 4.0D, 5000);
        }
        assertTrue(console.isCompletelyDestroyed());
        assertFalse(h.overworld.m_8055_(pos).m_60713_(EwBlocks.EW_CONTROL_CONSOLE.get()), "at zero the block is destroyed");
    }

    /**
     * A raw cast lets EntityType.f_147036_ serve as an arrow entity type for the anonymous
     * subclass.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EntityType<? extends AbstractArrow> castType() {
        return (EntityType) EntityType.f_147036_;
    }
}
