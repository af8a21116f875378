/*
 * Renders the Khizhak13 variant through WildHornetsRenderer, supplying its own model, a 0.18
 * height offset, five thermal hotspots and per-bone textures. renderRecursively looks each bone's
 * name up in Khizhak13TextureLayer. On a match, that bone is drawn with a render type built from
 * the mapped texture.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.drones.client.model.Khizhak13Model;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberMountGeometry;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;

public final class Khizhak13Renderer extends WildHornetsRenderer {
	/**
	 * Built once when the class initialises, so FiberMountGeometry.rotor must already be usable at
	 * that point.
	 */
	private static final DroneThermalHotspotRenderer.Hotspot[] HOTSPOTS = createHotspots();
	public Khizhak13Renderer(EntityRendererProvider.Context context) { super(context, new Khizhak13Model()); }
	@Override protected double modelHeightOffset() { return 0.18D; }
	@Override protected DroneThermalHotspotRenderer.Hotspot[] thermalHotspots() { return HOTSPOTS; }

	@Override
	public void renderRecursively(
			PoseStack poseStack,
			WildHornetsEntity animatable,
			GeoBone bone,
			RenderType renderType,
			MultiBufferSource bufferSource,
			VertexConsumer buffer,
			boolean isReRender,
			float partialTick,
			int packedLight,
			int packedOverlay,
			float red,
			float green,
			float blue,
			float alpha
	) {
		ResourceLocation texture = Khizhak13TextureLayer.textureForBone(bone.getName());
		// Bones with no entry in the texture table keep the incoming renderType.
		RenderType boneRenderType = texture == null ? renderType : RenderType.m_110458_(texture);
		try {
			// The buffer handed on is always fetched from bufferSource for boneRenderType. The
			// incoming buffer parameter is not forwarded.
			super.renderRecursively(
					poseStack,
					animatable,
					bone,
					boneRenderType,
					bufferSource,
					bufferSource.m_6299_(boneRenderType),
					isReRender,
					partialTick,
					packedLight,
					packedOverlay,
					red,
					green,
					blue,
					alpha
			);
		} finally {
			// Requests the caller's renderType buffer again after the bone, and runs even when
			// super throws.
			bufferSource.m_6299_(renderType);
		}
	}

	private static DroneThermalHotspotRenderer.Hotspot[] createHotspots() {
		// Index 0 is a fixed hotspot. Indices 1 to 4 sit at the x and z of
		// FiberMountGeometry.rotor(0..3), all at y 2.8 with the same 1.5, 1.15, 1.5 values.
		DroneThermalHotspotRenderer.Hotspot[] result = new DroneThermalHotspotRenderer.Hotspot[5];
		result[0] = new DroneThermalHotspotRenderer.Hotspot(0.0F, 4.2F, 0.5F, 2.5F, 2.9F, 7.2F);
		for (int i = 0; i < 4; i++) {
			Vec3 p = FiberMountGeometry.rotor(i);
			result[i + 1] = new DroneThermalHotspotRenderer.Hotspot((float) p.f_82479_, 2.8F, (float) p.f_82481_,
					1.5F, 1.15F, 1.5F);
		}
		return result;
	}
}
