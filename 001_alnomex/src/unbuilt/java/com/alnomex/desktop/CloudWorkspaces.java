/*
 * Builds the cloud POS, store settings, receipt settings and sales screens from a workspace
 * runtime. The retail POS uses the runtime's shared retail provider and its stored POS type
 * preference. The service-staff POS narrows the context for the staff member and builds its own
 * checkout and receipts objects. The settings screens report the provider's updated context
 * through a callback. The shorter overloads pass null for the optional arguments.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.retail.application.PosTypePreference;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.features.sales.ui.SalesWorkspace;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.features.settings.ui.StoreSettingsScreen;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;

/** Wires the POS and store management workspaces to the cloud providers of {@link StoreServices}. */
final class CloudWorkspaces {
    private CloudWorkspaces() {
    }

    static PosScreen server(WorkspaceRuntime runtime, ServiceStaffWorkspaceContext staff,
            String actorLabel, LabelPrinting printing, Runnable setup, Runnable home,
            Function<Exception, Boolean> sessionHandler) throws IOException {
        return server(runtime, staff, actorLabel, printing, setup, home, sessionHandler, null);
    }

    static PosScreen server(WorkspaceRuntime runtime, ServiceStaffWorkspaceContext staff,
            String actorLabel, LabelPrinting printing, Runnable setup, Runnable home,
            Function<Exception, Boolean> sessionHandler, WorkstationPrinters printers) throws IOException {
        WorkspaceRuntime.CloudResources cloud = runtime.cloud();
        // The staff restriction narrows the runtime context, and everything below uses this
        // narrowed context rather than runtime.cloudContext().
        SessionAccess.Context current = staff.restrict(cloud.session(), runtime.cloudContext());
        // Drafts are scoped by drafts directory, recovery scope, actor label, store id and the
        // staff draft mode.
        DraftStore drafts = new DraftStore(cloud.preferences().draftsDirectory(), cloud.api().recoveryScope(),
                actorLabel, current.store().id(), staff.draftMode());
        // A restored draft with lines must pass the staff check before the POS opens; a missing or
        // empty draft skips it.
        if (drafts.state().current() != null && !drafts.state().current().sale().lines.isEmpty()) {
            staff.requireSale(drafts.state().current().sale());
        }
        // This CloudRetail is built here with a staff-aware checkout and is not the instance
        // cached by CloudStoreServices, so that provider's refresh does not reach it.
        CloudRetail operations = new CloudRetail(
                new CheckoutService(cloud.api(), cloud.session(), current.store(), cloud.preferences(), staff),
                current.store());
        CloudRetailReceipts receipts = new CloudRetailReceipts(cloud.api(), cloud.session(), current.store().id(),
                cloud.preferences(), printing, staff, printers);
        // Staff POS keeps its type preference only in memory, unlike retail, which reads the
        // stored per-store preference.
        return new PosScreen(operations, CloudRetail.context(current), actorLabel, drafts, runtime.services().images(),
                receipts, setup, home, sessionHandler, PosTypePreference.memory(), staff.identity().customer());
    }

    static PosScreen retail(WorkspaceRuntime runtime, String actorLabel, LabelPrinting printing,
            Runnable setup, Runnable home, Function<Exception, Boolean> sessionHandler) throws IOException {
        return retail(runtime, actorLabel, printing, setup, home, sessionHandler, null);
    }

    static PosScreen retail(WorkspaceRuntime runtime, String actorLabel, LabelPrinting printing,
            Runnable setup, Runnable home, Function<Exception, Boolean> sessionHandler, WorkstationPrinters printers)
            throws IOException {
        WorkspaceRuntime.CloudResources cloud = runtime.cloud();
        SessionAccess.Context context = runtime.cloudContext();
        StoreServices services = runtime.services();
        // Retail reuses the runtime's cached retail provider instead of building its own checkout.
        CloudRetail operations = runtime.cloudServices().retail();
        CloudRetailReceipts receipts = new CloudRetailReceipts(cloud.api(), cloud.session(), context.store().id(),
                cloud.preferences(), printing, null, printers);
        PosScreen pos = new PosScreen(operations, CloudRetail.context(context), actorLabel,
                new DraftStore(cloud.preferences().draftsDirectory(), cloud.api().recoveryScope(), actorLabel,
                context.store().id(), "retail"),
                services.images(), receipts, setup, home, sessionHandler,
                cloud.preferences().posTypePreference(context.store().id()));
        // Tools are attached after construction because the printer-setup callback needs the
        // finished pos instance.
        pos.tools(new CloudPosTools(runtime, printing, operations, receipts, pos::showToolPrinterSetup,
                sessionHandler, context.access().receiptSettings(), printers));
        return pos;
    }

    static StoreSettingsScreen storeSettings(WorkspaceRuntime runtime,
            Consumer<SessionAccess.Context> contextChanged, Function<Exception, Boolean> sessionHandler) {
        StoreServices services = runtime.services();
        // The cast assumes the runtime's services are cloud-backed; other services fail with
        // ClassCastException.
        CloudStoreSettings operations = (CloudStoreSettings) services.storeSettings();
        return new StoreSettingsScreen(operations, services.images(),
                snapshot -> contextChanged.accept(operations.cloudContext()), sessionHandler);
    }

    static ReceiptSettingsScreen receiptSettings(WorkspaceRuntime runtime,
            Consumer<SessionAccess.Context> contextChanged, Function<Exception, Boolean> sessionHandler) {
        CloudReceiptSettings operations = (CloudReceiptSettings) runtime.services().receiptSettings();
        return new ReceiptSettingsScreen(operations,
                snapshot -> contextChanged.accept(operations.cloudContext()), sessionHandler);
    }

    static SalesWorkspace sales(WorkspaceRuntime runtime, LabelPrinting printing, Runnable setup,
            Function<Exception, Boolean> sessionHandler) {
        return sales(runtime, printing, setup, sessionHandler, null, null);
    }

    static SalesWorkspace sales(WorkspaceRuntime runtime, LabelPrinting printing, Runnable setup,
            Function<Exception, Boolean> sessionHandler, String initialOrderId, Runnable historyReturn) {
        return sales(runtime, printing, setup, sessionHandler, initialOrderId, historyReturn, null);
    }

    static SalesWorkspace sales(WorkspaceRuntime runtime, LabelPrinting printing, Runnable setup,
            Function<Exception, Boolean> sessionHandler, String initialOrderId, Runnable historyReturn,
            WorkstationPrinters printers) {
        StoreServices services = runtime.services();
        // The provider pairs order operations with their print source, and both feed the
        // workspace.
        StoreServices.Sales provider = services.sales();
        return new SalesWorkspace(provider.operations(),
                new SavedOrderPrinting(provider.printing(), runtime.cloud().preferences(), printing, setup,
                sessionHandler, printers),
                services.images(), sessionHandler, initialOrderId, historyReturn);
    }
}
