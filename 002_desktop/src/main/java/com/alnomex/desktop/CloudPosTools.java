/*
 * Builds the point-of-sale tool screens (recent sales, returns, cart quotes and printer setup)
 * against the runtime's cloud resources. Each method reads `runtime.cloud()` and the current cloud
 * store when it is called, so a screen opened later uses the store that is current at that moment.
 * Every screen is wrapped in a `RetailTools.View` with its own can-close and close hooks. The
 * `expired` function is passed to each screen that uses it.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.ui.RetailTools;

import java.util.function.Function;

final class CloudPosTools implements RetailTools {
    private final WorkspaceRuntime runtime;
    private final LabelPrinting printing;
    private final CloudRetail retail;
    private final ReceiptOutput receipts;
    private final boolean receiptSettings;
    private final Runnable setup;
    private final Function<Exception, Boolean> expired;

    CloudPosTools(
            WorkspaceRuntime runtime,
            LabelPrinting printing,
            CloudRetail retail,
            ReceiptOutput receipts,
            Runnable setup,
            Function<Exception, Boolean> expired,
            boolean receiptSettings) {
        this.runtime = runtime;
        this.printing = printing;
        this.retail = retail;
        this.receipts = receipts;
        this.setup = setup;
        this.expired = expired;
        this.receiptSettings = receiptSettings;
    }

    /**
     * Each return opened from the recent-sales list gets its own new `PosReturnsService` built
     * from the same cloud resources, so returns do not share service state with this list.
     */
    @Override
    public RetailTools.View recent(Runnable back) {
        WorkspaceRuntime.CloudResources cloud = runtime.cloud();
        SalesHistoryService history = new SalesHistoryService(
                cloud.api(), cloud.session(), runtime.cloudContext().store(), true);
        // Rows load their order through `readDetail(id)`, and the returns screen is built per
        // chosen order rather than once up front.
        PosRecentSales recent = new PosRecentSales(history::recent,
                id -> history.readDetail(id).order(),
                order -> new PosReturnsScreen(new PosReturnsService(
                        cloud.api(), cloud.session(), runtime.cloudContext().store(),
                        cloud.preferences()), retail, order, expired),
                receipts, expired);
        return new RetailTools.View(recent, recent::canClose, recent::close);
    }

    @Override
    public RetailTools.View returns(Runnable back) {
        WorkspaceRuntime.CloudResources cloud = runtime.cloud();
        PosReturnsScreen returns = new PosReturnsScreen(new PosReturnsService(
                        cloud.api(), cloud.session(), runtime.cloudContext().store(),
                        cloud.preferences()),
                retail, back, expired);
        return new RetailTools.View(returns, returns::canClose, returns::close);
    }

    @Override
    public RetailTools.View quote(RetailOperations.Prepared sale, Runnable back) {
        WorkspaceRuntime.CloudResources cloud = runtime.cloud();
        CartQuoteScreen quote = new CartQuoteScreen(cloud.api(), runtime.cloudContext().store(),
                cloud.preferences(), printing, retail, sale, back, null, expired);
        return new RetailTools.View(quote, quote::canClose, quote::close);
    }

    @Override
    public RetailTools.View printers(Runnable back) {
        // The one-element array lets the activity callback update a flag that the close check
        // reads later.
        boolean[] working = {false};
        WorkspaceRuntime.CloudResources cloud = runtime.cloud();
        DriverInstaller drivers = new DriverInstaller(cloud.preferences().driverCache());
        // The installer gets the API's network as a supplier, so it uses the network in effect
        // when a driver is fetched.
        drivers.network(cloud.api()::network);
        PrinterSetupScreen printers = PrinterSetupScreens.create(
                printing, cloud.preferences(), drivers, null, ignored -> back.run(),
                active -> working[0] = active, PrinterPurpose.RECEIPTS, "");
        // The printer view may close only while setup is idle and the label printer is not busy;
        // the receipt-settings action exists only when `receiptSettings` is true and is otherwise
        // passed as null.
        return PrinterReceiptFlow.view(
                printers,
                () -> !working[0] && !printing.busy(),
                receiptSettings ? () -> CloudWorkspaces.receiptSettings(runtime, ignored -> { }, expired) : null);
    }
}
