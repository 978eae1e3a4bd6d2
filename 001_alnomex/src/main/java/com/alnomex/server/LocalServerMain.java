/*
 * Entry point with two modes, chosen by the first argument. With --host-dir, runHost checks a
 * fixed eight-argument layout, then either follows a START/STOP line protocol on standard input
 * or, on macOS, hands off to runLaunchdHost, which runs until the process is terminated. Otherwise
 * the arguments are parsed into Options and a LoopbackApiServer serving server info is started and
 * kept alive until the JVM ends. Both modes register a shutdown hook that closes what they
 * started.
 */
package com.alnomex.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** Starts either the synthetic server.info transport foundation or the installed local host. */
public final class LocalServerMain {
    private LocalServerMain() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        // Checked before Options.parse, because that parser rejects --host-dir as an unknown
        // option.
        if (args.length > 0 && args[0].equals("--host-dir")) { runHost(args); return; }
        final Options options;
        try {
            options = Options.parse(args);
        } catch (IllegalArgumentException invalid) {
            System.err.println(invalid.getMessage());
            System.err.println("Usage: java -jar alnomex-local-server.jar --server-id <synthetic UUID> "
                    + "[--port <0..65535>]");
            // Exit status 2 marks bad arguments. The return is still needed so the compiler sees
            // options as assigned below.
            System.exit(2);
            return;
        }
        LoopbackApiServer server = new LoopbackApiServer(new ServerIdentity(options.serverId()), options.port());
        // main never returns normally, so closing the server is left to this hook when the JVM
        // terminates.
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "alnomex-server-shutdown"));
        server.start();
        System.out.println("AlnoMex Local Server transport foundation: " + server.baseUri());
        System.out.println("SETUP_REQUIRED; capability: server.info only; no business database or login.");
        // Nothing ever counts this latch down, so the main thread stays parked while the server
        // threads work.
        new CountDownLatch(1).await();
    }

    private static void runHost(String[] args) throws IOException {
        try {
        // Expected layout: --host-dir <dir> --native-helper <path> --service-name <name> --service
        // true. Any other shape fails, and the catch below reports it like every other failure.
        if (args.length != 8 || !args[2].equals("--native-helper") || !args[4].equals("--service-name")
                || !args[6].equals("--service") || !args[7].equals("true")) throw new IllegalArgumentException();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
            runLaunchdHost(args);
            return;
        }
        var input = new BufferedReader(new InputStreamReader(System.in,
                StandardCharsets.UTF_8));
        // The parent must send START as the first line before HostRuntime is created.
        if (!"START".equals(input.readLine())) throw new IllegalArgumentException();
        try (HostRuntime host = new HostRuntime(Path.of(args[1]),
                Path.of(args[3]), args[5])) {
            // Covers JVM termination while waiting for STOP, when try-with-resources would not get
            // to close the host.
            Thread shutdown = new Thread(() -> { try { host.close(); } catch (Exception ignored) { }
            }, "alnomex-host-shutdown");
            Runtime.getRuntime().addShutdownHook(shutdown);
            try {
                // Printed only after HostRuntime has been constructed, so the parent can take this
                // line as the start signal.
                System.out.println("LOCAL_SERVER_READY");
                String command;
                // Lines other than STOP are ignored. STOP or end of input leaves the loop, and
                // try-with-resources then closes the host.
                while ((command = input.readLine()) != null && !command.equals("STOP")) { }
            } finally {
                // Removing the hook on a normal stop leaves the close to try-with-resources.
                Runtime.getRuntime().removeShutdownHook(shutdown);
            }
        }
        } catch (Exception failed) {
            // The cause is not passed on, so every failure, including a malformed argument list,
            // produces the same message.
            throw new IOException("The installed local host could not start or stop safely. Existing data was preserved.");
        }
    }

    /** On macOS the host runs without the stdin protocol until the process is terminated. */
    private static void runLaunchdHost(String[] args) throws Exception {
        // Not closed on any normal path; the shutdown hook is the only close, and it runs when the
        // process is terminated.
        HostRuntime host = new HostRuntime(Path.of(args[1]), Path.of(args[3]), args[5]);
        Thread shutdownHook = new Thread(() -> { try { host.close(); } catch (Exception ignored) { }
        }, "alnomex-host-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        System.out.println("LOCAL_SERVER_READY");
        new CountDownLatch(1).await();
    }

    /**
     * Options are name-value pairs in any order, each given at most once.
     */
    record Options(UUID serverId, int port) {
        static Options parse(String[] args) {
            UUID serverId = null;
            Integer port = null;
            for (int index = 0; index < args.length; index += 2) {
                // An odd argument count leaves the last option without its value.
                if (index + 1 == args.length) throw new IllegalArgumentException("Each option requires a value");
                switch (args[index]) {
                    case "--server-id" -> {
                        // The pattern requires the full 8-4-4-4-12 hexadecimal form before
                        // UUID.fromString runs. A second --server-id is refused as well.
                        if (serverId != null || !args[index + 1].matches(
                                "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
                            throw new IllegalArgumentException("Specify one canonical server UUID");
                        }
                        serverId = UUID.fromString(args[index + 1]);
                    }
                    case "--port" -> {
                        if (port != null) throw new IllegalArgumentException("Specify the port once");
                        try {
                            port = Integer.parseInt(args[index + 1]);
                        } catch (NumberFormatException invalid) {
                            throw new IllegalArgumentException("Invalid port");
                        }
                        // Port 0 is accepted and passed to LoopbackApiServer unchanged.
                        if (port < 0 || port > 65535) throw new IllegalArgumentException("Port must be between 0 and 65535");
                    }
                    default -> throw new IllegalArgumentException("Unknown option");
                }
            }
            if (serverId == null) throw new IllegalArgumentException("An explicit synthetic server UUID is required");
            // Falls back to port 17848 when --port is absent.
            return new Options(serverId, port == null ? 17848 : port);
        }
    }
}
