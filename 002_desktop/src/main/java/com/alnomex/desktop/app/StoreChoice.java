/*
 * Holds one store offered for selection with its usage mode, mode label and primary action; the
 * canonical constructor rejects a null in any component.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.operatingmode.UsageMode;

/** A store offered for selection, with its usage mode and primary action. */
public record StoreChoice(
        String id, String name, String detail, UsageMode mode,
        String modeLabel, String primaryAction) {
    /**
     * The short form takes the label from mode.label() and leaves the primary action empty.
     */
    public StoreChoice(String id, String name, String detail, UsageMode mode) {
        this(id, name, detail, mode, mode.label(), "");
    }

    public StoreChoice {
        java.util.Objects.requireNonNull(id);
        java.util.Objects.requireNonNull(name);
        java.util.Objects.requireNonNull(detail);
        java.util.Objects.requireNonNull(mode);
        java.util.Objects.requireNonNull(modeLabel);
        java.util.Objects.requireNonNull(primaryAction);
    }
}
