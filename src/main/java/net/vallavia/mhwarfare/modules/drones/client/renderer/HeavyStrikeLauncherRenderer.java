/*
 * Renders HeavyStrikeLauncherBlockEntity through GeckoLib's GeoBlockRenderer, with
 * HeavyStrikeLauncherModel as the model for every instance.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import net.vallavia.mhwarfare.modules.drones.blockentity.HeavyStrikeLauncherBlockEntity;
import net.vallavia.mhwarfare.modules.drones.client.model.HeavyStrikeLauncherModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class HeavyStrikeLauncherRenderer
		extends GeoBlockRenderer<HeavyStrikeLauncherBlockEntity> {
	/**
	 * A new HeavyStrikeLauncherModel is built for each renderer instance.
	 */
	public HeavyStrikeLauncherRenderer(BlockEntityRendererProvider.Context context) {
		super(new HeavyStrikeLauncherModel());
	}
}
