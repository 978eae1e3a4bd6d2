/*
 * Shows one paged, searchable list of order or session records fetched through a Loader callback
 * and keeps the records keyed by id in arrival order. load asks for page 0, which replaces the
 * records, or for the next page, which appends to them; each success then calls render. render
 * rebuilds the filtered rows, the summary and the footer from the stored records whenever data,
 * search text or status changes. A ticket counter drops stale callbacks, and the loading flag
 * blocks overlapping loads. A failed load keeps the loaded records and turns the footer button
 * into a retry of the same request.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** One paged, searchable activity list owned by the current server login. */
final class ServiceStaffActivityPanel extends JPanel {
    private static final String PREFIX = "desktop.serviceStaffActivityPanel.";
    /**
     * Fetches one zero-based page; each call must end in one of the two callbacks, because loading
     * is cleared only there, and until then every later load call returns at once.
     */
    interface Loader {
        void load(int page, Consumer<ServiceStaffWorkspaceReads.Page> success, Consumer<Exception> failure);
    }
    private final String kind, currency;
    private final Loader loader;
    private final Consumer<String> open;
    private final Function<Exception, String> failureText;
    /**
     * Keyed by the record's id text, so an id that comes back on a later page overwrites its
     * earlier copy in place and is not listed twice.
     */
    private final LinkedHashMap<String, JsonNode> records = new LinkedHashMap<>();
    private final JPanel rows = Theme.column();
    private final JTextField search = new JTextField();
    private final JComboBox<String> status = new JComboBox<>(new String[] {"all","active","closed","cancelled"});
    private final JTextArea summary = ServiceStaffRecordUi.copy("", 12, Theme.MUTED), notice = ServiceStaffRecordUi.copy("", 12, Theme.MUTED);
    private final JPanel footer = Theme.panel(new BorderLayout(10,6)), noticeRow = LoadingIndicator.beside(notice);
    private final JButton refresh, more;
    private final JScrollPane scroll;
    private UiText summaryText = UiText.literal(""); private UiText noticeText = UiText.literal("");
    /**
     * retryFirst remembers whether the last load asked for page 0, so a retry repeats that same
     * kind of request.
     */
    private boolean loading, last, failed, retryFirst;
    /**
     * page is -1 until the first success and is only advanced on success, so after a failure a
     * retry asks for the same page again.
     */
    private int page = -1, request;

    ServiceStaffActivityPanel(String kind, String currency, Loader loader, Consumer<String> open, Function<Exception,String> failureText) {
        super(new BorderLayout(0,10));
        setOpaque(false); setBorder(Theme.pad(12,20));
        this.kind=kind; this.currency=currency; this.loader=loader; this.open=open; this.failureText=failureText;
        LocalizedText.text(summary, () -> summaryText.render()); LocalizedText.text(notice, () -> noticeText.render());
        JPanel heading=Theme.panel(new BorderLayout(0,8)); JPanel title=Theme.panel(new BorderLayout(10,0)), filters=Theme.panel(new BorderLayout(10,0));
        title.add(LocalizedText.label(PREFIX + (kind.equals("orders") ? "myOrders" : "mySessions"), 22, Theme.INK, true), BorderLayout.WEST);
        JPanel summaryHolder=Theme.panel(new GridBagLayout()); GridBagConstraints summaryLayout=new GridBagConstraints(); summaryLayout.weightx=1; summaryLayout.fill=GridBagConstraints.HORIZONTAL; summaryHolder.add(summary,summaryLayout);
        title.add(summaryHolder); refresh=LocalizedText.action(ui("refresh"),"refreshServerList",false,() -> load(true));
        title.add(refresh,BorderLayout.EAST); heading.add(title,BorderLayout.NORTH);
        search.setName("serverListSearch"); LocalizedText.placeholder(search,PREFIX+(kind.equals("orders")?"searchLoadedOrders":"findATableOrSession")); filters.add(search);
        // The renderer shows a localized label for each raw status value, while filtering in
        // render still compares the raw value; only the sessions panel shows this filter.
        status.setName("serverSessionStatus"); status.setRenderer((list,value,index,selected,focus)->{JLabel label=(JLabel)new DefaultListCellRenderer().getListCellRendererComponent(list,value,index,selected,focus); label.setText(statusText(value).render()); return label;}); LocalizedText.bind(status,"locale",status::repaint); if(kind.equals("sessions")) filters.add(status,BorderLayout.EAST); heading.add(filters); summary.setName("serverListSummary"); add(heading,BorderLayout.NORTH);
        scroll=ServiceStaffRecordUi.scrolling(rows); scroll.setName("serverActivityScroll"); add(scroll); notice.setName("serverListNotice"); footer.add(noticeRow);
        // After a failure the button repeats the failed request; otherwise it loads page 0 if
        // nothing has loaded yet, else the next page.
        more=LocalizedText.action(ui("loadMore"),"serverNext",false,()->load(failed?retryFirst:page<0)); footer.add(more,BorderLayout.EAST); add(footer,BorderLayout.SOUTH);
        search.getDocument().addDocumentListener(WorkspaceUi.listener(()->render(true))); status.addActionListener(e->render(true));
        // Deferred so that loadNearEnd reads the scroll position after the wheel event has moved
        // the view.
        scroll.addMouseWheelListener(e->SwingUtilities.invokeLater(this::loadNearEnd));
        scroll.getVerticalScrollBar().addMouseListener(new MouseAdapter(){@Override public void mouseReleased(MouseEvent e){loadNearEnd();}});
        load(true);
    }

    private void load(boolean first){
        // next is 0 for a first load, else page + 1, so with page 2 loaded this asks for page 3;
        // the ticket marks this request as the current one.
        if(loading)return; noticeRow.setVisible(true); footer.setVisible(true); loading=true; failed=false; retryFirst=first; int ticket=++request, next=first?0:page+1;
        refresh.setEnabled(false); more.setEnabled(false); noticeText=ui(first?"loading":"loadingMoreOrders"); notice.setText(noticeText.render());
        LoadingIndicator.setBusy(notice,true);
        loader.load(next,result->{
            // A callback whose ticket is no longer the latest request is ignored entirely.
            if(ticket!=request)return; Point position=scroll.getViewport().getViewPosition();
            if(first)records.clear(); for(JsonNode row:result.rows())records.put(row.path("id").asText(),row.deepCopy()); page=next; last=result.last(); loading=false; failed=false;
            LoadingIndicator.setBusy(notice,false); refresh.setEnabled(true); noticeText=UiText.literal(""); notice.setText(""); noticeRow.setVisible(false);
            // For appended pages the viewport position from before render is put back, so the
            // reader stays where they were instead of jumping.
            render(first); if(!first)SwingUtilities.invokeLater(()->scroll.getViewport().setViewPosition(position));
        },error->{
            if(ticket!=request)return; loading=false; failed=true; LoadingIndicator.setBusy(notice,false); refresh.setEnabled(true);
            // With nothing loaded only the failure text is shown; otherwise it is combined with a
            // note that the loaded records are kept.
            UiText base=UiText.literal(failureText.apply(error)); noticeText=records.isEmpty()?base:ui("failureRetained",Map.of("value1",base,"value2",ui("loadedRecordsAreRetained")));
            // The retry button is shown here even in the sessions panel, where render would
            // otherwise hide it.
            notice.setText(noticeText.render()); LocalizedText.text(more,ui("retry")); more.setVisible(true); more.setEnabled(true);
        });
    }

    /** Loads the next order page once the list is scrolled near its end. */
    private void loadNearEnd(){
        JScrollBar bar=scroll.getVerticalScrollBar();
        // Fires within 100 pixels of the bottom: with maximum 2000 and visible 600, a value of
        // 1300 gives 1900 ≥ 1900 and loads. The value > 0 test means a list that has not been
        // scrolled never auto-loads.
        if(kind.equals("orders")&&isShowing()&&!loading&&!last&&!failed&&page>=0&&bar.getValue()>0&&bar.getValue()+bar.getVisibleAmount()>=bar.getMaximum()-100)load(false);
    }

    private void render(boolean resetScroll){
        // An empty query matches every record, because contains("") is always true.
        Point prior=scroll.getViewport().getViewPosition(); rows.removeAll(); String query=search.getText().trim().toLowerCase(Locale.ROOT); int visible=0;
        for(JsonNode row:records.values()){
            String id=row.path("id").asText();
            String searchable=kind.equals("orders")?(ServiceStaffRecordUi.text(row,"reference")+" "+ServiceStaffRecordUi.text(row,"order_desc","description")+" "+ServiceStaffRecordUi.text(row,"status")+" "+id).toLowerCase(Locale.ROOT)
                :new DiningSessionRecord(row).searchable();
            // Sessions must also match the chosen status, case-insensitively, unless "all" is
            // selected.
            String chosen=String.valueOf(status.getSelectedItem()); if(!searchable.contains(query)||(kind.equals("sessions")&&!"all".equals(chosen)&&!row.path("status").asText().equalsIgnoreCase(chosen)))continue;
            // Each row is named "server-<kind>-<id>", and clicking it passes the id to the open
            // callback.
            visible++; UiText rowTitle=kind.equals("orders") ? ui("order",Map.of("value1",ServiceStaffRecordUi.text(row,"reference","id"))) : ui("session.0870cbc8",Map.of("value1",new DiningSessionRecord(row).table(),"value2",id)); Theme.add(rows,ServiceStaffRecordUi.record(rowTitle,kind.equals("orders")?ServiceStaffRecordUi.orderSummaryText(row,currency):ServiceStaffRecordUi.sessionSummaryText(row,currency),"server-"+kind+"-"+id,()->open.accept(id))); Theme.gap(rows,8);
        }
        if(visible==0)Theme.add(rows, LocalizedText.copy(emptyText(),14,Theme.MUTED,false));
        // The orders summary compares the rows shown after filtering with all loaded records.
        summaryText=kind.equals("orders") ? ui("shownLoaded",Map.of("value1",visible,"value2",records.size(),"value3",last ? ui("allPagesLoaded") : "")) : sessionTotals(); summary.setText(summaryText.render());
        // After a failure the retry label and state set by load are left alone.
        if(!failed){LocalizedText.text(more,ui("loadMore")); more.setVisible(kind.equals("orders")&&!last); more.setEnabled(!loading);}
        // The footer is hidden when it has neither a notice nor a button; the view then goes back
        // to the top or to its prior position.
        footer.setVisible(noticeRow.isVisible()||more.isVisible()); rows.revalidate(); rows.repaint(); SwingUtilities.invokeLater(()->scroll.getViewport().setViewPosition(resetScroll?new Point():prior));
    }

    /**
     * Checked in order: still loading, nothing loaded at all, then loaded records that the filters
     * hide.
     */
    private UiText emptyText(){
        if(loading)return ui("loading");
        if(records.isEmpty())return kind.equals("orders") ? ui(last ? "noOrdersPlacedWithThisLogin" : "noOwnOrdersLoadedYetLoadMoreToContinue") : ui("noSessionsAssignedToYouYet");
        return kind.equals("sessions") ? ui("noMatchesTryAnotherSearchOrStatus") : ui(last ? "noMatchesTryAnotherSearch" : "noMatchesInTheLoadedRecordsTryAnotherSearchOr");
    }

    private UiText sessionTotals(){
        // TreeMap sorts currency codes, so the joined balances always come out in the same order.
        int active=0,unknown=0; Map<String,BigDecimal> totals=new java.util.TreeMap<>();
        for(JsonNode row:records.values()){
            // Only active sessions count; one with no balance or a blank currency counts as
            // unknown. Active USD 10 and USD 5.50 plus one with no balance give USD 15.50 and an
            // unknown count of 1.
            DiningSessionRecord session=new DiningSessionRecord(row); if(!session.active())continue; active++; String code=ServiceStaffRecordUi.sessionCurrency(row,currency); BigDecimal balance=ServiceStaffRecordUi.sessionBalance(row);
            if(balance==null||code.isBlank())unknown++; else totals.merge(code,balance,BigDecimal::add);
        }
        String amounts=totals.entrySet().stream().map(e->ServiceStaffRecordUi.money(e.getValue(),e.getKey())+" "+e.getKey()).collect(java.util.stream.Collectors.joining(" / "));
        // With no known totals, the balance shows zero in the panel currency when there are no
        // unknowns, else the unavailable text.
        UiText balance=amounts.isBlank()?(unknown==0?ServiceStaffRecordUi.moneyText(BigDecimal.ZERO,currency):ui("unavailable.ba691ba0")):UiText.literal(amounts);
        UiText unavailable=unknown>0&&!amounts.isBlank()?ui("unavailable",Map.of("value1",unknown)):UiText.literal("");
        // value1 counts active sessions only, while value2 counts every loaded session.
        return ui("runningOpenBalance",Map.of("value1",active,"value2",records.size(),"value3",ui(records.size()==1?"session":"sessions"),"value4",balance,"value5",unavailable));
    }

    /**
     * Any value other than the three statuses, including "all", gets the all-statuses label.
     */
    private static UiText statusText(String value){return switch(value){case"active"->ui("active");case"closed"->ui("closed");case"cancelled"->ui("cancelled");default->ui("allStatuses");};}

    private static UiText ui(String suffix){return UiText.key(PREFIX+suffix);}private static UiText ui(String suffix,Map<String,?> values){return UiText.key(PREFIX+suffix,values);}
}
