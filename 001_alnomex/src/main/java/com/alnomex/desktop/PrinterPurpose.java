package com.alnomex.desktop;

/** What a saved printer is used for: receipt rolls or barcode labels. */
enum PrinterPurpose {
    RECEIPTS, LABELS
}
