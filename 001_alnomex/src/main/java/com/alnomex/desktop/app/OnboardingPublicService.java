/*
 * Fetches public onboarding data over HTTP without an account credential: the caller's country
 * code and the text of one of two allowed legal documents. Live resolves each path against a base
 * origin, sends a GET carrying language and JSON headers, rejects any non-2xx status and parses
 * the body as a JSON tree. Callers read fields with path(), so absent fields yield empty strings
 * rather than nulls. live() takes its origin from a system property with a default, while
 * fixedCloud() always uses ConnectionTarget.CLOUD_ORIGIN.
 */
package com.alnomex.desktop.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

/** Public onboarding metadata fetched without an account credential. */
public interface OnboardingPublicService {
  record Identity(String countryCode) {
    public Identity {
      // A null code becomes empty; any other code is trimmed and upper-cased with Locale.ROOT so
      // the default locale cannot change the result, e.g. " ng " becomes "NG".
      countryCode = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT);
    }
  }

  Identity identity() throws Exception;

  String legalDocument(String slug) throws Exception;

  static OnboardingPublicService live() {
    return new Live();
  }

  /** Uses the fixed Cloud origin rather than the configurable API URL. */
  static OnboardingPublicService fixedCloud() {
    return new Live(ConnectionTarget.CLOUD_ORIGIN);
  }

  final class Live implements OnboardingPublicService {
    /**
     * One client per Live instance serves every request; the 3-second limit covers connecting
     * only, while get() sets a separate 5-second limit on each whole request.
     */
    private final HttpClient client =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private final URI base;

    Live() {
      // The alnomex.apiUrl system property overrides the default origin.
      this(URI.create(System.getProperty("alnomex.apiUrl", "https://api.onboarding.example")));
    }

    Live(URI base) {
      this.base = base;
    }

    @Override
    public Identity identity() throws Exception {
      JsonNode body = get("/marketplace/v1/public/identity");
      // path() returns a missing node instead of null, so an absent country_code yields "" and an
      // Identity with an empty code.
      return new Identity(body.path("country_code").asText(""));
    }

    @Override
    public String legalDocument(String slug) throws Exception {
      // Only these two slugs are accepted, so caller input never reaches the request path
      // unchecked.
      if (!"terms-and-conditions".equals(slug) && !"privacy-policy".equals(slug)) {
        throw new IllegalArgumentException("Unsupported legal document.");
      }
      String content =
          get("/accounts/api/v1/public/assets/detail/" + slug)
              .path("data")
              .path("asset")
              .path("content")
              .asText("");
      // A missing or blank content field is treated as a failure, so callers never receive an
      // empty document.
      if (content.isBlank()) {
        throw new IOException("The document was empty.");
      }
      return content;
    }

    private JsonNode get(String path) throws Exception {
      URI uri = base.resolve(path);
      HttpRequest request =
          HttpRequest.newBuilder(uri)
              .timeout(Duration.ofSeconds(5))
              .header("Accept-Language", AppLocale.language())
              .header("Accept", "application/json")
              .header("clientId", "YOUR_CLIENT_ID")
              .GET()
              .build();
      HttpResponse<byte[]> response =
          client.send(request, HttpResponse.BodyHandlers.ofByteArray());
      // HttpClient does not follow redirects by default, so a 3xx status fails here along with
      // every other status outside 200–299.
      if (response.statusCode() < 200 || response.statusCode() >= 300) {
        throw new IOException("AlnoMex returned " + response.statusCode() + ".");
      }
      return Json.MAPPER.readTree(response.body());
    }
  }
}
