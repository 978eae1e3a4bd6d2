/*
 * Reads the installed printer drivers and print queues from one PowerShell call and turns the JSON
 * reply into an immutable Snapshot, which answers case-insensitive lookups by queue name and
 * checks supported driver names against the installed ones. Validation is all-or-nothing: a
 * missing array, or one blank or non-text entry, yields Snapshot.unknown() instead of a partial
 * inventory. parse is a separate path that takes raw text holding a JSON array of driver names and
 * answers the same installed, missing or unknown question without going through a Snapshot.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads the installed Windows printer drivers and print queues, with their
    driver and port names, through one PowerShell call. */
final class WindowsPrinterDrivers {
    /**
     * known is false only when the inventory could not be read; lookups on such a snapshot find
     * nothing, and check reports UNKNOWN.
     */
    record Snapshot (
            boolean known,
            List<String> drivers,
            Map<String, String> queues,
            Map<String, String> ports) {
        /**
         * The copies detach the snapshot from the caller's mutable collections. List.copyOf and
         * Map.copyOf also throw on null elements, keys or values.
         */
        Snapshot {
            drivers = List.copyOf(drivers);
            queues = Map.copyOf(queues);
            ports = Map.copyOf(ports);
        }

        /**
         * Used when port names are not available; with empty ports, connectionText falls back to
         * the bare queue name.
         */
        Snapshot(boolean known, List<String> drivers, Map<String, String> queues) {
            this(known, drivers, queues, Map.of());
        }

        static Snapshot unknown() {
            return new Snapshot(false, List.of(), Map.of());
        }

        /**
         * Scans entries with a case-insensitive key match and returns an empty string when no
         * queue matches.
         */
        String driverFor(String queue) {
            return queues.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(queue))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse("");
        }

        /** Describes a queue together with its port; LPT ports get added
            guidance about choosing the USB port in Windows. */
        UiText connectionText(String queue) {
            // Same case-insensitive lookup as driverFor, but in the port map.
            String port = ports.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(queue))
                    .map(Map.Entry::getValue).findFirst().orElse("");
            if (port.isBlank()) {
                return UiText.literal(queue);
            }
            // Example: queue "Receipt" on port "lpt1:" becomes "Receipt · lpt1:" wrapped in the
            // USB guidance key, because the port is upper-cased with Locale.ROOT before the prefix
            // test; port "USB001" yields just the literal text.
            String detail = queue + " \u00b7 " + port;
            return port.toUpperCase(Locale.ROOT).startsWith("LPT")
                    ? UiText.key("desktop.windowsPrinterDrivers.connectionWithUsbGuidance",
                    Map.of("value1", UiText.literal(detail),
                            "value2", UiText.key("desktop.windowsPrinterDrivers.connectedByUsbChooseItsUsbPortInWindowsPrinter")))
                    : UiText.literal(detail);
        }

        /** Renders connectionText(String) as plain text. */
        String connection(String queue) {
            return connectionText(queue).render();
        }

        /**
         * The outer loop walks the installed drivers, so the first match follows inventory order
         * rather than the order of the supported list. The installed name is returned as stored,
         * which snapshot() has already stripped.
         */
        Check check(List<String> supported) {
            if (!known || supported.isEmpty()) {
                return Check.unknown();
            }
            for (String installed : drivers) {
                for (String driver : supported) {
                    if (driver.equalsIgnoreCase(installed.strip())) {
                        return new Check(State.INSTALLED, installed);
                    }
                }
            }
            return new Check(State.MISSING, "");
        }
    }

    /**
     * Any IOException or runtime failure from the PowerShell call becomes an unknown snapshot. In
     * the script, @() keeps single results as arrays, which snapshot() requires, and -ErrorAction
     * Stop makes cmdlet errors terminating instead of partial.
     */
    static Snapshot inventory() {
        try {
            return snapshot(WindowsTools.json("""
                    $sbDrivers = @(Get-PrinterDriver -ErrorAction Stop | Select-Object -ExpandProperty Name)
                    $sbQueues = @(Get-Printer -ErrorAction Stop | Select-Object Name,DriverName,PortName)
                    @{ drivers = $sbDrivers; queues = $sbQueues } | ConvertTo-Json -Depth 4 -Compress
                    """, Map.of(), 15));
        } catch (IOException | RuntimeException ignored) {
            return Snapshot.unknown();
        }
    }

    static Snapshot snapshot(JsonNode json) {
        // A null tree, or a reply without both arrays, cannot be trusted, so nothing is kept.
        if (json == null || !json.path("drivers").isArray() || !json.path("queues").isArray()) {
            return Snapshot.unknown();
        }
        List<String> drivers = new ArrayList<>();
        Map<String, String> queues = new LinkedHashMap<>();
        Map<String, String> ports = new LinkedHashMap<>();
        // One blank or non-text driver name discards the whole inventory.
        for (JsonNode driver : json.path("drivers")) {
            if (!driver.isTextual() || driver.asText().isBlank()) {
                return Snapshot.unknown();
            }
            drivers.add(driver.asText().strip());
        }
        for (JsonNode queue : json.path("queues")) {
            if (!queue.path("Name").isTextual() || queue.path("Name").asText().isBlank()
                    || !queue.path("DriverName").isTextual() || queue.path("DriverName").asText().isBlank()) {
                return Snapshot.unknown();
            }
            // If a queue name repeats, the later driver name overwrites the earlier one.
            queues.put(queue.path("Name").asText(), queue.path("DriverName").asText());
            // PortName is optional: when it is absent or not text, the queue simply has no port
            // entry.
            if (queue.path("PortName").isTextual()) {
                ports.put(queue.path("Name").asText(), queue.path("PortName").asText());
            }
        }
        return new Snapshot(true, drivers, queues, ports);
    }

    enum State { INSTALLED, MISSING, UNKNOWN }

    /**
     * name holds the matched installed driver for INSTALLED and is empty otherwise.
     */
    record Check (State state, String name) {
        static Check unknown() {
            return new Check(State.UNKNOWN, "");
        }
    }

    /** Returns the first installed driver whose trimmed name matches a
        supported name, ignoring case; an unreadable inventory is reported as
        {@link State#UNKNOWN}. */
    static Check check(List<String> supportedNames) {
        return inventory().check(supportedNames);
    }

    /**
     * An empty supported list is UNKNOWN, not MISSING, because nothing could have matched.
     */
    static Check parse(String output, List<String> supportedNames) {
        if (supportedNames.isEmpty()) {
            return Check.unknown();
        }
        try {
            // FAIL_ON_TRAILING_TOKENS turns text after the first JSON value into an exception, and
            // so into UNKNOWN. A leading U+FEFF byte-order mark is dropped before parsing.
            JsonNode names = Json.MAPPER.reader()
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(output.startsWith("\uFEFF") ? output.substring(1) : output);
            if (names == null || !names.isArray()) {
                return Check.unknown();
            }
            // Every entry is validated before any matching, so a bad entry anywhere gives UNKNOWN
            // even if an earlier name would have matched.
            for (JsonNode name : names) {
                if (!name.isTextual() || name.asText().isBlank()) {
                    return Check.unknown();
                }
            }
            for (JsonNode installed : names) {
                for (String driver : supportedNames) {
                    // Both sides are stripped here, so [" Foo "] with supported "foo" gives
                    // INSTALLED "Foo".
                    if (driver.strip().equalsIgnoreCase(installed.asText().strip())) {
                        return new Check(State.INSTALLED, installed.asText().strip());
                    }
                }
            }
            return new Check(State.MISSING, "");
        } catch (IOException | RuntimeException ignored) {
            return Check.unknown();
        }
    }
}
