/*
 * Lets the macOS firewall admit LAN connections to the bundled server's Java runtime, then records
 * a receipt. allow() checks the address shape and runs verifyInstallation(), which asks the helper
 * to assert the root folder. It then compares lan-state.json and host-runtime.json with the
 * request and runs the administrator command. Afterwards it verifies again and checks that the
 * state did not change during approval. Only then does it atomically write lan-firewall.json.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.shared.json.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

final class MacLanNetworkAccess {
    /**
     * Succeeds only if the helper, run with "--assert-user-root" and the root folder, exits with
     * code 0 within 20 seconds; its output is discarded.
     */
    static void verifyInstallation() throws Exception {
        MacStandalonePreparation.Assets assets =
                MacStandalonePreparation.packagedAssets();
        if (!assets.available()) {
            throw new LanHostControlClient.Guidance(
                    "Server management is unavailable in this installation. Install the complete AlnoMex Workstation package.");
        }
        Path root = MacStandalonePreparation.ROOT;
        Process process = new ProcessBuilder(assets.helper().toString(),
                        "--assert-user-root", root.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Short-circuiting means exitValue() is only called after the process has ended,
            // because calling it on a live process throws.
            if (!process.waitFor(20, TimeUnit.SECONDS)
                    || process.exitValue() != 0) {
                throw new LanHostControlClient.Guidance(
                        "We couldn’t verify this computer’s server. "
                                + "Ask AlnoMex staff to check its Mac permissions.");
            }
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag before rethrowing so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw stopped;
        } finally {
            // Kills a helper that outlived the 20-second wait so that it does not keep running.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    static void allow(String address) throws Exception {
        // Checks only the shape: four dot-separated groups of one to three digits, such as
        // 192.168.1.20.
        if (address == null || !address.matches(
                "[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) {
            throw new LanHostControlClient.Guidance(
                    "Confirm the server's private network address first.");
        }
        MacStandalonePreparation.Assets assets =
                MacStandalonePreparation.packagedAssets();
        if (!assets.available()) {
            throw new LanHostControlClient.Guidance(
                    "Network access setup is unavailable in this installation. Install the complete AlnoMex Workstation package.");
        }
        verifyInstallation();
        Path root = MacAppHost.root();
        // Kept as a snapshot so that the same fields can be compared again after the administrator
        // prompt.
        JsonNode state = Json.MAPPER.readTree(
                Files.readAllBytes(root.resolve("lan-state.json")));
        JsonNode binding = state.path("binding");
        JsonNode runtime = Json.MAPPER.readTree(
                Files.readAllBytes(root.resolve("host-runtime.json")));
        // The saved binding must use the requested address and port 17849. The runtime recorded by
        // the host must resolve to the same real file as the bundled bin/java. toRealPath throws
        // if either file is missing.
        if (!address.equals(binding.path("address").asText())
                || binding.path("port").asInt() != 17_849
                || !Path.of(runtime.path("java").asText())
                .toRealPath().equals(assets.runtime()
                        .resolve("bin/java").toRealPath())) {
            throw new LanHostControlClient.Guidance(
                    "The server connection changed. Reload it before allowing network access.");
        }
        try {
            // Runs with administrator approval and a 120-second limit; any failure, including a
            // declined prompt, becomes the same guidance message.
            MacAdministrator.run(assets.helper(), 120, "--allow-app-lan",
                    assets.runtime().resolve("bin/java").toString());
        } catch (Exception failed) {
            throw new LanHostControlClient.Guidance(
                    "Mac network access wasn’t confirmed. Try again and approve the macOS administrator prompt.");
        }
        // Verifies and rereads after approval, because the prompt can take long enough for the
        // server state to change.
        verifyInstallation();
        JsonNode current = Json.MAPPER.readTree(
                Files.readAllBytes(root.resolve("lan-state.json")));
        // JsonNode equality compares whole structures, so any change to serverId, storeId or any
        // binding field aborts before a receipt is written.
        if (!state.path("serverId").equals(current.path("serverId"))
                || !state.path("storeId").equals(current.path("storeId"))
                || !binding.equals(current.path("binding"))) {
            throw new LanHostControlClient.Guidance(
                    "The server address changed while macOS was updating access. Reload and try again.");
        }
        // The receipt ties the allowed address and port to the server id, store id and certificate
        // fingerprint that were checked above.
        ObjectNode receipt = Json.MAPPER.createObjectNode()
                .put("version", 1).put("address", address)
                .put("port", 17_849);
        receipt.set("serverId", state.path("serverId"));
        receipt.set("storeId", state.path("storeId"));
        receipt.set("certificateSha256",
                binding.path("certificateSha256"));
        // Created in the same folder with owner-only permissions so that the move below stays on
        // one filesystem and can be atomic.
        Path temporary = Files.createTempFile(root, ".lan-firewall-",
                ".tmp", PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------")));
        try {
            Files.write(temporary, Json.MAPPER.writeValueAsBytes(receipt));
            Files.move(temporary, root.resolve("lan-firewall.json"),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file if the write or move failed; after a successful move it
            // no longer exists and nothing is deleted.
            Files.deleteIfExists(temporary);
        }
    }
}
