/*
 * Command-line entry for standalone host setup. It checks a fixed argument layout, requires admin
 * rights and reads a size-capped JSON request from stdin. It then checks the local password and
 * the cloud owner token, resumes or prepares the installation and starts the service if it is
 * stopped. Once the owner check passes, it prints the connection JSON to stdout. Any failure
 * prints a JSON error to stderr and exits with 2. The request bytes and the password are zeroed in
 * finally.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.UUID;

public final class WindowsHostSetupMain {
    private WindowsHostSetupMain() {}

    public static void main(String[] args) {
        byte[] input = null;
        char[] password = null;
        int exit = 0;
        try {
            // Flags sit at even indexes and values at odd ones: 1 is the host dir, 3 the helper, 5
            // the service name, 7 the runtime and 9 the server jar. Failures here are not
            // ApiFailure, so they report 503.
            if (args.length != 10 || !args[0].equals("--host-dir")
                    || !args[2].equals("--native-helper") || !args[4].equals("--service-name")
                    || !args[6].equals("--runtime") || !args[8].equals("--server-jar")) {
                throw new IllegalArgumentException();
            }
            var platform = new WindowsHostPlatform(Path.of(args[3]));
            platform.assertAdmin();
            // Reads at most 32769 bytes; anything over 32768 is rejected.
            input = System.in.readNBytes(32768 + 1);
            if (input.length > 32768) {
                throw new IllegalArgumentException();
            }
            JsonNode parsed = HostInstallation.JSON.readTree(input);
            if (!(parsed instanceof ObjectNode request)
                    || !request.path("store_id").isIntegralNumber()
                    || !request.path("store_id").canConvertToLong()
                    || !request.path("local_password").isTextual()
                    || !request.path("operation_id").isTextual()
                    || !request.path("cloud_token").isTextual()) {
                throw new IllegalArgumentException();
            }
            // The password lives only in a char array, wiped in finally, and is removed from the
            // parsed tree.
            password = request.path("local_password").asText().toCharArray();
            request.remove("local_password");
            try {
                LocalPassword.requireValid(password);
            } catch (IllegalArgumentException invalid) {
                throw new ApiFailure(400, invalid.getMessage());
            }
            // The host dir must resolve to the LocalServer folder under ProgramData and the
            // service name must match exactly; anything else gets a 400.
            Path expectedRoot = Path.of(System.getenv("ProgramData"), "AlnoMex.com",
                    "LocalServer").toAbsolutePath().normalize();
            if (!Path.of(args[1]).toAbsolutePath().normalize().equals(expectedRoot)
                    || !args[5].equals("AlnoMexLocalServer")) {
                throw new ApiFailure(400, "Use this computer's installed AlnoMex Local Server setup.");
            }
            // A malformed operation_id throws IllegalArgumentException, which is reported as a 503
            // rather than a 400.
            UUID operation = UUID.fromString(request.path("operation_id").asText());
            Clock clock = Clock.systemUTC();
            var owner = new FixedCloudOwnerProof(clock)
                    .verify(request.path("cloud_token").asText(), request.path("store_id").longValue());
            request.remove("cloud_token");
            Arrays.fill(input, (byte) 0);
            // The operation id may be replaced by the one resumeOperation returns.
            operation = HostInstallation.resumeOperation(Path.of(args[1]), owner, operation, clock);
            HostInstallation.Connection connection = HostInstallation.prepare(platform, Path.of(args[1]),
                    args[5], Path.of(args[7]), Path.of(args[9]), owner, operation,
                    password.clone(), clock);
            if (!platform.running(args[5])) {
                platform.startService(args[5]);
            }
            LocalHostOwnerCheck.verify(connection, owner, password.clone());
            System.out.println(HostInstallation.JSON.writeValueAsString(connection));
        } catch (Exception failed) {
            // ApiFailure keeps its status and message. Every other exception becomes 503 with a
            // generic message.
            int code = failed instanceof ApiFailure safe ? safe.status : 503;
            String message = failed instanceof ApiFailure ? failed.getMessage()
                    : "Standalone host setup could not be completed. Keep the original setup details "
                            + "and retry; existing data and free access were preserved.";
            try {
                System.err.println(HostInstallation.JSON.writeValueAsString(
                        HostInstallation.JSON.createObjectNode().put("status", "error")
                                .put("code", code).put("message", message).put("data_preserved", true)));
            } catch (Exception ignored) {
                // Plain-text fallback for when the JSON error cannot be written.
                System.err.println("Standalone host setup could not be completed. Existing data was preserved.");
            }
            exit = 2;
        } finally {
            if (input != null) {
                Arrays.fill(input, (byte) 0);
            }
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
        // System.exit runs only after finally has wiped the buffers. On success main simply
        // returns.
        if (exit != 0) {
            System.exit(exit);
        }
    }
}
