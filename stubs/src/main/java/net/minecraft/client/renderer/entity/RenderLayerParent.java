// Stand-in for net.minecraft.client.renderer.entity.RenderLayerParent (a renderer whose model its layers read).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M> {
    M m_7200_();
}
