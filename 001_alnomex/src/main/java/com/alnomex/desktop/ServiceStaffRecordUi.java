/*
 * Static helpers that turn service staff JSON records (orders, dining sessions, people, addresses)
 * into display text, and build the Swing cards, fact boxes and blocks that panels stack into
 * columns. The field readers try several alternative JSON names through DisplayDates.first, then
 * format money, status and dates. The String methods render at once, while the matching *Text
 * methods return UiText so the label can be localized later. All message keys are resolved under
 * PREFIX through the two private ui overloads.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.Color;
import java.math.BigDecimal;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/** Compact readable presentation for service staff records. */
final class ServiceStaffRecordUi{
    /**
     * Namespace for every message key built by ui, so only the last part of each key appears at
     * call sites.
     */
    private static final String PREFIX="desktop.serviceStaffRecordUi.";
    private ServiceStaffRecordUi(){}
    /**
     * Reads whichever of the given field names DisplayDates.first picks and falls back to an empty
     * string, so callers test with isBlank instead of null.
     */
    static String text(JsonNode value,String...fields){return DisplayDates.first(value,fields).asText("");}
    /**
     * The record's own currency code wins, and the caller's fallback is used only when that code
     * is blank; either one is normalized by Money.code.
     */
    static String currency(JsonNode value,String fallback){var code=text(value,"currency_code","currencyCode");return Money.code(code.isBlank()?fallback:code);}
    /**
     * Collects the distinct normalized codes of the session and each of its orders, and returns
     * one only when exactly one code was found; for example, a USD session with a EUR order gives
     * two codes and returns "", as does a session with no codes at all.
     */
    static String sessionCurrency(JsonNode value,String fallback){var codes=new java.util.HashSet<String>();var code=text(value,"currency_code","currencyCode");if(!code.isBlank())codes.add(Money.code(code));for(var order:value.path("orders")){var orderCode=text(order,"currency_code","currencyCode");if(!orderCode.isBlank())codes.add(Money.code(orderCode));}return codes.size()==1?codes.iterator().next():"";}
    static String amount(JsonNode value,String currency,String...fields){return money(Json.number(DisplayDates.first(value,fields)),currency);}
    static String money(java.math.BigDecimal value,String currency){return moneyText(value,currency).render();}
    /**
     * A blank currency with a non-null amount shows the currencyUnavailable message rather than a
     * bare number, which is how mixed-currency sessions from sessionCurrency surface.
     */
    static UiText moneyText(java.math.BigDecimal value,String currency){return currency.isBlank()&&value!=null?ui("currencyUnavailable"):UiText.literal(Money.format(value,currency));}
    static String status(JsonNode value){return statusText(value).render();}
    /**
     * A blank status gives statusUnavailable; any other value is titled by OrderRecord.
     */
    static UiText statusText(JsonNode value){var status=text(value,"status");return status.isBlank()?ui("statusUnavailable"):OrderRecord.titleText(status);}
    /**
     * Tries the four date field names in that order.
     */
    static String date(JsonNode value){return DisplayDates.dateTime(DisplayDates.first(value,"createdAt","created_at","order_date","date"));}
    static String orderSummary(JsonNode value,String fallbackCurrency){return orderSummaryText(value,fallbackCurrency).render();}
    /**
     * The description slot carries its own trailing newline, so an empty description leaves no
     * blank line in the template; total and balance each try alternative field names but share one
     * currency.
     */
    static UiText orderSummaryText(JsonNode value,String fallbackCurrency){var currency=currency(value,fallbackCurrency);var description=text(value,"order_desc","description");return ui("totalBalance",java.util.Map.of("value1",statusText(value),"value2",date(value),"value3",description.isBlank()?"":description+"\n","value4",amount(value,currency,"total","total_amount","amount"),"value5",amount(value,currency,"balance","outstanding")));}
    static BigDecimal sessionBalance(JsonNode value){return Json.number(DisplayDates.first(value,"total_balance","totalBalance","outstanding"));}
    static String sessionSummary(JsonNode value,String fallbackCurrency){return sessionSummaryText(value,fallbackCurrency).render();}
    /**
     * The order count prefers the length of an orders array, then order_count or total_orders,
     * then a dash; for example, an orders array of 3 shows "3" even if order_count says 5.
     */
    static UiText sessionSummaryText(JsonNode value,String fallbackCurrency){var session=new DiningSessionRecord(value);var count=value.path("orders").isArray()?String.valueOf(value.path("orders").size()):text(value,"order_count","total_orders").isBlank()?"—":text(value,"order_count","total_orders");return ui("startedOrdersItemsBalance",java.util.Map.of("value1",statusText(value),"value2",DisplayDates.dateTime(session.started()),"value3",count,"value4",session.itemCount(),"value5",moneyText(sessionBalance(value),sessionCurrency(value,fallbackCurrency))));}
    /**
     * The caret never adjusts visibility and never updates, so setting text inside a scroll pane
     * does not pull the view to the caret; the 20 columns fix the preferred width.
     */
    static JTextArea copy(String value,int size,Color color){var text=RecordUi.copy(value,size,color);text.setColumns(20);var caret=new DefaultCaret(){@Override protected void adjustVisibility(java.awt.Rectangle bounds){}};caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);text.setCaret(caret);return text;}
    /**
     * A blank summary is skipped together with its gap; the view action sits at the top of the
     * east side and is added only when a Runnable is given.
     */
    static javax.swing.JPanel record(String title,String summary,String viewLabel,Runnable view){var card=RecordUi.card(10);var copy=Theme.column();var titleLabel=copy(title,15,Theme.INK);titleLabel.setFont(Theme.font(15,true));Theme.add(copy,titleLabel);if(!summary.isBlank()){Theme.gap(copy,4);Theme.add(copy,copy(summary,12,Theme.MUTED));}card.add(copy);if(view!=null){var action=Theme.panel(new java.awt.BorderLayout());action.add(LocalizedText.action(ui("view"),viewLabel,false,view),java.awt.BorderLayout.NORTH);card.add(action,java.awt.BorderLayout.EAST);}return card;}
    /**
     * Unlike the String variant, this always adds the summary and its gap, even if the text
     * renders empty.
     */
    static javax.swing.JPanel record(UiText title,UiText summary,String viewLabel,Runnable view){var card=RecordUi.card(10);var copy=Theme.column();var titleLabel=LocalizedText.copy(title,15,Theme.INK,true);Theme.add(copy,titleLabel);Theme.gap(copy,4);Theme.add(copy,LocalizedText.copy(summary,12,Theme.MUTED,false));card.add(copy);if(view!=null){var action=Theme.panel(new java.awt.BorderLayout());action.add(LocalizedText.action(ui("view"),viewLabel,false,view),java.awt.BorderLayout.NORTH);card.add(action,java.awt.BorderLayout.EAST);}return card;}
    /**
     * Rows are anchored NORTH in a WidthPanel so they keep their natural height instead of
     * stretching to the viewport.
     */
    static javax.swing.JScrollPane scrolling(javax.swing.JPanel rows){var content=new WorkspaceUi.WidthPanel();content.add(rows,java.awt.BorderLayout.NORTH);return Theme.scroll(content);}
    /**
     * On each resize the column count becomes width/180 clamped to 1..3; for example, 400px gives
     * 2 columns and 100px gives 1; the layout is revalidated only when the count changes.
     */
    static javax.swing.JPanel metrics(){var grid=Theme.panel(new java.awt.GridLayout(0,3,12,10));grid.addComponentListener(new java.awt.event.ComponentAdapter(){@Override public void componentResized(java.awt.event.ComponentEvent event){var columns=Math.max(1,Math.min(3,grid.getWidth()/180));var layout=(java.awt.GridLayout)grid.getLayout();if(layout.getColumns()!=columns){layout.setColumns(columns);grid.revalidate();}}});return grid;}
    /**
     * Blank values add nothing, so callers can pass absent fields and then check getComponentCount
     * to decide whether to show the block.
     */
    static void fact(javax.swing.JPanel parent,String title,String value){if(value.isBlank())return;var box=Theme.column();Theme.add(box,Theme.label(title,11,Theme.MUTED,false));Theme.gap(box,4);Theme.add(box,copy(value,14,Theme.INK));parent.add(box);}
    static void fact(javax.swing.JPanel parent,UiText title,String value){if(value.isBlank())return;var box=Theme.column();var label=Theme.label("",11,Theme.MUTED,false);Theme.add(box,LocalizedText.text(label,title));Theme.gap(box,4);Theme.add(box,copy(value,14,Theme.INK));parent.add(box);}
    /**
     * Blankness is judged on the rendered text of the UiText value.
     */
    static void fact(javax.swing.JPanel parent,UiText title,UiText value){if(value.render().isBlank())return;var box=Theme.column();var label=Theme.label("",11,Theme.MUTED,false);Theme.add(box,LocalizedText.text(label,title));Theme.gap(box,4);Theme.add(box,LocalizedText.copy(value,14,Theme.INK,false));parent.add(box);}
    /**
     * Each block is followed by a 10px gap in the rows column.
     */
    static void block(javax.swing.JPanel rows,String title,javax.swing.JPanel body){var card=RecordUi.card(12);card.add(Theme.label(title,16,Theme.INK,true),java.awt.BorderLayout.NORTH);card.add(body);Theme.add(rows,card);Theme.gap(rows,10);}
    static void block(javax.swing.JPanel rows,UiText title,javax.swing.JPanel body){var card=RecordUi.card(12);var heading=Theme.label("",16,Theme.INK,true);card.add(LocalizedText.text(heading,title),java.awt.BorderLayout.NORTH);card.add(body);Theme.add(rows,card);Theme.gap(rows,10);}
    /**
     * The name or email text, or the literal "Not recorded", is passed to OrderRecord.name as its
     * fallback.
     */
    static String person(JsonNode value){return OrderRecord.name(value,text(value,"name","email").isBlank()?"Not recorded":text(value,"name","email"));}
    /**
     * Prefers the name from OrderRecord.name, then the raw name or email field, then the localized
     * notRecorded message.
     */
    static UiText personText(JsonNode value){var fallback=text(value,"name","email");var name=OrderRecord.name(value,"");return !name.isBlank()?UiText.literal(name):!fallback.isBlank()?UiText.literal(fallback):ui("notRecorded");}
    /**
     * Joins the non-blank parts in fixed order with ", "; if all parts are blank it returns an
     * empty string.
     */
    static String address(JsonNode value){var parts=new java.util.ArrayList<String>();for(var field:java.util.List.of("address","city","state","country","post_code","landmark")){var part=text(value,field);if(!part.isBlank())parts.add(part);}return String.join(", ",parts);}
    private static UiText ui(String key){return UiText.key(PREFIX+key);}
    private static UiText ui(String key,java.util.Map<String,?>parameters){return UiText.key(PREFIX+key,parameters);}
}
