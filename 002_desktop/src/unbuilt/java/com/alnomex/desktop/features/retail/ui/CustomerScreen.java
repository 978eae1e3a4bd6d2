/*
 * Builds the panel where a point-of-sale user picks who a sale is for: a guest, an existing
 * customer found by search, a newly created customer, or service staff. Every path ends by passing
 * an id to `choose`, with an empty string meaning guest. The `request` counter and the `creating`
 * flag are shared by all tabs so that only the latest action's background result is applied and
 * nothing else runs during a save. On open, a check for an earlier customer save that is still
 * pending can prefill and lock the create form so the user recovers that request instead of
 * duplicating it.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class CustomerScreen extends JPanel {
    // Bumped on each action so late responses from earlier requests are ignored.
    private int request;
    /**
     * True from a valid create submit until its background call returns. While it is set, search,
     * selection, guest, staff, Escape and leaving the store are all refused.
     */
    private boolean creating;
    /**
     * Keyed by the JSON property names sent to `createCustomer`, in insertion order, so the
     * request body and the recovery prefill use the same keys as the grid.
     */
    private final Map<String, JTextField> fields = new LinkedHashMap<>();

    CustomerScreen(PosScreen pos, String selected, Consumer<String> choose, Runnable back) {
        super(new BorderLayout());
        setName("customerScreen"); setOpaque(false); setBorder(Theme.pad(0,0));
        var top = Theme.column(); top.setBorder(Theme.pad(10,12));
        var tools = Theme.panel(new BorderLayout(12,0));
        var search = new JTextField(); search.setName("customerSearch"); search.putClientProperty("JTextField.placeholderText", "Name, phone or email"); tools.add(search);
        var results = Theme.column(); var holder = new WorkspaceUi.WidthPanel(); holder.add(results, BorderLayout.NORTH);
        // An empty `selected` id stands for a guest sale, matching the empty string that Use Guest
        // passes to `choose`.
        var status = WorkspaceUi.copy(selected.isBlank()?"Guest is currently selected.":"An existing customer is selected for this sale.", 13, Theme.MUTED);
        // Each search takes a new `request` value and drops its reply if another action bumped the
        // counter meanwhile. Clicking a result bumps it again, so a later search or click voids
        // that selection. The row shows the phone, or the email when the phone node is missing or
        // null. `choose` runs only if this screen is still current.
        Runnable find = () -> { if(creating) return; int v=++request; String q=search.getText().trim(); status.setText("Looking for customers…"); WorkspaceUi.background(status,()->pos.commands.customers(q),data->{ if(v!=request)return; results.removeAll(); var content=data.path("content"); for(var c:content){ String id=c.path("id").asText(); String name=(c.path("first_name").asText()+" "+c.path("last_name").asText()).trim(); var b=WorkspaceUi.action(name+"   ·   "+c.path("phone").asText(c.path("email").asText()),"customer-"+id,false,()->{ if(creating)return; int selectionRequest=++request; status.setText("Loading customer details…"); WorkspaceUi.background(status,()->{pos.commands.selectCustomer(id); return true;},ready->{ if(request==selectionRequest&&pos.isCurrent(this)){pos.clearServiceStaffSelection();choose.accept(id);} },ex->{ if(request==selectionRequest){status.setText(ex.getMessage());pos.handleExpired(ex);} }); }); b.setMaximumSize(new Dimension(Integer.MAX_VALUE,58)); Theme.add(results,b); Theme.gap(results,10);} status.setText(content.isEmpty()?"No matching customers. Try another name or use Guest.":"Select a customer to continue."); results.revalidate(); results.repaint(); },ex->{if(v==request){status.setText(ex.getMessage());pos.handleExpired(ex);}});};
        // The Search button and Enter in the field run the same `find`.
        tools.add(WorkspaceUi.action("Search","findCustomer",true,find),BorderLayout.EAST); search.addActionListener(e->find.run()); Theme.add(top, tools); Theme.gap(top,16); Theme.add(top, LoadingIndicator.beside(status));
        var existing = Theme.panel(new BorderLayout(0,14)); existing.add(top, BorderLayout.NORTH); existing.add(Theme.scroll(holder));

        var types = new JTabbedPane(); types.setName("customerTypes"); types.putClientProperty("JTabbedPane.tabHeight",48); types.setFont(Theme.font(15,true));

        // The guest tab exists only outside dining mode, and Use Guest bumps `request` to discard
        // any in-flight search or selection.
        var guest=Theme.column(); guest.setBorder(Theme.pad(16,14)); Theme.add(guest, Theme.label("Guest checkout",19,Theme.INK,true)); Theme.gap(guest,6); Theme.add(guest, WorkspaceUi.copy("Complete this sale without customer details. Guest sales must be paid in full.",13,Theme.MUTED)); Theme.gap(guest,12); var useGuest=WorkspaceUi.action("Use Guest","useGuest",true,()->{ if(creating)return; request++; pos.clearServiceStaffSelection(); choose.accept("");}); useGuest.setMaximumSize(new Dimension(Integer.MAX_VALUE,44)); Theme.add(guest, useGuest); if(!pos.diningPos()) types.addTab("Guest", guest);

        if(!pos.diningPos()) types.addTab("Existing customer", existing);

        var create=Theme.column(); create.setName("newCustomerTouchForm"); create.setBorder(Theme.pad(8,16)); WorkspaceUi.reserveTouchScrollLane(create);
        var grid=Theme.panel(new GridLayout(2,2,12,6));
        for(var pair:new String[][]{{"first_name","First name"},{"last_name","Last name"},{"phone","Phone"},{"email","Email"}}){
            var box=Theme.column(); Theme.add(box, Theme.label(pair[1],12,Theme.INK,true)); Theme.gap(box,2); var f=new JTextField(); f.setName("newCustomer-"+pair[0]); f.setMaximumSize(new Dimension(Integer.MAX_VALUE,f.getPreferredSize().height)); fields.put(pair[0],f); Theme.add(box,f); grid.add(box);
        }
        // Fixes the grid to its natural height so the column layout cannot stretch the text fields
        // vertically.
        int fieldHeight=grid.getPreferredSize().height; grid.setPreferredSize(new Dimension(560,fieldHeight)); grid.setMaximumSize(new Dimension(Integer.MAX_VALUE,fieldHeight)); Theme.add(create,grid); Theme.gap(create,6);
        var createStatus=WorkspaceUi.copy("First name plus phone or email is enough.",12,Theme.MUTED); createStatus.setRows(1); Theme.add(create,createStatus); Theme.gap(create,6);
        // A one-element array lets the lambdas below change the flag.
        boolean[] validationError={false};
        // Does nothing unless a failed submit set the flag, so ordinary typing does not reset the
        // hint or outlines.
        Runnable clearValidation=()->{ if(!validationError[0])return; validationError[0]=false; createStatus.setText("First name plus phone or email is enough."); fields.values().forEach(f->f.putClientProperty("JComponent.outline",null)); };
        fields.values().forEach(f->f.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation)));
        // Starts with a no-op action and attaches the real handler below, because that handler
        // must refer to `submit` itself.
        var submit=WorkspaceUi.action("Create & use customer","createCustomer",true,()->{}); submit.setMaximumSize(new Dimension(Integer.MAX_VALUE,42));
        submit.addActionListener(e->{
            ObjectNode body=Json.MAPPER.createObjectNode(); fields.forEach((k,f)->body.put(k,f.getText().trim()));
            // Needs a first name plus a phone or an email. For example, "Ana" with only an email
            // passes, while "Ana" with no phone and no email outlines both phone and email.
            if(body.path("first_name").asText().isBlank()||(body.path("phone").asText().isBlank()&&body.path("email").asText().isBlank())){
                validationError[0]=true;
                createStatus.setText("Enter a first name and either phone or email.");
                if(body.path("first_name").asText().isBlank()) fields.get("first_name").putClientProperty("JComponent.outline","error");
                if(body.path("phone").asText().isBlank()&&body.path("email").asText().isBlank()){ fields.get("phone").putClientProperty("JComponent.outline","error"); fields.get("email").putClientProperty("JComponent.outline","error"); }
                return;
            }
            // Locks the fields, tabs and button, and bumps `request` so earlier search or
            // selection replies are ignored.
            creating=true; request++; fields.values().forEach(f->f.setEnabled(false)); types.setEnabled(false); submit.setEnabled(false); pos.operationBusy(true); createStatus.setText("Saving customer…");
            // Both outcomes unlock the tabs and clear the busy state first, then stop if the
            // screen is no longer current. On success the new id is chosen, and if a draft was
            // saved the recovery record is acknowledged. On failure the button is relabeled for
            // recovery, and the fields are re-enabled only when no pending record is found.
            WorkspaceUi.background(submit,()->pos.commands.createCustomer(body),result->{creating=false;types.setEnabled(true);pos.operationBusy(false); if(!pos.isCurrent(this))return;submit.setEnabled(true);pos.clearServiceStaffSelection();choose.accept(result.path("id").asText()); if(pos.draftSaved())WorkspaceUi.background(()->{pos.commands.acknowledge(RecoveryRecord.Kind.CUSTOMER);return true;},recovered->{},recoveryClosed->{});},ex->{creating=false;types.setEnabled(true);pos.operationBusy(false); if(!pos.isCurrent(this))return;submit.setEnabled(true);submit.setText("Check & use customer");createStatus.setText(pos.requestError(ex,"Connection interrupted; the customer save is unconfirmed. Check existing customers or use Check & use customer to recover the request."));pos.handleExpired(ex); WorkspaceUi.background(()->pos.commands.pending(RecoveryRecord.Kind.CUSTOMER),recovery->{ if(recovery==null)fields.values().forEach(f->f.setEnabled(true)); },cancel->{});});
        }); Theme.add(create,submit); var createHolder=new WorkspaceUi.WidthPanel(); createHolder.add(create,BorderLayout.NORTH); if(!pos.diningPos())types.addTab("New customer", Theme.scroll(createHolder));

        // Choosing staff stores the staff, session and table on `pos` and passes the staff id to
        // `choose`.
        var staff=new ServiceStaffCheckoutPanel(pos,selection->{
            if(creating)return;
            request++;
            pos.setServiceStaffSelection(selection.staff(),selection.session(),selection.table());
            choose.accept(selection.staff().path("id").asText());
        });
        types.addTab("Service Staff",staff);
        types.addChangeListener(event->{
            if(types.getSelectedComponent()==staff)staff.activate();
        });
        // With dining mode only the Service Staff tab exists, so index 0 is that tab and it is
        // activated directly. Otherwise index 1 opens Existing customer.
        types.setSelectedIndex(pos.diningPos()?0:1); if(pos.diningPos())staff.activate(); add(types);

        // Stays disabled until the pending-request check below finishes, so no second save can
        // start first.
        submit.setEnabled(false);
        WorkspaceUi.background(()->{
            var pending=pos.commands.pending(RecoveryRecord.Kind.CUSTOMER);
            // A finished save whose result is already the selected customer needs no recovery, so
            // it is acknowledged and treated as absent.
            if(pending!=null&&pending.complete()&&selected.equals(pending.result().path("id").asText())){
                pos.commands.acknowledge(RecoveryRecord.Kind.CUSTOMER);
                return null;
            }
            return pending;
        },pending->{
            if(!pos.isCurrent(this))return;
            submit.setEnabled(true);
            if(pending!=null){
                // Shows the earlier payload in locked fields, so the retry resends the same
                // details rather than new edits.
                fields.forEach((k,f)->{f.setText(pending.payload().path(k).asText());f.setEnabled(false);});
                submit.setText("Check & use customer");
                createStatus.setText("There is an earlier customer request to recover. Check it before creating another customer.");
            }
        },ex->{
            // On a read failure the button is still disabled, so no create can be attempted.
            if(pos.isCurrent(this))createStatus.setText("The saved customer request could not be read. Return and try again.");
        });
        // Escape goes back only when no save is running, and it bumps `request` first so late
        // replies do not select anything.
        WorkspaceUi.shortcut(this,"ESCAPE","back",()->{if(!creating){request++;back.run();}});
    }

    boolean canLeaveStore(){
        if(creating)return false;
        // Only enabled fields count, so details locked for recovery never trigger the discard
        // prompt.
        boolean edited=fields.values().stream().anyMatch(f->f.isEnabled()&&!f.getText().isBlank());
        return !edited||JOptionPane.showConfirmDialog(this,"Leave this new customer? Unsaved details will be discarded when you open another store.","Unsaved customer",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.OK_OPTION;
    }
}
