// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (the HUD an overlay is drawn on).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;

public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
