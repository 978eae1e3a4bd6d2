/*
 * Decides whether an installed desktop build is behind, ahead of or equal to the release the
 * server marks as current for its platform. check validates the installed platform and version,
 * then fetches a small discovery document and reads a manifest address from it. It fetches that
 * manifest, and select picks and validates the single release named as current. Both downloads go
 * through a Transport, which by default is readHttps with manual redirects, one shared deadline
 * and byte caps. Malformed, oversized or inconsistent input ends in the same IOException from
 * invalid.
 */
package com.alnomex.desktop.updates;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Verify the published desktop-release descriptor. */
public final class WorkstationUpdateCheck {
  /**
   * Fixed entry point; the manifest address is taken from its response and must also pass https.
   */
  public static final URI DISCOVERY =
      URI.create("https://api.vendor.example/marketplace/v1/public/desktop/releases/discovery");

  /**
   * UNSUPPORTED is returned before any request when the platform is neither "windows" nor
   * "mac-arm64"; UNKNOWN_BUILD means versions match but the installed build is null or blank.
   */
  public enum State { CURRENT, AVAILABLE, INSTALLED_NEWER, UNSUPPORTED, UNKNOWN_BUILD }
  public record Installed(String platform, String version, String build) {}
  public record Installer(String format, String fileName, long size, String sha256, String minimumOs) {}
  public record Release(String id, String platform, String version, String build, long size,
      String sha256, String notes, Installer installer) {
    public URI download() {
      // Any platform other than "windows" maps to the mac archive; the id is appended unencoded,
      // and select only admits ids of lowercase letters, digits, dots and hyphens.
      String file = platform.equals("windows") ? "alnomex-desktop-windows.zip" : "alnomex-desktop-mac-arm64.zip";
      return URI.create("https://www.vendor.example/assets/alnomex-website/desktop/" + file + "?release=" + id);
    }
  }
  public record Result(State state, Installed installed, Release release) {}

  /**
   * Package-private seam for substituting the reader; maximumBytes is the cap the caller wants
   * enforced.
   */
  @FunctionalInterface interface Transport { byte[] read(URI uri, int maximumBytes) throws IOException; }

  public WorkstationUpdateCheck() { this(WorkstationUpdateCheck::readHttps); }
  WorkstationUpdateCheck(Transport transport) { this.transport = Objects.requireNonNull(transport); }
  private final Transport transport;

  public Result check(Installed installed) throws IOException {
    // Interruption is checked before the first request and again between the two downloads.
    checkInterrupted();
    Objects.requireNonNull(installed);
    if (!Set.of("windows", "mac-arm64").contains(installed.platform())) return new Result(State.UNSUPPORTED, installed, null);
    // Validates the installed version before any network traffic; the parsed numbers are
    // discarded.
    version(installed.version());
    // The 16 KiB cap goes to both transport and parse, so a transport that ignores it is still
    // caught.
    JsonNode discovery = parse(transport.read(DISCOVERY, 16 * 1024), 16 * 1024);
    // A missing status or code reads as "" or 0, so both must be present with these exact values.
    if (!"success".equals(discovery.path("status").asText()) || discovery.path("code").asInt() != 200) throw invalid();
    JsonNode data = discovery.path("data");
    URI manifest;
    // URI.create throws IllegalArgumentException on bad syntax; it is mapped to the same generic
    // failure.
    try { manifest = https(URI.create(text(data, "manifest_url", 2048))); } catch (IllegalArgumentException malformed) { throw invalid(); }
    checkInterrupted();
    Release release = select(parse(transport.read(manifest, 256 * 1024), 256 * 1024), installed.platform());
    // Version decides first and build only breaks ties: installed 2.1 against release 2.1.0
    // compares equal because absent parts count as zero.
    int versionComparison = compare(installed.version(), release.version());
    State state;
    if (versionComparison < 0) {
      state = State.AVAILABLE;
    } else if (versionComparison > 0) {
      state = State.INSTALLED_NEWER;
    } else if (installed.build() == null || installed.build().isBlank()) {
      state = State.UNKNOWN_BUILD;
    } else {
      int comparison = compare(installed.build(), release.build());
      state = comparison < 0 ? State.AVAILABLE : comparison > 0 ? State.INSTALLED_NEWER : State.CURRENT;
    }
    return new Result(state, installed, release);
  }

  /**
   * Every entry's id is validated and checked for uniqueness, even after the current one is found,
   * so a later duplicate still fails; no matching id leaves selected null and fails.
   */
  static Release select(JsonNode root, String platform) throws IOException {
    if (!root.isObject() || !root.path("schemaVersion").isInt() || root.path("schemaVersion").intValue() != 1
        || !root.path("current").isObject() || !root.path("releases").isArray()) throw invalid();
    String currentID = text(root.path("current"), platform, 100);
    Set<String> identifiers = new HashSet<>();
    Release selected = null;
    for (JsonNode item : root.path("releases")) {
      String identifier = text(item, "id", 100);
      // HashSet.add returns false for an id already seen, which rejects duplicates.
      if (!identifier.matches("[a-z0-9][a-z0-9.-]{0,99}") || !identifiers.add(identifier)) throw invalid();
      if (!identifier.equals(currentID)) continue;
      // The entry named by current must declare the same platform it was selected for.
      if (!platform.equals(text(item, "platform", 20))) throw invalid();
      String version = text(item, "version", 40), build = text(item, "buildVersion", 40);
      version(version); version(build);
      String sha = text(item, "sha256", 64); JsonNode size = item.path("sizeBytes");
      // Size must be 1 byte to 10 GiB; canConvertToLong rejects integers too large for a long
      // before longValue could truncate.
      if (!sha.matches("[0-9a-f]{64}") || !size.isIntegralNumber() || !size.canConvertToLong() || size.longValue() < 1 || size.longValue() > 10L * 1024L * 1024L * 1024L) throw invalid();
      // Absent notes become ""; present but non-text or over 600 characters fails.
      String notes = item.has("releaseNotes") ? text(item, "releaseNotes", 600) : "";
      Installer installer = null;
      if (item.has("installer")) {
        JsonNode value = item.path("installer");
        String format = text(value, "format", 3), name = text(value, "fileName", 200);
        String installerSha = text(value, "sha256", 64), minimumOs = text(value, "minimumOs", 40);
        version(minimumOs);
        // Installer format is tied to platform, and the file name must end in the matching
        // extension.
        String expectedFormat = platform.equals("mac-arm64") ? "pkg" : "exe";
        if (!format.equals(expectedFormat) || !name.matches("[A-Za-z0-9][A-Za-z0-9 ._-]{0,180}\\." + expectedFormat)
            || !installerSha.matches("[0-9a-f]{64}") || !value.path("sizeBytes").isIntegralNumber()
            || !value.path("sizeBytes").canConvertToLong() || value.path("sizeBytes").longValue() < 1
            || value.path("sizeBytes").longValue() > 2L * 1024L * 1024L * 1024L) throw invalid();
        // Installer size is capped at 2 GiB, separate from the 10 GiB release cap.
        installer = new Installer(format, name, value.path("sizeBytes").longValue(), installerSha, minimumOs);
      }
      selected = new Release(identifier, platform, version, build, size.longValue(), sha, notes, installer);
    }
    if (selected == null) throw invalid();
    return selected;
  }

  /**
   * Numeric, not textual: "1.10" vs "1.9" gives [1,10] vs [1,9], and 10 > 9 makes the result
   * positive. Either side malformed throws.
   */
  public static int compare(String left, String right) throws IOException {
    int[] a = version(left), b = version(right);
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int result = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
      if (result != 0) return result;
    }
    return 0;
  }

  private static int[] version(String value) throws IOException {
    // At most four dot-separated groups of one to nine digits, so each part is at most 999999999
    // and parseInt cannot overflow.
    if (value == null || value.length() > 40 || !value.matches("[0-9]{1,9}(?:\\.[0-9]{1,9}){0,3}")) throw invalid();
    return Arrays.stream(value.split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  /**
   * Duplicate keys and content after the root value both fail parsing.
   */
  private static final ObjectMapper JSON = new ObjectMapper()
      .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  private static JsonNode parse(byte[] bytes, int limit) throws IOException {
    // Anything other than a JSON object at the root is rejected.
    if (bytes == null || bytes.length > limit) throw invalid();
    JsonNode value = JSON.readTree(bytes);
    if (value == null || !value.isObject()) throw invalid();
    return value;
  }

  private static String text(JsonNode value, String name, int limit) throws IOException {
    JsonNode node = value.path(name);
    // path yields a missing node for absent fields, so absent, non-string, over-limit or
    // control-character values all fail; the limit counts UTF-16 chars.
    if (!node.isTextual() || node.textValue().length() > limit || node.textValue().chars().anyMatch(Character::isISOControl)) throw invalid();
    return node.textValue();
  }

  private static URI https(URI value) throws IOException {
    // && binds tighter than ||, so only an explicit port other than 443 fails; -1 means none was
    // given.
    if (!"https".equalsIgnoreCase(value.getScheme()) || value.getHost() == null || value.getHost().isBlank()
        || value.getRawUserInfo() != null || value.getRawFragment() != null || value.getPort() != -1 && value.getPort() != 443) throw invalid();
    return value;
  }

  /**
   * Details are dropped so every validation failure reports one message.
   */
  private static IOException invalid() { return new IOException("The update information could not be verified."); }

  private static void checkInterrupted() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Update check cancelled.");
  }

  /** Fetches JSON over HTTPS, following at most three redirects within an overall deadline. */
  private static byte[] readHttps(URI initial, int maximumBytes) throws IOException {
    URI location = initial;
    // One 25-second deadline spans all redirects and body reads; each connect and read also has
    // its own 8-second timeout.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
    // Up to four requests: the initial one plus three redirects.
    for (int redirect = 0; redirect <= 3; redirect++) {
      checkInterrupted();
      HttpURLConnection connection = (HttpURLConnection) https(location).toURL().openConnection();
      try {
        // Redirects are followed here so each target passes https; identity encoding keeps the
        // counted bytes equal to the JSON.
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false); connection.setRequestProperty("User-Agent", "AlnoMex-Workstation-Updater/1.0");
        connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "identity");
        int status = connection.getResponseCode();
        if (Set.of(301, 302, 303, 307, 308).contains(status)) {
          String next = connection.getHeaderField("Location");
          if (next == null || redirect == 3) throw invalid();
          // A relative Location is resolved against the current address before validation.
          try { location = https(location.resolve(next)); } catch (IllegalArgumentException ignored) { throw invalid(); } if (System.nanoTime() >= deadline) throw new SocketTimeoutException("The update check timed out."); continue;
        }
        String type = connection.getContentType();
        // Content-Length is -1 when unknown, which passes here, leaving the cap to the read loop;
        // parameters after ';', such as a charset, are ignored.
        if (status != 200 || connection.getContentLengthLong() > maximumBytes || type == null
            || !"application/json".equalsIgnoreCase(type.split(";", 2)[0].trim())) throw invalid();
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[4096]; int read;
          while ((read = input.read(buffer)) != -1) {
            checkInterrupted();
            if (System.nanoTime() >= deadline) throw new SocketTimeoutException("The update check timed out.");
            // The check precedes the write, so the buffer never holds more than maximumBytes.
            if (output.size() + read > maximumBytes) throw invalid(); output.write(buffer, 0, read);
          }
          return output.toByteArray();
        }
      } finally { connection.disconnect(); }
    }
    throw invalid();
  }
}
