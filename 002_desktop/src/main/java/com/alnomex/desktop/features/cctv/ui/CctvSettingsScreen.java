/*
 * Builds the camera settings page of the desktop CCTV feature as a Swing panel. A rail of tabs on
 * the left swaps one page at a time into the content panel, and each page is rebuilt from fields
 * holding the latest recorder and storage snapshots plus the user's unsaved folder and retention
 * drafts. When localLive is false the pages describe sample cameras and several buttons only show
 * messages. When it is true the buttons call the coordinator, whose success and failure callbacks
 * update the fields and rebuild whichever page visibleSection names. The macLive variant also
 * tracks saved against draft settings and refreshes its recording card in place, and outside code
 * pushes new snapshots through recorderUpdated and storageUpdated.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.CctvCoordinator;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

/**
 * Holds all screen state in mutable fields, and every page is derived from them on demand. A page
 * method first records its name in visibleSection so later asynchronous callbacks know which page
 * to rebuild; any new page must do the same or it will not refresh.
 */
final class CctvSettingsScreen extends JPanel {
    private final String storeName;
    private final List<CameraProfile> cameras;
    private final Runnable back;
    private final Runnable addCamera;
    private final CctvCoordinator coordinator;
    private final CameraConfiguration configuration;
    /**
     * Replaced by recorderUpdated, refresh and every successful recording command, so button
     * choices always follow the most recent snapshot; may be null, which the summaries render as
     * unavailable.
     */
    private RecorderSnapshot recorder;
    /**
     * Latest storage check result, replaced on each inspection or push; null means no check has
     * happened yet and blocks saving and starting.
     */
    private StorageSnapshot storage;
    /**
     * Read before touching the UI in callbacks and before every message dialog; when it returns
     * false, results still update fields where the code allows, but nothing is rebuilt or shown.
     */
    private final BooleanSupplier active;
    /**
     * Selects between the live pages, which act through the coordinator, and the sample-data
     * pages, which mostly open explanatory messages.
     */
    private final boolean localLive;
    /**
     * Gates every control that changes cameras or storage; when false those buttons stay visible
     * but disabled with a manager-access tooltip.
     */
    private final boolean canControl;
    private final Consumer<StorageSnapshot> storageChanged;
    private final Consumer<CameraProfile> reconnectCamera;
    private final Consumer<CameraProfile> removeCamera;
    /**
     * Asked afresh on every render so camera rows and the health summary reflect the current
     * connection states rather than those at construction.
     */
    private final Supplier<Map<String, LiveCameraSnapshot>> liveStates;
    /**
     * Turns on the draft-versus-saved handling, the in-place card refresh and decimal byte units;
     * only meaningful together with localLive.
     */
    private final boolean macLive;
    /**
     * The single container whose one child show replaces; the tab rail and header stay in place
     * across page switches.
     */
    private final JPanel content = Theme.panel(new BorderLayout());
    /**
     * Folder the user has chosen but not necessarily saved; storage checks, the Open folder button
     * and saving all act on this value, never on the recorder's path directly.
     */
    private String recordingPathDraft = "";
    /**
     * Retention in days as currently chosen; on the Mac card it follows the combo box and only
     * reaches the recorder through saveMacRecordingSettings.
     */
    private int retentionDraft;
    /**
     * True from the moment a storage inspection is requested until its callback runs; while set,
     * the headline reads checking and change, save and check controls are disabled.
     */
    private boolean storageChecking;
    /**
     * One of "health", "cameras", "recording", "audio" or "advanced"; callbacks compare against
     * these literals, so a renamed section must be renamed everywhere it is tested.
     */
    private String visibleSection = "health";
    /**
     * Last folder the recorder confirmed; compared with recordingPathDraft by macSettingsDirty to
     * decide whether pushed updates may overwrite the user's draft.
     */
    private String savedRecordingPath = "";
    /**
     * Last retention the recorder confirmed, shown as the Saved line on the Mac card and passed to
     * the start-recording confirmation.
     */
    private int savedRetentionDays;
    /**
     * True while a Mac save request is outstanding; blocks refresh, recording commands, storage
     * checks and further saves so two requests never overlap.
     */
    private boolean macSettingsSaving;
    private JComboBox<String> macRetentionChoice;
    /**
     * Set only when the Mac recording page is built; updateMacRecordingActions does nothing while
     * it is null, which keeps updates harmless before that page has ever been shown.
     */
    private JPanel macRecordingActions;
    private JLabel macRecordingTitle;
    private JLabel macRecordingSubtitle;
    /**
     * A no-op until macStorageCard builds a card, then replaced by a closure over that card's
     * widgets; each new card replaces the closure, so it always targets the card on screen.
     */
    private Runnable refreshMacStorageControls = () -> {};

    /**
     * Shortest form: sample mode with full control. Each constructor below fills one more default
     * and delegates to the next, ending at the full constructor.
     */
    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active) {
        this(storeName, cameras, configuration, recorder, storage, coordinator, backLabel, back,
                addCamera, active, false, true);
    }

    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active, boolean localLive) {
        this(storeName, cameras, configuration, recorder, storage, coordinator, backLabel, back,
                addCamera, active, localLive, true);
    }

    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active,
            boolean localLive, boolean canControl) {
        this(storeName, cameras, configuration, recorder, storage, coordinator, backLabel, back,
                addCamera, active, localLive, canControl, ignored -> {});
    }

    /**
     * Supplies do-nothing handlers for storage, reconnect and remove events and an empty
     * live-state map, which makes every camera row read Saved setup in live mode.
     */
    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active,
            boolean localLive, boolean canControl, Consumer<StorageSnapshot> storageChanged) {
        this(storeName, cameras, configuration, recorder, storage, coordinator, backLabel, back,
                addCamera, active, localLive, canControl, storageChanged, ignored -> {},
                ignored -> {}, Map.of());
    }

    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active,
            boolean localLive, boolean canControl, Consumer<StorageSnapshot> storageChanged,
            Consumer<CameraProfile> reconnectCamera, Consumer<CameraProfile> removeCamera,
            Map<String, LiveCameraSnapshot> liveStates) {
        // Wraps a fixed map in a supplier so live states never change after construction; a null
        // map becomes an empty one.
        this(storeName, cameras, configuration, recorder, storage, coordinator, backLabel, back,
                addCamera, active, localLive, canControl, storageChanged, reconnectCamera, removeCamera,
                () -> liveStates == null ? Map.of() : liveStates);
    }

    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active,
            boolean localLive, boolean canControl, Consumer<StorageSnapshot> storageChanged,
            Consumer<CameraProfile> reconnectCamera, Consumer<CameraProfile> removeCamera,
            Supplier<Map<String, LiveCameraSnapshot>> liveStates) {
        // Defaults macLive to false, so only callers of the full constructor get the Mac recording
        // card and its draft tracking.
        this(storeName, cameras, configuration, recorder, storage, coordinator, backLabel, back,
                addCamera, active, localLive, canControl, storageChanged, reconnectCamera, removeCamera,
                liveStates, false);
    }

    CctvSettingsScreen(String storeName, List<CameraProfile> cameras, CameraConfiguration configuration,
            RecorderSnapshot recorder, StorageSnapshot storage, CctvCoordinator coordinator,
            String backLabel, Runnable back, Runnable addCamera, BooleanSupplier active,
            boolean localLive, boolean canControl, Consumer<StorageSnapshot> storageChanged,
            Consumer<CameraProfile> reconnectCamera, Consumer<CameraProfile> removeCamera,
            Supplier<Map<String, LiveCameraSnapshot>> liveStates, boolean macLive) {
        super(new BorderLayout());
        this.macLive = macLive;
        this.storeName = storeName;
        this.cameras = cameras;
        this.configuration = configuration;
        this.recorder = recorder;
        this.storage = storage;
        this.coordinator = coordinator;
        this.back = back;
        this.addCamera = addCamera;
        this.active = active;
        this.localLive = localLive;
        this.canControl = canControl;
        this.storageChanged = storageChanged;
        this.reconnectCamera = reconnectCamera;
        this.removeCamera = removeCamera;
        // A null supplier falls back to one returning an empty map, so currentLiveStates only has
        // to guard against a null result, not a null supplier.
        this.liveStates = liveStates == null ? Map::of : liveStates;
        // storage and configuration are assigned above because storagePath reads them; the
        // recorder's own folder wins when non-blank, otherwise the storage snapshot's, then the
        // configuration's, else blank.
        this.recordingPathDraft = recorder != null && !recorder.storagePath().isBlank()
                ? recorder.storagePath() : storagePath();
        // Retention comes from the recorder if present, then the configuration, else 7; for
        // example a null recorder with a configuration holding 14 yields 14.
        this.retentionDraft = recorder == null
                ? configuration == null ? 7 : configuration.retentionDays()
                : recorder.retentionDays();
        // Saved values start equal to the drafts, so macSettingsDirty reports no unsaved change
        // until the user edits something.
        this.savedRecordingPath = recordingPathDraft;
        this.savedRetentionDays = retentionDraft;
        setBackground(CctvUi.CANVAS);
        setOpaque(true);
        setBorder(Theme.pad(10, 16));

        JPanel top = Theme.panel(new BorderLayout(14, 0));
        JPanel identity = Theme.column();
        Theme.add(identity, Theme.label("Camera settings", 20, Theme.INK, true));
        Theme.gap(identity, 2);
        Theme.add(identity, Theme.label(storeName, 10, CctvUi.SLATE, false));
        top.add(identity);
        top.add(CctvUi.actions(CctvUi.secondary(backLabel, "settingsBackToLive", back)), BorderLayout.EAST);
        top.setBorder(BorderFactory.createEmptyBorder(0, 4, 8, 4));
        add(top, BorderLayout.NORTH);
        content.setName("cameraSettingsContent");
        add(tabs(), BorderLayout.WEST);
        add(content);
        // Renders the first page; visibleSection already defaults to health, so early pushed
        // updates rebuild this page.
        showHealth();
    }

    private JComponent tabs() {
        // The rail stacks buttons vertically; the glue before Setup help pushes that button to the
        // bottom of the 420-pixel-high rail.
        Theme.Rounded rail = new Theme.Rounded(ColorToken.CARD, ColorToken.CCTV_EDGE, 18);
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setBorder(Theme.pad(10, 10));
        rail.setPreferredSize(new Dimension(176, 420));
        rail.add(tab("System health", this::showHealth));
        rail.add(tab("Cameras", this::showCameras));
        JButton recording = tab("Recording", this::showRecording);
        // Overrides the name tab derived from the label, which would otherwise be
        // cameraSettings-Recording.
        recording.setName("cameraSettings-Recording-&-storage");
        rail.add(recording);
        rail.add(tab("Audio & privacy", this::showAudio));
        rail.add(tab("Advanced", this::showAdvanced));
        rail.add(Box.createVerticalGlue());
        // Three help texts are chosen by localLive and then macLive; sample mode always gets the
        // network-camera advice.
        JButton help = tab("Setup help", () -> message("Setup help", localLive
                ? macLive
                ? "Connect your camera, choose Add camera, then Refresh cameras. If it cannot start, close other camera apps and check Camera access in System Settings → Privacy & Security. Return to live view and choose Retry camera."
                : "Connect the webcam to this computer, choose Add camera, then Refresh cameras. Close other camera apps if Windows says the camera is in use."
                : "Use Refresh cameras first. If a network camera is not found, choose Add by address and enter the details printed on its label or supplied by your installer."));
        rail.add(help);
        return rail;
    }

    private JButton tab(String text, Runnable action) {
        // Derives a component name by replacing spaces only, so System health becomes
        // cameraSettings-System-health while other characters such as the ampersand are kept.
        JButton button = WorkspaceUi.action(text, "cameraSettings-" + text.replace(' ', '-'), false, action);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // Height is capped at 44 so the vertical BoxLayout does not stretch tabs to fill the rail.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        return button;
    }

    /**
     * Every page switch and refresh goes through here; revalidate and repaint are needed because
     * removing and adding children of a showing container does not lay it out again by itself.
     */
    private void show(JComponent component) {
        content.removeAll();
        content.setBorder(BorderFactory.createEmptyBorder(0, 14, 0, 0));
        content.add(component);
        content.revalidate();
        content.repaint();
    }

    private void showHealth() {
        visibleSection = "health";
        // Live mode summarises from live states and snapshots; sample mode further down counts
        // camera statuses and lists each problem camera.
        if (localLive) {
            JPanel page = section("System health", "Cameras, recording and storage at a glance",
                    CctvUi.actions(CctvUi.secondary("Refresh status", "refreshCameraStatus", this::refresh)));
            JPanel rows = Theme.column();
            Map<String, LiveCameraSnapshot> states = currentLiveStates();
            // Counts come from the live-state map, not the camera list. With three cameras and a
            // map holding two LIVE and one ATTENTION entry the line reads 3 configured · 2 live ·
            // 1 need attention; with an empty map only 3 configured.
            long live = states.values().stream()
                    .filter(value -> value.state() == LiveCameraSnapshot.State.LIVE).count();
            long attention = states.values().stream()
                    .filter(value -> value.state() == LiveCameraSnapshot.State.ATTENTION).count();
            String cameraSummary = cameras.size() + " configured" + (states.isEmpty() ? "" : " · "
                    + live + " live" + (attention > 0 ? " · " + attention + " need attention" : ""));
            Theme.add(rows, setting("Cameras", cameraSummary, "View cameras", this::showCameras));
            Theme.gap(rows, 8);
            Theme.add(rows, setting("Recording", recorderSummary(), "Review", this::showRecording));
            Theme.gap(rows, 8);
            Theme.add(rows, setting("Storage", storageSummary(), "Check again", this::checkStorage));
            Theme.gap(rows, 8);
            Theme.add(rows, infoSetting("Audio", "Off · No microphone is opened"));
            // The four live rows have a fixed count, so they are added without a scroll pane,
            // unlike the sample page whose row count grows with problem cameras.
            page.add(rows); show(page); return;
        }
        // Sample mode counts from each profile's own status; a camera can be counted both as ready
        // or recording and as needing attention, depending on CctvUi.needsAttention.
        long recording = cameras.stream().filter(camera -> camera.status() == CameraProfile.Status.RECORDING).count();
        long attention = cameras.stream().filter(CctvUi::needsAttention).count();
        long ready = cameras.stream().filter(camera -> camera.status() == CameraProfile.Status.READY).count();
        JPanel page = section("System health", "See what needs attention before opening individual settings",
                CctvUi.actions(CctvUi.secondary("Refresh status", "refreshCameraStatus", this::refresh)));
        JPanel rows = Theme.column();
        Theme.add(rows, setting("Camera status", ready + " ready · " + recording + " recording · "
                + attention + " need attention · sample data", "Review cameras", this::showCameras));
        Theme.gap(rows, 9);
        Theme.add(rows, infoSetting("Recording service", recorderSummary()));
        Theme.gap(rows, 9);
        Theme.add(rows, setting("Storage", storageSummary(), "Check storage again", this::checkStorage));
        Theme.gap(rows, 9);
        // Adds one recovery row per camera that needs attention, each opening the same recovery
        // dialog as the camera list.
        for (CameraProfile problem : cameras.stream().filter(CctvUi::needsAttention).toList()) {
            Theme.add(rows, setting(problem.name(), CctvUi.recoveryMessage(problem) + " · sample data",
                    CctvUi.recoveryAction(problem), CctvUi.recoveryActionName(problem), () -> recover(problem)));
            Theme.gap(rows, 9);
        }
        page.add(Theme.scroll(rows)); show(page);
    }

    private void showCameras() {
        visibleSection = "cameras";
        // The add button is built once and reused in both page variants; only live mode without
        // control disables it.
        JButton add = CctvUi.primary("+ Add camera", "settingsAddCamera", addCamera);
        if (localLive && !canControl) {
            add.setEnabled(false);
            add.setToolTipText("Manager access is required to change cameras.");
        }
        // Live pages omit the refresh button here because live states arrive through the supplier
        // rather than through refresh.
        JPanel page = section("Connected cameras", localLive
                ? cameras.size() + " saved for this store"
                : cameras.size() + " sample cameras shown for this store",
                localLive ? CctvUi.actions(add)
                        : CctvUi.actions(CctvUi.secondary("Refresh status", "settingsRefreshCameras",
                        this::refresh), add));
        JPanel rows = Theme.column();
        for (CameraProfile camera : cameras) { Theme.add(rows, cameraRow(camera)); Theme.gap(rows, 9); }
        page.add(Theme.scroll(rows)); show(page);
    }

    private JComponent cameraRow(CameraProfile camera) {
        Theme.Rounded row = CctvUi.card(new BorderLayout(14, 0), 17);
        row.setBorder(Theme.pad(13, 15));
        // Caps row height so the stacked column does not stretch rows when few cameras are shown.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(camera.name(), 14, Theme.INK, true));
        Theme.gap(words, 4);
        Theme.add(words, Theme.label(camera.location() + "  ·  " + CctvUi.sourceName(camera.source())
                + "  ·  " + CctvUi.capabilities(camera), 11, CctvUi.SLATE, false));
        row.add(words);
        // Health only steers the sample-mode pill and recovery button; live mode colours the row
        // from its live state instead.
        boolean healthy = !CctvUi.needsAttention(camera);
        // Live states are keyed by camera id; a camera missing from the map is shown as Saved
        // setup in blue.
        LiveCameraSnapshot liveState = currentLiveStates().get(camera.id());
        // A switch expression over the enum must be exhaustive, so adding a State constant fails
        // compilation here and in the colour switch until both are extended.
        String liveText = liveState == null ? "Saved setup" : switch (liveState.state()) {
            case LIVE -> "Live";
            case CONNECTING -> "Connecting";
            case RECONNECTING -> "Reconnecting";
            // An ATTENTION state whose detail asks the user to sign in again gets a more specific
            // label; other attention details fall back to Needs attention.
            case ATTENTION -> signInState(liveState) ? "Sign in again" : "Needs attention";
            case CLOSED -> "Offline";
        };
        Color liveColor = liveState == null ? Theme.BLUE : switch (liveState.state()) {
            case LIVE -> Theme.GREEN;
            case CONNECTING, RECONNECTING -> CctvUi.AMBER;
            case ATTENTION, CLOSED -> CctvUi.RED;
        };
        // Only LIVE gets the green background; every other known state, including CLOSED with red
        // text, sits on amber.
        Color liveBackground = liveState == null ? CctvUi.SOFT_BLUE
                : liveState.state() == LiveCameraSnapshot.State.LIVE ? CctvUi.SOFT_GREEN : CctvUi.SOFT_AMBER;
        JPanel right = CctvUi.actions(CctvUi.pill(localLive ? liveText : CctvUi.statusName(camera.status()),
                localLive ? liveBackground : healthy ? CctvUi.SOFT_GREEN : CctvUi.SOFT_AMBER,
                localLive ? liveColor : CctvUi.statusColor(camera.status())));
        if (localLive) {
            // Only network cameras carry stored credentials, so only they get the sign-in button;
            // its label mirrors whether the live detail asked for a new sign-in.
            if (camera.source() == CameraProfile.Source.NETWORK) {
                JButton reconnect = CctvUi.secondary(liveState != null && signInState(liveState)
                                ? "Sign in again" : "Update sign-in",
                        "reconnectCamera-" + camera.id(), () -> reconnectCamera.accept(camera));
                reconnect.setEnabled(canControl);
                right.add(reconnect);
            }
            // Removal goes through a confirmation dialog before the remove handler is called.
            JButton remove = CctvUi.secondary("Remove", "removeCamera-" + camera.id(),
                    () -> confirmRemove(camera));
            remove.setEnabled(canControl);
            remove.setToolTipText(!canControl ? "Manager access is required to remove cameras."
                    : "Remove this camera from the store setup.");
            right.add(remove);
        } else {
            // Sample mode shows a recovery button only for cameras needing attention; Manage
            // always opens a preview message.
            if (!healthy) right.add(CctvUi.secondary(CctvUi.recoveryAction(camera),
                    CctvUi.recoveryActionName(camera), () -> recover(camera)));
            right.add(CctvUi.secondary("Manage", "manageCamera-" + camera.id(), () -> manage(camera)));
        }
        row.add(right, BorderLayout.EAST);
        return row;
    }

    private Map<String, LiveCameraSnapshot> currentLiveStates() {
        Map<String, LiveCameraSnapshot> value = liveStates.get();
        // The supplier may yield null, so callers always receive a map they can query.
        return value == null ? Map.of() : value;
    }

    private static boolean signInState(LiveCameraSnapshot value) {
        // Matches case-insensitively with a root-locale lowercase so results do not depend on the
        // user's locale; for example a detail of Please Sign In Again counts.
        return value != null && value.detail().toLowerCase(java.util.Locale.ROOT).contains("sign in again");
    }

    private void showRecording() {
        visibleSection = "recording";
        if (localLive) {
            // Live pages have no header actions; the state card below carries the recording
            // buttons.
            JPanel page = section("Recording & storage", "Automatic recording with clear controls and protected free space", null);
            Theme.Rounded state = CctvUi.card(new BorderLayout(14, 0), 18);
            state.setBorder(Theme.pad(12, 16));
            state.setPreferredSize(new Dimension(1, 72));
            JPanel words = Theme.column();
            JLabel titleLabel;
            // On the Mac the title and subtitle labels are kept in fields so
            // updateMacRecordingActions can change their text without rebuilding the page.
            if (macLive) {
                macRecordingTitle = titleLabel = Theme.label(recordingTitle(), 15, Theme.INK, true);
            } else {
                titleLabel = Theme.label(recordingTitle(), 15, Theme.INK, true);
            }
            Theme.add(words, titleLabel);
            Theme.gap(words, 3);
            JLabel subtitleLabel;
            if (macLive) {
                macRecordingSubtitle = subtitleLabel = Theme.label(recordingSubtitle(), 11, CctvUi.SLATE, false);
            } else {
                subtitleLabel = Theme.label(recordingSubtitle(), 11, CctvUi.SLATE, false);
            }
            Theme.add(words, subtitleLabel);
            state.add(words);
            JPanel stateActions = CctvUi.actions();
            // The Mac buttons come from updateMacRecordingActions, which applies the same order of
            // checks plus a saving state, so both paths must be kept in step.
            if (macLive) {
                macRecordingActions = stateActions;
                updateMacRecordingActions();
            } else if (!canControl) {
                stateActions.add(CctvUi.pill("Manager access required", CctvUi.SOFT_AMBER, CctvUi.AMBER));
            } else if (recorder != null && recorder.mode() == RecorderSnapshot.Mode.RECORDING) {
                // Pauses for 15 × 60 = 900 seconds from the moment of the click, not from when the
                // page was built.
                stateActions.add(CctvUi.secondary("Pause 15 min", "settingsPauseRecording", () -> recordingCommand((success, failure)
                        -> coordinator.pauseRecording(Instant.now().plusSeconds(15 * 60L), success, failure))));
            } else if (recorder != null && recorder.mode() == RecorderSnapshot.Mode.PAUSED) {
                stateActions.add(CctvUi.primary("Resume now", "settingsResumeRecording",
                        () -> recordingCommand(coordinator::resumeRecording)));
            } else {
                // Start requires a successful storage check of the exact draft folder, so choosing
                // a new folder first offers Check storage.
                if (!storageAvailableForDraft()) {
                    stateActions.add(CctvUi.primary("Check storage", "settingsCheckStorageBeforeStart", this::checkStorage));
                } else if (!draftMatchesRecorderPolicy()) {
                    // A checked folder that differs from the recorder's saved folder must be saved
                    // before recording can start.
                    stateActions.add(CctvUi.primary(macLive ? "Save settings first" : "Save storage first",
                            "settingsSaveStorageBeforeStart", this::saveRecordingSettings));
                } else {
                    stateActions.add(CctvUi.primary("Start recording", "settingsStartRecording", () -> {
                        if (macLive && !draftMatchesRecorderPolicy()) {
                            message("Save settings first", "Save your storage and retention changes before starting recording.");
                        } else if (CctvUi.confirmStartRecording(this, cameras.size(), storage)) {
                            recordingCommand(coordinator::startRecording);
                        }
                    }));
                }
            }
            state.add(stateActions, BorderLayout.EAST);
            // The policy card and storage card share the width equally in a one-row grid.
            JPanel working = Theme.panel(new GridLayout(1, 2, 10, 0));
            working.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            working.add(recordingPolicyCard());
            working.add(storageCard());
            JPanel body = Theme.panel(new BorderLayout());
            body.add(state, BorderLayout.NORTH);
            body.add(working);
            page.add(body); show(page); return;
        }
        JPanel page = section("Recording & storage", "Simple defaults protect space without daily setup", null);
        JPanel rows = Theme.column();
        // Sample mode only explains that folder selection is not connected; nothing is changed.
        Theme.add(rows, setting("Storage location", storagePath().isBlank() ? "Storage location not selected" : storagePath(), "Change", () -> message("Storage location", "Folder selection will be connected with the recording engine.")));
        Theme.gap(rows, 9);
        // Retention is shown as N days to match the combo entries; with no configuration the
        // placeholder entry is selected.
        String retention = configuration == null ? "Choose retention" : configuration.retentionDays() + " days";
        Theme.add(rows, choice("Keep recordings for", new String[]{"Choose retention", "3 days", "7 days", "14 days", "30 days"}, retention));
        Theme.gap(rows, 9);
        Theme.add(rows, setting("Free-space protection", storageReserve(), "Check storage again", this::checkStorage));
        Theme.gap(rows, 9);
        Theme.add(rows, setting("Recording quality", "Recommended · Balanced quality and storage", "Review",
                () -> message("Recording quality", "AlnoMex will recommend a quality for each camera and available disk space.")));
        page.add(rows); show(page);
    }

    private String recordingTitle() {
        if (recorder == null) return "Recording status unavailable";
        return switch (recorder.mode()) {
            case RECORDING -> "● Recording automatically";
            case STARTING -> "Starting automatic recording…";
            case PAUSED -> "Recording paused";
            case STOPPED -> "Automatic recording is off";
            case LOW_SPACE -> "Recording stopped to protect this computer";
            case UNAVAILABLE -> "Recording needs attention";
        };
    }

    private String recordingSubtitle() {
        String policy = "Continuous · " + cameras.size() + " camera"
                + (cameras.size() == 1 ? "" : "s") + " · Audio off";
        if (recorder != null && recorder.mode() == RecorderSnapshot.Mode.PAUSED) {
            return recorder.pauseUntil() == null ? "Paused until someone resumes · Audio off"
                    : "Resumes automatically · Audio off";
        }
        return policy;
    }

    private JComponent recordingPolicyCard() {
        // Read-only summary; only the Continuous choice is selectable and the camera list simply
        // echoes every saved camera.
        Theme.Rounded card = CctvUi.card(new BorderLayout(0, 10), 18);
        card.setBorder(Theme.pad(13, 15));
        JPanel values = Theme.column();
        Theme.add(values, Theme.label("WHEN TO RECORD", 10, Theme.BLUE, true));
        Theme.gap(values, 8);
        Theme.add(values, policyChoice("Continuous", "Recommended", true,
                "recordingPolicyContinuous"));
        Theme.gap(values, 6);
        Theme.add(values, policyChoice("Store hours", "Coming next", false,
                "recordingPolicyStoreHours"));
        Theme.gap(values, 6);
        Theme.add(values, policyChoice("Custom schedule", "Coming next", false,
                "recordingPolicyCustom"));
        Theme.gap(values, 12);
        Theme.add(values, Theme.label("CAMERAS RECORDING", 10, Theme.BLUE, true));
        Theme.gap(values, 6);
        for (CameraProfile camera : cameras) {
            Theme.add(values, Theme.label("●  " + camera.name() + "   " + camera.location(), 11, Theme.INK, true));
            Theme.gap(values, 5);
        }
        card.add(Theme.scroll(values));
        return card;
    }

    private JComponent policyChoice(String title, String badge, boolean selected, String name) {
        // A toggle's enabled state equals its selected state, so unselected future options render
        // disabled and cannot be picked.
        JToggleButton button = new JToggleButton(title + "   ·   " + badge, selected);
        button.setName(name);
        button.setEnabled(selected);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setPreferredSize(new Dimension(1, 44));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        // A client property that look-and-feels which recognise it use to draw a rounded button;
        // others ignore it.
        button.putClientProperty("JButton.buttonType", "roundRect");
        return button;
    }

    private JComponent storageCard() {
        // The Mac card is a separate builder with retention and in-place updates; the card below
        // serves live mode on other platforms.
        if (macLive) return macStorageCard();
        Theme.Rounded card = CctvUi.card(new BorderLayout(0, 10), 18);
        card.setBorder(Theme.pad(13, 15));
        JPanel values = Theme.column();
        Theme.add(values, Theme.label("STORAGE", 10, Theme.BLUE, true));
        Theme.gap(values, 6);
        Theme.add(values, Theme.label(storageHeadline(), 13, Theme.INK, true));
        Theme.gap(values, 3);
        JTextArea health = WorkspaceUi.copy(storageDetail(), 10, CctvUi.SLATE);
        // Two rows reserve space for the storage detail so the card does not jump when the text
        // changes length.
        health.setRows(2);
        Theme.add(values, health);
        Theme.gap(values, 4);
        JTextArea path = WorkspaceUi.copy(recordingPathDraft, 10, CctvUi.SLATE);
        path.setName("recordingStoragePath");
        Theme.add(values, path);
        Theme.gap(values, 8);
        JButton change = CctvUi.secondary("Change", "changeRecordingStorage", this::chooseStorage);
        // Changing the folder is blocked during a check so a second request cannot race the first.
        change.setEnabled(canControl && !storageChecking);
        if (!canControl) change.setToolTipText("Manager access is required to change storage.");
        JButton open = CctvUi.secondary("Open folder", "openRecordingStorage", this::openStorage);
        // Opening the folder is only allowed once the draft folder has passed a check.
        open.setEnabled(canControl && storageAvailableForDraft() && !storageChecking);
        if (!canControl) open.setToolTipText("Manager access is required to open recording storage.");
        JButton check = CctvUi.secondary(storageChecking ? "Checking…" : "Check again",
                "checkRecordingStorage", this::checkStorage);
        // Checking needs no manager access, but only one check may run at a time.
        check.setEnabled(!storageChecking);
        JPanel storageActions = CctvUi.actions(change, open, check);
        storageActions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(values, storageActions);
        Theme.gap(values, 14);
        Theme.add(values, Theme.label("FREE-SPACE PROTECTION", 10, Theme.BLUE, true));
        Theme.gap(values, 6);
        Theme.add(values, Theme.label(storageReserve(), 11, Theme.INK, true));
        Theme.gap(values, 4);
        Theme.add(values, Theme.label("Recording stops safely before this computer runs short of space.",
                10, CctvUi.SLATE, false));
        card.add(values);
        JButton save = CctvUi.primary("Save storage setting", "saveRecordingSettings", this::saveRecordingSettings);
        // Saving requires control, a passed check for the exact draft folder and no check in
        // flight; the tooltip explains whichever condition fails first.
        save.setEnabled(canControl && storageAvailableForDraft() && !storageChecking);
        if (!canControl) save.setToolTipText("Manager access is required to change storage.");
        else if (!storageAvailableForDraft()) save.setToolTipText("Check this folder successfully before saving.");
        card.add(save, BorderLayout.SOUTH);
        return card;
    }

    private void chooseStorage() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose recording storage");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        // An unusable draft path only loses the starting directory; the chooser still opens at its
        // default location.
        try {
            if (!recordingPathDraft.isBlank()) {
                chooser.setCurrentDirectory(Path.of(recordingPathDraft).toFile());
            }
        } catch (Exception ignored) {
        }
        // Cancelling leaves the draft and storage untouched.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        recordingPathDraft = chooser.getSelectedFile().getAbsolutePath();
        // The flag is set and the page rebuilt before the request so the user sees the checking
        // state immediately.
        storageChecking = true;
        showRecording();
        // On success the new snapshot replaces storage, is passed to storageChanged, and a
        // non-available result is explained before the page is rebuilt.
        coordinator.inspectStorage(recordingPathDraft, snapshot -> {
            storageChecking = false;
            storage = snapshot;
            storageChanged.accept(snapshot);
            if (snapshot.state() != StorageSnapshot.State.AVAILABLE) {
                message("Storage needs attention", snapshot.detail());
            }
            showRecording();
        }, error -> {
            storageChecking = false;
            // Builds an UNAVAILABLE snapshot for the draft folder carrying the error text, so
            // storageAvailableForDraft fails and saving stays blocked until a later check
            // succeeds.
            storage = new StorageSnapshot(1, Instant.now(), StorageSnapshot.State.UNAVAILABLE,
                    recordingPathDraft, 0, 0, 0,
                    error.getMessage() == null ? "This folder could not be checked." : error.getMessage());
            storageChanged.accept(storage);
            message("Storage needs attention", storage.detail());
            showRecording();
        });
    }

    private void saveRecordingSettings() {
        if (macLive) {
            saveMacRecordingSettings();
            return;
        }
        // Repeats the button's enabled check because this method can also be reached from the Save
        // storage first button.
        if (!storageAvailableForDraft()) {
            message("Check storage first", "Choose Check again and wait for this folder to pass its storage check before saving.");
            return;
        }
        // Routes through recordingCommand so the recorder's confirmed snapshot replaces the local
        // one and the page is rebuilt.
        recordingCommand((success, failure) -> coordinator.saveRecordingSettings(
                recordingPathDraft, retentionDraft, success, failure));
    }

    private void openStorage() {
        try {
            // Throws into the catch below so an unsupported desktop and a failed open share one
            // message path.
            if (!Desktop.isDesktopSupported()) {
                throw new IOException(macLive
                        ? "Finder could not open this folder."
                        : "Windows Explorer is unavailable.");
            }
            Desktop.getDesktop().open(Path.of(recordingPathDraft).toFile());
        } catch (Exception error) {
            message("Folder could not open", macLive
                    ? "Open Finder and choose the recording folder. Check that the folder is available and you have access."
                    : error.getMessage() == null ? "Open this folder from Windows Explorer." : error.getMessage());
        }
    }

    private boolean storageAvailableForDraft() {
        // Any missing snapshot, non-available state or blank path means the draft folder counts as
        // unchecked.
        if (storage == null || storage.state() != StorageSnapshot.State.AVAILABLE
                || recordingPathDraft.isBlank() || storage.displayPath().isBlank()) {
            return false;
        }
        try {
            // Compares normalised absolute paths so spellings of the same folder match; for
            // example a/b/../c and a/c resolve to the same path.
            return Path.of(storage.displayPath()).toAbsolutePath().normalize()
                    .equals(Path.of(recordingPathDraft).toAbsolutePath().normalize());
        } catch (Exception ignored) {
            // If either string is not a valid path, falls back to a case-insensitive string
            // comparison.
            return storage.displayPath().equalsIgnoreCase(recordingPathDraft);
        }
    }

    private boolean draftMatchesRecorderPolicy() {
        // On the Mac, a retention draft that differs from the recorder's retention also counts as
        // unsaved.
        if (macLive && recorder != null && retentionDraft != recorder.retentionDays()) return false;
        // Without a recorder folder there is nothing saved to match, so starting must wait for a
        // save.
        if (recorder == null || recorder.storagePath().isBlank() || recordingPathDraft.isBlank()) return false;
        try {
            // Uses the same normalised comparison as storageAvailableForDraft, but against the
            // recorder's saved folder.
            return Path.of(recorder.storagePath()).toAbsolutePath().normalize()
                    .equals(Path.of(recordingPathDraft).toAbsolutePath().normalize());
        } catch (Exception ignored) {
            return recorder.storagePath().equalsIgnoreCase(recordingPathDraft);
        }
    }

    private void recordingCommand(RecordingCommand command) {
        // On the Mac, recording commands are dropped while settings are saving so the recorder is
        // not changed mid-save.
        if (macLive && macSettingsSaving) return;
        // The command receives a success handler that stores the returned snapshot, reports its
        // detail and rebuilds the recording page, which also makes that page visible again.
        command.run(value -> {
            recorder = value;
            message("Recording updated", value.detail());
            showRecording();
        }, error -> message("Recording needs attention",
                error.getMessage() == null ? "The change could not be saved." : error.getMessage()));
    }

    private void updateMacRecordingActions() {
        // Does nothing until the Mac recording page has been built at least once.
        if (macRecordingActions == null) return;
        if (macRecordingTitle != null) macRecordingTitle.setText(recordingTitle());
        if (macRecordingSubtitle != null) macRecordingSubtitle.setText(recordingSubtitle());
        // Only the button area is rebuilt; the rest of the page, including scroll positions, stays
        // as it is.
        macRecordingActions.removeAll();
        if (!canControl) {
            macRecordingActions.add(CctvUi.pill("Manager access required", CctvUi.SOFT_AMBER, CctvUi.AMBER));
        } else if (macSettingsSaving) {
            // A disabled placeholder keeps the area occupied while a save is running.
            JButton saving = CctvUi.secondary("Saving…", "settingsSavingRecording", () -> {});
            saving.setEnabled(false);
            macRecordingActions.add(saving);
        } else if (recorder != null && recorder.mode() == RecorderSnapshot.Mode.RECORDING) {
            // Same 900-second pause as the non-Mac page.
            macRecordingActions.add(CctvUi.secondary("Pause 15 min", "settingsPauseRecording",
                    () -> recordingCommand((success, failure) -> coordinator.pauseRecording(
                            Instant.now().plusSeconds(15L * 60L), success, failure))));
        } else if (recorder != null && recorder.mode() == RecorderSnapshot.Mode.PAUSED) {
            macRecordingActions.add(CctvUi.primary("Resume now", "settingsResumeRecording",
                    () -> recordingCommand(coordinator::resumeRecording)));
        } else if (!storageAvailableForDraft()) {
            // Passes true so the result is always announced, since the user explicitly asked for a
            // check.
            macRecordingActions.add(CctvUi.primary("Check storage", "settingsCheckStorageBeforeStart",
                    () -> inspectMacStorage(true)));
        } else if (!draftMatchesRecorderPolicy()) {
            macRecordingActions.add(CctvUi.primary("Save settings first", "settingsSaveStorageBeforeStart",
                    this::saveMacRecordingSettings));
        } else {
            // State may change between rendering and clicking, so the click re-checks saving,
            // checking and unsaved drafts before acting.
            macRecordingActions.add(CctvUi.primary("Start recording", "settingsStartRecording", () -> {
                if (macSettingsSaving || storageChecking) return;
                if (!draftMatchesRecorderPolicy()) {
                    saveMacRecordingSettings();
                } else if (CctvUi.confirmStartRecording(this, cameras.size(), storage, savedRetentionDays)) {
                    recordingCommand(coordinator::startRecording);
                }
            }));
        }
        macRecordingActions.revalidate();
        macRecordingActions.repaint();
    }

    private static JPanel macStorageActions(JButton... buttons) {
        // Lays the buttons out in one row when they all fit at their preferred widths and
        // otherwise stacks them one per row.
        JPanel row = new JPanel(new GridLayout(0, 1, 6, 6)) {
            private int columns() {
                int available = getWidth();
                // Before the first layout the row's own width is zero, so the parent's width is
                // used as the best available estimate.
                if (available <= 0 && getParent() != null) available = getParent().getWidth();
                int widest = 0;
                for (JButton button : buttons) widest = Math.max(widest, button.getPreferredSize().width);
                // Needed width is every button at the widest button's width plus 6-pixel gaps;
                // three buttons at 100 pixels need 312, so a 320-pixel row gets three columns and
                // a 200-pixel row gets one.
                int needed = widest * buttons.length + 6 * (buttons.length - 1);
                // With no width known at all the result is one column, which gives the tallest and
                // safest preferred height.
                return available >= needed ? buttons.length : 1;
            }

            @Override
            public Dimension getPreferredSize() {
                // Height uses the tallest button; three stacked 32-pixel buttons give 3 × 32 + 2 ×
                // 6 = 108 pixels.
                int height = 0;
                for (JButton button : buttons) height = Math.max(height, button.getPreferredSize().height);
                int rows = (buttons.length + columns() - 1) / columns();
                // A width of 1 lets the parent decide the width, so the row never forces the card
                // wider.
                return new Dimension(1, rows * height + 6 * (rows - 1));
            }

            @Override
            public Dimension getMinimumSize() {
                // Minimum height equals preferred height so BoxLayout cannot squash stacked
                // buttons.
                return new Dimension(1, getPreferredSize().height);
            }

            @Override
            public Dimension getMaximumSize() {
                // Width may grow freely while height stays fixed, keeping the row from taking
                // spare vertical space.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }

            @Override
            public void doLayout() {
                // Columns are recomputed at layout time because the right count depends on the
                // width just assigned.
                GridLayout layout = (GridLayout) getLayout();
                int columns = columns();
                if (layout.getColumns() != columns) {
                    layout.setColumns(columns);
                    // A change in columns changes the preferred height, so the parent must lay out
                    // again to give the row its new height.
                    if (getParent() != null) getParent().revalidate();
                }
                super.doLayout();
            }
        };
        row.setOpaque(false);
        for (JButton button : buttons) row.add(button);
        return row;
    }

    private JComponent macStorageCard() {
        Theme.Rounded card = CctvUi.card(new BorderLayout(0, 10), 18);
        card.setBorder(Theme.pad(13, 15));

        // A panel tracking the viewport width is used here so the wrapping text areas below reflow
        // with the card instead of widening it.
        JPanel values = new WorkspaceUi.WidthPanel();
        values.setLayout(new BoxLayout(values, BoxLayout.Y_AXIS));
        Theme.add(values, Theme.label("STORAGE", 10, Theme.BLUE, true));
        Theme.gap(values, 6);
        // Text areas replace labels so long headlines and folder paths wrap; the font is reset to
        // bold to match the other headings.
        JTextArea headline = WorkspaceUi.copy(storageHeadline(), 13, Theme.INK);
        headline.setFont(Theme.font(13, true));
        Theme.add(values, headline);
        Theme.gap(values, 3);
        JTextArea health = WorkspaceUi.copy(storageDetail(), 10, CctvUi.SLATE);
        Theme.add(values, health);
        Theme.gap(values, 4);
        JTextArea path = WorkspaceUi.copy(recordingPathDraft, 10, CctvUi.SLATE);
        path.setName("recordingStoragePath");
        Theme.add(values, path);

        Theme.gap(values, 8);
        // The Mac change action goes through chooseMacStorage, which guards against running checks
        // and saves.
        JButton change = CctvUi.secondary("Change", "changeRecordingStorage", this::chooseMacStorage);
        change.setEnabled(canControl && !storageChecking && !macSettingsSaving);
        JButton open = CctvUi.secondary("Open folder", "openRecordingStorage", this::openStorage);
        open.setEnabled(canControl && storageAvailableForDraft() && !storageChecking);
        JButton check = CctvUi.secondary(storageChecking ? "Checking…" : "Check again",
                "checkRecordingStorage", () -> inspectMacStorage(true));
        check.setEnabled(!storageChecking && !macSettingsSaving);
        JPanel actions = macStorageActions(change, open, check);
        Theme.add(values, actions);

        Theme.gap(values, 14);
        Theme.add(values, Theme.label("KEEP RECORDINGS FOR", 10, Theme.BLUE, true));
        Theme.gap(values, 6);
        // An ordered set keeps the standard options in order while allowing an unusual current
        // value to appear first; a draft of 10 yields 10 days, 3 days, 7 days, 14 days, 30 days,
        // while a draft of 7 adds nothing extra.
        LinkedHashSet<String> options = new LinkedHashSet<>();
        if (!supportedRetention(retentionDraft)) options.add(retentionDraft + " days");
        for (int days : new int[]{3, 7, 14, 30}) options.add(days + " days");
        JComboBox<String> retention = Theme.comboBox(options.toArray(String[]::new));
        retention.setName("cameraRetentionDays");
        macRetentionChoice = retention;
        // The selection is set before the listener is attached, so building the card does not run
        // the change handler.
        retention.setSelectedItem(retentionDraft + " days");
        retention.setEnabled(canControl && !storageChecking && !macSettingsSaving);
        // Minimum and maximum sizes pin the height to the preferred one so the vertical layout
        // stretches the combo only sideways.
        retention.setMinimumSize(new Dimension(1, retention.getPreferredSize().height));
        retention.setMaximumSize(new Dimension(Integer.MAX_VALUE, retention.getPreferredSize().height));
        retention.getAccessibleContext().setAccessibleName("Keep recordings for");
        Theme.add(values, retention);
        Theme.gap(values, 4);
        JLabel savedDays = Theme.label("Saved: " + savedRetentionDays + " days", 10, CctvUi.SLATE, false);
        Theme.add(values, savedDays);
        Theme.gap(values, 4);
        Theme.add(values, WorkspaceUi.copy("Older recordings are deleted automatically, even while recording is paused or off. A video stays available while it is open in playback.",
                10, CctvUi.SLATE));

        Theme.gap(values, 14);
        Theme.add(values, Theme.label("FREE-SPACE PROTECTION", 10, Theme.BLUE, true));
        Theme.gap(values, 6);
        JTextArea reserve = WorkspaceUi.copy(storageReserve(), 11, Theme.INK);
        reserve.setFont(Theme.font(11, true));
        Theme.add(values, reserve);
        Theme.gap(values, 4);
        Theme.add(values, WorkspaceUi.copy("Recording stops safely before this Mac runs short of space.",
                10, CctvUi.SLATE));
        card.add(Theme.scroll(values));

        JButton save = CctvUi.primary(macSettingsSaving ? "Saving…" : "Save settings",
                "saveRecordingSettings", this::saveMacRecordingSettings);
        // Kept as a runnable because the same rule must be re-applied after every retention change
        // and every in-place refresh.
        Runnable enableSave = () -> save.setEnabled(canControl && storageAvailableForDraft()
                && !storageChecking && !macSettingsSaving && supportedRetention(retentionDraft));
        retention.addActionListener(event -> {
            // Changes made while controls should be locked are ignored, leaving retentionDraft as
            // it was.
            if (!canControl || storageChecking || macSettingsSaving) return;
            String selected = (String) retention.getSelectedItem();
            // Parses the leading number of an entry, so 14 days becomes 14.
            if (selected != null) retentionDraft = Integer.parseInt(selected.split(" ")[0]);
            enableSave.run();
            updateMacRecordingActions();
            // Clears the tooltip set for an unsupported value, since the user has now chosen from
            // the list.
            save.setToolTipText(null);
        });
        // Applies the save rule once for the initial state before the tooltips are chosen.
        enableSave.run();
        if (!canControl) {
            save.setToolTipText("Manager access is required to change recording settings.");
            retention.setToolTipText("Manager access is required to change retention.");
        } else if (!supportedRetention(retentionDraft)) {
            save.setToolTipText("Choose 3, 7, 14 or 30 days before saving. Your existing setting is unchanged.");
        } else if (!storageAvailableForDraft()) {
            save.setToolTipText("Check this folder successfully before saving.");
        }
        // Updates this card's widgets in place instead of rebuilding the page, so scroll position,
        // focus and an open combo popup survive pushed updates.
        refreshMacStorageControls = () -> {
            updateMacStatusText(headline, storageHeadline());
            updateMacStatusText(health, storageDetail());
            updateMacStatusText(path, recordingPathDraft);
            updateMacStatusText(reserve, storageReserve());
            savedDays.setText("Saved: " + savedRetentionDays + " days");
            change.setEnabled(canControl && !storageChecking && !macSettingsSaving);
            open.setEnabled(canControl && storageAvailableForDraft() && !storageChecking && !macSettingsSaving);
            check.setText(storageChecking ? "Checking…" : "Check again");
            check.setEnabled(!storageChecking && !macSettingsSaving);
            retention.setEnabled(canControl && !storageChecking && !macSettingsSaving);
            // Resyncs the combo only when its popup is closed and it disagrees with the draft, so
            // a pushed update never disturbs a choice in progress.
            if (!retention.isPopupVisible() && !Objects.equals(retention.getSelectedItem(), retentionDraft + " days")) {
                String selected = retentionDraft + " days";
                boolean present = false;
                // If the recorder reports a value not in the list, such as 10 days, it is appended
                // before being selected so the combo can show it.
                for (int i = 0; i < retention.getItemCount(); i++) {
                    if (selected.equals(retention.getItemAt(i))) {
                        present = true;
                    }
                }
                if (!present) {
                    retention.addItem(selected);
                }
                retention.setSelectedItem(selected);
            }
            enableSave.run();
            // Label and tooltip are recomputed in the same priority as at construction: control,
            // then supported retention, then storage check.
            save.setText(macSettingsSaving ? "Saving…" : "Save settings");
            save.setToolTipText(!canControl ? "Manager access is required to change recording settings."
                    : !supportedRetention(retentionDraft)
                    ? "Choose 3, 7, 14 or 30 days before saving. Your existing setting is unchanged."
                    : !storageAvailableForDraft() ? "Check this folder successfully before saving." : null);
            // Revalidate the whole card content so the wrapped text areas are measured again.
            values.revalidate();
            values.repaint();
        };
        card.add(save, BorderLayout.SOUTH);
        return card;
    }

    private static void updateMacStatusText(JTextArea area, String text) {
        // Skipping identical text avoids a needless document change and relayout on every refresh.
        if (Objects.equals(area.getText(), text)) return;
        // Keep the caret still so replacing this read-only text does not scroll its viewport.
        if (area.getCaret() instanceof DefaultCaret caret) {
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        }
        area.setText(text);
    }

    private static boolean supportedRetention(int days) {
        // Only these four values can be saved; any other value can be displayed but keeps the save
        // button disabled.
        return days == 3 || days == 7 || days == 14 || days == 30;
    }

    private boolean macSettingsDirty() {
        // Either a different folder or different retention counts as unsaved; for example a saved
        // 7 with a draft of 14 is dirty.
        return !recordingPathDraft.equals(savedRecordingPath)
                || retentionDraft != savedRetentionDays;
    }

    private void macRecorderUpdated(RecorderSnapshot value) {
        // Dirtiness is measured before the saved values change; measuring afterwards would compare
        // the draft against the new values instead.
        boolean dirty = macSettingsDirty();
        recorder = value;
        // A blank folder in the update keeps the previously saved folder.
        if (!value.storagePath().isBlank()) savedRecordingPath = value.storagePath();
        savedRetentionDays = value.retentionDays();
        if (!dirty) {
            // Drafts follow the recorder only when the user had no unsaved edits, so pushed
            // updates never overwrite a pending change.
            recordingPathDraft = savedRecordingPath;
            retentionDraft = savedRetentionDays;
        }
        // Fields are updated even while inactive, so the screen is current when it becomes active
        // again.
        if (!active.getAsBoolean()) return;
        // On the recording page the buttons and storage card are refreshed in place; the health
        // page has no such hooks and is rebuilt instead.
        if ("recording".equals(visibleSection)) updateMacRecordingActions();
        if ("recording".equals(visibleSection)) refreshMacStorageControls.run();
        else if ("health".equals(visibleSection)) showHealth();
    }

    private void macStorageUpdated(StorageSnapshot value) {
        // Same ordering as macRecorderUpdated: dirtiness is taken before the new snapshot is
        // stored.
        boolean dirty = macSettingsDirty();
        storage = value;
        // The draft folder follows the checked folder only when there are no unsaved edits and the
        // snapshot names a folder.
        if (!dirty && value != null && !value.displayPath().isBlank()) {
            recordingPathDraft = value.displayPath();
        }
        if (!active.getAsBoolean()) return;
        if ("recording".equals(visibleSection)) updateMacRecordingActions();
        if ("recording".equals(visibleSection)) refreshMacStorageControls.run();
        else if ("health".equals(visibleSection)) showHealth();
    }

    private void chooseMacStorage() {
        // Ignored while controls are locked, matching the disabled state of the Change button.
        if (!canControl || storageChecking || macSettingsSaving) return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose recording storage");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        try {
            if (!recordingPathDraft.isBlank()) chooser.setCurrentDirectory(Path.of(recordingPathDraft).toFile());
        } catch (Exception ignored) {
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Cancelling leaves the draft unchanged; an approved folder is checked at once.
            recordingPathDraft = chooser.getSelectedFile().getAbsolutePath();
            // Passes false so a successful check is silent and only problems open a dialog.
            inspectMacStorage(false);
        }
    }

    private void inspectMacStorage(boolean announce) {
        // Only one check or save may run at a time; a repeated request is dropped rather than
        // queued.
        if (storageChecking || macSettingsSaving) return;
        // Captures the folder being checked so a late answer can be matched against the current
        // draft.
        String requested = recordingPathDraft;
        storageChecking = true;
        // Rebuilding only on the recording page avoids switching pages when a check starts
        // elsewhere, such as from the health page.
        if ("recording".equals(visibleSection)) showRecording();
        coordinator.inspectStorage(requested, snapshot -> {
            storageChecking = false;
            // The flag is cleared first so controls unlock, but the result is discarded if the
            // screen is inactive or the user has since picked another folder.
            if (!active.getAsBoolean() || !requested.equals(recordingPathDraft)) return;
            storage = snapshot;
            // Adopts the folder as reported by the check so later path comparisons use the same
            // spelling.
            if (!snapshot.displayPath().isBlank()) recordingPathDraft = snapshot.displayPath();
            storageChanged.accept(snapshot);
            if ("recording".equals(visibleSection)) showRecording();
            else if ("health".equals(visibleSection)) showHealth();
            // A non-available result is always reported, even for a silent check.
            if (announce || snapshot.state() != StorageSnapshot.State.AVAILABLE) {
                message("Storage checked", snapshot.detail());
            }
        }, error -> {
            storageChecking = false;
            if (!active.getAsBoolean() || !requested.equals(recordingPathDraft)) return;
            // A failed check becomes an UNAVAILABLE snapshot for the requested folder with fixed
            // guidance text, so saving and starting stay blocked.
            storage = new StorageSnapshot(1, Instant.now(), StorageSnapshot.State.UNAVAILABLE,
                    requested, 0, 0, 0,
                    "This folder could not be checked. Check folder access, then try again.");
            storageChanged.accept(storage);
            if ("recording".equals(visibleSection)) showRecording();
            message("Storage needs attention", storage.detail());
        });
    }

    private void saveMacRecordingSettings() {
        // Same locks as the buttons, since this is also reached from Start recording and Save
        // settings first.
        if (!canControl || storageChecking || macSettingsSaving) return;
        // Retention is validated before storage so the user sees the retention message first when
        // both are wrong.
        if (!supportedRetention(retentionDraft)) {
            message("Choose retention", "Choose 3, 7, 14 or 30 days before saving. Your existing setting is unchanged.");
            return;
        }
        if (!storageAvailableForDraft()) {
            message("Check storage first", "Choose Check again and wait for this folder to pass its storage check before saving.");
            return;
        }
        // Captures the values at request time so edits made while saving cannot change what is
        // sent.
        String requested = recordingPathDraft;
        int days = retentionDraft;
        // Setting the flag and rebuilding shows the Saving state and disables the card until a
        // callback clears it.
        macSettingsSaving = true;
        showRecording();
        coordinator.saveRecordingSettings(requested, days, value -> {
            macSettingsSaving = false;
            recorder = value;
            // Saved values and drafts are taken from the recorder's reply, which is the authority
            // if it differs from what was requested.
            savedRecordingPath = value.storagePath();
            savedRetentionDays = value.retentionDays();
            recordingPathDraft = savedRecordingPath;
            retentionDraft = savedRetentionDays;
            if (active.getAsBoolean()) {
                if ("recording".equals(visibleSection)) showRecording();
                else if ("health".equals(visibleSection)) showHealth();
                message("Recording settings saved", "Recordings will be kept for "
                        + savedRetentionDays + " days.");
            }
        }, error -> {
            // On failure the drafts are kept so the user can retry without re-entering them.
            macSettingsSaving = false;
            if (active.getAsBoolean()) {
                if ("recording".equals(visibleSection)) showRecording();
                else if ("health".equals(visibleSection)) showHealth();
                message("Settings could not be saved", error.getMessage() == null
                        ? "Your changes are still here. Try again." : error.getMessage());
            }
        });
    }

    private void showAudio() {
        visibleSection = "audio";
        JPanel page = section("Audio & privacy", localLive
                ? "Audio recording is coming later · No microphone is opened"
                : "Sound is off until an authorised manager enables it per camera", null);
        JPanel rows = Theme.column();
        // Counts cameras configured for audio; without a configuration the count is zero and the
        // recommended-default notice is shown.
        int enabled = configuration == null ? 0 : configuration.audioCameraIds().size();
        Theme.Rounded notice = new Theme.Rounded(ColorToken.CCTV_SOFT_WARNING,
                ColorToken.CCTV_WARNING_EDGE, 16);
        notice.setName("cameraAudioDefaultNotice");
        notice.setLayout(new BorderLayout());
        notice.setBorder(Theme.pad(12, 16));
        // Pluralises the count, so one camera reads 1 camera and three read 3 cameras.
        notice.add(Theme.label(enabled == 0 ? "Audio recording is off on all cameras"
                : enabled + " camera" + (enabled == 1 ? "" : "s") + " configured for audio",
                13, CctvUi.AMBER, true));
        notice.add(Theme.label(enabled == 0 ? "Recommended default" : "Saved setting",
                10, CctvUi.AMBER, true), BorderLayout.EAST);
        notice.setPreferredSize(new Dimension(1, 58));
        notice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
        Theme.add(rows, notice);
        Theme.gap(rows, 10);
        for (CameraProfile camera : cameras) {
            // Each camera's audio flag is looked up by id in the configuration's audio set.
            boolean on = configuration != null && configuration.audioCameraIds().contains(camera.id());
            // Three cases: a microphone in live mode, a microphone in sample mode showing the
            // saved on or off value, or no microphone at all.
            String value = camera.supports(CameraProfile.Capability.MICROPHONE)
                    ? localLive ? "Detected · Recording sound is coming later"
                    : "Available · " + (on ? "On" : "Off")
                    : "No microphone detected";
            // Only sample-mode cameras with a microphone get a Review button; every other row is
            // informational.
            Theme.add(rows, localLive ? infoSetting(camera.name(), value)
                    : camera.supports(CameraProfile.Capability.MICROPHONE)
                    ? setting(camera.name(), value, "Review", () -> message("Audio for " + camera.name(), "A connected camera will require confirmation and show a recording indicator."))
                    : infoSetting(camera.name(), value));
            Theme.gap(rows, 9);
        }
        if (localLive) {
            Theme.add(rows, infoSetting("Live listening", "Coming later · CCTV does not open a microphone"));
        } else {
            Theme.add(rows, setting("Live listening", "One camera at a time · Muted by default", "Privacy guide", () -> message("Audio privacy", "Check local notice and consent requirements before enabling microphone recording.")));
        }
        page.add(Theme.scroll(rows)); show(page);
    }

    private void showAdvanced() {
        visibleSection = "advanced";
        if (localLive) {
            JPanel page = section("Advanced", "Installer controls stay separate from everyday monitoring", null);
            JPanel rows = Theme.column();
            // Only network cameras are counted, since only they use address-based connections.
            long network = cameras.stream().filter(camera -> camera.source() == CameraProfile.Source.NETWORK).count();
            // Wording varies by count and platform; one camera on the Mac reads 1 network camera
            // saved on this Mac, while two elsewhere read 2 secure network cameras saved on this
            // PC.
            Theme.add(rows, infoSetting("Network camera connections", network == 0
                    ? "No network cameras saved · Add one automatically or by address"
                    : network + (macLive ? " network camera" : " secure network camera")
                    + (network == 1 ? "" : "s") + (macLive ? " saved on this Mac" : " saved on this PC")));
            Theme.gap(rows, 9);
            Theme.add(rows, infoSetting("Camera service",
                    "Recording continues while AlnoMex is open, including during checkout"));
            Theme.gap(rows, 9);
            Theme.add(rows, infoSetting("Audio capture",
                    "Coming later · no microphone is opened"));
            page.add(rows); show(page); return;
        }
        JPanel page = section("Advanced", "Installer controls stay out of the everyday monitoring flow", null);
        JPanel rows = Theme.column();
        Theme.add(rows, setting("Camera connections", "ONVIF preferred · RTSP fallback", "Open", () -> message("Camera connections", "Source address, secure profile, transport and timeouts will appear here.")));
        Theme.gap(rows, 9);
        // In sample mode the restart button only runs a timed preview, described at
        // restartService.
        Theme.add(rows, setting("Camera service", recorderSummary(), "Restart service", this::restartService));
        Theme.gap(rows, 9);
        Theme.add(rows, setting("Recording diagnostics", "Available after the recording service is connected", "View diagnostics", () -> message("Recording diagnostics preview", "Connection history, dropped frames and storage health will appear here without exposing passwords.")));
        page.add(rows); show(page);
    }

    /**
     * Shared page shell: a fixed 52-pixel header with title, detail and optional actions in the
     * north, leaving the centre for the caller's content.
     */
    private JPanel section(String title, String detail, JComponent actions) {
        JPanel page = Theme.panel(new BorderLayout(0, 10));
        page.setBorder(Theme.pad(0, 0));
        JPanel head = Theme.panel(new BorderLayout(12, 0));
        head.setPreferredSize(new Dimension(1, 52));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(title, 18, Theme.INK, true));
        Theme.gap(words, 2);
        Theme.add(words, Theme.label(detail, 10, CctvUi.SLATE, false));
        head.add(words);
        if (actions != null) head.add(actions, BorderLayout.EAST);
        page.add(head, BorderLayout.NORTH);
        return page;
    }

    private JComponent setting(String title, String value, String action, Runnable run) {
        // Derives the button name from the title, so Free-space protection gives
        // cameraSetting-Free-space-protection.
        return setting(title, value, action, "cameraSetting-" + title.replace(' ', '-'), run);
    }

    private JComponent setting(String title, String value, String action, String actionName, Runnable run) {
        Theme.Rounded row = CctvUi.card(new BorderLayout(15, 0), 17);
        row.setBorder(Theme.pad(15, 16));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(title, 13, Theme.INK, true));
        Theme.gap(words, 4);
        Theme.add(words, Theme.label(value, 11, CctvUi.SLATE, false));
        row.add(words);
        row.add(CctvUi.secondary(action, actionName, run), BorderLayout.EAST);
        // Row heights are capped so a vertical column of settings does not stretch rows to fill
        // spare height.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 82));
        return row;
    }

    private JComponent infoSetting(String title, String value) {
        // Same card as setting but with no button, for values the user cannot act on.
        Theme.Rounded row = CctvUi.card(new BorderLayout(), 17);
        row.setBorder(Theme.pad(15, 16));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(title, 13, Theme.INK, true));
        Theme.gap(words, 4);
        Theme.add(words, Theme.label(value, 11, CctvUi.SLATE, false));
        row.add(words);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 82));
        return row;
    }

    private JComponent choice(String title, String[] values, String selected) {
        Theme.Rounded row = CctvUi.card(new BorderLayout(15, 0), 17);
        row.setBorder(Theme.pad(15, 16));
        row.add(Theme.label(title, 13, Theme.INK, true));
        JComboBox<String> combo = Theme.comboBox(values);
        combo.setName("cameraRetentionDays");
        combo.setSelectedItem(selected);
        // The combo gets a fixed width so long row titles cannot squeeze it.
        combo.setPreferredSize(new Dimension(170, 44));
        row.add(combo, BorderLayout.EAST);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        return row;
    }

    private void manage(CameraProfile camera) {
        // Only explains what managing will offer; no camera data is touched.
        message(camera.name() + " · preview", "A connected camera can be renamed, moved, reconnected, reviewed or removed here. Nothing was changed.");
    }
    private void confirmRemove(CameraProfile camera) {
        // The dialog text names the platform so the user knows which computer loses the stored
        // sign-in.
        int answer = JOptionPane.showConfirmDialog(DialogPlacement.anchor(this),
                "Remove " + camera.name() + " from this store?\n\nIts protected camera sign-in "
                        + "will also be removed from this " + (macLive ? "Mac" : "PC")
                        + ". Existing recordings stay available.",
                "Remove camera", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only OK removes; cancelling or closing the dialog leaves the camera in place.
        if (answer == JOptionPane.OK_OPTION) removeCamera.accept(camera);
    }
    private void recover(CameraProfile camera) {
        // Title and text both come from the camera's current status through CctvUi.
        message(CctvUi.recoveryDialogTitle(camera), CctvUi.recoveryDialogText(camera));
    }

    private void refresh() {
        // A Mac save in progress blocks refresh so its result is not overwritten by an older
        // status.
        if (macLive && macSettingsSaving) return;
        // A non-modal wait dialog stays up until one of the callbacks below closes it.
        Progress progress = working("Checking camera and recording status…");
        coordinator.recorderStatus(snapshot -> {
            // The dialog is always closed, but an inactive screen gets no rebuild or message.
            if (!active.getAsBoolean()) { dispose(progress); return; }
            recorder = snapshot;
            // Only the health and cameras pages show recorder-derived status here, so other pages
            // are left alone.
            if ("health".equals(visibleSection)) showHealth(); else if ("cameras".equals(visibleSection)) showCameras();
            done(progress, "Status refreshed", snapshot.detail());
        }, error -> {
            if (!active.getAsBoolean()) { dispose(progress); return; }
            done(progress, "Status needs attention", error.getMessage() == null
                    ? "Camera status is unavailable. Try again." : error.getMessage());
        });
    }

    private void checkStorage() {
        if (macLive) {
            inspectMacStorage(true);
            return;
        }
        // Non-Mac checks set the flag and rebuild the recording page before the request so its
        // buttons lock at once.
        storageChecking = true;
        if ("recording".equals(visibleSection)) showRecording();
        Progress progress = working("Previewing a storage check…");
        // Live mode checks the draft folder; sample mode checks the folder from the latest
        // snapshot or configuration.
        coordinator.inspectStorage(localLive ? recordingPathDraft : storagePath(), snapshot -> {
            storageChecking = false;
            if (!active.getAsBoolean()) {
                dispose(progress);
                return;
            }
            storage = snapshot;
            // Unlike the Mac path, a success always replaces the draft folder with the checked
            // one.
            recordingPathDraft = snapshot.displayPath();
            storageChanged.accept(snapshot);
            if ("recording".equals(visibleSection)) showRecording();
            done(progress, "Storage checked", snapshot.detail());
        }, error -> {
            storageChecking = false;
            if (!active.getAsBoolean()) {
                dispose(progress);
                return;
            }
            // A failed check becomes an UNAVAILABLE snapshot for the draft folder carrying the
            // error text, or fixed text when the error has no message.
            storage = new StorageSnapshot(1, Instant.now(), StorageSnapshot.State.UNAVAILABLE,
                    recordingPathDraft, 0, 0, 0, error.getMessage() == null
                    ? "Storage status is unavailable. Try again." : error.getMessage());
            storageChanged.accept(storage);
            if ("recording".equals(visibleSection)) showRecording();
            done(progress, "Storage needs attention", storage.detail());
        });
    }
    /**
     * Shows a wait dialog for 700 ms and then a message; no coordinator call is made.
     */
    private void restartService() { working("Previewing a camera-service restart…", "Service restart preview", "No service was restarted. Saved camera and recording settings will be preserved when this is connected."); }

    private Progress working(String text) {
        JLabel indicator = Theme.label(text, 12, CctvUi.SLATE, false);
        // A plain information pane is reused as the wait dialog body so the indicator label sits
        // inside standard dialog styling.
        JOptionPane pane = new JOptionPane(indicator, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION);
        JDialog dialog = pane.createDialog(DialogPlacement.anchor(this), "Please wait");
        // Non-modal so the call returns and the asynchronous callback can later close the dialog.
        dialog.setModal(false);
        DialogPlacement.center(dialog, this);
        // The runnable returned by LoadingIndicator.start is kept and run on dispose to stop the
        // indicator.
        Runnable finish = LoadingIndicator.start(indicator);
        dialog.setVisible(true);
        return new Progress(dialog, finish);
    }

    private void done(Progress progress, String title, String text) {
        dispose(progress);
        // The wait dialog always closes; the result message only appears while the screen is
        // active.
        if (active.getAsBoolean()) message(title, text);
    }

    private void dispose(Progress progress) {
        // Stops the indicator before disposing the dialog that contains its label.
        progress.finish.run();
        progress.dialog.dispose();
    }

    private void working(String text, String title, String done) {
        Progress progress = working(text);
        // A one-shot 700 ms Swing timer stands in for a request; it still closes the dialog if the
        // screen has gone inactive.
        Timer timer = new Timer(700, e -> {
            if (active.getAsBoolean()) {
                done(progress, title, done);
            } else {
                dispose(progress);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    private void message(String title, String text) {
        // Every informational dialog passes through here, so an inactive screen never shows a
        // modal message.
        if (active.getAsBoolean()) {
            JOptionPane.showMessageDialog(DialogPlacement.anchor(this), text, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private String recorderSummary() {
        if (recorder == null) return "Status unavailable";
        String state = switch (recorder.mode()) {
            case RECORDING -> "Recording";
            case STARTING -> "Starting";
            case PAUSED -> "Paused";
            case STOPPED -> "Off";
            case LOW_SPACE -> "Low space";
            case UNAVAILABLE -> "Needs attention";
        };
        // Appends the recorder's detail only when it is non-blank; for example PAUSED with detail
        // Until noon reads Paused · Until noon.
        return recorder.detail().isBlank() ? state : state + " · " + recorder.detail();
    }

    /**
     * Entry point for recorder snapshots pushed from outside; the Mac variant protects unsaved
     * drafts, this path overwrites them.
     */
    void recorderUpdated(RecorderSnapshot value) {
        if (macLive) {
            macRecorderUpdated(value);
            return;
        }
        recorder = value;
        // A blank folder in the snapshot keeps the current draft folder.
        if (!value.storagePath().isBlank()) recordingPathDraft = value.storagePath();
        retentionDraft = value.retentionDays();
        if (!active.getAsBoolean()) return;
        // Only the recording and health pages show recorder data, so other pages are not rebuilt.
        if ("recording".equals(visibleSection)) showRecording();
        else if ("health".equals(visibleSection)) showHealth();
    }

    /**
     * Entry point for storage snapshots pushed from outside; a null value is stored as-is and the
     * summaries render it as unavailable.
     */
    void storageUpdated(StorageSnapshot value) {
        if (macLive) {
            macStorageUpdated(value);
            return;
        }
        storage = value;
        // Unlike the Mac path, the draft folder always follows a non-blank snapshot folder.
        if (value != null && !value.displayPath().isBlank()) recordingPathDraft = value.displayPath();
        if (active.getAsBoolean() && ("recording".equals(visibleSection) || "health".equals(visibleSection))) {
            if ("recording".equals(visibleSection)) showRecording(); else showHealth();
        }
    }

    /**
     * The path comes from the latest storage snapshot, then from the saved configuration, and
     * otherwise is blank, the default location.
     */
    private String storagePath() {
        if (storage != null && !storage.displayPath().isBlank()) return storage.displayPath();
        if (configuration != null && !configuration.storageDisplayPath().isBlank()) return configuration.storageDisplayPath();
        return "";
    }

    private String storageSummary() {
        if (storage == null) return "Status unavailable";
        String state = switch (storage.state()) {
            case UNVERIFIED -> "Not verified";
            case AVAILABLE -> "Available";
            case READ_ONLY -> "Read only";
            case LOW_SPACE -> "Low space";
            case UNAVAILABLE -> "Unavailable";
        };
        // Free space is shown only when the snapshot reports usable bytes above zero, which hides
        // it for synthesized failure snapshots.
        if (storage.usableBytes() > 0) state += " · " + formatBytes(storage.freeBytes()) + " free";
        return storage.detail().isBlank() ? state : state + " · " + storage.detail();
    }

    private String storageHeadline() {
        if (storageChecking) return "Checking folder…";
        if (storage == null) return "Not checked yet";
        // Collapses the storage states into three headlines; READ_ONLY, UNVERIFIED and UNAVAILABLE
        // all read Needs attention.
        String state = storage.state() == StorageSnapshot.State.AVAILABLE ? "Available"
                : storage.state() == StorageSnapshot.State.LOW_SPACE ? "Low space" : "Needs attention";
        return storage.usableBytes() > 0 ? state + " · " + formatBytes(storage.freeBytes()) + " free" : state;
    }

    private String storageDetail() {
        // While a check runs, the detail explains what is being verified instead of showing the
        // previous result.
        if (storageChecking) return "Verifying access, free space and the protected reserve.";
        return storage == null ? "Choose Check again to verify this folder." : storage.detail();
    }

    private String storageReserve() {
        // A reserve of zero, like a missing snapshot, is reported as not set rather than as zero
        // bytes.
        return storage == null || storage.reserveBytes() == 0 ? "Not set by the recording service"
                : "On · keep at least " + formatBytes(storage.reserveBytes()) + " free";
    }

    private String formatBytes(long bytes) {
        // The Mac uses decimal units with one decimal, so 50,000,000,000 bytes reads 50.0 GB.
        if (macLive) return String.format(java.util.Locale.ROOT, "%.1f GB", bytes / 1_000_000_000.0);
        // Elsewhere the value is in binary gigabytes but labelled GB; 50,000,000,000 bytes is
        // about 46.57.
        double gib = bytes / 1024.0 / 1024.0 / 1024.0;
        // Ten or more shows whole numbers and smaller values one decimal, so 46.57 reads 47 GB and
        // 5,368,709,120 bytes reads 5.0 GB.
        return (gib >= 10 ? String.format(java.util.Locale.ROOT, "%.0f", gib)
                : String.format(java.util.Locale.ROOT, "%.1f", gib)) + " GB";
    }

    @FunctionalInterface
    private interface RecordingCommand {
        /**
         * Matches the coordinator's success-and-failure callback shape, so methods like
         * resumeRecording can be passed as references and the pause lambda can bind its end time.
         */
        void run(Consumer<RecorderSnapshot> success, Consumer<Throwable> failure);
    }

    /**
     * Pairs the wait dialog with the runnable that stops its indicator, so dispose can close both
     * together.
     */
    private record Progress(javax.swing.JDialog dialog, Runnable finish) {}
}
