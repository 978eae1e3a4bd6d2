/*
 * Runs the local server on macOS from fixed locations: the current Java runtime (or a given one),
 * the jar this class was loaded from, and a `mysql` folder beside that jar. Root operations check
 * the requested path against the configured root, reject symbolic links anywhere up the path, and
 * require owner-only folders owned by the current user. `protect` and `unprotect` seal small
 * secrets with AES-GCM under a 32-byte key file in the root, which the first `protect` creates.
 * Certificates come from the runtime's `keytool`. Service start and status are not handled here:
 * `startService` always throws and `running` always reports false.
 */
package com.alnomex.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** macOS host platform that runs the local server from the bundled runtime, jar and MySQL. */
final class MacHostPlatform implements HostPlatform {
  /**
   * Fixed ASCII marker at the start of every sealed blob, so `unprotect` can reject foreign
   * formats before it reads the key.
   */
  private static final byte[] SEALED_HEADER = "SBMK1".getBytes(StandardCharsets.US_ASCII);
  private static final Set<PosixFilePermission> PRIVATE_FILE =
      PosixFilePermissions.fromString("rw-------");
  private static final Set<PosixFilePermission> PRIVATE_DIRECTORY =
      PosixFilePermissions.fromString("rwx------");

  private final Path helper;
  private final Path root;
  private final Path runtime;
  private final Path jar;
  private final Path mysql;

  MacHostPlatform(Path helper, Path root) throws IOException {
    this(helper, root, true);
  }

  MacHostPlatform(Path helper, Path root, boolean validateNativeHost) throws IOException {
    this(
        helper,
        root,
        Path.of(System.getProperty("java.home")),
        sourceJar(),
        validateNativeHost);
  }

  MacHostPlatform(Path helper, Path root, Path runtime, Path jar) throws IOException {
    this(helper, root, runtime, jar, true);
  }

  private MacHostPlatform(Path helper, Path root, Path runtime, Path jar,
      boolean validateNativeHost) throws IOException {
    this.helper = helper.toAbsolutePath().normalize();
    this.root = root.toAbsolutePath().normalize();
    this.runtime = runtime.toAbsolutePath().normalize();
    this.jar = jar.toAbsolutePath().normalize();
    // The MySQL folder sits next to the jar. For example, a jar at /X/lib/server.jar gives
    // /X/lib/mysql.
    this.mysql = this.jar.getParent().resolve("mysql");
    // With validation on, construction fails unless `os.name` starts with "mac" and the helper is
    // an executable regular file that is not a symbolic link.
    if (validateNativeHost
        && (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")
            || !regular(this.helper)
            || !Files.isExecutable(this.helper))) {
      throw new IOException("The macOS host helper is unavailable.");
    }
  }

  /**
   * Resolves the jar or class folder this class was loaded from. Any failure, such as a missing
   * code source or a location that is not a valid URI, is wrapped as an `IOException`.
   */
  private static Path sourceJar() throws IOException {
    try {
      return Path.of(MacHostPlatform.class.getProtectionDomain().getCodeSource()
          .getLocation().toURI());
    } catch (Exception failure) {
      throw new IOException("The local server package could not be identified.", failure);
    }
  }

  @Override
  public Path helper() {
    return helper;
  }

  @Override
  public void assertAdmin() {}

  @Override
  public void installService(Path root, String name) {}

  @Override
  public void startService(String service) {
    throw new IllegalStateException("Start this host through Workstation.");
  }

  @Override
  public boolean running(String service) {
    return false;
  }

  @Override
  public void prepareRoot(Path requestedRoot, String service) throws Exception {
    // The root check comes first so nothing is created outside the configured root. The ancestor
    // check runs before creation so no folder is made through a linked parent.
    requireRoot(requestedRoot);
    checkAncestors(root);
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      Files.createDirectories(root, PosixFilePermissions.asFileAttribute(PRIVATE_DIRECTORY));
    }
    // Both new and pre-existing folders must pass the privacy check. A folder with other
    // permissions fails setup and is not changed, so existing data stays as it is.
    assertPrivateDirectory(root);
    for (String child : List.of("public", "mysql")) {
      Path directory = root.resolve(child);
      if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
        Files.createDirectory(
            directory,
            PosixFilePermissions.asFileAttribute(PRIVATE_DIRECTORY));
      }
      assertPrivateDirectory(directory);
    }
  }

  @Override
  public void assertRoot(Path requestedRoot, String service) throws Exception {
    requireRoot(requestedRoot);
    checkAncestors(root);
    assertPrivateDirectory(root);
    for (String child : List.of("public", "mysql")) {
      assertPrivateDirectory(root.resolve(child));
    }
  }

  private static void checkAncestors(Path path) throws IOException {
    // Walks the path and every parent up to the filesystem root. For /Library/Application
    // Support/X/LocalServer it checks five paths, ending with "/".
    for (Path parent = path; parent != null; parent = parent.getParent()) {
      if (Files.isSymbolicLink(parent)) {
        throw new IOException("The local server folder must not contain symbolic links.");
      }
    }
  }

  private static void assertPrivateDirectory(Path directory) throws IOException {
    UserPrincipal owner = FileSystems.getDefault().getUserPrincipalLookupService()
        .lookupPrincipalByName(System.getProperty("user.name"));
    // The permissions must equal rwx------ exactly, so a folder with mode 0750, or one owned by
    // another account, fails.
    if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
        || Files.isSymbolicLink(directory)
        || !Files.getOwner(directory, LinkOption.NOFOLLOW_LINKS).equals(owner)
        || !Files.getPosixFilePermissions(directory, LinkOption.NOFOLLOW_LINKS)
            .equals(PRIVATE_DIRECTORY)) {
      throw new IOException(
          "The local server folder must be private to this Mac account. Existing data was preserved.");
    }
  }

  @Override
  public int initialPort() throws IOException {
    // Port 0 lets the system pick a free loopback port. The socket closes on return, so the caller
    // gets only the number.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }

  @Override
  public void prepareDependencies(Path root) throws Exception {
    // The `root` argument is not used. The check always runs against the `mysql` folder fixed at
    // construction.
    ensureMySqlDependencies(mysql);
  }

  @Override
  public void ensureMySqlDependencies(Path mysql) throws Exception {
    for (String name : List.of("mysqld", "mysqldump", "mysql")) {
      // Each of the three binaries must be an executable regular file, not a symbolic link.
      if (!regular(mysql.resolve("bin").resolve(name))
          || !Files.isExecutable(mysql.resolve("bin").resolve(name))) {
        throw new IOException(
            "The bundled Apple Silicon MySQL runtime is unavailable. Reinstall AlnoMex Workstation.");
      }
    }
    if (!Set.of("aarch64", "arm64").contains(System.getProperty("os.arch", ""))) {
      throw new IOException("This AlnoMex local server package requires Apple Silicon.");
    }
    Process check = new ProcessBuilder(mysql.resolve("bin/mysqld").toString(), "--version")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
    try {
      // `exitValue` is read only after `waitFor` returns true, so it never runs on a live process.
      // On timeout the `finally` block ends the process.
      if (!check.waitFor(15, TimeUnit.SECONDS) || check.exitValue() != 0) {
        throw new IOException(
            "The bundled database runtime could not start. Repair the Workstation installation, then try again.");
      }
    } finally {
      if (check.isAlive()) {
        check.destroy();
      }
    }
  }

  @Override
  public byte[] protect(byte[] source) throws Exception {
    // The input is limited to 1–4096 bytes. A 4096-byte secret seals to 5 + 12 + 4096 + 16 = 4129
    // bytes, within the 8192 limit that `unprotect` enforces.
    if (source == null || source.length < 1 || source.length > 4096) {
      throw new IOException("The host secret payload is invalid.");
    }
    // Passing true creates the key file on first use, so sealing works on a fresh root.
    byte[] key = key(true);
    byte[] nonce = new byte[12];
    // Each call uses a fresh random 12-byte nonce, which is stored in clear after the header.
    new SecureRandom().nextBytes(nonce);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.ENCRYPT_MODE,
          new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, nonce));
      byte[] encrypted = cipher.doFinal(source);
      // Layout: header, then nonce, then ciphertext with its 16-byte GCM tag appended.
      byte[] sealed = new byte[SEALED_HEADER.length + nonce.length + encrypted.length];
      System.arraycopy(SEALED_HEADER, 0, sealed, 0, SEALED_HEADER.length);
      System.arraycopy(nonce, 0, sealed, SEALED_HEADER.length, nonce.length);
      System.arraycopy(
          encrypted,
          0,
          sealed,
          SEALED_HEADER.length + nonce.length,
          encrypted.length);
      Arrays.fill(encrypted, (byte) 0);
      return sealed;
    } finally {
      // The key and nonce copies are wiped on every path. The nonce was already copied into
      // `sealed`.
      Arrays.fill(key, (byte) 0);
      Arrays.fill(nonce, (byte) 0);
    }
  }

  @Override
  public byte[] unprotect(byte[] sealed) throws Exception {
    // The minimum is 5 + 12 + 16 = 33 bytes: header, nonce and tag with an empty ciphertext.
    if (sealed == null || sealed.length < SEALED_HEADER.length + 12 + 16 || sealed.length > 8192) {
      throw new IOException("The protected host secret is invalid.");
    }
    for (int index = 0; index < SEALED_HEADER.length; index++) {
      if (sealed[index] != SEALED_HEADER[index]) {
        throw new IOException("The protected host secret format is unsupported.");
      }
    }
    // Passing false means a missing key fails here and is never replaced by a new one, which could
    // not open existing blobs.
    byte[] key = key(false);
    byte[] nonce = Arrays.copyOfRange(sealed, SEALED_HEADER.length, SEALED_HEADER.length + 12);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, nonce));
      // GCM checks the tag inside `doFinal`. Any tampering or wrong key goes to the `catch` and
      // becomes the same fixed message.
      return cipher.doFinal(
          sealed,
          SEALED_HEADER.length + nonce.length,
          sealed.length - SEALED_HEADER.length - nonce.length);
    } catch (Exception invalid) {
      throw new IOException(
          "The protected host secret could not be opened. Existing data was preserved.");
    } finally {
      Arrays.fill(key, (byte) 0);
      Arrays.fill(nonce, (byte) 0);
    }
  }

  private byte[] key(boolean allowCreate) throws Exception {
    Path file = root.resolve("host-secrets.key");
    if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
      byte[] value = HostInstallation.read(file, 32);
      // Exactly 32 bytes are required, which gives AES-256. A shorter file is rejected.
      if (value.length != 32) {
        throw new IOException("The host protection key is invalid. Existing data was preserved.");
      }
      return value;
    }
    if (!allowCreate) {
      throw new IOException("The host protection key is missing. Existing data was preserved.");
    }
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    try {
      HostInstallation.writeNew(file, value);
      Files.setPosixFilePermissions(file, PRIVATE_FILE);
      // A copy is returned because `value` is wiped in `finally`.
      return value.clone();
    } finally {
      Arrays.fill(value, (byte) 0);
    }
  }

  @Override
  public byte[] certificate(UUID operation, char[] password) throws Exception {
    return certificate(operation, null, password);
  }

  @Override
  public byte[] lanCertificate(UUID operation, String lanIpv4Address, char[] password)
      throws Exception {
    // This call runs before `keytool` does, so any exception it throws stops the certificate
    // early.
    LanAccessRegistry.ipv4(lanIpv4Address);
    return certificate(operation, lanIpv4Address, password);
  }

  private byte[] certificate(UUID operation, String lanIpv4Address, char[] password)
      throws Exception {
    // A random name keeps concurrent calls from sharing a keystore file.
    Path temporary = root.resolve(".host-certificate-" + UUID.randomUUID() + ".p12");
    String secret = new String(password);
    String san = "dns:localhost,ip:127.0.0.1"
        + (lanIpv4Address == null ? "" : ",ip:" + lanIpv4Address);
    ArrayList<String> command = new ArrayList<>(List.of(
        runtimeJava(root).resolveSibling("keytool").toString(),
        "-genkeypair", "-alias", "alnomex-host", "-keyalg", "RSA", "-keysize", "2048",
        "-sigalg", "SHA256withRSA", "-validity", "1825",
        "-dname", "CN=AlnoMex Local Server " + operation,
        "-ext", "SAN=" + san,
        "-ext", "EKU=serverAuth",
        "-storetype", "PKCS12", "-keystore", temporary.toString(),
        "-storepass:env", "ALNOMEX_KEYSTORE_PASSWORD",
        "-keypass:env", "ALNOMEX_KEYSTORE_PASSWORD",
        "-noprompt"));
    ProcessBuilder builder = new ProcessBuilder(command)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD);
    // The password reaches `keytool` through the environment variable named by `-storepass:env`
    // and `-keypass:env`, not as a command argument.
    builder.environment().put("ALNOMEX_KEYSTORE_PASSWORD", secret);
    Process process = builder.start();
    builder.environment().remove("ALNOMEX_KEYSTORE_PASSWORD");
    try {
      if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
        throw new IOException("The local server certificate could not be created.");
      }
      byte[] value = HostInstallation.read(temporary, 65536);
      Files.setPosixFilePermissions(temporary, PRIVATE_FILE);
      return value;
    } finally {
      if (process.isAlive()) {
        process.destroyForcibly();
      }
      // The temporary keystore is deleted whether generation succeeds, fails or times out. Only
      // the bytes already read are returned.
      Files.deleteIfExists(temporary);
    }
  }

  @Override
  public void stageAssets(Path requestedRoot, Path runtimeSource, Path jarSource)
      throws Exception {
    requireRoot(requestedRoot);
    // No files are copied. Staging only confirms that the given sources are the runtime and jar
    // fixed at construction and that both are present.
    if (!runtime.equals(runtimeSource.toAbsolutePath().normalize())
        || !jar.equals(jarSource.toAbsolutePath().normalize())
        || !regular(runtimeJava(root))
        || !Files.isExecutable(runtimeJava(root))
        || !regular(jar)) {
      throw new IOException("The selected server package changed or is incomplete.");
    }
  }

  @Override
  public StoreDatabase openDatabase(Path root, char[] secret, boolean create) throws Exception {
    return HostDatabase.open(root, secret, create, mysql, true);
  }

  @Override
  public Path runtimeJava(Path root) {
    // This getter, like the other executable and jar getters, ignores `root` and resolves from the
    // fixed install paths. `secretsFile` is the only one that uses the argument.
    return runtime.resolve("bin/java");
  }

  @Override
  public Path serverJar(Path root) {
    return jar;
  }

  @Override
  public Path mysqlExecutable(Path root) {
    return mysql.resolve("bin/mysqld");
  }

  @Override
  public Path mysqlDumpExecutable(Path root) {
    return mysql.resolve("bin/mysqldump");
  }

  @Override
  public Path mysqlClientExecutable(Path root) {
    return mysql.resolve("bin/mysql");
  }

  @Override
  public Path secretsFile(Path root) {
    return root.resolve("host-secrets.aesgcm");
  }

  private static boolean regular(Path path) {
    return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        && !Files.isSymbolicLink(path);
  }

  private void requireRoot(Path requestedRoot) throws IOException {
    // Both sides are absolute and normalized, so "/a/b/../b" matches a root of "/a/b".
    if (!requestedRoot.toAbsolutePath().normalize().equals(root)) {
      throw new IOException("The macOS host directory differs from this installation.");
    }
  }
}
