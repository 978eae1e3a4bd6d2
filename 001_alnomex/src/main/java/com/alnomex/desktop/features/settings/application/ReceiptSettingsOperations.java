package com.alnomex.desktop.features.settings.application;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;

import java.awt.image.BufferedImage;
import java.util.List;

/** Operations for loading, saving and previewing receipt settings. */
public interface ReceiptSettingsOperations {
    /** Store context plus the receipt settings id and values. */
    record Snapshot(StoreSettingsOperations.Snapshot context, String id, ObjectNode values) {}

    /** One currency and branding combination with its receipt config. */
    record Sample(String currency, ReceiptBranding branding, ObjectNode config) {}

    /** Rendered pages, an optional notice and the sample used, if any. */
    record Preview(List<BufferedImage> pages, String notice, Sample sample) {
        /**
         * For previews that did not come from a sample; the sample is null.
         */
        public Preview(List<BufferedImage> pages, String notice) {
            this(pages, notice, null);
        }
    }

    /** Load the current receipt settings. */
    Snapshot load() throws Exception;

    /** Reload the receipt settings; defaults to a fresh load. */
    default Snapshot reload() throws Exception {
        // Implementations that reload differently override this; by default a reload is the same
        // as a fresh load.
        return load();
    }

    /** Whether a reload is required; false by default. */
    default boolean reloadRequired() {
        // Callers are never asked to reload unless an implementation overrides this.
        return false;
    }

    /** Save the given values against the loaded snapshot. */
    Snapshot save(Snapshot from, ObjectNode values) throws Exception;

    /** Prepare the artwork needed for previews. */
    void prepareArtwork() throws Exception;

    /** Render preview pages for the given values in the supplied locale. */
    Preview preview(Snapshot from, ObjectNode values, String locale) throws Exception;
}
