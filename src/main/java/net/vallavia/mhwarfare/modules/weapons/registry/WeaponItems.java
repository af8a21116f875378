/*
 * Declares every weapon, magazine and cartridge item in one deferred item register under
 * "mhwarfare", and maps a CartridgeProfile back to the item that carries it, so code holding only
 * a profile can produce the matching stack. Two fixed lists sort the registered handles into
 * weapons and ammunition. Each lookup calls get() on a registry object, so it works only after
 * register has been given the mod event bus and the item registration event has run.
 */
package net.vallavia.mhwarfare.modules.weapons.registry;

import java.util.List;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.Ammo545Item;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.makarov.Ammo9x18Item;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WeaponItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhwarfare");

    public static final RegistryObject<Item> MAKAROV_PM =
            ITEMS.register("makarov_pm", () -> new MakarovPMItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> MAKAROV_PM_MAGAZINE =
            ITEMS.register("makarov_pm_magazine", () -> new MakarovMagazineItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> AMMO_9X18 =
            ITEMS.register("ammo_9x18", () -> new Ammo9x18Item(new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> AK_74M =
            ITEMS.register("ak_74m", () -> new AK74Item(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> AK_74M_MAGAZINE =
            ITEMS.register("ak_74m_magazine", () -> new AK74MagazineItem(new Item.Properties().m_41487_(1)));

    /**
     * The plain 5.45 item uses the one-argument constructor, while the variants below pass their
     * profile as a second argument.
     */
    public static final RegistryObject<Item> AMMO_5_45 =
            ITEMS.register("ammo_5_45", () -> new Ammo545Item(new Item.Properties()));

    public static final RegistryObject<Item> AMMO_5_45_7N10 =
            ITEMS.register("ammo_5_45_7n10", () -> new Ammo545Item(new Item.Properties(), CartridgeProfile.N10));

    public static final RegistryObject<Item> AMMO_5_45_7N22 =
            ITEMS.register("ammo_5_45_7n22", () -> new Ammo545Item(new Item.Properties(), CartridgeProfile.N22));

    public static final RegistryObject<Item> AMMO_5_45_SB60 =
            ITEMS.register("ammo_5_45_sb60", () -> new Ammo545Item(new Item.Properties(), CartridgeProfile.SB60));

    public static final RegistryObject<Item> AMMO_5_45_7T3M =
            ITEMS.register("ammo_5_45_7t3m", () -> new Ammo545Item(new Item.Properties(), CartridgeProfile.T3M));

    /**
     * Same Ammo9x18Item class as AMMO_9X18 but built with the PMT profile, which cartridge9x18
     * relies on to pick it.
     */
    public static final RegistryObject<Item> AMMO_9X18_TRACER =
            ITEMS.register("ammo_9x18_tracer", () -> new Ammo9x18Item(new Item.Properties(), CartridgeProfile.PMT));

    /**
     * Only PMT selects the tracer item; any other profile, including a 5.45 one or null, returns
     * the plain 9x18 item.
     */
    public static Item cartridge9x18(CartridgeProfile p) {
        return p == CartridgeProfile.PMT ? AMMO_9X18_TRACER.get() : AMMO_9X18.get();
    }

    /**
     * Each of the four 5.45 variant profiles returns its own item, for example N22 gives
     * AMMO_5_45_7N22; every other profile falls to the plain 5.45 item, and a null profile throws
     * NullPointerException because the switch is on an enum.
     */
    public static Item cartridge545(CartridgeProfile profile) {
        return switch (profile) {
            case N10 -> AMMO_5_45_7N10.get();
            case N22 -> AMMO_5_45_7N22.get();
            case SB60 -> AMMO_5_45_SB60.get();
            case T3M -> AMMO_5_45_7T3M.get();
            default -> AMMO_5_45.get();
        };
    }

    /**
     * The lists hold RegistryObject handles rather than items, so they can be built at class load;
     * resolve entries with get() only after registration.
     */
    public static final List<RegistryObject<Item>> WEAPONS = List.of(
            MAKAROV_PM,
            AK_74M
    );

    /**
     * Magazines and loose cartridges are mixed here, and the 9x18 tracer sits last, after the 5.45
     * entries, so the order does not group by calibre.
     */
    public static final List<RegistryObject<Item>> AMMUNITION = List.of(
            MAKAROV_PM_MAGAZINE,
            AMMO_9X18,
            AK_74M_MAGAZINE,
            AMMO_5_45,
            AMMO_5_45_7N10,
            AMMO_5_45_7N22,
            AMMO_5_45_SB60,
            AMMO_5_45_7T3M,
            AMMO_9X18_TRACER
    );

    private WeaponItems() {}

    /**
     * Call once with the mod event bus; until then none of the items above can be resolved.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
