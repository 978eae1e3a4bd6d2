/*
 * Fetches public onboarding data over HTTP: the caller's country code and the text of the terms or
 * privacy document. Live resolves each path against a base URI and sends a JSON GET with a
 * 3-second connect timeout and a 5-second request timeout. Any non-2xx status becomes an
 * IOException, and a 2xx body is parsed as a JSON tree that each method reads by path.
 */
package com.alnomex.desktop.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

public interface OnboardingPublicService {
	record Identity(String countryCode) {
		public Identity {
			// A null code becomes "", and other values are trimmed and upper-cased with the root
			// locale, so "gb " becomes "GB".
			countryCode = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT);
		}
	}

	Identity identity() throws Exception;

	String legalDocument(String slug) throws Exception;

	static OnboardingPublicService live() {
		return new Live();
	}

	final class Live implements OnboardingPublicService {
		private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
		/**
		 * The API base can be overridden with the alnomex.apiUrl system property.
		 */
		private final URI base = URI.create(System.getProperty(
				"alnomex.apiUrl", "https://api.service.example"));

		@Override
		public Identity identity() throws Exception {
			JsonNode body = get("/marketplace/v1/public/identity");
			// path() returns a missing node instead of null, so an absent field gives an empty
			// country code rather than an exception.
			return new Identity(body.path("country_code").asText(""));
		}

		@Override
		public String legalDocument(String slug) throws Exception {
			// Only these two slugs are accepted, and the check runs before any request is sent.
			if (!"terms-and-conditions".equals(slug) && !"privacy-policy".equals(slug)) {
				throw new IllegalArgumentException("Unsupported legal document.");
			}
			String content = get("/accounts/api/v1/public/assets/detail/" + slug)
					.path("data").path("asset").path("content").asText("");
			// A missing content field also reads as "", so it fails here the same way as an empty
			// document.
			if (content.isBlank()) throw new IOException("The document was empty.");
			return content;
		}

		private JsonNode get(String path) throws Exception {
			// The paths start with "/", so resolve() replaces any path already on the base URI and
			// keeps only its scheme and authority.
			URI uri = base.resolve(path);
			HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5))
					.header("Accept", "application/json").header("clientId", "alnomex").GET().build();
			HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new IOException("AlnoMex returned " + response.statusCode() + ".");
			}
			return Json.MAPPER.readTree(response.body());
		}
	}
}
