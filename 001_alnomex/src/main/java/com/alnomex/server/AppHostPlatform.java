/*
 * Provides the Windows HostPlatform for a host that Workstation launches itself rather than
 * installs as a service. The service methods are no-ops or refuse, and preparing or checking the
 * root is delegated to the native helper executable. The constructor requires the bundled Java
 * runtime, server jar and MySQL binaries to exist as regular files that are not symlinks. After
 * that, the path getters return these fixed locations whatever root they are given. Data
 * protection and certificates go through a WindowsHostPlatform built on the same helper, and the
 * initial port is one the operating system picks on loopback.
 */
package com.alnomex.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class AppHostPlatform implements HostPlatform {
    /**
     * All paths are stored absolute and normalized, so that stageAssets can compare them by
     * equality.
     */
    private final Path helper, runtime, jar, mysql; private final WindowsHostPlatform windows;

    AppHostPlatform(Path helper, Path runtime, Path jar) throws IOException {
        this.helper = helper.toAbsolutePath().normalize();
        this.runtime = runtime.toAbsolutePath().normalize();
        this.jar = jar.toAbsolutePath().normalize();
        // Bundled MySQL sits beside the server jar.
        this.mysql = this.jar.getParent().resolve("mysql");
        this.windows = new WindowsHostPlatform(this.helper);
        // Symlinks are rejected both through NOFOLLOW_LINKS and through an explicit check, so a
        // link pointing at a real file still fails.
        for (Path required : List.of(this.runtime.resolve("bin/java.exe"), this.jar,
            mysql.resolve("bin/mysqld.exe"), mysql.resolve("bin/mysqldump.exe"), mysql.resolve("bin/mysql.exe")))
            if (!Files.isRegularFile(required, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(required))
                throw new IOException("The bundled local server is incomplete. Reinstall AlnoMex Workstation.");
    }

    @Override public Path helper() { return helper; }
    /**
     * No service exists in this mode, so install is a no-op, running always reports false and
     * start refuses.
     */
    @Override public void assertAdmin() {}
    @Override public void installService(Path root, String service) {}
    @Override public void startService(String service) { throw new IllegalStateException("Start this host through Workstation."); }
    @Override public boolean running(String service) { return false; }
    @Override public void prepareRoot(Path root, String account) throws Exception { rootOperation("--prepare-user-root", root); }
    @Override public void assertRoot(Path root, String account) throws Exception { rootOperation("--assert-user-root", root); }

    /**
     * The helper is run with the operation flag and the root, and its output is discarded. A
     * timeout after 30 seconds or a nonzero exit becomes an IOException. The finally block kills
     * the helper if it is still alive, for example after a timeout or an interrupted wait.
     */
    private void rootOperation(String operation, Path root) throws Exception {
        Process process = new ProcessBuilder(helper.toString(), operation, root.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try { if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0)
            throw new IOException("The local server folder could not be opened for this Windows account.");
        } finally { if (process.isAlive()) process.destroyForcibly(); }
    }
    @Override public int initialPort() throws IOException {
        // Binding port 0 lets the operating system choose a free port on 127.0.0.1. The socket
        // closes on return, and only the number is kept.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { return socket.getLocalPort(); }
    }

    @Override public byte[] protect(byte[] value) throws Exception { return windows.protect(value); }
    @Override public byte[] unprotect(byte[] value) throws Exception { return windows.unprotect(value); }
    @Override public byte[] certificate(UUID thumbprint, char[] password) throws Exception {
        // A null LAN address asks the helper for a certificate without a LAN address.
        return windows.userCertificate(thumbprint, null, password);
    }
    @Override public byte[] lanCertificate(UUID thumbprint, String lanAddress, char[] password) throws Exception {
        // The address is passed through LanAccessRegistry.ipv4 before it reaches the helper, and
        // the return value is not used.
        LanAccessRegistry.ipv4(lanAddress);
        return windows.userCertificate(thumbprint, lanAddress, password);
    }

    /**
     * Nothing is copied here. The method only confirms that the runtime and jar given at
     * construction match the expected ones after normalization, so `C:\a\..\rt` matches `C:\rt`.
     */
    @Override public void stageAssets(Path root, Path expectedRuntime, Path expectedJar) throws IOException {
        if (!runtime.equals(expectedRuntime.toAbsolutePath().normalize())
            || !jar.equals(expectedJar.toAbsolutePath().normalize())) {
            throw new IOException("The selected server package changed.");
        }
    }

    @Override public void ensureMySqlDependencies(Path root) throws Exception {
        // Starting `mysqld --version` with a 15-second limit confirms that the bundled database
        // binary can run. The root argument is not used.
        Process process = new ProcessBuilder(mysqlExecutable(null).toString(), "--version")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("The bundled database runtime could not start. Repair the Workstation installation, then try again.");
            }
        } finally { if (process.isAlive()) process.destroyForcibly(); }
    }

    @Override public StoreDatabase openDatabase(Path root, char[] password, boolean create) throws Exception {
        // The database is opened with the bundled MySQL directory next to the jar.
        return HostDatabase.open(root, password, create, mysql, true);
    }

    /**
     * The root is ignored by these getters because the binaries come from the bundle, not from the
     * store root.
     */
    @Override public Path runtimeJava(Path root) { return runtime.resolve("bin/java.exe"); }
    @Override public Path serverJar(Path root) { return jar; }
    @Override public Path mysqlExecutable(Path root) { return mysql.resolve("bin/mysqld.exe"); }
    @Override public Path mysqlDumpExecutable(Path root) { return mysql.resolve("bin/mysqldump.exe"); }
    @Override public Path mysqlClientExecutable(Path root) { return mysql.resolve("bin/mysql.exe"); }
    /**
     * Unlike the binaries, the secrets file lives inside the store root.
     */
    @Override public Path secretsFile(Path root) { return root.resolve("host-secrets.dpapi"); }
}
