package com.alnomex.desktop.infrastructure.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreDatabaseTest {
    @TempDir Path folder;

    private final StoreDatabaseKey key = new StoreDatabaseKey("https://api.example.test", "42");

    private static long count(StoreDatabase database, String sql) throws Exception {
        return database.transaction(c -> LocalRows.one(c, sql).path("n").asLong());
    }

    @Test
    void newStoreIsMigratedAndReopensWithItsData() throws Exception {
        StoreLayout layout = StoreLayout.under(folder, key);
        char[] secret = DatabaseSecret.generate().copy();
        try (StoreDatabase database = StoreDatabase.create(layout, DatabaseSecret.from(secret.clone()))) {
            assertEquals(SchemaMigrations.MIGRATIONS.size(), count(database,
                    "SELECT COUNT(*) AS n FROM desktop.schema_version WHERE state='COMPLETE'"));
            assertEquals("PREPARING", database.transaction(c -> LocalRows.one(c,
                    "SELECT lifecycle FROM desktop.workspace WHERE id=1")).path("lifecycle").asText());
            database.transaction(c -> LocalRows.execute(c,
                    "INSERT INTO marketplace.stores(id,name,currency_code) VALUES (42,'Corner Shop','NGN')"));
        }
        try (StoreDatabase database = StoreDatabase.open(layout, DatabaseSecret.from(secret.clone()))) {
            assertEquals("Corner Shop", database.transaction(c -> LocalRows.one(c,
                    "SELECT name FROM marketplace.stores WHERE id=42")).path("name").asText());
        }
        // Nothing was pending, so opening took no upgrade backup.
        assertFalse(Files.exists(layout.directory().resolve("backups")));
    }

    @Test
    void halfAppliedMigrationsRunAgainAndChangedOnesStopTheOpen() throws Exception {
        StoreLayout layout = StoreLayout.under(folder, key);
        char[] secret = DatabaseSecret.generate().copy();
        try (StoreDatabase database = StoreDatabase.create(layout, DatabaseSecret.from(secret.clone()))) {
            database.transaction(c -> LocalRows.execute(c, "UPDATE desktop.schema_version SET state='APPLYING'"));
        }
        // Every script runs again over its own tables, after a verified backup.
        try (StoreDatabase database = StoreDatabase.open(layout, DatabaseSecret.from(secret.clone()))) {
            assertEquals(SchemaMigrations.MIGRATIONS.size(), count(database,
                    "SELECT COUNT(*) AS n FROM desktop.schema_version WHERE state='COMPLETE'"));
            database.transaction(c -> LocalRows.execute(c,
                    "UPDATE desktop.schema_version SET checksum=? WHERE version=5", "0".repeat(64)));
        }
        try (var backups = Files.list(layout.directory().resolve("backups"))) {
            assertEquals(1, backups.count());
        }
        IOException changed = assertThrows(IOException.class,
                () -> StoreDatabase.open(layout, DatabaseSecret.from(secret.clone())));
        assertTrue(changed.getMessage().startsWith("A database migration has changed."));
    }
}
