/*
 * Keeps a process-wide, size-bounded map from a store's environment, id and token to prepared logo
 * artwork, and renders QR code images. prepare asks the marketplace media endpoint for the logo
 * URL and loads it through the API's session receipt cache. It stores the result only if that
 * cache's generation has not changed meanwhile. If the URL request fails, it tries the store's own
 * logo instead. logoUrl and logo read the map and fall back to the store's logo URL or null.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.alnomex.desktop.operatingmode.NetworkScope;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Store logos and QR codes used when rendering receipts. */
final class ReceiptAssets {
  /**
   * The map is insertion-ordered and drops its oldest entry when a 51st is added, so it holds at
   * most 50 stores. synchronizedMap puts every single call under one lock.
   */
  private static final Map<String, ReceiptSessionCache.Artwork> READY = Collections.synchronizedMap(
    new LinkedHashMap<>(16, .75f, false) {
      @Override protected boolean removeEldestEntry(
          Map.Entry<String, ReceiptSessionCache.Artwork> eldest) {
        return size() > 50;
      }
    });
  private ReceiptAssets() {}

  private static String key(final CloudStore store) {
    // The token is part of the key, so the same store with a new token misses its earlier artwork.
    return store.environment() + ':' + store.id() + ':' + store.token();
  }

  /** Returns the prepared logo URL when available, otherwise the store's own logo URL. */
  static String logoUrl(final CloudStore store) {
    final ReceiptSessionCache.Artwork ready = READY.get(key(store));
    return ready == null ? store.logo() : ready.url();
  }

  /** Fetches and caches the store logo; failures are ignored. */
  static void prepare(final AlnoMexApi api, final CloudStore store) {
    // The generation is captured before any network work. A receipt cache clear in between makes
    // the result be dropped rather than stored.
    final long generation = api.receiptCache().generation();
    try {
      final String path = "/marketplace/v1/public/"
          + ProductService.q(store.id())
          + "/media/fetch/"
          + ProductService.q(store.id())
          + "?entity=logo&size=medium&all=true";
      api.network().requireApi(NetworkScope.Purpose.MEDIA, URI.create(api.environment() + path));
      final ReceiptSessionCache.Artwork ready = api.receiptCache().artwork(store.id(), () -> {
        try {
          final JsonNode content = api.request("GET", path, store.token(), null, null)
              .path("data").path("content");
          if (!content.isArray() && !content.isNull()) {
            throw new IOException("The store logo response could not be read.");
          }
          // Null or empty content yields an empty URL, which the cache keeps without loading an
          // image. Otherwise the first entry's url is used, or its get_url when url is absent.
          return content.isNull() || content.isEmpty()
              ? ""
              : Json.text(content.get(0), "url", Json.text(content.get(0), "get_url"));
        } catch (final IOException failure) {
          // Fall back to the store's existing logo URL.
          prepareFallback(api, store, generation); throw failure;
        }
      }, url -> () -> api.imageSource().read(url));
      api.network().requireApi(NetworkScope.Purpose.MEDIA, URI.create(api.environment() + path));
      if (generation == api.receiptCache().generation()) READY.put(key(store), ready); }
    catch (final Exception ex) { if (ex instanceof InterruptedException) Thread.currentThread().interrupt(); }
  }

  private static void prepareFallback(
      final AlnoMexApi api, final CloudStore store, final long generation) {
    if (store.logo().isBlank()) return;
    try {
      // The key is built from the store id and the logo URL, so it never shares an entry with the
      // primary artwork.
      final ReceiptSessionCache.Artwork fallback = api.receiptCache().artwork(
          store.id() + "\nfallback:" + store.logo(), store::logo,
          url -> () -> api.imageSource().read(url));
      api.network().require(NetworkScope.Purpose.MEDIA);
      if (generation == api.receiptCache().generation()) READY.put(key(store), fallback); }
    catch (final Exception ex) {
      if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
    }
  }

  /** Forgets all prepared logos. */
  static void clear() { READY.clear(); }

  static BufferedImage logo(final CloudStore store) {
    final ReceiptSessionCache.Artwork ready = READY.get(key(store));
    return ready == null ? null : ready.image();
  }

  static BufferedImage qr(final String url, final int pixels) {
    // A null, blank or over-2048-character URL gives no QR code, and any encoding failure also
    // returns null.
    if (url == null || url.isBlank() || url.length() > 2048) return null;
    try {
      final BitMatrix matrix = new QRCodeWriter().encode(url,
          BarcodeFormat.QR_CODE, pixels, pixels,
          Map.of(EncodeHintType.MARGIN, 3, EncodeHintType.CHARACTER_SET, "UTF-8"));
      final BufferedImage image = new BufferedImage(
          matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < image.getHeight(); y++)
        for (int x = 0; x < image.getWidth(); x++)
          image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
      return image;
    } catch (final Exception ex) { return null; }
  }
}
