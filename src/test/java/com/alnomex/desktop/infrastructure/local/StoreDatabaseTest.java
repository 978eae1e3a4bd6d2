/*
 * Follows one store database through its migration records in desktop.schema_version. Create
 * applies and marks every migration COMPLETE, and an open with nothing pending writes no backup.
 * Rows left in APPLYING make the next open back up and rerun every script. A stored checksum that
 * no longer matches makes open throw. Each step depends on the state the one before it leaves, so
 * the order of steps must stay as it is.
 */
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

    /**
     * Counts migrations recorded as COMPLETE. A count equal to MIGRATIONS.size() means every one
     * was applied.
     */
    private static long complete(StoreDatabase database) throws Exception {
        return database.transaction(c -> LocalRows.one(c,
                "SELECT COUNT(*) AS n FROM desktop.schema_version WHERE state='COMPLETE'")).path("n").asLong();
    }

    @Test
    void migrationsRunOnceRerunWhenHalfAppliedAndStopTheOpenWhenChanged() throws Exception {
        StoreLayout layout = StoreLayout.under(folder, new StoreDatabaseKey("https://api.example.test", "42"));
        // One secret is reused for every open, each time as a fresh clone.
        char[] secret = DatabaseSecret.generate().copy();
        try (StoreDatabase database = StoreDatabase.create(layout, DatabaseSecret.from(secret.clone()))) {
            assertEquals(SchemaMigrations.MIGRATIONS.size(), complete(database));
            // A newly created workspace starts in the PREPARING lifecycle.
            assertEquals("PREPARING", database.transaction(c -> LocalRows.one(c,
                    "SELECT lifecycle FROM desktop.workspace WHERE id=1")).path("lifecycle").asText());
        }
        // Nothing is pending, so opening takes no upgrade backup.
        StoreDatabase.open(layout, DatabaseSecret.from(secret.clone())).close();
        assertFalse(Files.exists(layout.directory().resolve("backups")));
        try (StoreDatabase database = StoreDatabase.open(layout, DatabaseSecret.from(secret.clone()))) {
            // Marks every migration APPLYING, as if an upgrade had stopped partway.
            database.transaction(c -> LocalRows.execute(c, "UPDATE desktop.schema_version SET state='APPLYING'"));
        }
        // Every script runs again over its own tables, after a verified backup.
        try (StoreDatabase database = StoreDatabase.open(layout, DatabaseSecret.from(secret.clone()))) {
            assertEquals(SchemaMigrations.MIGRATIONS.size(), complete(database));
            database.transaction(c -> LocalRows.execute(c,
                    "UPDATE desktop.schema_version SET checksum=? WHERE version=5", "0".repeat(64)));
        }
        try (var backups = Files.list(layout.directory().resolve("backups"))) {
            // Exactly one backup exists, from the rerun; the earlier clean open made none.
            assertEquals(1, backups.count());
        }
        // The changed checksum makes open throw IOException instead of running against the
        // database.
        IOException changed = assertThrows(IOException.class,
                () -> StoreDatabase.open(layout, DatabaseSecret.from(secret.clone())));
        assertTrue(changed.getMessage().startsWith("A database migration has changed."));
    }
}
