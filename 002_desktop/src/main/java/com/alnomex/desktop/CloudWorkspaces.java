/*
 * Builds the screens for one cloud store workspace from a shared `WorkspaceRuntime`. The retail
 * and server POS screens each get a draft store keyed by drafts directory, environment, actor
 * label, store id and a mode, plus a receipt output. The server screen first narrows the session
 * context through the service-staff rules and builds its own checkout and receipts around the
 * staff context. The settings screens reuse the cloud settings services already held by the
 * runtime and report each change as the service's current session context. The sales workspace
 * wraps the runtime's saved-order printing.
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

/** Constructs store-scoped cloud workspaces. */
final class CloudWorkspaces {
    /**
     * Only static factories are used, so no instance is ever created.
     */
    private CloudWorkspaces() {}

    /**
     * Uses the runtime's shared `CloudRetail` and a merchant receipt output (no staff). Drafts are
     * kept under the fixed "retail" mode, and the POS type preference is the one saved for this
     * store id.
     */
    static PosScreen retail(WorkspaceRuntime runtime, String actorLabel, LabelPrinting printing,
                            Runnable setup, Runnable home,
                            Function<Exception, Boolean> expired)
            throws IOException {
        var cloud = runtime.cloud(); var context = runtime.cloudContext();
        StoreServices services = runtime.services();
        CloudRetail retail = runtime.cloudServices().retail();
        var receipts = new CloudRetailReceipts(cloud.api(), cloud.session(),
                context.store().id(), cloud.preferences(), printing);
        var pos = new PosScreen(retail, CloudRetail.context(context), actorLabel,
                new DraftStore(cloud.preferences().draftsDirectory(), cloud.api().environment(),
                        actorLabel, context.store().id(), "retail"),
                services.images(), receipts, setup, home, expired,
                cloud.preferences().posTypePreference(context.store().id()));
        // Tools are attached after construction because `CloudPosTools` needs
        // `pos::showToolPrinterSetup`, a reference to the screen that only exists once it is
        // built.
        pos.tools(new CloudPosTools(runtime, printing, retail, receipts, pos::showToolPrinterSetup,
                expired, context.access().receiptSettings()));
        return pos;
    }

    static PosScreen server(WorkspaceRuntime runtime, ServiceStaffWorkspaceContext staff,
                            String actorLabel, LabelPrinting printing, Runnable setup, Runnable home,
                            Function<Exception, Boolean> expired) throws IOException {
        var cloud = runtime.cloud();
        // Every later lookup, from the draft store key to checkout and receipts, uses this
        // restricted context rather than the runtime's full one.
        var current = staff.restrict(cloud.session(), runtime.cloudContext());
        var draftStore = new DraftStore(cloud.preferences().draftsDirectory(), cloud.api().environment(),
                actorLabel, current.store().id(), staff.draftMode());
        // A restored draft that still has sale lines is passed to `staff.requireSale` before the
        // screen opens; an empty or absent draft skips the check.
        if (draftStore.state().current() != null && !draftStore.state().current().sale().lines.isEmpty()) {
            staff.requireSale(draftStore.state().current().sale());
        }
        // Builds a new `CloudRetail` whose checkout is bound to the staff context instead of
        // reusing the runtime's shared retail service.
        var operations = new CloudRetail(new CheckoutService(cloud.api(), cloud.session(), current.store(),
                cloud.preferences(), staff), current.store());
        var receipts = new CloudRetailReceipts(cloud.api(), cloud.session(), current.store().id(),
                cloud.preferences(), printing, staff);
        // The POS type preference is kept only in memory, and the screen is tied to the staff
        // identity's customer.
        return new PosScreen(operations, CloudRetail.context(current), actorLabel, draftStore,
                runtime.services().images(), receipts, setup, home, expired,
                PosTypePreference.memory(), staff.identity().customer());
    }

    /**
     * The cast requires the runtime's services to be the cloud implementation; any other
     * `StoreServices` fails here with a `ClassCastException`.
     */
    static StoreSettingsScreen storeSettings(WorkspaceRuntime runtime,
                                             Consumer<SessionAccess.Context> changed,
                                             Function<Exception, Boolean> expired) {
        var services = runtime.services();
        var operations = (CloudStoreSettings) services.storeSettings();
        // The snapshot passed to the callback is discarded; listeners receive the settings
        // service's current session context instead.
        return new StoreSettingsScreen(operations, services.images(),
                snapshot -> changed.accept(operations.cloudContext()), expired);
    }

    static ReceiptSettingsScreen receiptSettings(WorkspaceRuntime runtime,
                                                 Consumer<SessionAccess.Context> changed,
                                                 Function<Exception, Boolean> expired) {
        var operations = (CloudReceiptSettings) runtime.services().receiptSettings();
        // Like `storeSettings`, listeners receive the receipt settings service's current context
        // instead of the snapshot.
        return new ReceiptSettingsScreen(operations, snapshot -> changed.accept(operations.cloudContext()), expired);
    }

    static SalesWorkspace sales(WorkspaceRuntime runtime, LabelPrinting printing, Runnable setup,
                                Function<Exception, Boolean> expired) {
        // Opens the sales list with no preselected order and no origin to return to.
        return sales(runtime, printing, setup, expired, null, null);
    }

    static SalesWorkspace sales(WorkspaceRuntime runtime, LabelPrinting printing, Runnable setup,
                                Function<Exception, Boolean> expired,
                                String orderId, Runnable origin) {
        var services = runtime.services(); var sales = services.sales();
        // Saved-order printing combines the sales print source, local preferences and label
        // printing, with `setup` and `expired` passed along for printer setup and session expiry.
        return new SalesWorkspace(sales.operations(),
                new SavedOrderPrinting(sales.printing(), runtime.cloud().preferences(),
                        printing, setup, expired), services.images(), expired, orderId, origin);
    }
}
