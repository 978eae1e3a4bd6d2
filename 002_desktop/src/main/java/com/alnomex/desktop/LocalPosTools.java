/*
 * Builds the offline point-of-sale screens for recent sales, returns, cart quotes and receipt
 * printer setup, each wrapped in a View with its close checks. Every screen reads from the offline
 * session's database, authority and clock, so an opened session must exist before construction.
 * The recent-sales screen pages through LocalSales and opens returns through the same factory that
 * returns() uses, and both paths share one LocalReturns instance. Quotes and printer setup use the
 * same label printing and local preferences objects passed to the constructor.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.local.LocalReturns;
import com.alnomex.desktop.features.retail.ui.RetailTools;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.local.LocalSales;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.json.Json;

import java.util.ArrayList;

/** Local adapters for recent sales, returns, quotes and printer setup. */
final class LocalPosTools implements RetailTools {
    private final OfflineSession session;
    private final LocalStore preferences;
    private final LabelPrinting printing;
    private final DriverInstaller installer;
    private final RetailOperations retail;
    private final ReceiptOutput receipts;
    private final Runnable setup;
    /**
     * Built once in the constructor and handed to every returns screen, whether it is opened
     * directly or from recent sales.
     */
    private final LocalReturns returns;

    LocalPosTools(
            OfflineSession session,
            LocalStore preferences,
            LabelPrinting printing,
            DriverInstaller installer,
            RetailOperations retail,
            Runnable setup) {
        // Derives the receipt output from the session with the same preferences and printing
        // objects that the quote and printer screens receive, then delegates to the full
        // constructor.
        this(
                session,
                preferences,
                printing,
                installer,
                retail,
                session.receipts(preferences, printing),
                setup);
    }

    LocalPosTools(
            OfflineSession session,
            LocalStore preferences,
            LabelPrinting printing,
            DriverInstaller installer,
            RetailOperations retail,
            ReceiptOutput receipts,
            Runnable setup) {
        this.session = session;
        this.preferences = preferences;
        this.printing = printing;
        this.installer = installer;
        this.retail = retail;
        this.receipts = receipts;
        this.setup = setup;
        this.returns =
                new LocalReturns(session.database, session.authority, session.clock);
    }

    @Override
    public View recent(Runnable back) {
        // Each call builds its own LocalSales, which both the page loader and the detail lookup
        // below use.
        LocalSales sales =
                new LocalSales(
                        session.database, session.authority, session.clock, true);
        new LocalOrderPrintSource(
                sales,
                session.database,
                session.authority,
                AccessPolicy::retail);
        PosRecentSales screen =
                new PosRecentSales(
                        page -> {
                            SalesOperations.Page result =
                                    sales.list(SalesQuery.initial().page(page));
                            ObjectNode json =
                                    Json.MAPPER
                                            .createObjectNode()
                                            .put("total_pages", result.pages());
                            ArrayNode content = json.putArray("content");
                            result.orders().forEach(order -> content.add(order.data));
                            return json;
                        },
                        id -> sales.detail(id).order(),
                        origin -> returnScreen(origin),
                        receipts,
                        error -> false);
        return new View(screen, screen::canClose, screen::close);
    }

    /**
     * Shared factory for returns screens, used by both recent() and returns(); its error handler
     * always answers false.
     */
    private PosReturnsScreen returnScreen(Runnable back) {
        return new PosReturnsScreen(returns, retail, back, error -> false);
    }

    @Override
    public View returns(Runnable back) {
        PosReturnsScreen screen = returnScreen(back);
        return new View(screen, screen::canClose, screen::close);
    }

    @Override
    public View quote(RetailOperations.Prepared sale, Runnable back) {
        // Receipt data here is read under the retail access policy. This local variable shadows
        // the receipts field, which the method does not use.
        LocalReceiptData receipts =
                new LocalReceiptData(
                        session.database, session.authority, AccessPolicy::retail);
        CartQuoteScreen screen =
                new CartQuoteScreen(
                        preferences,
                        printing,
                        retail,
                        sale,
                        back,
                        null,
                        error -> false,
                        order -> {
                            LocalReceiptData.Snapshot settings = receipts.load();
                            ArrayList<JsonNode> banks = new ArrayList<>();
                            retail.banks().forEach(banks::add);
                            return new OrderPrintSource.Snapshot(
                                    order,
                                    receipts.branding(settings),
                                    settings.values(),
                                    banks,
                                    "");
                        });
        return new View(screen, screen::canClose, screen::close);
    }

    @Override
    public View printers(Runnable back) {
        // A one-element array acts as a mutable flag that the setup screen's callback can write
        // from inside a lambda.
        boolean[] busy = {false};
        PrinterSetupScreen screen =
                PrinterSetupScreens.create(
                        printing,
                        preferences,
                        installer,
                        null,
                        ignored -> back.run(),
                        value -> busy[0] = value,
                        PrinterPurpose.RECEIPTS,
                        "");
        // The view may close only when the setup screen has not reported busy and the printer
        // binding is idle. The receipt settings factory is passed only when session access allows
        // receipt settings; otherwise it is null.
        return PrinterReceiptFlow.view(
                screen,
                () -> !busy[0] && !printing.busy(),
                session.access.receiptSettings()
                        ? () -> new ReceiptSettingsScreen(
                                session.services.receiptSettings(),
                                ignored -> {},
                                error -> false)
                        : null);
    }
}
