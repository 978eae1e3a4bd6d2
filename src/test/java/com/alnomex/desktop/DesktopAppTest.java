package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop's start, as README runs it (under Xvfb where there is no display). */
class DesktopAppTest {
    @Test
    void aFreshDataFolderOpensTheSignInScreenOnAFirstStart(@TempDir Path folder) throws Exception {
        System.setProperty("alnomex.dataDir", folder.resolve("desktop").toString());
        // A closed port on this machine: nothing is asked of the Cloud before sign-in.
        System.setProperty("alnomex.apiUrl", "http://127.0.0.1:9");
        try {
            DesktopApp.main(new String[0]);
            AppFrame frame = null;
            for (int attempt = 0; attempt < 300 && frame == null; attempt++) {
                Thread.sleep(100);
                for (Frame open : Frame.getFrames()) {
                    if (open instanceof AppFrame app && app.isShowing()) frame = app;
                }
            }
            AppFrame shown = frame;
            String[] screen = new String[1];
            SwingUtilities.invokeAndWait(() -> screen[0] = shown.getContentPane().getName());
            assertEquals("login", screen[0]);
            // The sign-in artwork gives screen readers its headline.
            SwingUtilities.invokeAndWait(() -> screen[0] = artwork(shown.getContentPane())
                    .getAccessibleContext().getAccessibleName());
            assertEquals(Messages.text("desktop.labelArtwork.everydayEssentials"), screen[0]);
            // The language was read before anything wrote into the folder, so it still counts as new.
            assertTrue(AppLocale.needsChoice());
            SwingUtilities.invokeAndWait(shown::dispose);
        } finally {
            System.clearProperty("alnomex.dataDir");
            System.clearProperty("alnomex.apiUrl");
        }
    }

    private static LabelArtwork artwork(Container root) {
        for (Component child : root.getComponents()) {
            LabelArtwork found = child instanceof LabelArtwork art ? art
                    : child instanceof Container inner ? artwork(inner) : null;
            if (found != null) return found;
        }
        return null;
    }
}
