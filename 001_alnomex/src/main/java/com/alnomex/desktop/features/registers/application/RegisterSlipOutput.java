/*
 * Defines a printer that turns register slip data into printed output, and wraps that data as a
 * deferred print job for the retail receipt flow.
 */
package com.alnomex.desktop.features.registers.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.image.BufferedImage;
import java.util.List;

@FunctionalInterface
public interface RegisterSlipOutput {
    String print(JsonNode data) throws Exception;
    default ReceiptOutput.Prepared prepare(JsonNode data) throws Exception {
        // The copy freezes the data as it is now, so later changes to the caller's node do not
        // alter what the deferred print() sends.
        JsonNode saved=data.deepCopy();
        return new ReceiptOutput.Prepared() {
            // No preview images are produced, so callers get an empty page list while printing
            // stays available.
            public List<BufferedImage> pages(){return List.of();}
            public boolean printable(){return true;}
            public UiText descriptionText(){return UiText.key("registers.registerSlipOutput.savedRegisterSnapshot");}
            public String description(){return descriptionText().render();}
            public String print() throws Exception {return RegisterSlipOutput.this.print(saved);}
        };
    }
}
