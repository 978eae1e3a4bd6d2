/*
 * Hosts every category screen in one panel and swaps whole pages in through display: a directory
 * with search, sort, view toggle, paged tiles and a side inspector, a compact details page, a
 * loading page that becomes the editor, and a media picker. Listing callbacks carry a ticket from
 * generation and editor, retry and recovery callbacks carry one from detailGeneration, so any
 * newer load, keystroke, edit, return or close makes late results return without effect. The busy
 * flag lets only one save, delete, resume or recovery clear run at a time. canLeave combines busy
 * with the editor and media screen to gate the Back button and session-expiry handling. Each
 * completed mutation goes through saved, which reloads the current page and asks again whether a
 * pending request needs review.
 */
package com.alnomex.desktop.features.categories.ui;

import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.model.CategoryDocument;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.media.ui.ProductMediaScreen;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Category directory, inspector, full-page editor, and recoverable mutation shell. */
public final class CategoriesWorkspace extends JPanel implements AutoCloseable {
  /**
   * Per-user preference node for this package, read once when listView is initialised and written
   * on every view toggle.
   */
  private static final java.util.prefs.Preferences PREFS =
      java.util.prefs.Preferences.userNodeForPackage(CategoriesWorkspace.class);
  private final CategoryOperations operations;
  private final ProductImages images;
  private final Runnable back, changed;
  private final java.util.function.Consumer<CategoryRecord> products;
  private final java.util.function.Consumer<Exception> expired;
  private final JPanel directory = Theme.panel(new BorderLayout(0, 8));
  private final JPanel results = Theme.panel(new BorderLayout());
  private final JPanel inspector = Theme.panel(new BorderLayout());
  private final JPanel recovery = Theme.panel(new BorderLayout(10, 0));
  private final JPanel listing = Theme.panel(new BorderLayout(18, 0));
  private final JLabel summary = Theme.label("Loading categories…", 13, Theme.MUTED, false);
  private final JLabel notice =
      Theme.label("", 12, Theme.color(ColorToken.CATEGORY_WARNING), false);
  private final JLabel pagination = Theme.label("", 12, Theme.MUTED, false);
  private final JTextField search = new JTextField();
  private final JButton previous, next;
  private final Timer debounce;
  /**
   * Thumbnails of the tiles on screen, keyed by category id; render clears it and tile refills it,
   * so a late image-URL result reloads exactly the visible tiles.
   */
  private final Map<String, ProductImages.Thumbnail> thumbnails = new HashMap<>();
  /**
   * Resolved image URL per category id, kept across renders and pages; each lookup falls back to
   * the record's own image when an id has no entry.
   */
  private final Map<String, String> imageUrls = new HashMap<>();
  private List<CategoryRecord> rows = List.of();
  private CategoryRecord selected;
  private CategoryEditor editor;
  private ProductMediaScreen media;
  private java.util.function.Consumer<CategoryRecord> created;
  private javax.swing.JScrollPane resultsScroll;
  private WorkspaceUi.ReadTask catalogueRead;
  private WorkspaceUi.ReadTask imageRead;
  /**
   * page is zero-based and pages is at least 1 after any successful load; generation tickets
   * listing callbacks and detailGeneration tickets editor, image-retry and recovery callbacks.
   */
  private int page, pages = 1, generation, detailGeneration;
  private boolean descending;
  private boolean listView = PREFS.getBoolean("listView", false);
  /**
   * busy is true while a save, delete, resume or recovery clear is in flight; closed is set by
   * close and never reset; wide records whether the last resize reached 1120 pixels.
   */
  private boolean busy, closed, wide;

  /**
   * Creates the category workspace.
   *
   * @param operations the category operations.
   * @param images the product image loader.
   * @param back the callback that leaves this workspace.
   * @param products the callback that browses products for a category.
   * @param changed the callback invoked after categories change.
   * @param expired the callback invoked when the server session has expired.
   */
  public CategoriesWorkspace(
      CategoryOperations operations,
      ProductImages images,
      Runnable back,
      java.util.function.Consumer<CategoryRecord> products,
      Runnable changed,
      java.util.function.Consumer<Exception> expired) {
    super(new BorderLayout());
    setBackground(RecordUi.CANVAS);
    setBorder(Theme.pad(10, 16));
    setName("categoriesWorkspace");
    this.operations = operations;
    this.images = images;
    this.back = back;
    this.products = products;
    this.changed = changed;
    this.expired = expired;

    JPanel top = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(16, 0));
    JPanel words = Theme.column();
    // Leaving is refused while canLeave is false, for example during a save or while the editor
    // reports it cannot leave.
    heading.add(WorkspaceUi.action("← Back", "categoriesBack", false, () -> {
      if (canLeave()) back.run();
    }), BorderLayout.WEST);
    Theme.add(words, Theme.label("Categories", 23, Theme.INK, true));
    Theme.gap(words, 2);
    Theme.add(words, summary);
    heading.add(words);
    // The id "0" opens the new-category form, because edit passes it unchanged to
    // operations.detail and chooses the "Opening new category…" status for it.
    heading.add(WorkspaceUi.action("New category", "newCategory", true, () -> edit("0")), BorderLayout.EAST);
    Theme.add(top, heading);
    Theme.gap(top, 8);

    JPanel tools = Theme.panel(new BorderLayout(10, 0));
    search.setName("categorySearch");
    search.putClientProperty("JTextField.placeholderText", "Search categories by name…");
    search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
    search.putClientProperty("JTextField.showClearButton", true);
    search.setPreferredSize(new Dimension(260, 44));
    tools.add(search);

    JPanel controls = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
    JComboBox<String> sort = Theme.comboBox(new String[] {"Name A–Z", "Name Z–A"});
    sort.setName("categorySort");
    sort.setPreferredSize(new Dimension(130, 44));
    sort.addActionListener(
        keyboard -> {
          // Index 1 is "Name Z–A"; any sort change reloads from the first page, since page
          // positions under the old order no longer match.
          descending = sort.getSelectedIndex() == 1;
          load(0);
        });
    controls.add(sort);
    // The label names the mode the button switches to, not the current one. The action is empty
    // because the real listener is added below, where it can refer to the button to change its
    // text.
    JButton view = WorkspaceUi.action(listView ? "Grid" : "List", "categoryViewMode", false, () -> {});
    view.addActionListener(
        keyboard -> {
          listView = !listView;
          PREFS.putBoolean("listView", listView);
          view.setText(listView ? "Grid" : "List");
          render();
        });
    controls.add(view);
    // Refresh keeps the current page index; if that page has since become empty, load falls back
    // to the last page that exists.
    controls.add(WorkspaceUi.action("Refresh", "refreshCategories", false, () -> {
      load(page);
      checkRecovery();
    }));
    tools.add(controls, BorderLayout.EAST);
    Theme.add(top, tools);
    Theme.gap(top, 4);
    Theme.add(top, notice);
    Theme.add(top, recovery);
    directory.add(top, BorderLayout.NORTH);

    listing.add(results);
    inspector.setPreferredSize(new Dimension(330, 300));
    inspector.setVisible(false);
    listing.add(inspector, BorderLayout.EAST);
    directory.add(listing);

    JPanel footer = Theme.panel(new BorderLayout(10, 0));
    footer.add(Theme.label(operations.context().store().name(), 12, Theme.MUTED, false));
    JPanel paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    // load clamps a negative page with Math.max, and both buttons are disabled at the edges after
    // each load, so these cannot step outside the range.
    previous = WorkspaceUi.action("← Previous", "previousCategories", false, () -> load(page - 1));
    next = WorkspaceUi.action("Next →", "nextCategories", false, () -> load(page + 1));
    paging.add(previous);
    paging.add(pagination);
    paging.add(next);
    footer.add(paging, BorderLayout.EAST);
    directory.add(footer, BorderLayout.SOUTH);

    debounce = new Timer(300, keyboard -> load(0));
    debounce.setRepeats(false);
    search
        .getDocument()
        .addDocumentListener(
            WorkspaceUi.listener(
                () -> {
                  // Every keystroke bumps generation and cancels the reads at once, so a result
                  // that lands during the 300 ms wait is dropped rather than shown for stale text;
                  // the timer then calls load, which takes a fresh ticket.
                  generation++;
                  cancelListingReads();
                  debounce.restart();
                }));
    search.addActionListener(
        keyboard -> {
          // Pressing Enter skips the wait and loads the first page at once.
          debounce.stop();
          load(0);
        });
    addComponentListener(
        new java.awt.event.ComponentAdapter() {
          @Override
          public void componentResized(java.awt.event.ComponentEvent event) {
            // Layout changes only when the width crosses 1120 pixels: resizing from 1000 to 1100
            // does nothing, while 1100 to 1200 shows the inspector if a category is selected.
            boolean nextWide = getWidth() >= 1_120;
            if (nextWide != wide) {
              wide = nextWide;
              inspector.setVisible(wide && selected != null);
              revalidate();
            }
          }
        });
    // The directory panel is built once here and reused each time the workspace returns to it.
    display(directory);
    load(0);
    checkRecovery();
  }

  /**
   * Opens the new category form and reports the created category.
   *
   * @param completed the callback that receives the new category.
   */
  public void create(java.util.function.Consumer<CategoryRecord> completed) {
    // created changes how the editor exits: a complete save passes the new record to this
    // callback, and leaving the form runs back instead of showing the directory; both paths clear
    // it.
    created = completed;
    edit("0");
  }

  /** Shows one page as the workspace content. */
  private void display(JComponent page) {
    Theme.ensureCurrent(page);
    // removeAll drops whatever page was showing, so only one page is ever attached to the
    // workspace.
    removeAll();
    add(page);
    revalidate();
    repaint();
  }

  /** Loads one category page and related category images. */
  private void load(int requested) {
    if (closed) return;
    debounce.stop();
    cancelListingReads();
    // Both result callbacks compare this ticket with generation, so only the most recent load may
    // touch the screen.
    int ticket = ++generation;
    // Query and sort direction are captured on the calling thread so the background request uses
    // the values at call time, not later edits.
    String query = search.getText().trim();
    boolean direction = descending;
    summary.setText("Loading categories…");
    previous.setEnabled(false);
    next.setEnabled(false);
    catalogueRead =
        WorkspaceUi.read(
            summary,
            () -> operations.list(Math.max(0, requested), query, direction),
            result -> {
              if (closed || ticket != generation) return;
              // A page past the end comes back empty: deleting the last item on page index 2 of 3
              // returns no rows with pages 2, so this reloads index 1. Page 0 never enters this
              // branch, so the fallback always ends.
              if (result.rows().isEmpty() && requested > 0) {
                load(Math.max(0, result.pages() - 1));
                return;
              }
              rows = result.rows();
              page = result.page();
              // pages is kept at least 1 so an empty catalogue shows "Page 1 of 1" and Next stays
              // disabled.
              pages = Math.max(1, result.pages());
              // The selection is replaced with the fresher record when it appears on this page;
              // otherwise the earlier record stays selected and shown.
              if (selected != null) {
                for (CategoryRecord row : rows)
                  if (row.id().equals(selected.id())) {
                    selected = row;
                    inspect(selected);
                    break;
                  }
              }
              summary.setText(
                  result.total()
                      + (query.isBlank()
                          ? " categories in your catalogue"
                          : " matching categories"));
              pagination.setText("Page " + (page + 1) + " of " + pages);
              previous.setEnabled(page > 0);
              // For example page 0 of 3 enables Next and disables Previous, and page 2 of 3
              // disables Next.
              next.setEnabled(page + 1 < pages);
              render();
              List<String> ids = rows.stream().map(CategoryRecord::id).toList();
              // Image URLs are fetched only for a non-empty page; errors are ignored, so tiles
              // keep the record's own image.
              if (!ids.isEmpty())
                imageRead =
                    WorkspaceUi.read(
                        null,
                        () -> operations.images(ids),
                        urls -> {
                          if (closed || ticket != generation) return;
                          for (CategoryRecord item : rows)
                            imageUrls.put(item.id(), urls.getOrDefault(item.id(), item.image()));
                          // Reloads each visible thumbnail from the updated map without rebuilding
                          // the tiles.
                          thumbnails.forEach((id, thumb) -> images.load(imageUrls.get(id), thumb));
                          // The selected record and inspector also pick up the resolved URL when
                          // the selection is on this page.
                          if (selected != null && ids.contains(selected.id())) {
                            selected = selected.withImage(imageUrls.getOrDefault(selected.id(), ""));
                            inspect(selected);
                          }
                        },
                        error -> {});
            },
            error -> {
              if (closed || ticket != generation) return;
              summary.setText("Categories unavailable");
              results.removeAll();
              // The retry panel repeats the same requested page rather than jumping to the first.
              results.add(state(readError(error), () -> load(requested)));
              results.revalidate();
              results.repaint();
              // A 401 may hand control to the expired-session callback after the error is already
              // shown.
              authenticationFailure(error);
            });
  }

  /** Renders the visible category grid or empty state. */
  private void render() {
    // The scroll offset is saved before the scroll pane is replaced and put back after layout
    // through invokeLater, so selecting a tile or toggling the view does not jump to the top.
    java.awt.Point position =
        resultsScroll == null ? new java.awt.Point() : resultsScroll.getViewport().getViewPosition();
    // Cleared here because tile registers each new thumbnail again.
    thumbnails.clear();
    results.removeAll();
    // Blank search text shows a first-run invitation; otherwise the message and button offer to
    // clear the search.
    if (rows.isEmpty()) {
      JPanel empty = Theme.column();
      Theme.add(
          empty,
          Theme.label(
              search.getText().isBlank() ? "A clearer catalogue starts here" : "No categories found",
              23,
              Theme.INK,
              true));
      Theme.gap(empty, 12);
      Theme.add(
          empty,
          RecordUi.copy(
              search.getText().isBlank()
                  ? "Create categories to organise products and speed up browsing at checkout."
                  : "Try another name or clear your search.",
              14,
              Theme.MUTED));
      Theme.gap(empty, 18);
      Theme.add(
          empty,
          WorkspaceUi.action(
              search.getText().isBlank() ? "Create category" : "Clear search",
              "categoryEmptyAction",
              true,
              () -> {
                // Clearing the field fires the document listener, which schedules the debounced
                // reload of the full listing.
                if (search.getText().isBlank()) edit("0");
                else search.setText("");
              }));
      results.add(empty, BorderLayout.NORTH);
    } else {
      WorkspaceUi.Grid grid = new WorkspaceUi.Grid(listView ? 10_000 : 230, listView ? 82 : 190, 14);
      for (CategoryRecord row : rows) grid.add(tile(row));
      resultsScroll = Theme.scroll(grid);
      resultsScroll.setName("categoryResults");
      results.add(resultsScroll);
      SwingUtilities.invokeLater(
          () -> {
            // The restore is skipped if the workspace closed meanwhile.
            if (!closed && resultsScroll != null) resultsScroll.getViewport().setViewPosition(position);
          });
    }
    results.revalidate();
    results.repaint();
  }

  /** Renders one category tile. */
  private JComponent tile(CategoryRecord row) {
    // The selected tile gets a blue edge; matching is by id, so a refreshed record of the same
    // category still counts as selected.
    Theme.Rounded card =
        new Theme.Rounded(
            Theme.color(ColorToken.CARD),
            selected != null && selected.id().equals(row.id()) ? Theme.BLUE : RecordUi.EDGE,
            16);
    card.setName("category-" + row.id());
    card.setLayout(new BorderLayout(10, 10));
    card.setBorder(Theme.pad(12, 14));
    ProductImages.Thumbnail thumb = new ProductImages.Thumbnail(row.name());
    thumb.setPreferredSize(new Dimension(listView ? 54 : 58, listView ? 54 : 58));
    // Uses the resolved URL when one is known, else the record's own image, and registers the
    // thumbnail for later reloads.
    images.load(imageUrls.getOrDefault(row.id(), row.image()), thumb);
    thumbnails.put(row.id(), thumb);
    JPanel text = Theme.column();
    JLabel name = Theme.label(row.name(), 15, Theme.INK, true);
    name.setToolTipText(row.name());
    Theme.add(text, name);
    Theme.gap(text, 5);
    JComponent description =
        listView
            ? Theme.label(
                row.description().isBlank()
                    ? "Organise your products"
                    : row.description(),
                12,
                Theme.MUTED,
                false)
            : RecordUi.copy(
                row.description().isBlank()
                    ? "Organise your products"
                    : row.description(),
                12,
                Theme.MUTED);
    // The tooltip always carries the real description, even when the tile shows the placeholder
    // text.
    description.setToolTipText(row.description());
    // List view stacks the description under the name; grid view gives it the card's centre.
    if (listView) {
      Theme.add(text, description);
    } else card.add(description, BorderLayout.CENTER);
    JPanel top = Theme.panel(new BorderLayout(12, 0));
    top.add(thumb, BorderLayout.WEST);
    top.add(text);
    card.add(top, listView ? BorderLayout.CENTER : BorderLayout.NORTH);
    JPanel actions = Theme.panel(new BorderLayout(8, 0));
    // Only the first tag is shown, trimmed: "summer, sale" shows "summer"; a blank tag string
    // splits to one blank entry, giving an empty label.
    String[] tags = row.tags().split(",");
    JLabel tag =
        Theme.label(
            tags.length > 0 && !tags[0].isBlank() ? tags[0].trim() : "", 11, Theme.BLUE, true);
    tag.setToolTipText(row.tags());
    actions.add(tag);
    JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    buttons.add(smallAction("View", "viewCategory-" + row.id(), () -> select(row)));
    buttons.add(smallAction("Edit", "editCategory-" + row.id(), () -> edit(row.id())));
    actions.add(buttons, BorderLayout.EAST);
    card.add(actions, listView ? BorderLayout.EAST : BorderLayout.SOUTH);
    java.awt.event.MouseAdapter open =
        new java.awt.event.MouseAdapter() {
          @Override
          public void mouseClicked(java.awt.event.MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event)) select(row);
          }
        };
    // The listener is attached to the card and each inner part so a left click anywhere on the
    // tile selects it; the View and Edit buttons are left out and keep their own actions.
    for (JComponent target : List.of(card, top, thumb, text, name, description, tag)) {
      target.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
      target.addMouseListener(open);
    }
    return card;
  }

  /** Creates a compact secondary action for a category tile. */
  private JButton smallAction(String title, String name, Runnable action) {
    JButton button = WorkspaceUi.action(title, name, false, action);
    button.setMargin(new Insets(8, 10, 8, 10));
    button.setFont(Theme.font(12, true));
    return button;
  }

  /** Selects a category and shows the wide inspector or dedicated page. */
  private void select(CategoryRecord row) {
    // Selection is ignored while a mutation is in flight.
    if (busy) return;
    // The stored selection carries the resolved image URL so the inspector shows the same picture
    // as the tile.
    selected = row.withImage(imageUrls.getOrDefault(row.id(), row.image()));
    render();
    inspect(selected);
    // Narrow windows move to a dedicated details page; wide ones keep the directory and show the
    // inspector beside it.
    if (!wide) showDetails();
  }

  /** Shows the selected category's details and product navigation. */
  private void inspect(CategoryRecord row) {
    inspector.removeAll();
    inspector.add(details(row));
    // The inspector is rebuilt even when narrow so it is ready if the window later widens past the
    // threshold.
    inspector.setVisible(wide);
    inspector.revalidate();
    inspector.repaint();
  }

  /** Creates one complete category details card. */
  private JComponent details(CategoryRecord row) {
    JPanel card = RecordUi.card(20);
    JPanel content = Theme.column();
    JPanel actions = Theme.column();
    JPanel heading = Theme.column();
    Theme.add(heading, RecordUi.badge("CATEGORY", Theme.BLUE));
    Theme.gap(heading, 12);
    JTextArea title = RecordUi.copy(row.name(), 24, Theme.INK);
    title.setFont(Theme.font(24, true));
    Theme.add(heading, title);
    card.add(heading, BorderLayout.NORTH);
    ProductImages.Thumbnail image = new ProductImages.Thumbnail(row.name());
    image.setPreferredSize(new Dimension(240, 140));
    image.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));
    // row.image() is already the resolved URL when the row came from select or load.
    images.load(row.image(), image);
    Theme.add(content, image);
    Theme.gap(content, 18);
    if (!row.description().isBlank()) {
      Theme.add(content, RecordUi.pair("DESCRIPTION", row.description()));
      Theme.gap(content, 18);
    }
    if (!row.tags().isBlank()) {
      Theme.add(content, RecordUi.pair("TAGS", row.tags().replace(",", " · ")));
      Theme.gap(content, 18);
    }
    // A missing global_category node yields an empty string and the section is omitted.
    String global = row.data().path("global_category").asText("");
    if (!global.isBlank()) {
      Theme.add(content, RecordUi.pair("SHOPHUB.EXAMPLE CLASSIFICATION", global));
      Theme.gap(content, 18);
    }
    Theme.add(
        actions, WorkspaceUi.action("Edit category", "editSelectedCategory", true, () -> edit(row.id())));
    Theme.gap(actions, 8);
    // The products button appears only when a products callback was given and the store context
    // grants product access.
    if (products != null && operations.context().access().products()) {
      Theme.add(
          actions,
          WorkspaceUi.action("View products", "viewCategoryProducts", false, () -> products.accept(row)));
      Theme.gap(actions, 12);
    }
    JButton delete = WorkspaceUi.action("Delete category", "deleteCategory", false, () -> delete(row));
    delete.setForeground(Theme.color(ColorToken.DANGER));
    Theme.add(actions, delete);
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(content, BorderLayout.NORTH);
    card.add(Theme.scroll(holder));
    card.add(actions, BorderLayout.SOUTH);
    return card;
  }

  /** Shows the selected category inside the workspace on compact windows. */
  private void showDetails() {
    JPanel page = Theme.panel(new BorderLayout(0, 16));
    JPanel heading = Theme.panel(new BorderLayout());
    // Returns to the directory as it was, without reloading the listing.
    heading.add(
        WorkspaceUi.action("← Back to categories", "categoryDetailsBack", false, () -> display(directory)),
        BorderLayout.WEST);
    page.add(heading, BorderLayout.NORTH);
    page.add(details(selected));
    display(page);
  }

  /** Loads the current details before replacing the grid with the form. */
  private void edit(String id) {
    // Editing is refused after close and while another mutation runs.
    if (closed || busy) return;
    notice.setText("");
    debounce.stop();
    // Invalidating listing reads stops a late page result from rendering behind the editor.
    generation++;
    cancelListingReads();
    // If Back is pressed while loading, returnToDirectory bumps detailGeneration, so the late
    // detail result is dropped instead of opening the editor.
    int ticket = ++detailGeneration;
    JPanel loading = Theme.panel(new BorderLayout(0, 18));
    JPanel navigation = Theme.panel(new BorderLayout());
    navigation.add(
        WorkspaceUi.action("← Back", "categoryLoadingBack", false, this::returnToDirectory),
        BorderLayout.WEST);
    loading.add(navigation, BorderLayout.NORTH);
    JLabel status =
        Theme.label(
            id.equals("0") ? "Opening new category…" : "Opening category…", 20, Theme.INK, true);
    loading.add(LoadingIndicator.beside(status), BorderLayout.CENTER);
    display(loading);
    WorkspaceUi.background(
        status,
        () -> operations.detail(id),
        detail -> {
          if (closed || ticket != detailGeneration) return;
          editor =
              new CategoryEditor(
                  detail,
                  images,
                  this::pick,
                  this::retryImage,
                  this::save,
                  this::returnToDirectory);
          display(editor);
        },
        error -> {
          if (closed || ticket != detailGeneration) return;
          // Replaces the loading indicator in the centre slot with a retry panel while keeping the
          // Back button above it.
          loading.remove(((BorderLayout) loading.getLayout()).getLayoutComponent(BorderLayout.CENTER));
          loading.add(state(readError(error), () -> edit(id)), BorderLayout.CENTER);
          loading.revalidate();
          loading.repaint();
          authenticationFailure(error);
        });
  }

  /** Leaves an editor or creation request and refreshes the category directory. */
  private void returnToDirectory() {
    // Invalidates any pending detail load, image retry or recovery result tied to the editor being
    // left.
    detailGeneration++;
    editor = null;
    // A form opened through create exits through back and clears created, so later edits return to
    // the directory normally.
    if (created != null) {
      created = null;
      back.run();
      return;
    }
    display(directory);
    load(page);
    checkRecovery();
  }

  /**
   * Retries only attachment retrieval without leaving the current category form.
   */
  private void retryImage(CategoryEditor form) {
    // Retries run only for the current form, one at a time, not during a mutation, and only when
    // its gallery is still unavailable.
    if (closed || busy || editor != form || form.retryingImage() || form.draft.galleryAvailable()) {
      return;
    }
    // The ticket is taken without incrementing, so leaving the editor, which bumps
    // detailGeneration, invalidates the retry.
    int ticket = detailGeneration;
    form.retryingImage(true);
    WorkspaceUi.background(
        () -> operations.detail(form.draft.original.id()),
        detail -> {
          if (closed || ticket != detailGeneration || editor != form) return;
          form.retryingImage(false);
          // Only the gallery is restored from the fresh detail; the rest of the draft keeps the
          // user's edits.
          if (detail.galleryAvailable()) form.draft.restoreGallery(detail.gallery());
          form.refreshImage();
        },
        error -> {
          if (closed || ticket != detailGeneration || editor != form) return;
          form.retryingImage(false);
          form.refreshImage();
          form.error(readError(error));
          authenticationFailure(error);
        });
  }

  /** Opens the full-page category media browser for a single image. */
  private void pick(CategoryEditor form) {
    // The picker cannot open without the gallery.
    if (!form.draft.galleryAvailable()) return;
    media = new ProductMediaScreen(
        operations,
        operations.context().store(),
        images,
        true,
        form.draft.addition == null
            ? Map.of()
            : Map.of(form.draft.addition.path("media_id").asText(), form.draft.addition),
        0,
        1,
        chosen -> {
          // Takes the first chosen value; an empty selection leaves the draft image unchanged.
          if (!chosen.isEmpty()) form.draft.image(chosen.values().iterator().next());
          form.refreshImage();
          // Clearing media means canLeave no longer consults the closed picker.
          media = null;
          display(form);
        },
        () -> {
          media = null;
          display(form);
        },
        "a category image",
        "this category");
    display(media);
  }

  /** Saves one category draft. */
  private void save(CategoryDocument draft) {
    // Ignored while another mutation runs; editor.busy marks the form busy until the request
    // finishes.
    if (busy) return;
    busy = true;
    editor.busy(true);
    WorkspaceUi.background(
        () -> operations.save(draft),
        saved -> {
          busy = false;
          editor.busy(false);
          saved(saved);
        },
        error -> {
          busy = false;
          if (editor != null) {
            editor.busy(false);
            // The form stays open with the message so the user can retry; an interrupted write
            // reports that its outcome is unconfirmed.
            editor.error(writeError(error));
          }
          authenticationFailure(error);
        });
  }

  /** Applies a save or deletion result and returns to the directory. */
  private void saved(CategoryOperations.Saved saved) {
    // The changed callback runs first, before any navigation, for saves, deletions and resumed
    // requests.
    changed.run();
    editor = null;
    // A deletion clears the selection; otherwise the saved record becomes the selection so the
    // inspector shows it.
    selected = saved.deleted() ? null : saved.category();
    notice.setText(saved.notice());
    // Only a complete, non-deletion save with a non-blank id finishes a create request; any other
    // result falls through to the directory and shows its notice.
    if (!saved.deleted() && created != null && saved.complete() && !saved.category().id().isBlank()) {
      java.util.function.Consumer<CategoryRecord> completed = created;
      created = null;
      completed.accept(saved.category());
      return;
    }
    display(directory);
    // A selection with a blank id is not inspected, and the inspector is hidden instead.
    if (selected != null && !selected.id().isBlank()) inspect(selected);
    else inspector.setVisible(false);
    load(page);
    checkRecovery();
  }

  /** Confirms and deletes one category. */
  private void delete(CategoryRecord row) {
    if (busy) return;
    notice.setText("");
    RecordUi.Dialog dialog =
        new RecordUi.Dialog(
            this,
            "Delete category?",
            row.name()
                + " will be removed from "
                + operations.context().store().name()
                + ". Its products will remain without this category. Existing sales records will remain unchanged.",
            "deleteCategoryDialog");
    // The action is empty because the listener below needs to refer to confirm to disable it.
    JButton confirm = WorkspaceUi.action("Delete category", "confirmDeleteCategory", true, () -> {});
    confirm.addActionListener(
        keyboard -> {
          // Repeated clicks are ignored while the dialog is busy.
          if (dialog.busy()) return;
          busy = true;
          dialog.busy(true);
          confirm.setEnabled(false);
          WorkspaceUi.background(
              () -> operations.delete(row),
              saved -> {
                busy = false;
                dialog.busy(false);
                dialog.dispose();
                selected = null;
                inspector.setVisible(false);
                saved(saved);
              },
              error -> {
                busy = false;
                dialog.busy(false);
                confirm.setEnabled(true);
                dialog.message.setText(writeError(error));
                // After a failed delete the pending request is checked again, so an uncertain
                // outcome can surface as the review banner.
                checkRecovery();
                // Passing the dialog lets it be disposed before the expired-session callback runs.
                authenticationFailure(error, dialog);
              });
        });
    dialog.footer.add(confirm);
    dialog.show(this, 300);
  }

  /** Shows a review banner when a category request is pending. */
  private void checkRecovery() {
    // Opening the editor bumps detailGeneration, so a banner result arriving afterwards is
    // dropped.
    int ticket = detailGeneration;
    WorkspaceUi.background(
        operations::pending,
        pending -> {
          if (closed || ticket != detailGeneration) return;
          recovery.removeAll();
          // A pending request fills the banner with its actions; none empties it and removes its
          // padding.
          if (pending != null) {
            recovery.setBorder(Theme.pad(10, 0));
            recovery.add(
                Theme.label(
                    "A category request needs review.", 12, Theme.color(ColorToken.CATEGORY_WARNING), true));
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            actions.add(smallAction("Check request", "resumeCategoryRequest", this::resume));
            actions.add(smallAction("Review", "reviewCategoryRequest", () -> review(pending)));
            recovery.add(actions, BorderLayout.EAST);
          } else recovery.setBorder(null);
          recovery.revalidate();
          recovery.repaint();
        },
        error -> {
          // Errors check only closed, not the ticket, so the message can appear even after the
          // editor opened.
          if (closed) return;
          notice.setText(error.getMessage());
          authenticationFailure(error);
        });
  }

  /** Resumes the pending category request. */
  private void resume() {
    // A resumed request is treated as a save, so saved refreshes the directory and banner.
    if (busy) return;
    busy = true;
    WorkspaceUi.background(
        notice,
        operations::resume,
        result -> {
          busy = false;
          saved(result);
        },
        error -> {
          busy = false;
          notice.setText(error.getMessage());
          checkRecovery();
          authenticationFailure(error);
        });
  }

  /** Asks the user to review the pending category request before clearing it. */
  private void review(CategoryOperations.Recovery pending) {
    // A missing name in the stored request body yields an empty string in the message and search.
    String name = pending.request().path("body").path("name").asText("");
    RecordUi.Dialog dialog =
        new RecordUi.Dialog(
            this,
            "Review category request",
            "Search for “"
                + name
                + "” in Categories and check its details and image before clearing this request. An uncertain creation or attachment is never sent twice automatically.",
            "reviewCategoryDialog");
    dialog.footer.add(
        WorkspaceUi.action(
            "Search categories",
            "searchCategoryRecovery",
            false,
            () -> {
              dialog.dispose();
              // Setting the text fires the document listener, which schedules a debounced load
              // filtered by that name.
              search.setText(name);
              display(directory);
            }));
    JButton clear = WorkspaceUi.action("I've reviewed it", "clearCategoryRecovery", true, () -> {});
    clear.addActionListener(
        keyboard -> {
          if (dialog.busy()) return;
          busy = true;
          dialog.busy(true);
          clear.setEnabled(false);
          WorkspaceUi.background(
              () -> {
                // Returns true only because background hands its callback a result value.
                operations.clearReviewed();
                return true;
              },
              ignored -> {
                busy = false;
                dialog.busy(false);
                dialog.dispose();
                checkRecovery();
                notice.setText("Request cleared. Any remaining image changes can be selected again.");
              },
              error -> {
                busy = false;
                dialog.busy(false);
                clear.setEnabled(true);
                dialog.message.setText(error.getMessage());
                authenticationFailure(error, dialog);
              });
        });
    dialog.footer.add(clear);
    dialog.show(this, 360);
  }

  /** Creates a retryable service-state panel. */
  private JPanel state(String message, Runnable retry) {
    JPanel content = Theme.column();
    // A null message, such as an exception without detail, falls back to a generic prompt.
    Theme.add(content, RecordUi.copy(message == null ? "Please try again." : message, 14, Theme.MUTED));
    Theme.gap(content, 14);
    Theme.add(content, WorkspaceUi.action("Try again", "retryCategories", false, retry));
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(content, BorderLayout.NORTH);
    JPanel state = Theme.panel(new BorderLayout());
    state.add(Theme.scroll(holder));
    return state;
  }

  /** Converts a read error to user-facing text. */
  private static String readError(Exception error) {
    // Reads can simply be retried, so an interruption gets retry advice; other errors show their
    // own message.
    return connectionInterrupted(error)
        ? "Connection interrupted. Check your connection, then try again."
        : error.getMessage();
  }

  /** Converts a write error to user-facing text. */
  private static String writeError(Exception error) {
    // Writes may have reached the server before the connection dropped, so the wording says the
    // result is unconfirmed.
    return connectionInterrupted(error)
        ? "Connection interrupted; result unconfirmed."
        : error.getMessage();
  }

  /** Detects interrupted connections and request timeouts in the cause chain. */
  private static boolean connectionInterrupted(Exception error) {
    if (WorkspaceUi.connectionInterrupted(error)) return true;
    Throwable cause = error;
    // Walks at most five links: the error and four causes; for example wrapper, then IOException,
    // then HttpTimeoutException is found at the third link.
    for (int i = 0; cause != null && i < 5; i++, cause = cause.getCause())
      if (cause instanceof java.net.http.HttpTimeoutException) return true;
    return false;
  }

  /** Leaves session recovery to the application frame when needed. */
  private void authenticationFailure(Exception error) {
    authenticationFailure(error, null);
  }

  /** Leaves session recovery to the application frame when needed. */
  private void authenticationFailure(Exception error, JDialog dialog) {
    if (closed) return;
    // Only an ApiException with status 401 hands off, and only when canLeave; during a mutation or
    // unsaved edits the error stays on screen.
    if (error instanceof ApiException api
        && api.status == HttpURLConnection.HTTP_UNAUTHORIZED
        && canLeave()) {
      if (dialog != null) dialog.dispose();
      expired.accept(error);
    }
  }

  /** Shows and refreshes the directory when returning to this workspace. */
  public void returned() {
    // Shows the retained directory and refreshes the current page and recovery banner.
    display(directory);
    load(page);
    checkRecovery();
  }

  /** Reports whether this workspace can safely leave immediately. */
  public boolean canLeave() {
    // All three must hold: no mutation in flight, and any open media picker and editor each agree
    // to leave.
    return !busy && (media == null || media.canLeave()) && (editor == null || editor.canLeave());
  }

  /** Cancels pending listing reads. */
  private void cancelListingReads() {
    // Each reference is cleared after cancelling so a later call does not cancel the task twice.
    if (catalogueRead != null) {
      catalogueRead.cancel();
      catalogueRead = null;
    }
    if (imageRead != null) {
      imageRead.cancel();
      imageRead = null;
    }
  }

  /** Cancels visual callbacks and owned media browsing. */
  @Override
  public void close() {
    // closed is set first and both generations are bumped, so every in-flight callback returns
    // early; the timer stops, reads are cancelled and an open media browser is closed.
    closed = true;
    generation++;
    detailGeneration++;
    debounce.stop();
    cancelListingReads();
    if (media != null) media.close();
  }
}
