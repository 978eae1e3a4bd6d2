/*
 * Reads and writes the operator's POS type through a two-method contract; memory() returns an
 * instance that keeps the value only in a field of the returned object.
 */
package com.alnomex.desktop.features.retail.application;

import com.alnomex.desktop.features.retail.model.PosType;

import java.io.IOException;

/**
 * Stores the operator-selected POS type; retail is used when none is set.
 */
public interface PosTypePreference {

    PosType load();

    void save(PosType type) throws IOException;

    static PosTypePreference memory() {
        return new PosTypePreference() {
            private PosType value = PosType.RETAIL;

            @Override
            public PosType load() {
                return value;
            }

            @Override
            public void save(PosType next) {
                // Null falls back to RETAIL, so load() on this instance never returns null.
                value = next == null ? PosType.RETAIL : next;
            }
        };
    }
}
