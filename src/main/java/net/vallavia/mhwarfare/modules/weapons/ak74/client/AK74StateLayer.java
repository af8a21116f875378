/*
 * Before each rifle render, decides whether the two magazine bones and each of the 30 round
 * positions are visible. It combines the stack's stored state with any magazine action that
 * ClientWeaponHandling reports for the stack and hand. This lets reload animations show the
 * magazine and the round count mid-action, and AK74RoundTextureLayer then skips whatever is hidden
 * here.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74State;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class AK74StateLayer extends GeoRenderLayer<AK74Item> {
    private final AK74Renderer renderer;

    public AK74StateLayer(AK74Renderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void preRender(PoseStack poseStack, AK74Item animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        boolean inserted = AK74State.hasMagazine(renderer.currentStack());
        var active = ClientWeaponHandling.forStack(renderer.currentStack(), renderer.isFirstPersonHeldPerspective() ? renderer.localRenderedHand() : null);
        // During an eject the magazine stays shown even if the state says it is out. When
        // oldRounds is below zero, the magazine stays hidden until progress reaches 0.52: hidden
        // at 0.3, shown at 0.6.
        if (active != null && active.magazineAction()) {
            if (active.kind == WeaponHandling.Kind.EJECT) inserted = true;
            else if (active.oldRounds < 0 && active.progress(partialTick) < 0.52f) inserted = false;
        }
        final boolean visibleMagazine = inserted;
        bakedModel.getBone("magazine").ifPresent(bone -> bone.setHidden(!visibleMagazine));
        bakedModel.getBone("magazine2").ifPresent(bone -> bone.setHidden(!visibleMagazine));
        // The displayed count comes from magazineRounds, given the active action, the stored count
        // and the partial tick.
        int rounds = ClientWeaponHandling.magazineRounds(active, AK74State.rounds(renderer.currentStack()), partialTick);
        for (int i = 1; i <= 30; i++) {
            // A round is hidden when the magazine is hidden or its position exceeds the count.
            // Position 1 has no suffix, and position 5 covers 1_ammo5, Bullet_case5 and Bullet5.
            final boolean hidden = !inserted || i > rounds;
            String suffix = i == 1 ? "" : Integer.toString(i);
            for (String name : new String[]{"1_ammo" + suffix, "Bullet_case" + suffix, "Bullet" + suffix}) {
                bakedModel.getBone(name).ifPresent(bone -> bone.setHidden(hidden));
            }
        }
    }
}
