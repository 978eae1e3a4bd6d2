/*
 * Identifies one printer output for a purpose, either on this computer or on a named remote
 * station, and validates that combination when built.
 */
package com.alnomex.desktop;

record PrintDestination(
        PrinterPurpose purpose,
        Kind kind,
        String stationId,
        String outputId,
        String stationName,
        String printerName
) {
    enum Kind { NATIVE, REMOTE }

    PrintDestination {
        // Remote outputs need a station; native outputs must not have one
        if (purpose == null || kind == null || outputId == null || outputId.isBlank()
                || printerName == null || printerName.isBlank()
                || stationName == null || stationId == null
                || kind == Kind.REMOTE && stationId.isBlank()
                || kind == Kind.NATIVE && !stationId.isBlank()) {
            throw new IllegalArgumentException("Incomplete printer choice.");
        }
    }

    /**
     * Text shown to the user: "This computer" for native outputs, otherwise the station name,
     * followed by the printer name.
     */
    String label() {
        return (kind == Kind.NATIVE ? "This computer" : stationName) + " · " + printerName;
    }

    /**
     * Compares purpose, kind, station id and output id only, so differing display names still
     * count as the same output.
     */
    boolean sameOutput(PrintDestination other) {
        return other != null && purpose == other.purpose && kind == other.kind
                && stationId.equals(other.stationId) && outputId.equals(other.outputId);
    }
}
