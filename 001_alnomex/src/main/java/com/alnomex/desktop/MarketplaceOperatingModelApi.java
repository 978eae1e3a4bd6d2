/*
 * Reads and changes a store's operating model through the cloud marketplace API. `read` and
 * `select` first validate the store id and token. `profile` then checks the response envelope, the
 * store identity, the required fields and a valid mode and setup combination before building the
 * profile through `CloudStore`. `select` lets definitive `ApiException`s through unchanged and
 * reports every other failure inside the try as `UncertainSelection`. `fixture` allows only plain
 * numeric loopback HTTP origins.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.config.StoreOperatingModelApi;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

final class MarketplaceOperatingModelApi implements StoreOperatingModelApi {
  private final AlnoMexApi api;

  MarketplaceOperatingModelApi() {
    api = new AlnoMexApi(ConnectionTarget.CLOUD_ORIGIN.toString());
  }

  private MarketplaceOperatingModelApi(URI origin) {
    api = new AlnoMexApi(origin.toString());
  }

  static MarketplaceOperatingModelApi fixture(URI origin) {
    if (origin == null || !"http".equals(origin.getScheme())
        || !"127.0.0.1".equals(origin.getHost()) || origin.getPort() < 1
        || origin.getRawUserInfo() != null || origin.getRawQuery() != null
        || origin.getRawFragment() != null || !Objects.equals("", origin.getRawPath())) {
      throw new IllegalArgumentException("Use a numeric loopback fixture origin.");
    }
    return new MarketplaceOperatingModelApi(origin);
  }

  @Override
  public StoreProfile select(String storeId, OperatingModel desired, String cloudToken)
      throws IOException {
    // Runs before the try, so bad arguments throw `IllegalArgumentException` directly instead of
    // `UncertainSelection`.
    requireRequest(storeId, cloudToken);
    Objects.requireNonNull(desired);
    byte[] body = null;
    try {
      // The body is, for example, `{"operating_model":"STANDALONE"}`, built from the enum name.
      body = Json.MAPPER.writeValueAsBytes(
          Json.MAPPER.createObjectNode().put("operating_model", desired.name()));
      StoreProfile result = profile(api.request("POST", path(storeId)
          + "/operating-model", cloudToken, body), storeId);
      // A response that does not echo the requested mode throws here, and the catch below turns it
      // into `UncertainSelection`.
      if (result.operatingModel() != desired) {
        throw new IOException("The response did not confirm the selected store mode.");
      }
      return result;
    } catch (ApiException rejected) {
      // Definitive rejections are passed through as they are; non-definitive ones are wrapped.
      if (rejected.definitive()) throw rejected;
      throw new UncertainSelection(rejected);
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag before wrapping, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new UncertainSelection(interrupted);
    } catch (IOException | IllegalArgumentException invalid) {
      throw new UncertainSelection(invalid);
    } finally {
      // The request bytes are zeroed once the call finishes, whatever the outcome.
      if (body != null) Arrays.fill(body, (byte) 0);
    }
  }

  @Override
  public StoreProfile read(String storeId, String cloudToken)
      throws IOException, InterruptedException {
    requireRequest(storeId, cloudToken);
    return profile(api.request("GET", path(storeId), cloudToken, null), storeId);
  }

  private static StoreProfile profile(JsonNode response, String expected)
      throws IOException {
    try {
      // The envelope must have status `success` and an integral code of exactly 200.
      if (!"success".equals(response.path("status").asText())
          || !response.path("code").isIntegralNumber()
          || response.path("code").asInt() != 200) {
        throw new IOException("The Cloud store response was not confirmed.");
      }
      JsonNode store = response.path("data");
      // Accepts the store either directly under `data` or wrapped in `data.store`.
      if (store.has("store")) store = store.path("store");
      // The returned id must equal the requested id as text, so a response for another store is
      // rejected.
      if (!store.isObject() || !expected.equals(store.path("id").asText())
          || !store.path("operating_model").isTextual()
          || !store.path("standalone_setup_status").isTextual()) {
        throw new IOException("The Cloud response belongs to a different or incomplete store.");
      }
      OperatingModel model =
          OperatingModel.valueOf(store.path("operating_model").asText());
      StandaloneSetupStatus setup = StandaloneSetupStatus.valueOf(
          store.path("standalone_setup_status").asText());
      // A standalone store must report a setup status other than `NOT_REQUIRED`.
      if (model == OperatingModel.STANDALONE
          && setup == StandaloneSetupStatus.NOT_REQUIRED) {
        throw new IOException("Standalone preparation was not confirmed.");
      }
      return CloudStore.from(store).profile();
    } catch (IllegalArgumentException invalid) {
      throw new IOException("The Cloud store mode is not supported by this workstation.",
          invalid);
    }
  }

  private static void requireRequest(String storeId, String token) {
    // Allows 1 to 19 digits with no leading zero. A 19-digit value above `Long.MAX_VALUE`, such as
    // 9999999999999999999, makes `parseLong` throw `NumberFormatException`, which is also an
    // `IllegalArgumentException`.
    if (storeId == null || !storeId.matches("[1-9][0-9]{0,18}")
        || Long.parseLong(storeId) <= 0
        || token == null || token.isBlank()) {
      throw new IllegalArgumentException(
          "A confirmed store and current Cloud authorization are required.");
    }
  }

  private static String path(String id) {
    // For example, id 42 gives `/marketplace/v1/stores/42`; `select` appends `/operating-model` to
    // this.
    return "/marketplace/v1/stores/" + id;
  }
}
