// Stand-in for net.minecraft.client.gui.GuiGraphics (drawing is a no-op; pose stack and gui size are kept).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose;

    /**
     * The buffer source is ignored here, since nothing is drawn.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.pose = new PoseStack();
    }

    public PoseStack m_280168_() { return pose; }
    public int m_280182_() { return minecraft == null ? 0 : minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft == null ? 0 : minecraft.m_91268_().m_85446_(); }
    public void m_280262_() { }
    public void m_280588_(int minX, int minY, int maxX, int maxY) { }
    public void m_280618_() { }
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) { }
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { }
    // The text drawn through this instance, in order (the host's `text` verb prints it).
    public final List<String> drawnText = new java.util.ArrayList<>();
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { drawnText.add(text); return x + font.m_92895_(text); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { drawnText.add(text.getString()); return x + font.m_92852_(text); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { drawnText.add(text.getString()); return x + font.m_92852_(text); }
    /**
     * Records nothing and returns x unchanged, where the game returns the end x of the drawn
     * sequence.
     */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x; }
    public void m_280137_(Font font, String text, int x, int y, int color) { drawnText.add(text); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { drawnText.add(text.getString()); }
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) { }
    public void m_280480_(ItemStack stack, int x, int y) { }
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) { }
}
