/*
 * Starts the desktop client. It resolves the data folder and sets up locale, telemetry, theme and
 * taskbar on the launching thread. Then, on the Swing event thread, it takes the single-instance
 * lock and opens the main frame.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DesktopApp {
    public static void main(String[] args) {
        System.setProperty("apple.awt.application.name", Branding.NAME);
        // The alnomex.dataDir property replaces the default data directory.
        Path data = Path.of(System.getProperty("alnomex.dataDir", defaultDataDirectory().toString()));
        // Before anything writes into the data folder, so a fresh folder counts as a first start.
        AppLocale.initialize(data);
        SentryTelemetry.initialize(data);
        Theme.install(data);
        Branding.taskbar();
        SwingUtilities.invokeLater(() -> {
            String base = System.getProperty("alnomex.apiUrl", "https://backend.shopdesk.example");
            SentryTelemetry.smokeTest();
            // An IOException while opening the data folder is sent to telemetry and shown in a
            // dialog, and no frame opens.
            try {
                // Repeats only when the user picks RETRY after another instance holds the lock;
                // any other choice exits.
                while (true) {
                    DesktopInstance instance; try { instance = new DesktopInstance(data); }
                    catch (DesktopInstance.AlreadyRunningException conflict) {
                        if (StartupRecoveryDialog.show(null, conflict) == StartupRecoveryDialog.Action.RETRY) continue;
                        System.exit(0); return;
                    }
                    // Migration runs only when the data folder was not set through
                    // alnomex.dataDir.
                    if (System.getProperty("alnomex.dataDir") == null) LocalStore.migratePreferences(legacyDataDirectory(), data);
                    AppFrame frame = new AppFrame(new AlnoMexApi(base), new LocalStore(data));
                    // Releases the instance lock once the frame closes; a failure to close is
                    // ignored.
                    frame.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { try { instance.close(); } catch (IOException ignored) { } } });
                    frame.setVisible(true); return;
                }
            } catch (IOException ex) { SentryTelemetry.capture(ex, "startup", "open_data"); JOptionPane.showMessageDialog(null, ex.getMessage(), Branding.NAME, JOptionPane.ERROR_MESSAGE); }
        });
    }

    /**
     * Uses LOCALAPPDATA when LabelPrinting.windows() is true and the variable is non-blank,
     * otherwise a dot folder in the user's home. It only feeds the preference migration.
     */
    static Path legacyDataDirectory() {
        String appData = System.getenv("LOCALAPPDATA");
        return LabelPrinting.windows() && appData != null && !appData.isBlank()
                ? Path.of(appData, "AlnoMex.com", "Labels") : Path.of(System.getProperty("user.home"), ".alnomex-labels");
    }

    /**
     * Chooses between folders the same way as legacyDataDirectory, under a different folder name.
     */
    static Path defaultDataDirectory() {
        String appData = System.getenv("LOCALAPPDATA");
        return LabelPrinting.windows() && appData != null && !appData.isBlank()
                ? Path.of(appData, "AlnoMex.com", "Desktop") : Path.of(System.getProperty("user.home"), ".alnomex-desktop");
    }
}
