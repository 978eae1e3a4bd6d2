/*
 * Shows a modal Swing dialog for browsing local folders, paging through their images and
 * subfolders, and picking up to a fixed number of images, which it returns as files. `choose`
 * builds the dialog and blocks on `setVisible` until confirm or cancel calls `dispose`, then reads
 * `result`. Folder listing, thumbnail decoding and the large preview each run on their own daemon
 * executor. Their results come back to the event thread through `invokeLater`, where the `closed`
 * flag and the `generation` or `previewGeneration` counter drop answers that a newer request or a
 * closed dialog has made stale. `load` lists a folder, `displayPage` fills the list model with one
 * page and queues thumbnails, and the `chosen` set persists across folders and pages until
 * confirm.
 */
package com.alnomex.desktop.features.media.ui;

import com.alnomex.desktop.features.media.application.ImageFolderBrowser;
import com.alnomex.desktop.features.media.application.ImagePreparation;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Visual browser for choosing several images from local folders.
 */
public final class ImageFilePicker extends JDialog {
  /**
   * Both `ui` overloads put this before a suffix to build localization keys.
   */
  private static final String PREFIX = "media.imageFilePicker.";

  /**
   * `displayPage` cuts `folder.items()` into windows of this size, so item index 100 lands on
   * zero-based page 2, because 100 / 48 = 2.
   */
  private static final int PAGE_SIZE = 48;
  private final ImageFolderBrowser browser = new ImageFolderBrowser();
  /**
   * One thread, so folder listings and the places lookup run one at a time in submission order;
   * thumbnails get two threads.
   */
  private final ExecutorService folders = executor("image-folders", 1);
  private final ExecutorService thumbnails = executor("image-thumbnails", 2);
  private final ExecutorService previews = executor("image-preview", 1);
  /**
   * Paths the user has picked, kept in insertion order so confirm returns files in the order they
   * were chosen; it survives folder changes and page flips.
   */
  private final LinkedHashSet<Path> chosen = new LinkedHashSet<>();
  /**
   * Immutable copy of paths already queued elsewhere; `toggle` refuses them and `Tile` labels
   * them.
   */
  private final Set<Path> excluded;
  /**
   * Stack of earlier folders: `load` pushes when `remember` is set and pops when `goBack` is set,
   * and the back button reloads the top entry.
   */
  private final Deque<Path> history = new ArrayDeque<>();
  /**
   * Thumbnails for the current page only, keyed by path; `displayPage` clears it and the event
   * thread fills it.
   */
  private final Map<Path, Icon> icons = new HashMap<>();
  private final DefaultListModel<ImageFolderBrowser.Item> model = new DefaultListModel<>();
  private final JList<ImageFolderBrowser.Item> files = new JList<>(model);
  private final JComboBox<ImageFolderBrowser.Place> places = Theme.comboBox();
  /**
   * True while the places combo is refilled, so the action events fired by `removeAllItems` and
   * `addItem` start no folder load.
   */
  private boolean loadingPlaces;
  private final JTextField address = new JTextField();
  private final JTextField search = new JTextField();
  private final JLabel status = Theme.label("", 12, Theme.MUTED, false);
  private final JLabel selection = Theme.label("", 12, Theme.INK, true);
  private final JLabel preview = new JLabel("", JLabel.CENTER);
  private final JTextArea detail = RecordUi.copy("", 12, Theme.MUTED);
  private final JButton back;
  private final JButton up;
  private final JButton previous;
  private final JButton next;
  private final JButton confirm;
  private final Timer searchTimer;
  /**
   * Last folder listed without error; it stays null until the first listing arrives, which
   * `displayPage` checks.
   */
  private ImageFolderBrowser.Folder folder;
  private Path directory;
  // Bumped on every folder or page load so results of stale background tasks are dropped.
  private volatile int generation;
  /**
   * Only touched on the event thread; `showPreview`, `load` and `displayPage` all bump it, so a
   * preview finishing after the selection or page changed is dropped.
   */
  private int previewGeneration;
  private int page;
  /**
   * Volatile because background tasks read it before doing work.
   */
  private volatile boolean closed;
  /**
   * Most images that may be chosen, from 1 to 12.
   */
  private final int limit;
  /**
   * Only confirm replaces this, so cancel, Escape or closing the window returns the empty list.
   */
  private List<File> result = List.of();
  private Future<?> folderTask;
  private Future<?> previewTask;
  /**
   * Kept as `UiText` rather than strings so the `LocalizedText` bindings can render them again
   * when the language changes.
   */
  private UiText statusText = ui("openingFolder");
  private UiText selectionText = ui("noImagesSelected");
  private UiText previewText = ui("selectAnImageToPreview");
  private UiText detailText = ui("jpgPngWebpAndGif");
  private String detailName = "";

  /**
   * When non-null, the detail area shows the name plus the formatted size instead of `detailText`;
   * only a successful preview sets it.
   */
  private Long detailBytes;

  /**
   * Shows the picker and returns an empty list when it is cancelled.
   */
  public static List<File> choose(Component owner, int remaining, Set<Path> queued) {
    // Checked here because the constructor throws for values below 1.
    if (remaining <= 0) {
      return List.of();
    }
    var dialog = new ImageFilePicker(owner, remaining, queued, Path.of(System.getProperty("user.home")));
    RecordUi.fit(dialog, owner, 1040, 680);
    CameraCaptureDialog.fitLocation(dialog, owner);
    // The dialog is modal, so this call blocks until `dispose`, and `result` is read after the
    // dialog has closed.
    dialog.setVisible(true);
    return dialog.result;
  }

  public ImageFilePicker(Component owner, int remaining, Set<Path> queued, Path initial) {
    super(SwingUtilities.getWindowAncestor(owner), "", Dialog.ModalityType.APPLICATION_MODAL);
    // Out-of-range counts, for example 0 or 13, throw `IllegalArgumentException` with a localized
    // message.
    if (remaining < 1 || remaining > 12) {
      throw new IllegalArgumentException(ui("chooseBetweenOneAndTwelveImages").render());
    }
    limit = remaining;
    excluded = Set.copyOf(queued);
    setName("imageFilePicker");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    JPanel root = Theme.panel(new BorderLayout(16, 14));
    root.setBorder(Theme.pad(20, 22));
    setContentPane(root);
    LocalizedText.bind(root, "dialogTitle", () -> setTitle(ui("chooseImages").render()));
    LocalizedText.text(status, () -> statusText.render());
    LocalizedText.text(selection, () -> selectionText.render());
    LocalizedText.text(preview, () -> previewText.render());
    LocalizedText.text(detail, () -> detailBytes == null ? detailText.render() : detailName
        + "\n" + ImageUploadScreen.size(detailBytes.longValue()));

    JPanel heading = Theme.column();
    Theme.add(heading, LocalizedText.text(Theme.label("", 25, Theme.INK, true), ui("chooseImages")));
    Theme.gap(heading, 5);
    Theme.add(heading, LocalizedText.copy(ui("openAFolderSelectYourPhotosAddThemWhenYou"), 12, Theme.MUTED, false));
    JPanel top = Theme.panel(new BorderLayout(0, 12));
    top.add(heading, BorderLayout.NORTH);

    JPanel location = Theme.panel(new BorderLayout(8, 0));
    JPanel navigation = Theme.panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    // Reloads the top of the history with `goBack`, so the entry is popped only after that listing
    // succeeds; `remember` is false so the current folder is not pushed in its place.
    back = WorkspaceUi.action("←", "imageFolderBack", false, () -> {
      if (!history.isEmpty()) {
        load(history.peek(), false, true);
      }
    });
    tooltip(back, "previousFolder");
    // Going up records the current folder so back can return to it.
    up = WorkspaceUi.action("↑", "imageFolderUp", false, () -> {
      if (directory != null && directory.getParent() != null) {
        load(directory.getParent(), true, false);
      }
    });
    tooltip(up, "parentFolder");
    navigation.add(back);
    navigation.add(up);
    location.add(navigation, BorderLayout.WEST);
    address.setName("imageFolderPath");
    address.setFont(Theme.font(13, false));
    LocalizedText.tooltip(address, "media.imageFilePicker.folderPathPressEnterToOpen");
    // Pressing Enter opens the typed path; a string that `Path.of` rejects only sets the status
    // text and loads nothing.
    address.addActionListener(event -> {
      try {
        load(Path.of(address.getText().trim()), true, false);
      } catch (InvalidPathException ignored) {
        status(ui("enterAValidFolderPath"));
      }
    });
    location.add(address);
    // Reload passes `remember` as false and leaves the history unchanged; `load` keeps the search
    // text because the folder is the same.
    location.add(LocalizedText.action(ui("reload"), "imageFolderReload", false, () -> {
      if (directory != null) {
        load(directory, false, false);
      }
    }), BorderLayout.EAST);
    top.add(location);
    root.add(top, BorderLayout.NORTH);

    var centre = Theme.panel(new BorderLayout(12, 8));
    JPanel tools = Theme.panel(new BorderLayout(10, 0));
    places.setName("imageFolderPlaces");
    // Lone entry shown until the background places lookup replaces the whole list.
    places.addItem(new ImageFolderBrowser.Place("Home folder", Path.of(System.getProperty("user.home"))));
    // The renderer maps known place names to localized keys through `placeText` and shows other
    // names as they are.
    Theme.labels(places, value -> value instanceof ImageFolderBrowser.Place place
        ? placeText(place).render()
        : "");
    LocalizedText.bind(places, "items", places::repaint);
    places.setPreferredSize(new Dimension(160, 38));
    places.addActionListener(event -> {
      var selected = (ImageFolderBrowser.Place) places.getSelectedItem();
      if (!loadingPlaces && selected != null) {
        load(selected.path(), true, false);
      }
    });
    tools.add(places, BorderLayout.WEST);
    search.setName("imageFolderSearch");
    LocalizedText.placeholder(search, "media.imageFilePicker.findInThisFolder");
    tools.add(search);
    centre.add(tools, BorderLayout.NORTH);
    // A 300 ms debounce: every edit restarts the timer, so only a pause in typing reloads, and
    // `load` sends the search text because the folder is unchanged.
    searchTimer = new Timer(300, event -> {
      if (directory != null) {
        load(directory, false, false);
      }
    });
    searchTimer.setRepeats(false);
    search.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent event) {
        searchTimer.restart();
      }

      @Override
      public void removeUpdate(DocumentEvent event) {
        searchTimer.restart();
      }

      @Override
      public void changedUpdate(DocumentEvent event) {
        searchTimer.restart();
      }
    });

    files.setName("imageFileGrid");
    // `HORIZONTAL_WRAP` with a visible row count of -1 lays the fixed-size tiles out as a grid
    // that wraps to the viewport width.
    files.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    files.setVisibleRowCount(-1);
    files.setFixedCellWidth(150);
    files.setFixedCellHeight(142);
    // List selection only drives the preview; the images actually picked are tracked in `chosen`.
    files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    files.setBackground(Theme.color(ColorToken.CARD));
    files.setCellRenderer(new Tile());
    files.addListSelectionListener(event -> {
      if (!event.getValueIsAdjusting()) {
        showPreview(files.getSelectedValue());
      }
    });
    // `locationToIndex` maps clicks in empty space past the last tile to the nearest index, so the
    // bounds check ignores those clicks. One click toggles an image, and a double click opens a
    // folder.
    files.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent event) {
        int index = files.locationToIndex(event.getPoint());
        if (index < 0 || !files.getCellBounds(index, index).contains(event.getPoint())) {
          return;
        }
        var item = model.get(index);
        if (item.directory()) {
          if (event.getClickCount() == 2) {
            load(item.path(), true, false);
          }
        } else if (event.getClickCount() == 1) {
          toggle(item);
        }
      }
    });
    // These bindings apply only while the list has focus, where they take precedence over the
    // dialog's default button; Enter elsewhere triggers confirm.
    bind("SPACE", "selectImage", () -> toggle(files.getSelectedValue()));
    bind("ENTER", "openFolder", () -> {
      var item = files.getSelectedValue();
      if (item != null && item.directory()) {
        load(item.path(), true, false);
      } else {
        toggle(item);
      }
    });
    JScrollPane scroll = new JScrollPane(files);
    com.alnomex.desktop.shared.ui.TouchScrollSupport.install(scroll);
    scroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
    centre.add(scroll);
    JPanel pager = Theme.panel(new BorderLayout(8, 0));
    pager.add(status);
    JPanel paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    // Paging does no bounds check of its own and relies on `displayPage` enabling each button only
    // when that page exists.
    previous = WorkspaceUi.action("‹", "imagePagePrevious", false, () -> {
      page--;
      displayPage();
    });
    next = WorkspaceUi.action("›", "imagePageNext", false, () -> {
      page++;
      displayPage();
    });
    paging.add(previous);
    paging.add(next);
    pager.add(paging, BorderLayout.EAST);
    centre.add(pager, BorderLayout.SOUTH);
    tooltip(previous, "previousPage");
    tooltip(next, "nextPage");

    JPanel aside = RecordUi.card(12);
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
    JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    // Empties the selection but keeps the dialog open.
    actions.add(LocalizedText.action(ui("clear"), "clearImageSelection", false, () -> {
      chosen.clear();
      refreshSelection();
    }));
    actions.add(LocalizedText.action(ui("cancel"), "imagePickerCancel", false, this::dispose));
    // Converts the chosen paths to files in the order they were picked, then closes.
    confirm = LocalizedText.action(ui("addImages"), "imagePickerConfirm", true, () -> {
      result = chosen.stream().map(Path::toFile).toList();
      dispose();
    });
    // Appends to the existing FlatLaf style string instead of replacing it.
    confirm.putClientProperty("FlatLaf.style",
        confirm.getClientProperty("FlatLaf.style") + "; focusedBackground: "
            + Theme.style(com.alnomex.desktop.shared.ui.ColorToken.ACTION_PRIMARY));
    actions.add(confirm);
    footer.add(actions, BorderLayout.EAST);
    root.add(footer, BorderLayout.SOUTH);
    WorkspaceUi.shortcut(root, "ESCAPE", "cancelImagePicker", this::dispose);
    getRootPane().setDefaultButton(confirm);
    refreshSelection();
    // The places lookup is queued after this on the same single-thread executor, so it runs once
    // the first listing finishes.
    load(initial, false, false);
    folders.submit(() -> {
      var found = browser.places();
      SwingUtilities.invokeLater(() -> {
        // The dialog may have been disposed while the lookup ran.
        if (closed) {
          return;
        }
        loadingPlaces = true;
        places.removeAllItems();
        found.forEach(places::addItem);
        loadingPlaces = false;
      });
    });
  }

  /**
   * Registers a focused-list key stroke under an action name and maps that name to the runnable.
   */
  private void bind(String key, String name, Runnable action) {
    files.getInputMap(JComponent.WHEN_FOCUSED).put(javax.swing.KeyStroke.getKeyStroke(key), name);
    files.getActionMap().put(name, new javax.swing.AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent event) {
        action.run();
      }
    });
  }

  /**
   * Daemon threads, so unfinished tasks do not keep the JVM alive; each pool's threads carry the
   * given name.
   */
  private static ExecutorService executor(String name, int threads) {
    return Executors.newFixedThreadPool(threads, runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Disables navigation and the grid until the listing returns. `remember` pushes the old folder
   * and `goBack` pops the history, and both take effect only after a listing succeeds.
   */
  private void load(Path target, boolean remember, boolean goBack) {
    if (closed) {
      return;
    }
    final int request = ++generation;
    previewGeneration++;
    if (folderTask != null) {
      // Interrupts the previous listing; its result is still guarded by the generation check if it
      // had already finished.
      folderTask.cancel(true);
    }
    // For example, reloading `/a` while the search field holds `cat` lists with `cat`, while
    // opening `/b` lists with an empty query.
    final boolean sameFolder = directory != null && directory.equals(target);
    final String query = sameFolder ? search.getText() : "";
    status(ui("openingFolder"));
    files.setEnabled(false);
    back.setEnabled(false);
    up.setEnabled(false);
    previous.setEnabled(false);
    next.setEnabled(false);
    folderTask = folders.submit(() -> {
      try {
        ImageFolderBrowser.Folder loaded = browser.list(target, query);
        SwingUtilities.invokeLater(() -> {
          if (closed || request != generation) {
            return;
          }
          // Pushes only when the folder actually changes, so reloading the same folder adds no
          // duplicate history entry.
          if (remember && directory != null && !directory.equals(loaded.path())) {
            history.push(directory);
          }
          // The back button loaded the entry it peeked, so popping it now shrinks the history by
          // one.
          if (goBack && !history.isEmpty()) {
            history.pop();
          }
          directory = loaded.path();
          folder = loaded;
          address.setText(directory.toString());
          // Setting the search field fires the document listener, which restarts the timer.
          // Stopping the timer keeps that change from starting another reload. A reload of the same
          // folder keeps whatever the user has typed since, and its pending timer reloads with it.
          if (!sameFolder && !search.getText().equals(query)) {
            search.setText(query);
            searchTimer.stop();
          }
          page = 0;
          displayPage();
        });
      } catch (Exception error) {
        SwingUtilities.invokeLater(() -> {
          if (closed || request != generation) {
            return;
          }
          // On failure `directory` and `folder` stay as they were, so the controls are restored to
          // match the folder still shown.
          files.setEnabled(true);
          back.setEnabled(!history.isEmpty());
          up.setEnabled(directory != null && directory.getParent() != null);
          previous.setEnabled(folder != null && page > 0);
          next.setEnabled(folder != null && (page + 1) * PAGE_SIZE < folder.items().size());
          status(ui("couldnTOpenFolderCheckThePathOrChooseAnother"));
          // Set after `status`, which clears the tooltip.
          status.setToolTipText(error.getMessage());
        });
      }
    });
  }

  /**
   * Rebuilds the grid for the current page and queues a thumbnail task for each image on it.
   */
  private void displayPage() {
    if (folder == null || closed) {
      return;
    }
    // A new generation makes thumbnail tasks from the page being left skip their work or discard
    // their results.
    int request = ++generation;
    previewGeneration++;
    icons.clear();
    model.clear();
    files.setEnabled(true);
    // For example, with 100 items on page 2: start 96, end min(100, 144) = 100, so 4 tiles; the
    // page count is (100 + 47) / 48 = 3 and is never below 1.
    int start = page * PAGE_SIZE;
    int end = Math.min(folder.items().size(), start + PAGE_SIZE);
    for (var item : folder.items().subList(start, end)) {
      model.addElement(item);
    }
    back.setEnabled(!history.isEmpty());
    up.setEnabled(directory.getParent() != null);
    previous.setEnabled(page > 0);
    next.setEnabled(end < folder.items().size());
    status(folder.items().isEmpty()
        ? ui("noMatchingImagesOrFolders")
        : ui(
            folder.truncated()
                ? "pageOfNarrowYourSearch"
                : "pageOfDoubleClickFolders",
            java.util.Map.of(
                "value1",
                page + 1,
                "value2",
                Math.max(1, (folder.items().size() + PAGE_SIZE - 1) / PAGE_SIZE))));
    // Only files get thumbnails; each task checks the generation first, so tasks for a page
    // already left skip decoding.
    for (var item : folder.items().subList(start, end)) {
      if (!item.directory()) {
        thumbnails.submit(() -> {
          if (closed || request != generation) {
            return;
          }
          Icon icon;
          try {
            // A decode failure still produces a placeholder glyph.
            icon = scaled(ImagePreparation.preview(item.path()), 126, 88);
          } catch (Exception error) {
            icon = new Theme.Glyph("box", 32, Theme.MUTED);
          }
          Icon loaded = icon;
          SwingUtilities.invokeLater(() -> {
            if (closed || request != generation) {
              return;
            }
            icons.put(item.path(), loaded);
            // A repaint suffices because the renderer looks thumbnails up in `icons` on each
            // paint.
            files.repaint();
          });
        });
      }
    }
  }

  /**
   * Nulls and folders are ignored and queued paths refused. A chosen path is removed before the
   * limit check, so deselecting works even at the limit.
   */
  private void toggle(ImageFolderBrowser.Item item) {
    if (item == null || item.directory()) {
      return;
    }
    if (excluded.contains(item.path())) {
      status(ui("thisImageIsAlreadyInYourUploadQueue"));
      return;
    }
    if (chosen.remove(item.path())) {
      refreshSelection();
      return;
    }
    // For example, with a limit of 3 and 3 chosen, a fourth image is refused with a message.
    if (chosen.size() >= limit) {
      status(ui(
          "youCanAddMoreImageDeselectOneFirst",
          java.util.Map.of("value1", limit, "value2", limit == 1 ? "" : "s")));
      return;
    }
    chosen.add(item.path());
    refreshSelection();
  }

  /**
   * Updates the count label, enables confirm only when something is chosen, relabels it with the
   * count, and repaints tiles for their check marks.
   */
  private void refreshSelection() {
    selectionText = ui("ofSelected", java.util.Map.of("value1", chosen.size(), "value2", limit));
    selection.setText(selectionText.render());
    confirm.setEnabled(!chosen.isEmpty());
    LocalizedText.text(
        confirm,
        chosen.isEmpty()
            ? ui("addImages")
            : ui(
                "addImage",
                java.util.Map.of(
                    "value1",
                    chosen.size(),
                    "value2",
                    chosen.size() == 1 ? "" : "s")));
    files.repaint();
  }

  /**
   * Resets the preview at once so the previous image does not linger, then decodes the image and
   * reads its size in the background.
   */
  private void showPreview(ImageFolderBrowser.Item item) {
    final int request = ++previewGeneration;
    if (previewTask != null) {
      previewTask.cancel(true);
    }
    preview.setIcon(null);
    previewText = item == null
        ? ui("selectAnImageToPreview")
        : item.directory() ? ui("doubleClickToOpen") : ui("loadingPreview");
    preview.setText(previewText.render());
    detailName = item == null ? "" : item.name();
    detailBytes = null;
    detailText = UiText.literal(detailName);
    detail.setText(detailText.render());
    // Nulls and folders stop here, showing only the hint text.
    if (item == null || item.directory() || closed) {
      return;
    }
    previewTask = previews.submit(() -> {
      try {
        BufferedImage image = ImagePreparation.preview(item.path());
        Icon icon = scaled(image, 180, 280);
        // An `IOException` here takes the same failure path as a decode error.
        long size = Files.size(item.path());
        SwingUtilities.invokeLater(() -> {
          if (closed || request != previewGeneration) {
            return;
          }
          previewText = UiText.literal("");
          preview.setText("");
          preview.setIcon(icon);
          detailName = item.name();
          // With this set, the constructor's detail binding keeps showing the size after a
          // language change.
          detailBytes = size;
          detail.setText(detailName + "\n" + com.alnomex.desktop.features.media.ui.ImageUploadScreen
              .size(size));
        });
      } catch (Exception error) {
        SwingUtilities.invokeLater(() -> {
          if (closed || request != previewGeneration) {
            return;
          }
          previewText = ui("previewUnavailable");
          preview.setText(previewText.render());
          detailBytes = null;
          detailText =
              UiText.literal(
                  item.name()
                      + "\n"
                      + (error.getMessage() == null ? ui("chooseAReadableImage").render() : error
                          .getMessage()));
          detail.setText(detailText.render());
        });
      }
    });
  }

  /**
   * Fits the image inside the box while keeping its aspect ratio and never enlarges it. For
   * example, 2000×500 into 126×88 uses scale min(0.063, 0.176) = 0.063, giving 126×31; each side
   * is at least 1 pixel.
   */
  private static Icon scaled(BufferedImage image, int width, int height) {
    if (image == null) {
      return new Theme.Glyph("box", 32, Theme.MUTED);
    }
    double scale = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
    int w = Math.max(1, (int) (image.getWidth() * scale));
    int h = Math.max(1, (int) (image.getHeight() * scale));
    // ARGB keeps transparency from the source image.
    BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    var g = small.createGraphics();
    Theme.quality(g);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return new ImageIcon(small);
  }

  /**
   * One component is reused for every cell and reconfigured on each call from `chosen`, `excluded`
   * and `icons`.
   */
  private final class Tile extends JPanel
      implements javax.swing.ListCellRenderer<ImageFolderBrowser.Item> {
    private final JLabel picture = new JLabel("", JLabel.CENTER);
    private final JLabel name = Theme.label("", 11, Theme.INK, false);

    Tile() {
      super(new BorderLayout(4, 5));
      setBorder(Theme.pad(8, 8));
      add(picture);
      add(name, BorderLayout.SOUTH);
      name.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(
        JList<? extends ImageFolderBrowser.Item> list,
        ImageFolderBrowser.Item item,
        int index,
        boolean selected,
        boolean focus) {
      // A chosen image paints pale whatever the list selection is. Folders get a large blue glyph,
      // and images show a small muted glyph until their thumbnail arrives.
      boolean selectedImage = chosen.contains(item.path());
      setBackground(
          selectedImage
              ? Theme.PALE
              : selected ? Theme.color(ColorToken.ACTION_SECONDARY_HOVER) : Theme.color(ColorToken.CARD));
      name.setText((selectedImage ? "✓ " : excluded.contains(item.path())
          ? ui("queued").render()
          : "")
          + item.name());
      name.setToolTipText(item.name());
      picture.setIcon(
          item.directory()
              ? new Theme.Glyph("box", 42, Theme.BLUE)
              : icons.getOrDefault(item.path(), new Theme.Glyph("box", 30, Theme.MUTED)));
      return this;
    }
  }

  /**
   * Sets `closed` first so pending `invokeLater` callbacks bail out, then interrupts the
   * executors; only the first of several calls does this, and every call reaches `super.dispose`.
   */
  @Override
  public void dispose() {
    if (!closed) {
      closed = true;
      searchTimer.stop();
      folders.shutdownNow();
      thumbnails.shutdownNow();
      previews.shutdownNow();
    }
    super.dispose();
  }

  /**
   * Clears the tooltip so error detail from a failed load does not linger.
   */
  private void status(UiText text) {
    statusText = text;
    status.setText(text.render());
    status.setToolTipText(null);
  }

  /**
   * Matches the place names exactly; any other name is shown literally.
   */
  private static UiText placeText(ImageFolderBrowser.Place place) {
    return switch (place.name()) {
      case "Home folder" -> UiText.key("media.imageFolderBrowser.homeFolder");
      case "Pictures" -> UiText.key("media.imageFolderBrowser.pictures");
      case "Downloads" -> UiText.key("media.imageFolderBrowser.downloads");
      case "Desktop" -> UiText.key("media.imageFolderBrowser.desktop");
      case "Documents" -> UiText.key("media.imageFolderBrowser.documents");
      default -> UiText.literal(place.name());
    };
  }

  /**
   * Bound to the language so the tooltip is refreshed; the accessible name is set too because the
   * buttons show only arrow symbols.
   */
  private static void tooltip(JButton button, String suffix) {
    LocalizedText.bind(button, "help", () -> {
      String text = ui(suffix).render();
      button.setToolTipText(text);
      button
          .getAccessibleContext()
          .setAccessibleName(text);
    });
  }

  /**
   * Builds a key under this dialog's prefix; the overload below adds placeholder values.
   */
  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, java.util.Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }
}
