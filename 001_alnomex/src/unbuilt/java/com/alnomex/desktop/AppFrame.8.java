/*
 * Runs the print-station side of the main window and the panels it shows for printers, loading,
 * errors and non-retail stores. Starting a print station first snapshots the session, API, store
 * and policy, then configures a SharedPrintAgent in the background. Back on the UI side it
 * publishes the agent only if that snapshot still matches the window; if not, it restarts for the
 * current session. The sharedPrintingOpening latch and pusherPrinting readiness stay paired for
 * the whole startup. Cloud messaging is rebuilt per active store, and its print service reads
 * sharedPrinting each time it asks whether printing is available.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

final class AppFrame extends JFrame {
    private AlnoMexApi workspaceApi;
    private SessionAccess workspaceSession;
    private final LocalStore local;
    private final LabelPrinting printing;
    private final DriverInstaller driverInstaller;
    /**
     * Null until a startup completion publishes an agent; volatile because the messaging
     * print-service supplier reads it.
     */
    private volatile SharedPrintAgent sharedPrinting;
    private final PrinterSessionPause printerSessionPause = new PrinterSessionPause();
    /**
     * Set when a startup begins and cleared when it settles, so only one startup can be in flight.
     */
    private volatile boolean sharedPrintingOpening;
    private final PusherPrintReadiness pusherPrinting = new PusherPrintReadiness();
    /**
     * Last startup or pause problem as display text; an empty literal means no problem has been
     * recorded.
     */
    private UiText printerStartupFailure = UiText.literal("");
    private final PusherBootstrapCache pusherBootstrap = new PusherBootstrapCache();
    private final DesktopNotificationCenter notifications;
    private CloudMessagingListener cloudMessaging;
    /**
     * Written by the listener's status callback, and reset to DISCONNECTED whenever messaging
     * stops.
     */
    private volatile PusherTransport.Status cloudMessagingStatus = PusherTransport.Status.DISCONNECTED;
    private String email = "";
    private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * Mirrors the printer setup screen's busy flag, but only while a service staff workspace is
     * active.
     */
    private boolean serverPrinterBusy;
    private JsonNode account = Json.MAPPER.createObjectNode();
    private AccessPolicy access;
    private JPanel storeReturnPanel;
    private JButton previous;

    /**
     * Without an enabled station this just returns to the printers list; the back action does the
     * same and also clears the default button.
     */
    private void showPrintStationDevices(JPanel printersWorkspace, PrintersScreen printers){
        SharedPrintAgent station=sharedPrinting;
        if(station==null||!station.enabled()){
            content(printersWorkspace,"printers");printers.refresh();return;
        }
        Runnable back=()->{content(printersWorkspace,"printers");printers.refresh();getRootPane().setDefaultButton(null);};
        JPanel root=shell(ui("printersConnectedDevices"));
        hidePrinterLink(root);
        root.add(new PrintStationDevicesScreen(station,printers.stationOutputs(),back));
        getRootPane().setDefaultButton(null);content(root,"printStationDevices");
    }

    /**
     * The sample renderer uses the label screen's own sample when one is given, otherwise a fixed
     * test label at the chosen width, height and dpi.
     */
    private void showPrinterDetails(JPanel workspace,PrintersScreen printers,PrinterPurpose purpose,String printer,LabelScreen label){
        JPanel root=shell(ui("printers.c6eeec6b",Map.of("value1",ui(purpose==PrinterPurpose.RECEIPTS?"receiptSetup":"barcodeSetup"))));hidePrinterLink(root);
        // After a save, an enabled station reconnects and a missing station is started; an
        // existing disabled station is left paused. While busy, sign-out and navigation controls
        // are disabled.
        PrinterSetupScreen screen=PrinterSetupScreens.create(printing,local,driverInstaller,settings->label!=null?label.setupSample(settings):LabelRenderer.render("Printer setup test","storefront.example",new LabelItem("Standard product","000012345678","",""),new LabelRenderer.Options(settings.widthMm(),settings.heightMm(),true,false,false,true,false),settings.dpi()),saved->{content(workspace,"printers");if(saved!=null){if(sharedPrinting!=null&&sharedPrinting.enabled())sharedPrinting.reconnect();else if(sharedPrinting==null)startRegisteredPrinting();printers.saved(saved);}else printers.refresh();},busy->{enableSignOut(root,!busy);if(serviceStaffWorkspace!=null){serverPrinterBusy=busy;if(getContentPane() instanceof ServiceStaffNavigation host)host.navigationEnabled(!busy);}},purpose,printer);
        if(access.receiptSettings())screen.receiptSettings(()->printerReceiptSettings(root,screen.receiptTestPrinter(),screen.receiptPaper()));
        root.add(screen);getRootPane().setDefaultButton(null);content(root,"printerSetup");
    }

    private void enablePrinterStation(PrintStationDialogs.Setup setup){
        startRegisteredPrinting(setup.name(),setup.outputIds());
    }

    /**
     * Null name and outputs mark the automatic path, which honours the agent's autoStart setting
     * and actor-change pause.
     */
    private void startRegisteredPrinting(){startRegisteredPrinting(null,null);}

    private void startRegisteredPrinting(String stationName,List<String>outputIds){
        // Returns early while another startup is pending, or when there is no store, session,
        // policy or management access.
        if(sharedPrintingOpening||activeStore==null||workspaceSession==null||access==null||!access.management())return;
        if(stationName==null&&sharedPrinting!=null&&!sharedPrinting.autoStart())return;
        // With no local outputs there is nothing to share; a read failure is kept as the startup
        // failure instead of being thrown.
        try{if(local.printerOutputs().isEmpty())return;}
        catch(IOException ex){printerStartupFailure=SharedPrintText.problem(ex);return;}
        // These captured values let the background work and the completion check compare against
        // the state at start time, not whatever the fields hold later.
        SessionAccess current=workspaceSession;
        AlnoMexApi printingApi=workspaceApi;
        CloudStore store=activeStore;AccessPolicy policy=access;
        String actorName=Json.text(account,"first_name",email);
        SharedPrintAgent previous=sharedPrinting;
        // Readiness goes to pending before the latch is set; every completion path below settles
        // it again or restarts.
        pusherPrinting.opening();
        sharedPrintingOpening=true;printerStartupFailure=UiText.literal("");
        WorkspaceUi.background(()->{
            // Reuses the published agent or creates one; only a newly created agent is closed if
            // the background step throws.
            SharedPrintAgent agent=previous==null?new SharedPrintAgent(local,printing):previous;
            try{
            // An explicit setup always enables; the automatic path enables only when the agent is
            // set to auto-start.
            boolean enable=stationName!=null||agent.autoStart();
            // An agent already bound to another store id is paused by the user and reported as not
            // configured, leaving its binding as it is.
            if(enable&&!agent.storeId().isBlank()&&!agent.storeId().equals(store.id()))
                {agent.userPause();return new Object[]{agent,Boolean.FALSE,ui("thisPrintStationBelongsToAnotherStoreResetItsIdentity")};}
            // On the automatic path, a change of signed-in actor pauses the agent, which then
            // needs an explicit enable.
            if(stationName==null&&enable&&agent.pauseAutomaticActorChange(store.id(),current.actor()))return new Object[]{agent,Boolean.FALSE,ui("theSignedInAccountChangedEnableThePrintStationExplicitly")};
            List<String>selected=outputIds==null?agent.selectedOutputIds():outputIds;
            boolean receipts=local.printerOutputs().stream().anyMatch(output->selected.contains(output.id())&&output.purpose()==PrinterPurpose.RECEIPTS);
            // Invoice configuration is fetched only when enabling with a selected receipt output
            // and a retail or dining policy; in all other cases an empty object is passed.
            JsonNode config=enable&&receipts&&(policy.retail()||policy.dining())?printingApi.invoiceConfig(store):Json.MAPPER.createObjectNode();
            boolean configured=true;
            UiText setupFailure=UiText.literal("");
            if(enable){
                long revision=agent.configurationRevision();
                String name=stationName!=null?stationName:agent.name();
                // Without explicit outputs the agent keeps its own selection; an explicit setup
                // also passes store branding and the chosen output ids.
                try{
                    if(outputIds==null)agent.configureAt(revision,store,policy,current.actor(),actorName,name,config);
                    else agent.configureAt(revision,store,policy,current.actor(),actorName,name,config,CloudReceiptConfig.branding(store),outputIds);
                }
                catch(IOException ex){configured=false;agent.pause();setupFailure=SharedPrintText.problem(ex);}
            }
            // Result layout read by the completion: [0] agent, [1] configured flag, [2] failure
            // text.
            return new Object[]{agent,Boolean.valueOf(configured),setupFailure};
            }catch(Exception ex){if(previous==null)agent.close();throw ex;}
        },prepared->{SharedPrintAgent opened=(SharedPrintAgent)prepared[0];
            // The result is stale if the session object was replaced, the store was cleared or
            // changed, or the window is no longer displayable.
            if(workspaceSession!=current||activeStore==null||!activeStore.id().equals(store.id())||!isDisplayable()){
                // A stale new agent is closed in the background before restarting; a stale reused
                // agent stays published and the restart runs at once.
                if(previous==null)WorkspaceUi.background(()->{opened.close();return null;},ignored->restartCurrentPrinterStartup(),ignored->restartCurrentPrinterStartup());else restartCurrentPrinterStartup();return;}
            boolean configured=(Boolean)prepared[1];
            // Publishing the agent and clearing the latch happen together on the completion path.
            printerStartupFailure=(UiText)prepared[2];sharedPrinting=opened;sharedPrintingOpening=false;
            pusherPrinting.settled(configured);
        },ex->{if(workspaceSession!=current||activeStore==null||!activeStore.id().equals(store.id())||!isDisplayable())restartCurrentPrinterStartup();else{printerStartupFailure=ui("thePrintStationCouldNotStartTryAgainFromPrinters",Map.of("value1",SharedPrintText.problem(ex)));sharedPrintingOpening=false;pusherPrinting.settled(false);}});
    }

    /** Releases the opening latch and starts printing again for the current session. */
    private void restartCurrentPrinterStartup(){pusherPrinting.opening();sharedPrintingOpening=false;startRegisteredPrinting();if(!sharedPrintingOpening)pusherPrinting.settled(true);}

    /**
     * Only a published agent is paused; sessionPause yields the revision that is recorded and then
     * persisted.
     */
    private void pausePrinterStationForSessionChange(){
        SharedPrintAgent agent=sharedPrinting;
        if(agent==null)return;
        persistPrinterSessionPause(agent,agent.sessionPause());
    }

    /**
     * The pause is recorded synchronously and written in the background; a write failure only sets
     * the failure text.
     */
    private void persistPrinterSessionPause(SharedPrintAgent agent,long revision){
        printerSessionPause.begin(agent,revision);
        WorkspaceUi.background(()->{printerSessionPause.persist(agent);return null;},ignored->{},ex->printerStartupFailure=ui("thePrintStationPauseCouldNotBeSavedCloseAnd",Map.of("value1",SharedPrintText.problem(ex))));
    }

    /** Replaces any running listener with one scoped to the active store. */
    private void startCloudMessaging(){stopCloudMessaging();
        // Stopping first means that when these checks fail, no listener from an earlier store or
        // session is left running.
        if(!connectionPolicy().cloud()||activeStore==null||workspaceApi==null||workspaceSession==null)return;
        CloudMessagingApi messaging=new AlnoMexMessagingApi(workspaceApi,workspaceSession,activeStore);
        // One fence is shared by the router and notification posting, so notices are posted only
        // while the fence is active.
        PusherSessionFence fence=new PusherSessionFence();
        PusherEventRouter router=new PusherEventRouter(
            new PusherPrintService(messaging,()->pusherPrinting.available(sharedPrinting)),
            notice->notifications.post(notice,fence::active),fence);
        CloudMessagingListener listener=new CloudMessagingListener(messaging,pusherBootstrap,
            OfficialPusherTransport::new,router,status->cloudMessagingStatus=status);
        // The field is assigned before start so that stopCloudMessaging can reach a listener that
        // is still starting.
        cloudMessaging=listener;listener.start();
    }

    private void stopCloudMessaging(){
        // The field is cleared before close, so a later start never sees a listener that is being
        // closed.
        CloudMessagingListener listener=cloudMessaging;cloudMessaging=null;if(listener!=null)listener.close();
        cloudMessagingStatus=PusherTransport.Status.DISCONNECTED;
    }

    /**
     * Depth-first, parent first: returns the first LabelScreen in component order, or null when
     * the tree has none.
     */
    private static LabelScreen labelIn(Container parent){
        if(parent instanceof LabelScreen label)return label;
        for(Component child:parent.getComponents()){
            if(child instanceof Container container){
                LabelScreen found=labelIn(container);
                if(found!=null)return found;
            }
        }
        return null;
    }

    /**
     * Matching is by component name; once a component is hidden, its own children are not visited.
     */
    private static void hidePrinterLink(Container parent){
        for(Component child:parent.getComponents()){
            if("managePrinters".equals(child.getName()))child.setVisible(false);
            else if(child instanceof Container c)hidePrinterLink(c);
        }
    }

    /**
     * Toggles the sign-out, home, manage-printers and store-switch controls by name, and does not
     * descend into them.
     */
    private static void enableSignOut(Container parent,boolean enabled){
        for(Component child:parent.getComponents()){
            if("signOut".equals(child.getName())||"home".equals(child.getName())||"managePrinters".equals(child.getName())||"globalStoreSwitch".equals(child.getName()))child.setEnabled(enabled);
            else if(child instanceof Container container)enableSignOut(container,enabled);
        }
    }

    /**
     * Font and colour are set before the text key is bound; the heading variant replaces the font
     * with a bold one of the same size.
     */
    private static JTextArea localizedCopy(String key,int size,Color color){JTextArea area=connectionContext("");area.setFont(Theme.font(size,false));area.setForeground(color);return LocalizedText.text(area,UiText.key(key));}
    private static JTextArea localizedHeading(String key,int size,Color color){JTextArea area=localizedCopy(key,size,color);area.setFont(Theme.font(size,true));return area;}

    /**
     * Every key is prefixed with "desktop.appFrame.", so "store" resolves to
     * "desktop.appFrame.store".
     */
    private static UiText ui(String suffix){return UiText.key("desktop.appFrame."+suffix);}
    private static UiText ui(String suffix,Map<String,?>values){return UiText.key("desktop.appFrame."+suffix,values);}
    private JPanel storeLoadingPanel(UiText title,UiText detail,Runnable cancel){
        JLabel progress=new JLabel();
        progress.setName("storeLoadingIndicator");progress.setHorizontalAlignment(SwingConstants.CENTER);progress.setVerticalAlignment(SwingConstants.CENTER);
        LocalizedText.bind(progress,"accessibleName",()->progress.getAccessibleContext().setAccessibleName(title.render()));
        LoadingIndicator.setBusy(progress,true);
        // Fixed 52×52 well; together with the 18px row gap this makes the 70px left inset of the
        // back button line up with the text column.
        Theme.Rounded progressWell=new Theme.Rounded(ColorToken.SELECTION,ColorToken.BORDER_CARD,16);
        progressWell.setLayout(new GridBagLayout());
        progressWell.setPreferredSize(new Dimension(52,52));
        progressWell.setMinimumSize(new Dimension(52,52));
        progressWell.add(progress);
        JTextArea heading=LocalizedText.copy(title,20,Theme.INK,true);heading.setName("storeLoadingTitle");
        JTextArea description=LocalizedText.copy(detail,13,Theme.MUTED,false);description.setName("storeLoadingDetail");
        JPanel copy=Theme.column();Theme.add(copy,heading);Theme.gap(copy,7);Theme.add(copy,description);
        JPanel statusRow=Theme.panel(new BorderLayout(18,0));
        statusRow.add(progressWell,BorderLayout.WEST);statusRow.add(copy,BorderLayout.CENTER);
        Theme.Rounded card=new Theme.Rounded(ColorToken.CARD,ColorToken.BORDER_CARD,20);
        card.setName("storeLoadingCard");card.setLayout(new BorderLayout(0,16));card.setBorder(Theme.pad(22,24));
        card.add(statusRow,BorderLayout.CENTER);
        if(cancel!=null){
            JButton back=LocalizedText.action(UiText.key("desktop.appFrame.backToYourStore"),"cancelStoreSwitch",false,cancel);
            Dimension natural=back.getPreferredSize();
            // The button keeps its natural width but is at least 44px tall.
            back.setPreferredSize(new Dimension(natural.width,Math.max(44,natural.height)));
            JPanel actionRow=Theme.panel(new FlowLayout(FlowLayout.LEFT,0,0));
            actionRow.setBorder(new EmptyBorder(0,70,0,0));
            actionRow.add(back);card.add(actionRow,BorderLayout.SOUTH);
        }
        /** Caps the card width and places it a third of the way into the spare height. */
        JPanel stage=new JPanel(null){@Override public void doLayout(){int margin=getWidth()<560?16:24;int width=Math.max(0,Math.min(520,getWidth()-margin*2));card.setSize(width,Short.MAX_VALUE);int height=Math.min(card.getPreferredSize().height,Math.max(0,getHeight()-32));int slack=Math.max(0,getHeight()-height);int y=Math.max(16,Math.min(72,slack/3));card.setBounds(Math.max(margin,(getWidth()-width)/2),y,width,height);}};
        stage.setName("storeLoadingSurface");stage.setOpaque(false);stage.add(card);
        return stage;
    }

/** Centered title and detail message with an optional retry action. */
    private JPanel statePanel(UiText title,UiText detail,boolean loading,Runnable retry){
        // The panel stretches to the viewport only when its content is shorter, so short content
        // centres vertically and tall content scrolls.
        WorkspaceUi.WidthPanel center=new WorkspaceUi.WidthPanel(){@Override public boolean getScrollableTracksViewportHeight(){return getParent() instanceof JViewport viewport&&getPreferredSize().height<viewport.getHeight();}};
        center.setLayout(new GridBagLayout());JPanel box=Theme.column();box.setBorder(Theme.pad(20,24));
        // Loading states show the brand logo; other states show an empty-box glyph.
        JLabel icon=new JLabel(loading?Branding.logo(42,true):new Theme.Glyph("box",42,ColorToken.EMPTY_STATE_ICON));icon.setAlignmentX(Component.CENTER_ALIGNMENT);box.add(icon);
        Theme.gap(box,23);JTextArea heading=LocalizedText.copy(title,23,Theme.INK,true);Theme.add(box,LoadingIndicator.beside(heading));LoadingIndicator.setBusy(heading,loading);
        Theme.gap(box,12);Theme.add(box,LocalizedText.copy(detail,13,Theme.MUTED,false));
        // Capping the row at the button's height stops the column layout from stretching it
        // vertically.
        if(retry!=null){Theme.gap(box,15);JButton action=LocalizedText.action(UiText.key("desktop.connectionStartupScreen.tryAgain"),"retry",true,retry);JPanel actionRow=Theme.panel(new FlowLayout(FlowLayout.CENTER,0,0));actionRow.add(action);actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE,action.getPreferredSize().height));actionRow.setAlignmentX(Component.CENTER_ALIGNMENT);box.add(actionRow);}
        GridBagConstraints position=new GridBagConstraints();position.weightx=1;position.weighty=1;position.fill=GridBagConstraints.HORIZONTAL;center.add(box,position);
        JPanel host=Theme.panel(new BorderLayout());host.add(Theme.scroll(center));return host;
    }

    /** True only for a known store type other than retail. */
    private static boolean nonRetail(StoreProfile profile){String type=profile==null?null:profile.type();return type!=null&&!type.isBlank()&&!"retail".equalsIgnoreCase(type.trim());}

    /** Title-cased store type, or a generic label when it is missing. */
    private static UiText niceStoreType(String raw){
        if(raw==null||raw.isBlank())return ui("aDifferentKindOfBusiness");
        StringBuilder name=new StringBuilder();boolean capitalize=true;
        // Underscores become spaces and each letter after whitespace is upper-cased; other letters
        // keep their case, so "FOOD_truck" becomes "FOOD Truck".
        for(char ch:raw.replace('_',' ').trim().toCharArray()){if(Character.isWhitespace(ch)){capitalize=true;name.append(ch);}else{name.append(capitalize?Character.toUpperCase(ch):ch);capitalize=false;}}
        return UiText.literal(name.toString());
    }

    /**
     * Whether store switching is allowed picks both the hint in the message and the button, which
     * either runs switchStore or signs out through showLogin("").
     */
    private JPanel retailOnlyPanel(UiText storeName,String storeType,Runnable switchStore){
        JPanel center=Theme.panel(new GridBagLayout());JPanel box=Theme.column();
        JLabel icon=new JLabel(new Theme.Glyph("bag",42,ColorToken.EMPTY_STATE_ICON));
        icon.setAlignmentX(Component.CENTER_ALIGNMENT);box.add(icon);
        Theme.gap(box,23);
        JLabel heading=LocalizedText.label("desktop.appFrame.thisAppIsForRetailStores",23,Theme.INK,true);heading.setAlignmentX(Component.CENTER_ALIGNMENT);box.add(heading);
        // Fixed 410px width keeps the wrapped message as a narrow centred paragraph.
        Theme.gap(box,12);JTextArea copy=LocalizedText.copy(ui("isSetUpAsAStoreAlnomexWorkstationCurrentlySupports",Map.of("value1",storeName,"value2",niceStoreType(storeType),"value3",ui(connectionPolicy().storeSwitchAllowed()?"chooseADifferentStoreOrManageThisOneFromThe":"contactYourStoreAdministratorForHelp")))
,13,Theme.MUTED,false);copy.setPreferredSize(new Dimension(410,65));copy.setMaximumSize(new Dimension(410,90));copy.setAlignmentX(Component.CENTER_ALIGNMENT);box.add(copy);
        Theme.gap(box,15);boolean change=connectionPolicy().storeSwitchAllowed();JButton button=LocalizedText.action(ui(change?"chooseAnotherStore":"signOut"),change?"switchStore":"localEntrySignOut",true,()->{if(change)switchStore.run();else showLogin("");});button.setAlignmentX(Component.CENTER_ALIGNMENT);box.add(button);
        center.add(box);return center;
    }

    /** Shows the retail-only notice, with a way back while a store switch is pending. */
    private void retailOnlyBlocked(StoreProfile store,Runnable switchStore){
        JPanel root=shell(UiText.key("desktop.appFrame.store"));JPanel body=Theme.panel(new BorderLayout());
        // A null store falls back to the generic store text, and its null type gives the generic
        // business-kind label.
        body.add(retailOnlyPanel(store==null?ui("thisStore"):UiText.literal(store.name()),store==null?null:store.type(),switchStore));
        if(storeReturnPanel!=null){JPanel actions=Theme.panel(new FlowLayout(FlowLayout.CENTER));actions.setBorder(Theme.pad(14,24));actions.add(LocalizedText.action(ui("backToYourStore"),"cancelStoreSwitch",false,this::cancelStoreSwitch));body.add(actions,BorderLayout.SOUTH);}
        root.add(body);content(root,"retailOnlyBlocked");getRootPane().setDefaultButton(null);
    }
}
