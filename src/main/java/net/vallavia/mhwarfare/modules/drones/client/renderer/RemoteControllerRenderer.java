/*
 * Renders the remote controller item with GeckoLib's GeoItemRenderer and a RemoteControllerModel,
 * adding no behavior of its own.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import net.vallavia.mhwarfare.modules.drones.client.model.RemoteControllerModel;
import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class RemoteControllerRenderer extends GeoItemRenderer<RemoteControllerItem> {
    public RemoteControllerRenderer() {
        super(new RemoteControllerModel());
    }
}
