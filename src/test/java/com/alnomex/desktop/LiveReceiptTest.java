/*
 * Drives a print request through the live-update chain without a real socket.
 * CloudMessagingListener gets its bootstrap from Session and hands it to a transport factory that
 * only records its arguments. Events pushed into those callbacks pass through PusherEventRouter
 * and PusherPrintService to SharedPrintAgent. The receipt printer is a stream print service that
 * writes PostScript into memory, so the test can wait for a page marker. A later authentication
 * failure must trigger a second bootstrap, and closing the listener must leave the session fence
 * inactive.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A receipt asked for over the store's live updates prints on this computer's receipt printer, and
 * a refused subscription makes the listener read the connection details again.
 */
class LiveReceiptTest {
    /**
     * JUnit supplies a fresh folder for the LocalStore in each test.
     */
    @TempDir Path folder;

    /** The signed-in cloud session of store 42, as AlnoMexMessagingApi would answer. */
    static final class Session implements CloudMessagingApi {
        /**
         * Counts bootstrap calls, so the test can see when the connection details are fetched
         * again.
         */
        final AtomicInteger bootstraps = new AtomicInteger();
        @Override public String storeId() { return "42"; }
        @Override public String actorId() { return "actor-1"; }
        @Override public PusherBootstrap bootstrap() throws Exception {
            bootstraps.incrementAndGet();
            // Store 42 subscribes to a single private channel, which the test checks after start.
            return PusherBootstrap.from(Json.MAPPER.readTree("{\"data\":{\"app_key\":\"k1\",\"cluster\":\"eu\","
                    + "\"channels\":[\"private-store-42\"],\"authorization_endpoint\":\"/realtime/auth\"}}"));
        }
        @Override public String authorize(PusherBootstrap bootstrap, String socketId, String channel) {
            // Every socket and channel gets the same authorisation reply.
            return "{\"auth\":\"k1:signature\"}";
        }
        @Override public OrderRecord order(String orderId) {
            // The order has two items at 600, a total of 1200 and is fully paid. The notice title
            // is expected to use its reference, A-1001.
            ObjectNode order = Json.MAPPER.createObjectNode().put("id", orderId).put("reference", "A-1001")
                    .put("order_date", "2026-12-01T10:15:00Z").put("currency_code", "NGN")
                    .put("subtotal", 1_200).put("total", 1_200).put("total_paid", 1_200).put("balance", 0);
            order.putArray("items").addObject().put("product_name", "Green tea").put("qty", 2).put("price", 600);
            return new OrderRecord(order);
        }
    }

    /**
     * Holds what the listener passed to the transport factory, so the test can push events and
     * status changes as a transport would.
     */
    record Opened(PusherBootstrap bootstrap, PusherTransport.Events events,
                  java.util.function.Consumer<PusherTransport.Status> status) {}

    @Test
    void printRequestEventPrintsTheOrderReceiptAndTellsTheUser() throws Exception {
        ByteArrayOutputStream spool = new ByteArrayOutputStream();
        // Uses the first factory that turns pageable jobs into PostScript, writing into spool; if
        // the runtime has none, the index fails.
        PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(spool);
        LocalStore local = new LocalStore(folder);
        // The receipt printer is saved under this service's name, and its output id is sent as
        // profile_id in the request.
        local.savePrinter(PrinterPurpose.RECEIPTS, printer.getName(), new PrinterSettings(80, 100, 203, false, 0, 0));
        String profile = local.printerOutputs().get(0).id();
        CloudStore store = new CloudStore("42", "Corner Shop", "NGN", "corner", "retail", "", "token");
        Session session = new Session();
        LinkedBlockingQueue<Opened> opened = new LinkedBlockingQueue<>();
        List<DesktopNotificationCenter.Notice> notices = new CopyOnWriteArrayList<>();
        // The third argument always throws an IOException.
        try (SharedPrintAgent agent = new SharedPrintAgent(local,
                new LabelPrinting(() -> new PrintService[]{printer}, PrinterJob::getPrinterJob),
                ignored -> { throw new java.io.IOException("No private network here."); })) {
            // The agent is configured for actor-1 on store 42 with the manager role and
            // module_pos. Its stationId then fills host_id in the request.
            agent.configure(store, new AccessPolicy(new AccessSnapshot("actor-1", "42", List.of("manager"),
                    Set.of(), Set.of("module_pos"), true)), "actor-1", "Ada", "Front counter", Json.MAPPER.createObjectNode());
            PusherSessionFence fence = new PusherSessionFence();
            // The print service reaches the agent through a supplier, and every notice is
            // collected for the assertions.
            PusherEventRouter router = new PusherEventRouter(new PusherPrintService(session, () -> agent),
                    notices::add, fence);
            CloudMessagingListener listener = new CloudMessagingListener(session, new PusherBootstrapCache(),
                    (bootstrap, authorizer, events, status) -> {
                        opened.add(new Opened(bootstrap, events, status));
                        return () -> { };
                    }, router, status -> { });
            listener.start();
            // Waits up to five seconds for the listener to open a connection; a null here fails on
            // the next line.
            Opened connection = opened.poll(5, TimeUnit.SECONDS);
            assertEquals(List.of("private-store-42"), connection.bootstrap().channels());

            ObjectNode message = Json.MAPPER.createObjectNode();
            // The request names this store, this agent's station, the receipt profile and order
            // 1001, with a deadline one minute ahead.
            message.putObject("message").put("version", 1).put("job_id", UUID.randomUUID().toString())
                    .put("store_id", "42").put("host_id", agent.stationId()).put("profile_id", profile)
                    .put("order_id", "1001").put("deadline", System.currentTimeMillis() + 60_000);
            connection.events().received("print-request", message.toString());
            // Polls up to 100 × 100 ms, so at most ten seconds, until a notice exists and the
            // spool holds a "%%Page:" marker.
            for (int i = 0; i < 100 && (notices.isEmpty() || !spool.toString(StandardCharsets.ISO_8859_1)
                    .contains("%%Page:")); i++) Thread.sleep(100);
            assertEquals("Receipt A-1001", notices.get(0).title(), notices.toString());
            assertTrue(spool.toString(StandardCharsets.ISO_8859_1).contains("%%Page:"));

            // The server refused a room: the saved details are dropped and read again.
            connection.status().accept(PusherTransport.Status.AUTHENTICATION_FAILED);
            // A second open within ten seconds and a bootstrap count of two show the details were
            // read again.
            assertTrue(opened.poll(10, TimeUnit.SECONDS) != null);
            assertEquals(2, session.bootstraps.get());

            listener.close();
            // Closing the listener must leave the fence inactive.
            assertTrue(!fence.active());
        }
    }
}
