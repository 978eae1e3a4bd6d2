/*
 * Builds the security-camera monitor panel: a top bar with mode toggles, an overall recording
 * status and layout and recording controls, above a content area that switches between a live
 * camera grid and a playback view. A full-panel focus view can replace both for one camera. When
 * realLive is set, the constructor seeds each camera as CONNECTING, starts every feed on a later
 * event-thread turn, and runs a one-second timer that checks for stale frames and refreshes the
 * status text. Feed callbacks pass through a per-camera FrameCoalescer, which writes the snapshot
 * maps on the Swing thread and schedules up to three automatic restarts. Recording commands go to
 * the coordinator with success and failure callbacks, and close() must be called to stop the
 * timers and feeds.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.CctvCoordinator;
import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CameraRecordingSnapshot;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

/**
 * The owner must call close() when the screen is discarded, because feeds and Swing timers outlive
 * the component otherwise.
 */
final class CctvMonitorScreen extends JPanel implements AutoCloseable {
    /**
     * Time allowed for a CONNECTING feed to deliver its first frame before it is flagged. The
     * macLive path replaces this with 75 seconds.
     */
    private static final long INITIAL_FRAME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(8);
    /**
     * First-frame allowance for a feed in RECONNECTING state, longer than the initial one. The
     * macLive path also uses 75 seconds here.
     */
    private static final long RECONNECT_FRAME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(20);
    /**
     * A LIVE camera whose newest delivered frame is older than this is treated as frozen by
     * checkStaleFrames.
     */
    private static final long LIVE_FRAME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);

    private final String storeName;
    private final CctvScope scope;
    private final LiveCameraService live;
    /**
     * realLive selects real feeds and recorder controls over the static preview. storage is the
     * only mutable field here and is replaced through storageUpdated.
     */
    private final boolean realLive; private final boolean macLive; private final CctvCoordinator coordinator; private StorageSnapshot storage;
    private final boolean canControl;
    private final Runnable settings;
    private final Runnable addCamera;
    private final Runnable home;
    /**
     * Invoked by reconnect for network cameras whose snapshot detail asks the user to sign in
     * again.
     */
    private final java.util.function.Consumer<CameraProfile> recoverCamera;
    /**
     * A private copy of the constructor's list, so the grid, rail and status counts all use the
     * same camera order.
     */
    private final java.util.List<CameraProfile> cameras = new ArrayList<>();
    /**
     * Holds either the live body or the playback body. showLive and showPlayback clear it and
     * rebuild its child on every switch.
     */
    private final JPanel content = Theme.panel(new BorderLayout());
    /**
     * cameraList is built once and refilled by cameraRail on each rebuild. The layout entries are
     * matched by their exact strings in liveBody, so renaming an entry changes which slot count it
     * maps to.
     */
    private final JPanel cameraList; private final JComboBox<String> layout = Theme.comboBox(new String[]{"Auto layout", "1 tile", "2 \u00d7 2 grid", "3 \u00d7 2 grid", "3 \u00d7 3 grid", "4 \u00d7 3 grid"});
    /**
     * playback and focusOpen track which view is shown. focusReturnsToPlayback records where
     * backToGrid should go. recordingPrimary and recordingMenu are created only when realLive is
     * set.
     */
    private boolean playback; private boolean focusOpen; private boolean focusReturnsToPlayback; private JComponent topBar; private JToggleButton liveMode; private JToggleButton playbackMode; private JLabel healthDot; private JComponent healthText; private JButton recordingPrimary; private JButton recordingMenu; private CctvPlaybackScreen playbackScreen; private RecorderSnapshot recorder;
    /**
     * Per-camera state keyed by camera id. In the shown paths these maps are touched on the Swing
     * thread, because feed callbacks reach them only through FrameCoalescer.deliver and both
     * timers are Swing timers. closed stops all further feed work once set.
     */
    private final Map<String, LiveCameraSnapshot> snapshots = new HashMap<>(); private final Map<String, LiveCameraService.Feed> feeds = new HashMap<>(); private final Map<String, FrameCoalescer> frameUpdates = new HashMap<>(); private final Map<String, Integer> automaticRetries = new HashMap<>(); private final Map<String, Timer> retryTimers = new HashMap<>(); private final Map<String, Long> frameReceivedNanos = new HashMap<>(); private final Map<String, Long> feedStartedNanos = new HashMap<>(); private final Timer staleTimer; private boolean closed;

    /**
     * Preview constructor. It uses a "preview:"-prefixed scope, an unavailable live service,
     * realLive off and full control, so every button shows explanatory dialogs instead of acting.
     */
    CctvMonitorScreen(String storeName, java.util.List<CameraProfile> cameras, Runnable settings, Runnable addCamera, Runnable home) { this(new CctvScope("preview:" + storeName, storeName), cameras, LiveCameraService.unavailable(), false, null, null, null, true, settings, addCamera, home); }

    /**
     * Real or preview screen with no recorder snapshot, no coordinator and no storage. Recording
     * commands therefore do nothing, because recordingPrimary returns when coordinator is null.
     */
    CctvMonitorScreen(CctvScope scope, java.util.List<CameraProfile> cameras, LiveCameraService live, boolean realLive, Runnable settings, Runnable addCamera, Runnable home) { this(scope, cameras, live, realLive, null, null, null, true, settings, addCamera, home); }

    CctvMonitorScreen(CctvScope scope, java.util.List<CameraProfile> cameras, LiveCameraService live, boolean realLive, RecorderSnapshot recorder, CctvCoordinator coordinator, Runnable settings, Runnable addCamera, Runnable home) { this(scope, cameras, live, realLive, recorder, coordinator, null, true, settings, addCamera, home); }

    /**
     * When no recovery callback is given, recovering a camera falls back to the add-camera flow.
     */
    CctvMonitorScreen(CctvScope scope, java.util.List<CameraProfile> cameras, LiveCameraService live, boolean realLive, RecorderSnapshot recorder, CctvCoordinator coordinator, StorageSnapshot storage, boolean canControl, Runnable settings, Runnable addCamera, Runnable home) { this(scope, cameras, live, realLive, recorder, coordinator, storage, canControl, settings, addCamera, home, camera -> addCamera.run()); }

    /**
     * Defaults macLive to false, which selects the plain label status, the non-wrapping controls
     * and the non-macLive overlays.
     */
    CctvMonitorScreen(CctvScope scope, java.util.List<CameraProfile> cameras, LiveCameraService live, boolean realLive, RecorderSnapshot recorder, CctvCoordinator coordinator, StorageSnapshot storage, boolean canControl, Runnable settings, Runnable addCamera, Runnable home, java.util.function.Consumer<CameraProfile> recoverCamera) { this(scope, cameras, live, realLive, recorder, coordinator, storage, canControl, settings, addCamera, home, recoverCamera, false); }

    CctvMonitorScreen(CctvScope scope, java.util.List<CameraProfile> cameras, LiveCameraService live, boolean realLive, RecorderSnapshot recorder, CctvCoordinator coordinator, StorageSnapshot storage, boolean canControl, Runnable settings, Runnable addCamera, Runnable home, java.util.function.Consumer<CameraProfile> recoverCamera, boolean macLive) {
        // cameraList must be assigned before showLive runs below, because cameraRail fills it
        // while the live body is built.
        super(new BorderLayout()); this.macLive = macLive; this.cameraList = macLive ? new MacCameraList() : Theme.column(); this.scope = scope; this.storeName = scope.storeName(); this.live = live; this.realLive = realLive; this.recorder = recorder; this.coordinator = coordinator; this.storage = storage; this.canControl = canControl; this.settings = settings; this.addCamera = addCamera; this.home = home; this.recoverCamera = recoverCamera; this.cameras.addAll(cameras);
        // Seeding CONNECTING snapshots lets tiles show "Starting camera…" before any feed exists.
        // The stale check still ignores them until restartFeed records a start time.
        if (realLive) for (CameraProfile camera : cameras) snapshots.put(camera.id(), new LiveCameraSnapshot(LiveCameraSnapshot.State.CONNECTING, null, Instant.now(), "Starting camera\u2026"));
        // top() runs before showLive because showLive reads liveMode and the layout combo. topBar
        // is kept in a field so backToGrid can reattach it after the focus view replaces the
        // panel's children. Escape leaves the focus view, or otherwise runs home.
        setBackground(CctvUi.CANVAS); setOpaque(true); setBorder(Theme.pad(4, 12)); topBar = top(); add(topBar, BorderLayout.NORTH); add(content); showLive(); WorkspaceUi.shortcut(this, "ESCAPE", "cameraBack", this::escape);
        // The timer exists in every mode so close() can always stop it, but it runs only for real
        // feeds. Feeds start on a later event-thread turn, after construction finishes.
        staleTimer = new Timer(1_000, e -> { checkStaleFrames(); refreshRecordingText(); }); staleTimer.setRepeats(true); if (realLive) { staleTimer.start(); SwingUtilities.invokeLater(this::startFeeds); }
    }

    /**
     * Builds the heading row and the rounded control bar. It stores liveMode, playbackMode,
     * healthDot, healthText and the recording buttons in fields for later refreshes.
     */
    private JComponent top() {
        // In real mode without control, the add button stays visible but disabled, with a tooltip
        // explaining why.
        JPanel outer = Theme.column(); JPanel heading = Theme.panel(new BorderLayout(14, 0)); heading.setName("cameraMonitorHeading"); heading.setPreferredSize(new Dimension(1, 44)); JPanel title = Theme.column(); Theme.add(title, Theme.label("Security cameras", 20, Theme.INK, true)); Theme.gap(title, 1); Theme.add(title, Theme.label(storeName, 10, CctvUi.SLATE, false)); heading.add(title); JButton add = compact(CctvUi.primary("+ Add camera", "monitorAddCamera", addCamera)); JButton settingsButton = compact(CctvUi.secondary("Settings", "monitorSettings", settings)); JButton homeButton = compact(CctvUi.secondary("Home", "monitorHome", home)); if (realLive && !canControl) { add.setEnabled(false); add.setToolTipText("Manager access is required to change cameras."); } heading.add(centered(CctvUi.actions(homeButton, add, settingsButton)), BorderLayout.EAST); Theme.add(outer, heading); Theme.gap(outer, 5);
        Theme.Rounded controls = CctvUi.card(new BorderLayout(12, 0), 16); controls.setName("cameraMonitorControlBar"); controls.setBorder(Theme.pad(4, 10));
        // The ButtonGroup keeps exactly one mode selected. Playback is disabled in real mode
        // without control, and showPlayback also refuses that case.
        JPanel modes = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0)); liveMode = mode("Live", true); playbackMode = mode("Playback", false); ButtonGroup group = new ButtonGroup(); group.add(liveMode); group.add(playbackMode); liveMode.addActionListener(e -> showLive()); playbackMode.addActionListener(e -> showPlayback()); if (realLive && !canControl) { playbackMode.setEnabled(false); playbackMode.setToolTipText("Manager access is required to review recorded security video."); } modes.add(liveMode); modes.add(playbackMode); controls.add(centered(modes), BorderLayout.WEST);
        // The casts rely on CctvUi.stateDot returning a panel whose first child is the dot label
        // and whose second is the text label. For macLive the text label is swapped for a
        // JTextArea that can wrap. Its caret never updates, so replacing the text does not move
        // the view.
        JPanel health = CctvUi.stateDot(summary(), summaryColor()); healthDot = (JLabel) health.getComponent(0); healthText = (JLabel) health.getComponent(1); if (macLive) { JTextArea text = WorkspaceUi.copy(summary(), 12, summaryColor()); text.setFont(Theme.font(12, true)); text.setFocusable(false); ((DefaultCaret) text.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE); health.removeAll(); health.setLayout(new BorderLayout(7, 0)); health.add(healthDot, BorderLayout.WEST); health.add(text); healthText = text; } health.setName("cameraOverallHealth"); healthText.setName("recordingOverallStatus"); controls.add(macLive ? health : centered(health));
        // The preview opens on a 2 × 2 grid and real mode on Auto layout. Layout changes rebuild
        // the live body only while playback is not shown. Recording buttons exist only in real
        // mode, and without control the primary one is disabled and shows "Manager access
        // required".
        layout.setSelectedItem(realLive ? "Auto layout" : "2 \u00d7 2 grid"); layout.setName("cameraGridLayout"); layout.setPreferredSize(new Dimension(124, 44)); layout.setMinimumSize(new Dimension(105, 44)); layout.addActionListener(e -> { if (!playback) showLive(); }); if (realLive) { recordingPrimary = compact(CctvUi.primary(canControl ? primaryRecordingText() : "Manager access required", "recordingPrimaryAction", this::recordingPrimary)); recordingPrimary.setEnabled(canControl); if (!canControl) recordingPrimary.setToolTipText("An authorised manager controls recording."); recordingMenu = compact(CctvUi.secondary("\u22ef", "recordingControlMenu", this::recordingMenu)); recordingMenu.setPreferredSize(new Dimension(44, 44)); recordingMenu.setToolTipText("More recording controls"); controls.add(centered(CctvUi.actions(layout, recordingPrimary, recordingMenu, compact(CctvUi.secondary("Maximize", "cameraFullScreen", this::fullScreen)))), BorderLayout.EAST); } else controls.add(centered(CctvUi.actions(layout, compact(CctvUi.secondary("All sound muted", "muteAllCameras", () -> info("Camera sound", "Screen preview only — live sound remains muted."))), compact(CctvUi.secondary("Maximize", "cameraFullScreen", this::fullScreen)))), BorderLayout.EAST);
        // For macLive, the BorderLayout's west and east children are reused by MacMonitorControls.
        // The resize listener revalidates only when the width actually changes, because the
        // preferred height depends on the width once the status wraps. Other modes get a fixed
        // 52-pixel bar.
        if (macLive) { BorderLayout previous = (BorderLayout) controls.getLayout(); controls.setLayout(new MacMonitorControls(previous.getLayoutComponent(BorderLayout.WEST), health, previous.getLayoutComponent(BorderLayout.EAST), (JTextArea) healthText, healthDot)); controls.addComponentListener(new ComponentAdapter() { private int previousWidth = -1; @Override public void componentResized(ComponentEvent event) { int width = controls.getWidth(); if (width != previousWidth) { previousWidth = width; controls.revalidate(); } } }); } else controls.setPreferredSize(new Dimension(1, 52)); Theme.add(outer, controls); Theme.gap(outer, 6); return outer;
    }
    /**
     * Setting a JTextArea's text only when it differs avoids replacing its document on every
     * one-second refresh.
     */
    private void setHealthText(String text) { if (healthText instanceof JTextArea area) { if (!text.equals(area.getText())) area.setText(text); } else if (healthText instanceof JLabel label) { label.setText(text); } }
    /**
     * Places modes, status and actions in one row when modes + actions + the status's unwrapped
     * width + 24 fit. For example, 190 + 400 + 300 + 24 = 914 needs at least 914 pixels. Otherwise
     * modes and the wrapped status share the first row and actions go right-aligned 6 pixels
     * below. statusHeight briefly resizes the text area to read its wrapped height, then restores
     * the old size. Before the bar has a width, available borrows its parent's width.
     */
    private static final class MacMonitorControls implements LayoutManager { private final Component modes; private final Component health; private final Component actions; private final Component dot; private final JTextArea status; MacMonitorControls(Component modes, Component health, Component actions, JTextArea status, Component dot) { this.modes = modes; this.health = health; this.actions = actions; this.status = status; this.dot = dot; } @Override public void addLayoutComponent(String name, Component component) {} @Override public void removeLayoutComponent(Component component) {} private int naturalStatusWidth() { return dot.getPreferredSize().width + 10 + status.getInsets().left + status.getInsets().right + status.getFontMetrics(status.getFont()).stringWidth(status.getText()); } private int available(Container parent) { Insets insets = parent.getInsets(); int width = parent.getWidth(); if (width <= 0 && parent.getParent() != null) width = parent.getParent().getWidth(); return Math.max(1, width - insets.left - insets.right); } private boolean single(int width) { return modes.getPreferredSize().width + actions.getPreferredSize().width + naturalStatusWidth() + 24 <= width; } private int statusHeight(int width) { Dimension previous = status.getSize(); try { status.setSize(Math.max(1, width - dot.getPreferredSize().width - 7), Short.MAX_VALUE); return Math.max(dot.getPreferredSize().height, status.getPreferredSize().height); } finally { status.setSize(previous); } } @Override public Dimension preferredLayoutSize(Container parent) { int width = available(parent); Insets insets = parent.getInsets(); int mh = modes.getPreferredSize().height; int ah = actions.getPreferredSize().height; int height = single(width) ? Math.max(Math.max(mh, ah), statusHeight(naturalStatusWidth())) : Math.max(mh, statusHeight(Math.max(1, width - modes.getPreferredSize().width - 12))) + 6 + ah; return new Dimension(1, insets.top + height + insets.bottom); } @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); } @Override public void layoutContainer(Container parent) { Insets insets = parent.getInsets(); int width = available(parent); int mw = modes.getPreferredSize().width; int mh = modes.getPreferredSize().height; int aw = actions.getPreferredSize().width; int ah = actions.getPreferredSize().height; if (single(width)) { int hw = naturalStatusWidth(); int hh = statusHeight(hw); int h = Math.max(Math.max(mh, ah), hh); int space = width - mw - aw - 24; modes.setBounds(insets.left, insets.top + (h - mh) / 2, mw, mh); health.setBounds(insets.left + mw + 12 + (space - hw) / 2, insets.top + (h - hh) / 2, hw, hh); actions.setBounds(insets.left + width - aw, insets.top + (h - ah) / 2, aw, ah); } else { int hw = Math.max(1, width - mw - 12); int hh = statusHeight(hw); int h = Math.max(mh, hh); modes.setBounds(insets.left, insets.top + (h - mh) / 2, mw, mh); health.setBounds(insets.left + mw + 12, insets.top + (h - hh) / 2, hw, hh); actions.setBounds(insets.left + Math.max(0, width - aw), insets.top + h + 6, Math.min(width, aw), ah); } } }
    /**
     * Wraps a coordinator call that reports through success and failure callbacks, so command and
     * cameraCommand can share one pending-state pattern.
     */
    @FunctionalInterface
    private interface RecorderCommand { void run(java.util.function.Consumer<RecorderSnapshot> success, java.util.function.Consumer<Throwable> failure); }
    /**
     * Names come out as "cameraLiveMode" and "cameraPlaybackMode".
     */
    private JToggleButton mode(String text, boolean selected) { JToggleButton button = new JToggleButton(text, selected); button.setFont(Theme.font(12, true)); button.setName("camera" + text + "Mode"); button.setMargin(new Insets(4, 10, 4, 10)); button.setPreferredSize(new Dimension(90, 44)); button.putClientProperty("JButton.buttonType", "roundRect"); return button; }
    /**
     * Fixes the height at 44 while keeping the natural width. The minimum width is at most 44, so
     * a squeezed row can shrink the button.
     */
    private static JButton compact(JButton button) { button.setMargin(new Insets(4, 11, 4, 11)); Dimension size = button.getPreferredSize(); button.setPreferredSize(new Dimension(size.width, 44)); button.setMinimumSize(new Dimension(Math.min(size.width, 44), 44)); return button; }
    /**
     * A GridBagLayout with one default-constrained child keeps that child at its preferred size
     * and centered in the cell.
     */
    private static JPanel centered(JComponent component) { JPanel wrapper = Theme.panel(new GridBagLayout()); wrapper.add(component); return wrapper; }
    /**
     * The preview counts cameras whose status is RECORDING: 4 of 4 reads "All 4 cameras
     * recording", 3 of 4 reads "3 of 4 cameras recording". Real mode describes the recorder mode
     * instead. A timed pause shows the rounded time remaining, and an untimed one shows the
     * detail, or a default text when the detail is blank.
     */
    private String summary() { if (cameras.isEmpty()) return "No cameras connected"; if (realLive) { if (recorder == null) return "Recording status unavailable"; return switch (recorder.mode()) { case RECORDING -> (playback ? "Recording continues · " : "") + recorder.detail(); case STARTING -> "Starting recording…"; case PAUSED -> recorder.pauseUntil() == null ? (recorder.detail().isBlank() ? "Paused until resumed" : recorder.detail()) : "Paused · resumes in " + remaining(recorder.pauseUntil()); case STOPPED -> "Recording is off"; case LOW_SPACE -> "Recording stopped to protect this computer"; case UNAVAILABLE -> recorder.detail().isBlank() ? "Recording status unavailable" : recorder.detail(); }; } long recording = cameras.stream().filter(c -> c.status() == CameraProfile.Status.RECORDING).count(); return recording == cameras.size() ? "All " + recording + " cameras recording" : recording + " of " + cameras.size() + " cameras recording"; }
    /**
     * A DEGRADED or UNAVAILABLE recorder state overrides the mode colour: amber while still
     * recording, red otherwise. An unknown recorder is amber.
     */
    private Color summaryColor() { if (!realLive) return cameras.stream().allMatch(c -> c.status() == CameraProfile.Status.RECORDING) ? Theme.GREEN : CctvUi.AMBER; if (recorder == null) return CctvUi.AMBER; if (recorder.state() == RecorderSnapshot.State.DEGRADED || recorder.state() == RecorderSnapshot.State.UNAVAILABLE) return recorder.mode() == RecorderSnapshot.Mode.RECORDING ? CctvUi.AMBER : CctvUi.RED; return switch (recorder.mode()) { case RECORDING -> Theme.GREEN; case STARTING, PAUSED -> CctvUi.AMBER; case STOPPED -> CctvUi.SLATE; case LOW_SPACE, UNAVAILABLE -> CctvUi.RED; }; }
    /**
     * Rounds up to whole minutes, then whole hours. 61 s → (61+59)/60 = 2 → "2 min"; 3600 s → 60
     * min → (60+59)/60 = 1 → "1 hr"; 3601 s → 61 min → "2 hr". Times under a minute, including
     * past instants clamped to 0, read "under 1 min".
     */
    private static String remaining(Instant until) { long seconds = Math.max(0, Duration.between(Instant.now(), until).toSeconds()); if (seconds < 60) return "under 1 min"; long minutes = (seconds + 59) / 60; return minutes < 60 ? minutes + " min" : ((minutes + 59) / 60) + " hr"; }
    /**
     * "Check storage" appears only when pressing the button would start recording and the storage
     * folder does not match the recorder's.
     */
    private String primaryRecordingText() { if (needsStorageForStart() && !storageReadyForRecorder()) return "Check storage"; if (recorder == null) return "Start recording"; return switch (recorder.mode()) { case RECORDING, STARTING -> "Pause recording"; case PAUSED -> "Resume now"; case STOPPED, LOW_SPACE, UNAVAILABLE -> "Start recording"; }; }
    /**
     * Entry point for recorder changes pushed from outside; the stored snapshot drives every later
     * status and button text.
     */
    void recorderUpdated(RecorderSnapshot value) { recorder = value; refreshRecordingText(); repaint(); }
    /**
     * Buttons whose text ends in "…" are mid-command and are left for the command's own callbacks
     * to restore. Without control the label stays fixed. This also runs every second from the
     * stale timer.
     */
    private void refreshRecordingText() { if (healthText == null) return; setHealthText(summary()); Color color = summaryColor(); healthText.setForeground(color); healthDot.setForeground(color); if (recordingPrimary != null && !recordingPrimary.getText().endsWith("…")) { recordingPrimary.setText(canControl ? primaryRecordingText() : "Manager access required"); recordingPrimary.setToolTipText(!canControl ? "An authorised manager controls recording." : (needsStorageForStart() && !storageReadyForRecorder() ? "Check the recording folder before starting." : null)); } refreshCameraRecordingControls(); }
    /**
     * Chooses the action by recorder mode. Recording or starting opens the pause menu, paused
     * resumes immediately, and anything else first needs matching storage (otherwise settings
     * open) and then a confirmation. Without a coordinator the button does nothing.
     */
    private void recordingPrimary() { if (coordinator == null) return; if (recorder != null && (recorder.mode() == RecorderSnapshot.Mode.RECORDING || recorder.mode() == RecorderSnapshot.Mode.STARTING)) { showPauseMenu(); return; } if (recorder != null && recorder.mode() == RecorderSnapshot.Mode.PAUSED) { command("Resuming…", coordinator::resumeRecording); return; } if (!storageReadyForRecorder()) { settings.run(); return; } confirmStart(); }
    /**
     * True for every mode from which the primary action would start recording rather than pause or
     * resume, including when no recorder snapshot exists yet.
     */
    private boolean needsStorageForStart() { return recorder == null || recorder.mode() == RecorderSnapshot.Mode.STOPPED || recorder.mode() == RecorderSnapshot.Mode.LOW_SPACE || recorder.mode() == RecorderSnapshot.Mode.UNAVAILABLE; }
    /**
     * Storage must be AVAILABLE and its folder must equal the recorder's storage path after both
     * are made absolute and normalised. With no recorder snapshot it is compared with itself, so
     * only a non-blank path is required. If a path cannot be parsed, the comparison falls back to
     * case-insensitive text.
     */
    private boolean storageReadyForRecorder() { if (storage == null || storage.state() != StorageSnapshot.State.AVAILABLE) return false; String expected = recorder == null ? storage.displayPath() : recorder.storagePath(); if (expected == null || expected.isBlank()) return false; try { return Path.of(storage.displayPath()).toAbsolutePath().normalize().equals(Path.of(expected).toAbsolutePath().normalize()); } catch (Exception ignored) { return storage.displayPath().equalsIgnoreCase(expected); } }
    /**
     * The macLive dialog also shows the retention period, falling back to 7 days when no recorder
     * snapshot exists. Recording starts only when the dialog is confirmed.
     */
    private void confirmStart() { if (macLive ? CctvUi.confirmStartRecording(this, cameras.size(), storage, recorder == null ? 7 : recorder.retentionDays()) : CctvUi.confirmStartRecording(this, cameras.size(), storage)) command("Starting…", coordinator::startRecording); }
    /**
     * The pause end times are computed when the menu opens, not when an item is clicked. The menu
     * drops below the primary button.
     */
    private void showPauseMenu() { JPopupMenu menu = new JPopupMenu(); pauseItem(menu, "15 minutes", "pauseRecording15m", Instant.now().plusSeconds(900)); pauseItem(menu, "30 minutes", "pauseRecording30m", Instant.now().plusSeconds(1_800)); pauseItem(menu, "1 hour", "pauseRecording60m", Instant.now().plusSeconds(3_600)); pauseItem(menu, "Until I resume", "pauseRecordingUntilResumed", null); menu.show(recordingPrimary, 0, recordingPrimary.getHeight()); }
    private void pauseItem(JPopupMenu menu, String text, String name, Instant until) { JMenuItem item = new JMenuItem(text); item.setName(name); item.setPreferredSize(new Dimension(230, 44)); item.addActionListener(event -> command("Pausing…", (success, failure) -> coordinator.pauseRecording(until, success, failure))); menu.add(item); }
    /**
     * The stop item is enabled only with control, a known recorder and a mode other than STOPPED.
     * The local named storage shadows the storage field within this method.
     */
    private void recordingMenu() { JPopupMenu menu = new JPopupMenu(); JMenuItem storage = new JMenuItem("Recording & storage settings"); storage.setPreferredSize(new Dimension(260, 44)); storage.addActionListener(event -> settings.run()); menu.add(storage); JMenuItem stop = new JMenuItem("Stop automatic recording…"); stop.setName("stopAutomaticRecording"); stop.setPreferredSize(new Dimension(260, 44)); stop.setEnabled(canControl && recorder != null && recorder.mode() != RecorderSnapshot.Mode.STOPPED); stop.setToolTipText(canControl ? null : "Manager access is required."); stop.addActionListener(event -> confirmStop()); menu.add(stop); menu.show(recordingMenu, 0, recordingMenu.getHeight()); }
    /**
     * The default button is "Keep recording". Only index 1 stops, so closing the dialog (result
     * -1) keeps recording. The macLive text states that retention deletion continues.
     */
    private void confirmStop() { Object[] options = {"Keep recording", "Stop recording"}; int chosen = JOptionPane.showOptionDialog(DialogPlacement.anchor(this), macLive ? """
            No new video will be saved until you start recording again.
            Live view will continue. Older recordings will still be deleted under your saved retention setting.""" : """
            No new video will be saved until an authorised person starts recording again.
            Live view will continue. Existing recordings will be kept.""", "Stop automatic recording?", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]); if (chosen == 1) command("Stopping…", coordinator::stopRecording); }
    /**
     * Disables both recording buttons and shows a pending text ending in "…", which
     * refreshRecordingText leaves alone until a callback restores it. Success stores the returned
     * snapshot. Failure only restores the buttons and shows the error message or a default text.
     * Callers are reachable only from real-mode buttons, where both fields are set.
     */
    private void command(String pending, RecorderCommand action) { recordingPrimary.setEnabled(false); recordingMenu.setEnabled(false); recordingPrimary.setText(pending); action.run(value -> { recorder = value; recordingPrimary.setEnabled(true); recordingMenu.setEnabled(true); recordingPrimary.setText(primaryRecordingText()); refreshRecordingText(); }, error -> { recordingPrimary.setEnabled(true); recordingMenu.setEnabled(true); recordingPrimary.setText(primaryRecordingText()); info("Recording needs attention", error.getMessage() == null ? "The recording command could not be completed." : error.getMessage()); }); }
    /**
     * With no per-camera recording entry the action is "Start". Storage and unavailable states
     * send the user to settings through cameraRecordingAction.
     */
    private String cameraRecordingActionText(String cameraId) { CameraRecordingSnapshot snapshot = recording(cameraId); if (snapshot == null) return "Start"; return switch (snapshot.state()) { case RECORDING, STARTING, OFFLINE_GAP -> "Pause"; case PAUSED -> "Resume"; case STORAGE_BLOCKED, UNAVAILABLE -> "Fix recording"; case LIVE_ONLY, STOPPED -> "Start"; }; }
    private String cameraRecordingStatusText(String cameraId) { CameraRecordingSnapshot snapshot = recording(cameraId); return (snapshot == null ? "LIVE ONLY" : CameraTile.recordingName(snapshot)) + " · Audio off"; }
    /**
     * Looks up both the tile button and the focus-view button by name in the whole tree on each
     * refresh, skipping any that are pending. The tile button is hidden while the camera's live
     * state is ATTENTION so its slot goes to the retry button.
     */
    private void refreshCameraRecordingControls() { for (CameraProfile camera : cameras) { String actionName = "cameraRecordingAction-" + camera.id(); String focusActionName = "focusedCameraRecordingAction-" + camera.id(); for (String name : java.util.List.of(actionName, focusActionName)) { Component component = findNamed(this, name); if (component instanceof AbstractButton button && !button.getText().endsWith("…")) { button.setText(cameraRecordingActionText(camera.id())); button.setEnabled(canControl && coordinator != null); button.setToolTipText("Control recording for " + camera.name()); if (name.equals(actionName)) { LiveCameraSnapshot liveValue = snapshots.get(camera.id()); button.setVisible(liveValue == null || liveValue.state() != LiveCameraSnapshot.State.ATTENTION); } } } Component status = findNamed(this, "focusedCameraRecordingStatus-" + camera.id()); if (status instanceof JLabel label) label.setText(cameraRecordingStatusText(camera.id())); } }
    /**
     * The order matters. Blocked or unavailable cameras open settings, and active ones pause
     * without a storage check. Only then must storage match before resuming a paused camera, or,
     * after confirmation, starting a new one. Starting also calls resumeCameraRecording. The
     * dialog defaults to "Start camera".
     */
    private void cameraRecordingAction(CameraProfile camera) { if (coordinator == null || !canControl) return; CameraRecordingSnapshot snapshot = recording(camera.id()); if (snapshot != null && (snapshot.state() == CameraRecordingSnapshot.State.STORAGE_BLOCKED || snapshot.state() == CameraRecordingSnapshot.State.UNAVAILABLE)) { settings.run(); return; } if (snapshot != null && (snapshot.state() == CameraRecordingSnapshot.State.RECORDING || snapshot.state() == CameraRecordingSnapshot.State.STARTING || snapshot.state() == CameraRecordingSnapshot.State.OFFLINE_GAP)) { cameraCommand(camera, "Pausing…", (success, failure) -> coordinator.pauseCameraRecording(camera.id(), success, failure)); return; } if (!storageReadyForRecorder()) { settings.run(); return; } if (snapshot != null && snapshot.state() == CameraRecordingSnapshot.State.PAUSED) { cameraCommand(camera, "Resuming…", (success, failure) -> coordinator.resumeCameraRecording(camera.id(), success, failure)); return; } Object[] options = {"Cancel", "Start camera"}; int chosen = JOptionPane.showOptionDialog(DialogPlacement.anchor(this), "AlnoMex will save continuous video from " + camera.name() + ".\nOther cameras will keep their current recording state. Audio remains off.", "Start this camera?", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]); if (chosen == 1) cameraCommand(camera, "Starting…", (success, failure) -> coordinator.resumeCameraRecording(camera.id(), success, failure)); }
    /**
     * Only buttons that exist in the current view are disabled and later restored. On failure the
     * full refresh also corrects buttons created while the command was pending.
     */
    private void cameraCommand(CameraProfile camera, String pending, RecorderCommand action) { java.util.List<AbstractButton> modified = new ArrayList<>(); for (String name : java.util.List.of("cameraRecordingAction-" + camera.id(), "focusedCameraRecordingAction-" + camera.id())) { Component component = findNamed(this, name); if (component instanceof AbstractButton button) { button.setEnabled(false); button.setText(pending); modified.add(button); } } action.run(value -> { recorder = value; for (AbstractButton button : modified) { button.setEnabled(true); button.setText(cameraRecordingActionText(camera.id())); } refreshRecordingText(); }, error -> { for (AbstractButton button : modified) { button.setEnabled(true); button.setText(cameraRecordingActionText(camera.id())); } refreshCameraRecordingControls(); info("Recording needs attention", error.getMessage() == null ? "The camera recording command could not be completed." : error.getMessage()); }); }
    /**
     * Closes any playback screen first so it does not keep running behind the live grid. The grid
     * is rebuilt from the current layout choice each time.
     */
    private void showLive() { playback = false; if (playbackScreen != null) { playbackScreen.close(); playbackScreen = null; } if (liveMode != null) liveMode.setSelected(true); layout.setVisible(true); content.removeAll(); content.add(liveBody()); content.revalidate(); content.repaint(); }
    /**
     * Real mode without control or without a coordinator falls back to live. The playback folder
     * is the recorder's storage path unless that is blank, then the storage folder, then an empty
     * string. Retention defaults to 7 days, and the playback screen returns through showLive.
     */
    private void showPlayback() { if (realLive && (!canControl || coordinator == null)) { showLive(); return; } playback = true; if (playbackMode != null) playbackMode.setSelected(true); layout.setVisible(false); content.removeAll(); if (realLive) { String path = recorder == null || recorder.storagePath().isBlank() ? (storage == null ? "" : storage.displayPath()) : recorder.storagePath(); CameraConfiguration configuration = new CameraConfiguration(0, cameras.stream().map(ConfiguredCamera::from).toList(), path, recorder == null ? 7 : recorder.retentionDays(), Set.of()); playbackScreen = new CctvPlaybackScreen(coordinator, configuration, this::showLive); content.add(playbackScreen); } else content.add(playbackBody()); refreshRecordingText(); content.revalidate(); content.repaint(); }

    /**
     * Auto layout uses the camera count clamped to 1–12, so 5 cameras give 5 slots in 3 columns ×
     * 2 rows. Named layouts map to fixed counts, and "3 × 2 grid" falls to the default 6. Cameras
     * beyond the slot count still appear in the rail, and leftover slots get empty tiles.
     */
    private JComponent liveBody() { JPanel body = Theme.panel(new BorderLayout(12, 0)); body.setName("cameraLiveContent"); body.add(cameraRail(), BorderLayout.WEST); boolean automatic = "Auto layout".equals(layout.getSelectedItem()); int slots = automatic ? Math.max(1, Math.min(12, cameras.size())) : switch ((String) layout.getSelectedItem()) { case "1 tile" -> 1; case "2 × 2 grid" -> 4; case "3 × 3 grid" -> 9; case "4 × 3 grid" -> 12; default -> 6; }; CameraGrid grid = new CameraGrid(slots); for (int index = 0; index < Math.min(slots, cameras.size()); index++) { CameraProfile camera = cameras.get(index); grid.add(new CameraTile(camera, () -> snapshots.get(camera.id()), () -> recording(camera.id()), realLive, canControl, () -> cameraRecordingActionText(camera.id()), this::cameraRecordingAction, this::focus, this::reconnect, macLive)); } while (grid.getComponentCount() < slots) grid.add(new EmptyCameraTile(addCamera, !realLive || canControl)); body.add(grid); return body; }
    /**
     * The "All cameras" row is fixed above a scroller holding one rail button per camera.
     * cameraList is emptied before refilling, because the same panel is reused on every rebuild.
     */
    private JComponent cameraRail() { Theme.Rounded rail = new Theme.Rounded(CctvUi.NAVY, null, 18); rail.setLayout(new BorderLayout()); rail.setBorder(Theme.pad(14, 10)); rail.setPreferredSize(new Dimension(156, 400)); JPanel fixed = Theme.column(); Theme.add(fixed, Theme.label("CAMERAS", 10, Theme.color(ColorToken.CCTV_NAV_MUTED), true)); Theme.gap(fixed, 10); cameraRailAction(fixed, "All cameras   " + cameras.size(), "cameraRailAll", this::showLive, true, "Show every camera"); cameraList.removeAll(); for (CameraProfile camera : cameras) cameraRailAction(cameraList, camera.name(), "cameraRail-" + camera.id(), () -> focus(camera), false, camera.name() + " · " + camera.location()); JScrollPane scroller = Theme.scroll(cameraList); scroller.setName("cameraRailScroller"); if (macLive) scroller.setBorder(BorderFactory.createEmptyBorder()); rail.add(fixed, BorderLayout.NORTH); rail.add(scroller); return rail; }
    /**
     * For macLive each rail button re-fits its label to its inner width on every resize, cutting
     * with an ellipsis. The style string sets the navigation colours, with the active row using
     * the active colour even on hover.
     */
    private void cameraRailAction(JPanel parent, String text, String name, Runnable action, boolean active, String tooltip) { JButton button = WorkspaceUi.action(text, name, false, action); button.setHorizontalAlignment(SwingConstants.LEFT); button.setFont(Theme.font(11, true)); button.setMargin(new Insets(4, 6, 4, 6)); button.setForeground(Theme.color(ColorToken.CCTV_CHROME_TEXT)); button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46)); button.setToolTipText(tooltip); if (macLive) { button.setMinimumSize(new Dimension(1, 44)); button.setPreferredSize(new Dimension(1, 44)); button.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent event) { Insets insets = button.getInsets(); button.setText(CameraTile.fit(button.getFontMetrics(button.getFont()), text, Math.max(0, button.getWidth() - insets.left - insets.right))); } }); } String background = Theme.style(active ? ColorToken.CCTV_NAV_ACTIVE : ColorToken.CCTV_NAVIGATION); String foreground = Theme.style(active ? ColorToken.CCTV_CHROME_TEXT : ColorToken.HOME_NAVIGATION_TEXT); String hover = Theme.style(active ? ColorToken.CCTV_NAV_ACTIVE : ColorToken.CCTV_NAV_HOVER); button.putClientProperty("FlatLaf.style", "background: " + background + "; foreground: " + foreground + "; borderColor: " + background + "; hoverBackground: " + hover + "; focusedBackground: " + hover + "; focusedForeground: " + Theme.style(ColorToken.CCTV_CHROME_TEXT)); Theme.add(parent, button); Theme.gap(parent, 6); }
    /**
     * Tracking the viewport width keeps the rail from scrolling sideways. A page scroll moves the
     * visible height minus 24 pixels, but never less than 24.
     */
    private static final class MacCameraList extends JPanel implements Scrollable { MacCameraList() { setOpaque(false); setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); } @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); } @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 24; } @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return Math.max(24, visible.height - 24); } @Override public boolean getScrollableTracksViewportWidth() { return true; } @Override public boolean getScrollableTracksViewportHeight() { return false; } }
    /**
     * Linear search of the recorder's per-camera entries. It returns null when there is no
     * recorder or the camera has no entry.
     */
    private CameraRecordingSnapshot recording(String cameraId) { return recorder == null ? null : recorder.recordings().stream().filter(value -> value.cameraId().equals(cameraId)).findFirst().orElse(null); }
    private JComponent playbackBody() {
        // Shows at most the first four cameras, with null snapshot suppliers and no recording
        // control, so tiles always draw the placeholder picture.
        JPanel body = Theme.panel(new BorderLayout(0, 10)); int shown = Math.max(1, Math.min(4, cameras.size())); CameraGrid grid = new CameraGrid(shown); grid.setName("cameraPlaybackContent"); for (int index = 0; index < Math.min(4, cameras.size()); index++) { CameraProfile camera = cameras.get(index); grid.add(new CameraTile(camera, () -> null, () -> null, false, false, () -> "", ignored -> {}, this::focusPlayback, this::reconnect, false)); } body.add(grid); body.add(timeline(), BorderLayout.SOUTH); return body;
    }
    /**
     * Static playback footer for the preview. Every control only opens an explanatory dialog, and
     * the date and speed combos are not read.
     */
    private JComponent timeline() { Theme.Rounded bar = CctvUi.card(new BorderLayout(0, 6), 18); bar.setName("cameraPlaybackFooter"); bar.setBorder(Theme.pad(7, 10)); JPanel context = CctvUi.actions(Theme.comboBox(new String[]{"Today · 21 Sep", "Yesterday · 20 Sep"}), CctvUi.secondary("Now", "cameraPlaybackNow", () -> info("Playback preview", "A connected recorder will jump to the newest available frame.")), CctvUi.secondary("Refresh recordings", "refreshCameraRecordings", () -> info("Playback preview", "A connected recorder will refresh the available timeline."))); JPanel header = Theme.panel(new BorderLayout(12, 0)); header.add(context, BorderLayout.WEST); header.add(CctvUi.actions(CctvUi.secondary("Mark incident", "markCameraIncident", () -> info("Incident marker", "A connected recorder will preserve the selected range and attach an operator note.")), CctvUi.primary("Export clip", "exportCameraClip", () -> info("Export clip", "The export review will show cameras, time range, audio and estimated size before writing.")), CctvUi.secondary("Back to live", "backToCameraLive", this::showLive)), BorderLayout.EAST); bar.add(header, BorderLayout.NORTH); JPanel transport = CctvUi.actions(CctvUi.secondary("‹ Activity", "previousCameraActivity", () -> info("Playback preview", "A connected recorder will move to the previous activity.")), CctvUi.secondary("▶ Play", "playCameraRecording", () -> info("Playback preview", "Playback controls activate after the recording service is connected.")), CctvUi.secondary("Activity ›", "nextCameraActivity", () -> info("Playback preview", "A connected recorder will move to the next activity.")), Theme.comboBox(new String[]{"1× speed", "2× speed", "4× speed"})); JPanel playback = Theme.panel(new BorderLayout(12, 0)); playback.add(transport, BorderLayout.WEST); JPanel track = new Timeline(); track.setPreferredSize(new Dimension(360, 44)); playback.add(track); bar.add(playback); return bar; }

    private void focus(CameraProfile camera) { openFocus(camera, false); }
    private void focusPlayback(CameraProfile camera) { openFocus(camera, true); }
    /**
     * Replaces the whole panel, top bar included, with the focus view. The top bar survives in its
     * field for backToGrid.
     */
    private void openFocus(CameraProfile camera, boolean recorded) { focusOpen = true; focusReturnsToPlayback = recorded; removeAll(); setLayout(new BorderLayout()); add(focusView(camera, recorded)); revalidate(); repaint(); }
    /**
     * Reattaches the saved top bar and content, then rebuilds whichever view the focus was opened
     * from. In real mode, returning to playback creates a new playback screen.
     */
    private void backToGrid() { focusOpen = false; removeAll(); setLayout(new BorderLayout()); add(topBar, BorderLayout.NORTH); add(content); if (focusReturnsToPlayback) showPlayback(); else showLive(); revalidate(); repaint(); }
    private void escape() { if (focusOpen) backToGrid(); else home.run(); }
    /**
     * Real-mode status labels are named so refreshCameraRecordingControls can keep them current.
     * Without control, the focus view offers only retry. Preview buttons depend on the camera's
     * declared microphone and PTZ capabilities.
     */
    private JComponent focusView(CameraProfile camera, boolean recorded) { JPanel page = CctvUi.page(); page.setBorder(Theme.pad(14, 16)); String context = recorded ? camera.location() + "  ·  Playback  ·  Today at 09:41" : camera.location() + "  ·  " + (realLive ? "Live camera" : CctvUi.statusName(camera.status())); page.add(CctvUi.header(recorded ? "Playback focus" : "Focus view", camera.name(), context, CctvUi.actions(CctvUi.secondary(recorded ? "← Back to playback" : "← All cameras", "backToCameraGrid", this::backToGrid))), BorderLayout.NORTH); JPanel view = new FocusCanvas(camera, recorded, () -> snapshots.get(camera.id()), realLive, macLive); view.setName(recorded ? "cameraPlaybackFocusContent" : "cameraLiveFocusContent"); page.add(view); JPanel controls = CctvUi.card(new BorderLayout(10, 0), 18); controls.setName(recorded ? "cameraPlaybackFocusFooter" : "cameraLiveFocusFooter"); controls.setBorder(Theme.pad(10, 14)); JLabel status = Theme.label(realLive ? cameraRecordingStatusText(camera.id()) : recorded ? "21 Sep 2026  ·  09:41:00" : LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy  ·  HH:mm:ss")), 12, CctvUi.SLATE, true); if (realLive) status.setName("focusedCameraRecordingStatus-" + camera.id()); controls.add(status); JPanel buttons = CctvUi.actions(); if (realLive) { if (canControl) { JButton recordingAction = CctvUi.secondary(cameraRecordingActionText(camera.id()), "focusedCameraRecordingAction-" + camera.id(), () -> cameraRecordingAction(camera)); recordingAction.setToolTipText("Control recording for " + camera.name()); buttons.add(recordingAction); } buttons.add(CctvUi.secondary("Retry camera", "retryFocusedCamera", () -> { if (macLive) reconnect(camera); else restartCamera(camera, true); })); } else { buttons.add(CctvUi.secondary(recorded ? "Snapshot frame" : "Snapshot", "cameraSnapshot", () -> info("Snapshot preview", "A connected camera will save a still image to the configured export location."))); if (recorded) buttons.add(CctvUi.secondary("Mark incident", "focusMarkIncident", () -> info("Incident marker", "A connected recorder will preserve this playback moment."))); else { if (camera.supports(CameraProfile.Capability.MICROPHONE)) buttons.add(CctvUi.secondary("Listen", "listenCamera", () -> info("Audio preview", "A connected camera will play only this camera and keep all others muted."))); if (camera.supports(CameraProfile.Capability.PTZ)) buttons.add(CctvUi.secondary("PTZ controls", "cameraPtz", () -> info("PTZ preview", "Pan, tilt and zoom controls activate only after capability verification."))); } } controls.add(buttons, BorderLayout.EAST); page.add(controls, BorderLayout.SOUTH); return page; }

    /**
     * Checked in order: a network camera whose detail asks to sign in goes to recoverCamera. For
     * macLive, details that need help or user action open the recovery dialog with a restart
     * callback. Otherwise real mode restarts manually, and the preview shows recovery text.
     */
    private void reconnect(CameraProfile camera) { LiveCameraSnapshot value = snapshots.get(camera.id()); if (realLive && camera.source() == CameraProfile.Source.NETWORK && signInRequired(value)) { recoverCamera.accept(camera); return; } if (macLive && value != null && (MacCameraRecovery.settingsHelp(value.detail()) || MacCameraRecovery.userActionNeeded(value.detail()))) { MacCameraRecovery.show(this, value.detail(), () -> restartCamera(camera, true)); return; } if (realLive) restartCamera(camera, true); else info(CctvUi.recoveryDialogTitle(camera), CctvUi.recoveryDialogText(camera)); }
    /**
     * Returns an unmodifiable copy, so later feed updates do not change what the caller holds.
     */
    Map<String, LiveCameraSnapshot> cameraStates() { return Map.copyOf(snapshots); }

    /**
     * Columns: 1 → 1, 2–4 → 2, 5–9 → 3, 10 and more → 4. Rows are the ceiling of count ÷ columns,
     * so 6 gives 3 × 2 and 12 gives 4 × 3.
     */
    private static final class CameraGrid extends JPanel { CameraGrid(int requested) { setOpaque(false); setLayout(new GridLayout(rows(requested), columns(requested), 10, 10)); } static int columns(int count) { return count == 1 ? 1 : count <= 4 ? 2 : count <= 6 ? 3 : count <= 9 ? 3 : 4; } static int rows(int count) { return (count + columns(count) - 1) / columns(count); } }
    /**
     * The button runs the add-camera callback and is disabled, with a tooltip, when the viewer
     * cannot change cameras.
     */
    private static final class EmptyCameraTile extends Theme.Rounded { EmptyCameraTile(Runnable add, boolean canAdd) { super(ColorToken.CCTV_EMPTY, ColorToken.CCTV_EMPTY_EDGE, 18); setLayout(new GridBagLayout()); JButton button = CctvUi.secondary(canAdd ? "+ Add camera" : "Manager adds cameras", "addCameraFromEmptyTile", add); button.setEnabled(canAdd); if (!canAdd) button.setToolTipText("Manager access is required to change cameras."); add(button); } }
    /**
     * One camera cell with a null layout. doLayout places its buttons, and painting draws the
     * picture, dimming and overlay text.
     */
    private static final class CameraTile extends JPanel {
        final CameraProfile camera; final Supplier<LiveCameraSnapshot> snapshot; final Supplier<CameraRecordingSnapshot> recording; final boolean real; final boolean mac; final Consumer<CameraProfile> focus; final Consumer<CameraProfile> reconnect; final JButton recordAction; final JButton open; final JButton retry;
        /**
         * The record button exists only in real mode with control. Real retry buttons are named
         * "retryLiveCamera-" plus the id so FrameCoalescer.updateRetry can find them. A left click
         * focuses the tile so Enter can open the focus view.
         */
        CameraTile(CameraProfile camera, Supplier<LiveCameraSnapshot> snapshot, Supplier<CameraRecordingSnapshot> recording, boolean real, boolean canControl, Supplier<String> recordText, Consumer<CameraProfile> controlRecording, Consumer<CameraProfile> focus, Consumer<CameraProfile> reconnect, boolean mac) { super(null); this.mac = mac; this.camera = camera; this.snapshot = snapshot; this.recording = recording; this.real = real; this.focus = focus; this.reconnect = reconnect; setOpaque(false); setBorder(BorderFactory.createEmptyBorder()); setName("cameraTile-" + camera.id()); setFocusable(true); open = CctvUi.secondary("Open", "viewCamera-" + camera.id(), () -> focus.accept(camera)); add(open); recordAction = real && canControl ? CctvUi.secondary(recordText.get(), "cameraRecordingAction-" + camera.id(), () -> controlRecording.accept(camera)) : null; if (recordAction != null) { recordAction.setToolTipText("Control recording for " + camera.name()); add(recordAction); } retry = CctvUi.secondary(retryText(), real ? "retryLiveCamera-" + camera.id() : CctvUi.recoveryActionName(camera), () -> reconnect.accept(camera)); retry.setVisible(recovery()); add(retry); addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) { if (SwingUtilities.isLeftMouseButton(event)) requestFocusInWindow(); } }); getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "view"); getActionMap().put("view", new AbstractAction() { @Override public void actionPerformed(ActionEvent event) { focus.accept(camera); } }); }
        private String retryText() {
            // Text is chosen once at construction. Afterwards FrameCoalescer.updateRetry rewrites
            // it for real feeds.
            return real && camera.source() == CameraProfile.Source.NETWORK && signInRequired(snapshot.get()) ? "Sign in again" : real ? "Retry camera" : CctvUi.recoveryAction(camera);
        }
        private boolean recovery() {
            LiveCameraSnapshot value = snapshot.get();
            // Real tiles need recovery only in ATTENTION state. Preview tiles ask CctvUi from the
            // camera profile.
            return real ? (value != null && value.state() == LiveCameraSnapshot.State.ATTENTION) : CctvUi.needsAttention(camera);
        }
        /**
         * Buttons sit 54 pixels above the bottom edge (at least 8 from the top). "Open" is
         * right-aligned with a minimum width of 70, and the secondary button goes 6 pixels to its
         * left with a minimum width of 84. At width 300 that is x = 220 and x = 130. A visible
         * retry takes the secondary slot and hides the record button.
         */
        @Override public void doLayout() { int margin = 10; int y = Math.max(8, getHeight() - 54); int openWidth = Math.max(70, open.getPreferredSize().width); open.setBounds(getWidth() - margin - openWidth, y, openWidth, 44); JButton secondaryAction = retry.isVisible() ? retry : recordAction; if (recordAction != null && retry.isVisible()) recordAction.setVisible(false); if (secondaryAction != null) { int width = Math.max(84, secondaryAction.getPreferredSize().width); secondaryAction.setBounds(Math.max(margin, getWidth() - margin - openWidth - 6 - width), y, width, 44); } }
        /**
         * Draws inside a rounded clip: the latest frame scaled to cover the tile, or placeholder
         * stripes. A dark layer is added when the tile needs recovery or a real feed is not LIVE.
         * The overlay is painted last so it stays on top.
         */
        @Override protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); g.setClip(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 18, 18)); LiveCameraSnapshot value = snapshot.get(); if (real && value != null && value.frame() != null) drawCover(g, value.frame(), getWidth(), getHeight()); else { g.setColor(CctvUi.VIDEO); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(Theme.fixed(FixedColorToken.VIDEO_DETAIL)); for (int i = 0; i < 5; i++) g.drawLine(0, getHeight() * i / 5, getWidth(), Math.min(getHeight(), getHeight() * i / 5 + getWidth() / 3)); } if (recovery() || (real && (value == null || value.state() != LiveCameraSnapshot.State.LIVE))) { g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_MEDIUM)); g.fillRect(0, 0, getWidth(), getHeight()); } g.dispose(); super.paintComponent(graphics); paintOverlay(graphics); }
        /**
         * Draws the name top left, a coloured state pill top right and the location near the
         * bottom. A centred message is shown when the camera needs recovery or a real feed is not
         * LIVE. A null snapshot only triggers the message through recovery, which is false in real
         * mode.
         */
        private void paintOverlay(Graphics graphics) { if (mac) { paintMacOverlay(graphics); return; } Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); g.setFont(Theme.font(12, true)); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); g.drawString(camera.name(), 13, 22); LiveCameraSnapshot value = snapshot.get(); CameraRecordingSnapshot saved = recording.get(); String state = real ? recordingName(saved) : CctvUi.statusName(camera.status()).toUpperCase(); g.setFont(Theme.font(10, true)); int width = g.getFontMetrics().stringWidth(state) + 16; g.setColor(real ? recordingColor(saved) : CctvUi.statusColor(camera.status())); g.fillRoundRect(getWidth() - width - 12, 9, width, 22, 11, 11); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); g.drawString(state, getWidth() - width - 4, 24); g.setFont(Theme.font(10, false)); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_MUTED)); g.drawString(camera.location(), 13, Math.max(38, getHeight() - 68)); if (recovery() || (real && value != null && value.state() != LiveCameraSnapshot.State.LIVE)) { String message = real ? (value == null ? "Starting camera…" : value.detail()) : CctvUi.recoveryMessage(camera); g.setFont(Theme.font(13, true)); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); int x = Math.max(14, (getWidth() - g.getFontMetrics().stringWidth(message)) / 2); g.drawString(message, x, getHeight() / 2 - 12); } g.dispose(); }
        /**
         * Text sits on translucent bars and is cut to fit the width. For non-LIVE feeds the
         * wrapped message may use (height − 125) / line height lines. For example, 300 pixels at
         * 17 per line allows 10. When lines are dropped, the last shown line ends with an
         * ellipsis.
         */
        private void paintMacOverlay(Graphics graphics) { int margin = 7; Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); LiveCameraSnapshot value = snapshot.get(); CameraRecordingSnapshot saved = recording.get(); String state = recordingName(saved); g.setFont(Theme.font(10, true)); int stateWidth = g.getFontMetrics().stringWidth(state) + 16; g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_MEDIUM)); g.fillRoundRect(margin, margin, Math.max(1, getWidth() - margin * 2), 28, 12, 12); g.setFont(Theme.font(12, true)); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); g.drawString(fit(g.getFontMetrics(), camera.name(), getWidth() - stateWidth - 42), 13, 25); g.setColor(Theme.color(ColorToken.CARD)); g.fillRoundRect(getWidth() - stateWidth - 12, 10, stateWidth, 22, 11, 11); g.setColor(recordingColor(saved)); g.setFont(Theme.font(10, true)); g.drawString(state, getWidth() - stateWidth - 4, 25); int locationY = Math.max(38, getHeight() - 68); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_MEDIUM)); g.fillRoundRect(margin, locationY - 15, Math.max(1, getWidth() - margin * 2), 22, 10, 10); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); g.setFont(Theme.font(10, false)); g.drawString(fit(g.getFontMetrics(), camera.location(), getWidth() - 26), 13, locationY); if (value == null || value.state() != LiveCameraSnapshot.State.LIVE) { String detail = value == null ? "Starting camera…" : MacCameraRecovery.summary(value.detail()); g.setFont(Theme.font(13, true)); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); List<String> lines = wrapped(g.getFontMetrics(), detail, Math.max(30, getWidth() - 32)); int lineHeight = g.getFontMetrics().getHeight(); int reserved = 125; int available = Math.max(1, (getHeight() - reserved) / lineHeight); int visible = Math.min(available, lines.size()); int y = Math.max(54, (getHeight() - visible * lineHeight) / 2); for (int i = 0; i < visible; i++) { String text = lines.get(i); if (i == visible - 1 && visible < lines.size()) text = fit(g.getFontMetrics(), text + "…", getWidth() - 32); g.drawString(text, Math.max(16, (getWidth() - g.getFontMetrics().stringWidth(text)) / 2), y + i * lineHeight); } } g.dispose(); }
        /**
         * Removes characters from the end until the rest plus "…" fits. If even one character does
         * not fit, it returns an empty string rather than a bare ellipsis.
         */
        private static String fit(FontMetrics metrics, String text, int width) { if (metrics.stringWidth(text) <= width) return text; int end = text.length(); while (end > 0 && metrics.stringWidth(text.substring(0, end) + "…") > width) end--; return end == 0 ? "" : text.substring(0, end) + "…"; }
        /**
         * Greedy word wrap on whitespace. A single word wider than the limit becomes its own line
         * and is cut with an ellipsis, and blank text produces no lines.
         */
        private static List<String> wrapped(FontMetrics metrics, String text, int width) { List<String> lines = new ArrayList<>(); String line = ""; for (String word : text.split("\\s+")) { String next = line.isEmpty() ? word : line + " " + word; if (!line.isEmpty() && metrics.stringWidth(next) > width) { lines.add(fit(metrics, line, width)); line = word; } else line = next; } if (!line.isEmpty()) lines.add(fit(metrics, line, width)); return lines; }
        /**
         * A missing per-camera entry reads "LIVE ONLY", the same as the LIVE_ONLY state.
         */
        private static String recordingName(CameraRecordingSnapshot snapshot) { return snapshot == null ? "LIVE ONLY" : switch (snapshot.state()) { case RECORDING -> "● REC"; case STARTING -> "STARTING"; case OFFLINE_GAP -> "OFFLINE · GAP"; case PAUSED -> "PAUSED"; case STORAGE_BLOCKED -> "STORAGE FULL"; case UNAVAILABLE -> "NEEDS ATTENTION"; case LIVE_ONLY -> "LIVE ONLY"; case STOPPED -> "RECORDING OFF"; }; }
        /**
         * Recording is shown in red, the same colour as storage and unavailable problems. The
         * label text, not the colour, tells them apart.
         */
        private static Color recordingColor(CameraRecordingSnapshot snapshot) { return snapshot == null ? CctvUi.SLATE : switch (snapshot.state()) { case RECORDING -> CctvUi.RED; case STARTING, LIVE_ONLY -> Theme.BLUE; case OFFLINE_GAP, PAUSED -> CctvUi.AMBER; case STORAGE_BLOCKED, UNAVAILABLE -> CctvUi.RED; case STOPPED -> CctvUi.SLATE; }; }
    }
    /**
     * Large single-camera picture with a title strip. In real mode it shows the live frame or
     * placeholder ovals and names the live state. For macLive, a feed that is not LIVE also gets
     * its wrapped recovery summary, with no line limit.
     */
    private static final class FocusCanvas extends JPanel { final CameraProfile camera; final boolean recorded; final boolean real; final boolean mac; final Supplier<LiveCameraSnapshot> snapshot; FocusCanvas(CameraProfile camera, boolean recorded, Supplier<LiveCameraSnapshot> snapshot, boolean real, boolean mac) { this.camera = camera; this.recorded = recorded; this.snapshot = snapshot; this.real = real; this.mac = mac; setOpaque(false); } @Override protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); g.setClip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 20, 20)); LiveCameraSnapshot value = snapshot.get(); if (real && value != null && value.frame() != null) drawCover(g, value.frame(), getWidth(), getHeight()); else { g.setColor(CctvUi.VIDEO); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(Theme.fixed(FixedColorToken.VIDEO_DETAIL_ALT)); g.fillOval(getWidth() / 2 - 100, getHeight() / 2 - 70, 200, 140); g.setColor(Theme.fixed(FixedColorToken.VIDEO_DETAIL_MUTED)); g.fillOval(getWidth() / 2 - 24, getHeight() / 2 - 24, 48, 48); } g.setColor(Theme.fixed(mac ? FixedColorToken.VIDEO_OVERLAY_MEDIUM : FixedColorToken.VIDEO_OVERLAY_LIGHT)); g.fillRect(0, 0, getWidth(), 42); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT)); g.setFont(Theme.font(14, true)); String title = camera.name() + " · " + (real ? liveState(value) : recorded ? "PLAYBACK 09:41" : CctvUi.statusName(camera.status()).toUpperCase()); g.drawString(mac ? CameraTile.fit(g.getFontMetrics(), title, getWidth() - 36) : title, 18, 28); if (mac && real && (value == null || value.state() != LiveCameraSnapshot.State.LIVE)) { g.setFont(Theme.font(14, true)); List<String> lines = CameraTile.wrapped(g.getFontMetrics(), value == null ? "Starting camera…" : MacCameraRecovery.summary(value.detail()), Math.max(40, getWidth() - 48)); int y = Math.max(70, getHeight() / 2 - lines.size() * g.getFontMetrics().getHeight() / 2); for (String line : lines) { g.drawString(line, Math.max(24, (getWidth() - g.getFontMetrics().stringWidth(line)) / 2), y); y += g.getFontMetrics().getHeight(); } } g.dispose(); } }
    /**
     * Draws a fixed track, a progress bar two thirds of the width and a cursor with a fixed time
     * label. It reads no recording data.
     */
    private static final class Timeline extends JPanel { Timeline() { setOpaque(false); } @Override protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); int y = getHeight() / 2; g.setColor(Theme.color(ColorToken.CCTV_MONITOR_TIMELINE)); g.fillRoundRect(4, y - 5, getWidth() - 8, 10, 10, 10); g.setColor(Theme.BLUE); g.fillRoundRect(18, y - 5, Math.max(20, getWidth() * 2 / 3), 10, 10, 10); g.setColor(Theme.color(ColorToken.CCTV_MONITOR_CURSOR)); g.fillOval(getWidth() / 2 - 5, y - 9, 18, 18); g.setColor(Theme.INK); g.setFont(Theme.font(9, true)); g.drawString("09:41", getWidth() / 2 - 9, y - 13); g.dispose(); } }


    /**
     * Scales the image to cover the whole area while keeping its aspect ratio, centring it and
     * letting the clip crop the overflow.
     */
    private static void drawCover(Graphics2D g, BufferedImage image, int width, int height) {
        // The larger ratio wins. For a 1920×1080 frame in 400×300, max(0.208, 0.278) = 0.278 gives
        // 534×300, drawn at x = −67.
        double scale = Math.max(width / (double) image.getWidth(), height / (double) image.getHeight());
        int drawnWidth = (int) Math.ceil(image.getWidth() * scale);
        int drawnHeight = (int) Math.ceil(image.getHeight() * scale);
        g.drawImage(image, (width - drawnWidth) / 2, (height - drawnHeight) / 2,
                drawnWidth, drawnHeight, null);
    }
    /**
     * A missing snapshot is reported as CONNECTING, matching the seeded state before the first
     * update.
     */
    private static String liveState(LiveCameraSnapshot snapshot) { if (snapshot == null) return "CONNECTING"; return switch (snapshot.state()) { case LIVE -> "LIVE"; case CONNECTING -> "CONNECTING"; case RECONNECTING -> "RECONNECTING"; case ATTENTION -> "NEEDS ATTENTION"; case CLOSED -> "CLOSED"; }; }
    // Collapses bursts of feed updates into one pending snapshot that is delivered on the Swing thread.
    private final class FrameCoalescer {
        /**
         * May be called from any feed thread. It stores only the newest snapshot and queues one
         * delivery while the flag is set, so a burst of updates overwrites pending values and
         * costs a single event-thread turn. Updates after close are dropped.
         */
        final String id; final AtomicReference<LiveCameraSnapshot> pending = new AtomicReference<>(); final AtomicBoolean queued = new AtomicBoolean(); FrameCoalescer(String id) { this.id = id; } void accept(LiveCameraSnapshot snapshot) { if (closed) return; pending.set(snapshot); if (queued.compareAndSet(false, true)) SwingUtilities.invokeLater(this::deliver); }
        /**
         * Applies a state at once on the Swing thread and clears any pending value, so an older
         * queued update cannot overwrite it. A delivery already queued then finds nothing to
         * apply.
         */
        void reset(LiveCameraSnapshot snapshot) { pending.set(null); snapshots.put(id, snapshot); updateRetry(snapshot); }
        /**
         * Only real tiles carry this name. The parent is revalidated because showing or hiding
         * retry changes which button the tile lays out.
         */
        void updateRetry(LiveCameraSnapshot snapshot) { Component component = findNamed(CctvMonitorScreen.this, "retryLiveCamera-" + id); if (component instanceof AbstractButton button) { button.setText(signInRequired(snapshot) ? "Sign in again" : "Retry camera"); button.setVisible(snapshot.state() == LiveCameraSnapshot.State.ATTENTION); button.getParent().revalidate(); } }
        /**
         * LIVE stamps the frame time and clears retry state. A retryable ATTENTION, with fewer
         * than 3 attempts and no pending timer, is shown as RECONNECTING and schedules a restart
         * after 4, 8, then 12 s. The timer restarts only if the feed is still not LIVE, and for
         * macLive only if it is still the current timer and no user action is needed. Clearing
         * queued before re-checking pending keeps an update that arrived mid-delivery from being
         * lost.
         */
        void deliver() { if (closed) return; LiveCameraSnapshot snapshot = pending.getAndSet(null); if (snapshot != null) { if (macLive && snapshot.state() == LiveCameraSnapshot.State.CONNECTING) feedStartedNanos.put(id, System.nanoTime()); if (macLive && (snapshot.state() == LiveCameraSnapshot.State.CONNECTING || (snapshot.state() == LiveCameraSnapshot.State.ATTENTION && MacCameraRecovery.userActionNeeded(snapshot.detail())))) { Timer stored = retryTimers.remove(id); if (stored != null) stored.stop(); if (snapshot.state() == LiveCameraSnapshot.State.ATTENTION) automaticRetries.remove(id); } if (snapshot.state() == LiveCameraSnapshot.State.LIVE) { frameReceivedNanos.put(id, System.nanoTime()); automaticRetries.remove(id); Timer stored = retryTimers.remove(id); if (stored != null) stored.stop(); } else if (snapshot.state() == LiveCameraSnapshot.State.ATTENTION && !signInRequired(snapshot) && (!macLive || !MacCameraRecovery.userActionNeeded(snapshot.detail())) && automaticRetries.getOrDefault(id, 0) < 3 && !retryTimers.containsKey(id)) { int attempt = automaticRetries.getOrDefault(id, 0) + 1; automaticRetries.put(id, attempt); CameraProfile camera = cameras.stream().filter(value -> value.id().equals(id)).findFirst().orElse(null); if (camera != null) { snapshot = new LiveCameraSnapshot(LiveCameraSnapshot.State.RECONNECTING, null, Instant.now(), "Camera is reconnecting. Retrying shortly…"); Timer retry = new Timer(retryDelayMillis(attempt), event -> { LiveCameraSnapshot current = snapshots.get(id); if ((current == null || current.state() != LiveCameraSnapshot.State.LIVE) && (!macLive || (event.getSource() == retryTimers.get(id) && (current == null || (current.state() != LiveCameraSnapshot.State.CONNECTING && !MacCameraRecovery.userActionNeeded(current.detail())))))) { restartCamera(camera, false); } }); retry.setRepeats(false); retryTimers.put(id, retry); retry.start(); } } snapshots.put(id, snapshot); updateRetry(snapshot); } refreshRecordingText(); repaint(); queued.set(false); if (pending.get() != null && queued.compareAndSet(false, true)) SwingUtilities.invokeLater(this::deliver); }
    }

    /**
     * Runs one event-thread turn after construction. If close() was called in between, no feed is
     * opened.
     */
    private void startFeeds() {
        if (closed) return;
        for (CameraProfile camera : cameras) restartFeed(camera);
    }

    /**
     * Records the start time for the first-frame timeout and reuses one coalescer per camera.
     * CONNECTING is pushed before opening, so a synchronous failure from open, turned into
     * ATTENTION, is the later value and wins.
     */
    private void restartFeed(CameraProfile camera) {
        if (closed) return;
        feedStartedNanos.put(camera.id(), System.nanoTime());
        FrameCoalescer coalescer = frameUpdates.computeIfAbsent(camera.id(), id -> new FrameCoalescer(camera.id()));
        coalescer.accept(new LiveCameraSnapshot(LiveCameraSnapshot.State.CONNECTING, null, Instant.now(), "Starting camera…"));
        try { feeds.put(camera.id(), live.open(scope, ConfiguredCamera.from(camera), coalescer::accept)); }
        catch (RuntimeException error) { coalescer.accept(new LiveCameraSnapshot(LiveCameraSnapshot.State.ATTENTION, null, Instant.now(), error.getMessage() == null ? "Camera could not start." : error.getMessage())); }
    }

    /**
     * Cancels any pending automatic retry. A manual restart also resets the attempt count, so
     * three fresh automatic retries become available. With no feed, or if restart throws, the
     * camera goes straight to ATTENTION.
     */
    private void restartCamera(CameraProfile camera, boolean manual) {
        if (closed) return;
        String id = camera.id();
        Timer pendingTimer = retryTimers.remove(id);
        if (pendingTimer != null) pendingTimer.stop();
        if (manual) automaticRetries.remove(id);
        LiveCameraService.Feed stored = feeds.get(id);
        FrameCoalescer coalescer = frameUpdates.get(id);
        if (stored == null) {
            // No feed was stored, for example because open threw in restartFeed, so there is
            // nothing to restart. Only a manual retry message is shown.
            if (coalescer != null) coalescer.reset(new LiveCameraSnapshot(LiveCameraSnapshot.State.ATTENTION, null, Instant.now(), "Camera connection is unavailable. Retry from the live grid."));
            return;
        }
        try { stored.restart(); }
        catch (RuntimeException error) { if (coalescer != null) coalescer.reset(new LiveCameraSnapshot(LiveCameraSnapshot.State.ATTENTION, null, Instant.now(), error.getMessage() == null ? "Camera service could not restart." : error.getMessage())); return; }
        // Resetting the start time makes the reconnect timeout count from this restart rather than
        // from the original open.
        feedStartedNanos.put(id, System.nanoTime());
        LiveCameraSnapshot reconnecting = new LiveCameraSnapshot(LiveCameraSnapshot.State.RECONNECTING, null, Instant.now(), "Reconnecting camera…");
        // reset applies RECONNECTING at once. The overall status turns amber right away instead of
        // waiting for the next one-second refresh.
        if (coalescer == null) snapshots.put(id, reconnecting); else coalescer.reset(reconnecting);
        if (healthText != null) { setHealthText(summary()); healthText.setForeground(CctvUi.AMBER); healthDot.setForeground(CctvUi.AMBER); }
        repaint();
    }

    /**
     * Attempt 1 waits 4 s, attempt 2 waits 8 s, and any later attempt waits 12 s. deliver never
     * schedules more than three.
     */
    static int retryDelayMillis(int attempt) { return switch (attempt) { case 1 -> 4_000; case 2 -> 8_000; default -> 12_000; }; }

    private void checkStaleFrames() {
        // The macLive path allows 75 s for both initial and reconnect first frames. The
        // frozen-picture limit stays 5 s in every mode.
        checkStaleFrames(System.nanoTime(), macLive ? TimeUnit.SECONDS.toNanos(75) : INITIAL_FRAME_TIMEOUT_NANOS, macLive ? TimeUnit.SECONDS.toNanos(75) : RECONNECT_FRAME_TIMEOUT_NANOS,
                LIVE_FRAME_TIMEOUT_NANOS);
    }

    /**
     * Takes the clock and limits as arguments so a caller can check staleness at chosen times.
     * Example: a feed RECONNECTING since t, checked at t + 21 s with a 20 s limit, is flagged as
     * never started. A LIVE feed whose last frame is 6 s old with a 5 s limit is frozen.
     */
    void checkStaleFrames(long now, long initialTimeoutNanos, long reconnectTimeoutNanos,
            long liveTimeoutNanos) {
        if (closed) return;
        for (CameraProfile camera : cameras) {
            LiveCameraSnapshot status = snapshots.get(camera.id());
            // Cameras never seeded or updated are skipped, as are feeds without a recorded start
            // time or frame time.
            if (status == null) continue;
            Long lastFrame = frameReceivedNanos.get(camera.id());
            Long feedStarted = feedStartedNanos.get(camera.id());
            long firstFrameTimeout = status.state() == LiveCameraSnapshot.State.RECONNECTING ? reconnectTimeoutNanos : initialTimeoutNanos;
            boolean neverStarted = (status.state() == LiveCameraSnapshot.State.CONNECTING
                    || status.state() == LiveCameraSnapshot.State.RECONNECTING)
                    && feedStarted != null && now - feedStarted > firstFrameTimeout;
            boolean frozen = status.state() == LiveCameraSnapshot.State.LIVE && lastFrame != null && now - lastFrame > liveTimeoutNanos;
            if (!(neverStarted || frozen)) continue;
            FrameCoalescer coalescer = frameUpdates.get(camera.id());
            // The ATTENTION snapshot goes through the coalescer, so deliver applies the same
            // automatic retry rules as a feed-reported failure.
            if (coalescer != null) coalescer.accept(new LiveCameraSnapshot(LiveCameraSnapshot.State.ATTENTION, null, Instant.now(),
                    neverStarted ? "The camera did not start. Retrying camera service…"
                            : "The live picture stopped. Retrying camera service…"));
        }
    }

    /**
     * Depth-first search in component order that returns the first match. Duplicate names
     * therefore resolve to the earliest one, such as a tile before a focus view.
     */
    private static Component findNamed(Container root, String name) { for (Component child : root.getComponents()) { if (name.equals(child.getName())) return child; if (child instanceof Container container) { Component found = findNamed(container, name); if (found != null) return found; } } return null; }

    /**
     * A case-insensitive phrase match on the snapshot detail. A null snapshot never needs sign-in.
     */
    private static boolean signInRequired(LiveCameraSnapshot snapshot) { return snapshot != null && snapshot.detail().toLowerCase(Locale.ROOT).contains("sign in again"); }

    /**
     * Replacing the storage snapshot can change "Check storage" on the primary button, so the
     * texts are refreshed at once.
     */
    void storageUpdated(StorageSnapshot value) { storage = value; refreshRecordingText(); }

    /**
     * A second call does nothing. Setting closed first makes pending deliveries, queued restarts
     * and stale checks return early. Feeds are closed from a copy of the map values, and then the
     * feed and coalescer maps are emptied.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (playbackScreen != null) { playbackScreen.close(); playbackScreen = null; }
        staleTimer.stop();
        for (Timer timer : retryTimers.values()) timer.stop();
        retryTimers.clear();
        for (LiveCameraService.Feed feed : java.util.List.copyOf(feeds.values())) feed.close();
        feeds.clear();
        frameUpdates.clear();
    }

    /**
     * Only a JFrame ancestor is maximised, keeping its existing state bits. In any other window
     * the button does nothing.
     */
    private void fullScreen() { Window window = SwingUtilities.getWindowAncestor(this); if (window instanceof JFrame frame) frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH); }
    /**
     * Blocks until dismissed, anchored by DialogPlacement relative to this screen.
     */
    private void info(String title, String message) { JOptionPane.showMessageDialog(DialogPlacement.anchor(this), message, title, JOptionPane.INFORMATION_MESSAGE); }
}
