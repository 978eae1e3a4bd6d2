/*
 * Contract for a closeable order workspace panel, opened by a factory from a source string and a
 * sales-showing callback.
 */
package com.alnomex.desktop.features.sales.ui;

import javax.swing.JPanel;

public interface OrderWorkspaceView extends AutoCloseable {
    @FunctionalInterface
    interface Factory {
        OrderWorkspaceView open(String source, Runnable showSales);
    }

    JPanel component();

    boolean canLeave();

    void printersChanged();

    @Override
    void close();
}
