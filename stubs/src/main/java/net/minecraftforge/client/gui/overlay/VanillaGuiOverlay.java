// Stand-in for net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * Only six of Forge's vanilla overlays are listed here.
 */
public enum VanillaGuiOverlay {
    CROSSHAIR("crosshair"),
    HOTBAR("hotbar"),
    PLAYER_HEALTH("player_health"),
    EXPERIENCE_BAR("experience_bar"),
    ITEM_NAME("item_name"),
    DEBUG_TEXT("debug_text");

    private final ResourceLocation id;
    private final NamedGuiOverlay overlay;

    VanillaGuiOverlay(String path) {
        this.id = new ResourceLocation("minecraft", path);
        this.overlay = new NamedGuiOverlay(id, (gui, graphics, partialTick, width, height) -> { });
    }

    public ResourceLocation id() { return id; }
    public NamedGuiOverlay type() { return overlay; }
}
