package net.vallavia.mhwarfare;

import examplehost.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.api.distmarker.Dist;

/** Boots the mod once per test run, on the client dist, the same way the example host does. */
public final class TestHost {
    private static ExampleHost host;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    private TestHost() {
    }

    public static synchronized ExampleHost get() {
        if (host == null) {
            try {
                Path dir = Files.createTempDirectory("mhwarfare-test");
                host = ExampleHost.boot(Dist.CLIENT, dir, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("boot failed", e);
            }
        }
        return host;
    }

    /** Runs console verbs and returns what they printed. */
    public static synchronized String run(String... lines) {
        ExampleHost h = get();
        OUTPUT.reset();
        for (String line : lines) {
            h.exec(line);
        }
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }
}
