/*
 * Renders DroneLaunchRailBlockEntity with GeckoLib's block renderer, giving each renderer instance
 * a new DroneLaunchRailModel.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import net.vallavia.mhwarfare.modules.drones.blockentity.DroneLaunchRailBlockEntity;
import net.vallavia.mhwarfare.modules.drones.client.model.DroneLaunchRailModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class DroneLaunchRailRenderer extends GeoBlockRenderer<DroneLaunchRailBlockEntity> {
    public DroneLaunchRailRenderer(BlockEntityRendererProvider.Context context) {
        super(new DroneLaunchRailModel());
    }
}
