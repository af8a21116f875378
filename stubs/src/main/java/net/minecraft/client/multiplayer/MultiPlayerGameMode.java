// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (container button clicks go to the host's
// handler, as the button-click packet would go to the server).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class MultiPlayerGameMode {
    @FunctionalInterface
    public interface ContainerButtonHandler {
        void click(int containerId, int buttonId);
    }

    private final Minecraft minecraft;
    public static ContainerButtonHandler containerButtonHandler;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
    }

    public void m_105208_(int containerId, int buttonId) {
        if (containerButtonHandler != null) containerButtonHandler.click(containerId, buttonId);
    }
}
