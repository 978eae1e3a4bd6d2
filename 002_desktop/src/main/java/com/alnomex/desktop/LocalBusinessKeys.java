package com.alnomex.desktop;

import com.alnomex.desktop.infrastructure.local.DatabaseSecret;
import com.alnomex.desktop.infrastructure.local.StoreLayout;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The key of an Offline store's encrypted database, kept as a protected file in the store's keys
 * folder. A key file is never replaced, so a saved database always keeps the key that opens it.
 */
final class LocalBusinessKeys {
    private LocalBusinessKeys() {}

    static DatabaseSecret create(StoreLayout layout) throws IOException {
        if (Files.exists(layout.keyFile()))
            throw new IOException("This Store already has a database key. Its saved data has been kept.");
        DatabaseSecret secret = DatabaseSecret.generate();
        char[] value = secret.copy();
        try {
            new ProtectedFiles(layout.keyFile().getParent()).write(layout.keyFile(),
                    Json.MAPPER.createObjectNode().put("database_key", new String(value)));
            return secret;
        } catch (IOException failure) {
            secret.close();
            throw failure;
        } finally {
            Arrays.fill(value, '\0');
        }
    }

    static DatabaseSecret read(StoreLayout layout) throws IOException {
        if (!Files.exists(layout.keyFile()))
            throw new IOException("This Store's protected database key is missing. Its saved data has been kept.");
        char[] value = new ProtectedFiles(layout.keyFile().getParent()).read(layout.keyFile())
                .path("database_key").asText().toCharArray();
        try {
            return DatabaseSecret.from(value);
        } finally {
            Arrays.fill(value, '\0');
        }
    }

    /** The saved key when there is one, else a new one. */
    static DatabaseSecret prepare(StoreLayout layout) throws IOException {
        return Files.exists(layout.keyFile()) ? read(layout) : create(layout);
    }
}
