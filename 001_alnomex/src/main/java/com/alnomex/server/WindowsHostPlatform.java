/*
 * Runs Windows host operations through a native helper executable and through PowerShell: an admin
 * check, service install, start and status, root folder preparation, byte protection, certificate
 * creation and the bundled runtime install. Nearly every call goes through run, which starts the
 * process, writes optional stdin, reads size-capped stdout on a daemon thread, applies timeouts
 * and turns a non-zero exit into HostProcessFailure. Output buffers that are not handed back are
 * zeroed with discard. The helper path is made absolute and normalized once, in the constructor,
 * and every helper call uses it.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class WindowsHostPlatform implements HostPlatform {
    private final Path helper;

    WindowsHostPlatform(Path helper) throws IOException {
        this(helper, true);
    }

    /**
     * Passing false skips every check, so the helper path need not exist. Passing true requires an
     * OS name starting with "Windows" and a helper that is a regular file and not a symbolic link.
     */
    WindowsHostPlatform(Path helper, boolean validateNativeHost) throws IOException {
        this.helper = helper.toAbsolutePath().normalize();
        // Files.isRegularFile follows links by default, so a link to a regular file passes that
        // test; the separate isSymbolicLink test is what rejects it.
        if (validateNativeHost && (!System.getProperty("os.name").startsWith("Windows")
                || !Files.isRegularFile(this.helper) || Files.isSymbolicLink(this.helper))) {
            throw new IOException("The Windows host helper is unavailable.");
        }
    }

    public Path helper() { return helper; }

    /**
     * A cap of 0 means the helper must print nothing: any stdout byte fails the bound check in
     * run, and any non-zero exit raises HostProcessFailure.
     */
    public void assertAdmin() throws Exception {
        discard(run(helper, null, 0, "--assert-admin"));
    }

    /**
     * The helper takes the name before the root here, while --prepare-root and --assert-root take
     * the root first.
     */
    public void installService(Path root, String name) throws Exception {
        discard(run(helper, null, 0, "--install", name, root.toString()));
    }

    public void prepareRoot(Path root, String name) throws Exception {
        discard(run(helper, null, 0, "--prepare-root", root.toString(), name));
    }

    public void assertRoot(Path root, String name) throws Exception {
        discard(run(helper, null, 0, "--assert-root", root.toString(), name));
    }

    public void startService(String name) throws Exception { discard(run(helper, null, 0, "--start", name)); }

    /**
     * The installer is hashed and compared with the manifest's vcRuntime.sha256 before it runs, so
     * a mismatched or absent hash stops setup before anything is installed.
     */
    public void ensureMySqlDependencies(Path mysql) throws Exception {
        JsonNode manifest;
        try (var input = WindowsHostPlatform.class.getResourceAsStream("/windows/mysql-runtime.json")) {
            if (input == null) {
                throw new IOException("The bundled database runtime manifest is missing.");
            }
            manifest = HostInstallation.JSON.readTree(input).path("vcRuntime");
        }
        Path installer = mysql.resolve("runtime/VC_redist.x64.exe");
        // NOFOLLOW_LINKS makes a link fail the regular-file test, so the installer must be a plain
        // file.
        if (!Files.isRegularFile(installer, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(installer)) {
            throw new IOException("The bundled Microsoft database runtime is missing. Reinstall AlnoMex Workstation.");
        }
        // Hashes the file in 64 KiB chunks. HexFormat.of() yields lowercase hex and equals is
        // case-sensitive, so the manifest must hold lowercase hex.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(installer)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
        }
        if (!HexFormat.of().formatHex(digest.digest()).equals(manifest.path("sha256").asText())) {
            throw new IOException("The bundled Microsoft database runtime differs from this build. Existing data was preserved.");
        }
        // Output and error are discarded so that full pipes cannot stall the installer.
        Process process = new ProcessBuilder(installer.toString(), "/install", "/quiet", "/norestart")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Waits at most 120 seconds. On timeout the finally block kills the installer.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                throw new IOException("Microsoft database runtime setup timed out. Restart Windows before trying setup again.");
            }
            // 1638: a newer version is already installed; 3010: installed, restart required
            if (process.exitValue() != 0 && process.exitValue() != 1638 && process.exitValue() != 3010) {
                throw new IOException("The Microsoft database runtime could not be installed. Existing data was preserved.");
            }
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Exit 0 means running and helper exit 3 means stopped. Any other failure, including an
     * exit-code failure or output over the zero-byte cap, is rethrown.
     */
    public boolean running(String name) throws Exception {
        try {
            discard(run(helper, null, 0, "--running", name));
            return true;
        } catch (HostProcessFailure failure) {
            if (failure.exit == 3) {
                return false;
            }
            throw failure;
        }
    }

    /**
     * The source goes to the helper on stdin and the result may be at most 4096 bytes; anything
     * longer fails. The caller owns the returned array.
     */
    public byte[] protect(byte[] source) throws Exception { return run(helper, source, 4096, "--protect"); }
    public byte[] unprotect(byte[] source) throws Exception { return run(helper, source, 4096, "--unprotect"); }

    public byte[] certificate(UUID id, char[] password) throws Exception {
        return certificate(id, null, password);
    }

    /**
     * The address goes through LanAccessRegistry.ipv4 before it is placed in the certificate's
     * subject alternative names.
     */
    public byte[] lanCertificate(UUID id, String address, char[] password) throws Exception {
        LanAccessRegistry.ipv4(address);
        return certificate(id, address, password);
    }

    private byte[] certificate(UUID id, String address, char[] password) throws Exception {
        return certificate(id, address, password, false);
    }

    byte[] userCertificate(UUID id, String address, char[] password) throws Exception {
        return certificate(id, address, password, true);
    }

    private byte[] certificate(UUID id, String address, char[] password, boolean currentUser) throws Exception {
        String script = """
                $ErrorActionPreference='Stop'; $ProgressPreference='SilentlyContinue'
                $request=[Console]::In.ReadToEnd() | ConvertFrom-Json
                $certificate=$null
                $storePath='Cert:\\LocalMachine\\My'
                if ($request.currentUser) { $storePath='Cert:\\CurrentUser\\My' }
                $san='2.5.29.17={text}DNS=localhost&IPAddress=127.0.0.1'
                if ($request.address) { $storePath='Cert:\\CurrentUser\\My'; $san=$san+'&IPAddress='+$request.address }
                try {
                  $certificate=New-SelfSignedCertificate -Type Custom -Subject ('CN=AlnoMex Local Server '+$request.id) -CertStoreLocation $storePath -KeyAlgorithm RSA -KeyLength 2048 -HashAlgorithm SHA256 -KeyExportPolicy Exportable -KeyUsage DigitalSignature,KeyEncipherment -NotAfter (Get-Date).AddYears(5) -TextExtension @($san,'2.5.29.37={text}1.3.6.1.5.5.7.3.1')
                  $bytes=$certificate.Export([Security.Cryptography.X509Certificates.X509ContentType]::Pkcs12,[string]$request.password)
                  [Console]::Out.Write([Convert]::ToBase64String($bytes))
                  [Array]::Clear($bytes,0,$bytes.Length)
                } finally {
                  if ($null -ne $certificate) { Remove-Item -LiteralPath ($storePath+'\\'+$certificate.Thumbprint) -DeleteKey -Force }
                  $request.password=$null
                }
                """;
        // The password travels inside the stdin JSON, so it never appears in PowerShell's
        // command-line arguments.
        var request = new ObjectMapper().createObjectNode().put("id", id.toString())
                .put("password", new String(password)).put("currentUser", currentUser);
        if (address != null) {
            request.put("address", address);
        }
        byte[] input = new ObjectMapper().writeValueAsBytes(request);
        byte[] output = null;
        request.remove("password");
        try {
            // The PowerShell path is built from the SystemRoot environment variable.
            Path powershell = Path.of(System.getenv("SystemRoot"), "System32", "WindowsPowerShell",
                    "v1.0", "powershell.exe");
            // Base64 output is capped at 65536 characters. The decoded bytes are returned and the
            // Base64 buffer is zeroed in finally, on success as well as failure.
            output = run(powershell, input, 65536, "-NoProfile", "-NonInteractive", "-WindowStyle",
                    "Hidden", "-Command", script);
            return Base64.getDecoder().decode(output);
        } finally {
            Arrays.fill(input, (byte) 0);
            discard(output);
        }
    }

    public void stageAssets(Path root, Path runtimeSource, Path jarSource) throws Exception {
        HostInstallation.stageWindowsAssets(root, runtimeSource, jarSource, helper);
    }

    public Path runtimeJava(Path root) { return root.resolve("bin/runtime/bin/java.exe"); }
    public Path serverJar(Path root) { return root.resolve("bin/alnomex-local-server.jar"); }
    public Path mysqlExecutable(Path root) { return root.resolve("bin/mysql/bin/mysqld.exe"); }
    public Path mysqlDumpExecutable(Path root) { return root.resolve("bin/mysql/bin/mysqldump.exe"); }
    public Path mysqlClientExecutable(Path root) { return root.resolve("bin/mysql/bin/mysql.exe"); }
    public Path secretsFile(Path root) { return root.resolve("host-secrets.dpapi"); }

    /**
     * Stderr is discarded. stdout is read on its own thread so that a helper blocked on a full
     * pipe cannot deadlock the stdin write. Reading maximum + 1 bytes detects overflow: with
     * maximum 4096, a 4097-byte read fails.
     */
    private static byte[] run(Path executable, byte[] input, int maximum, String... arguments)
            throws Exception {
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Daemon threads keep a stuck read from holding the JVM open.
        ExecutorService reader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "host-helper-output");
            thread.setDaemon(true);
            return thread;
        });
        Future<byte[]> output = reader.submit(() -> {
            try (var stream = process.getInputStream()) {
                byte[] value = stream.readNBytes(maximum + 1);
                if (value.length > maximum) {
                    discard(value);
                    throw new IOException("Host helper output exceeded its bound.");
                }
                return value;
            }
        });
        try {
            // Closing stdin, even when there is no input, gives the child end-of-file, which the
            // script's ReadToEnd needs.
            try (var stream = process.getOutputStream()) {
                if (input != null) {
                    stream.write(input);
                }
            }
            // Up to 45 seconds for output and then 5 more for exit. A late read throws
            // TimeoutException, and a read over the cap surfaces wrapped in ExecutionException.
            byte[] result = output.get(45, TimeUnit.SECONDS);
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                discard(result);
                throw new IOException("Host helper timed out.");
            }
            if (process.exitValue() != 0) {
                discard(result);
                throw new HostProcessFailure(process.exitValue());
            }
            return result;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the blocking wait cleared before rethrowing.
            Thread.currentThread().interrupt();
            throw interrupted;
        } finally {
            // Cleanup runs on every path: it kills a live child, cancels the reader and stops the
            // executor.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            output.cancel(true);
            reader.shutdownNow();
        }
    }

    private static void discard(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Keeps the exit code so that running can tell exit 3 from other failures. The message does
     * not include the code.
     */
    private static final class HostProcessFailure extends IOException {
        final int exit;

        HostProcessFailure(int exit) {
            super("The Windows host operation could not be completed. Existing data was preserved.");
            this.exit = exit;
        }
    }
}
