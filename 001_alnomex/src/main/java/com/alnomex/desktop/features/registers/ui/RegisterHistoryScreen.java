/*
 * Shows register shifts as a paged list of cards, with tabs for active shifts and closed history.
 * When the service reports that filtering is available, the list can also be narrowed to one
 * outlet or staff member and an opening-date range. The constructor builds the heading, the tabs,
 * a collapsible filter panel, the scrolling card list and the paging footer, then loads page 0 of
 * active shifts. Tab switches and the filter buttons rebuild the stored query and reload page 0,
 * while refresh, retry and the paging buttons reload relative to the current page. Background
 * callbacks check the disposed flag that close() sets, so replies arriving late do nothing.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Fields are read and written by the constructor, button actions and background callbacks, and
 * each callback returns early once disposed is set.
 */
public final class RegisterHistoryScreen extends JPanel {
    /**
     * Every ui() key gets this prefix, so ui("back") looks up
     * "registers.registerHistoryScreen.back"; the date placeholders pass the full key themselves.
     */
    private static final String PREFIX = "registers.registerHistoryScreen.";
    private final RegisterOperations service;
    /**
     * expired returns true when it has handled the exception itself, and both load paths then skip
     * their own error display. When openDetail is null, cards get no open-details button and are
     * not clickable.
     */
    private final Function<Exception,Boolean> expired; private final Consumer<String> openDetail;
    /**
     * kind is "all", "outlet" or "staff", and id is empty for "all". filter() copies the id into
     * outletId or staffId by kind, and leaves both empty otherwise.
     */
    private record Scope(String kind,String id,UiText title){}
    /**
     * statusText keeps the UiText behind the status area, so the LocalizedText binding can
     * re-render it in a new language.
     */
    private final JPanel list=Theme.column(); private final JTextArea status=RecordUi.copy("",12,RegisterUi.SECONDARY); private UiText statusText=UiText.literal("");
    /**
     * These buttons are created in the constructor because their actions call instance methods
     * such as select and load.
     */
    private final JButton active,closed,previous,next,refresh,apply; private final JComboBox<Scope> scope=Theme.comboBox(); private final JTextField from=new JTextField(10),to=new JTextField(10);
    private final JPanel filterPanel=Theme.column();
    /**
     * Shown only after a choices load fails for a reason other than an expired session.
     */
    private final JPanel choiceError=Theme.panel(new BorderLayout(10,0));
    /**
     * The caption changes to show how many filters are applied, or a retry hint after choices fail
     * to load.
     */
    private final JButton filterToggle=LocalizedText.action(ui("filters"),"toggleRegisterFilters",false,this::toggleFilters);
    /**
     * The back button stays hidden until backToHome is given a non-null action, and does nothing
     * while home is null.
     */
    private Runnable home; private final JButton back=LocalizedText.action(ui("back"),"registersBack",false,()->{if(home!=null)home.run();});
    /**
     * request is a generation counter that each load and close() increment, so a reply compares
     * its captured number against the current one. page is zero-based and is set when a load
     * starts. busy is true while a list load is in flight, and detail clicks are ignored then.
     * choicesRequested makes the first opening of the filter panel fetch choices, and a failure
     * resets it. choicesLoading blocks overlapping fetches. onlyOpen is the chosen tab, while
     * query holds the last accepted filters.
     */
    public void backToHome(Runnable action){home=action;back.setVisible(action!=null);} private int page,request; private boolean onlyOpen=true,disposed,busy,choicesRequested,choicesLoading; private RegisterOperations.Query query; private WorkspaceUi.ReadTask readTask;
    /**
     * Builds the screen without detail navigation, so no register card can be opened.
     */
    public RegisterHistoryScreen(RegisterOperations service,Function<Exception,Boolean> expired){this(service,expired,null);}
    public RegisterHistoryScreen(RegisterOperations service,Function<Exception,Boolean> expired,Consumer<String> openDetail){super(new BorderLayout(0,8));this.service=service;this.expired=expired;this.openDetail=openDetail;setName("registerHistory");setOpaque(false);setBorder(Theme.pad(12,18));
        JPanel top=Theme.column(); JPanel heading=Theme.panel(new BorderLayout(12,0)); back.setVisible(false);RegisterUi.compact(back);heading.add(RegisterUi.left(back),BorderLayout.WEST);heading.add(LocalizedText.text(Theme.label("",20,Theme.INK,true),ui("registers"))); JPanel toolbar=RegisterUi.card(6); JPanel tools=Theme.column();
        // Refresh reloads the current page with the stored query, so dates typed but not applied
        // are ignored. The filter toggle is hidden when the service cannot filter.
        active=LocalizedText.action(ui("activeShifts"),"registersActive",true,()->select(true));closed=LocalizedText.action(ui("closedHistory"),"registersClosed",false,()->select(false));refresh=LocalizedText.action(ui("refresh"),"refreshHistory",false,()->load(page));refresh.setIcon(new Theme.Glyph("refresh",16,RegisterUi.SECONDARY));RegisterUi.compact(active);RegisterUi.compact(closed);RegisterUi.compact(refresh);RegisterUi.compact(filterToggle);filterToggle.setVisible(service.filteringAvailable());heading.add(RegisterUi.left(refresh),BorderLayout.EAST);Theme.add(top,heading);Theme.gap(top,8); JPanel tabs=Theme.panel(new BorderLayout(10,0)); tabs.add(RegisterUi.left(active,closed)); tabs.add(RegisterUi.left(filterToggle),BorderLayout.EAST); Theme.add(tools,tabs);
        // The renderer renders each Scope title at paint time, so the binding only needs to
        // repaint and revalidate the box after a language change. The first item is always the
        // unfiltered "all" scope.
        scope.setName("registerScope");scope.setFont(Theme.font(12,false));scope.addItem(new Scope("all","",ui("allStaffOutlets")));scope.setPreferredSize(new Dimension(245,40));scope.setRenderer(new DefaultListCellRenderer(){public Component getListCellRendererComponent(JList<?>list,Object value,int index,boolean selected,boolean focus){super.getListCellRendererComponent(list,value,index,selected,focus);setText(value instanceof Scope s?s.title().render():"");return this;}});LocalizedText.bind(scope,"renderer",()->{scope.repaint();scope.revalidate();});
        // Clear selects index 0, the "all" scope, and blanks both dates before applying, which
        // reloads page 0 on the current tab.
        from.setName("registerFrom");to.setName("registerTo");LocalizedText.placeholder(from,"registers.registerHistoryScreen.yyyyMmDd");LocalizedText.placeholder(to,"registers.registerHistoryScreen.yyyyMmDd");from.setPreferredSize(new Dimension(128,40));to.setPreferredSize(new Dimension(128,40));apply=LocalizedText.action(ui("apply"),"applyRegisterFilters",false,this::filter);RegisterUi.compact(apply);JButton reset=LocalizedText.action(ui("clear"),"clearRegisterFilters",false,()->{scope.setSelectedIndex(0);from.setText("");to.setText("");filter();});RegisterUi.compact(reset);
        // The filter controls and the choices error row are added only when filtering is
        // available. Otherwise filterPanel stays empty and its toggle stays hidden.
        if(service.filteringAvailable()){Theme.add(filterPanel,RegisterUi.flow(8,RegisterUi.field(ui("staffOrOutlet"),scope),RegisterUi.field(ui("openedFrom"),from),RegisterUi.field(ui("to"),to),apply,reset));choiceError.add(LocalizedText.copy(ui("staffAndOutletChoicesCouldNotLoadYouCanStill"),12,RegisterUi.AMBER,false));choiceError.add(LocalizedText.action(ui("retryChoices"),"retryRegisterChoices",false,this::loadChoices),BorderLayout.EAST);choiceError.setVisible(false);Theme.add(filterPanel,choiceError);filterPanel.setVisible(false);Theme.add(tools,filterPanel);}toolbar.add(tools);Theme.add(top,toolbar);add(top,BorderLayout.NORTH);
        // Previous and next reload page±1, and load ignores a negative page. After each reply,
        // closed history is always paged, while active shifts are paged only if the reply says so.
        // The page count is at least 1, taken from total_pages. For example, zero-based page 1
        // with total_pages 3 enables both buttons because 1>0 and 2<3. The constructor finishes by
        // storing an unfiltered active query and loading page 0.
        JPanel center=Theme.panel(new BorderLayout());JPanel holder=new WorkspaceUi.WidthPanel();holder.add(list,BorderLayout.NORTH);center.add(Theme.scroll(holder));add(center);JPanel footer=Theme.panel(new BorderLayout(8,0));status.setName("registerHistoryStatus");LocalizedText.text(status,()->statusText.render());footer.add(LoadingIndicator.beside(status));previous=LocalizedText.action(ui("previous"),"historyPrevious",false,()->load(page-1));next=LocalizedText.action(ui("next"),"historyNext",false,()->load(page+1));RegisterUi.compact(previous);RegisterUi.compact(next);footer.add(RegisterUi.left(previous,next),BorderLayout.EAST);add(footer,BorderLayout.SOUTH);query=new RegisterOperations.Query(0,true,"","",null,null);load(0);}
    // select() keeps the previous tab when filter() rejects the entered dates; load() ignores replies from superseded requests.
    private void select(boolean value){if(onlyOpen==value)return;onlyOpen=value;filter();onlyOpen=query.onlyOpen();styleTabs();}private void styleTabs(){active.putClientProperty("FlatLaf.style",Theme.buttonStyle(onlyOpen));closed.putClientProperty("FlatLaf.style",Theme.buttonStyle(!onlyOpen));}private void toggleFilters(){filterPanel.setVisible(!filterPanel.isVisible());if(filterPanel.isVisible()&&!choicesRequested)loadChoices();revalidate();repaint();}private void loadChoices(){if(disposed||choicesLoading)return;choicesRequested=true;choicesLoading=true;scope.setEnabled(false);WorkspaceUi.background(()->service.filterChoices(),data->{if(disposed)return;choicesLoading=false;scope.setEnabled(true);Scope selected=(Scope)scope.getSelectedItem();scope.removeAllItems();scope.addItem(new Scope("all","",ui("allStaffOutlets")));choiceError.setVisible(false);for(JsonNode o:data.path("outlets"))scope.addItem(new Scope("outlet",o.path("id").asText(),ui("outlet",Map.of("value1",merchant(o,"name",ui("unnamedOutlet"))))));for(JsonNode s:data.path("staff"))scope.addItem(new Scope("staff",s.path("id").asText(),ui("staff",Map.of("value1",merchant(s,"name",ui("unnamedStaff"))))));if(selected!=null)for(int i=0;i<scope.getItemCount();i++)if(scope.getItemAt(i).kind().equals(selected.kind())&&scope.getItemAt(i).id().equals(selected.id()))scope.setSelectedIndex(i);updateFilterCaption();revalidate();},ex->{if(disposed)return;choicesLoading=false;choicesRequested=false;scope.setEnabled(true);if(!expired.apply(ex)){choiceError.setVisible(true);LocalizedText.text(filterToggle,ui("filtersRetryChoices"));RegisterUi.compact(filterToggle);revalidate();}});}private void updateFilterCaption(){int filters=(query.outletId().isBlank()&&query.staffId().isBlank()?0:1)+(query.from()==null?0:1);LocalizedText.text(filterToggle,filters==0?ui("filters"):ui("filters.64f62f50",Map.of("value1",filters)));RegisterUi.compact(filterToggle);}private void filter(){try{LocalDate start=from.getText().isBlank()?null:LocalDate.parse(from.getText().trim());LocalDate end=to.getText().isBlank()?null:LocalDate.parse(to.getText().trim());if((start==null)!=(end==null)){status(ui("chooseBothAStartAndEndDateOrLeaveBoth"));return;}if(start!=null&&end!=null&&start.isAfter(end)){status(ui("theStartDateMustBeOnOrBeforeTheEnd"));return;}Scope s=(Scope)scope.getSelectedItem();query=new RegisterOperations.Query(0,onlyOpen,s!=null&&s.kind().equals("outlet")?s.id():"",s!=null&&s.kind().equals("staff")?s.id():"",start,end);updateFilterCaption();filterPanel.setVisible(false);revalidate();load(0);}catch(DateTimeParseException e){status(ui("useDatesLike20260919OrLeaveTheDates"));}}private void load(int value){if(disposed||value<0)return;if(readTask!=null)readTask.cancel();int generation=++request;page=value;busy=true;previous.setEnabled(false);next.setEnabled(false);refresh.setEnabled(false);apply.setEnabled(false);boolean activeQuery=query.onlyOpen();RegisterOperations.Query requested=new RegisterOperations.Query(value,activeQuery,query.outletId(),query.staffId(),query.from(),query.to());status(ui("loadingRegisters"));showState(ui("loadingYourRegisters"),ui("gettingTheLatestShiftRecords"),false);readTask=WorkspaceUi.read(status,()->service.list(requested),data->{if(disposed||generation!=request)return;busy=false;refresh.setEnabled(true);apply.setEnabled(true);page=value;list.removeAll();JsonNode entries=rows(data,activeQuery);if(!entries.isArray()){showState(ui("weCouldNotReadTheseRegisters"),ui("tryAgainToLoadTheLatestRecords"),true);status(ui("registerResponseWasIncomplete"));return;}if(entries.isEmpty())showState(ui(activeQuery?"noActiveShiftsFound":"noClosedShiftsFound"),ui(activeQuery?"aRegisterAppearsHereAfterAStaffMemberStartsA":"closedRegistersAppearHereWithTheirFinalSalesAndCash"),false);for(JsonNode row:entries){Theme.add(list,record(row));Theme.gap(list,10);}boolean paginated=!activeQuery||data.path("paginated").asBoolean();int pages=Math.max(1,data.path("total_pages").asInt(1));status(paginated?ui("pageOfShiftsShown",Map.of("value1",page+1,"value2",pages,"value3",entries.size())):ui("activeShifts.74f50ccd",Map.of("value1",entries.size())));previous.setVisible(paginated);next.setVisible(paginated);previous.setEnabled(paginated&&page>0);next.setEnabled(paginated&&page+1<pages);list.revalidate();list.repaint();},ex->{if(disposed||generation!=request)return;busy=false;refresh.setEnabled(true);apply.setEnabled(true);if(expired.apply(ex))return;status(UiText.literal(WorkspaceUi.error(ex)));showState(ui("registersCouldNotLoad"),ui("weCouldnTLoadYourShiftsRefreshToTryAgain"),true);});}
    /**
     * Builds one register card. The currency comes from the row's currency_code, falling back to
     * the service default, and the heading falls back to "register {id}" when staff_name is blank.
     */
    private JPanel record(JsonNode row){String id=Json.text(row,"id");String currency=RegisterUi.text(row,"currency_code",service.currency());JPanel card=RegisterUi.card(12);card.setName("register-card-"+id);JPanel content=Theme.column();JPanel heading=Theme.panel(new BorderLayout(10,0));JPanel identity=Theme.column();UiText identityText=merchant(row,"staff_name",ui("register",Map.of("value1",id)));JLabel staff=LocalizedText.text(Theme.label("",15,Theme.INK,true),identityText);LocalizedText.bind(staff,"tooltip",()->staff.setToolTipText(identityText.render()));Theme.add(identity,staff);Theme.gap(identity,4);UiText locationText=RegisterUi.locationText(row);JLabel location=LocalizedText.text(Theme.label("",12,RegisterUi.SECONDARY,false),locationText);LocalizedText.bind(location,"tooltip",()->location.setToolTipText(locationText.render()));Theme.add(identity,location);heading.add(identity);heading.add(RegisterUi.natural(RegisterUi.badge(row)),BorderLayout.EAST);Theme.add(content,heading);Theme.gap(content,12);
        // live_totals_available defaults to true when absent. A false value swaps the sales total
        // for a pointer to the details view. On a closed row with a known difference, a positive
        // amount reads as short and is drawn in red; for example, 5 shows short by 5 formatted in
        // the currency, and -3 shows over by 3 in grey. Zero reads as balanced. Any other case
        // shows the register id. Detail actions are ignored while a load is running or after
        // close. The card's height is capped at its preferred size.
        JPanel facts=Theme.panel(new BorderLayout(12,0));JPanel time=Theme.column();Theme.add(time,LocalizedText.text(Theme.label("",12,RegisterUi.SECONDARY,false),ui("opened",Map.of("value1",dateText(row.path("opening_date"))))));Theme.gap(time,4);UiText state="closed".equals(RegisterUi.status(row))?ui("closed",Map.of("value1",dateText(row.path("closing_date")))):"open".equals(RegisterUi.status(row))?ui("shiftInProgress"):ui("statusUnavailable");Theme.add(time,LocalizedText.text(Theme.label("",12,"open".equals(RegisterUi.status(row))?Theme.GREEN:RegisterUi.SECONDARY,false),state));facts.add(time);JPanel sales=Theme.column();boolean liveTotals=row.path("live_totals_available").asBoolean(true);UiText total=liveTotals?UiText.literal(RegisterUi.money(row,"sales_total",currency)):ui("liveSales");Theme.add(sales,LocalizedText.text(Theme.label("",liveTotals?20:15,liveTotals?Theme.INK:Theme.BLUE,true),total));Theme.gap(sales,4);UiText salesText=!liveTotals?ui("seeTotalsInDetails"):row.hasNonNull("sales_count")?ui("sales",Map.of("value1",row.path("sales_count").asText())):ui("salesCountUnavailable");Theme.add(sales,LocalizedText.text(Theme.label("",11,RegisterUi.SECONDARY,false),salesText));facts.add(sales,BorderLayout.EAST);Theme.add(content,facts);Theme.gap(content,12);JPanel bottom=Theme.panel(new BorderLayout(8,0));bottom.setBorder(BorderFactory.createMatteBorder(1,0,0,0,Theme.LINE));UiText discrepancy=ui("register",Map.of("value1",id));BigDecimal amount=RegisterUi.totalDifference(row);if("closed".equals(RegisterUi.status(row))&&amount!=null)discrepancy=amount.signum()==0?ui("balancedAtClose"):ui(amount.signum()>0?"shortBy":"overBy",Map.of("value1",Money.format(amount.abs(),currency)));Color discrepancyColor=amount!=null&&amount.signum()>0?RegisterUi.RED:RegisterUi.SECONDARY;bottom.add(LocalizedText.text(Theme.label("",12,discrepancyColor,false),discrepancy));if(openDetail!=null&&!id.isBlank()){JButton view=LocalizedText.action(ui("openDetails"),"register-"+id,false,()->{if(!busy&&!disposed)openDetail.accept(id);});RegisterUi.compact(view);bottom.add(RegisterUi.left(view),BorderLayout.EAST);}Theme.add(content,bottom);card.add(content);if(openDetail!=null&&!id.isBlank())RegisterUi.clickable(card,()->{if(!busy&&!disposed)openDetail.accept(id);});card.setMaximumSize(new Dimension(Integer.MAX_VALUE,card.getPreferredSize().height));return card;}
    /**
     * Replaces the whole list with a single message card. The retry variant swaps the icon and
     * adds a button that reloads the current page with the stored query. status() stores the
     * UiText and shows its current rendering.
     */
    private void showState(UiText title,UiText description,boolean retry){list.removeAll();JPanel state=RegisterUi.card(24);JPanel body=Theme.column();Theme.add(body,RegisterUi.icon(retry?"refresh":"receipt",retry?RegisterUi.AMBER:Theme.BLUE));Theme.gap(body,16);Theme.add(body,LocalizedText.text(Theme.label("",20,Theme.INK,true),title));Theme.gap(body,8);Theme.add(body,LocalizedText.copy(description,13,RegisterUi.SECONDARY,false));if(retry){Theme.gap(body,16);Theme.add(body,LocalizedText.action(ui("tryAgain"),"retryRegisters",true,()->load(page)));}state.add(body);Theme.add(list,state);list.revalidate();list.repaint();}private void status(UiText text){statusText=text;status.setText(text.render());}
    /**
     * Returns the field's text as literal UiText, or the given localized fallback when that text
     * is blank.
     */
    private static UiText merchant(JsonNode node,String field,UiText fallback){String value=Json.text(node,field);return value.isBlank()?fallback:UiText.literal(value);}
    /**
     * Missing, null or blank values map to the localized "date unavailable" text. Other values are
     * formatted by DisplayDates.dateTime.
     */
    static UiText dateText(JsonNode value){return value.isMissingNode()||value.isNull()||value.asText().isBlank()?ui("dateUnavailable"):UiText.literal(DisplayDates.dateTime(value));}
    /**
     * Renders in the language active at the moment of the call, so the returned string does not
     * follow later language changes.
     */
    public static String date(JsonNode value){return dateText(value).render();}
    /**
     * The active tab prefers an "active_registers" array and falls back to "content", while closed
     * history always reads "content". If the chosen node is not an array, load shows the
     * incomplete-response state.
     */
    static JsonNode rows(JsonNode data,boolean onlyOpen){JsonNode preferred=data.path(onlyOpen?"active_registers":"content");return preferred.isArray()?preferred:data.path("content");}
    public void refresh(){load(page);}
    /**
     * Bumping request makes any pending reply look superseded, and disposed stops later loads,
     * choice fetches and detail clicks.
     */
    public void close(){disposed=true;request++;if(readTask!=null)readTask.cancel();}
    private static UiText ui(String suffix){return UiText.key(PREFIX+suffix);}
    /**
     * Same as ui(suffix), but passes placeholder values such as value1 into the localized text.
     */
    private static UiText ui(String suffix,Map<String,?> values){return UiText.key(PREFIX+suffix,values);}
}
