/*
 * Checks the SQLite recording catalog for one store scope. Three completed five-minute segments
 * are written to disk in the encoder's folder layout and recorded as complete. A lookup by day
 * returns only the segment starting on that day. A retention query with a cutoff returns only the
 * segment that ended before it. Retiring that segment runs the supplied deletion, removes the
 * file, drops the complete count from three to two, and leaves later segments findable.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.RecordingSegment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteRecordingCatalogTest {
    private final CctvScope scope = new CctvScope("store-1", "Corner shop");
    @TempDir Path data;

    @Test
    void completedSegmentsAreFoundByDayAndExpiredOnesRetireOldestFirst() throws Exception {
        Path root = data.resolve("recordings").toAbsolutePath();
        // The catalog is opened on the data folder, and the recordings root passed to each call is
        // the absolute recordings folder under it.
        try (SqliteRecordingCatalog catalog = new SqliteRecordingCatalog(data)) {
            // The three segments start at the same hour, four and then seven days apart, so each
            // falls on its own UTC day.
            String oldest = segment(catalog, root, Instant.parse("2026-12-01T09:00:00Z"));
            String older = segment(catalog, root, Instant.parse("2026-12-05T09:00:00Z"));
            String newest = segment(catalog, root, Instant.parse("2026-12-12T09:00:00Z"));

            // Only the newest segment starts on the requested UTC day, and it comes back as
            // PLAYABLE with its camera name.
            List<SqliteRecordingCatalog.CatalogEntry> day =
                    catalog.find(scope, LocalDate.of(2026, 12, 12), ZoneOffset.UTC, null);
            assertEquals(List.of(newest), day.stream().map(entry -> entry.segment().id()).toList());
            assertEquals(RecordingSegment.State.PLAYABLE, day.get(0).segment().state());
            assertEquals("Front door", day.get(0).segment().cameraName());
            assertTrue(Files.isRegularFile(catalog.resolve(scope, newest)));

            // Seven days kept on 12 December: everything that ended before the 5th goes.
            Instant cutoff = Instant.parse("2026-12-05T00:00:00Z");
            // The cutoff is midnight at the start of the middle segment's day. The oldest segment
            // ended 300 seconds after it began, days before the cutoff, while the middle one
            // starts nine hours after it, so only the oldest is returned.
            List<SqliteRecordingCatalog.RetentionCandidate> expired =
                    catalog.retentionCandidates(scope, root, cutoff, "", 64);
            assertEquals(List.of(oldest), expired.stream().map(SqliteRecordingCatalog.RetentionCandidate::id).toList());
            // The candidate's file is checked and turned into a path relative to the recordings
            // root.
            Path relative = MacRecordingRetention.validatedRelative(scope, expired.get(0));
            assertNotNull(relative);
            // retire runs the supplied deletion of the file and returns true.
            assertTrue(catalog.retire(scope, root, cutoff, expired.get(0),
                    () -> Files.deleteIfExists(root.resolve(relative))));

            assertFalse(Files.exists(root.resolve(relative)));
            assertEquals(2, catalog.completeCount(scope));
            // Querying again with the same cutoff returns nothing, because the retired segment is
            // no longer a candidate.
            assertTrue(catalog.retentionCandidates(scope, root, cutoff, "", 64).isEmpty());
            assertEquals(List.of(older), catalog.find(scope, LocalDate.of(2026, 12, 5), ZoneOffset.UTC, null)
                    .stream().map(entry -> entry.segment().id()).toList());
        }
    }

    /** Lays a five-minute segment out as the encoder does and records it as complete. */
    private String segment(SqliteRecordingCatalog catalog, Path root, Instant start) throws Exception {
        String id = UUID.randomUUID().toString();
        // The ISO instant's first ten characters are taken and dashes turned into slashes, so
        // yyyy-mm-dd becomes the folder path yyyy/mm/dd.
        String date = start.toString().substring(0, 10).replace('-', '/');
        // The layout is root, then the hashed store folder, then the hashed camera folder, then
        // the date folders, then the segment id with an mkv extension.
        Path file = root.resolve("store-" + CctvFileNames.scopeHash(scope.storeId()))
                .resolve("camera-" + CctvFileNames.cameraHash("windows-0123456789abcdef0123"))
                .resolve(date).resolve(id + ".mkv");
        Files.createDirectories(file.getParent());
        // The file holds 2048 zero bytes, so it exists as a regular file for resolve and for
        // deletion.
        Files.write(file, new byte[2048]);
        // Each segment is recorded with an end exactly 300 seconds after its start, and the
        // retention cutoff above relies on that end time.
        catalog.complete(id, scope, "windows-0123456789abcdef0123", "Front door", "Entrance", start,
                start.plusSeconds(300), root, file, 640, 480, 8, "COMPLETE");
        return id;
    }
}
