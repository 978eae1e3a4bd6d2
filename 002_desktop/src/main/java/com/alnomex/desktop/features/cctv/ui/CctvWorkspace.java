/*
 * Hosts the CCTV feature for one store as a single Swing panel that swaps whole screens (opening,
 * setup, live monitor, settings, progress and failure pages) in and out of its centre. The
 * coordinator answers asynchronously, so each callback first checks that the screen it was started
 * from is still showing and that the workspace is open, and drops its result otherwise. In the
 * Windows and Mac local live modes, camera choices are saved through the coordinator and a
 * recorder is configured and followed by subscription. In every other mode, choices stay in memory
 * and each screen carries a preview banner. Closing stops the subscription, monitor and
 * coordinator, and `leaveHome` closes before returning control to Home.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.CctvCoordinator;
import com.alnomex.desktop.features.cctv.application.CctvServices;
import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.application.RecorderStatus;
import com.alnomex.desktop.features.cctv.infrastructure.CctvPlatforms;
import com.alnomex.desktop.features.cctv.infrastructure.LocalCctvRuntime;
import com.alnomex.desktop.features.cctv.infrastructure.PreviewCctvServices;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class CctvWorkspace extends JPanel implements AutoCloseable {

    private final CctvScope scope;
    private final Runnable home;
    private final CctvCoordinator coordinator;
    private final CctvServices.Mode mode;
    private final LiveCameraService live;
    private final boolean canControl;

    /**
     * Profiles shown by the monitor and settings screens, which receive this list when they are
     * built; it is cleared and refilled in place, in saved-configuration order, after loads and
     * saves.
     */
    private final List<CameraProfile> cameras = new ArrayList<>();
    /**
     * Empty until a load returns a saved setup, and stays empty when none exists; it is replaced
     * on every successful save, removal or rollback.
     */
    private Optional<CameraConfiguration> configuration = Optional.empty();
    /**
     * Null before the first snapshot arrives, and also after a failed status query outside the
     * live modes; the settings and monitor screens receive whatever value is current when they are
     * built.
     */
    private RecorderSnapshot recorder;
    private StorageSnapshot storage;
    /**
     * The panel now in the centre; its identity is the token `active` compares against, so
     * replacing it turns every earlier pending callback into a no-op.
     */
    private JPanel currentView;
    /**
     * Built lazily by `showMonitor` and reused after that; it is closed and set to null whenever
     * the camera list changes, so the next `showMonitor` rebuilds it.
     */
    private CctvMonitorScreen monitor;
    private RecorderStatus.Subscription recorderSubscription;
    /**
     * Once set, `show` ignores every request and `active` returns false, so late callbacks cannot
     * bring the panel back to life.
     */
    private boolean closed;

    /** Preview convenience constructor. */
    public CctvWorkspace(String storeName, Runnable home) {
        // Builds a scope whose id is the store name prefixed with "preview:", uses in-memory
        // preview services, and always grants control.
        this(
                new CctvScope("preview:" + storeName, storeName),
                home,
                PreviewCctvServices.create(),
                true);
    }

    public CctvWorkspace(CctvScope scope, Runnable home) {
        this(scope, home, CctvPlatforms.create(), true);
    }

    public CctvWorkspace(CctvScope scope, Runnable home, Path dataDirectory) {
        this(scope, home, CctvPlatforms.create(dataDirectory), true);
    }

    public CctvWorkspace(
            CctvScope scope,
            Runnable home,
            Path dataDirectory,
            LocalCctvRuntime runtime,
            boolean canControl) {
        this(scope, home, CctvPlatforms.create(dataDirectory, runtime, canControl), canControl);
    }

    public CctvWorkspace(
            CctvScope scope,
            Runnable home,
            CctvServices services) {
        this(scope, home, services, true);
    }

    /**
     * Every public constructor ends here; `canControl` decides whether a user in a live mode may
     * change the setup or only sees the manager page.
     */
    CctvWorkspace(
            CctvScope scope,
            Runnable home,
            CctvServices services,
            boolean canControl) {
        super(new BorderLayout());
        this.scope = scope;
        this.home = home;
        this.mode = services.mode();
        this.live = services.live();
        this.canControl = canControl;
        this.coordinator = new CctvCoordinator(scope, services);
        // The subscription is taken before `open` starts loading, so recorder pushes that arrive
        // during loading already reach `recorderUpdated`.
        if (liveLocalDiscovery()) {
            recorderSubscription = coordinator.subscribeRecorder(this::recorderUpdated);
        }
        open();
    }

    private void open() {
        // The opening panel is kept in a local variable because its identity is the guard for the
        // load callbacks below.
        JPanel opening = opening();
        show(opening);
        coordinator.loadConfiguration(value -> {
            if (!active(opening)) {
                return;
            }
            configuration = value;
            // An absent setup and a setup with no cameras are handled alike: viewers without
            // control in a live mode see the manager page, and everyone else gets the setup
            // welcome.
            if (value.isEmpty()) {
                if (liveLocalDiscovery() && !canControl) {
                    showManagerBoundary();
                } else {
                    showWelcome();
                }
                return;
            }
            CameraConfiguration saved = value.orElseThrow();
            if (saved.cameras().isEmpty()) {
                if (liveLocalDiscovery() && !canControl) {
                    showManagerBoundary();
                } else {
                    showWelcome();
                }
                return;
            }
            // In live modes each saved camera starts as READY, and the recorder is then
            // configured; both of its outcomes go on to the storage check, which ends on the
            // monitor.
            if (liveLocalDiscovery()) {
                cameras.clear();
                cameras.addAll(saved.cameras().stream()
                        .map(camera -> new CameraProfile(
                                camera.id(),
                                camera.name(),
                                camera.location(),
                                camera.source(),
                                CameraProfile.Status.READY,
                                camera.capabilities(),
                                "Saved local camera"))
                        .toList());
                coordinator.configureRecorder(saved, snapshot -> {
                    recorderUpdated(snapshot);
                    inspectConfiguredStorage(saved);
                }, error -> {
                    // Configuration failures become an UNAVAILABLE snapshot, using the error text
                    // when there is one, so the monitor still opens and shows why recording is
                    // off.
                    recorderUpdated(new RecorderSnapshot(
                            1L,
                            Instant.now(),
                            RecorderSnapshot.State.UNAVAILABLE,
                            List.of(),
                            error.getMessage() == null
                                    ? "Recording is unavailable"
                                    : error.getMessage()));
                    inspectConfiguredStorage(saved);
                });
                return;
            }
            // Outside the live modes, runtime status is merged into the saved cameras; if the
            // query fails, every camera is marked unavailable instead.
            coordinator.recorderStatus(snapshot -> {
                recorder = snapshot;
                cameras.clear();
                cameras.addAll(merge(saved, snapshot));
                inspectConfiguredStorage(saved);
            }, error -> {
                recorder = null;
                cameras.clear();
                cameras.addAll(saved.cameras().stream()
                        .map(camera -> camera.unavailable(
                                "Camera service unavailable in this preview"))
                        .toList());
                inspectConfiguredStorage(saved);
            });
        }, error -> {
            if (active(opening)) {
                showLoadFailure();
            }
        });
    }

    private void inspectConfiguredStorage(CameraConfiguration saved) {
        // The recorder's own storage path wins when a snapshot exists and its path is not blank;
        // otherwise the path stored in the saved setup is inspected.
        String path = recorder == null || recorder.storagePath().isBlank()
                ? saved.storageDisplayPath()
                : recorder.storagePath();
        // Success and failure both end on the monitor; a failed inspection only leaves `storage`
        // null.
        coordinator.inspectStorage(path, snapshot -> {
            storage = snapshot;
            showMonitor();
        }, error -> {
            storage = null;
            showMonitor();
        });
    }

    private static List<CameraProfile> merge(
            CameraConfiguration saved,
            RecorderSnapshot snapshot) {
        // Runtime entries are keyed by id, so a later duplicate id in the snapshot replaces an
        // earlier one.
        Map<String, CameraProfile> runtime = new HashMap<>();
        for (CameraProfile camera : snapshot.cameras()) {
            runtime.put(camera.id(), camera);
        }
        // The saved order is kept and runtime-only cameras are ignored; for example, saved [A, B]
        // with snapshot [B] yields A marked unavailable and B carrying B's runtime state.
        return saved.cameras().stream()
                .map(camera -> {
                    CameraProfile observed = runtime.get(camera.id());
                    return observed == null
                            ? camera.unavailable("Camera status is unavailable")
                            : camera.withRuntime(observed);
                })
                .toList();
    }

    public void showWelcome() {
        if (liveLocalDiscovery() && !canControl) {
            showManagerBoundary();
            return;
        }
        // A one-element array lets the `active` lambda refer to the screen being constructed, so
        // the setup screen can tell when it has been replaced.
        CctvSetupScreen[] view = new CctvSetupScreen[1];
        view[0] = new CctvSetupScreen(scope.storeName(), configuration.orElse(null),
                storage, coordinator, liveLocalDiscovery(), this::configured,
                () -> showSettings("← Camera setup", this::showWelcome), this::leaveHome,
                () -> active(view[0]), mode == CctvServices.Mode.MAC_LOCAL_LIVE);
        show(view[0]);
    }

    public void showDiscovery() {
        if (liveLocalDiscovery() && !canControl) {
            showManagerBoundary();
            return;
        }
        // Same as `showWelcome`, except that Settings returns here and the picker opens right
        // after the screen is shown.
        CctvSetupScreen[] view = new CctvSetupScreen[1];
        view[0] = new CctvSetupScreen(scope.storeName(), configuration.orElse(null),
                storage, coordinator, liveLocalDiscovery(), this::configured,
                () -> showSettings("← Add cameras", this::showDiscovery), this::leaveHome,
                () -> active(view[0]), mode == CctvServices.Mode.MAC_LOCAL_LIVE);
        show(view[0]);
        // Open straight into the picker.
        view[0].showDiscovery();
    }

    public void showMonitor() {
        // Later recorder and storage changes reach the cached monitor through `recorderUpdated`
        // and `storageUpdated` rather than through a rebuild.
        if (monitor == null) {
            monitor = new CctvMonitorScreen(
                    scope,
                    cameras,
                    live,
                    liveLocalDiscovery(),
                    recorder,
                    coordinator,
                    storage,
                    canControl,
                    () -> showSettings("← Live view", this::showMonitor),
                    this::showDiscovery,
                    this::leaveHome,
                    this::recoverNetwork,
                    mode == CctvServices.Mode.MAC_LOCAL_LIVE);
        }
        show(monitor);
    }

    public void showSettings() {
        showSettings("← Live view", this::showMonitor);
    }

    private void showSettings(String backLabel, Runnable back) {
        CctvSettingsScreen[] view = new CctvSettingsScreen[1];
        // Camera states come from the monitor when one exists, and from an empty map otherwise;
        // `back` decides which screen the back button returns to.
        view[0] = new CctvSettingsScreen(scope.storeName(), cameras,
                configuration.orElse(null), recorder, storage, coordinator, backLabel,
                back, this::showDiscovery, () -> active(view[0]), liveLocalDiscovery(),
                canControl, this::storageUpdated, this::recoverNetwork,
                this::removeCamera,
                monitor == null ? (() -> Map.of()) : monitor::cameraStates,
                mode == CctvServices.Mode.MAC_LOCAL_LIVE);
        show(view[0]);
    }

    private void recoverNetwork(CameraProfile camera) {
        // Only network cameras can be recovered; other sources return without any change.
        if (camera.source() != CameraProfile.Source.NETWORK) {
            return;
        }
        new NetworkCameraDialog(this, coordinator, camera.id(), camera.name(), true,
                verification -> {
                    // The verified camera replaces the entry with the same id in its existing
                    // position, and is then saved together with a single draft that maps its id to
                    // the verification draft.
                    CameraProfile recovered = new CameraProfile(camera.id(), camera.name(),
                            camera.location(), camera.source(), CameraProfile.Status.READY,
                            verification.camera().capabilities(), "Live picture verified");
                    List<CameraProfile> selected = cameras.stream()
                            .map(value -> value.id().equals(camera.id()) ? recovered : value)
                            .toList();
                    configured(selected, Map.of(camera.id(), verification.draftId()));
                }).setVisible(true);
    }

    private void configured(List<CameraProfile> selected, Map<String, String> networkDrafts) {
        // Viewers without control cannot reach a save in the live modes; they are sent to the
        // manager page instead.
        if (liveLocalDiscovery() && !canControl) {
            showManagerBoundary();
            return;
        }
        CameraConfiguration previous = configuration.orElse(null);
        List<ConfiguredCamera> configured = new ArrayList<>(selected.stream()
                .map(ConfiguredCamera::from)
                .toList());
        // Saved cameras that were not reselected are appended, so a partial selection never drops
        // cameras; for example, previous [A, B] with selection [B, C] gives [B, C, A].
        if (previous != null) {
            for (ConfiguredCamera saved : previous.cameras()) {
                if (configured.stream().noneMatch(camera -> camera.id().equals(saved.id()))) {
                    configured.add(saved);
                }
            }
        }
        Set<String> configuredIds = configured.stream()
                .map(ConfiguredCamera::id)
                .collect(Collectors.toUnmodifiableSet());
        // Audio stays on only for ids still in the setup; with no previous setup nothing records
        // audio.
        Set<String> audio = previous == null
                ? Set.of()
                : previous.audioCameraIds().stream()
                        .filter(configuredIds::contains)
                        .collect(Collectors.toUnmodifiableSet());
        // A first setup starts at revision 0 with a blank storage path and 7 retention days;
        // otherwise the previous revision and storage settings carry over.
        CameraConfiguration draft = new CameraConfiguration(
                previous == null ? 0L : previous.revision(), configured,
                previous == null ? "" : previous.storageDisplayPath(),
                previous == null ? 7 : previous.retentionDays(), audio);
        // Preview mode saves nothing. It puts the selected cameras ahead of the earlier ones and
        // closes the monitor so showMonitor() rebuilds it with the new list. The configuration is
        // replaced only if one already existed.
        if (!liveLocalDiscovery()) {
            // With cameras [A, B] and selection [B, C], removal leaves [A] and insertion at the
            // front gives [B, C, A].
            cameras.removeIf(camera -> selected.stream()
                    .anyMatch(value -> value.id().equals(camera.id())));
            cameras.addAll(0, selected);
            if (monitor != null) {
                monitor.close();
            }
            monitor = null;
            if (previous != null) {
                configuration = Optional.of(draft);
            }
            showMonitor();
            return;
        }
        // The saving page has no buttons because `retry` is null, and its identity guards the save
        // callbacks.
        JPanel saving = state("Saving camera setup…",
                "Your live view will open when the setup is safely saved.", null);
        show(saving);
        // The draft's revision, taken from the previous setup, is passed alongside the draft
        // itself.
        coordinator.saveConfiguration(draft.revision(), draft, networkDrafts,
                savedConfiguration -> {
                    if (!active(saving)) {
                        return;
                    }
                    configuration = Optional.of(savedConfiguration);
                    // Cameras the user just picked keep their live profiles; cameras carried over
                    // from the previous setup are rebuilt as READY from their saved fields, in the
                    // order the saved configuration returns.
                    Map<String, CameraProfile> chosen = new HashMap<>();
                    for (CameraProfile camera : selected) {
                        chosen.put(camera.id(), camera);
                    }
                    cameras.clear();
                    for (ConfiguredCamera camera : savedConfiguration.cameras()) {
                        cameras.add(chosen.getOrDefault(camera.id(), new CameraProfile(camera.id(),
                                camera.name(), camera.location(), camera.source(),
                                CameraProfile.Status.READY, camera.capabilities(), "Saved camera")));
                    }
                    // Whether or not the recorder accepts the new setup, the monitor is discarded
                    // and rebuilt so that it shows the saved list.
                    coordinator.configureRecorder(savedConfiguration, snapshot -> {
                        recorderUpdated(snapshot);
                        if (monitor != null) {
                            monitor.close();
                        }
                        monitor = null;
                        showMonitor();
                    }, error -> {
                        recorderUpdated(new RecorderSnapshot(1L, Instant.now(),
                                RecorderSnapshot.State.UNAVAILABLE, List.of(),
                                error.getMessage() == null
                                        ? "Recording is unavailable"
                                        : error.getMessage()));
                        if (monitor != null) {
                            monitor.close();
                        }
                        monitor = null;
                        showMonitor();
                    });
                }, error -> {
                    if (active(saving)) {
                        showSaveFailure(selected, networkDrafts);
                    }
                });
    }

    private void leaveHome() {
        // Stop the workspace before handing control back to Home.
        close();
        // Home runs only after `close` has stopped everything; `close` returns early when called
        // again.
        home.run();
    }

    private void removeCamera(CameraProfile camera) {
        CameraConfiguration previous = configuration.orElse(null);
        // Without a saved setup there is nothing to remove.
        if (previous == null) {
            return;
        }
        List<ConfiguredCamera> remaining = previous.cameras().stream()
                .filter(value -> !value.id().equals(camera.id()))
                .toList();
        // The removed id is also taken out of the audio set, so the saved setup never lists audio
        // for a camera it no longer has.
        Set<String> audio = previous.audioCameraIds().stream()
                .filter(id -> !id.equals(camera.id()))
                .collect(Collectors.toUnmodifiableSet());
        CameraConfiguration draft = new CameraConfiguration(previous.revision(),
                remaining, previous.storageDisplayPath(), previous.retentionDays(), audio);
        JPanel saving = state("Removing camera…",
                "Saved recordings will stay available.", null);
        show(saving);
        // The save uses the previous revision, and the follow-up steps then work from the
        // configuration it returns.
        coordinator.saveConfiguration(previous.revision(), draft, saved -> {
            if (!active(saving)) {
                return;
            }
            // A network camera also needs its saved sign-in cleared; if that fails,
            // the previous configuration is restored.
            Runnable finish = () -> {
                // Once the save succeeds and any sign-in is cleared, the monitor is rebuilt on
                // next use; an empty setup sends the user back to the welcome screen.
                configuration = Optional.of(saved);
                cameras.removeIf(value -> value.id().equals(camera.id()));
                if (monitor != null) {
                    monitor.close();
                }
                monitor = null;
                if (saved.cameras().isEmpty()) {
                    showWelcome();
                } else {
                    showSettings();
                }
            };
            if (camera.source() == CameraProfile.Source.NETWORK) {
                coordinator.removeNetwork(camera.id(), finish, error -> {
                    if (!active(saving)) {
                        return;
                    }
                    // The rollback passes the new revision returned by the save, so the earlier
                    // setup is written back over it.
                    coordinator.saveConfiguration(saved.revision(), previous, restored -> {
                        if (active(saving)) {
                            configuration = Optional.of(restored);
                            show(state("Camera was not removed",
                                    mode == CctvServices.Mode.MAC_LOCAL_LIVE
                                            ? "Its saved sign-in could not be cleared, so the camera remains in your setup. Check access to your login keychain, then try again."
                                            : "Its saved sign-in could not be cleared, so the camera remains in your setup. Try again when Windows storage is available.",
                                    () -> removeCamera(camera)));
                        }
                    }, restoreError -> {
                        // If even the rollback fails, the only action offered is reloading through
                        // `open`.
                        if (active(saving)) {
                            show(state("Camera cleanup needs attention",
                                    "Restart AlnoMex. The next startup will safely reconcile this camera with the saved setup.",
                                    this::open));
                        }
                    });
                });
            } else {
                finish.run();
            }
        }, error -> {
            // The first save failed, so nothing was written and retrying simply repeats the whole
            // removal.
            if (active(saving)) {
                show(state("Camera was not removed", "Your saved camera setup is unchanged. Try again.",
                        () -> removeCamera(camera)));
            }
        });
    }

    /**
     * Shown only to users without control in a live mode; its single action leaves the workspace.
     */
    private void showManagerBoundary() {
        JPanel page = CctvUi.page();
        JPanel center = Theme.panel(new GridBagLayout());
        center.setName("cameraManagerBoundary");
        JPanel words = Theme.column();
        Theme.add(words, Theme.label("A manager needs to set up cameras", 20, Theme.INK, true));
        Theme.gap(words, 6);
        Theme.add(words, Theme.label(
                "You can view saved cameras after an authorised manager adds them for this store.",
                12, CctvUi.SLATE, false));
        Theme.gap(words, 14);
        Theme.add(words, CctvUi.actions(
                CctvUi.secondary("Home", "cameraManagerBoundaryHome", this::leaveHome)));
        center.add(words);
        page.add(center);
        show(page);
    }

    /**
     * Built but not shown here, so that `open` can keep the reference it later checks.
     */
    private JPanel opening() {
        JPanel page = CctvUi.page();
        JPanel center = Theme.panel(new GridBagLayout());
        center.setName("cameraOpeningContent");
        JLabel message = Theme.label("Opening security cameras…", 15, CctvUi.SLATE, true);
        message.setName("cameraOpeningStatus");
        center.add(message);
        page.add(center);
        return page;
    }

    /**
     * Pages built through this overload go back to camera discovery.
     */
    private JPanel state(String title, String detail, Runnable retry) {
        return state(title, detail, retry, this::showDiscovery);
    }

    private JPanel state(String title, String detail, Runnable retry, Runnable back) {
        JPanel page = CctvUi.page();
        JPanel center = Theme.panel(new GridBagLayout());
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(title, 20, Theme.INK, true));
        Theme.gap(words, 6);
        Theme.add(words, Theme.label(detail, 12, CctvUi.SLATE, false));
        // With a null `retry` the page shows text only; with one, it offers back and retry buttons
        // under fixed component names.
        if (retry != null) {
            Theme.gap(words, 14);
            Theme.add(words, CctvUi.actions(
                    CctvUi.secondary("Back to cameras", "cameraSaveBack", back),
                    CctvUi.primary("Try again", "retryCameraSave", retry)));
        }
        center.add(words);
        page.add(center);
        return page;
    }

    private void showSaveFailure(List<CameraProfile> selected, Map<String, String> networkDrafts) {
        show(state("Camera setup was not saved",
                "Your previous setup is safe. Check the camera connection and try again.",
                () -> configured(selected, networkDrafts), () -> {
                    networkDrafts.values().forEach(coordinator::discardNetwork);
                    showDiscovery();
                }));
    }

    private void showLoadFailure() {
        JPanel page = CctvUi.page();
        JPanel center = Theme.panel(new GridBagLayout());
        center.setName("cameraLoadFailureContent");
        JPanel message = Theme.column();
        // The wording depends on the mode, and Retry reruns `open`, which shows a fresh opening
        // panel and loads again.
        Theme.add(message, Theme.label(liveLocalDiscovery()
                ? "Camera setup could not open"
                : "Camera preview could not open", 20, Theme.INK, true));
        Theme.gap(message, 6);
        Theme.add(message, Theme.label(
                liveLocalDiscovery()
                        ? "Retry or return Home. Your saved camera setup was not changed."
                        : "Retry the preview or return Home. No camera or setting was changed.",
                12, CctvUi.SLATE, false));
        Theme.gap(message, 14);
        Theme.add(message, CctvUi.actions(
                CctvUi.secondary("Home", "cameraLoadHome", this::leaveHome),
                CctvUi.primary("Retry", "retryCameraWorkspace", this::open)));
        center.add(message);
        page.add(center);
        show(page);
    }

    private void show(JPanel screen) {
        if (closed) {
            return;
        }
        // A setup screen is closed when another panel replaces it, but not when the same panel is
        // shown again.
        if (currentView instanceof CctvSetupScreen setup && currentView != screen) {
            setup.close();
        }
        if (mode == CctvServices.Mode.MAC_LOCAL_LIVE) {
            Theme.ensureCurrent(screen);
        }
        currentView = screen;
        // All children are removed, so the preview banner has to be added again on every screen
        // change outside the live modes.
        removeAll();
        if (!liveLocalDiscovery()) {
            JPanel preview = Theme.panel(new FlowLayout(FlowLayout.CENTER, 8, 5));
            preview.setOpaque(true);
            preview.setBackground(Theme.color(ColorToken.CCTV_PREVIEW_BANNER));
            JLabel text = Theme.label(
                    "SCREEN PREVIEW  ·  Sample cameras only  ·  Nothing is connected or recording",
                    11, Theme.color(ColorToken.CCTV_PREVIEW_BANNER_TEXT), true);
            text.setName("cameraPreviewBanner");
            preview.add(text);
            add(preview, BorderLayout.NORTH);
        }
        add(screen);
        // Swing does not relayout or repaint after children are swapped until these two calls are
        // made.
        revalidate();
        repaint();
    }

    private boolean active(JPanel view) {
        // Identity comparison is used, so a rebuilt screen of the same kind does not revive
        // callbacks started from the old one.
        return !closed && view != null && currentView == view;
    }

    private boolean liveLocalDiscovery() {
        // True for exactly the two local live modes; every other mode behaves as a preview.
        return mode == CctvServices.Mode.WINDOWS_LOCAL_LIVE
                || mode == CctvServices.Mode.MAC_LOCAL_LIVE;
    }

    private void recorderUpdated(RecorderSnapshot value) {
        recorder = value;
        if (monitor != null) {
            monitor.recorderUpdated(value);
        }
        // The settings screen is updated only while it is the current view, because no other
        // reference to it is kept.
        if (currentView instanceof CctvSettingsScreen settings) {
            settings.recorderUpdated(value);
        }
        String path = value.storagePath();
        // Storage is inspected again only in live modes, and only when the recorder reports a
        // non-blank path that differs from the current snapshot; failures become an UNAVAILABLE
        // snapshot with zero sizes.
        if (liveLocalDiscovery() && !path.isBlank() && !storageMatches(path)) {
            coordinator.inspectStorage(path, this::storageUpdated,
                    error -> storageUpdated(new StorageSnapshot(1L, Instant.now(),
                            StorageSnapshot.State.UNAVAILABLE, path, 0L, 0L, 0L,
                            error.getMessage() == null
                                    ? "Storage status is unavailable."
                                    : error.getMessage())));
        }
    }

    private boolean storageMatches(String path) {
        // A missing or blank snapshot never matches, which forces an inspection.
        if (storage == null || storage.displayPath().isBlank()) {
            return false;
        }
        try {
            // Absolute, normalized paths are compared, so "rec/./clips" and "rec/clips" match; if
            // a path cannot be parsed, a case-insensitive text comparison is used instead.
            return Path.of(storage.displayPath())
                    .toAbsolutePath().normalize()
                    .equals(Path.of(path).toAbsolutePath().normalize());
        } catch (Exception ignored) {
            return storage.displayPath().equalsIgnoreCase(path);
        }
    }

    /**
     * The new snapshot is stored first, so screens built later receive it too.
     */
    private void storageUpdated(StorageSnapshot value) {
        storage = value;
        if (monitor != null) {
            monitor.storageUpdated(value);
        }
        if (currentView instanceof CctvSettingsScreen settings) {
            settings.storageUpdated(value);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only the first call does anything; `closed` is set before teardown so that any callback
        // fired during teardown is ignored.
        if (closed) {
            return;
        }
        closed = true;
        if (currentView instanceof CctvSetupScreen setup) {
            setup.close();
        }
        currentView = null;
        if (recorderSubscription != null) {
            recorderSubscription.close();
        }
        if (monitor != null) {
            monitor.close();
        }
        coordinator.close();
    }
}
