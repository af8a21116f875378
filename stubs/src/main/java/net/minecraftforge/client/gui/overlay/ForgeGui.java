// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (the HUD: posts RenderGuiEvent around the overlays, each
// overlay between its RenderGuiOverlayEvent.Pre and Post; the vanilla overlays draw nothing).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_280421_(GuiGraphics graphics, float partialTick) {
        com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, graphics, partialTick))) return;
        // Walks only the vanilla entries listed in this stub, whereas Forge walks every registered
        // overlay, including those that mods add.
        for (VanillaGuiOverlay vanilla : VanillaGuiOverlay.values()) {
            NamedGuiOverlay overlay = vanilla.type();
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay))) continue;
            overlay.overlay().render(this, graphics, partialTick, window.m_85445_(), window.m_85446_());
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, graphics, partialTick));
    }
}
