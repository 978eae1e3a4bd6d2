/*
 * A Swing panel that lists either orders or sessions, loaded page by page through a Loader. Loaded
 * rows are merged into an id-keyed map, and every render rebuilds the list from that map, filtered
 * by the search text and, for sessions, by status. Loading state, the last loaded page and a
 * request ticket decide what Refresh, Load more/Retry and scrolling near the bottom will request.
 * Only the orders view pages further; the sessions view shows a running-balance summary instead of
 * a count.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Server Orders and Sessions pages with consistent search, progressive loading, and a pinned footer. */
final class ServiceStaffActivityPanel extends JPanel {
    /**
     * Pages are zero-based. The callbacks change Swing components directly, so they should run on
     * the event dispatch thread.
     */
    interface Loader {
        void load(int page, Consumer<ServiceStaffWorkspaceReads.Page> ready, Consumer<Exception> failed);
    }

    private final String kind;
    private final String currency;
    private final Loader loader;
    private final Consumer<String> open;
    private final Function<Exception, String> failureText;
    /**
     * Rows are keyed by their id text. A later page that repeats an id replaces the stored row but
     * keeps its original position.
     */
    private final LinkedHashMap<String, JsonNode> records = new LinkedHashMap<>();
    private final JPanel rows = Theme.column();
    private final JTextField search = new JTextField(); private final JComboBox<String> status = new JComboBox<>(
            new String[] { "All statuses", "Active", "Closed", "Cancelled" });
    private final JTextArea summary = ServiceStaffRecordUi.copy("", 12, Theme.MUTED);
    private final JTextArea notice = ServiceStaffRecordUi.copy("", 12, Theme.MUTED);
    private final JPanel footer = Theme.panel(new BorderLayout(10, 6));
    private final JPanel noticeRow = LoadingIndicator.beside(notice);
    private final JButton refresh; private final JButton more; private final JScrollPane scroll;
    /**
     * While loading is true, no other load can start. When a load fails, retryFirst tells Retry
     * whether to start again from page 0 or fetch the next page.
     */
    private boolean loading; private boolean last; private boolean failed; private boolean retryFirst;
    /**
     * A page value of -1 means no page has loaded yet. Each load takes a new request number as its
     * ticket.
     */
    private int page = -1; private int request;

    ServiceStaffActivityPanel(String kind, String currency, Loader loader, Consumer<String> open,
            Function<Exception, String> failureText) {
        super(new BorderLayout(0, 10)); setOpaque(false); setBorder(Theme.pad(12, 20));
        this.kind = kind; this.currency = currency; this.loader = loader; this.open = open; this.failureText = failureText;
        JPanel heading = Theme.panel(new BorderLayout(0, 8)); JPanel title = Theme.panel(new BorderLayout(10, 0));
        JPanel filters = Theme.panel(new BorderLayout(10, 0));
        title.add(Theme.label(kind.equals("orders") ? "My orders" : "My sessions", 22, Theme.INK, true), BorderLayout.WEST);
        JPanel summaryHolder = Theme.panel(new GridBagLayout()); GridBagConstraints summaryLayout = new GridBagConstraints();
        summaryLayout.weightx = 1; summaryLayout.fill = GridBagConstraints.HORIZONTAL; summaryHolder.add(summary, summaryLayout);
        title.add(summaryHolder);
        // Refresh always reloads from page 0 and discards the loaded records.
        refresh = WorkspaceUi.action("Refresh", "refreshServerList", false, () -> load(true)); title.add(refresh, BorderLayout.EAST);
        heading.add(title, BorderLayout.NORTH);
        search.setName("serverListSearch");
        search.putClientProperty("JTextField.placeholderText", kind.equals("orders")
                ? "Search loaded orders" : "Find a table or session");
        filters.add(search);
        // The status filter is only shown in the sessions view.
        status.setName("serverSessionStatus"); if (kind.equals("sessions")) filters.add(status, BorderLayout.EAST);
        heading.add(filters); summary.setName("serverListSummary"); add(heading, BorderLayout.NORTH);
        scroll = ServiceStaffRecordUi.scrolling(rows); scroll.setName("serverActivityScroll");
        add(scroll); notice.setName("serverListNotice"); footer.add(noticeRow);
        // After a failure this repeats the failed kind of load. Otherwise it loads the first page
        // if none has loaded yet, or else the next page.
        more = WorkspaceUi.action("Load more", "serverNext", false, () -> load(failed ? retryFirst : page < 0));
        footer.add(more, BorderLayout.EAST); add(footer, BorderLayout.SOUTH);
        search.getDocument().addDocumentListener(WorkspaceUi.listener(() -> render(true))); status.addActionListener(e -> render(true));
        // The check is deferred so the scroll bar has taken the wheel movement before its position
        // is read.
        scroll.addMouseWheelListener(e -> SwingUtilities.invokeLater(this::loadNearEnd));
        scroll.getVerticalScrollBar().addMouseListener(new MouseAdapter() { public void mouseReleased(MouseEvent e) { loadNearEnd(); } });
        load(true);
    }

    private void load(boolean first) {
        // The early return keeps only one request in flight at a time.
        if (loading) return; noticeRow.setVisible(true); footer.setVisible(true); loading = true; failed = false; retryFirst = first;
        // A first load asks for page 0. Otherwise it asks for the page after the last one loaded,
        // so with page 2 loaded it requests page 3.
        int ticket = ++request; int next = first ? 0 : page + 1; refresh.setEnabled(false); more.setEnabled(false);
        notice.setText(first ? "Loading…" : "Loading more orders…"); LoadingIndicator.setBusy(notice, true);
        loader.load(next, result -> {
            // A response whose ticket is no longer the latest request is ignored.
            if (ticket != request) return; var position = scroll.getViewport().getViewPosition();
            // Stored rows are deep copies, so later changes to the result's nodes do not reach the
            // map.
            if (first) records.clear(); for (JsonNode row : result.rows()) records.put(row.path("id").asText(), row.deepCopy());
            page = next; last = result.last(); loading = false; failed = false; LoadingIndicator.setBusy(notice, false);
            refresh.setEnabled(true); notice.setText(""); noticeRow.setVisible(false); render(first);
            // When a page is appended, this restores the position captured before rendering. It is
            // queued after render's own restore.
            if (!first) SwingUtilities.invokeLater(() -> scroll.getViewport().setViewPosition(position));
        }, error -> {
            // On failure the records already loaded stay on screen, and the Load more button
            // becomes Retry.
            if (ticket != request) return; loading = false; failed = true; LoadingIndicator.setBusy(notice, false); refresh.setEnabled(true);
            notice.setText(failureText.apply(error) + (records.isEmpty() ? "" : " Loaded records are retained.")); more.setText("Retry");
            more.setVisible(true); more.setEnabled(true);
        });
    }
    private void loadNearEnd() {
        JScrollBar bar = scroll.getVerticalScrollBar();
        // Paging only happens for orders in a visible panel with no load running, more pages left,
        // no pending failure, at least one page loaded and the list scrolled off the top. For
        // example, with maximum 2000, visible amount 600 and value 1300, the sum is 1900, which
        // meets 2000 - 100, so the next page loads.
        if (kind.equals("orders") && isShowing() && !loading && !last && !failed && page >= 0 && bar.getValue() > 0
                && bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 100) load(false);
    }
    private void render(boolean resetScroll) {
        // The query is lowercased with Locale.ROOT so matching does not depend on the user's
        // locale. An empty query matches every row.
        var prior = scroll.getViewport().getViewPosition(); rows.removeAll(); String query = search.getText().trim().toLowerCase(Locale.ROOT);
        int visible = 0; for (JsonNode row : records.values()) {
            String id = row.path("id").asText();
            String searchable = kind.equals("orders") ? (ServiceStaffRecordUi.text(row, "reference") + " "
                    + ServiceStaffRecordUi.text(row, "order_desc", "description") + " "
                    + ServiceStaffRecordUi.text(row, "status") + " " + id).toLowerCase(Locale.ROOT)
                    : new DiningSessionRecord(row).searchable();
            if (!searchable.contains(query)) continue;
            // Index 0, "All statuses", turns the filter off. Otherwise the row's status must equal
            // the selected label, ignoring case.
            if (kind.equals("sessions") && status.getSelectedIndex() != 0 && !row.path("status").asText()
                    .equalsIgnoreCase(String.valueOf(status.getSelectedItem()))) continue;
            visible++; String title = kind.equals("orders")
                    ? "Order " + ServiceStaffRecordUi.text(row, "reference", "id")
                    : new DiningSessionRecord(row).table() + " · Session " + id;
            Theme.add(rows, ServiceStaffRecordUi.record(title, kind.equals("orders")
                    ? ServiceStaffRecordUi.orderSummary(row, currency) : ServiceStaffRecordUi.sessionSummary(row, currency),
                    "server-" + kind + "-" + id, () -> open.accept(id))); Theme.gap(rows, 8);
        }
        // The empty message is chosen in order: still loading, then nothing loaded, then filters
        // matching nothing. The wording depends on the kind and on whether the last page has
        // arrived.
        if (visible == 0) Theme.add(rows, ServiceStaffRecordUi.copy(loading ? "Loading…" : records.isEmpty()
                ? (kind.equals("orders") ? (last ? "No orders placed with this login." : "No own orders loaded yet. Load more to continue.")
                : "No sessions assigned to you yet.")
                : (kind.equals("sessions") ? "No matches. Try another search or status."
                        : (last ? "No matches. Try another search." : "No matches in the loaded records. Try another search or load more orders.")),
                14, Theme.MUTED));
        if (kind.equals("orders")) summary.setText(visible + " shown · " + records.size() + " loaded" + (last ? " · All pages loaded" : ""));
        else summary.setText(sessionTotals());
        // After a failure the button keeps the Retry state set by the failure handler.
        if (!failed) { more.setText("Load more"); more.setVisible(kind.equals("orders") && !last); more.setEnabled(!loading); }
        // The footer hides when it has neither a notice nor a button to show.
        footer.setVisible(noticeRow.isVisible() || more.isVisible()); rows.revalidate(); rows.repaint();
        // Filter changes jump back to the top, while other renders keep the prior position.
        SwingUtilities.invokeLater(() -> scroll.getViewport().setViewPosition(resetScroll ? new Point() : prior));
    }
    /**
     * Only active sessions are counted. Balances are summed per currency code in code order. A
     * session with no balance or a blank code counts as unavailable. For example, active sessions
     * with 10 EUR, 5 EUR, 3 USD and one without a balance give "4 running", the amounts "15 EUR /
     * 3 USD" as formatted by money, and "1 unavailable". With no amounts at all the balance shows
     * zero in the panel currency, or "unavailable" if any session lacked data.
     */
    private String sessionTotals() {
        int active = 0; int unknown = 0; java.util.Map<String, java.math.BigDecimal> totals = new java.util.TreeMap<>();
        for (JsonNode row : records.values()) {
            DiningSessionRecord session = new DiningSessionRecord(row); if (!session.active()) continue; active++;
            String code = ServiceStaffRecordUi.sessionCurrency(row, currency); var balance = ServiceStaffRecordUi.sessionBalance(row);
            if (balance == null || code.isBlank()) unknown++; else totals.merge(code, balance, java.math.BigDecimal::add);
        }
        String amounts = totals.entrySet().stream().map(e -> ServiceStaffRecordUi.money(e.getValue(),
                e.getKey()) + " " + e.getKey()).collect(Collectors.joining(" / "));
        return active + " running · " + records.size() + (records.size() == 1 ? " session" : " sessions")
                + " · Open balance: " + (amounts.isBlank() ? (unknown == 0
                ? ServiceStaffRecordUi.money(java.math.BigDecimal.ZERO, currency) : "unavailable") : amounts)
                + (unknown > 0 && !amounts.isBlank() ? " · " + unknown + " unavailable" : "");
    }
}
