/*
 * Selects desktop behaviour for the current operating system. An OS name string is mapped to
 * Windows, macOS or other, and factory methods build an immutable bundle from four parts: a setup
 * preparation, an optional installed local host, a local-service lifecycle and LAN network-access
 * hooks. Windows places the host under the LOCALAPPDATA directory, and macOS uses a fixed root and
 * needs macOS 14 or newer for host management. Any other system gets parts that throw guidance
 * messages. Callers read the bundle through accessors, and openInstalled inspects the installed
 * host and, on Windows or macOS, may start control once and inspect again.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.i18n.UiText;

import java.util.Locale;
import java.util.Objects;

final class WorkstationPlatform {
  enum Kind { WINDOWS, MAC, OTHER }
  /**
   * LAN access hooks; on an unsupported system both methods throw LanHostControlClient.Guidance
   * with a fixed message.
   */
  interface NetworkAccess {
    void verifyInstallation() throws Exception;
    void allow(String port) throws Exception;
  }

  /**
   * Because ensureControl defaults to ensure, a lambda such as the no-op used for unsupported
   * systems covers both calls, while the Windows and macOS lifecycles override both.
   */
  @FunctionalInterface
  interface LocalService {
    void ensure(ConnectionTarget target) throws Exception;

    default void ensureControl(ConnectionTarget target) throws Exception {
      ensure(target);
    }
  }

  /**
   * Adds a second entry point to standalone preparation; the unavailable implementation throws the
   * same guidance text from prepare and prepareInstalled.
   */
  interface InstalledHostPreparation extends StandalonePreparation {
    ConnectionTarget prepareInstalled(
        String account,
        long runtimeVersion,
        java.util.UUID provisioning,
        char[] signingPassphrase) throws Exception;
  }

  private final Kind kind;
  private final String name;
  private final InstalledHostPreparation preparation;
  /**
   * May be null, as on unsupported systems or when LOCALAPPDATA is missing; inspect and
   * inspectInstalled then report ABSENT instead of calling it.
   */
  private final KnownLocalHost installedHost;
  private final LocalService localService;
  private final NetworkAccess networkAccess;
  /**
   * True only when a host root is known and setup can run; on macOS it also needs major version 14
   * or later.
   */
  private final boolean hostManagement;
  private final java.nio.file.Path hostRoot;

  private WorkstationPlatform(
      Kind kind,
      String name,
      InstalledHostPreparation preparation,
      KnownLocalHost installedHost,
      LocalService localService,
      NetworkAccess networkAccess,
      boolean hostManagement,
      java.nio.file.Path hostRoot) {
    // Kind, name, preparation, service and network access must be non-null; only installedHost and
    // hostRoot are optional.
    this.kind = Objects.requireNonNull(kind);
    this.name = Objects.requireNonNull(name);
    this.preparation = Objects.requireNonNull(preparation);
    this.installedHost = installedHost;
    this.localService = Objects.requireNonNull(localService);
    this.networkAccess = Objects.requireNonNull(networkAccess);
    this.hostManagement = hostManagement;
    this.hostRoot = hostRoot == null ? null : hostRoot.toAbsolutePath().normalize();
  }

  /**
   * The OS name defaults to empty, and LOCALAPPDATA may be null; both cases are handled by the
   * overload below.
   */
  static WorkstationPlatform production() {
    return production(
        System.getProperty("os.name", ""),
        System.getenv("LOCALAPPDATA"),
        MacStandalonePreparation.macMajor());
  }

  static Kind currentKind() {
    return kindOf(System.getProperty("os.name", ""));
  }

  static Kind kindOf(String operatingSystem) {
    // Null is treated as empty and becomes OTHER. Lowercasing with Locale.ROOT keeps the prefix
    // test independent of the user's locale: "Windows 11" becomes "windows 11" and maps to
    // WINDOWS, "Mac OS X" maps to MAC, and "Linux" maps to OTHER.
    String os = operatingSystem == null ? "" : operatingSystem.toLowerCase(java.util.Locale.ROOT);
    if (os.startsWith("windows")) return Kind.WINDOWS;
    if (os.startsWith("mac")) return Kind.MAC;
    return Kind.OTHER;
  }

  static WorkstationPlatform production(
      String operatingSystem,
      String localAppData,
      int macMajor) {
    Kind kind = kindOf(operatingSystem);
    if (kind == Kind.WINDOWS) {
      return windows(localAppData, new WindowsStandalonePreparation());
    }
    if (kind == Kind.MAC) {
      return mac(macMajor, new MacStandalonePreparation());
    }
    return unsupported(Kind.OTHER, "this operating system");
  }

  /**
   * Routes the same way, but the preparation always throws guidance, and host management comes
   * from the supplied flag instead of the preparation's availability.
   */
  static WorkstationPlatform production(
      String operatingSystem,
      String localAppData,
      int macMajor,
      boolean packagedAssetsAvailable) {
    Kind kind = kindOf(operatingSystem);
    if (kind == Kind.WINDOWS) {
      return windows(localAppData, packagedAssetsAvailable);
    }
    if (kind == Kind.MAC) {
      return mac(macMajor, packagedAssetsAvailable);
    }
    return unsupported(Kind.OTHER, "this operating system");
  }

  private static WorkstationPlatform windows(
      String localAppData,
      WindowsStandalonePreparation preparation) {
    // A null or blank LOCALAPPDATA leaves no root and no host, so host management is off and
    // installed() is false; otherwise the root is <LOCALAPPDATA>/AlnoMex.com/LocalServer.
    java.nio.file.Path root = localAppData == null || localAppData.isBlank()
        ? null
        : java.nio.file.Path.of(
            localAppData,
            "AlnoMex.com",
            "LocalServer");
    KnownLocalHost host = root == null
        ? null
        : KnownLocalHost.fixedInstallation(root);
    return new WorkstationPlatform(
        Kind.WINDOWS,
        "Windows",
        preparation,
        host,
        windowsLifecycle(),
        new NetworkAccess() {
          @Override
          public void verifyInstallation() throws Exception {
            WindowsLanFirewall.verifyInstallation();
          }

          @Override
          public void allow(String program) throws Exception {
            WindowsLanFirewall.allow(program);
          }
        },
        host != null && preparation.available(),
        root);
  }

  private static WorkstationPlatform windows(
      String localAppData,
      boolean packagedAssetsAvailable) {
    java.nio.file.Path root = localAppData == null || localAppData.isBlank()
        ? null
        : java.nio.file.Path.of(
            localAppData,
            "AlnoMex.com",
            "LocalServer");
    KnownLocalHost host = root == null
        ? null
        : KnownLocalHost.fixedInstallation(root);
    return new WorkstationPlatform(
        Kind.WINDOWS,
        "Windows",
        unavailablePreparation("Windows packaged-asset test seam"),
        host,
        windowsLifecycle(),
        new NetworkAccess() {
          @Override
          public void verifyInstallation() throws Exception {
            WindowsLanFirewall.verifyInstallation();
          }

          @Override
          public void allow(String program) throws Exception {
            WindowsLanFirewall.allow(program);
          }
        },
        host != null && packagedAssetsAvailable,
        root);
  }

  /**
   * Both methods are overridden, so ensureControl reaches
   * WindowsLocalServerLifecycle.ensureControl rather than falling back to ensure.
   */
  private static LocalService windowsLifecycle() {
    return new LocalService() {
      @Override
      public void ensure(ConnectionTarget target) throws Exception {
        WindowsLocalServerLifecycle.ensure(target);
      }

      @Override
      public void ensureControl(
          ConnectionTarget target) throws Exception {
        WindowsLocalServerLifecycle.ensureControl(target);
      }
    };
  }

  private static WorkstationPlatform mac(
      int macMajor,
      MacStandalonePreparation preparation) {
    java.nio.file.Path root = MacStandalonePreparation.ROOT;
    // The macOS root is fixed, so a host object always exists, but hosting is gated: version 13
    // with an available preparation still yields false.
    boolean localHostingSupported = macMajor >= 14 && preparation.available();
    return new WorkstationPlatform(
        Kind.MAC,
        "macOS",
        preparation,
        KnownLocalHost.fixedInstallation(root),
        macLifecycle(),
        new NetworkAccess() {
          @Override
          public void verifyInstallation() throws Exception {
            MacLanNetworkAccess.verifyInstallation();
          }

          @Override
          public void allow(String binary) throws Exception {
            MacLanNetworkAccess.allow(binary);
          }
        },
        localHostingSupported,
        root);
  }

  private static WorkstationPlatform mac(
      int macMajor,
      boolean packagedAssetsAvailable) {
    java.nio.file.Path root = MacStandalonePreparation.ROOT;
    return new WorkstationPlatform(
        Kind.MAC,
        "macOS",
        unavailablePreparation("macOS packaged-asset test seam"),
        KnownLocalHost.fixedInstallation(root),
        macLifecycle(),
        new NetworkAccess() {
          @Override
          public void verifyInstallation() throws Exception {
            MacLanNetworkAccess.verifyInstallation();
          }

          @Override
          public void allow(String binary) throws Exception {
            MacLanNetworkAccess.allow(binary);
          }
        },
        macMajor >= 14 && packagedAssetsAvailable,
        root);
  }

  private static LocalService macLifecycle() {
    return new LocalService() {
      @Override
      public void ensure(ConnectionTarget target) throws Exception {
        MacLocalServerLifecycle.ensure(target);
      }

      @Override
      public void ensureControl(
          ConnectionTarget target) throws Exception {
        MacLocalServerLifecycle.ensureControl(target);
      }
    };
  }

  /**
   * No host, no root, a no-op service and throwing network access; host management is always
   * false, and the name appears in both messages.
   */
  private static WorkstationPlatform unsupported(
      Kind kind,
      String name) {
    return new WorkstationPlatform(
        kind,
        name,
        unavailablePreparation(UiText.key(
            "desktop.workstationPlatform.standaloneSetupIsUnavailableOn",
            java.util.Map.of("value1", name))),
        null,
        target -> {
        },
        unavailableNetworkAccess(
            "Local server network access is unavailable on " + name + "."),
        false,
        null);
  }

  /**
   * Wraps a plain string as literal text so both overloads share one implementation.
   */
  private static InstalledHostPreparation unavailablePreparation(String message) {
    return unavailablePreparation(UiText.literal(message));
  }

  private static InstalledHostPreparation unavailablePreparation(
      UiText message) {
    // Rendered once in English when created; the thrown guidance carries this English text, while
    // unavailableText returns the message that can still be localized.
    String plain = message.render(Locale.ENGLISH);
    return new InstalledHostPreparation() {
      @Override
      public UiText unavailableText() {
        return message;
      }

      @Override
      public Ready prepare(
          OnboardingGateway.Account account,
          OnboardingGateway.StoreCommit store,
          OnboardingGateway.AccessCommit access,
          Owner owner,
          char[] signingPassphrase) throws Exception {
        throw new OnboardingGateway.Guidance(plain);
      }

      @Override
      public ConnectionTarget prepareInstalled(
          String account,
          long runtimeVersion,
          java.util.UUID provisioning,
          char[] signingPassphrase) throws Exception {
        throw new OnboardingGateway.Guidance(plain);
      }
    };
  }

  private static NetworkAccess unavailableNetworkAccess(String message) {
    return new NetworkAccess() {
      @Override
      public void verifyInstallation() throws Exception {
        throw new LanHostControlClient.Guidance(message);
      }

      @Override
      public void allow(String program) throws Exception {
        throw new LanHostControlClient.Guidance(message);
      }
    };
  }

  Kind kind() { return kind; }
  String name() { return name; }
  InstalledHostPreparation preparation() { return preparation; }
  LocalService localService() { return localService; }
  NetworkAccess networkAccess() { return networkAccess; }
  boolean hostManagementAvailable() { return hostManagement; }
  boolean appManagedHost() {
    return kind == Kind.WINDOWS || kind == Kind.MAC;
  }
  /**
   * For kinds other than Windows and macOS this depends on installed(), which production never
   * enables because it passes a null root there; only fixture can supply one.
   */
  boolean storeConnectionAvailable() {
    return kind == Kind.WINDOWS || kind == Kind.MAC || installed();
  }
  java.util.Optional<java.nio.file.Path> hostRoot() {
    return java.util.Optional.ofNullable(hostRoot);
  }

  boolean installed() {
    // NOFOLLOW_LINKS means a symbolic link at that path does not count as an installation.
    return hostRoot != null && java.nio.file.Files.isRegularFile(
        hostRoot.resolve("public/connection.json"),
        java.nio.file.LinkOption.NOFOLLOW_LINKS);
  }
  /**
   * Does nothing for OTHER.
   */
  void closeOwnedHost() {
    if (kind == Kind.WINDOWS) WindowsAppHost.closeProduction();
    else if (kind == Kind.MAC) MacAppHost.closeProduction();
  }
  void beginClosing() {
    if (kind == Kind.WINDOWS) WindowsAppHost.beginClosing();
    else if (kind == Kind.MAC) MacAppHost.beginClosing();
  }
  /**
   * Static and independent of kind: it reports true if either app host is active.
   */
  static boolean ownedHostActive() {
    return WindowsAppHost.active() || MacAppHost.active();
  }

  /**
   * Retries once: only on Windows or macOS, with a known target, state UNAVAILABLE and no
   * observation, it asks the service to start control and inspects again. The second inspection is
   * returned whatever its state, and exceptions from ensureControl propagate.
   */
  KnownLocalHost.Inspection openInstalled(long runtimeVersion)
      throws Exception {
    KnownLocalHost.Inspection inspection =
        inspectInstalled(runtimeVersion);
    if ((kind == Kind.WINDOWS || kind == Kind.MAC)
        && inspection.target() != null
        && inspection.state()
        == KnownLocalHost.State.UNAVAILABLE
        && inspection.observation() == null) {
      localService.ensureControl(inspection.target());
      return inspectInstalled(runtimeVersion);
    }
    return inspection;
  }

  /**
   * A null installed target never matches. Saved must be non-null with a non-null apiBase, because
   * its members are dereferenced directly. The ids and certificate hash are compared null-safely,
   * so two nulls match.
   */
  static boolean matchesInstallation(
      ConnectionTarget saved,
      ConnectionTarget installed) {
    return installed != null
        && saved.kind() == installed.kind()
        && saved.apiBase().equals(installed.apiBase())
        && Objects.equals(saved.serverId(), installed.serverId())
        && Objects.equals(saved.storeId(), installed.storeId())
        && Objects.equals(
            saved.certificateSha256(), installed.certificateSha256());
  }

  KnownLocalHost.Inspection inspect(long storeId, long runtimeVersion)
      throws InterruptedException {
    return installedHost == null
        ? absent()
        : installedHost.inspect(storeId, runtimeVersion);
  }

  KnownLocalHost.Inspection inspectInstalled(long runtimeVersion)
      throws InterruptedException {
    return installedHost == null
        ? absent()
        : installedHost.inspectInstalled(runtimeVersion);
  }

  /**
   * The ABSENT result used when no host is known, with null target and observation and zero
   * numeric fields.
   */
  private static KnownLocalHost.Inspection absent() {
    return new KnownLocalHost.Inspection(
        KnownLocalHost.State.ABSENT,
        null,
        null,
        0,
        0);
  }

  /**
   * Builds a platform from caller-supplied parts, with the same null checks as production
   * instances.
   */
  static WorkstationPlatform fixture(
      Kind kind,
      String name,
      InstalledHostPreparation preparation,
      KnownLocalHost installedHost,
      LocalService localService,
      NetworkAccess networkAccess,
      boolean hostManagement,
      java.nio.file.Path hostRoot) {
    return new WorkstationPlatform(
        kind,
        name,
        preparation,
        installedHost,
        localService,
        networkAccess,
        hostManagement,
        hostRoot);
  }
}
