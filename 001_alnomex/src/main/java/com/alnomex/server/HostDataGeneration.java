package com.alnomex.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Names the current generation of the store data. It is blank until a restore replaces the data;
 * each restore saves a new one, so workstations holding older data must reopen the store.
 */
final class HostDataGeneration {
    private final Path file;
    private volatile String value;

    HostDataGeneration(Path root) throws IOException {
        file = root.resolve("data-generation");
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) { value = ""; return; }
        String saved = new String(HostInstallation.read(file, 64), StandardCharsets.US_ASCII).trim();
        if (!UUID.fromString(saved).toString().equals(saved))
            throw new IOException("The saved data generation is invalid.");
        value = saved;
    }

    String value() { return value; }

    /** The new generation is saved before it is used. */
    synchronized void rotate() throws IOException {
        String next = UUID.randomUUID().toString();
        HostInstallation.replace(file, next.getBytes(StandardCharsets.US_ASCII));
        value = next;
    }
}
