package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.application.RetailOperations;

import java.util.function.BooleanSupplier;

import javax.swing.JPanel;

/** Optional point-of-sale tools. */
public interface RetailTools {
    /**
     * Each factory receives the callback to run when the user leaves that tool.
     */
    View recent(Runnable back);
    View returns(Runnable back);
    View quote(RetailOperations.Prepared prepared, Runnable back);
    View printers(Runnable back);

    /**
     * A tool panel with a close guard that can refuse to let it close, and a
     * disposal hook. The single-argument form always allows closing and does
     * nothing on disposal.
     */
    record View(JPanel component, BooleanSupplier canClose, Runnable dispose) {
        public View(JPanel component) { this(component, () -> true, () -> {}); }
    }
}
