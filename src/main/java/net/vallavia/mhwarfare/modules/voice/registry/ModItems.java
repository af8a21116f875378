/*
 * Registers six radio items in the mhwarfare namespace through one deferred register: a radio, a
 * battery and an antenna for each of the two RadioModel values, BP_R148 and BP_R320. The register
 * must be attached to the mod event bus through register before the registry events fire, or the
 * RegistryObject fields never resolve. The nested subscriber also runs on the mod bus. It adds all
 * six items to the creative tab whose key is CreativeModeTabs.f_256869_ and adds nothing to any
 * other tab.
 */
package net.vallavia.mhwarfare.modules.voice.registry;

import net.vallavia.mhwarfare.modules.voice.radio.PortableRadioItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioAntennaItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioModel;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {

    /**
     * Every entry below is added to this register, and the string is the namespace of each
     * registry name, so portable_radio becomes mhwarfare:portable_radio.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhwarfare");

    /**
     * The register runs these suppliers, not this line, so each item instance is created at
     * registry time. Both radios use PortableRadioItem and differ only in model.
     */
    public static final RegistryObject<Item> PORTABLE_RADIO = ITEMS.register(
            "portable_radio",
            () -> new PortableRadioItem(new Item.Properties(), RadioModel.BP_R148));

    public static final RegistryObject<Item> LONG_RANGE_RADIO = ITEMS.register(
            "long_range_radio",
            () -> new PortableRadioItem(new Item.Properties(), RadioModel.BP_R320));

    /**
     * Each spare part is built with the same model as its radio: radio_battery and radio_antenna
     * pair with portable_radio, and the long-range parts pair with long_range_radio.
     */
    public static final RegistryObject<Item> RADIO_BATTERY = ITEMS.register(
            "radio_battery",
            () -> new RadioBatteryItem(new Item.Properties(), RadioModel.BP_R148));

    public static final RegistryObject<Item> LONG_RANGE_RADIO_BATTERY = ITEMS.register(
            "long_range_radio_battery",
            () -> new RadioBatteryItem(new Item.Properties(), RadioModel.BP_R320));

    public static final RegistryObject<Item> RADIO_ANTENNA = ITEMS.register(
            "radio_antenna",
            () -> new RadioAntennaItem(new Item.Properties(), RadioModel.BP_R148));

    public static final RegistryObject<Item> LONG_RANGE_RADIO_ANTENNA = ITEMS.register(
            "long_range_radio_antenna",
            () -> new RadioAntennaItem(new Item.Properties(), RadioModel.BP_R320));

    private ModItems() {
    }

    /**
     * Call once with the mod event bus during mod construction; without this call none of the six
     * items are registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    @Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CreativeTabEvents {

        private CreativeTabEvents() {
        }

        @SubscribeEvent
        public static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
            // The six accept calls set the order in which the items appear in that tab.
            if (event.getTabKey() == CreativeModeTabs.f_256869_) {
                event.accept(PORTABLE_RADIO);
                event.accept(LONG_RANGE_RADIO);
                event.accept(RADIO_BATTERY);
                event.accept(LONG_RANGE_RADIO_BATTERY);
                event.accept(RADIO_ANTENNA);
                event.accept(LONG_RANGE_RADIO_ANTENNA);
            }
        }
    }
}
