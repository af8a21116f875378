package net.vallavia.mhwarfare.modules.drones.client.renderer;

import net.vallavia.mhwarfare.modules.drones.blockentity.JetInterceptorCatapultBlockEntity;
import net.vallavia.mhwarfare.modules.drones.client.model.JetInterceptorCatapultModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * GeckoLib block renderer with no overrides; everything drawn comes from
 * JetInterceptorCatapultModel.
 */
public final class JetInterceptorCatapultRenderer
		extends GeoBlockRenderer<JetInterceptorCatapultBlockEntity> {
	public JetInterceptorCatapultRenderer(BlockEntityRendererProvider.Context context) {
		super(new JetInterceptorCatapultModel());
	}
}
