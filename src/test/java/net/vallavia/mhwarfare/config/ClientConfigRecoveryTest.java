/*
 * Checks that ClientConfigRecovery.recoverIfMalformed moves an unparsable client config aside. The
 * broken file must end up under a backup name starting "mhwarfare-client.toml.broken-", and the
 * result must report RECOVERED. After that, a well-formed file at the same path must be left alone
 * and reported as VALID.
 */
package net.vallavia.mhwarfare.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigRecoveryTest {
    @Test
    void malformedConfigIsMovedAsideAndValidOneKept(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("mhwarfare-client.toml");
        // The table header is unterminated and the key has no value, so the TOML cannot be parsed.
        Files.writeString(config, "[visuals\nflightParticles = ");
        ClientConfigRecovery.Result result = ClientConfigRecovery.recoverIfMalformed(config);
        assertEquals(ClientConfigRecovery.Status.RECOVERED, result.status());
        // The original path must be empty afterward, so that a fresh config can be written there.
        assertFalse(Files.exists(config));
        assertTrue(Files.exists(result.backupPath()));
        assertTrue(result.backupPath().getFileName().toString().startsWith("mhwarfare-client.toml.broken-"));

        // The path is free after recovery, so this write creates a new file. The second check uses
        // the same path that was recovered earlier.
        Files.writeString(config, "[visuals]\nflightParticles = true\n");
        assertEquals(ClientConfigRecovery.Status.VALID, ClientConfigRecovery.recoverIfMalformed(config).status());
    }
}
