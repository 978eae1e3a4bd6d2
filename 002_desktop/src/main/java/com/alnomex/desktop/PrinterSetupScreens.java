package com.alnomex.desktop;

import java.util.function.Consumer;
import java.util.function.Function;

/** Opens the printer setup guide in the form this computer needs: on a Mac it works through System Settings. */
final class PrinterSetupScreens {
    private PrinterSetupScreens() {}

    static PrinterSetupScreen create(LabelPrinting printing, LocalStore local, DriverInstaller drivers,
                                     Function<PrinterSettings, LabelRenderer.Result> labelSample,
                                     Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation,
                                     PrinterPurpose purpose, String printer) {
        return new PrinterSetupScreen(printing, local, drivers, labelSample, back, lockNavigation, purpose, printer,
                MacPrinterSettings.available() ? new MacPrinterSettings() : null);
    }
}
