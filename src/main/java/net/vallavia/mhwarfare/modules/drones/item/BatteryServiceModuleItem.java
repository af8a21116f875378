package net.vallavia.mhwarfare.modules.drones.item;

import net.minecraft.world.item.Item;

/**
 * Carried in the inventory, it lets the drone assembly menu charge the fitted battery (see
 * DroneAssemblyMenu.hasBatteryServiceModule). It has no behaviour of its own.
 */
public class BatteryServiceModuleItem extends Item {
    public BatteryServiceModuleItem(Properties properties) {
        super(properties);
    }
}
