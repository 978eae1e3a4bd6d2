/*
 * Runs standalone macOS server setup: it validates a fixed argument layout, reads a JSON request
 * from stdin, and prints one JSON object with `exit_code` and `output`. The request's password and
 * cloud token are checked, then ownership is verified and the operation resumed. After that,
 * `HostInstallation.prepare` builds the connection, the service is started if it is not running,
 * and the owner check runs against the new connection. Secret-bearing buffers are wiped in
 * `finally`, and failures become exit code 2 with a message.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.UUID;

/** Completes standalone macOS local server setup from a JSON request read on stdin. */
public final class MacHostSetupMain {
  private static final Path ROOT = Path.of(
      "/Library/Application Support/AlnoMex.com/LocalServer").toAbsolutePath().normalize();
  private static final String SERVICE = "com.alnomex.localserver";

  private MacHostSetupMain() {}

  public static void main(String[] args) {
    byte[] input = null;
    char[] password = null;
    int exit = 0;
    String output = "";
    try {
      // Arguments must be exactly four flag/value pairs in this order, and the host folder must
      // resolve to the fixed root.
      if (args.length != 8
          || !args[0].equals("--native-helper")
          || !args[2].equals("--runtime")
          || !args[4].equals("--server-jar")
          || !args[6].equals("--host-dir")
          || !Path.of(args[7]).toAbsolutePath().normalize().equals(ROOT)) {
        throw new IllegalArgumentException();
      }
      MacHostPlatform platform = new MacHostPlatform(Path.of(args[1]), ROOT);
      platform.assertAdmin();
      // Reading one byte past the 32768 limit is how oversized input is detected without reading
      // it all.
      input = System.in.readNBytes(32_769);
      if (input.length > 32_768) {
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
      // The password is copied out and removed from the tree, so only the char array holds it
      // afterwards.
      password = request.path("local_password").asText().toCharArray();
      request.remove("local_password");
      try {
        LocalPassword.requireValid(password);
      } catch (IllegalArgumentException invalid) {
        // Password rule messages are rethrown as `ApiFailure` with status 400, so the specific
        // reason reaches the output.
        throw new ApiFailure(400, invalid.getMessage());
      }
      UUID operation = UUID.fromString(request.path("operation_id").asText());
      Clock clock = Clock.systemUTC();
      FixedCloudOwnerProof.VerifiedOwner owner = new FixedCloudOwnerProof(clock)
          .verify(request.path("cloud_token").asText(), request.path("store_id").longValue());
      request.remove("cloud_token");
      Arrays.fill(input, (byte) 0);
      // The operation ID taken from the request is replaced by the value that `resumeOperation`
      // returns.
      operation = HostInstallation.resumeOperation(ROOT, owner, operation, clock);
      HostInstallation.Connection connection = HostInstallation.prepare(platform, ROOT, SERVICE,
          Path.of(args[3]), Path.of(args[5]), owner, operation, password.clone(), clock);
      if (!platform.running(SERVICE)) {
        platform.startService(SERVICE);
      }
      LocalHostOwnerCheck.verify(connection, owner, password.clone());
      output = HostInstallation.JSON.writeValueAsString(connection);
    } catch (Exception failed) {
      exit = 2;
      // Only `ApiFailure` messages are passed through. Any other exception yields a fixed retry
      // message.
      String message = failed instanceof ApiFailure api
          ? api.getMessage()
          : "Standalone host setup could not be completed. Keep the original setup details and retry; existing data and free access were preserved.";
      output = message;
    } finally {
      if (input != null) {
        Arrays.fill(input, (byte) 0);
      }
      if (password != null) {
        Arrays.fill(password, '\0');
      }
    }
    try {
      System.out.print(HostInstallation.JSON.writeValueAsString(
          HostInstallation.JSON.createObjectNode().put("exit_code", exit).put("output", output)));
    } catch (Exception impossible) {
      // Fallback output written as a literal, used if JSON serialization itself fails.
      System.out.print(
          "{\"exit_code\":2,\"output\":\"Standalone setup was not confirmed. Existing data was preserved.\"}");
    }
  }
}
