package com.alnomex.desktop;

import java.net.URI;
import java.util.List;

/**
 * Printer makers, the models the setup guide knows for each purpose, and the driver packages it can
 * prepare. Each purpose ends with a generic model that names no driver, which the guide falls back
 * to when an installed queue matches no known model.
 */
final class DriverCatalog {
    private DriverCatalog() {}

    /** A maker and its official download page. */
    record Brand(String name, URI url) {
        @Override public String toString() { return name; }
    }

    /**
     * A driver package. The archive (url, bytes, sha256) holds the installer named by entry; the
     * installer itself is checked by installerBytes and installerSha256 wherever it comes from.
     */
    record Package(String id, String name, URI url, long bytes, String sha256, String entry,
                   String installer, long installerBytes, String installerSha256, boolean downloadable) {
        /**
         * Windows only, and only with a pinned installer digest: DriverInstaller verifies every
         * installer against it, so a package without one could never be set up.
         */
        boolean supportedSystem() {
            return LabelPrinting.windows() && installerSha256.matches("[0-9a-fA-F]{64}") && installerBytes > 0;
        }
        @Override public String toString() { return name; }
    }

    /**
     * A printer model: its default stock width and resolution, the widest paper it takes, the
     * Windows driver names that identify its queues, and the package recommended for it (null when
     * its maker's downloads are used).
     */
    record Model(String id, String name, PrinterPurpose purpose, int width, int dpi, int maxWidth,
                 List<String> driverNames, Package recommended, boolean legacyReceipt) {
        Model { driverNames = List.copyOf(driverNames); }

        /** True when the queue's driver is one of this model's driver names, ignoring case. */
        boolean matches(String driverName) {
            String name = driverName == null ? "" : driverName.strip();
            return driverNames.stream().anyMatch(value -> value.equalsIgnoreCase(name));
        }
        @Override public String toString() { return name; }
    }

    /** The earlier receipt driver, set up from an installer file the user already has. */
    static final Package RECEIPT_V82 = new Package("xprinter-v82", "Xprinter driver V8.2", null, 0, "", "",
            "XprinterDriverSetup_V8.2.exe", 0, "", false);

    private static final List<Brand> BRANDS = List.of(
            new Brand("Xprinter", URI.create("https://www.xprintertech.com/")),
            new Brand("Epson", URI.create("https://epson.com/support")),
            new Brand("Zebra", URI.create("https://www.zebra.com/us/en/support-downloads.html")),
            new Brand("TSC", URI.create("https://www.tscprinters.com/")),
            new Brand("Brother", URI.create("https://support.brother.com/")));

    private static final List<Model> MODELS = List.of(
            new Model("xprinter-receipt-80", "Xprinter 80 mm receipt printer", PrinterPurpose.RECEIPTS, 80, 203, 80,
                    List.of("XP-80", "XP-80C", "Xprinter XP-80C"), null, true),
            new Model("xprinter-receipt-58", "Xprinter 58 mm receipt printer", PrinterPurpose.RECEIPTS, 58, 203, 58,
                    List.of("XP-58", "XP-58C", "Xprinter XP-58"), null, true),
            new Model("receipt-other", "Other receipt printer", PrinterPurpose.RECEIPTS, 80, 203, 210,
                    List.of(), null, false),
            new Model("xprinter-label-80", "Xprinter 80 mm label printer", PrinterPurpose.LABELS, 40, 203, 80,
                    List.of("Xprinter XP-365B", "XP-365B"), null, false),
            new Model("xprinter-label-108", "Xprinter 108 mm label printer", PrinterPurpose.LABELS, 40, 203, 108,
                    List.of("Xprinter XP-420B", "XP-420B", "Xprinter XP-470B", "XP-470B"), null, false),
            new Model("label-other", "Other label printer", PrinterPurpose.LABELS, 40, 203, 210,
                    List.of(), null, false));

    static List<Brand> brands() { return BRANDS; }

    /** The models for one purpose in catalog order; the generic model is always last. */
    static List<Model> models(PrinterPurpose purpose) {
        return MODELS.stream().filter(model -> model.purpose() == purpose).toList();
    }

    /** Older receipt models may use the V8.2 driver, offered only where it can be verified. */
    static boolean legacyReceipt(Model model) {
        return model != null && model.legacyReceipt() && RECEIPT_V82.supportedSystem();
    }
}
