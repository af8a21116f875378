// Stand-in for net.minecraft.client.renderer.RenderType (named render states; nothing is drawn).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType CUTOUT = new RenderType("cutout", null);

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110463_() { return CUTOUT; }
    /**
     * Each call makes a new instance; the game shares one, and one per texture below.
     */
    public static RenderType m_110504_() { return new RenderType("lines", null); }
    public static RenderType m_110458_(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
    public static RenderType m_110464_(ResourceLocation texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }
    public static RenderType m_234338_(ResourceLocation texture) { return new RenderType("entity_translucent_emissive", texture); }

    @Override
    public String toString() { return name + (texture == null ? "" : "[" + texture + "]"); }
}
