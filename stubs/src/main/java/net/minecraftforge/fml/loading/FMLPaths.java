// Stand-in for net.minecraftforge.fml.loading.FMLPaths: game and config directories under a settable root.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private static Path root = Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static synchronized void setGameDir(Path gameDir) {
        root = gameDir.toAbsolutePath().normalize();
    }

    public synchronized Path get() {
        Path path = relative.isEmpty() ? root : root.resolve(relative);
        // Creates the directory on each call; Forge creates them once when setting up the paths.
        if (this == GAMEDIR || this == MODSDIR || this == CONFIGDIR) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return path;
    }
}
