/*
 * Guides camera setup through CardLayout pages on one body panel: a welcome page, a discovery list
 * filled from CctvCoordinator.discover, a naming page for the checked cameras and, when live local
 * discovery is off, a storage page. Pages other than welcome are rebuilt through replaceCard, so
 * state that must survive a rebuild is kept in fields: selectionState for checkboxes, cameraNames
 * and cameraLocations for typed text, and networkDrafts and networkPreviews for cameras verified
 * in NetworkCameraDialog. Each scan callback carries a ticket that is checked against
 * scanGeneration, which page changes and close also bump. The flow ends in SetupComplete, and
 * close discards network drafts that were never handed over.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.CctvCoordinator;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.NetworkCameraVerification;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class CctvSetupScreen extends JPanel implements AutoCloseable {
  /**
   * Horizontal padding of the welcome hero card in both normal and compact mode. The compact
   * constants below replace the vertical padding (22) and the bottom gaps under the mark, copy and
   * find button (22, 24, 14) when the Mac welcome viewport is too short.
   */
  private static final int WELCOME_HORIZONTAL_MARGIN = 32;
  private static final int WELCOME_COMPACT_SPACER_HEIGHT = 12;
  private static final int WELCOME_COMPACT_FIND_GAP = 8;
  private static final int WELCOME_COMPACT_VERTICAL_PADDING = 12;

  /**
   * Receives the final camera list and a map from camera id to network draft id. finishLocal
   * passes a copy of the live drafts, while finishPreview passes an empty map.
   */
  @FunctionalInterface
  interface SetupComplete {
    void accept(List<CameraProfile> cameras, Map<String, String> networkDrafts);
  }

  /**
   * Switches the wording to Mac and puts the welcome hero in a scrollable, height-aware container
   * instead of a fixed-size centred card.
   */
  private final boolean macLive;
  private final String storeName;
  /**
   * Cameras shown on the discovery page. renderDiscovery replaces it with an immutable copy on
   * every rebuild, and confirm reads the checked cameras from it.
   */
  private List<CameraProfile> available = List.of();
  private final SetupComplete complete;
  private final Runnable settings;
  private final Runnable home;
  private final CctvCoordinator coordinator;
  private final CameraConfiguration configuration;
  private StorageSnapshot storage;
  /**
   * Every coordinator callback checks this before touching the UI, together with either the scan
   * ticket or whether the owner is showing.
   */
  private final BooleanSupplier active;
  /**
   * Selects the real flow: network sign-in dialogs, empty-state cards and a direct save from the
   * naming page. When false, address entry and the Start recording step only show preview dialogs.
   */
  private final boolean liveLocalDiscovery;
  private final CardLayout cards = new CardLayout();
  private final JPanel body = new JPanel(cards);
  private JScrollPane discoveryScroll;
  /**
   * Checkbox for each camera id on the discovery card currently shown. It is cleared and refilled
   * by deviceRow on each rebuild, so its entries never outlive one card.
   */
  private final Map<String, JCheckBox> choices = new LinkedHashMap<>();
  /**
   * Checked state by camera id that survives rebuilds. It is seeded true for every configured
   * camera, and deviceRow consults it before falling back to the status default.
   */
  private final Map<String, Boolean> selectionState = new LinkedHashMap<>();
  /**
   * Naming-page text fields keyed by camera id. They are kept after the page is left, so names
   * typed earlier reappear and feed withDraftIdentity.
   */
  private final Map<String, JTextField> cameraNames = new LinkedHashMap<>();
  private final Map<String, JTextField> cameraLocations = new LinkedHashMap<>();
  /**
   * Maps camera id to the draft id returned by a verified network sign-in. Each entry ends either
   * in the SetupComplete hand-off or in coordinator.discardNetwork.
   */
  private final Map<String, String> networkDrafts = new LinkedHashMap<>();
  /**
   * Preview frame from verification. CameraPreview draws it on the naming page instead of the
   * placeholder.
   */
  private final Map<String, BufferedImage> networkPreviews = new LinkedHashMap<>();
  private List<CameraProfile> selected = List.of();
  /**
   * Incremented by scan, showWelcome, confirm and close. A discovery callback whose captured
   * ticket differs returns without rendering.
   */
  private int scanGeneration;
  /**
   * True while a scan has not reported a complete snapshot. It disables Refresh, adds the network
   * checking note and hides the empty-state cards.
   */
  private boolean scanBusy;
  private boolean scanFailed;
  /**
   * Set just before a successful finishLocal hand-off, so close leaves the handed drafts alone.
   */
  private boolean handedOff;
  private boolean closed;

  CctvSetupScreen(
      String storeName,
      CameraConfiguration configuration,
      StorageSnapshot storage,
      CctvCoordinator coordinator,
      boolean liveLocalDiscovery,
      SetupComplete complete,
      Runnable settings,
      Runnable home,
      BooleanSupplier active) {
    // Shorter form with macLive set to false.
    this(storeName, configuration, storage, coordinator, liveLocalDiscovery, complete,
            settings, home, active, false);
  }

  CctvSetupScreen(
      String storeName,
      CameraConfiguration configuration,
      StorageSnapshot storage,
      CctvCoordinator coordinator,
      boolean liveLocalDiscovery,
      SetupComplete complete,
      Runnable settings,
      Runnable home,
      BooleanSupplier active,
      boolean macLive) {
    super(new BorderLayout());
    this.macLive = macLive;
    this.storeName = storeName;
    this.configuration = configuration;
    this.storage = storage;
    this.coordinator = coordinator;
    this.liveLocalDiscovery = liveLocalDiscovery;
    this.active = active;
    this.complete = complete;
    this.settings = settings;
    this.home = home;
    // Pre-checks cameras already saved in the configuration. A null configuration leaves every
    // camera on its status default.
    if (configuration != null) {
      for (ConfiguredCamera camera : configuration.cameras()) selectionState.put(camera.id(), true);
    }
    body.setOpaque(false);
    setOpaque(false);
    add(body);
    // Only the welcome card is built here; replaceCard creates the other cards on demand.
    body.add(welcome(), "welcome");
    showWelcome();
  }

  void showWelcome() {
    // Invalidates any scan in flight, so a late snapshot cannot call renderDiscovery and pull the
    // user back to discovery.
    scanGeneration++;
    cards.show(body, "welcome");
  }

  void showDiscovery() {
    // scan renders the discovery card straight away with the previous list, so no separate card
    // switch is needed.
    scan();
  }

  private JPanel welcome() {
    // Hero rows are added in a fixed order: mark 0, title 1, copy 2, find 3, links 4.
    // macWelcomeContent addresses the mark, copy and find button by these indices, so inserting a
    // row shifts them.
    JPanel page = CctvUi.page();
    JButton settingsButton = CctvUi.secondary("Camera settings",
            "welcomeCameraSettings", settings);
    page.add(CctvUi.header(
        "Security",
        "Security cameras",
        storeName,
        CctvUi.actions(
            CctvUi.secondary("Home", "cameraSetupHome", home),
            settingsButton)), BorderLayout.NORTH);
    JPanel center = Theme.panel(new GridBagLayout());
    center.setName("cameraWelcomeContent");
    Theme.Rounded hero = CctvUi.card(new GridBagLayout(), 24);
    hero.setBorder(Theme.pad(22, WELCOME_HORIZONTAL_MARGIN));
    hero.setPreferredSize(new Dimension(680, 350));
    // One constraints object is reused for every row. Each add copies it, and gridy, insets and
    // fill are changed between rows.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1;
    JLabel mark = new JLabel(new CameraMark(68,
            Theme.color(ColorToken.CCTV_CAMERA_MARK),
            Theme.color(ColorToken.CCTV_CAMERA_MARK_BACKGROUND)));
    mark.setHorizontalAlignment(SwingConstants.CENTER);
    c.gridy = 0; c.insets = new Insets(0, 0, 22, 0); hero.add(mark, c);
    JLabel title = Theme.label("Keep an eye on your store", 28, Theme.INK, true);
    title.setHorizontalAlignment(SwingConstants.CENTER);
    c.gridy++; c.insets = new Insets(0, 0, 10, 0); hero.add(title, c);
    JTextArea copy = WorkspaceUi.copy("Connect cameras on this computer or store network. "
        + "We’ll find what is available and guide sign-in when needed. "
        + "Start recording when you are ready; recordings stay on storage you control.", 14, CctvUi.SLATE);
    copy.setRows(3);
    copy.setPreferredSize(new Dimension(520, 72));
    copy.setFocusable(false);
    c.gridy++; c.insets = new Insets(0, 40, 24, 40); hero.add(copy, c);
    JButton find = CctvUi.primary("Find my cameras", "findMyCameras", this::showDiscovery);
    find.setPreferredSize(new Dimension(210, 48));
    // fill NONE keeps the find button at its preferred 210 by 48. It also stays in effect for the
    // links row added below.
    c.gridy++; c.fill = GridBagConstraints.NONE; c.insets = new Insets(0, 0, 14, 0); hero.add(find, c);
    JPanel links = setupLinks(page, "addCameraByAddress");
    c.gridy++; c.insets = new Insets(0, 0, 0, 0); hero.add(links, c);
    // On Mac the hero goes into a scrolling container that copes with short windows. Otherwise it
    // sits centred in a GridBag panel at a fixed 680 by 350.
    if (macLive) {
      page.add(macWelcomeContent(hero, copy));
      return page;
    }
    center.add(hero);
    page.add(center);
    return page;
  }

  private JComponent macWelcomeContent(Theme.Rounded hero, JTextArea copy) {
    // Clearing the fixed preferred sizes lets the hero height follow the wrapped text, and
    // setRows(0) stops the text area from claiming three rows.
    hero.setPreferredSize(null);
    copy.setPreferredSize(null);
    copy.setRows(0);
    WorkspaceUi.WidthPanel content = new WorkspaceUi.WidthPanel() {
      // Whether the reduced gaps and padding are currently applied to the hero. Only measured
      // changes it.
      private boolean compact;

      { setLayout(null); setName("cameraWelcomeContent"); add(hero); }

      // Computes the hero size for the current width. As side effects it re-wraps the copy and
      // switches compact mode.
      private Dimension measured() {
        int max = 680;
        // Width is the panel width capped at 680. Before the first layout, when the width is 0, it
        // uses 680.
        int width = Math.min(max, getWidth() > 0 ? getWidth() : max);
        // Viewport height, or 0 outside a viewport, which keeps compact mode off.
        int available = getParent() instanceof JViewport viewport
            ? viewport.getExtentSize().height : 0;
        GridBagLayout layout = (GridBagLayout) hero.getLayout();
        Insets border = hero.getInsets();
        GridBagConstraints constraints = layout.getConstraints(copy);
        // Copy width is what is left after the hero's side border and the copy's own 40-pixel side
        // insets, never below 1. With 32-pixel side borders, a width of 680 leaves 536.
        int textWidth = Math.max(1, width - border.left - border.right
            - constraints.insets.left - constraints.insets.right);
        // Sizing the text area to that width first makes its UI report the wrapped height for
        // exactly that width.
        copy.setSize(textWidth, Short.MAX_VALUE);
        Dimension text = new Dimension(textWidth, copy.getUI().getPreferredSize(copy).height);
        // Reset only when the value differs, so repeated calls from layout and getPreferredSize do
        // not keep replacing it.
        if (!text.equals(copy.getPreferredSize())) copy.setPreferredSize(text);

        // Component indices of the mark, copy and find button, whose bottom insets are the
        // adjustable gaps.
        int[] rows = {0, 2, 3};
        int[] normalGaps = {22, 24, 14};
        // The normal height is derived from the current preferred height whichever mode is active:
        // the current vertical border is swapped for 44 and each current gap for its normal value.
        // With compact applied (border 12 top and bottom, gaps 12, 12, 8), this adds 20 plus 28.
        // The decision therefore does not depend on the mode it controls, and it cannot flip back
        // and forth.
        int normalHeight = hero.getPreferredSize().height + 44
            - border.top - border.bottom;
        for (int index = 0; index < rows.length; index++) {
          normalHeight -= layout.getConstraints(
              hero.getComponent(rows[index])).insets.bottom;
          normalHeight += normalGaps[index];
        }
        // Compact applies only when a real viewport is shorter than the normal layout, for example
        // a 400-pixel viewport against a 430-pixel normal hero.
        boolean next = available > 0 && available < normalHeight;
        // The border and row constraints are rewritten only when the mode actually changes.
        if (compact != next) {
          compact = next;
          hero.setBorder(Theme.pad(next ? WELCOME_COMPACT_VERTICAL_PADDING : 22,
              WELCOME_HORIZONTAL_MARGIN));
          int[] gaps = next
              ? new int[] {WELCOME_COMPACT_SPACER_HEIGHT,
                  WELCOME_COMPACT_SPACER_HEIGHT, WELCOME_COMPACT_FIND_GAP}
              : normalGaps;
          for (int index = 0; index < rows.length; index++) {
            Component item = hero.getComponent(rows[index]);
            GridBagConstraints row = layout.getConstraints(item);
            row.insets.bottom = gaps[index];
            layout.setConstraints(item, row);
          }
        }
        // Height comes from the hero's preferred size after the re-wrap and any mode change above.
        return new Dimension(width, hero.getPreferredSize().height);
      }

      @Override public Dimension getPreferredSize() { return measured(); }
      // Tracks the viewport height only while the hero fits, which lets doLayout centre it
      // vertically. When the hero is taller, the panel keeps its own height and the scroll pane
      // scrolls.
      @Override public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport viewport
            && measured().height <= viewport.getExtentSize().height;
      }

      @Override public void doLayout() {
        // Centres the hero, clamping at 0 so that a smaller panel pins it to the top left instead
        // of negative coordinates.
        Dimension size = measured();
        hero.setBounds(Math.max(0, (getWidth() - size.width) / 2),
            Math.max(0, (getHeight() - size.height) / 2),
            size.width, size.height);
        // Laying out the hero immediately applies any changed constraints within the same pass.
        hero.doLayout();
      }
    };
    JScrollPane scroll = Theme.scroll(content);
    scroll.setName("cameraWelcomeScroll");
    // Horizontal scrolling is off; the hero width is derived from the panel width instead.
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    return scroll;
  }

  /**
   * Builds a fresh discovery card from available, scanBusy and scanFailed. As side effects,
   * deviceRow refills choices and discoveryScroll is replaced by the new scroll pane.
   */
  private JPanel discovery(String scanText, boolean scanning) {
    JPanel page = CctvUi.page();
    JButton back = CctvUi.secondary("← Back", "cameraDiscoveryBack", this::showWelcome);
    JLabel status = Theme.label(scanText, 12, CctvUi.SLATE, false);
    status.setName("cameraScanStatus");
    JButton refresh = CctvUi.secondary("Refresh cameras", "refreshCameras", this::scan);
    // Refresh is disabled while scanning. Any new scan would supersede the old ticket anyway.
    refresh.setEnabled(!scanning);
    page.add(CctvUi.header("Connect cameras", "Add cameras",
        "Choose cameras from this computer or your store network.",
        CctvUi.actions(status, back, refresh)), BorderLayout.NORTH);
    JPanel list = Theme.column(); list.setBorder(Theme.pad(4, 2));
    addGroup(list, CameraProfile.Source.THIS_COMPUTER);
    Theme.gap(list, 18);
    addGroup(list, CameraProfile.Source.NETWORK);
    Theme.gap(list, 16); discoveryScroll = Theme.scroll(list); discoveryScroll.setName("cameraDiscoveryContent"); page.add(discoveryScroll);

    JPanel footer = CctvUi.card(new BorderLayout(14, 0), 18);
    footer.setBorder(Theme.pad(10, 14));
    JLabel summary = Theme.label("Select the cameras you want to monitor.", 12, CctvUi.SLATE, false);
    summary.setName("cameraSelectionSummary");
    footer.add(summary);
    JComponent setupLinks = setupLinks(page, "footerAddByAddress");
    footer.add(setupLinks, BorderLayout.WEST);
    JButton add = CctvUi.primary("Add selected", "addSelectedCameras", () -> confirm(summary));
    add.setName("addSelectedCameras");
    // Enabled when at least one listed camera could be checked, whether or not any box is
    // currently on. confirm handles the case where nothing is checked.
    add.setEnabled(available.stream().anyMatch(this::selectable));
    footer.add(add, BorderLayout.EAST);
    page.add(footer, BorderLayout.SOUTH);
    return page;
  }

  // ---------- local/network discovery -----------------------------------------------------------

  private void scan() {
    // Claiming a new ticket makes results from every earlier scan stale.
    int ticket = ++scanGeneration;
    // The list from before this scan is shown while waiting, so existing rows do not vanish during
    // a refresh. It is also the fallback on error.
    List<CameraProfile> previous = available;
    scanBusy = true;
    scanFailed = false;
    renderDiscovery(previous, liveLocalDiscovery
        ? "Checking this computer and your store network…"
        : "Scanning this computer and your network…",
        true);
    coordinator.discover(
        snapshot -> {
          // Results are dropped when the screen is inactive or when a newer scan, a page change or
          // close has bumped scanGeneration.
          if (!active.getAsBoolean() || ticket != scanGeneration) return;
          // An incomplete snapshot keeps the busy state, so Refresh stays disabled and the
          // empty-state cards stay hidden until a snapshot reports complete.
          scanBusy = !snapshot.complete();
          scanFailed = false;
          // Saved identities are applied first. retainVerified then keeps cameras verified through
          // sign-in even if this snapshot omits them.
          available = retainVerified(snapshot.cameras().stream().map(this::withSavedIdentity).toList());
          // For one camera in a complete snapshot this gives "1 camera found · just now". For
          // three cameras still scanning with two issues it gives "3 cameras found · checking the
          // store network… · 2 need attention".
          String text = available.size() + " camera"
              + (available.size() == 1 ? "" : "s") + " found · "
              + (snapshot.complete() ? "just now" : "checking the store network…");
          if (!snapshot.issues().isEmpty()) text += " · " + snapshot.issues().size() + " need attention";
          renderDiscovery(available, text, scanBusy);
        },
        error -> {
          if (!active.getAsBoolean() || ticket != scanGeneration) return;
          scanBusy = false;
          scanFailed = true;
          // On failure, the pre-scan list is shown again together with any verified network
          // cameras.
          available = retainVerified(previous);
          renderDiscovery(available, "Camera search needs attention · refresh to try again", false);
        });
  }

  private void renderDiscovery(List<CameraProfile> cameras, String status, boolean scanning) {
    // Checkbox states from the card being replaced are saved first. Clearing choices before this
    // step would lose clicks that were not yet recorded.
    choices.forEach((id, choice) -> selectionState.put(id, choice.isSelected()));
    available = List.copyOf(cameras);
    choices.clear();
    replaceCard("discovery", discovery(status, scanning));
    if (discoveryScroll != null) {
      // Deferred until after pending layout, so the rebuilt list starts at the top.
      SwingUtilities.invokeLater(() -> discoveryScroll.getVerticalScrollBar().setValue(0));
    }
  }

  /**
   * Adds one source section: a heading with a count pill, one deviceRow per matching camera in
   * list order and, in live mode, an empty or failure card when a finished scan found no camera of
   * that source.
   */
  private void addGroup(JPanel list, CameraProfile.Source source) {
    JPanel heading = Theme.panel(new BorderLayout());
    JPanel words = Theme.column();
    Theme.add(words, Theme.label(CctvUi.sourceName(source), 17, Theme.INK, true));
    Theme.gap(words, 3);
    Theme.add(words, Theme.label(source == CameraProfile.Source.THIS_COMPUTER
        ? macLive ? "Built-in and connected Mac cameras"
        : "Built-in and connected Windows cameras"
        : "Compatible cameras found on this private network",
        11, CctvUi.SLATE, false));
    heading.add(words);
    long found = available.stream().filter(c -> c.source() == source).count();
    // Only the network heading gets the checking note, for example "0 found · checking…" while a
    // scan is busy.
    String count = found + " found" + (scanBusy && source == CameraProfile.Source.NETWORK
        ? " · checking…" : "");
    heading.add(CctvUi.pill(count, CctvUi.SOFT_BLUE, Theme.BLUE), BorderLayout.EAST);
    heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
    Theme.add(list, heading);
    Theme.gap(list, 9);
    for (CameraProfile camera : available) {
      if (camera.source() != source) continue;
      Theme.add(list, deviceRow(camera));
      Theme.gap(list, 9);
    }
    // Empty-state cards need live discovery, a finished scan and no camera of this source. During
    // a scan the section shows only its heading.
    if (liveLocalDiscovery && source == CameraProfile.Source.THIS_COMPUTER && !scanBusy
        && available.stream().noneMatch(camera -> camera.source() == source)) {
      Theme.add(list, localCameraState());
      Theme.gap(list, 9);
    }
    if (liveLocalDiscovery && source == CameraProfile.Source.NETWORK && !scanBusy
        && available.stream().noneMatch(camera -> camera.source() == source)) {
      Theme.add(list, networkCameraState());
      Theme.gap(list, 9);
    }
  }

  /**
   * Uses scanFailed to choose the name, title and colour of the failure or empty variant. The Mac
   * hint text is the same in both cases.
   */
  private JComponent localCameraState() {
    Theme.Rounded state = CctvUi.card(new BorderLayout(14, 0), 16);
    state.setName(scanFailed ? "cameraLocalFailureState" : "cameraLocalEmptyState");
    state.setBorder(Theme.pad(14, 16));
    state.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));

    JPanel words = Theme.column();
    Theme.add(words, Theme.label(scanFailed
        ? "Camera search needs attention"
        : macLive ? "No Mac camera found" : "No Windows camera found",
        14, scanFailed ? CctvUi.AMBER : Theme.INK, true));
    Theme.gap(words, 4);
    Theme.add(words, Theme.label(macLive
        ? "Check the camera connection and Camera access in System Settings, then refresh."
        : scanFailed
        ? "Check the USB connection and Windows Camera privacy access, then choose Refresh cameras."
        : "Connect a webcam or check Windows Camera access, then choose Refresh cameras.",
        11, CctvUi.SLATE, false));
    state.add(words);

    state.add(CctvUi.secondary("Refresh cameras",
        scanFailed ? "failureRefreshCameras" : "emptyRefreshCameras", this::scan), BorderLayout.EAST);
    return state;
  }

  /** Inline overall-empty state for a finished network scan. */
  private JComponent networkCameraState() {
    Theme.Rounded state = CctvUi.card(new BorderLayout(14, 0), 16);
    state.setName("cameraNetworkEmptyState");
    state.setBorder(Theme.pad(13, 16));
    state.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));

    JPanel words = Theme.column();
    Theme.add(words, Theme.label("No network camera answered the scan", 14, Theme.INK, true));
    Theme.gap(words, 4);
    Theme.add(words, Theme.label(
        "If the camera is powered on, add its private network address instead.",
        11, CctvUi.SLATE, false));
    state.add(words);

    // Opens NetworkCameraDialog anchored to this card. A successful verification arrives in
    // verifiedNetwork.
    state.add(CctvUi.secondary("Add by address", "emptyAddNetworkCamera",
        () -> addByAddress(state)), BorderLayout.EAST);
    return state;
  }

  /**
   * Builds one clickable card and registers its checkbox in choices under the camera id.
   */
  private JComponent deviceRow(CameraProfile camera) {
    Theme.Rounded row = CctvUi.card(new BorderLayout(14, 0), 17);
    row.setName("cameraDevice-" + camera.id());
    row.setBorder(Theme.pad(13, 15));
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 94));
    JCheckBox select = new JCheckBox(); select.setOpaque(false); select.setName("selectCamera-" + camera.id());
    select.setEnabled(selectable(camera));
    // A disabled box is never checked. Otherwise the remembered state wins, and a camera not seen
    // before starts checked only when it is READY or RECORDING.
    select.setSelected(select.isEnabled() && selectionState.getOrDefault(camera.id(),
        camera.status() == CameraProfile.Status.READY
            || camera.status() == CameraProfile.Status.RECORDING));
    select.setPreferredSize(new Dimension(44, 44));
    select.setToolTipText(select.isEnabled() ? "Include " + camera.name()
        : "Verify this camera before adding it");
    choices.put(camera.id(), select); row.add(select, BorderLayout.WEST);
    JPanel words = Theme.column();
    Theme.add(words, Theme.label(camera.name(), 14, Theme.INK, true)); Theme.gap(words, 5);
    Theme.add(words, Theme.label(CctvUi.capabilities(camera), 11, CctvUi.SLATE, false));
    if (!camera.detail().isBlank()) { Theme.gap(words, 3); Theme.add(words, Theme.label(camera.detail(), 10, CctvUi.statusColor(camera.status()), false)); }
    row.add(words);
    // A saved network camera is labelled "Saved setup" and is always offered Update sign-in, even
    // when its status would otherwise get Retry or Sign in.
    boolean saved = savedNetwork(camera.id());
    // Apart from saved cameras, Retry appears for IN_USE and OFFLINE and Sign in appears for
    // NEEDS_PASSWORD; other statuses get no action button.
    JPanel right = Theme.panel(new BorderLayout(8, 0));
    right.add(CctvUi.pill(saved ? "Saved setup" : CctvUi.statusName(camera.status()),
        saved ? CctvUi.SOFT_BLUE : (camera.status() == CameraProfile.Status.READY ||
            camera.status() == CameraProfile.Status.RECORDING ? CctvUi.SOFT_GREEN : CctvUi.SOFT_AMBER),
        saved ? Theme.BLUE : CctvUi.statusColor(camera.status())), BorderLayout.NORTH);
    if (saved) right.add(CctvUi.secondary("Update sign-in", "signInCamera-" + camera.id(),
        () -> signIn(camera, row)), BorderLayout.SOUTH);
    else if (camera.status() == CameraProfile.Status.IN_USE || camera.status() == CameraProfile.Status.OFFLINE)
      right.add(CctvUi.secondary("Retry", "retryCamera-" + camera.id(), () -> retry(camera, row)), BorderLayout.SOUTH);
    else if (camera.status() == CameraProfile.Status.NEEDS_PASSWORD)
      right.add(CctvUi.secondary("Sign in", "signInCamera-" + camera.id(), () -> signIn(camera, row)), BorderLayout.SOUTH);
    row.add(right, BorderLayout.EAST); row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Clicks anywhere on the card toggle the checkbox, except clicks on the checkbox and buttons
    // themselves.
    installSelection(row, select);
    return row;
  }

  /**
   * Live local cameras are retried by rescanning everything. Other cameras only get an
   * informational preview dialog.
   */
  private void retry(CameraProfile camera, JComponent row) {
    if (liveLocalDiscovery && camera.source() == CameraProfile.Source.THIS_COMPUTER) {
      scan();
      return;
    }
    preview(row, "Check camera",
        "The camera service will retry " + camera.name() + " without changing saved settings.");
  }

  private void signIn(CameraProfile camera, JComponent row) {
    // Passes the camera id and name to the dialog; the outcome arrives in verifiedNetwork.
    new NetworkCameraDialog(row, coordinator, camera.id(), camera.name(), this::verifiedNetwork).setVisible(true);
  }

  private void addByAddress(Component owner) {
    // Unlike signIn, this passes no camera id and a generic name.
    new NetworkCameraDialog(owner, coordinator, null, "network camera", this::verifiedNetwork)
        .setVisible(true);
  }

  private boolean savedNetwork(String id) {
    // True only for a configured camera with this id whose saved source is NETWORK. A null
    // configuration gives false.
    return configuration != null && configuration.cameras().stream().anyMatch(camera ->
        camera.id().equals(id) && camera.source() == CameraProfile.Source.NETWORK);
  }

  private void verifiedNetwork(NetworkCameraVerification verification) {
    // Saved name, location and capabilities override what verification returned, matching how
    // scanned cameras are shown.
    CameraProfile camera = withSavedIdentity(verification.camera());
    // Each camera keeps one draft. A new verification replaces the old draft id and passes the
    // replaced one to discardNetwork; verifying again with the same draft id discards nothing.
    String replaced = networkDrafts.put(camera.id(), verification.draftId());
    if (replaced != null && !replaced.equals(verification.draftId())) coordinator.discardNetwork(replaced);
    if (verification.previewFrame() != null) networkPreviews.put(camera.id(), verification.previewFrame());

    // The live checkbox must be set as well. renderDiscovery copies checkbox states into
    // selectionState first, which would otherwise overwrite the put below with an unchecked value.
    JCheckBox existing = choices.get(camera.id());
    if (existing != null) existing.setSelected(true);
    selectionState.put(camera.id(), true);
    // The verified profile replaces any entry with the same id. The list is re-sorted by source
    // ordinal and then by name, ignoring case, which is the same order retainVerified uses.
    List<CameraProfile> next = new ArrayList<>(available);
    next.removeIf(value -> value.id().equals(camera.id()));
    next.add(camera);
    next.sort(Comparator.comparing((CameraProfile value) -> value.source().ordinal())
        .thenComparing(CameraProfile::name, String.CASE_INSENSITIVE_ORDER));
    renderDiscovery(next, next.size() + " camera"
        + (next.size() == 1 ? "" : "s") + " found · live picture verified", false);
  }

  /**
   * Merges a scan result with cameras from the current list that have a network draft. When both
   * share an id, the drafted profile from the current list wins: a camera scanned as
   * NEEDS_PASSWORD but already verified stays verified. The result is sorted by source ordinal,
   * then by name ignoring case.
   */
  private List<CameraProfile> retainVerified(List<CameraProfile> discovered) {
    Map<String, CameraProfile> next = new LinkedHashMap<>();
    discovered.forEach(camera -> next.put(camera.id(), camera));
    for (CameraProfile camera : available) {
      if (networkDrafts.containsKey(camera.id())) next.put(camera.id(), camera);
    }
    return next.values().stream()
        .sorted(Comparator.comparing((CameraProfile value) -> value.source().ordinal())
            .thenComparing(CameraProfile::name, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  private void confirm(JLabel summary) {
    // Collects the checked cameras in list order and folds in names and locations already typed on
    // an earlier naming page.
    selected = available.stream()
        .filter(c -> choices.get(c.id()) != null && choices.get(c.id()).isSelected())
        .map(this::withDraftIdentity).toList();
    // With nothing checked, the screen stays on discovery and the summary turns into a red prompt.
    if (selected.isEmpty()) { summary.setForeground(CctvUi.RED); summary.setText("Choose at least one camera to continue."); return; }
    // Bumping the generation stops a pending scan from rendering and pulling the user back from
    // the naming page.
    scanGeneration++;
    scanBusy = false;
    replaceCard("confirm", confirmPage());
  }

  // ---------- naming, storage and final preview ------------------------------------------------

  private JPanel confirmPage() {
    // The footer action depends on the mode: live discovery saves directly through finishLocal,
    // otherwise the storage page follows.
    JPanel page = CctvUi.page();
    page.add(CctvUi.header("Connect cameras", "Name your cameras",
        liveLocalDiscovery
            ? "These names and locations will label the live view."
            : "Use names your team will recognise at a glance.",
        CctvUi.actions(CctvUi.secondary("← Back", "confirmCamerasBack", this::returnToDiscovery))),
        BorderLayout.NORTH);
    JPanel rows = Theme.column(); rows.setBorder(Theme.pad(2, 2));
    // Rows are rebuilt on each visit. field() registers fresh text fields, prefilled from the
    // previous ones through draft.
    for (int i = 0; i < selected.size(); i++) { if (i > 0) Theme.gap(rows, 6); Theme.add(rows, confirmRow(selected.get(i))); }
    JScrollPane content = Theme.scroll(rows); content.setName("cameraConfirmationContent"); page.add(content);
    JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    footer.add(CctvUi.primary(liveLocalDiscovery ? "Save & open live view" : "Continue to storage",
        liveLocalDiscovery ? "saveAndOpenLiveView" : "continueToStorage", liveLocalDiscovery
            ? this::finishLocal : this::showStorage));
    page.add(footer, BorderLayout.SOUTH);
    return page;
  }

  private JComponent confirmRow(CameraProfile camera) {
    Theme.Rounded row = CctvUi.card(new BorderLayout(18, 0), 18); row.setBorder(Theme.pad(14, 16));
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
    // Uses the verification frame when one exists; other cameras get the drawn placeholder.
    JPanel preview = new CameraPreview(camera, networkPreviews.get(camera.id())); preview.setPreferredSize(new Dimension(150, 112));
    row.add(preview, BorderLayout.WEST);
    JPanel fields = Theme.panel(new GridLayout(2, 2, 12, 8));
    fields.add(field("Camera name", draft(cameraNames, camera.id(), camera.name()), "cameraName-" + camera.id(), cameraNames));
    fields.add(field("Location", draft(cameraLocations, camera.id(), camera.location()), "cameraLocation-" + camera.id(), cameraLocations));
    fields.add(readonly("Detected", CctvUi.capabilities(camera)));
    fields.add(readonly("Connection", camera.source() == CameraProfile.Source.THIS_COMPUTER
        ? macLive ? "Mac camera · Recommended" : "Windows camera · Recommended"
        : macLive ? "Network camera connection" : "Secure network connection · Recommended"));
    row.add(fields);
    return row;
  }

  private JComponent field(String title, String value, String name, Map<String, JTextField> fields) {
    JPanel field = Theme.column(); Theme.add(field, Theme.label(title, 10, CctvUi.SLATE, true)); Theme.gap(field, 4);
    JTextField input = new JTextField(value); input.setName(name); input.setPreferredSize(new Dimension(180, 44));
    // The map key is everything after the first '-'. Because the prefixes contain no dash, this is
    // the full camera id: "cameraName-usb-2" is keyed "usb-2". A new field replaces any earlier
    // one for the same id.
    fields.put(name.substring(name.indexOf('-') + 1), input); Theme.add(field, input); return field;
  }

  private JComponent readonly(String title, String value) {
    JPanel field = Theme.column(); Theme.add(field, Theme.label(title, 10, CctvUi.SLATE, true));
    Theme.gap(field, 7); Theme.add(field, Theme.label(value, 12, Theme.INK, false)); return field;
  }

  private void returnToDiscovery() {
    // Typed names go into selected before leaving, and showDiscovery then starts a new scan.
    captureDrafts();
    showDiscovery();
  }

  private void captureDrafts() {
    // Reads the current text fields into selected. Later pages and the SetupComplete hand-off use
    // these profiles.
    selected = selected.stream().map(this::withDraftIdentity).toList();
  }

  private CameraProfile withDraftIdentity(CameraProfile camera) {
    // Only the name and location can change: a non-blank trimmed field value replaces them, and
    // anything else keeps the profile's value.
    return new CameraProfile(
        camera.id(),
        text(cameraNames.get(camera.id()), camera.name()),
        text(cameraLocations.get(camera.id()), camera.location()),
        camera.source(),
        camera.status(),
        camera.capabilities(),
        camera.detail());
  }

  /**
   * For a camera with a configured entry, discovery supplies source and status while the
   * configuration supplies name, location and capabilities. Saved network cameras also get a
   * detail line saying the connection is checked later. Unknown ids and a null configuration
   * return the camera unchanged.
   */
  private CameraProfile withSavedIdentity(CameraProfile camera) {
    if (configuration == null) return camera;
    return configuration.cameras().stream()
        .filter(saved -> saved.id().equals(camera.id()))
        .findFirst()
        .map(saved -> new CameraProfile(
            camera.id(),
            saved.name(),
            saved.location(),
            camera.source(),
            camera.status(),
            saved.capabilities(),
            saved.source() == CameraProfile.Source.NETWORK
                ? "Saved setup · Live will check this connection"
                : camera.detail()))
        .orElse(camera);
  }

  /**
   * Value used to prefill a field: the current text of the earlier field for this id, or the
   * fallback when there is no field or its text is blank.
   */
  private String draft(Map<String, JTextField> fields, String id, String fallback) { return text(fields.get(id), fallback); }

  private void showStorage() {
    // Captured before building, so the storage page's "Ready to set up" line shows the typed
    // names.
    captureDrafts();
    replaceCard("storage", storagePage());
  }

  private void finishLocal() {
    captureDrafts();
    Set<String> chosen = selected.stream().map(CameraProfile::id).collect(Collectors.toSet());
    // Drafts for verified cameras that were not kept are discarded and their previews dropped, so
    // only drafts for chosen cameras are handed over.
    networkDrafts.entrySet().removeIf(entry -> {
      if (chosen.contains(entry.getKey())) return false;
      coordinator.discardNetwork(entry.getValue());
      networkPreviews.remove(entry.getKey());
      return true;
    });
    // Set before the callback runs, so any later close, including one reached during the callback,
    // leaves the handed drafts alone.
    handedOff = true;
    // The map is copied, so clearing networkDrafts in close does not empty what the receiver got.
    complete.accept(selected, Map.copyOf(networkDrafts));
  }

  @Override
  public void close() {
    // Repeated calls do nothing.
    if (closed) return;
    closed = true;
    scanGeneration++;
    // Without a hand-off every draft is discarded. finishPreview does not set handedOff, so drafts
    // are discarded on that path too.
    if (!handedOff) networkDrafts.values().forEach(coordinator::discardNetwork);
    networkDrafts.clear();
    networkPreviews.clear();
  }

  /**
   * Removes the earlier card of the same name before adding the new one, so a page rebuilt many
   * times does not pile up. The page name doubles as the CardLayout key.
   */
  private void replaceCard(String name, JPanel page) {
    for (Component component : body.getComponents()) if (name.equals(component.getName())) body.remove(component);
    page.setName(name); body.add(page, name); cards.show(body, name); body.revalidate(); body.repaint();
  }

  /**
   * Back returns to the existing confirm card without rebuilding it, so its text fields keep their
   * contents.
   */
  private JPanel storagePage() {
    JPanel page = CctvUi.page();
    page.add(CctvUi.header("Final step", "Recording storage",
        "Your recordings stay on storage you control.",
        CctvUi.actions(CctvUi.secondary("← Back", "storageBack", () -> cards.show(body, "confirm")))),
        BorderLayout.NORTH);
    JPanel center = Theme.panel(new GridBagLayout());
    center.setName("cameraStorageContent");
    Theme.Rounded card = CctvUi.card(new BorderLayout(0, 12), 22);
    card.setBorder(Theme.pad(16, 20)); card.setPreferredSize(new Dimension(760, 350));
    JPanel path = Theme.panel(new BorderLayout(14, 0));
    JPanel pathWords = Theme.column();
    // Shows the storage snapshot's path first, then the configuration's path, then a prompt to
    // choose a folder.
    Theme.add(pathWords, Theme.label(storageDisplayPath(), 15, Theme.INK, true));
    Theme.gap(pathWords, 5);
    Theme.add(pathWords, Theme.label("Example capacity · the recording service will verify this folder", 11, CctvUi.SLATE, false));
    path.add(pathWords);

    // Check results appear in a dialog. The capacity labels on this page are built once and stay
    // unchanged after a refresh, until the page is rebuilt.
    JPanel pathActions = CctvUi.actions(
        CctvUi.secondary("Check storage again", "checkSetupStorage",
            () -> inspectStorage(page)),
        CctvUi.secondary("Change", "changeRecordingStorage",
            () -> preview(page, "Storage location", "Folder selection will be connected during the recording phase.")));
    path.add(pathActions, BorderLayout.EAST); card.add(path, BorderLayout.NORTH);
    JPanel settings = Theme.panel(new GridLayout(3, 1, 0, 8));
    // Only retention is a choice; capacity and reserve are plain labels.
    settings.add(setting("Keep recordings for", retentionDisplay(), true));
    settings.add(setting("Available storage", storageCapacity(), false));
    settings.add(setting("Free-space protection", storageReserve(), false));
    card.add(settings);
    Theme.Rounded audio = new Theme.Rounded(ColorToken.CCTV_SOFT_WARNING, ColorToken.CCTV_WARNING_EDGE, 14); audio.setLayout(new BorderLayout(12, 0)); audio.setBorder(Theme.pad(12, 14));
    audio.add(Theme.label("Sound recording is off for all cameras", 12, CctvUi.AMBER, true));
    audio.add(CctvUi.secondary("Review audio", "reviewCameraAudio", () -> JOptionPane.showMessageDialog(DialogPlacement.anchor(page), "Audio remains off by default and will be enabled per camera with a clear recording indicator.", "Audio & privacy", JOptionPane.INFORMATION_MESSAGE)), BorderLayout.EAST);
    card.add(audio, BorderLayout.SOUTH);
    center.add(card);
    page.add(center);
    JPanel confirmation = Theme.column();
    // Lists the names captured by showStorage, separated by commas.
    Theme.add(confirmation, Theme.label("Ready to set up: " + selected.stream().map(CameraProfile::name).collect(Collectors.joining(", ")), 12, Theme.INK, true));
    Theme.gap(confirmation, 3);
    Theme.add(confirmation, Theme.label("Recording begins after the camera service connects.", 11, CctvUi.SLATE, false));
    JPanel finishAction = Theme.panel(new BorderLayout(12, 0));
    finishAction.add(confirmation);
    finishAction.add(CctvUi.actions(
        CctvUi.secondary("Advanced recording settings", "advancedRecordingSettings", () -> recordingSettings(page)),
        CctvUi.primary("Start recording", "startCameraMonitoring", () -> finishPreview(page))), BorderLayout.EAST);
    page.add(finishAction, BorderLayout.SOUTH);
    return page;
  }

  /**
   * With choice true, value preselects one of four fixed retention options; otherwise value is
   * shown as a label.
   */
  private JComponent setting(String title, String value, boolean choice) {
    Theme.Rounded row = CctvUi.card(new BorderLayout(16, 0), 14);
    row.setBorder(Theme.pad(11, 14)); row.add(Theme.label(title, 12, CctvUi.SLATE, true));
    JComponent right = choice ? Theme.comboBox(new String[] {"3 days", "7 days", "14 days", "30 days"}) : Theme.label(value, 12, Theme.INK, false);
    if (right instanceof JComboBox<?> combo) { combo.setName("setupRetentionDays"); combo.setSelectedItem(value); combo.setPreferredSize(new Dimension(160, 44)); }
    row.add(right, BorderLayout.EAST); return row;
  }

  private String storageDisplayPath() {
    if (storage != null && !storage.displayPath().isBlank()) return storage.displayPath();
    if (configuration != null && !configuration.storageDisplayPath().isBlank())
      return configuration.storageDisplayPath();
    return "Choose a recording folder";
  }

  private String retentionDisplay() {
    // Falls back to 7 days when there is no configuration.
    return (configuration == null ? 7 : configuration.retentionDays()) + " days";
  }

  private String storageCapacity() {
    // Zero usable bytes is read as an unverified snapshot, not as an empty disk.
    return storage == null || storage.usableBytes() == 0L
        ? "Not verified yet"
        : formatBytes(storage.freeBytes()) + " free of "
        + formatBytes(storage.usableBytes());
  }

  private String storageReserve() {
    return storage == null || storage.reserveBytes() == 0L
        ? "Not set by the recording service"
        : "Keep at least " + formatBytes(storage.reserveBytes()) + " free";
  }

  /**
   * Divides by 2^30 and keeps one decimal below 10: 5,368,709,120 bytes shows "5.0 GB" and
   * 536,870,912,000 shows "500 GB". Zero or negative gives "0 GB". Locale.ROOT keeps the decimal
   * separator a dot.
   */
  private static String formatBytes(long bytes) {
    if (bytes <= 0L) return "0 GB";
    double gib = bytes / 1_073_741_824d;
    return (gib >= 10d ? String.format(Locale.ROOT, "%.0f", gib)
        : String.format(Locale.ROOT, "%.1f", gib)) + " GB";
  }

  private void inspectStorage(Component owner) {
    coordinator.inspectStorage(storageDisplayPath(), snapshot -> {
      // Ignored if the screen is inactive or the requesting page is no longer showing. A success
      // still replaces storage for later builds of the storage page.
      if (!active.getAsBoolean() || !owner.isShowing()) return;
      storage = snapshot;
      preview(owner, "Storage check", snapshot.detail());
    }, error -> {
      if (active.getAsBoolean() && owner.isShowing()) {
        preview(owner, "Storage check", "Storage status is unavailable in this preview. Try again.");
      }
    });
  }

  /**
   * A null field or blank trimmed text yields the fallback.
   */
  private String text(JTextField field, String fallback) { String value = field == null ? "" : field.getText().trim(); return value.isBlank() ? fallback : value; }
  private boolean selectable(CameraProfile camera) {
    // Local cameras can always be chosen. Network cameras need a saved setup or a READY or
    // RECORDING status.
    return camera.source() == CameraProfile.Source.THIS_COMPUTER
        || savedNetwork(camera.id())
        || camera.status() == CameraProfile.Status.READY
        || camera.status() == CameraProfile.Status.RECORDING;
  }
  private void installSelection(Container root, JCheckBox select) {
    MouseAdapter toggle = new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) {
      // Only left clicks toggle the box, and only when it is enabled, so rows of unverified
      // cameras ignore clicks.
      if (!select.isEnabled() || !SwingUtilities.isLeftMouseButton(event)) return;
      select.setSelected(!select.isSelected()); } };
    installSelection(root, select, toggle);
  }

  /**
   * Walks the component tree and attaches one shared listener to every container and leaf, except
   * the checkbox and any button, whose own clicks must not also toggle the row.
   */
  private void installSelection(Container root, JCheckBox select, MouseAdapter toggle) {
    root.addMouseListener(toggle);
    for (Component child : root.getComponents()) {
      if (child == select || child instanceof AbstractButton) continue;
      if (child instanceof Container nested) installSelection(nested, select, toggle);
      else child.addMouseListener(toggle);
    }
  }

  private void finishPreview(Component owner) {
    int result = JOptionPane.showConfirmDialog(DialogPlacement.anchor(owner),
        "Screen preview only — no camera will start recording.\n\n"
        + "Continue to the sample monitor with these names and locations?",
        "Start recording · preview", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
    // OK hands over the selected profiles with no drafts and leaves handedOff false.
    if (result == JOptionPane.OK_OPTION) complete.accept(selected, Map.of());
  }

  private void preview(Component owner, String title, String text) {
    // Every preview message is prefixed with a notice that nothing was changed.
    JOptionPane.showMessageDialog(DialogPlacement.anchor(owner),
        "Screen preview only — no camera, storage, or setting was changed.\n\n" + text,
        title, JOptionPane.INFORMATION_MESSAGE);
  }

  private void recordingSettings(Component owner) {
    // Shows recording mode, quality and free-space protection in a plain dialog. Nothing is read
    // back from the combo boxes.
    JPanel values = new JPanel(new GridLayout(3, 2, 10, 8));
    values.add(Theme.label("Recording mode", 11, CctvUi.SLATE, true));
    values.add(Theme.comboBox(new String[] {"Continuous (recommended)", "Motion activity"}));
    values.add(Theme.label("Quality", 11, CctvUi.SLATE, true));
    values.add(Theme.comboBox(new String[] {"Balanced (recommended)", "Sharper detail", "Use less space"}));
    values.add(Theme.label("Free-space protection", 11, CctvUi.SLATE, true));
    values.add(Theme.label("On", 11, Theme.GREEN, true));
    JOptionPane.showMessageDialog(DialogPlacement.anchor(owner), values, "Advanced recording settings · preview", JOptionPane.PLAIN_MESSAGE);
  }
  /**
   * Address form used when live discovery is off. On OK it only shows a notice, and the entered
   * values are not read.
   */
  private void advancedMessage(Component owner) {
    JPanel form = Theme.column();
    Theme.add(form, Theme.label("Add a camera by address", 17, Theme.INK, true));
    Theme.gap(form, 5);
    Theme.add(form, Theme.label(
        "Use this when automatic discovery cannot find a network camera.",
        11, CctvUi.SLATE, false));
    Theme.gap(form, 14);

    JComboBox<String> type = Theme.comboBox(new String[] {
        "ONVIF camera (recommended)", "RTSP video stream"
    });
    type.setName("manualCameraType");
    Theme.add(form, formField("Connection type", type));
    Theme.gap(form, 9);

    JTextField address = new JTextField();
    address.setName("manualCameraAddress");
    address.setToolTipText("Example: 192.168.1.40");
    Theme.add(form, formField("Camera address", address));
    Theme.gap(form, 9);

    JTextField username = new JTextField();
    username.setName("manualCameraUsername");
    Theme.add(form, formField("Username", username));
    Theme.gap(form, 9);

    JPasswordField password = new JPasswordField();
    password.setName("manualCameraPassword");
    Theme.add(form, formField("Password", password));
    Theme.gap(form, 10);

    Theme.Rounded note = new Theme.Rounded(ColorToken.CCTV_SOFT_BLUE, ColorToken.CCTV_INFO_EDGE, 14);
    note.setLayout(new BorderLayout());
    note.setBorder(Theme.pad(10, 12));
    note.add(Theme.label("AlnoMex will test the connection before saving it.",
        11, Theme.BLUE, true));
    Theme.add(form, note);

    int result = JOptionPane.showConfirmDialog(DialogPlacement.anchor(owner), form,
        "Advanced camera connection", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result == JOptionPane.OK_OPTION) {
      JOptionPane.showMessageDialog(DialogPlacement.anchor(owner),
          "Connection testing will be enabled when the camera service is connected. Nothing was saved.",
          "Camera connection preview", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private JPanel setupLinks(Component owner, String addressName) {
    // Without live discovery the address link opens advancedMessage; with it, the link opens
    // NetworkCameraDialog through addByAddress.
    if (!liveLocalDiscovery) {
      return CctvUi.actions(
          CctvUi.secondary("Add by address", addressName, () -> advancedMessage(owner)),
          CctvUi.secondary("What cameras work?", "cameraCompatibility",
              () -> compatibilityMessage(owner)));
    }
    JButton network = CctvUi.secondary("Add by address", addressName,
        () -> addByAddress(owner));
    network.setToolTipText("Use a private network address when automatic search cannot find the camera.");
    return CctvUi.actions(
        network,
        CctvUi.secondary("What cameras work?", "cameraCompatibility",
            () -> compatibilityMessage(owner)));
  }

  private JComponent formField(String title, JComponent input) {
    JPanel field = Theme.column();
    Theme.add(field, Theme.label(title, 10, CctvUi.SLATE, true));
    Theme.gap(field, 4);
    // Every form input is forced to 430 by 40, so the dialog columns line up.
    input.setPreferredSize(new Dimension(430, 40));
    Theme.add(field, input);
    return field;
  }

  private void compatibilityMessage(Component owner) {
    JOptionPane.showMessageDialog(DialogPlacement.anchor(owner),
        "Built-in cameras, USB webcams and compatible ONVIF cameras on this store network can be used together.\n\nChoose Add by address when automatic search cannot find a network camera. Ask the installer to enable ONVIF if connection testing cannot verify it.",
        "Compatible cameras", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Draws either a verified frame or a placeholder, clipped to rounded corners, with a caption bar
   * on top.
   */
  static final class CameraPreview extends JPanel {
    final CameraProfile camera;
    final BufferedImage frame;
    CameraPreview(CameraProfile camera) {
      this(camera, null);
    }

    CameraPreview(CameraProfile camera, BufferedImage frame) { this.camera = camera; this.frame = frame; setOpaque(false); }
    @Override protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
      g.setClip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 16, 16));
      if (frame != null) {
        // Cover scaling: the larger ratio fills the panel and crops the overflow evenly. A 1280 by
        // 720 frame in a 150 by 112 panel scales by about 0.156 to roughly 200 by 112, drawn 25
        // pixels left of the edge.
        double scale = Math.max(
            getWidth() / (double) frame.getWidth(),
            getHeight() / (double) frame.getHeight());
        int width = (int) Math.ceil(frame.getWidth() * scale);
        int height = (int) Math.ceil(frame.getHeight() * scale);
        g.drawImage(frame, (getWidth() - width) / 2,
            (getHeight() - height) / 2, width, height, null);
      } else {
        g.setColor(CctvUi.VIDEO); g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Theme.fixed(FixedColorToken.VIDEO_DETAIL));
        g.fillOval(getWidth() / 2 - 28, getHeight() / 2 - 20, 56, 40);
        g.setColor(Theme.fixed(FixedColorToken.VIDEO_LENS));
        g.fillOval(getWidth() / 2 - 6, getHeight() / 2 - 6, 12, 12);
      }
      g.setClip(null);
      g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_BAR));
      g.fillRoundRect(5, getHeight() - 25, getWidth() - 10, 20, 10, 10);
      g.setFont(Theme.font(10, true)); g.setColor(Theme.fixed(FixedColorToken.VIDEO_OVERLAY_TEXT));
      // The caption says whether a real frame was supplied; otherwise it names the camera source.
      g.drawString(frame != null ? "LIVE PICTURE VERIFIED"
          : camera.source() == CameraProfile.Source.THIS_COMPUTER
          ? "LOCAL CAMERA" : "NETWORK CAMERA", 10, getHeight() - 11);
      g.dispose();
    }
  }

  /**
   * Camera glyph for the welcome card. The rounded background follows size, but the body, lens and
   * dot use fixed coordinates that fit inside the 68-pixel size used there.
   */
  private static final class CameraMark implements Icon {
    final int size;
    final Color body;
    final Color background;

    CameraMark(int size, Color body, Color background) {
      this.size = size;
      this.body = body;
      this.background = background;
    }

    @Override public int getIconWidth() { return size; }

    @Override public int getIconHeight() { return size; }

    @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
      Graphics2D g = (Graphics2D) graphics.create();
      Theme.quality(g); g.translate(x, y); g.setColor(background); g.fillRoundRect(0, 0, size, size, 22, 22);
      g.setColor(body); g.fillRoundRect(13, 20, 34, 28, 9, 9);
      Polygon lens = new Polygon(new int[] {47, 60, 60, 47}, new int[] {26, 20, 48, 42}, 4); g.fill(lens);
      // Background-coloured dot drawn over the body.
      g.setColor(background); g.fillOval(26, 29, 9, 9);
      g.dispose();
    }
  }
}
