/*
 * Forge mod entry point. The constructor registers the config first, then builds the six module
 * objects in a fixed order, and finally logs the loaded version.
 */
package net.vallavia.mhwarfare;

import com.mojang.logging.LogUtils;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.MHDrones;
import net.vallavia.mhwarfare.modules.electronicwarfare.MHElectronicWarfare;
import net.vallavia.mhwarfare.modules.mortars.MHMortars;
import net.vallavia.mhwarfare.modules.ordnance.MHOrdnance;
import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.weapons.MHWeapons;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(MHWarfare.MOD_ID)
public final class MHWarfare {
    public static final String MOD_ID = "mhwarfare";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MHWarfare() {
        MHWarfareConfig.register();
        new MHOrdnance();
        new MHWeapons();
        new MHMortars();
        new MHDrones();
        new MHVoice();
        new MHElectronicWarfare();
        LOGGER.info("MH Warfare {} loaded", version());
    }

    /**
     * Looks up this mod's container by MOD_ID and returns its version as text, or "unknown" when
     * no container is found.
     */
    public static String version() {
        return ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }
}
