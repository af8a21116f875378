/*
 * Holds the Forge capability handle for radio equipment; the anonymous CapabilityToken subclass
 * keeps the generic type IRadioEquipment for the lookup.
 */
package net.vallavia.mhwarfare.modules.voice.radio.capability;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class RadioEquipmentCapabilities {
    public static final Capability<IRadioEquipment> RADIO_EQUIPMENT = CapabilityManager.get(new CapabilityToken<>() {
    });

    private RadioEquipmentCapabilities() {
    }
}
