// Stand-in for net.minecraftforge.common.capabilities.ForgeCapabilities.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;

public final class ForgeCapabilities {
    /**
     * This stub registers the capability here, whereas Forge only looks it up.
     */
    public static final Capability<IEnergyStorage> ENERGY = CapabilityManager.INSTANCE.register(IEnergyStorage.class);

    private ForgeCapabilities() {
    }
}
