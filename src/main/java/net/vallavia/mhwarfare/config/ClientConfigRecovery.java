/*
 * recoverIfMalformed first screens out missing paths and non-regular files. It then routes both an
 * empty file and any failure of a full load into one catch block, which asks nextBackupPath for an
 * unused name and moves the file there. The outcome comes back as a Result whose backupPath is set
 * only for RECOVERED, with a single-line detail from safeMessage.
 */
package net.vallavia.mhwarfare.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Moves an empty or unparsable client config aside to a timestamped backup.
 * Configs that parse successfully are left untouched.
 */
public final class ClientConfigRecovery {
    private static final DateTimeFormatter BACKUP_TIME =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private ClientConfigRecovery() {
    }

    public static Result recoverIfMalformed(Path configPath) {
        Objects.requireNonNull(configPath, "configPath");
        // Paths that don't exist, or that exist but are not regular files, return before any read
        // or move.
        if (!Files.exists(configPath)) {
            return new Result(Status.MISSING, null, "config does not exist yet");
        }
        if (!Files.isRegularFile(configPath)) {
            return new Result(
                Status.FAILED,
                null,
                "config path is not a regular file"
            );
        }
        try {
            // The empty case throws so that it shares the backup path with parse errors; an
            // IOException from Files.size lands in the same catch and also triggers the move.
            if (Files.size(configPath) == 0) {
                throw new IllegalStateException("config file is empty");
            }
            // The probe is built in sync mode and closed by try-with-resources; only whether load
            // throws matters, and the loaded values are discarded.
            try (CommentedFileConfig probe =
                     CommentedFileConfig.builder(configPath.toString())
                         .sync()
                         .build()) {
                probe.load();
            }
            return new Result(
                Status.VALID,
                null,
                "config parsed successfully"
            );
        } catch (Exception parseFailure) {
            try {
                Path backupPath = nextBackupPath(configPath);
                // REPLACE_EXISTING lets the move proceed if a file appears at the chosen name
                // after nextBackupPath checked it; if the move itself fails, both messages go into
                // a FAILED result.
                Files.move(
                    configPath,
                    backupPath,
                    StandardCopyOption.REPLACE_EXISTING
                );
                return new Result(
                    Status.RECOVERED,
                    backupPath,
                    parseFailure.getClass().getSimpleName()
                        + ": "
                        + safeMessage(parseFailure)
                );
            } catch (IOException | RuntimeException backupFailure) {
                return new Result(
                    Status.FAILED,
                    null,
                    "parse failed ("
                        + safeMessage(parseFailure)
                        + ") and backup failed ("
                        + safeMessage(backupFailure)
                        + ")"
                );
            }
        }
    }

    static Path nextBackupPath(Path configPath) throws IOException {
        Path parent = configPath.toAbsolutePath().getParent();
        if (parent == null) {
            throw new IOException("config path has no parent directory");
        }
        Files.createDirectories(parent);

        // The timestamp has one-second resolution, so repeat recoveries within the same second add
        // -1, -2 and so on: a clash on client.toml.broken-<stamp> tries
        // client.toml.broken-<stamp>-1 next.
        String timestamp = BACKUP_TIME.format(LocalDateTime.now());
        String baseName =
            configPath.getFileName().toString() + ".broken-" + timestamp;
        Path candidate = parent.resolve(baseName);
        int duplicate = 1;
        while (Files.exists(candidate)) {
            candidate = parent.resolve(baseName + "-" + duplicate++);
        }
        return candidate;
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // Blank messages fall back to the class name, and line breaks become spaces so the detail
        // stays on one line.
        if (message == null || message.isBlank()) {
            return throwable.getClass().getName();
        }
        return message.replace('\n', ' ').replace('\r', ' ');
    }

    public enum Status {
        MISSING,
        VALID,
        RECOVERED,
        FAILED
    }

    public record Result(
        Status status,
        Path backupPath,
        String detail
    ) {
        public Result {
            Objects.requireNonNull(status, "status");
            // A null detail becomes empty so callers can print it without a null check; backupPath
            // may still be null.
            detail = detail == null ? "" : detail;
        }
    }
}
