/*
 * Registers the module's items: the console item bound to its block, and three component items
 * that share the transmitter, antenna and power-unit names but carry only an EwComponentItem.Kind.
 * It also registers the Chuyka detector and its external battery. Suppliers run during Forge's
 * item registration, which comes after blocks. The console item's
 * EwBlocks.EW_CONTROL_CONSOLE.get() depends on that order. register must receive the mod bus
 * before any item exists.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.registry;

import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.EwComponentItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.EwControlConsoleItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EwItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhwarfare");
    public static final RegistryObject<Item> EW_CONTROL_CONSOLE = ITEMS.register(
            "ew_control_console",
            () -> new EwControlConsoleItem(EwBlocks.EW_CONTROL_CONSOLE.get(), new Item.Properties().m_41487_(1))
    );
    /**
     * This item is built from a Kind value only, and the ew_transmitter block is not passed in.
     */
    public static final RegistryObject<Item> EW_TRANSMITTER = ITEMS.register(
            "ew_transmitter",
            () -> new EwComponentItem(EwComponentItem.Kind.TRANSMITTER, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> EW_ANTENNA = ITEMS.register(
            "ew_antenna",
            () -> new EwComponentItem(EwComponentItem.Kind.ANTENNA, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> EW_POWER_UNIT = ITEMS.register(
            "ew_power_unit",
            () -> new EwComponentItem(EwComponentItem.Kind.POWER_UNIT, new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> CHUYKA_4_0 = ITEMS.register(
            "chuika_4_0",
            () -> new ChuykaDetectorItem(new Item.Properties().m_41487_(1))
    );
    /**
     * This is a plain Item with no subclass behavior. Every other item here passes 1 to m_41487_,
     * while this one passes 4.
     */
    public static final RegistryObject<Item> CHUYKA_EXTERNAL_BATTERY = ITEMS.register(
            "chuika_external_battery",
            () -> new Item(new Item.Properties().m_41487_(4))
    );

    private EwItems() {
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
