/*
 * Checks that the key material from LocalBusinessKeys outlasts the store database it unlocks. A
 * store is created with a prepared secret and a row is written. A second key creation for the same
 * layout is refused. Preparing the keys again gives a secret that opens the existing database and
 * reads the row back.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.infrastructure.local.DatabaseSecret;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.infrastructure.local.StoreDatabaseKey;
import com.alnomex.desktop.infrastructure.local.StoreLayout;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalBusinessKeysTest {
    @TempDir Path folder;

    @Test
    void savedKeyReopensTheStoreAndIsNeverReplaced() throws Exception {
        // The layout sits under a fresh temporary folder, so each run starts with no keys.
        StoreLayout layout = StoreLayout.under(folder, new StoreDatabaseKey("https://api.example.test", "42"));
        try (DatabaseSecret secret = LocalBusinessKeys.prepare(layout); StoreDatabase database = StoreDatabase.create(layout, secret)) {
            database.transaction(c -> LocalRows.execute(c, "INSERT INTO marketplace.stores(id,name) VALUES (42,'Corner Shop')"));
        }
        // The IOException from create is how the test shows that a saved key is never overwritten.
        assertThrows(IOException.class, () -> LocalBusinessKeys.create(layout));
        try (DatabaseSecret secret = LocalBusinessKeys.prepare(layout); StoreDatabase database = StoreDatabase.open(layout, secret)) {
            assertEquals("Corner Shop", database.transaction(c -> LocalRows.one(c,
                    "SELECT name FROM marketplace.stores WHERE id=42")).path("name").asText());
        }
    }
}
