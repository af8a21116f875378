// Stand-in for net.minecraft.client.KeyboardHandler (the clipboard).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void m_90911_(String text) { this.clipboard = text == null ? "" : text; }
}
