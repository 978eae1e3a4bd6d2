/*
 * Runs a PowerShell snippet and returns its output as a single JSON tree. json wraps the snippet
 * so any error becomes exit code 1, passes values through environment variables, waits a bounded
 * time and parses what was written to a temporary file. The other three methods each supply a
 * snippet ending in ConvertTo-Json and check one field of the result.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs short PowerShell scripts for printer setup on Windows. Scripts are sent
 * with -EncodedCommand as UTF-16LE, values reach them through environment
 * variables, and their output is read back as JSON from a temporary file.
 */
final class WindowsTools {

    static JsonNode json(String script, Map<String, String> environment, int timeoutSeconds) throws IOException {
        if (!LabelPrinting.windows()) {
            throw new IOException("Driver setup runs on Windows. Existing printers can still be used here.");
        }
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot == null) throw new IOException("Windows settings could not be opened.");
        // Output goes to a file rather than a pipe, so nothing has to drain it while waiting; the
        // finally block deletes the file on every path.
        Path capturedOutput = Files.createTempFile("shopfront-windows-", ".json");
        Process process = null;
        try {
            // Stop turns every error into an exception, which the catch below turns into exit 1
            // for the exit check to report. Silenced progress and BOM-less UTF-8 keep the captured
            // text parseable.
            String wrapped = """
                $ErrorActionPreference = 'Stop'
                $ProgressPreference = 'SilentlyContinue'
                [Console]::OutputEncoding = New-Object System.Text.UTF8Encoding($false)
                """ + "try {\n" + script + "\n} catch { exit 1 }";
            // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no command-line
            // quoting.
            String encoded = Base64.getEncoder().encodeToString(wrapped.getBytes(StandardCharsets.UTF_16LE));
            ProcessBuilder builder = new ProcessBuilder(
                Path.of(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString(),
                "-NoLogo", "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden",
                "-OutputFormat", "Text",
                "-EncodedCommand", encoded
            ).redirectErrorStream(true).redirectOutput(capturedOutput.toFile());
            // Values arrive as $env: variables and are never spliced into the script text.
            builder.environment().putAll(environment);
            process = builder.start();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                throw new IOException(
                    "Windows is taking longer than expected. Check the setup window, then check again here.");
            }
            if (process.exitValue() != 0) {
                throw new IOException(
                    "Windows could not complete this step. Check printer setup and Windows permissions, then try again.");
            }
            // Reject oversized output before reading it into memory.
            if (Files.size(capturedOutput) > 1_048_576L) {
                throw new IOException("Windows returned an unreadable result.");
            }
            String output = Files.readString(capturedOutput, StandardCharsets.UTF_8);
            // Trailing-token checking rejects output with anything after the first JSON value,
            // such as a stray stderr line; a leading BOM is dropped first.
            return Json.MAPPER.reader()
                .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readTree(output.startsWith("\uFEFF") ? output.substring(1) : output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Windows check interrupted.", e);
        } finally {
            // Kills a process still running after a timeout or an interrupt.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            try { Files.deleteIfExists(capturedOutput); } catch (IOException ignored) {}
        }
    }

    /**
     * Only the Authenticode status Valid passes; a missing status reads as empty text and fails.
     */
    static void verifySignature(Path installer) throws IOException {
        JsonNode response = json("""
            $sbSignature = Get-AuthenticodeSignature -LiteralPath $env:SB_DRIVER_FILE
            @{ status = [string]$sbSignature.Status } | ConvertTo-Json -Compress""",
            Map.of("SB_DRIVER_FILE", installer.toAbsolutePath().toString()), 30);
        if (response == null || !"Valid".equals(response.path("status").asText())) {
            throw new IOException("Windows could not verify the publisher of this download. The installer was not opened.");
        }
    }

    /**
     * Start-Process -Wait blocks until the installer exits, within 1,800 seconds (30 minutes). The
     * installer's own exit code is returned for the caller to judge, and a non-numeric value
     * throws.
     */
    static int install(Path installer) throws IOException {
        JsonNode response = json("""
            $sbSetup = Start-Process -FilePath $env:SB_DRIVER_FILE -PassThru -Wait
            @{ exitCode = $sbSetup.ExitCode } | ConvertTo-Json -Compress""",
            Map.of("SB_DRIVER_FILE", installer.toAbsolutePath().toString()), 1_800);
        if (response != null && response.path("exitCode").isIntegralNumber()) {
            return response.path("exitCode").asInt();
        }
        throw new IOException("Check the vendor setup window, then check your printer again.");
    }

    /**
     * Opens the Settings printers page; the small JSON object only satisfies json's parsing and is
     * discarded.
     */
    static void printerSettings() throws IOException {
        if (!LabelPrinting.windows()) {
            throw new IOException("Open Printers in your system settings, add the printer, then check again here.");
        }
        json("""
            Start-Process 'ms-settings:printers'
            @{ opened = $true } | ConvertTo-Json -Compress""", Map.of(), 15);
    }
}
