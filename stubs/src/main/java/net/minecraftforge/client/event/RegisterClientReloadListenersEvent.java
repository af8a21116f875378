// Stand-in for net.minecraftforge.client.event.RegisterClientReloadListenersEvent (records the listeners).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    /**
     * This static list is shared by every instance, whereas Forge passes each listener on to the
     * client resource manager.
     */
    private static final List<ResourceManagerReloadListener> REGISTERED = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        REGISTERED.add(listener);
    }

    public static List<ResourceManagerReloadListener> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
