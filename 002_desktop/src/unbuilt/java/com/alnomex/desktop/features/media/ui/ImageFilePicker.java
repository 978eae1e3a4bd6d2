/*
 * Shows a modal dialog that lets the user browse folders, page through their image and folder
 * entries, pick up to a set number of images, and return them as files. Folder listing runs on one
 * background thread, thumbnails on two and the large preview on one. Each result comes back to the
 * Swing event thread through invokeLater, and it is dropped if the dialog has closed or a newer
 * request has bumped a generation counter. Visited folders are kept on a back stack, and search
 * typing is debounced into a reload of the current folder. Chosen paths are kept in click order
 * and become the result only on confirm.
 */
package com.alnomex.desktop.features.media.ui;

import com.alnomex.desktop.features.media.application.ImageFolderBrowser;
import com.alnomex.desktop.features.media.application.ImagePreparation;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ImageFilePicker extends JDialog {
  /**
   * Items shown per page: page n shows indexes n*48 up to (n+1)*48 exclusive, so 100 items make
   * three pages, the last holding 4.
   */
  private static final int PAGE_SIZE = 48;

  private final ImageFolderBrowser browser = new ImageFolderBrowser();
  /**
   * A single thread, so the initial listing and the places lookup run in the order they were
   * submitted.
   */
  private final ExecutorService folders = executor("image-folders", 1);
  private final ExecutorService thumbnails = executor("image-thumbnails", 2);
  private final ExecutorService previews = executor("image-preview", 1);
  /**
   * The most images that can be chosen, kept between 1 and 12 by the constructor.
   */
  private final int limit;
  /**
   * Insertion-ordered, so the returned files follow the order in which images were clicked.
   */
  private final LinkedHashSet<Path> chosen = new LinkedHashSet<>();
  /**
   * Paths already queued elsewhere; these can be seen but not chosen.
   */
  private final Set<Path> excluded;
  /**
   * Used as a stack: a remembered navigation pushes, Back peeks, and the entry is popped only once
   * the Back load succeeds.
   */
  private final Deque<Path> history = new ArrayDeque<>();
  /**
   * Thumbnails for the current page only, keyed by path; cleared on every page display and written
   * only on the event thread.
   */
  private final Map<Path, Icon> icons = new HashMap<>();
  private final DefaultListModel<ImageFolderBrowser.Item> model = new DefaultListModel<>();
  private final JList<ImageFolderBrowser.Item> files = new JList<>(model);
  private final JComboBox<ImageFolderBrowser.Place> places = Theme.comboBox();
  /**
   * Set while the places combo is refilled, because removing and adding items fires its action
   * listener, which would otherwise load each place.
   */
  private boolean loadingPlaces;
  private final JTextField address = new JTextField();
  private final JTextField search = new JTextField();
  private final JLabel status = Theme.label("Opening folder…", 12, Theme.MUTED, false);
  private final JLabel selection = Theme.label("No images selected", 12, Theme.INK, true);
  private final JLabel preview = new JLabel("Select an image to preview", SwingConstants.CENTER);
  private final JTextArea detail = RecordUi.copy("JPG, PNG, WebP and GIF", 12, Theme.MUTED);
  private final JButton back;
  private final JButton up;
  private final JButton previous;
  private final JButton next;
  private final JButton confirm;
  private final Timer searchTimer;
  /**
   * Last listing that succeeded; null until the first load succeeds, and left unchanged when a
   * load fails.
   */
  private ImageFolderBrowser.Folder folder;
  private Path directory;
  // Bumped on every new request so that results of older background tasks are discarded.
  private volatile int generation;
  /**
   * Separate counter for the large preview; load and displayPage also bump it so a preview still
   * in flight is ignored after navigation.
   */
  private int previewGeneration;
  private int page;
  /**
   * Volatile because thumbnail tasks read it on worker threads.
   */
  private volatile boolean closed;
  /**
   * Stays empty unless Add images is pressed, so Cancel, Escape or closing the window return an
   * empty list.
   */
  private List<File> result = List.of();
  /**
   * Kept so that a newer request can cancel the one still running.
   */
  private Future<?> folderTask;
  private Future<?> previewTask;

  /**
   * Returns at once for zero or negative counts instead of letting the constructor throw;
   * setVisible blocks until the modal dialog is disposed, so result is read afterwards.
   */
  public static List<File> choose(Component owner, int remaining, Set<Path> queued) {
    if (remaining <= 0) return List.of();
    var dialog = new ImageFilePicker(owner, remaining, queued, Path.of(System.getProperty("user.home")));
    RecordUi.fit(dialog, owner, 1040, 680);
    CameraCaptureDialog.fitLocation(dialog, owner);
    dialog.setVisible(true);
    return dialog.result;
  }

  /**
   * Builds the layout, then starts the first folder load and the background lookup of places;
   * throws IllegalArgumentException unless remaining is 1 to 12.
   */
  public ImageFilePicker(Component owner, int remaining, Set<Path> queued, Path initial) {
    super(SwingUtilities.getWindowAncestor(owner), "Choose images", Dialog.ModalityType.APPLICATION_MODAL);
    if (remaining < 1 || remaining > 12) throw new IllegalArgumentException("Choose between one and twelve images.");
    this.limit = remaining;
    this.excluded = Set.copyOf(queued);
    setName("imageFilePicker");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    var root = Theme.panel(new BorderLayout(16, 14));
    root.setBorder(Theme.pad(20, 22));
    setContentPane(root);

    var heading = Theme.column();
    Theme.add(heading, Theme.label("Choose images", 25, Theme.INK, true));
    Theme.gap(heading, 5);
    Theme.add(heading, Theme.label("Open a folder. Select your photos. Add them when you're ready.", 12, Theme.MUTED, false));
    var top = Theme.panel(new BorderLayout(0, 12));
    top.add(heading, BorderLayout.NORTH);
    var location = Theme.panel(new BorderLayout(8, 0));
    var navigation = Theme.panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    // Back reloads the top of the history without remembering the current folder; goBack makes the
    // load pop that entry only on success, so a failed load keeps the history.
    back = WorkspaceUi.action("←", "imageFolderBack", false, () -> { if (!history.isEmpty()) load(history.peek(), false, true); });
    back.setToolTipText("Previous folder");
    back.getAccessibleContext().setAccessibleName("Previous folder");
    // Up remembers the current folder so Back can return to it; nothing happens at a root, where
    // getParent is null.
    up = WorkspaceUi.action("↑", "imageFolderUp", false, () -> { if (directory != null && directory.getParent() != null) load(directory.getParent(), true, false); });
    up.setToolTipText("Parent folder");
    up.getAccessibleContext().setAccessibleName("Parent folder");
    navigation.add(back);
    navigation.add(up);
    location.add(navigation, BorderLayout.WEST);
    address.setName("imageFolderPath");
    address.setFont(Theme.font(13, false));
    address.setToolTipText("Folder path — press Enter to open");
    // Enter opens the trimmed path; bad path syntax is caught here, while a path that cannot be
    // listed reaches the failure branch in load.
    address.addActionListener(event -> {
      try {
        load(Path.of(address.getText().trim()), true, false);
      } catch (InvalidPathException error) {
        status.setText("Enter a valid folder path.");
      }
    });
    location.add(address);
    // Reloading the same directory keeps the current search text, because load keeps the query
    // only for the same folder.
    location.add(WorkspaceUi.action("Reload", "imageFolderReload", false, () -> { if (directory != null) load(directory, false, false); }), BorderLayout.EAST);
    top.add(location);
    root.add(top, BorderLayout.NORTH);

    var centre = Theme.panel(new BorderLayout(12, 8));
    var tools = Theme.panel(new BorderLayout(10, 0));
    places.setName("imageFolderPlaces");
    // A single Home entry until the background lookup replaces the list.
    places.addItem(new ImageFolderBrowser.Place("Home folder", Path.of(System.getProperty("user.home"))));
    places.setPreferredSize(new Dimension(160, 38));
    places.addActionListener(event -> {
      var place = (ImageFolderBrowser.Place) places.getSelectedItem();
      if (!loadingPlaces && place != null) load(place.path(), true, false);
    });
    tools.add(places, BorderLayout.WEST);
    search.setName("imageFolderSearch");
    search.putClientProperty("JTextField.placeholderText", "Find in this folder");
    tools.add(search);
    centre.add(tools, BorderLayout.NORTH);
    // Debounce: each edit restarts this one-shot timer, so the reload runs 300 ms after the last
    // keystroke.
    searchTimer = new Timer(300, event -> {
      if (directory != null) load(directory, false, false);
    });
    searchTimer.setRepeats(false);
    search.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent event) { searchTimer.restart(); }
      public void removeUpdate(DocumentEvent event) { searchTimer.restart(); }
      public void changedUpdate(DocumentEvent event) { searchTimer.restart(); }
    });
    files.setName("imageFileGrid");
    files.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    // With HORIZONTAL_WRAP, a row count of -1 lets the tiles wrap to the viewport width.
    files.setVisibleRowCount(-1);
    files.setFixedCellWidth(150);
    files.setFixedCellHeight(142);
    // The list selection only drives the preview; chosen images are tracked in a separate set.
    files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    files.setBackground(Theme.color(ColorToken.CARD));
    files.setCellRenderer(new Tile());
    files.addListSelectionListener(event -> {
      if (!event.getValueIsAdjusting()) showPreview(files.getSelectedValue());
    });
    files.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent event) {
        var index = files.locationToIndex(event.getPoint());
        // locationToIndex returns the nearest cell even for clicks in empty space, so the bounds
        // check ignores clicks outside any tile.
        if (index < 0 || !files.getCellBounds(index, index).contains(event.getPoint())) return;
        var item = model.get(index);
        // Folders open on double-click and images toggle on single click; a double click on an
        // image delivers click counts 1 then 2, so it toggles only once.
        if (item.directory()) {
          if (event.getClickCount() == 2) load(item.path(), true, false);
        } else if (event.getClickCount() == 1) {
          toggle(item);
        }
      }
    });
    bind("SPACE", "selectImage", () -> toggle(files.getSelectedValue()));
    // Bound on the focused list, so while the list has focus Enter opens or toggles the item
    // instead of pressing the default button.
    bind("ENTER", "openFolder", () -> {
      var item = files.getSelectedValue();
      if (item != null && item.directory()) load(item.path(), true, false);
      else toggle(item);
    });
    var scroll = new JScrollPane(files);
    TouchScrollSupport.install(scroll);
    scroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
    centre.add(scroll);
    var pager = Theme.panel(new BorderLayout(8, 0));
    pager.add(status);
    var paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    // Paging only redisplays the cached listing; displayPage enables these buttons only while
    // another page exists in that direction.
    previous = WorkspaceUi.action("‹", "imagePagePrevious", false, () -> { page--; displayPage(); });
    next = WorkspaceUi.action("›", "imagePageNext", false, () -> { page++; displayPage(); });
    paging.add(previous);
    paging.add(next);
    pager.add(paging, BorderLayout.EAST);
    centre.add(pager, BorderLayout.SOUTH);
    previous.setToolTipText("Previous page");
    previous.getAccessibleContext().setAccessibleName("Previous page");
    next.setToolTipText("Next page");
    next.getAccessibleContext().setAccessibleName("Next page");

    var aside = RecordUi.card(12);
    aside.setPreferredSize(new Dimension(210, 300));
    preview.setName("imageLargePreview");
    preview.setFont(Theme.font(11, false));
    aside.add(preview);
    aside.add(detail, BorderLayout.SOUTH);
    var middle = Theme.panel(new BorderLayout(12, 0));
    middle.add(centre);
    middle.add(aside, BorderLayout.EAST);
    root.add(middle);

    var footer = Theme.panel(new BorderLayout(8, 0));
    footer.add(selection);
    var actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.add(WorkspaceUi.action("Clear", "clearImageSelection", false, () -> { chosen.clear(); refreshSelection(); }));
    actions.add(WorkspaceUi.action("Cancel", "imagePickerCancel", false, this::dispose));
    confirm = WorkspaceUi.action("Add images", "imagePickerConfirm", true, () -> {
      // Built only here, in the chosen set's click order.
      result = chosen.stream().map(Path::toFile).toList();
      dispose();
    });
    // Appends to the style already set on the button rather than replacing it.
    confirm.putClientProperty("FlatLaf.style", confirm.getClientProperty("FlatLaf.style")
        + "; focusedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY));
    actions.add(confirm);
    footer.add(actions, BorderLayout.EAST);
    root.add(footer, BorderLayout.SOUTH);
    WorkspaceUi.shortcut(root, "ESCAPE", "cancelImagePicker", this::dispose);
    getRootPane().setDefaultButton(confirm);
    refreshSelection();
    // Queued before the places task on the same single thread, so the home listing runs first.
    load(initial, false, false);
    folders.submit(() -> {
      var found = browser.places();
      SwingUtilities.invokeLater(() -> {
        if (closed) return;
        // The flag is cleared again right after refilling, so later user choices load their
        // folder.
        loadingPlaces = true;
        places.removeAllItems();
        found.forEach(places::addItem);
        loadingPlaces = false;
      });
    });
  }

  /**
   * Runs the action for the key only while the list itself has focus.
   */
  private void bind(String key, String name, Runnable action) {
    files.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), name);
    files.getActionMap().put(name, new AbstractAction() {
      @Override public void actionPerformed(ActionEvent event) { action.run(); }
    });
  }

  /**
   * Daemon threads, so a task left running cannot keep the JVM alive; every thread in a pool gets
   * the same name.
   */
  private static ExecutorService executor(String name, int threads) {
    return Executors.newFixedThreadPool(threads, runnable -> {
      var thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Lists target in the background, with the controls disabled until it finishes. remember pushes
   * the current folder onto the history, and goBack pops the entry Back used. Both happen only
   * after a successful listing.
   */
  private void load(Path target, boolean remember, boolean goBack) {
    if (closed) return;
    // Makes every earlier listing and thumbnail callback stale.
    var request = ++generation;
    previewGeneration++;
    // Interrupts the previous listing; even if it still finishes, the generation check discards
    // its result.
    if (folderTask != null) folderTask.cancel(true);
    var sameFolder = directory != null && directory.equals(target);
    // Going to another folder clears the search; reloading the same one keeps it.
    var query = sameFolder ? search.getText() : "";
    status.setText("Opening folder…");
    files.setEnabled(false);
    back.setEnabled(false);
    up.setEnabled(false);
    previous.setEnabled(false);
    next.setEnabled(false);
    folderTask = folders.submit(() -> {
      try {
        var loaded = browser.list(target, query);
        SwingUtilities.invokeLater(() -> {
          if (closed || request != generation) return;
          // Pushes only when the loaded path differs, so reopening the current folder through the
          // address bar adds no duplicate.
          if (remember && directory != null && !directory.equals(loaded.path())) history.push(directory);
          if (goBack && !history.isEmpty()) history.pop();
          directory = loaded.path();
          folder = loaded;
          address.setText(directory.toString());
          // Setting the text fires the document listener, which restarts the search timer;
          // stopping it here prevents a second, redundant reload. A reload of the same folder keeps
          // whatever the user has typed since, and its pending timer reloads with that text.
          if (!sameFolder && !search.getText().equals(query)) {
            search.setText(query);
            searchTimer.stop();
          }
          page = 0;
          displayPage();
        });
      } catch (Exception error) {
        SwingUtilities.invokeLater(() -> {
          if (closed || request != generation) return;
          files.setEnabled(true);
          back.setEnabled(!history.isEmpty());
          up.setEnabled(directory != null && directory.getParent() != null);
          previous.setEnabled(folder != null && page > 0);
          next.setEnabled(folder != null && (page + 1) * PAGE_SIZE < folder.items().size());
          status.setText("Couldn't open folder. Check the path or choose another.");
          status.setToolTipText(error.getMessage());
        });
      }
    });
  }

  /**
   * Fills the list with the current page and queues a thumbnail for each image on it; the new
   * generation makes tasks from the previous page skip themselves.
   */
  private void displayPage() {
    if (folder == null || closed) return;
    var request = ++generation;
    previewGeneration++;
    icons.clear();
    model.clear();
    files.setEnabled(true);
    var start = page * PAGE_SIZE;
    // Example: page 2 of 100 items gives start 96 and end 100.
    var end = Math.min(folder.items().size(), start + PAGE_SIZE);
    for (var item : folder.items().subList(start, end)) model.addElement(item);
    back.setEnabled(!history.isEmpty());
    // directory is set together with folder, so it is non-null here.
    up.setEnabled(directory.getParent() != null);
    previous.setEnabled(page > 0);
    next.setEnabled(end < folder.items().size());
    // Rounds the page count up, so 100 items give (100+47)/48 = 3 and show "3 / 3".
    status.setText(folder.items().isEmpty() ? "No matching images or folders"
        : (page + 1) + " / " + Math.max(1, (folder.items().size() + PAGE_SIZE - 1) / PAGE_SIZE)
            + (folder.truncated() ? " · Narrow your search to see more" : " · Double-click folders"));
    for (var item : folder.items().subList(start, end)) {
      if (item.directory()) continue;
      thumbnails.submit(() -> {
        // Checked before decoding, so queued tasks from an abandoned page do no work.
        if (closed || request != generation) return;
        Icon icon;
        try {
          icon = scaled(ImagePreparation.preview(item.path()), 126, 88);
        } catch (Exception error) {
          // An unreadable image still gets a placeholder, so its tile stops waiting.
          icon = new Theme.Glyph("box", 32, Theme.MUTED);
        }
        var loaded = icon;
        SwingUtilities.invokeLater(() -> {
          if (!closed && request == generation) {
            icons.put(item.path(), loaded);
            files.repaint();
          }
        });
      });
    }
  }

  /**
   * Ignores null and folders and refuses queued images. It tries removal first, so deselecting
   * works even when the limit is reached.
   */
  private void toggle(ImageFolderBrowser.Item item) {
    if (item == null || item.directory()) return;
    if (excluded.contains(item.path())) {
      status.setText("This image is already in your upload queue.");
      return;
    }
    if (!chosen.remove(item.path())) {
      if (chosen.size() >= limit) {
        // Example: with a limit of 1 this reads "You can add 1 more image".
        status.setText("You can add " + limit + " more image" + (limit == 1 ? "" : "s") + ". Deselect one first.");
        return;
      }
      chosen.add(item.path());
    }
    refreshSelection();
  }

  /**
   * Repaints the list so the tick marks follow the chosen set.
   */
  private void refreshSelection() {
    selection.setText(chosen.size() + " of " + limit + " selected");
    confirm.setEnabled(!chosen.isEmpty());
    confirm.setText(chosen.isEmpty() ? "Add images" : "Add " + chosen.size() + " image" + (chosen.size() == 1 ? "" : "s"));
    files.repaint();
  }

  /**
   * Shows the selected item's name at once, then loads the large preview in the background;
   * cancelling the previous task and bumping the counter keep an older preview from replacing a
   * newer one.
   */
  private void showPreview(ImageFolderBrowser.Item item) {
    var request = ++previewGeneration;
    if (previewTask != null) previewTask.cancel(true);
    preview.setIcon(null);
    preview.setText(item == null ? "Select an image to preview" : item.directory() ? "Double-click to open" : "Loading preview…");
    detail.setText(item == null ? "" : item.name());
    if (item == null || item.directory() || closed) return;
    previewTask = previews.submit(() -> {
      try {
        var source = ImagePreparation.preview(item.path());
        var large = scaled(source, 180, 280);
        // A failure here, like a decoding failure, lands in the error branch with its message.
        var size = Files.size(item.path());
        SwingUtilities.invokeLater(() -> {
          if (closed || request != previewGeneration) return;
          preview.setText("");
          preview.setIcon(large);
          detail.setText(item.name() + "\n" + ImageUploadScreen.size(size));
        });
      } catch (Exception error) {
        SwingUtilities.invokeLater(() -> {
          if (closed || request != previewGeneration) return;
          preview.setText("Preview unavailable");
          // Falls back to a generic hint when the exception has no message.
          detail.setText(item.name() + "\n" + (error.getMessage() == null ? "Choose a readable image." : error.getMessage()));
        });
      }
    });
  }

  /**
   * Fits the image inside the box, keeping its aspect ratio and never enlarging. For example,
   * 1000x500 into 126x88 uses min(0.126, 0.176) = 0.126 and gives 126x63; each side is at least 1
   * pixel.
   */
  private static Icon scaled(BufferedImage image, int width, int height) {
    if (image == null) return new Theme.Glyph("box", 32, Theme.MUTED);
    var scale = Math.min(1d, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
    var w = Math.max(1, (int) (image.getWidth() * scale));
    var h = Math.max(1, (int) (image.getHeight() * scale));
    var small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    var g = small.createGraphics();
    Theme.quality(g);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return new ImageIcon(small);
  }

  /**
   * A single panel reused by the list to paint every tile.
   */
  private final class Tile extends JPanel implements ListCellRenderer<ImageFolderBrowser.Item> {
    private final JLabel picture = new JLabel("", SwingConstants.CENTER);
    private final JLabel name = Theme.label("", 11, Theme.INK, false);

    Tile() {
      super(new BorderLayout(4, 5));
      setBorder(Theme.pad(8, 8));
      add(picture);
      add(name, BorderLayout.SOUTH);
      name.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override public Component getListCellRendererComponent(JList<? extends ImageFolderBrowser.Item> list, ImageFolderBrowser.Item item, int index, boolean focused, boolean focus) {
      // The fourth parameter is the list's own selection flag; a chosen image's pale background
      // takes precedence over it.
      var selected = chosen.contains(item.path());
      setBackground(selected ? Theme.PALE : focused ? Theme.color(ColorToken.ACTION_SECONDARY_HOVER) : Theme.color(ColorToken.CARD));
      name.setText((selected ? "✓ " : excluded.contains(item.path()) ? "Queued · " : "") + item.name());
      name.setToolTipText(item.name());
      // Images without a loaded thumbnail show a muted placeholder until their task's repaint.
      picture.setIcon(item.directory() ? new Theme.Glyph("box", 42, Theme.BLUE) : icons.getOrDefault(item.path(), new Theme.Glyph("box", 30, Theme.MUTED)));
      return this;
    }
  }

  /**
   * Cancel, Escape and the window close all end here. The flag makes the shutdown happen once, and
   * shutdownNow interrupts running tasks, whose callbacks then return early because closed is set.
   */
  @Override public void dispose() {
    if (!closed) {
      closed = true;
      searchTimer.stop();
      folders.shutdownNow();
      thumbnails.shutdownNow();
      previews.shutdownNow();
    }
    super.dispose();
  }
}
