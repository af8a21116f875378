// Stand-in for net.minecraftforge.network.NetworkDirection: which way a play packet travels.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.CLIENT),
    PLAY_TO_CLIENT(LogicalSide.SERVER),
    LOGIN_TO_SERVER(LogicalSide.CLIENT),
    LOGIN_TO_CLIENT(LogicalSide.SERVER);

    private final LogicalSide originationSide;

    NetworkDirection(LogicalSide originationSide) {
        this.originationSide = originationSide;
    }

    public NetworkDirection reply() {
        switch (this) {
            case PLAY_TO_SERVER: return PLAY_TO_CLIENT;
            case PLAY_TO_CLIENT: return PLAY_TO_SERVER;
            case LOGIN_TO_SERVER: return LOGIN_TO_CLIENT;
            default: return LOGIN_TO_SERVER;
        }
    }
}
