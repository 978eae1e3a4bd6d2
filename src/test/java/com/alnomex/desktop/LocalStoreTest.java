/*
 * Exercises LocalStore's saved preferences by writing through one instance and reading through a
 * new instance on the same folder, which stands for a restart. It covers printer outputs and their
 * settings for each purpose, the point-of-sale type and label options for each store, and the
 * preferred store for each account. It also covers print destinations keyed by environment and
 * store, a single setup checkpoint, and one-way migration of preferences from an older folder.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.shared.json.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStoreTest {
    @TempDir Path data;

    @Test
    void savedChoicesSurviveARestart() throws Exception {
        LocalStore before = new LocalStore(data);
        // The first three values are what stockSettings matches further down: asking with 58, 100,
        // 203 finds these settings, and asking with 80 in place of 58 finds nothing.
        PrinterSettings roll = new PrinterSettings(58, 100, 203, true, 1.5, -0.5);
        before.savePrinter(PrinterPurpose.RECEIPTS, "Counter", roll);
        // Saving the same purpose and printer name twice is deliberate, because the output count
        // asserted later must stay at one.
        before.savePrinter(PrinterPurpose.RECEIPTS, "Counter", roll);
        before.posTypePreference("s1").save(PosType.DINING);
        before.saveLabelOptions("s1", 40, 30, 1 | 4);
        // Saving a cloud store for an account makes it that account's preferred store; any other
        // account gets the empty string.
        before.save("ada@example.com", CloudStore.from(Json.MAPPER.createObjectNode().put("id", "s1").put("name", "Shop")));
        // The output id exists only after savePrinter, so the destination that refers to it has to
        // be saved afterwards.
        String outputId = before.printerOutputs().get(0).id();
        before.savePrintDestination("production", "s1", new PrintDestination(PrinterPurpose.RECEIPTS,
                PrintDestination.Kind.NATIVE, "", outputId, "This computer", "Counter"));

        LocalStore after = new LocalStore(data);
        assertEquals("s1", after.preferredStore("ada@example.com"));
        assertEquals("", after.preferredStore("other@example.com"));
        assertEquals("Counter", after.preferredPrinter(PrinterPurpose.RECEIPTS));
        // The no-argument preferredPrinter is kept apart from the receipts preference and stays
        // empty here.
        assertEquals("", after.preferredPrinter());
        List<LocalStore.PrinterOutput> outputs = after.printerOutputs();
        assertEquals(1, outputs.size(), "saving the same printer again keeps one output");
        assertEquals("RECEIPT", outputs.get(0).wirePurpose());
        // Saved settings win over the dpi argument: 300 is passed, but the saved roll comes back
        // unchanged.
        assertEquals(roll, after.printerSettings(PrinterPurpose.RECEIPTS, "Counter", 300));
        assertEquals(roll, after.stockSettings(PrinterPurpose.RECEIPTS, "Counter", 58, 100, 203).orElseThrow());
        assertTrue(after.stockSettings(PrinterPurpose.RECEIPTS, "Counter", 80, 100, 203).isEmpty());
        assertEquals(PosType.DINING, after.posTypePreference("s1").load());
        // A store with no saved choice falls back to RETAIL.
        assertEquals(PosType.RETAIL, after.posTypePreference("s2").load());
        assertEquals(1 | 4, after.labelOptions("s1", 40, 30));
        assertEquals(outputId, after.printDestination("production", "s1", PrinterPurpose.RECEIPTS).orElseThrow().outputId());
        // Destinations are kept per environment, so the same store and purpose under "staging"
        // finds nothing.
        assertTrue(after.printDestination("staging", "s1", PrinterPurpose.RECEIPTS).isEmpty());
    }

    @Test
    void unsavedPrinterGetsThePurposeDefaults() {
        LocalStore store = new LocalStore(data);
        // Defaults for an unsaved receipt printer take the dpi that is passed (300). The label
        // defaults from the two-argument overload stay at 203 even when 600 is passed.
        assertEquals(new PrinterSettings(80, 100, 300, false, 0, 0), store.printerSettings(PrinterPurpose.RECEIPTS, "New", 300));
        assertEquals(new PrinterSettings(40, 30, 203, false, 0, 0), store.printerSettings("New", 600));
        // Unlike printerSettings, savedPrinterSettings gives an empty result instead of defaults.
        assertTrue(store.savedPrinterSettings(PrinterPurpose.LABELS, "New", 203).isEmpty());
    }

    @Test
    void setupCheckpointIsKeptUntilCleared() throws Exception {
        LocalStore store = new LocalStore(data);
        store.saveSetupCheckpoint(PrinterPurpose.LABELS, "xp-365b");
        // A new instance reads the checkpoint back, so saving it writes to disk straight away.
        assertEquals(new LocalStore.SetupCheckpoint(PrinterPurpose.LABELS, "xp-365b"), new LocalStore(data).setupCheckpoint());
        store.clearSetupCheckpoint();
        // Once cleared, the checkpoint reads back as null, not as an empty value.
        assertEquals(null, new LocalStore(data).setupCheckpoint());
    }

    @Test
    void legacyPreferencesMoveOnlyIntoAnEmptyDataFolder(@TempDir Path legacy) throws Exception {
        new LocalStore(legacy).savePrinter("Shelf labels", new PrinterSettings(50, 30, 203, false, 0, 0));
        // Migration copies only when the data folder is empty. The second call, made after the
        // legacy folder gained "Other", leaves "Shelf labels" in place.
        LocalStore.migratePreferences(legacy, data);
        assertEquals("Shelf labels", new LocalStore(data).preferredPrinter());

        new LocalStore(legacy).savePrinter("Other", new PrinterSettings(50, 30, 203, false, 0, 0));
        LocalStore.migratePreferences(legacy, data);
        assertEquals("Shelf labels", new LocalStore(data).preferredPrinter());
        assertFalse(Files.exists(legacy.resolve("missing")));
    }
}
