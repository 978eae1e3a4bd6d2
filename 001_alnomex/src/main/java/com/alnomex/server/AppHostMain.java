/*
 * Runs a store server host process that Workstation starts, in either setup or run mode. It checks
 * a fixed set of command-line arguments, reads a length-prefixed request from standard input, and
 * then either verifies the cloud owner and local password and prepares the root, or only confirms
 * that an existing root is valid. While holding an exclusive lock file in the root, it prepares or
 * loads the connection details and starts HostRuntime. It then prints the connection as one JSON
 * line and stays alive until standard input sends STOP or closes, or until the macOS lifetime
 * watcher ends. Any failure prints a one-line JSON error and exits with status 2, and the finally
 * block wipes the request bytes and password.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Receives setup over the app-host pipe, not a spawn command line. */
public final class AppHostMain {
    private AppHostMain() {}

    public static void main(String[] args) {
        byte[] secretInput = null; char[] password = null; boolean failed = false; MacAppHostLifetime macLifetime = null;
        try {
            // The arguments must be exactly `--host-dir <dir> --native-helper <path> --runtime
            // <path> --server-jar <path> --mode setup|run`, with names at even indexes and values
            // at odd ones. Any other shape throws, which the catch turns into the generic error
            // message.
            if (args.length != 10 || !"--host-dir".equals(args[0]) || !"--native-helper".equals(args[2])
                || !"--runtime".equals(args[4]) || !"--server-jar".equals(args[6])
                || !"--mode".equals(args[8]) || !Set.of("setup", "run").contains(args[9]))
                throw new IllegalArgumentException();
            Path root = Path.of(args[1]).toAbsolutePath().normalize();
            boolean setup = "setup".equals(args[9]);
            // A host whose os.name starts with "mac" gets the macOS platform, which also needs the
            // root. Every other host gets AppHostPlatform, which expects Windows binaries.
            HostPlatform platform = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")
                ? new MacHostPlatform(Path.of(args[3]), root, Path.of(args[5]), Path.of(args[7]))
                : new AppHostPlatform(Path.of(args[3]), Path.of(args[5]), Path.of(args[7]));
            DataInputStream input = new DataInputStream(System.in);
            // The length prefix is little-endian, so the big-endian readInt is byte-swapped. For
            // example, the bytes 10 00 00 00 read as 0x10000000 and reverse to 16. Only lengths
            // from 1 to 32768 are accepted.
            int length = Integer.reverseBytes(input.readInt()); if (length < 1 || length > 32_768) throw new IOException("Invalid setup request.");
            // readNBytes returns a shorter array when the stream ends early, so a truncated
            // request is treated as end of stream.
            secretInput = input.readNBytes(length); if (secretInput.length != length) throw new EOFException();
            // The watcher starts only after the request bytes are consumed, so it sees just the
            // remaining stream as its control channel.
            if (platform instanceof MacHostPlatform) { macLifetime = new MacAppHostLifetime(); macLifetime.watch(input); }
            Clock clock = Clock.systemUTC(); FixedCloudOwnerProof.VerifiedOwner owner = null; UUID operation = null;
            if (setup) {
                JsonNode request = HostInstallation.JSON.readTree(secretInput);
                // A setup request must be a JSON object with an integral store_id and text
                // local_password, operation_id and cloud_token. Any missing or mistyped field is
                // rejected before anything touches the disk.
                if (request == null || !request.isObject() || !request.path("store_id").isIntegralNumber()
                    || !request.path("local_password").isTextual() || !request.path("operation_id").isTextual()
                    || !request.path("cloud_token").isTextual()) throw new IllegalArgumentException();
                password = request.path("local_password").asText().toCharArray();
                LocalPassword.requireValid(password);
                operation = UUID.fromString(request.path("operation_id").asText());
                // The all-zero UUID is refused as an operation id.
                if (operation.equals(new UUID(0, 0))) throw new IllegalArgumentException();
                // The cloud token is checked against the requested store id before the root is
                // prepared, so a bad token leaves the disk unchanged.
                owner = new FixedCloudOwnerProof(clock).verify(request.path("cloud_token").asText(), request.path("store_id").longValue());
                // Drop the password and cloud token from the parsed request.
                ((ObjectNode) request).remove(List.of("local_password", "cloud_token"));
                platform.prepareRoot(root, "");
            } else {
                platform.assertRoot(root, "");
            }
            // The raw request bytes are wiped once they are parsed. The password stays in its char
            // array until the final cleanup.
            Arrays.fill(secretInput, (byte) 0);
            try (FileChannel channel = FileChannel.open(root.resolve("app-host.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock processLock = channel.tryLock()) {
                // tryLock returns null when another process holds the lock, so a second host on
                // the same root stops here.
                if (processLock == null) throw new IOException("This store server is already open in another Workstation.");
                HostInstallation.Connection connection;
                if (setup) {
                    Path intentFile = root.resolve("setup-intent.json");
                    // An intent file left by an earlier setup is reused only when it names the
                    // same owner and store and a port from 1024 to 65535. In that case its
                    // operation id replaces the new one. Otherwise the 409 message reaches the
                    // user unchanged.
                    if (Files.exists(intentFile, LinkOption.NOFOLLOW_LINKS)) {
                        HostInstallation.Intent prior = HostInstallation.JSON.readValue(
                            HostInstallation.read(intentFile, 64 * 1024), HostInstallation.Intent.class);
                        if (prior.ownerId() != owner.ownerId() || prior.storeId() != owner.storeId()
                            || prior.port() < 1024 || prior.port() > 65_535) throw new ApiFailure(409,
                            "This computer is already set up for another store.");
                        operation = prior.operationId();
                    }
                    // Copies of the password are passed so that the original array is still intact
                    // for the owner check after the runtime starts.
                    connection = HostInstallation.prepare(platform, root, "", Path.of(args[5]),
                        Path.of(args[7]), owner, operation, password.clone(), clock);
                } else connection = HostInstallation.JSON.readValue(HostInstallation.read(
                    root.resolve("public/connection.json"), 64 * 1024), HostInstallation.Connection.class);
                if (macLifetime != null) macLifetime.check();
                try (HostRuntime host = new HostRuntime(root, platform, "Workstation")) {
                    // The hook closes the host if the JVM is terminated from outside. It is
                    // removed on the normal path because the try-with-resources already closes the
                    // host.
                    Thread shutdown = new Thread(() -> { try { host.close(); } catch (Exception ignored) {} }, "app-host-shutdown");
                    // On macOS the lifetime watcher handles termination instead of a shutdown hook.
                    if (macLifetime == null) Runtime.getRuntime().addShutdownHook(shutdown);
                    try {
                        if (macLifetime != null) macLifetime.check();
                        if (setup) LocalHostOwnerCheck.verify(connection, owner, password.clone());
                        // Report the connection details to Workstation.
                        System.out.println(HostInstallation.JSON.writeValueAsString(connection));
                        System.out.flush();
                        if (macLifetime != null) macLifetime.await();
                        else {
                            BufferedReader control = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                            // This blocks until a STOP line arrives or standard input closes.
                            // Leaving the loop closes the host through the try-with-resources.
                            String line; while ((line = control.readLine()) != null && !line.equals("STOP")) {}
                        }
                    } finally {
                        if (macLifetime == null) Runtime.getRuntime().removeShutdownHook(shutdown);
                        else Thread.interrupted();
                    }
                }
            }
        } catch (Exception exception) {
            // While the macOS watcher is stopping, an exception is treated as part of the
            // shutdown: no error is printed and the exit status stays normal, while the finally
            // block still runs.
            if (macLifetime != null && macLifetime.stopping()) return;
            failed = true;
            // Only ApiFailure messages are shown. Every other exception is replaced with generic
            // text.
            String message = exception instanceof ApiFailure ? exception.getMessage()
                : "The local server could not start. Check Network Center and try again.";
            try { System.out.println(HostInstallation.JSON.writeValueAsString(
                HostInstallation.JSON.createObjectNode().put("error", message))); } catch (Exception ignored) {}
        } finally {
            if (secretInput != null) Arrays.fill(secretInput, (byte) 0);
            if (password != null) Arrays.fill(password, '\0');
            if (macLifetime != null) macLifetime.close();
        }
        // The exit comes after the finally block, so the secrets are wiped before the process
        // ends.
        if (failed) System.exit(2);
    }
}
