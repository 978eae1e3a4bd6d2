package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.RecordingPolicy;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class MacRecordingRetention {
    private final MacRecordingStorage storage;
    private final MacRecordingVolume.Inspector volumes;
    private String cursor = "", selection = "";
    MacRecordingRetention(MacRecordingStorage storage) { this(storage, MacRecordingVolume::inspect); }
    MacRecordingRetention(MacRecordingStorage storage, MacRecordingVolume.Inspector volumes) {
        this.storage = storage;
        this.volumes = volumes;
    }

    int maintain(CctvScope scope, RecordingPolicy policy, SqliteRecordingCatalog catalog, Instant now,
            BooleanSupplier active) throws Exception {
        if (!active.getAsBoolean()) return 0;
        if (policy == null || policy.storagePath().isBlank()) return 0;
        Path requested = Path.of(policy.storagePath());
        if (!requested.isAbsolute() || storage.synced(requested)) return 0;
        Path root = requested.toRealPath();
        if (storage.synced(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return 0;
        MacRecordingVolume.Info selectedVolume = volumes.inspect(root);
        if (!selectedVolume.internal() || !selectedVolume.writable() || !selectedVolume.type().equalsIgnoreCase("apfs")) return 0;
        Instant cutoff = now.minus(Duration.ofDays(policy.retentionDays()));
        String selected = scope.storeId() + "\u0000" + root + "\u0000" + selectedVolume.identity() + "\u0000" + policy.retentionDays();
        if (!selected.equals(selection)) { cursor = ""; selection = selected; }
        List<SqliteRecordingCatalog.RetentionCandidate> candidates = catalog.retentionCandidates(scope, root, cutoff, cursor, 64);
        if (candidates.isEmpty()) { cursor = ""; return 0; }
        // The volume is checked again so a swapped disk is never cleaned up.
        MacRecordingVolume.Info currentVolume = volumes.inspect(root);
        if (!selectedVolume.identity().equals(currentVolume.identity()) || !currentVolume.internal()
                || !currentVolume.writable() || !currentVolume.type().equalsIgnoreCase("apfs")) return 0;
        int removed = 0;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2L);
        for (SqliteRecordingCatalog.RetentionCandidate candidate : candidates) {
            if (!active.getAsBoolean() || Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) break;
            cursor = candidate.id();
            if (!candidate.expired(cutoff)) continue;
            Path relative = validatedRelative(scope, candidate);
            if (relative == null) continue;
            try {
                if (MacRecordingFiles.retire(root.resolve(relative), () -> catalog.retire(scope, root,
                        cutoff, candidate, () -> active.getAsBoolean()
                                && MacRecordingUnlink.remove(root, relative, candidate.bytes(), cutoff)))) {
                    removed++;
                }
            } catch (Exception failure) {
                System.getLogger(MacRecordingRetention.class.getName()).log(System.Logger.Level.WARNING,
                        "Some expired recordings could not be removed; maintenance will retry.");
            }
        }
        return removed;
    }

    static Path validatedRelative(CctvScope scope, SqliteRecordingCatalog.RetentionCandidate candidate) {
        try {
            Path relative = Path.of(candidate.relativePath());
            if (relative.isAbsolute() || !relative.normalize().equals(relative) || relative.getNameCount() != 6
                    || candidate.bytes() < 1 || !candidate.cameraHash().matches("[a-f0-9]{32}")
                    || !relative.getName(0).toString().equals("store-" + CctvFileNames.scopeHash(scope.storeId()))
                    || !relative.getName(1).toString().equals("camera-" + candidate.cameraHash())
                    || !relative.getFileName().toString().matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.mkv")) return null;
            LocalDate.of(Integer.parseInt(relative.getName(2).toString()),
                    Integer.parseInt(relative.getName(3).toString()),
                    Integer.parseInt(relative.getName(4).toString()));
            return relative;
        } catch (RuntimeException ignored) { return null; }
    }

}
