/*
 * Runs a modal camera session that lists cameras, shows a live preview, freezes a copy when the
 * user takes a photo, and hands the kept image back to the caller. The static take method builds
 * and positions the dialog, then blocks in setVisible until the dialog is disposed, and returns
 * result. Listing devices, opening a stream, polling frames, copying a capture and opening
 * settings all run on one daemon worker thread. Their UI changes return through publish, which
 * drops them once the dialog has closed or a newer request has raised generation. The stream and
 * polling handle are touched only on that worker thread, while state read across threads is
 * volatile.
 */
package com.alnomex.desktop.features.media.ui;

import com.alnomex.desktop.features.media.application.CameraSource;
import com.alnomex.desktop.features.media.application.CameraSources;
import com.alnomex.desktop.features.media.application.MacCameraSource;
import com.alnomex.desktop.features.media.application.WebcamCameraSource;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** A deliberate in-app camera session: live preview, retake, and explicit use action. */
public final class CameraCaptureDialog extends JDialog {
    /**
     * Session obtained from the caller's source through captureSession(); every device listing,
     * open and cancelPending goes through it.
     */
    private final CameraSource source;
    private final SettingsOpener settingsOpener;
    /**
     * Text of the last published failure, which openSettings appends to its own message; null
     * until a failure has been shown.
     */
    private String recoveryAdvice;
    /**
     * A single thread means device calls, frame polls and capture copies queue behind one another
     * and never overlap; the daemon flag keeps it from holding the JVM open.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "photo-camera");
        t.setDaemon(true);
        return t;
    });
    private final JComboBox<CameraSource.Device> cameras = Theme.comboBox();
    private final JTextArea message = RecordUi.copy("Looking for connected cameras…", 12, Theme.MUTED);
    private final View preview = new View();
    private final JPanel deviceActions = Theme.panel(new BorderLayout());
    private final JButton capture, retake, use, refresh, settings;
    private CameraSource.Stream stream;
    private ScheduledFuture<?> polling;
    /**
     * Set once, by dispose; every worker task and published update checks it first.
     */
    private volatile boolean closed;
    /**
     * True from the moment a photo is taken until retake or a new request, so polling stops
     * replacing the preview.
     */
    private volatile boolean frozen;
    /**
     * Request counter: discover, open and dispose increment it, and any task or update carrying an
     * older value does nothing.
     */
    private volatile int generation;
    /**
     * result is what take returns; photo is the frozen copy waiting for Use photo.
     */
    private java.awt.image.BufferedImage result, photo;
    /**
     * Newest frame, written by the poller and read by capture on the event thread.
     */
    private volatile java.awt.image.BufferedImage latest;
    /**
     * True while the combo box is being refilled, so its action listener does not open each device
     * as it is added.
     */
    private boolean listing;

    /** The photo the user chose to use, or null when the dialog was cancelled. */
    public static java.awt.image.BufferedImage take(Component owner) {
        return take(owner, CameraSources.create());
    }

    public static java.awt.image.BufferedImage take(Component owner, CameraSource source) {
        CameraCaptureDialog dialog = new CameraCaptureDialog(owner, source);
        // Sizing comes first so that fitLocation clamps the final width and height.
        RecordUi.fit(dialog, owner, 940, 660);
        fitLocation(dialog, owner);
        // The dialog is application-modal, so this call returns only after dispose, when result
        // holds the chosen photo or is still null.
        dialog.setVisible(true);
        return dialog.result;
    }

    /**
     * Clamps the dialog inside the usable screen area. Example: bounds x=0, width=1440, dialog
     * width 940 at x=700 gives min(700, 500)=500. A dialog wider than the screen gets x=bounds.x,
     * so its left edge stays visible.
     */
    static void fitLocation(Window dialog, Component owner) {
        java.awt.Rectangle bounds = ScreenBounds.usable(owner.getGraphicsConfiguration());
        dialog.setLocation(
                Math.max(bounds.x, Math.min(dialog.getX(), bounds.x + bounds.width - dialog.getWidth())),
                Math.max(bounds.y, Math.min(dialog.getY(), bounds.y + bounds.height - dialog.getHeight())));
    }

    public CameraCaptureDialog(Component owner, CameraSource source) {
        // Defaults to the macOS camera-settings opener; the package-private constructor accepts
        // any other opener.
        this(owner, source, MacCameraSource::openCameraSettings);
    }

    CameraCaptureDialog(Component owner, CameraSource source, SettingsOpener settingsOpener) {
        super(SwingUtilities.getWindowAncestor(owner), "Take a photo", Dialog.ModalityType.APPLICATION_MODAL);
        this.source = source.captureSession();
        this.settingsOpener = settingsOpener;
        setName("cameraCaptureDialog");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel root = Theme.panel(new BorderLayout(12, 14));
        root.setBorder(Theme.pad(20, 22));
        setContentPane(root);

        JPanel top = Theme.panel(new BorderLayout(0, 12));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label("Take a photo", 25, Theme.INK, true));
        Theme.gap(words, 5);
        Theme.add(words, Theme.label("Frame your product, take a photo, then decide whether to keep it.", 12, Theme.MUTED, false));
        top.add(words, BorderLayout.NORTH);
        JPanel devices = Theme.panel(new BorderLayout(10, 0));
        cameras.setName("captureCameraChoice");
        cameras.setPreferredSize(new Dimension(250, 42));
        // Opens whichever device the user picks, but not while discover is refilling the list.
        cameras.addActionListener(e -> {
            if (!listing && cameras.getSelectedItem() != null) open((CameraSource.Device) cameras.getSelectedItem());
        });
        devices.add(cameras);
        refresh = WorkspaceUi.action("Refresh cameras", "refreshCameras", false, this::discover);
        settings = WorkspaceUi.action("Open Camera Settings", "openCameraSettings", false, this::openSettings);
        showSettings(false);
        deviceActions.add(settings, BorderLayout.WEST);
        deviceActions.add(refresh, BorderLayout.EAST);
        devices.add(deviceActions, BorderLayout.EAST);
        top.add(devices);
        root.add(top, BorderLayout.NORTH);

        preview.setName("cameraPreview");
        root.add(preview);

        JPanel bottom = Theme.panel(new BorderLayout(0, 10));
        message.setName("cameraCaptureMessage");
        bottom.add(message, BorderLayout.NORTH);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(WorkspaceUi.action("Cancel", "cameraCaptureCancel", false, this::dispose));
        retake = WorkspaceUi.action("Retake", "retakePhoto", false, this::retake);
        actions.add(retake);
        capture = WorkspaceUi.action("Take photo", "capturePhoto", true, this::capture);
        actions.add(capture);
        // Does nothing until a photo exists; result is set before dispose so take returns it.
        use = WorkspaceUi.action("Use photo", "useCapturedPhoto", true, () -> {
            if (photo != null) { result = photo; dispose(); }
        });
        actions.add(use);
        bottom.add(actions, BorderLayout.SOUTH);
        root.add(bottom, BorderLayout.SOUTH);
        // Appends a focusedBackground rule to each primary button's existing FlatLaf style string.
        for (JButton button : java.util.List.of(capture, use)) {
            button.putClientProperty("FlatLaf.style",
                    button.getClientProperty("FlatLaf.style") + "; focusedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY));
        }
        // Starting state: only Take photo is visible, and it stays disabled until the first frame
        // arrives.
        retake.setVisible(false);
        use.setVisible(false);
        capture.setEnabled(false);
        WorkspaceUi.shortcut(root, "ESCAPE", "cancelCamera", this::dispose);
        // Discovery starts inside the constructor, before the dialog is shown.
        discover();
    }

    private void discover() {
        if (closed) return;
        // Raising generation makes any in-flight open, poll or capture from an earlier request
        // ignore itself; the preview and controls are reset at the same time.
        int request = ++generation; frozen = false; latest = null; preview.image = null; preview.repaint(); capture.setEnabled(false);
        cameras.setEnabled(false); refresh.setEnabled(false); showSettings(false); message.setToolTipText(null);
        message.setText(source instanceof MacCameraSource
                ? "Connecting to your camera… If macOS asks, allow camera access to take product photos."
                : "Looking for connected cameras…");
        worker.execute(() -> {
            // Checked again on the worker because another request may have started while this task
            // was queued.
            if (closed || request != generation) return;
            closeStream();
            try {
                java.util.List<CameraSource.Device> found = source.devices();
                publish(request, () -> {
                    listing = true; cameras.removeAllItems(); found.forEach(cameras::addItem); listing = false;
                    refresh.setEnabled(true); cameras.setEnabled(!found.isEmpty());
                    // Otherwise the first device opens automatically, which raises generation once
                    // more.
                    if (found.isEmpty()) message.setText("No camera found. Connect a webcam, then refresh. You can also choose image files.");
                    else open(found.get(0));
                });
            } catch (Exception | LinkageError error) { failed(request, error); }
        });
    }

    private void retake() {
        // Only the frozen photo is dropped. The poller is still scheduled, so the next frame it
        // publishes re-enables Take photo.
        photo = null; frozen = false; preview.image = null; preview.repaint(); retake.setVisible(false); use.setVisible(false);
        capture.setVisible(true); capture.setEnabled(false); cameras.setEnabled(true); refresh.setEnabled(true);
        message.setText("Camera is on. Take a photo when you're ready.");
    }

    private void open(CameraSource.Device device) {
        if (closed) return;
        // Each open invalidates earlier requests, including the poller of the previously opened
        // device.
        int request = ++generation; frozen = false; latest = null; photo = null; preview.image = null; preview.repaint();
        capture.setEnabled(false); showSettings(false); refresh.setText("Refresh cameras"); message.setToolTipText(null);
        message.setText("Starting " + device.name() + "…");
        worker.execute(() -> {
            if (closed || request != generation) return;
            closeStream();
            try {
                stream = source.open(device);
                // source.open can take time, so a cancel or newer request made meanwhile causes
                // the new stream to be closed straight away.
                if (closed || request != generation) { closeStream(); return; }
                // Held in an array so the polling lambda can change the count.
                int[] emptyFrames = {0};
                // Polls every 120 ms after the previous poll ends, on the same worker, so other
                // tasks run between polls.
                polling = worker.scheduleWithFixedDelay(() -> {
                    if (closed || request != generation || frozen) return;
                    try {
                        java.awt.image.BufferedImage frame = stream.frame();
                        if (frame == null) {
                            // The 101st null frame in a row, about 12 seconds of silence, ends the
                            // session with this message.
                            if (++emptyFrames[0] > 100) throw new IOException(
                                    "The camera isn't sending pictures. Check camera permissions or try another camera.");
                            return;
                        }
                        emptyFrames[0] = 0;
                        latest = frame;
                        publish(request, () -> {
                            // Checked again on the event thread because a capture may have
                            // happened after this frame was queued.
                            if (frozen) return;
                            preview.image = frame; preview.repaint(); capture.setEnabled(true);
                            message.setText("Camera is on · " + frame.getWidth() + " × " + frame.getHeight() + " · Photos are added only when you choose Use photo.");
                        });
                    } catch (Exception | LinkageError frameError) { closeStream(); failed(request, frameError); }
                }, 0, 120, TimeUnit.MILLISECONDS);
            } catch (Exception | LinkageError error) { closeStream(); failed(request, error); }
        });
    }

    /**
     * Uses the current generation without raising it, so a later discover, open or dispose
     * discards the copied photo.
     */
    private void capture() {
        java.awt.image.BufferedImage frame = latest;
        if (closed || frame == null || frozen) return;
        frozen = true; capture.setEnabled(false); cameras.setEnabled(false); refresh.setEnabled(false);
        int request = generation;
        worker.execute(() -> {
            // Draws the frame into a new TYPE_INT_RGB image, giving the kept photo its own image
            // object with no alpha channel.
            java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(frame.getWidth(), frame.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = copy.createGraphics(); try { g.drawImage(frame, 0, 0, null); } finally { g.dispose(); }
            publish(request, () -> {
                photo = copy; preview.image = copy; preview.repaint(); capture.setVisible(false); retake.setVisible(true); use.setVisible(true);
                message.setText("Happy with this photo? Use it, or retake it. Nothing has been uploaded.");
                use.requestFocusInWindow();
            });
        });
    }

    private void failed(int request, Throwable error) {
        publish(request, () -> {
            // An unsupported platform disables camera selection and refresh. The settings button
            // appears only when a CameraFailure reports that settings may help.
            boolean unsupported = error instanceof WebcamCameraSource.UnsupportedPlatformException;
            boolean mac = source instanceof MacCameraSource || error instanceof MacCameraSource.CameraFailure;
            showSettings(error instanceof MacCameraSource.CameraFailure failure && failure.settingsMayHelp());
            settings.setEnabled(true);
            refresh.setText(mac ? "Try again" : "Refresh cameras");
            capture.setEnabled(false); cameras.setEnabled(!unsupported && cameras.getItemCount() > 0); refresh.setEnabled(!unsupported);
            preview.image = null; preview.repaint();
            // Unsupported-platform and CameraFailure errors show their own message; any other
            // error gets generic platform advice, and off macOS the raw message goes into the
            // tooltip.
            message.setText(unsupported || error instanceof MacCameraSource.CameraFailure
                    ? error.getMessage()
                    : source instanceof MacCameraSource
                    ? "Camera unavailable. Check camera access in System Settings, close other camera apps, or choose another device."
                    : "Camera unavailable. Check Windows camera permissions, close other camera apps, or choose another device.");
            // Kept so openSettings can repeat this advice next to its own result.
            recoveryAdvice = message.getText();
            message.setToolTipText(mac ? null : error.getMessage());
            revalidate(); repaint();
        });
    }

    /**
     * The gap drops to zero when the button is hidden, so no empty space remains beside Refresh.
     */
    private void showSettings(boolean visible) {
        settings.setVisible(visible);
        java.awt.BorderLayout layout = (java.awt.BorderLayout) deviceActions.getLayout();
        layout.setHgap(visible ? 8 : 0);
    }

    @FunctionalInterface
    interface SettingsOpener {
        void open() throws Exception;
    }

    private void openSettings() {
        if (closed) return;
        // Generation and advice are captured now, so the result is dropped if another request
        // starts while settings are opening.
        int request = generation;
        String advice = recoveryAdvice;
        settings.setEnabled(false);
        worker.execute(() -> {
            if (closed || request != generation) return;
            boolean opened;
            try {
                settingsOpener.open();
                opened = true;
            } catch (Exception error) {
                opened = false;
            }
            boolean success = opened;
            publish(request, () -> {
                settings.setEnabled(true);
                message.setText(success
                        ? advice + " If macOS asks you to reopen the app, save your work first."
                        : "Settings could not be opened. Open Apple menu → System Settings → Privacy & Security → Camera manually. "
                        + advice);
            });
        });
    }

    /**
     * Runs the update on the event thread only while the dialog is open and the request is still
     * the newest one.
     */
    private void publish(int request, Runnable update) { SwingUtilities.invokeLater(() -> { if (!closed && request == generation) update.run(); }); }

    /**
     * cancel(false) lets a poll already running finish. Close errors are ignored, and latest is
     * cleared so capture cannot use a frame from a closed stream.
     */
    private void closeStream() {
        if (polling != null) { polling.cancel(false); polling = null; }
        if (stream != null) { try { stream.close(); } catch (Exception ignored) {} stream = null; }
        latest = null;
    }

    /**
     * Guarded so that repeated dispose calls (Cancel, Escape, Use photo, the window close button)
     * tear down only once. closeStream is queued before shutdown, so it still runs after tasks
     * already queued, while super.dispose runs every time.
     */
    @Override public void dispose() {
        if (!closed) {
            closed = true;
            generation++;
            source.cancelPending();
            worker.execute(this::closeStream);
            worker.shutdown();
            preview.image = null;
            photo = null;
        }
        super.dispose();
    }

    /**
     * Paints a rounded background and scales the image to fit, centred. Example: a 640×380 view
     * and a 1280×720 frame give scale min(0.5, 0.528)=0.5, so the frame is drawn at 640×360 from
     * (0, 10).
     */
    private static final class View extends JComponent {
        java.awt.image.BufferedImage image;
        View() { setPreferredSize(new Dimension(640, 380)); }
        @Override protected void paintComponent(java.awt.Graphics graphics) {
            java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create(); Theme.quality(g);
            g.setColor(Theme.color(ColorToken.CCTV_CHROME)); g.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
            if (image != null) {
                double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
                int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
                g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            } else {
                g.setColor(Theme.color(ColorToken.MEDIA_SUMMARY_MUTED)); g.setFont(Theme.font(15, false));
                String text = "Your camera preview will appear here";
                // Centres the placeholder text but keeps it at least 12 px from the left edge when
                // the view is narrower than the text.
                g.drawString(text, Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(text)) / 2), getHeight() / 2);
            }
            g.dispose();
        }
    }
}
