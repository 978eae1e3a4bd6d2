/*
 * Shows either the customer directory or the customer-group directory in one Swing screen, chosen
 * by the groups flag given at construction. The constructor builds the header tabs, search bar,
 * registration-count row, list card and pager, then calls refresh for the first load. Customers
 * are fetched one page at a time from the service using the search text. Groups are fetched once,
 * cached, and filtered locally on each keystroke. Registration counts load in the background and
 * stay masked until the reveal button is pressed; they are masked again whenever the screen leaves
 * the component hierarchy.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class CustomersScreen extends CustomerPane {
    /**
     * Every localized key used here, including the search placeholder, is built by putting this
     * prefix in front of a short suffix.
     */
    private static final String PREFIX = "customers.customersScreen.";
    /**
     * Fixed for the life of the screen. In group mode the pager and the counts row are hidden and
     * list rendering goes through renderGroups instead of customerRow.
     */
    private final boolean groups;
    private final JTextField search = CustomerUi.field("customerSearch","");
    private final JPanel rows = Theme.column(); private final JScrollPane listScroll = CustomerUi.scrolling(rows);
    /**
     * focusedId is the customer whose name was last clicked. customerButtons maps ids to the name
     * buttons of the page now shown, and each rebuild clears it, so a focus restore can only hit a
     * visible row. restoreFocus is set by returned() and cleared once focus is restored.
     */
    private String focusedId=""; private boolean restoreFocus; private final Map<String,JButton> customerButtons=new HashMap<>();
    private final CustomerUi.Pager pager; private final JLabel counts = Theme.label("",12,RecordUi.SECONDARY,false); private final JButton reveal;
    /**
     * registration holds the last counts result, or null after a failure. A null groupRows forces
     * a fetch from the service. page is a zero-based index, and size starts at 20 until the pager
     * changes it.
     */
    private final Timer debounce; private JsonNode registration,groupRows; private boolean revealed,loaded,countsUnavailable; private int page,size=20;
    /**
     * The short constructor passes nested as false. nested only affects whether the back button is
     * shown.
     */
    CustomersScreen(CustomersWorkspace workspace, boolean groups){this(workspace,groups,false);} CustomersScreen(CustomersWorkspace workspace, boolean groups, boolean nested){super(workspace);this.groups=groups;
        // Each tab is shown only when the context's access allows that directory. The flag after
        // the key marks the tab for the current mode, so the customers tab gets !groups.
        var customers=LocalizedText.action(ui("customers"),"customersTab",!groups,()->workspace.switchDirectory(false)); customers.setVisible(service.context().access().customers());
        var groupsTab=LocalizedText.action(ui("groups"),"customerGroupsTab",groups,()->workspace.switchDirectory(true)); groupsTab.setVisible(service.context().access().customerGroups());
        var top=Theme.column(); Theme.add(top,CustomerUi.heading(ui(groups?"customerGroups":"customers"),ui(groups?"organiseCustomersIntoUsefulGroups":"knowYourCustomersMakeEveryVisitCount"),back(nested),CustomerUi.actions(customers,groupsTab))); Theme.gap(top,8);
        var bar=Theme.panel(new BorderLayout(10,0)); LocalizedText.placeholder(search,PREFIX+(groups?"searchGroupNameOrDescription":"searchNameEmailOrPhone")); bar.add(search);
        // In group mode the add button pushes an empty CustomerGroupForm. Otherwise it asks the
        // workspace to edit a null customer, meaning a new one.
        var refresh=LocalizedText.action(ui("refresh"),"customersRefresh",false,this::refresh); var add=LocalizedText.action(ui(groups?"newGroup":"newCustomer"),groups?"newCustomerGroup":"newCustomer",true,()->{if(groups)workspace.push(new CustomerGroupForm(workspace,null));else workspace.edit(null);});
        // The reveal button flips the mask and redraws the counts label and its own caption
        // together.
        bar.add(CustomerUi.actions(refresh,add),BorderLayout.EAST); bar.setMaximumSize(new Dimension(Integer.MAX_VALUE,44)); Theme.add(top,bar); Theme.gap(top,4); reveal=LocalizedText.action(ui("showCounts"),"customerCountsReveal",false,()->{revealed=!revealed;showCounts();}); reveal.setPreferredSize(new Dimension(128,44));
        // The counts label is bound to countsText as a supplier, so its text is worked out again
        // from the current state rather than fixed once.
        if(!groups){LocalizedText.text(counts,this::countsText);var countRow=Theme.panel(new BorderLayout());countRow.add(counts);countRow.add(reveal,BorderLayout.EAST);Theme.add(top,countRow);Theme.gap(top,3);} Theme.add(top,CustomerUi.feedback(message)); add(top,BorderLayout.NORTH);
        // Previous and next change page by one before loading. A new page size resets to page 0 so
        // the index cannot point past the shorter result.
        var center=RecordUi.card(6); center.add(listScroll); add(center); pager=new CustomerUi.Pager("customers",()->{page--;loadRows();},()->{page++;loadRows();},value->{size=value;page=0;loadRows();}); pager.setVisible(!groups); add(pager,BorderLayout.SOUTH);
        // Each edit restarts a one-shot 400 ms timer, so typing "anna" loads once, 400 ms after
        // the last key, instead of four times. Pressing Enter stops any pending timer and loads at
        // once. Both paths reset to page 0.
        debounce=new Timer(400,e->{page=0;loadRows();}); debounce.setRepeats(false); search.getDocument().addDocumentListener(new DocumentListener(){@Override public void insertUpdate(DocumentEvent e){changed();}@Override public void removeUpdate(DocumentEvent e){changed();}@Override public void changedUpdate(DocumentEvent e){changed();}private void changed(){debounce.restart();}}); search.addActionListener(e->{debounce.stop();page=0;loadRows();}); refresh();}
    /**
     * The back button is hidden unless the screen is nested or the workspace has a home to return
     * to.
     */
    private JButton back(boolean nested){var back=LocalizedText.action(ui("back"),"customersDirectoryBack",false,workspace::back); back.setVisible(nested||workspace.hasHome()); return back;}
    /**
     * Clearing groupRows makes the next group render fetch fresh data. Both counts callbacks
     * return early once the screen is closed, so a late result cannot change a closed screen. A
     * failure clears registration and switches the label to the unavailable message.
     */
    private void refresh(){groupRows=null;loadRows();if(!groups)WorkspaceUi.background(service::counts,result->{if(closed)return;registration=result;countsUnavailable=false;showCounts();},ex->{if(closed)return;registration=null;countsUnavailable=true;showCounts();});}
    /**
     * Builds four label and value pairs joined by a dot separator. Each value is five asterisks
     * while masked, a locale-formatted integer when the key is present (1234 becomes "1,234" in an
     * English locale), and the unavailable text otherwise. A failed load replaces the whole line
     * with one message.
     */
    private String countsText(){if(countsUnavailable)return ui("registrationCountsUnavailable").render();String[] keys={"today_count","month_count","year_count","total_count"};String[] labels={"today","month","year","total"};var out=new StringBuilder();var numbers=NumberFormat.getIntegerInstance(AppLocale.locale());for(int i=0;i<keys.length;i++){if(i>0)out.append("    ·    ");out.append(ui(labels[i]).render()).append("  ").append(!revealed?"*****":registration!=null&&registration.hasNonNull(keys[i])?numbers.format(registration.path(keys[i]).asLong()):ui("unavailable").render());}return out.toString();}
    /**
     * Both the counts text and the reveal caption are set here, so they always change together.
     */
    private void showCounts(){counts.setText(countsText());LocalizedText.text(reveal,ui(revealed?"hideCounts":"showCounts"));}
    /**
     * Reloads the customer page; the rows are rebuilt only when the result arrives. If a page
     * after the first comes back empty, it jumps to the last page that exists and loads again. For
     * example, page index 2 of a result that now has 2 pages reloads page index 1. With 0 pages,
     * Math.max keeps it at page 0. The scroll position is saved before loading and put back after
     * the rebuild, so the list does not jump to the top. Focus goes back to the last opened
     * customer only after returned() reloads the list and only while this screen is current.
     */
    private void loadRows(){if(closed)return;if(groups){if(groupRows!=null){renderGroups();return;}load(ui("loadingGroups"),service::groups,result->{groupRows=result;renderGroups();});return;}CustomerQuery q=new CustomerQuery(search.getText(),page,size);var scroll=listScroll.getViewport().getViewPosition();pager.state(page,1,0L,size,true);load(ui("findingCustomers"),()->service.list(q,false),result->{if(result.rows().isEmpty()&&q.page()>0){page=Math.max(0,result.pages()-1);loadRows();return;}rows.removeAll();customerButtons.clear();page=result.page();loaded=true;if(result.rows().isEmpty())empty(ui(q.search().isBlank()?"yourCustomerDirectoryStartsHere":"noCustomersMatchThisSearch"),ui(q.search().isBlank()?"addYourFirstCustomerToSaveContactsDeliveryAddressesAnd":"tryANameAnEmailAddressOrAPhoneNumber"));for(var customer:result.rows())rows.add(customerRow(customer));pager.state(page,result.pages(),result.total(),q.size(),false);rows.revalidate();rows.repaint();SwingUtilities.invokeLater(()->{if(restoreFocus&&workspace.current(this)){var b=customerButtons.get(focusedId);if(b!=null)b.requestFocusInWindow();restoreFocus=false;}listScroll.getViewport().setViewPosition(scroll);});});}
    /**
     * Clicking the name records focusedId before opening the customer, which returned() later uses
     * to restore focus. The contact line joins phone and email, leaving out any blank value. The
     * more button is created with a no-op action, and its menu is attached by a separate listener.
     * Edit is disabled for system customers and opens the editor only if this screen is still
     * current when the detail arrives. Delete is offered only with delete access on a non-system
     * customer; it refreshes after confirmation. The joined date hides when the row is 800 px wide
     * or less.
     */
    private JPanel customerRow(CustomerRecord c){var row=Theme.panel(new BorderLayout(12,0));row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,1,0,Theme.color(ColorToken.ROW_DIVIDER)),Theme.pad(7,10)));row.setMaximumSize(new Dimension(Integer.MAX_VALUE,64));row.setPreferredSize(new Dimension(600,64));var left=CustomerUi.avatar(c);row.add(left,BorderLayout.WEST);JButton name=LocalizedText.action(c.nameText(),"openCustomer-"+c.id(),false,()->{focusedId=c.id();workspace.customer(c.id());});customerButtons.put(c.id(),name);name.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);name.putClientProperty("FlatLaf.style","borderWidth: 0; background: "+Theme.style(ColorToken.CARD)+"; foreground: "+Theme.style(ColorToken.TEXT_PRIMARY)+"; margin: 0,0,0,0");name.setFont(Theme.font(15,true));var middle=Theme.panel(new BorderLayout(0,5));middle.add(name);var contact=Theme.label(String.join("  ·  ",java.util.stream.Stream.of(c.text("phone"),c.text("email")).filter(s->!s.isBlank()).toList()),12,RecordUi.SECONDARY,false);contact.setToolTipText(contact.getText());middle.add(contact,BorderLayout.SOUTH);row.add(middle);JButton more=WorkspaceUi.action("•••","customerMore-"+c.id(),false,()->{});more.setPreferredSize(new Dimension(46,40));more.addActionListener(e->{var menu=new javax.swing.JPopupMenu();var edit=new javax.swing.JMenuItem();LocalizedText.text(edit,ui("editCustomer"));edit.setEnabled(!c.system());edit.addActionListener(a->load(ui("openingCustomer"),()->service.detail(c.id()),d->{if(workspace.current(this))workspace.edit(d);}));menu.add(edit);if(service.context().access().deleteCustomers()&&!c.system()){var delete=new javax.swing.JMenuItem();LocalizedText.text(delete,ui("deleteCustomer"));delete.addActionListener(a->CustomerUi.confirmation(this,ui("delete",Map.of("value1",c.nameText())),ui("thisDeletesTheCustomerProfileAndItsLinkedCustomerLogin"),ui("deleteCustomer"),()->{service.delete(c);return true;},this::refresh));menu.add(delete);}menu.show(more,0,more.getHeight());});var date=Theme.label(c.joined(),11,RecordUi.SECONDARY,false);date.setToolTipText(c.joined());date.setPreferredSize(new Dimension(170,38));var right=CustomerUi.actions(date,more);row.add(right,BorderLayout.EAST);row.addComponentListener(new java.awt.event.ComponentAdapter(){@Override public void componentResized(java.awt.event.ComponentEvent e){date.setVisible(row.getWidth()>800);}});return row;}
    /**
     * Groups match on a root-locale lowercase substring of the name and description joined by a
     * space, so a blank query matches every group. The badge shows a formatted member count when
     * customer_count is present, and an open-members label otherwise. returned() always calls
     * takeChanged first, so the change flag is consumed even before the first load. A refresh and
     * focus restore happen only after a change and once the list has loaded. removeNotify masks
     * the counts again, and close stops the timer so a pending search cannot reload a closed
     * screen.
     */
    private void renderGroups(){rows.removeAll();String q=search.getText().trim().toLowerCase(java.util.Locale.ROOT);int count=0;for(var g:groupRows){String name=Json.text(g,"group_name");String description=Json.text(g,"description");if(!(name+" "+description).toLowerCase(java.util.Locale.ROOT).contains(q))continue;count++;JButton button=WorkspaceUi.action(name,"openGroup-"+Json.text(g,"id"),false,()->workspace.group(Json.text(g,"id")));button.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);button.setFont(Theme.font(15,true));var tile=Theme.panel(new BorderLayout(12,6));tile.setBorder(Theme.pad(12,12));tile.setPreferredSize(new Dimension(650,90));tile.setMaximumSize(new Dimension(Integer.MAX_VALUE,90));var left=Theme.panel(new BorderLayout(0,5));left.add(button);var desc=Theme.label(description,12,RecordUi.SECONDARY,false);desc.setToolTipText(description);left.add(desc,BorderLayout.SOUTH);tile.add(left);var right=Theme.column();var badge=RecordUi.badge("",Theme.BLUE);LocalizedText.text(badge,()->g.hasNonNull("customer_count")?ui("dMembers",Map.of("value1",NumberFormat.getIntegerInstance(AppLocale.locale()).format(g.path("customer_count").asLong()))).render():ui("openMembers").render());Theme.add(right,badge);Theme.gap(right,6);Theme.add(right,Theme.label(DisplayDates.dateTime(g.path("created_at")),11,RecordUi.SECONDARY,false));tile.add(right,BorderLayout.EAST);rows.add(tile);}if(count==0)empty(ui(q.isBlank()?"bringTheRightCustomersTogether":"noMatchingGroups"),ui(q.isBlank()?"createAGroupThenChooseTheCustomersWhoBelongIn":"tryAnotherGroupNameOrDescription"));rows.revalidate();rows.repaint();loaded=true;}private void empty(UiText title,UiText text){var panel=Theme.column();panel.setBorder(Theme.pad(30,20));Theme.add(panel,LocalizedText.text(Theme.label("",20,Theme.INK,true),title));Theme.gap(panel,10);Theme.add(panel,LocalizedText.copy(text,13,RecordUi.SECONDARY,false));rows.add(panel);} private static UiText ui(String suffix){return UiText.key(PREFIX+suffix);} private static UiText ui(String suffix,Map<String,?> values){return UiText.key(PREFIX+suffix,values);} @Override void returned(){restoreFocus=takeChanged()&&loaded;if(restoreFocus)refresh();} @Override public void removeNotify(){revealed=false;showCounts();super.removeNotify();} @Override public void close(){super.close();debounce.stop();}
}
