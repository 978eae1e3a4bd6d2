/*
 * Refuses a connection change while saved operations may remain in the recovery directory. Any
 * doubt also blocks: the root can't be read, isn't a real directory, or contains a symbolic link.
 * A missing root counts as clear.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

/** Blocks a connection change while workspace recovery files remain on disk. */
final class ConnectionChangeGuard {
    private final Path recovery;

    /**
     * Its message is rendered in English for logs, while uiText keeps the key so the screen can
     * show it localized.
     */
    static final class PendingWork extends IOException implements LocalizedProblem {
        private static final UiText TEXT = UiText.key(
                "desktop.connectionChangeGuard.finishOrAcknowledgeSavedOperationsInTheCurrentConnectionBefore");

        private PendingWork() {
            super(TEXT.render(Locale.ENGLISH));
        }

        @Override
        public UiText uiText() {
            return TEXT;
        }
    }

    ConnectionChangeGuard(Path recovery) {
        this.recovery = recovery;
    }

    /**
     * Throws {@link PendingWork} when a workspace directory directly under the recovery root holds a
     * JSON file, or when the recovery root cannot be inspected safely.
     */
    void requireClear() throws IOException {
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(recovery, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            // No recovery root means nothing was ever saved, so the change may proceed.
            return;
        } catch (IOException unavailable) {
            throw blocked();
        }
        // NOFOLLOW_LINKS makes a symlinked root read as a non-directory, so it blocks here too.
        if (!attributes.isDirectory()) {
            throw blocked();
        }
        // Depth 2 covers the root, the workspace directories and their direct entries, and nothing
        // deeper.
        try (var paths = Files.walk(recovery, 2)) {
            for (var iterator = paths.iterator(); iterator.hasNext(); ) {
                Path path = iterator.next();
                if (Files.isSymbolicLink(path)) {
                    throw blocked();
                }
                Path owner = path.getParent();
                // Only entries whose grandparent is the root count; the root itself and the
                // workspace directories are skipped.
                if (owner == null || !recovery.equals(owner.getParent())) {
                    continue;
                }
                String workspace = owner.getFileName().toString();
                String file = path.getFileName().toString();
                // For example, recovery/<64 lowercase hex chars>/draft.json blocks, while
                // recovery/other/draft.json and recovery/dining-staff/notes.txt do not.
                boolean identity = workspace.matches("[a-f0-9]{64}") || workspace.equals("dining-staff");
                if (identity && file.endsWith(".json")) {
                    throw blocked();
                }
            }
        } catch (UncheckedIOException unavailable) {
            throw blocked();
        }
    }

    private static IOException blocked() {
        return new PendingWork();
    }
}
