/*
 * Shows either the customer directory or the customer group directory, chosen once when the screen
 * is built. Customers come from the service page by page, using the search text, with a pager and
 * a masked line of registration counts. Groups are fetched once, cached in groupRows and filtered
 * locally by the search text. Typing restarts a debounce timer, Enter reloads at once, and refresh
 * clears the group cache before reloading. Rows open detail screens through the workspace, and
 * returned reloads after changes and moves focus back to the customer last opened.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class CustomersScreen extends CustomerPane {
  private final boolean groups;
  private final JTextField search = CustomerUi.field("customerSearch", "");
  private final JPanel rows = Theme.column();
  private final JScrollPane listScroll = CustomerUi.scrolling(rows);
  /**
   * Id of the customer last opened from this list; it stays empty until one is opened.
   */
  private String focusedId = "";
  private boolean restoreFocus;
  /**
   * Rebuilt on every customer load, so focus can go back to the button of the customer last
   * opened.
   */
  private final Map<String, JButton> customerButtons = new HashMap<>();
  private final CustomerUi.Pager pager;
  private final JLabel counts = Theme.label("Registration counts: *****", 12, RecordUi.SECONDARY, false);
  private final Timer debounce;
  /**
   * Last counts response; null until it arrives, and null again after a failed fetch.
   */
  private JsonNode registration;
  /**
   * Cached group list; null makes the next loadRows fetch it again.
   */
  private JsonNode groupRows;
  /**
   * While false, every count shows as *****; removeNotify sets it back to false.
   */
  private boolean revealed;
  /**
   * Set once rows have been rendered; returned only reloads after this is true.
   */
  private boolean loaded;
  /**
   * page is zero-based, as the fallback to pages() - 1 shows; size starts at 20 and is changed
   * through the pager.
   */
  private int page, size = 20;

  CustomersScreen(CustomersWorkspace workspace, boolean groups) { this(workspace, groups, false); }

  CustomersScreen(CustomersWorkspace workspace, boolean groups, boolean nested) {
    super(workspace);
    this.groups = groups;
    var customers = WorkspaceUi.action("Customers", "customersTab", !groups,
        () -> workspace.switchDirectory(false));
    // Each tab is hidden when the user lacks access to its section; clicking one replaces this
    // screen through switchDirectory.
    customers.setVisible(service.context().access().customers());
    var customerGroups = WorkspaceUi.action("Groups", "customerGroupsTab", groups,
        () -> workspace.switchDirectory(true));
    customerGroups.setVisible(service.context().access().customerGroups());
    var header = Theme.column();
    Theme.add(header, CustomerUi.heading(groups ? "Customer groups" : "Customers",
        groups ? "Organise customers into useful groups." : "Know your customers. Make every visit count.",
        back(nested), CustomerUi.actions(customers, customerGroups)));
    Theme.gap(header, 8);

    var toolbar = Theme.panel(new BorderLayout(10, 0));
    search.putClientProperty("JTextField.placeholderText",
        groups ? "Search group name or description" : "Search name, email or phone");
    toolbar.add(search);
    var refresh = WorkspaceUi.action("Refresh", "customersRefresh", false, this::refresh);
    var create = WorkspaceUi.action(groups ? "New group" : "New customer",
        groups ? "newCustomerGroup" : "newCustomer", true, () -> {
          // Passing null opens an empty form for a new group or customer.
          if (groups) workspace.push(new CustomerGroupForm(workspace, null));
          else workspace.edit(null);
        });
    toolbar.add(CustomerUi.actions(refresh, create), BorderLayout.EAST);
    toolbar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    Theme.add(header, toolbar);
    Theme.gap(header, 4);
    // The counts row exists only in customer mode.
    if (!groups) {
      var reveal = WorkspaceUi.action("Show counts", "customerCountsReveal", false, () -> {
        revealed = !revealed;
        showCounts();
      });
      reveal.setPreferredSize(new Dimension(128, 44));
      var countRow = Theme.panel(new BorderLayout());
      countRow.add(counts);
      countRow.add(reveal, BorderLayout.EAST);
      Theme.add(header, countRow);
      Theme.gap(header, 3);
    }
    Theme.add(header, CustomerUi.feedback(message));
    add(header, BorderLayout.NORTH);

    var list = RecordUi.card(6);
    list.add(listScroll);
    add(list);
    // Previous, next and page-size callbacks; a new size resets to the first page because the old
    // index may no longer exist.
    pager = new CustomerUi.Pager("customers", () -> {
      page--;
      loadRows();
    }, () -> {
      page++;
      loadRows();
    }, value -> {
      size = value;
      page = 0;
      loadRows();
    });
    // Hidden in group mode because groups are not paged.
    pager.setVisible(!groups);
    add(pager, BorderLayout.SOUTH);

    // Search reloads once typing pauses; Enter reloads immediately.
    debounce = new Timer(400, event -> {
      page = 0;
      loadRows();
    });
    debounce.setRepeats(false);
    search.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent event) { changed(); }
      public void removeUpdate(DocumentEvent event) { changed(); }
      public void changedUpdate(DocumentEvent event) { changed(); }
      private void changed() { debounce.restart(); }
    });
    search.addActionListener(event -> {
      // Stopping the timer keeps Enter from being followed by a second, identical load.
      debounce.stop();
      page = 0;
      loadRows();
    });
    refresh();
  }

  private JButton back(boolean nested) {
    var button = WorkspaceUi.action("← Back", "customersDirectoryBack", false, workspace::back);
    // Visible when there is a page below this one or a home action to run.
    button.setVisible(nested || workspace.hasHome());
    return button;
  }

  private void refresh() {
    // Clearing the cache makes a group refresh fetch from the service again.
    groupRows = null;
    loadRows();
    if (groups) return;
    WorkspaceUi.background(service::counts, value -> {
      // Results that arrive after the screen has closed are ignored.
      if (!closed) {
        registration = value;
        showCounts();
      }
    }, error -> {
      if (!closed) {
        registration = null;
        counts.setText("Registration counts unavailable");
      }
    });
  }

  private void showCounts() {
    // keys and labels are parallel arrays indexed together.
    var keys = new String[] {"today_count", "month_count", "year_count", "total_count"};
    var labels = new String[] {"Today", "Month", "Year", "Total"};
    var value = new StringBuilder();
    for (var i = 0; i < keys.length; i++) {
      if (i > 0) value.append("    ·    ");
      // For example, when revealed with today_count 1234, this gives "Today  1,234" in a locale
      // that groups with commas; a missing or null key gives "Unavailable".
      value.append(labels[i]).append("  ")
          .append(!revealed ? "*****"
              : (registration != null && registration.hasNonNull(keys[i])
                  ? "%,d".formatted(registration.path(keys[i]).asLong()) : "Unavailable"));
    }
    counts.setText(value.toString());
  }

  private void loadRows() {
    if (closed) return;
    if (groups) {
      // In group mode, searching filters the cached rows without another fetch.
      if (groupRows != null) {
        renderGroups();
        return;
      }
      load("Loading groups…", service::groups, result -> {
        groupRows = result;
        renderGroups();
      });
      return;
    }
    var query = new CustomerQuery(search.getText(), page, size);
    // Captured before the request, so the list keeps its scroll position after it is rebuilt.
    var position = listScroll.getViewport().getViewPosition();
    // While the request runs, the pager shows a placeholder state with one page and zero total.
    pager.state(page, 1, 0, size, true);
    load("Finding customers…", () -> service.list(query, false), result -> {
      // Requested page is past the end; fall back to the last available page.
      if (result.rows().isEmpty() && query.page() > 0) {
        // For example, asking for page 5 when only 3 pages exist reloads page 2. With 0 pages it
        // reloads page 0, whose empty result shows the empty state, so this does not loop.
        page = Math.max(0, result.pages() - 1);
        loadRows();
        return;
      }
      rows.removeAll();
      customerButtons.clear();
      // The page number in the result replaces the requested one.
      page = result.page();
      loaded = true;
      if (result.rows().isEmpty())
        empty(query.search().isBlank() ? "Your customer directory starts here"
                : "No customers match this search",
            query.search().isBlank()
                ? "Add your first customer to save contacts, delivery addresses and credit settings."
                : "Try a name, an email address or a phone number.");
      for (var customer : result.rows()) rows.add(customerRow(customer));
      pager.state(page, result.pages(), result.total(), query.size(), false);
      rows.revalidate();
      rows.repaint();
      // Deferred until after layout so focus and scroll are restored on the new rows. restoreFocus
      // is cleared only when this screen is still current, so otherwise the request stays pending.
      SwingUtilities.invokeLater(() -> {
        if (restoreFocus && workspace.current(this)) {
          var origin = customerButtons.get(focusedId);
          if (origin != null) origin.requestFocusInWindow();
          restoreFocus = false;
        }
        listScroll.getViewport().setViewPosition(position);
      });
    });
  }

  private JPanel customerRow(CustomerRecord customer) {
    var row = Theme.panel(new BorderLayout(12, 0));
    row.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.color(ColorToken.ROW_DIVIDER)),
        Theme.pad(7, 10)));
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
    row.setPreferredSize(new Dimension(600, 64));
    row.add(CustomerUi.avatar(customer), BorderLayout.WEST);

    var open = WorkspaceUi.action(customer.name(), "openCustomer-" + customer.id(), false,
        () -> {
          // Recorded before navigating, so a later reload can focus this row's button again.
          focusedId = customer.id();
          workspace.customer(customer.id());
        });
    customerButtons.put(customer.id(), open);
    open.setHorizontalAlignment(SwingConstants.LEFT);
    open.putClientProperty("FlatLaf.style", "borderWidth: 0; background: "
        + Theme.style(ColorToken.CARD) + "; foreground: " + Theme.style(ColorToken.TEXT_PRIMARY)
        + "; margin: 0,0,0,0");
    open.setFont(Theme.font(15, true));
    var name = Theme.panel(new BorderLayout(0, 5));
    name.add(open);
    var contact = Theme.label(String.join("  ·  ",
        Stream.of(customer.text("phone"), customer.text("email")).filter(value -> !value.isBlank())
            .toList()),
        12, RecordUi.SECONDARY, false);
    contact.setToolTipText(contact.getText());
    name.add(contact, BorderLayout.SOUTH);
    row.add(name);

    // The action itself does nothing; the listener below builds a fresh popup on each click.
    var more = WorkspaceUi.action("•••", "customerMore-" + customer.id(), false, () -> {});
    more.setPreferredSize(new Dimension(46, 40));
    more.addActionListener(event -> {
      var menu = new JPopupMenu();
      var edit = new JMenuItem("Edit customer");
      edit.setEnabled(!customer.system());
      edit.addActionListener(action -> load("Opening customer…",
          () -> service.detail(customer.id()), result -> {
            // Skipped if the user has moved to another page while the detail was loading.
            if (workspace.current(this)) workspace.edit(result);
          }));
      menu.add(edit);
      // The delete item appears only for non-system customers and only with delete permission.
      if (service.context().access().deleteCustomers() && !customer.system()) {
        var delete = new JMenuItem("Delete customer");
        delete.addActionListener(action -> CustomerUi.confirmation(this,
            "Delete " + customer.name() + "?",
            "This deletes the customer profile and its linked customer login. Previous orders remain in Sales History.",
            "Delete customer", () -> {
              service.delete(customer);
              return true;
            }, this::refresh));
        menu.add(delete);
      }
      menu.show(more, 0, more.getHeight());
    });
    var joined = Theme.label(customer.joined(), 11, RecordUi.SECONDARY, false);
    joined.setToolTipText(customer.joined());
    joined.setPreferredSize(new Dimension(170, 38));
    var trailing = CustomerUi.actions(joined, more);
    row.add(trailing, BorderLayout.EAST);
    row.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent event) {
        // The joined date is hidden on rows 800 px wide or narrower.
        joined.setVisible(row.getWidth() > 800);
      }
    });
    return row;
  }

  private void renderGroups() {
    rows.removeAll();
    var q = search.getText().trim().toLowerCase(Locale.ROOT);
    var count = 0;
    for (var group : groupRows) {
      var name = Json.text(group, "group_name");
      var description = Json.text(group, "description");
      // A blank query matches every group. Name and description are joined with a space, so a
      // query can span both: "vip north" matches the name "VIP" followed by a description starting
      // with "North".
      if (!(name + " " + description).toLowerCase(Locale.ROOT).contains(q)) continue;
      count++;
      var open = WorkspaceUi.action(name, "openGroup-" + Json.text(group, "id"), false,
          () -> workspace.group(Json.text(group, "id")));
      open.setHorizontalAlignment(SwingConstants.LEFT);
      open.setFont(Theme.font(15, true));
      var row = Theme.panel(new BorderLayout(12, 6));
      row.setBorder(Theme.pad(12, 12));
      row.setPreferredSize(new Dimension(650, 90));
      row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
      var text = Theme.panel(new BorderLayout(0, 5));
      text.add(open);
      var desc = Theme.label(description, 12, RecordUi.SECONDARY, false);
      desc.setToolTipText(description);
      text.add(desc, BorderLayout.SOUTH);
      row.add(text);
      var meta = Theme.column();
      // Falls back to "Open members" when the row has no customer_count.
      Theme.add(meta, RecordUi.badge(group.hasNonNull("customer_count")
          ? "%,d members".formatted(group.path("customer_count").asLong()) : "Open members", Theme.BLUE));
      Theme.gap(meta, 6);
      Theme.add(meta, Theme.label(DisplayDates.dateTime(group.path("created_at")), 11,
          RecordUi.SECONDARY, false));
      row.add(meta, BorderLayout.EAST);
      rows.add(row);
    }
    // count holds matching groups, not fetched ones, so a search with no matches shows the
    // no-match message.
    if (count == 0)
      empty(q.isBlank() ? "Bring the right customers together" : "No matching groups",
          q.isBlank() ? "Create a group, then choose the customers who belong in it."
              : "Try another group name or description.");
    rows.revalidate();
    rows.repaint();
    loaded = true;
  }

  private void empty(String title, String text) {
    var state = Theme.column();
    state.setBorder(Theme.pad(30, 20));
    Theme.add(state, Theme.label(title, 20, Theme.INK, true));
    Theme.gap(state, 10);
    Theme.add(state, RecordUi.copy(text, 13, RecordUi.SECONDARY));
    rows.add(state);
  }

  @Override
  void returned() {
    // Reloads only if a change was reported while away and a first load has already completed;
    // only that reload puts focus back on the last opened customer.
    restoreFocus = takeChanged() && loaded;
    if (restoreFocus) refresh();
  }

  @Override
  public void removeNotify() {
    // Any removal from the parent, such as the workspace showing another page, masks the counts
    // again.
    revealed = false;
    showCounts();
    super.removeNotify();
  }

  @Override
  public void close() {
    super.close();
    // Stopping the timer keeps a pending search from firing after close; loadRows also returns
    // early once the screen is closed.
    debounce.stop();
  }
}
