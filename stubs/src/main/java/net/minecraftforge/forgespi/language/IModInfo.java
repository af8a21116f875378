// Stand-in for net.minecraftforge.forgespi.language.IModInfo.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /**
     * A String here; Forge returns an ArtifactVersion.
     */
    String getVersion();
}
