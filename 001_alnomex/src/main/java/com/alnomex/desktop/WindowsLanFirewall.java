/*
 * Grants the local server inbound network access in Windows for one private IPv4 address, after
 * the bundled helper has verified the installation. allow checks the address, reads lan-state.json
 * and host-runtime.json from the server root, and requires them to agree with the request and with
 * the bundled runtime. It then asks the helper for the current user's SID and runs the helper
 * elevated through PowerShell. Afterwards it verifies the installation again, confirms the saved
 * server state did not change during the prompt, and atomically writes lan-firewall.json as a
 * receipt.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

final class WindowsLanFirewall {
    /**
     * Runs the helper's user-root assertion against the per-user server folder; a timeout after 20
     * seconds or a non-zero exit becomes user guidance, and a helper that is still running is
     * killed.
     */
    static void verifyInstallation() throws Exception {
        WindowsStandalonePreparation.Assets assets = WindowsStandalonePreparation.packagedAssets();
        if (!assets.available()) {
            throw new LanHostControlClient.Guidance("Server management is unavailable in this installation. Install the complete AlnoMex Workstation package.");
        }
        // Built from LOCALAPPDATA in the same way as WindowsAppHost.root(), but an unset or blank
        // value is reported as guidance first.
        String programData = System.getenv("LOCALAPPDATA");
        if (programData == null || programData.isBlank()) {
            throw new LanHostControlClient.Guidance("The Windows host installation could not be confirmed.");
        }
        Path root = Path.of(programData, "AlnoMex.com", "LocalServer").toAbsolutePath().normalize();
        Process process = new ProcessBuilder(assets.helper().toString(), "--assert-user-root", root.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new LanHostControlClient.Guidance("We couldn\u2019t verify this computer\u2019s server. Ask AlnoMex staff to check its Windows permissions.");
            }
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag before rethrowing, so callers still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw stopped;
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    static void allow(String address) throws Exception {
        if (address == null || !address.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) {
            throw new LanHostControlClient.Guidance("Confirm the server's private network address first.");
        }
        WindowsStandalonePreparation.Assets assets = WindowsStandalonePreparation.packagedAssets();
        if (!assets.available()) {
            throw new LanHostControlClient.Guidance("Network access setup is unavailable in this installation. Install the complete AlnoMex Workstation package.");
        }
        verifyInstallation();
        Path root = WindowsAppHost.root();
        // Read before elevation and kept, so the state after the prompt can be compared with it.
        JsonNode state = Json.MAPPER.readTree(Files.readAllBytes(root.resolve("lan-state.json")));
        JsonNode binding = state.path("binding");
        JsonNode runtime = Json.MAPPER.readTree(Files.readAllBytes(root.resolve("host-runtime.json")));
        // The recorded binding must be this address on port 17849, and the recorded java
        // executable must resolve, after following links, to the bundled runtime's bin/java.exe;
        // toRealPath throws if either file is missing.
        if (!address.equals(binding.path("address").asText())
                || binding.path("port").asInt() != 17849
                || !Path.of(runtime.path("java").asText()).toRealPath().equals(assets.runtime().resolve("bin/java.exe").toRealPath())) {
            throw new LanHostControlClient.Guidance("The server connection changed. Reload it before allowing network access.");
        }

        Process identity = new ProcessBuilder(assets.helper().toString(), "--user-sid")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        String sid;
        try {
            if (!identity.waitFor(10, TimeUnit.SECONDS)
                    || identity.exitValue() != 0) {
                throw new IOException("The Windows account could not be confirmed.");
            }
            // Reads at most 256 bytes of the helper's output; the pattern then limits the SID to
            // digits, hyphens and its S prefix before it is placed in the script.
            sid = new String(identity.getInputStream().readNBytes(256), StandardCharsets.UTF_8).trim();
            if (!sid.matches("S-1-5-21-[0-9]+-[0-9]+-[0-9]+-[0-9]+")) {
                throw new IOException("The Windows account could not be confirmed.");
            }
        } finally {
            if (identity.isAlive()) {
                identity.destroyForcibly();
            }
        }

        // Single quotes are doubled so that the path stays one PowerShell single-quoted string.
        String helper = "'" + assets.helper().toString().replace("'", "''") + "'";
        // Runs the helper elevated through the RunAs verb, waits for it and exits with its exit
        // code; any error, such as a declined prompt, exits with 2.
        String command = "$ErrorActionPreference='Stop';try{$p=Start-Process -FilePath " + helper
                + " -ArgumentList '--allow-app-lan " + sid + " " + address
                + "' -Verb RunAs -WindowStyle Hidden -Wait -PassThru;exit $p.ExitCode}catch{exit 2}";
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no quoting on the
        // command line.
        String encoded = Base64.getEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_16LE));
        Path powershell = Path.of(System.getenv("SystemRoot"), "System32", "WindowsPowerShell",
                "v1.0", "powershell.exe");
        Process process = new ProcessBuilder(powershell.toString(), "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // Allows 120 seconds, which leaves time for the user to answer the administrator
            // prompt.
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new LanHostControlClient.Guidance("Windows network access wasn\u2019t confirmed. Try again and approve the Windows administrator prompt.");
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw stopped;
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
        verifyInstallation();
        // The server id, store id and binding must be unchanged since the first read; otherwise
        // the receipt would describe a binding other than the one just allowed.
        JsonNode current = Json.MAPPER.readTree(Files.readAllBytes(root.resolve("lan-state.json")));
        if (!state.path("serverId").equals(current.path("serverId"))
                || !state.path("storeId").equals(current.path("storeId"))
                || !binding.equals(current.path("binding"))) {
            throw new LanHostControlClient.Guidance("The server address changed while Windows was updating access. Reload and try again.");
        }
        // The receipt records what access was granted for: the address, the port, the server and
        // store ids, and the binding's certificate hash.
        ObjectNode receipt = Json.MAPPER.createObjectNode()
                .put("version", 1)
                .put("address", address)
                .put("port", 17849);
        receipt.set("serverId", state.path("serverId"));
        receipt.set("storeId", state.path("storeId"));
        receipt.set("certificateSha256", binding.path("certificateSha256"));
        // Created inside the root, so the move is a rename within one directory and ATOMIC_MOVE
        // replaces the receipt in one step.
        Path temporary = Files.createTempFile(root, ".lan-firewall-", ".tmp");
        try {
            Files.write(temporary, Json.MAPPER.writeValueAsBytes(receipt));
            Files.move(temporary, root.resolve("lan-firewall.json"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file when the write or the move failed; after a successful
            // move there is nothing to delete.
            Files.deleteIfExists(temporary);
        }
    }
}
