/*
 * Fetches store images over HTTPS, following redirects by hand so each hop is checked for scheme,
 * embedded credentials and network permission. download returns size-capped raw bytes and a
 * normalized content type, and throws on failure. read decodes the image, and returns null on
 * refusal or on a non-redirect error.
 */
package com.alnomex.desktop.infrastructure.http;

import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.media.application.ImageDecoder;
import com.alnomex.desktop.operatingmode.NetworkScope;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

public final class HttpImageSource implements AssetSource {
	private final NetworkScope network;
	private final HttpClient client;

	public HttpImageSource(NetworkScope network) {
		this.network = Objects.requireNonNull(network);
		// Automatic redirects are off; both methods resolve Location themselves.
		client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.followRedirects(HttpClient.Redirect.NEVER)
				.build();
	}

	public record Download(byte[] bytes, String contentType) {
	}

	public Download download(String url, int maximumBytes) throws IOException, InterruptedException {
		if (maximumBytes < 1 || maximumBytes > 20 * 1024 * 1024)
			throw new IllegalArgumentException("Invalid image download limit.");
		URI location = URI.create(url);
		// At most five requests are made: the first plus four redirects. A fifth redirect ends the
		// loop with the redirect error.
		for (int redirects = 0; redirects <= 4; redirects++) {
			network.require(NetworkScope.Purpose.MEDIA);
			if (!"https".equals(location.getScheme()) || location.getUserInfo() != null)
				throw new IOException("A store image needs a secure download link.");
			HttpResponse<InputStream> response = client.send(
					HttpRequest.newBuilder(location).timeout(Duration.ofSeconds(30)).GET().build(),
					HttpResponse.BodyHandlers.ofInputStream());
			try (InputStream body = response.body()) {
				if (response.statusCode() == 200) {
					// A missing Content-Length counts as 0, which leaves the read cap below as the
					// only limit.
					long declared = response.headers().firstValueAsLong("Content-Length").orElse(0L);
					if (declared > maximumBytes)
						throw new IOException("A store image is too large for this download.");
					// Reading one byte past the limit detects an oversized body without buffering
					// more.
					byte[] image = body.readNBytes(maximumBytes + 1);
					// Permission is checked again after the body is read and before any bytes are
					// returned.
					network.require(NetworkScope.Purpose.MEDIA);
					if (image.length == 0 || image.length > maximumBytes)
						throw new IOException("A store image could not be downloaded completely.");
					// Keeps only the media type, lowercased: "Image/PNG; q=1" becomes "image/png",
					// and an absent header gives an empty string.
					return new Download(image, response.headers().firstValue("Content-Type").orElse("")
							.split(";", 2)[0].trim().toLowerCase(Locale.ROOT));
				}
				if (response.statusCode() < 300 || response.statusCode() >= 400)
					throw new IOException("A store image is unavailable. Retry setup to refresh its download link.");
				String next = response.headers().firstValue("Location").orElse("");
				if (next.isBlank())
					break;
				// Relative Location values are resolved against the current URI.
				location = location.resolve(next);
			}
		}
		throw new IOException("A store image has too many download redirects.");
	}

	/**
	 * Uses the same redirect handling as download with an 18-second timeout, but returns null on
	 * any refusal instead of throwing.
	 */
	@Override
	public BufferedImage read(String url) throws IOException, InterruptedException {
		URI location = URI.create(url);
		for (int redirects = 0; redirects <= 4; redirects++) {
			network.require(NetworkScope.Purpose.MEDIA);
			if (!"https".equals(location.getScheme()) || location.getUserInfo() != null)
				return null;
			HttpRequest request = HttpRequest.newBuilder(location).timeout(Duration.ofSeconds(18)).GET().build();
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			try (InputStream body = response.body()) {
				if (response.statusCode() == 200)
					return ImageDecoder.read(body);
				if (response.statusCode() < 300 || response.statusCode() >= 400)
					return null;
				String next = response.headers().firstValue("Location").orElse("");
				if (next.isBlank())
					return null;
				location = location.resolve(next);
			}
		}
		return null;
	}
}
