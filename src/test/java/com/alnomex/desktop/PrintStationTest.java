/*
 * Runs SharedPrintAgent as the station and RemotePrintStations, or a Node.js client, as the
 * device, over the agent's own address. Each print goes to a PostScript stream service that writes
 * into an in-memory spool, so a printed page shows up as a "%%Page:" marker. Pairing follows a
 * fixed order. The station opens pairing and gets a code. The device pairs with that code and a
 * callback that receives a verification code. The station lists a pending request carrying the
 * same code and approves it, and only then does the device's pair call return.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.json.Json;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A store device pairs with this computer's Print Station on loopback, chooses its shared label
 * printer, and prints on it.
 */
class PrintStationTest {
    /**
     * The station and the device each get their own temporary folder, so their saved state never
     * mixes.
     */
    @TempDir Path station;
    @TempDir Path device;

    private final ByteArrayOutputStream spool = new ByteArrayOutputStream();
    /**
     * The service from the first PostScript factory for pageable documents writes into spool, so
     * no physical printer is needed.
     */
    private final PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(spool);
    /**
     * Discovery returns only the spool-backed service, and jobs use the standard PrinterJob.
     */
    private final LabelPrinting printing = new LabelPrinting(() -> new PrintService[]{printer},
            PrinterJob::getPrinterJob);

    /** A Print Station on loopback that shares one label printer, set up by a store manager. */
    private SharedPrintAgent openStation(LocalStore local) throws IOException {
        // openStation saves the label printer before configure. The label-only test shows that a
        // label printer saved after configure is not shared.
        local.savePrinter(PrinterPurpose.LABELS, printer.getName(), new PrinterSettings(50, 30, 203, false, 0, 0));
        CloudStore store = new CloudStore("42", "Corner Shop", "NGN", "corner", "retail", "", "token");
        AccessPolicy manager = new AccessPolicy(new AccessSnapshot("actor-1", "42", List.of("manager"),
                Set.of(), Set.of(), true));
        // The third argument throws on every call, which is why failure() later starts with
        // "Same-network printing is unavailable." while pairing and printing still work.
        SharedPrintAgent agent = new SharedPrintAgent(local, printing, ignored -> {
            throw new IOException("No private network here.");
        });
        agent.configure(store, manager, "actor-1", "Ada", "Front counter", Json.MAPPER.createObjectNode());
        return agent;
    }

    @Test
    void pairedDevicePrintsAConnectionTestOnTheSharedLabelPrinter() throws Exception {
        LocalStore local = new LocalStore(station);
        try (SharedPrintAgent agent = openStation(local)) {
            // Output ids are assigned by LocalStore; index 0 is the only printer saved on this
            // station.
            String output = local.printerOutputs().get(0).id();
            assertTrue(agent.failure().startsWith("Same-network printing is unavailable."));
            String code = agent.openPairing();
            RemotePrintStations stations = new RemotePrintStations(device);
            CompletableFuture<String> shown = new CompletableFuture<>();
            // pair blocks until the station approves, so it runs on another thread. Its
            // IOException is wrapped because a Supplier cannot throw checked exceptions.
            CompletableFuture<RemotePrintStations.Destination> paired = CompletableFuture.supplyAsync(() -> {
                try {
                    return stations.pair(agent.address(), "42", "Back office", code, shown::complete);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // The test relies on the pending request being listed by the time the device has shown
            // its verification code.
            String match = shown.get();
            SharedPrintAgent.Pending request = agent.pending().get(0);
            // Both sides showing the same code is the check a person makes before approving.
            assertEquals(match, request.code());
            // Approving unblocks the pair call on the background thread, and paired.get() then
            // returns its destination.
            agent.approve(request.id());
            RemotePrintStations.Destination destination = paired.get();
            assertEquals(agent.stationId(), destination.stationId());

            // The device keeps its own receipt printer and chooses the station's label printer.
            LocalStore deviceLocal = new LocalStore(device.resolve("preferences"));
            deviceLocal.savePrinter(PrinterPurpose.RECEIPTS, printer.getName(), new PrinterSettings(80, 100, 203, false, 0, 0));
            WorkstationPrinters choices = new WorkstationPrinters(deviceLocal, printing, stations, "production", "42");
            // Passing the station id lists that station's label outputs. The receipts lookup
            // further down passes "" and gets the device's own printer.
            WorkstationPrinters.Ready shared = choices.outputs(PrinterPurpose.LABELS, destination.stationId()).get(0);
            assertTrue(shared.available());
            choices.save(shared.destination());
            choices.save(choices.outputs(PrinterPurpose.RECEIPTS, "").get(0).destination());
            // A new LocalStore on the same preferences folder shows that both choices were saved:
            // labels as REMOTE on the station's output, receipts as NATIVE.
            WorkstationPrinters reopened = new WorkstationPrinters(new LocalStore(device.resolve("preferences")),
                    printing, stations, "production", "42");
            assertEquals(PrintDestination.Kind.REMOTE, reopened.selected(PrinterPurpose.LABELS).orElseThrow().kind());
            assertEquals(output, reopened.selected(PrinterPurpose.LABELS).orElseThrow().outputId());
            assertEquals(PrintDestination.Kind.NATIVE, reopened.selected(PrinterPurpose.RECEIPTS).orElseThrow().kind());

            // The connection test travels through the paired station. SENT_TO_PRINTER together
            // with a page marker in the spool shows that it reached the printer.
            RemotePrintStations.TestResult result = stations.test("42", destination.stationId(), output);
            assertEquals("SENT_TO_PRINTER", result.state(), result.message());
            assertTrue(spool.toString(StandardCharsets.ISO_8859_1).contains("%%Page:"));

            // Once the device's grant is revoked, it cannot print again.
            agent.revoke(destination.clientId());
            assertThrows(IOException.class, () -> stations.test("42", destination.stationId(), output));
            assertFalse(agent.clients().iterator().hasNext());
        }
    }

    /**
     * A manager whose store has no checkout module sets the station up while a receipt printer is
     * also saved; a label printer saved afterwards is not shared, and a device's default approval
     * gets the shared one.
     */
    @Test
    void labelOnlyStationSharesAndGrantsOnlyItsSharedOutputs() throws Exception {
        // The receipt printer is saved first, so openStation's label printer becomes output index
        // 1.
        LocalStore local = new LocalStore(station);
        local.savePrinter(PrinterPurpose.RECEIPTS, printer.getName(), new PrinterSettings(80, 100, 203, false, 0, 0));
        try (SharedPrintAgent agent = openStation(local)) {
            String labels = local.printerOutputs().get(1).id();
            // Only the label output is selected for sharing, even though a receipt output also
            // exists.
            assertEquals(List.of(labels), agent.selectedOutputIds());
            // This label printer is saved after configure and must stay out of the device's grant.
            local.savePrinter(PrinterPurpose.LABELS, "Spare labels", new PrinterSettings(50, 30, 203, false, 0, 0));
            String code = agent.openPairing();
            CompletableFuture<String> shown = new CompletableFuture<>();
            CompletableFuture<RemotePrintStations.Destination> paired = CompletableFuture.supplyAsync(() -> {
                try {
                    return new RemotePrintStations(device).pair(agent.address(), "42", "Back office", code, shown::complete);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            shown.get();
            agent.approve(agent.pending().get(0).id());
            paired.get();
            // Default approval grants exactly the one shared label output, with neither the
            // receipt printer nor the spare label printer.
            assertEquals("[\"" + labels + "\"]", agent.clients().get(0).path("allowedOutputIds").toString());
        }
    }

    /**
     * The script the station serves to its connection page, run under Node.js (whose WebCrypto is
     * the browser's), pairs by the station's code, shows the same verification code, and prints a
     * connection test on the granted label printer.
     */
    @Test
    void connectionPageClientPairsAndPrintsATestLabel() throws Exception {
        // The script loads /shared-print-client.js from the station and runs it. It prints the
        // verification code on its first line and the test print's state on its second. Any error
        // is printed as one "ERROR" line on stdout, so the test reads it in place of the expected
        // line.
        String script = """
                const [endpoint, storeId, code] = process.argv.slice(1);
                (async () => {
                  new Function(await (await fetch(endpoint + '/shared-print-client.js')).text())();
                  const client = globalThis.SharedPrintClient, station = await client.station(endpoint);
                  const saved = await client.pair(station, storeId, 'Browser', code, match => console.log(match));
                  const connection = await client.open(station, saved), granted = await client.outputs(connection);
                  console.log((await client.testPrint(station, connection, granted.store, granted.outputs[0])).state);
                })().catch(error => console.log('ERROR ' + error.message));
                """;
        try (SharedPrintAgent agent = openStation(new LocalStore(station))) {
            Process browser;
            try {
                // With node -e, the arguments after the script become process.argv.slice(1):
                // endpoint, store id and pairing code. Merging stderr into stdout makes Node's own
                // errors readable too.
                browser = new ProcessBuilder("node", "-e", script, agent.address(), "42", agent.openPairing())
                        .redirectErrorStream(true).start();
            } catch (IOException absent) {
                Assumptions.abort("Node.js is not installed.");
                return;
            }
            try (BufferedReader shown = browser.inputReader()) {
                String match = shown.readLine();
                // If no request is pending, the error carries the first line Node printed, which
                // is usually its ERROR message.
                SharedPrintAgent.Pending request = agent.pending().stream().findFirst()
                        .orElseThrow(() -> new AssertionError(match));
                assertEquals(request.code(), match);
                agent.approve(request.id());
                assertEquals("SENT_TO_PRINTER", shown.readLine());
                assertTrue(spool.toString(StandardCharsets.ISO_8859_1).contains("%%Page:"));
            } finally {
                // The Node process is killed in finally, so a stuck script never outlives the
                // test.
                browser.destroyForcibly();
            }
        }
    }
}
