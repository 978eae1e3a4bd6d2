/*
 * Runs a modal camera capture dialog: it lists devices from a CameraSource, opens a stream for the
 * chosen one, polls frames onto a preview, freezes a copied frame when the user takes a photo and
 * returns it from take once confirmed. Device listing, stream opening, frame polling, photo
 * copying and stream closing all run on one single-threaded worker, so they never overlap one
 * another. Every UI change is sent back to the Swing thread through publish, which drops it if the
 * dialog closed or the generation counter moved on since the work began. The volatile fields
 * closed, frozen, generation and latest are shared between the two threads.
 */
package com.alnomex.desktop.features.media.ui;

import com.alnomex.desktop.features.media.application.CameraSource;
import com.alnomex.desktop.features.media.application.CameraSources;
import com.alnomex.desktop.features.media.application.MacCameraSource;
import com.alnomex.desktop.features.media.application.WebcamCameraSource;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

public final class CameraCaptureDialog extends JDialog {
  private static final String PREFIX = "media.cameraCaptureDialog.";
  private final CameraSource source;
  private final SettingsOpener settingsOpener;
  /**
   * Holds the text of the last failure so openSettings can include it in the message it shows
   * afterwards.
   */
  private UiText recoveryAdvice = UiText.literal("");
  /**
   * A single daemon thread runs device discovery, stream opening, frame polling and closing one
   * after another, so stream and polling are only touched there and it cannot keep the JVM alive.
   */
  private final ScheduledExecutorService worker =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "photo-camera");
            t.setDaemon(true);
            return t;
          });
  private final JComboBox<CameraSource.Device> cameras = Theme.comboBox();
  private final JTextArea message = RecordUi.copy("", 12, Theme.MUTED);
  /**
   * Kept alongside the text area so the supplier bound to message in the constructor renders the
   * current message rather than the initial one.
   */
  private UiText messageText = ui("lookingForConnectedCameras");
  private final View preview = new View();
  private final JPanel deviceActions = Theme.panel(new BorderLayout());
  private final JButton capture;
  private final JButton retake;
  private final JButton use;
  private final JButton refresh;
  private final JButton settings;
  private CameraSource.Stream stream;
  private ScheduledFuture<?> polling;
  private volatile boolean closed;
  private volatile boolean frozen;
  // Bumped on every discover/open/dispose so results of stale background work are discarded.
  private volatile int generation;
  /**
   * Assigned only by the use action, so take returns null when the dialog is cancelled or closed
   * any other way.
   */
  private BufferedImage result;
  /**
   * The frozen copy shown while the user decides between use and retake.
   */
  private BufferedImage photo;
  /**
   * Most recent frame written by the poller and read by capture on the Swing thread.
   */
  private volatile BufferedImage latest;
  /**
   * True while the combo box is being refilled, because adding items can change the selection and
   * fire the listener, which would open devices midway.
   */
  private boolean listing;

  public static BufferedImage take(Component owner) {
    return take(owner, CameraSources.create());
  }

  /**
   * setVisible blocks here because the dialog is application modal, so result is read only after
   * the dialog has been disposed.
   */
  public static BufferedImage take(Component owner, CameraSource source) {
    CameraCaptureDialog dialog = new CameraCaptureDialog(owner, source);
    RecordUi.fit(dialog, owner, 940, 660);
    fitLocation(dialog, owner);
    dialog.setVisible(true);
    return dialog.result;
  }

  /**
   * Clamps the dialog inside the usable screen area; for bounds x=0, width=1440, a 940 wide dialog
   * at x=800 moves to min(800, 500)=500, and a dialog wider than the bounds is pinned to bounds.x.
   */
  static void fitLocation(Window dialog, Component owner) {
    Rectangle bounds = ScreenBounds.usable(owner.getGraphicsConfiguration());
    dialog.setLocation(
        Math.max(bounds.x, Math.min(dialog.getX(), bounds.x + bounds.width - dialog.getWidth())),
        Math.max(bounds.y, Math.min(dialog.getY(), bounds.y + bounds.height - dialog.getHeight())));
  }

  public CameraCaptureDialog(Component owner, CameraSource source) {
    this(owner, source, MacCameraSource::openCameraSettings);
  }

  /**
   * Package-private so a different SettingsOpener can be supplied instead of the macOS settings
   * launcher.
   */
  CameraCaptureDialog(Component owner, CameraSource source, SettingsOpener settingsOpener) {
    super(
        SwingUtilities.getWindowAncestor(owner), "", Dialog.ModalityType.APPLICATION_MODAL);
    this.source = source.captureSession();
    this.settingsOpener = settingsOpener;
    setName("cameraCaptureDialog");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    JPanel root = Theme.panel(new BorderLayout(12, 14));
    root.setBorder(Theme.pad(20, 22));
    setContentPane(root);
    LocalizedText.bind(root, "dialog-title", () -> setTitle(ui("takeAPhoto").render()));
    LocalizedText.text(message, () -> messageText.render());
    JPanel top = Theme.panel(new BorderLayout(0, 12));
    JPanel words = Theme.column();
    Theme.add(words, LocalizedText.label(PREFIX + "takeAPhoto", 25, Theme.INK, true));
    Theme.gap(words, 5);
    Theme.add(
        words, LocalizedText.copy(ui("frameYourProductTakeAPhotoThenDecideWhetherTo"), 12, Theme.MUTED, false));
    top.add(words, BorderLayout.NORTH);
    JPanel devices = Theme.panel(new BorderLayout(10, 0));
    cameras.setName("captureCameraChoice");
    cameras.setPreferredSize(new Dimension(250, 42));
    // Opens whichever device the user picks, but ignores the selection changes caused by discover
    // refilling the list.
    cameras.addActionListener(
        e -> {
          if (!listing && cameras.getSelectedItem() != null) {
            open((CameraSource.Device) cameras.getSelectedItem());
          }
        });
    devices.add(cameras);
    refresh =
        LocalizedText.action(ui("refreshCameras"), "refreshCameras", false, this::discover);
    settings =
        LocalizedText.action(ui("openCameraSettings"), "openCameraSettings", false, this::openSettings);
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
    actions.add(
        LocalizedText.action(ui("cancel"), "cameraCaptureCancel", false, this::dispose));
    retake = LocalizedText.action(ui("retake"), "retakePhoto", false, this::retake);
    actions.add(retake);
    capture = LocalizedText.action(ui("takePhoto"), "capturePhoto", true, this::capture);
    actions.add(capture);
    use =
        LocalizedText.action(
            ui("usePhoto"),
            "useCapturedPhoto",
            true,
            () -> {
              if (photo != null) {
                result = photo;
                dispose();
              }
            });
    actions.add(use);
    bottom.add(actions, BorderLayout.SOUTH);
    root.add(bottom, BorderLayout.SOUTH);
    // Adds a focused background of the primary action colour to the existing FlatLaf style string
    // of the two primary buttons.
    for (JButton button : new JButton[] {capture, use}) {
      button.putClientProperty(
          "FlatLaf.style",
          button.getClientProperty("FlatLaf.style")
              + "; focusedBackground: "
              + Theme.style(ColorToken.ACTION_PRIMARY));
    }
    // Starts with only the capture button visible, disabled until the first frame arrives.
    retake.setVisible(false);
    use.setVisible(false);
    capture.setEnabled(false);
    WorkspaceUi.shortcut(root, "ESCAPE", "cancelCamera", this::dispose);
    discover();
  }

  /**
   * Invalidates any earlier work by bumping generation, clears the preview and locks the controls,
   * then on the worker closes the current stream and lists devices; the result opens the first
   * device or shows a no-camera message.
   */
  private void discover() {
    if (closed) {
      return;
    }
    int request = ++generation;
    frozen = false;
    latest = null;
    preview.image = null;
    preview.repaint();
    capture.setEnabled(false);
    cameras.setEnabled(false);
    refresh.setEnabled(false);
    showSettings(false);
    message.setToolTipText(null);
    message(
        source instanceof MacCameraSource
            ? ui("connectingToYourCameraIfMacosAsksAllowCameraAccess")
            : ui("lookingForConnectedCameras"));
    worker.execute(
        () -> {
          // Checked again on the worker because a later discover, open or dispose may have run
          // before this task started.
          if (closed || request != generation) {
            return;
          }
          closeStream();
          try {
            List<CameraSource.Device> found = source.devices();
            publish(
                request,
                () -> {
                  listing = true;
                  cameras.removeAllItems();
                  found.forEach(cameras::addItem);
                  listing = false;
                  refresh.setEnabled(true);
                  cameras.setEnabled(!found.isEmpty());
                  if (found.isEmpty()) {
                    message(ui("noCameraFoundConnectAWebcamThenRefreshYouCan"));
                  } else {
                    // open bumps generation again itself, so this publish callback has already
                    // passed its own check before the newer request starts.
                    open(found.get(0));
                  }
                });
          } catch (Exception | LinkageError error) {
            failed(request, error);
          }
        });
  }

  /**
   * The stream and its polling stay alive while a photo is frozen; clearing frozen lets polling
   * publish frames again, and capture re-enables only when the next frame arrives.
   */
  private void retake() {
    photo = null;
    frozen = false;
    preview.image = null;
    preview.repaint();
    retake.setVisible(false);
    use.setVisible(false);
    capture.setVisible(true);
    capture.setEnabled(false);
    cameras.setEnabled(true);
    refresh.setEnabled(true);
    message(
        ui("cameraIsOnTakeAPhotoWhenYouReReady"));
  }

  /**
   * Resets the capture state and, on the worker, closes the old stream and opens the device, then
   * polls frames from it until it fails, is replaced or the dialog closes.
   */
  private void open(CameraSource.Device device) {
    if (closed) {
      return;
    }
    int request = ++generation;
    frozen = false;
    latest = null;
    photo = null;
    preview.image = null;
    preview.repaint();
    capture.setEnabled(false);
    showSettings(false);
    LocalizedText.text(refresh, ui("refreshCameras"));
    message.setToolTipText(null);
    message(ui("starting", Map.of("value1", device.name())));
    worker.execute(
        () -> {
          if (closed || request != generation) {
            return;
          }
          closeStream();
          try {
            stream = source.open(device);
            // Opening can take time, so if the dialog closed or another request started meanwhile
            // the freshly opened stream is closed instead of kept.
            if (closed || request != generation) {
              closeStream();
              return;
            }
            // A one-element array gives the polling lambda a mutable counter; it resets on any
            // frame, and more than 100 nulls in a row (about 12 seconds at 120 ms apart) raise a
            // Problem that the catch below reports.
            int[] emptyFrames = {0};
            // Polls at once and then 120 ms after each poll finishes, on the same worker, so a
            // poll never overlaps discovery, opening or closing.
            polling =
                worker.scheduleWithFixedDelay(
                    () -> {
                      if (closed || request != generation || frozen) {
                        return;
                      }
                      try {
                        BufferedImage frame = stream.frame();
                        if (frame == null) {
                          if (++emptyFrames[0] > 100) {
                            throw new Problem(
                                ui("theCameraIsnTSendingPicturesCheckCameraPermissionsOr"));
                          }
                          return;
                        }
                        emptyFrames[0] = 0;
                        latest = frame;
                        publish(
                            request,
                            () -> {
                              // Re-checked on the Swing thread because capture may have frozen the
                              // preview after this frame was read.
                              if (!frozen) {
                                preview.image = frame;
                                preview.repaint();
                                capture.setEnabled(true);
                                message(
                                    ui("cameraIsOnPhotosAreAddedOnlyWhenYouChoose",
                                        Map.of("value1", frame.getWidth(), "value2", frame.getHeight())));
                              }
                            });
                      } catch (Exception | LinkageError frameError) {
                        // closeStream also cancels this periodic task, so no further polls run
                        // after a failure.
                        closeStream();
                        failed(request, frameError);
                      }
                    },
                    0,
                    120,
                    TimeUnit.MILLISECONDS);
          } catch (Exception | LinkageError error) {
            closeStream();
            failed(request, error);
          }
        });
  }

  /**
   * Freezes the latest frame and copies it on the worker into an independent RGB image; generation
   * is read but not bumped, so switching camera or refreshing before the copy is published drops
   * it.
   */
  private void capture() {
    BufferedImage frame = latest;
    if (closed || frame == null || frozen) {
      return;
    }
    frozen = true;
    capture.setEnabled(false);
    cameras.setEnabled(false);
    refresh.setEnabled(false);
    int request = generation;
    worker.execute(
        () -> {
          BufferedImage copy =
              new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
          Graphics2D g = copy.createGraphics();
          try {
            g.drawImage(frame, 0, 0, null);
          } finally {
            g.dispose();
          }
          publish(
              request,
              () -> {
                photo = copy;
                preview.image = copy;
                preview.repaint();
                capture.setVisible(false);
                retake.setVisible(true);
                use.setVisible(true);
                message(
                    ui("happyWithThisPhotoUseItOrRetakeItNothing"));
                use.requestFocusInWindow();
              });
        });
  }

  /**
   * Runs on the Swing thread and adapts the controls to the error: an unsupported platform
   * disables the camera list and refresh, only a macOS CameraFailure that says settings may help
   * shows the settings button, and macOS errors relabel refresh as try again.
   */
  private void failed(int request, Throwable error) {
    publish(
        request,
        () -> {
          boolean unsupported = error instanceof WebcamCameraSource.UnsupportedPlatformException;
          boolean mac =
              source instanceof MacCameraSource || error instanceof MacCameraSource.CameraFailure;
          showSettings(error instanceof MacCameraSource.CameraFailure failure
              && failure.settingsMayHelp());
          settings.setEnabled(true);
          LocalizedText.text(refresh, ui(mac ? "tryAgain" : "refreshCameras"));
          capture.setEnabled(false);
          cameras.setEnabled(!unsupported && cameras.getItemCount() > 0);
          refresh.setEnabled(!unsupported);
          preview.image = null;
          preview.repaint();
          // Errors that carry their own localized text show it; others get a platform-specific
          // hint, and only non-macOS, non-localized errors expose their raw message as a tooltip.
          boolean localized = error instanceof LocalizedProblem;
          UiText failureText =
              localized
                  ? LocalizedProblem.text(error)
                  : source instanceof MacCameraSource
                      ? ui("cameraUnavailableCheckCameraAccessInSystemSettingsCloseOther")
                      : ui("cameraUnavailableCheckWindowsCameraPermissionsCloseOtherCameraApps");
          message(failureText);
          recoveryAdvice = failureText;
          message.setToolTipText(!mac && !localized ? error.getMessage() : null);
          revalidate();
          repaint();
        });
  }

  /**
   * Collapses the layout gap when the settings button is hidden so no empty space is left beside
   * refresh.
   */
  private void showSettings(boolean visible) {
    settings.setVisible(visible);
    ((BorderLayout) deviceActions.getLayout()).setHgap(visible ? 8 : 0);
  }

  /**
   * Captures generation and the current advice on the Swing thread, runs the opener on the worker,
   * treats any exception as not opened, and shows a message that embeds the advice either way.
   */
  private void openSettings() {
    if (closed) {
      return;
    }
    int request = generation;
    UiText advice = recoveryAdvice;
    settings.setEnabled(false);
    worker.execute(() -> {
      if (closed || request != generation) {
        return;
      }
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
        message(
            success
                ? ui("ifMacosAsksYouToReopenTheAppSaveYour", Map.of("value1", advice))
                : ui("settingsCouldNotBeOpenedOpenAppleMenuSystemSettings", Map.of("value1", advice)));
      });
    });
  }

  /**
   * Stores the UiText as well as rendering it, so later re-rendering uses the same key and values.
   */
  private void message(UiText text) {
    messageText = text;
    message.setText(text.render());
  }

  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }

  @FunctionalInterface
  interface SettingsOpener {
    void open() throws Exception;
  }

  /**
   * Carries a UiText for display while its IOException message is the English rendering; failed
   * picks it up through the LocalizedProblem check.
   */
  private static final class Problem extends IOException implements LocalizedProblem {
    private final UiText text;

    Problem(UiText text) {
      super(text.render(Locale.ENGLISH));
      this.text = text;
    }

    @Override
    public UiText uiText() {
      return text;
    }
  }

  /**
   * Posts the update to the Swing thread and runs it only if the dialog is still open and no newer
   * request has bumped generation since the work began.
   */
  private void publish(int request, Runnable update) {
    SwingUtilities.invokeLater(
        () -> {
          if (!closed && request == generation) {
            update.run();
          }
        });
  }

  /**
   * Called only from worker tasks; cancel(false) lets a poll that is already running finish, close
   * errors are ignored, and latest is cleared so capture cannot take a frame from a closed stream.
   */
  private void closeStream() {
    if (polling != null) {
      polling.cancel(false);
      polling = null;
    }
    if (stream != null) {
      try {
        stream.close();
      } catch (Exception ignored) {
      }
      stream = null;
    }
    latest = null;
  }

  /**
   * Guarded by closed so repeated calls only dispose the window again; bumping generation drops
   * every queued publish, and closeStream is submitted before shutdown because already submitted
   * tasks still run after shutdown.
   */
  @Override
  public void dispose() {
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
   * Paints a rounded background, then either the image scaled to fit while keeping its aspect
   * ratio and centred, or a placeholder line of text.
   */
  private static final class View extends JComponent {
    BufferedImage image;

    View() {
      setPreferredSize(new Dimension(640, 380));
      LocalizedText.bind(this, "preview-copy", this::repaint);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      Theme.quality(g);
      g.setColor(Theme.color(ColorToken.MEDIA_CAMERA_PREVIEW));
      g.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
      if (image != null) {
        // For a 640x380 view and a 1280x720 frame, scale is min(0.5, 0.527)=0.5, giving 640x360
        // drawn 10 px from the top.
        double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
      } else {
        g.setColor(Theme.color(ColorToken.MEDIA_SUMMARY_MUTED));
        g.setFont(Theme.font(15, false));
        String text = CameraCaptureDialog.ui("yourCameraPreviewWillAppearHere").render();
        // Centred horizontally but kept at least 12 px from the left edge when the text is wider
        // than the view, with its baseline at mid height.
        g.drawString(
            text,
            Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(text)) / 2),
            getHeight() / 2);
      }
      g.dispose();
    }
  }
}
