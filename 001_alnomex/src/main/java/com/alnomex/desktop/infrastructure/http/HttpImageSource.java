/*
 * Downloads store images over HTTPS and follows redirects by hand, so every hop is checked against
 * the NetworkScope before its request is sent. download returns the raw bytes with a normalized
 * content type and throws on any problem. read decodes straight to a BufferedImage and returns
 * null for unusable links or responses. Both allow at most five requests (the first plus four
 * redirects) and resolve relative Location headers against the current URI.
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
    /**
     * Holds between 1 and the caller's limit of body bytes, plus the lowercased media type without
     * parameters, which is empty when the header is absent.
     */
    public record Download(byte[] bytes, String contentType) {}

    private final NetworkScope network;
    private final HttpClient client;
    public HttpImageSource(NetworkScope network) { this(network, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build()); }
    /**
     * Redirects, authenticators and cookie handlers are refused because this class follows
     * redirects itself; an automatic redirect would skip the per-hop scheme and scope checks.
     */
    public HttpImageSource(NetworkScope network, HttpClient client) { this.network = Objects.requireNonNull(network); this.client = Objects.requireNonNull(client); if (client.followRedirects() != HttpClient.Redirect.NEVER || client.authenticator().isPresent() || client.cookieHandler().isPresent()) throw new IllegalArgumentException("Store media requires a credential-free client without automatic redirects."); }

    public Download download(String reference, int maximumBytes) throws IOException, InterruptedException {
        // The ceiling is 20 MiB, which also keeps maximumBytes + 1 below Integer.MAX_VALUE.
        if (maximumBytes < 1 || maximumBytes > 20_971_520) throw new IllegalArgumentException("Invalid image download limit.");
        URI source = URI.create(reference); URI current = source;
        for (int hop = 0; hop <= 4; hop++) {
            network.require(NetworkScope.Purpose.MEDIA); if (!"https".equals(current.getScheme()) || current.getUserInfo() != null) throw new IOException("A store image needs a secure download link."); network.requireMedia(current);
            HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(current).timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() == 200) {
                    // A missing Content-Length counts as 0, so only a body declared too large is
                    // rejected before reading.
                    if (response.headers().firstValueAsLong("Content-Length").orElse(0L) > maximumBytes) throw new IOException("A store image is too large for this download.");
                    // Reading one byte past the limit finds an oversize body without reading all
                    // of it: a limit of 100 reads at most 101 bytes and rejects 101. The scope is
                    // checked again because it may have closed during the transfer.
                    byte[] bytes = body.readNBytes(maximumBytes + 1); network.require(NetworkScope.Purpose.MEDIA); if (bytes.length == 0 || bytes.length > maximumBytes) throw new IOException("A store image could not be downloaded completely.");
                    // For example, "Image/PNG; charset=binary" becomes "image/png".
                    return new Download(bytes, response.headers().firstValue("Content-Type").orElse("").split(";", 2)[0].trim().toLowerCase(Locale.ROOT));
                }
                // Any status other than 200 or a 3xx ends the download, including other 2xx codes.
                if (response.statusCode() < 300 || response.statusCode() >= 400) throw new IOException("A store image is unavailable. Retry setup to refresh its download link.");
                // A redirect without a Location leaves the loop and is reported with the same
                // error as running out of hops.
                String location = response.headers().firstValue("Location").orElse(""); if (location.isBlank()) break; current = current.resolve(location);
            }
        }
        throw new IOException("A store image has too many download redirects.");
    }

    @Override public BufferedImage read(String reference) throws IOException, InterruptedException {
        URI current = URI.create(reference);
        for (int hop = 0; hop <= 4; hop++) {
            network.require(NetworkScope.Purpose.MEDIA);
            // Unlike download, an insecure link gives null here, while failures raised by the
            // scope checks still propagate.
            if (!"https".equals(current.getScheme()) || current.getUserInfo() != null) return null;
            network.requireMedia(current);
            HttpRequest request = HttpRequest.newBuilder(current).timeout(Duration.ofSeconds(18)).GET().build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                // The stream goes to ImageDecoder and is closed by try-with-resources once
                // decoding returns.
                if (response.statusCode() == 200) return ImageDecoder.read(body);
                if (response.statusCode() < 300 || response.statusCode() >= 400) return null;
                String location = response.headers().firstValue("Location").orElse("");
                if (location.isBlank()) return null;
                current = current.resolve(location);
            }
        }
        return null;
    }
}
