/*
 * Contract for a Swing panel that shows one order's printable document; the factory opens a view
 * per order with a callback, and the view is closed when done.
 */
package com.alnomex.desktop.features.sales.ui;

import com.alnomex.desktop.features.sales.model.OrderRecord;

import java.util.Optional;

import javax.swing.JPanel;

public interface DocumentPrintView extends AutoCloseable {
    JPanel component();
    boolean busy();
    void reload();
    @Override void close();

    @FunctionalInterface
    interface Factory {
        DocumentPrintView open(OrderRecord order, Runnable callback);
        default Optional<String> printDefault(OrderRecord order) throws Exception { return Optional.empty(); }
    }
}
