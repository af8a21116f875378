// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
        this(null);
    }

    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
