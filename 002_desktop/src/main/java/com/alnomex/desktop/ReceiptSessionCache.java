/*
 * Keeps per-store caches of receipt settings and artwork, each store entry locked on its own.
 * Loads for one store therefore run one at a time while different stores load in parallel. Both
 * kinds load lazily through caller-supplied loaders, and settings are deep-copied in and out so
 * callers never share the cached tree. saved and artworkSaved write only when the caller's
 * generation is current, and artworkChanged drops one store's artwork to force a reload.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Session cache of receipt settings and artwork. clear() starts a new generation,
 * so saves made against an older generation are ignored.
 */
final class ReceiptSessionCache {
  @FunctionalInterface
  interface Loader<T> { T load() throws IOException, InterruptedException; }

  private static final class Settings { JsonNode envelope; }

  record Artwork(String url, BufferedImage image) {
  }

  private static final class Art { String url; BufferedImage image; }

  private final ConcurrentHashMap<String, Settings> settings = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, Art> artwork = new ConcurrentHashMap<>();
  private final AtomicLong generation = new AtomicLong();

  long generation() { return generation.get(); }

  /** Loads under the store's entry lock when missing or refreshing, and returns a copy. */
  JsonNode settings(final String storeId, final boolean refresh, final Loader<JsonNode> loader)
      throws IOException, InterruptedException {
    final Settings entry = settings.computeIfAbsent(storeId, ignored -> new Settings());
    synchronized (entry) {
      // A failing loader leaves the previous envelope in place and lets the exception through.
      if (refresh || entry.envelope == null) entry.envelope = loader.load().deepCopy();
      return entry.envelope.deepCopy();
    }
  }

  void saved(final String storeId, final JsonNode envelope, final long expectedGeneration) {
    if (expectedGeneration != generation()) return;
    final Settings entry = settings.computeIfAbsent(storeId, ignored -> new Settings());
    // Holding this object's lock, which clear also takes, keeps a clear from slipping between the
    // generation check and the write.
    synchronized (entry) { synchronized (this) {
      if (expectedGeneration == generation()) entry.envelope = envelope.deepCopy(); } }
  }

  Artwork artwork(final String storeId, final Loader<String> url,
                  final Function<String, Loader<BufferedImage>> image)
      throws IOException, InterruptedException {
    final Art entry = artwork.computeIfAbsent(storeId, ignored -> new Art());
    synchronized (entry) {
      // The URL loads once per entry, and an empty URL is cached and skips the image. If the image
      // load fails, the URL stays set, so the next call retries only the image.
      if (entry.url == null) entry.url = url.load();
      if (!entry.url.isBlank() && entry.image == null) entry.image = image.apply(entry.url).load();
      return new Artwork(entry.url, entry.image);
    }
  }

  void artworkChanged(final String storeId) { artwork.remove(storeId); }

  synchronized void artworkSaved(final String storeId, final String url, final long expected) {
    if (expected != generation()) return;
    // Only the URL is stored here, so the next artwork call loads the image for it.
    final Art entry = new Art();
    entry.url = url;
    artwork.put(storeId, entry);
  }

  synchronized void clear() { generation.incrementAndGet(); settings.clear(); artwork.clear(); }
}
