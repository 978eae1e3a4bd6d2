/*
 * Checks the per-folder lock. While one DesktopInstance holds a data folder, a second one on that
 * folder is refused and told the holder's process id. Closing the first instance frees the folder
 * again.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopInstanceTest {
    @Test
    void secondInstanceOnTheSameFolderIsRefusedUntilTheFirstCloses(@TempDir Path data) throws Exception {
        DesktopInstance first = new DesktopInstance(data);
        DesktopInstance.AlreadyRunningException refused =
                assertThrows(DesktopInstance.AlreadyRunningException.class, () -> new DesktopInstance(data));
        // Both instances live in this test's own process, so the refusal reports the current pid.
        assertEquals(ProcessHandle.current().pid(), refused.pid());
        assertFalse(refused.canRecoverProcess(), "this process is never offered for closing");
        first.close();
        // Opening and closing a new instance without an exception proves that close released the
        // lock.
        new DesktopInstance(data).close();
    }
}
