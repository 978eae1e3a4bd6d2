/*
 * Builds a read-only, scrolling summary of one register (shift) record for service staff. The
 * constructor either shows an empty-state card when the register has no id and returns early, or
 * stacks these parts in order: a header with a status badge and dates, three totals cards,
 * optional shift details, a breakdown by payment method, and a closing hint that a manager closes
 * the shift. Amounts use the register's currency_code, or the caller's fallback when that is
 * blank. Amounts that cannot be parsed show an "unavailable" message. The private helpers at the
 * bottom make the caret-stable text areas and metric cards that the constructor and the totals
 * layout rely on.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/** Shift-safe register presentation without till, reconciliation or finance actions. */
final class ServiceStaffRegisterPanel extends JPanel{
    /**
     * Message key namespace used by ui and by the two direct LocalizedText.label calls.
     */
    private static final String PREFIX="desktop.serviceStaffRegisterPanel.";
    ServiceStaffRegisterPanel(JsonNode register,String fallbackCurrency){
        super(new BorderLayout());
        setOpaque(false);
        setName("serverRegisterSummary");
        var body=Theme.column();
        // The body is anchored NORTH inside a WidthPanel so the column keeps its natural height
        // within the scroll pane.
        var content=new WorkspaceUi.WidthPanel();content.add(body,BorderLayout.NORTH);
        var scroll=Theme.scroll(content);
        scroll.setName("serverRegisterScroll");
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll);

        // A missing or blank id means there is no current register; the empty state is shown and
        // the constructor returns before any totals or currency work.
        if(register.path("id").asText("").isBlank()){
            var empty=RecordUi.card(20);
            var copy=Theme.column();
            empty.add(new JLabel(new Theme.Glyph("register",28,Theme.BLUE)),BorderLayout.WEST);
            addCopy(copy,ui("yourNextShiftStartsHere"),19,Theme.INK,true);
            Theme.gap(copy,8);
            addCopy(copy,ui("noCurrentRegisterOpenNewOrderToStartYourShift"),14,Theme.MUTED,false);
            Theme.gap(copy,12);
            addCopy(copy,ui("aManagerHandlesClosingAndCashReconciliation"),12,Theme.MUTED,false);
            empty.add(copy);
            Theme.add(body,empty);
            return;
        }

        // The register's currency applies to every amount below, including the payment summaries.
        var currency=register.path("currency_code").asText("");
        if(currency.isBlank())currency=fallbackCurrency;
        var shift=RecordUi.card(14);
        var header=Theme.column();
        var title=Theme.panel(new BorderLayout(12,0));
        var heading=Theme.column();
        addCopy(heading,ui("register",Map.of("value1",register.path("id").asText())),18,Theme.INK,true);
        var staff=register.path("staff_name").asText("");
        if(!staff.isBlank()){Theme.gap(heading,4);addCopy(heading,UiText.literal(staff),13,Theme.MUTED,false);}
        title.add(heading);
        var state=register.path("status").asText("");
        // OPEN and CLOSED are matched case-insensitively; any other value, blank included, gives
        // statusUnavailable. The badge is green only for OPEN and blue otherwise.
        var statusText=ui("OPEN".equalsIgnoreCase(state)?"openShift":"CLOSED".equalsIgnoreCase(state)?"closedShift":"statusUnavailable");
        var status=Theme.panel(new FlowLayout(FlowLayout.RIGHT,0,0));
        var badge=RecordUi.badge("","OPEN".equalsIgnoreCase(state)?Theme.GREEN:Theme.BLUE);
        LocalizedText.text(badge,statusText);
        status.add(badge);
        title.add(status,BorderLayout.EAST);
        Theme.add(header,title);
        Theme.gap(header,7);
        var opened=DisplayDates.dateTime(register.path("opening_date"));
        // When the formatted opening date starts with "Date ", the "opening" key is used and the
        // text is lower-cased with Locale.ROOT; any other result goes into the "opened" key
        // unchanged.
        addCopy(header,ui(opened.startsWith("Date ")?"opening":"opened",Map.of("value1",opened.startsWith("Date ")?opened.toLowerCase(java.util.Locale.ROOT):opened)),12,Theme.MUTED,false);
        // The closing line appears only when closing_date is present and not JSON null.
        if(register.hasNonNull("closing_date")){Theme.gap(header,4);addCopy(header,ui("closed",Map.of("value1",DisplayDates.dateTime(register.path("closing_date")))),12,Theme.MUTED,false);}
        shift.add(header);
        Theme.add(body,shift);
        Theme.gap(body,12);

        var sales=amountText(register,"sales_total",currency);
        var outstanding=amountText(register,"outstanding",currency);
        var opening=amountText(register,"opening_float",currency);
        // Totals are laid out as one row of three cards, or stacked into one column, depending on
        // how wide the amounts are.
        var totals=new JPanel(new GridLayout(1,3,10,0)){
            // Before each layout this measures the widest amount string plus the card and text
            // insets and 4px, and compares it with one column's width, which is the panel width
            // minus the two 10px gaps, divided by 3. For example, a width of 620 gives 200 per
            // column, so a preferred width of 230 switches to 3 rows with 10px vertical gaps.
            // Every child must be a card from metric, because its registerAmount property is cast
            // and dereferenced here.
            @Override public void doLayout(){int preferred=0;for(var item:getComponents()){var card=(JComponent)item;var amount=(JTextArea)card.getClientProperty("registerAmount");var cardInsets=card.getInsets();var amountInsets=amount.getInsets();var amountWidth=amount.getFontMetrics(amount.getFont()).stringWidth(amount.getText());preferred=Math.max(preferred,amountWidth+cardInsets.left+cardInsets.right+amountInsets.left+amountInsets.right+4);}var eachColumn=(getWidth()-20)/3;boolean stacked=eachColumn<preferred;var layout=(GridLayout)getLayout();int columns=stacked?1:3;if(layout.getColumns()!=columns){setLayout(new GridLayout(stacked?3:1,columns,stacked?0:10,stacked?10:0));revalidate();}super.doLayout();}
        };
        totals.setOpaque(false);
        totals.setName("serverRegisterTotals");
        totals.add(metric("sales_total",ui("salesTotal"),sales,ui("valueOfOrdersInThisShift"),Theme.BLUE));
        totals.add(metric("outstanding",ui("outstanding"),outstanding,ui("amountStillUnpaid"),Theme.INK));
        totals.add(metric("opening_float",ui("openingFloat"),opening,ui("cashAtTheStartOfTheShift"),Theme.INK));
        Theme.add(body,totals);
        Theme.gap(body,12);

        // Each fact with a blank value adds nothing, so the shift details block is added only when
        // at least one fact produced a box.
        var detail=ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(detail,ui("outlet"),place(register,"outlet","outlet_id"));
        ServiceStaffRecordUi.fact(detail,ui("station"),place(register,"station","station_id"));
        ServiceStaffRecordUi.fact(detail,ui("openingNote"),ServiceStaffRecordUi.text(register,"opening_note"));
        ServiceStaffRecordUi.fact(detail,ui("closingNote"),ServiceStaffRecordUi.text(register,"closing_note"));
        ServiceStaffRecordUi.fact(detail,ui("platform"),ServiceStaffRecordUi.text(register,"platform"));
        // Recorded-in is shown only when online is a real JSON boolean; a string or a missing
        // value is skipped.
        if(register.path("online").isBoolean())ServiceStaffRecordUi.fact(detail,ui("recordedIn"),ui(register.path("online").asBoolean()?"cloud":"offline"));
        if(detail.getComponentCount()>0)ServiceStaffRecordUi.block(body,ui("shiftDetails"),detail);

        var paymentsCard=RecordUi.card(16);
        var payments=Theme.column();
        var paymentHeading=Theme.panel(new BorderLayout(10,0));
        paymentHeading.add(LocalizedText.label(PREFIX+"paymentBreakdown",17,Theme.INK,true));
        paymentHeading.add(new JLabel(new Theme.Glyph("receipt",20,Theme.BLUE)),BorderLayout.EAST);
        Theme.add(payments,paymentHeading);
        Theme.gap(payments,5);
        addCopy(payments,ui("expectedAmountsByPaymentMethodAsRecordedForThisShift"),12,Theme.MUTED,false);
        Theme.gap(payments,12);
        var summaries=register.path("sales_summaries");
        // Three cases are handled: a value that is not an array means the breakdown is
        // unavailable; an empty array means no successful payments; otherwise one row is built per
        // summary.
        if(!summaries.isArray()){addCopy(payments,ui("paymentBreakdownUnavailableUseRefreshToCheckAgain"),13,Theme.MUTED,false);}
        else if(summaries.isEmpty()){addCopy(payments,ui("noSuccessfulPaymentsRecorded"),14,Theme.INK,true);Theme.gap(payments,4);addCopy(payments,ui("unpaidOrdersRemainInTheOutstandingTotalAbove"),12,Theme.MUTED,false);}
        else for(var summary:summaries){
            var row=Theme.column();
            row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,1,0,Theme.LINE),Theme.pad(10,0)));
            var method=summary.path("payment_mode").asText("");
            // A blank payment_mode shows paymentMethodUnavailable instead of asking OrderRecord
            // for a name.
            var methodName=registerCopy(method.isBlank()?ui("paymentMethodUnavailable"):OrderRecord.paymentMethodText(method),14,Theme.INK);
            methodName.setFont(Theme.font(14,true));
            methodName.setColumns(18);
            Theme.add(row,methodName);
            Theme.gap(row,7);
            var values=ServiceStaffRecordUi.metrics();
            var expectedBox=Theme.column();
            Theme.add(expectedBox,LocalizedText.label(PREFIX+"expected",11,Theme.MUTED,false));
            Theme.gap(expectedBox,4);
            var expected=registerCopy(amountText(summary,"expected_amount",currency),15,Theme.INK);
            expected.setFont(Theme.font(15,true));
            expected.setColumns(18);expected.setName("serverRegisterPaymentAmount");
            Theme.add(expectedBox,expected);values.add(expectedBox);
            // Each pair is a message key and the JSON field it labels; a row shows only the fields
            // present and not null, while the expected amount is always shown.
            String[][] fields={{"received","amount_received"},{"shortage","shortage"},{"outstanding","outstanding"}};
            for(var field:fields)if(summary.hasNonNull(field[1]))ServiceStaffRecordUi.fact(values,ui(field[0]),amountText(summary,field[1],currency));
            if(summary.hasNonNull("payment_count"))ServiceStaffRecordUi.fact(values,ui("payments"),summary.path("payment_count").asText());
            Theme.add(row,values);
            Theme.add(payments,row);
        }
        paymentsCard.add(payments);
        Theme.add(body,paymentsCard);
        Theme.gap(body,12);

        var guidance=Theme.panel(new BorderLayout(10,0));
        guidance.setBorder(Theme.pad(4,2));
        guidance.add(new JLabel(new Theme.Glyph("lock",18,Theme.BLUE)),BorderLayout.WEST);
        guidance.add(registerCopy(ui("needToFinishYourShiftAskAManagerToClose"),12,Theme.MUTED));
        Theme.add(body,guidance);
    }

    /**
     * Builds one totals card. The amount text area is stored as the card's registerAmount client
     * property so the totals doLayout can measure its text, and word wrapping is turned off.
     */
    private static JPanel metric(String name,UiText label,UiText value,UiText hint,Color color){var card=RecordUi.card(12);var copy=Theme.column();var heading=Theme.label("",12,Theme.MUTED,true);Theme.add(copy,LocalizedText.text(heading,label));Theme.gap(copy,5);var amount=registerCopy(value,23,color);amount.setFont(Theme.font(23,true));amount.setColumns(8);amount.setWrapStyleWord(false);amount.setName("serverRegister-"+name);Theme.add(copy,amount);Theme.gap(copy,5);addCopy(copy,hint,11,Theme.MUTED,false);card.add(copy);card.putClientProperty("registerAmount",amount);return card;}
    /**
     * Standard text block: a caret-stable area in the given font size and weight, 18 columns wide.
     */
    private static void addCopy(JPanel parent,UiText text,int size,Color color,boolean strong){var value=registerCopy(text,size,color);value.setFont(Theme.font(size,strong));value.setColumns(18);Theme.add(parent,value);}
    /**
     * Same caret technique as ServiceStaffRecordUi.copy: the caret never scrolls, so setting text
     * does not move an enclosing scroll pane.
     */
    private static JTextArea registerCopy(UiText text,int size,Color color){var value=LocalizedText.copy(text,size,color,false);var caret=new DefaultCaret(){@Override protected void adjustVisibility(java.awt.Rectangle bounds){}};caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);value.setCaret(caret);return value;}
    /**
     * Parses the field's text as a BigDecimal; for example, "12.50" is formatted in the currency,
     * while a missing field (empty text) or JSON null ("null") throws NumberFormatException and
     * gives the unavailable message.
     */
    private static UiText amountText(JsonNode register,String field,String currency){try{return UiText.literal(Money.format(new java.math.BigDecimal(register.path(field).asText()),currency));}catch(NumberFormatException ignored){return ui("unavailable");}}
    /**
     * Prefers the nested object's name or station_name, then the value itself if it is a plain
     * string, then the register's identifier field; for example, with no outlet and outlet_id 4 it
     * returns "4".
     */
    private static String place(JsonNode register,String object,String identifierField){var value=register.path(object);var name=ServiceStaffRecordUi.text(value,"name","station_name");if(!name.isBlank())return name;return value.isTextual()?value.asText():ServiceStaffRecordUi.text(register,identifierField);}
    private static UiText ui(String key){return UiText.key(PREFIX+key);}
    private static UiText ui(String key,Map<String,?> parameters){return UiText.key(PREFIX+key,parameters);}
}
