/*
 * Loads product images from an AssetSource on a four-thread daemon pool and keeps them in a
 * size-bounded, access-ordered cache. Concurrent requests for the same URL share one future in a
 * pending map. fetch blocks its caller for up to 20 seconds, while load returns at once and hands
 * the result to a Thumbnail on the Swing event thread. Each successful download fills the cache,
 * so later calls skip scheduling work.
 */
package com.alnomex.desktop.features.media.ui;

import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Loads product images on background workers, caches them and hands them to thumbnails on the event thread. */
public final class ProductImages implements AutoCloseable {
    /**
     * Daemon threads keep unfinished downloads from holding the JVM open at exit.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "product-image"); t.setDaemon(true); return t; });
    private final AssetSource source;

    public ProductImages(AssetSource source) {
        this.source = java.util.Objects.requireNonNull(source);
    }
    // Access-ordered LRU cache holding at most 160 images.
    private final Map<String, BufferedImage> cache = Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) { return size() > 160; }
    });
    private final Map<String, CompletableFuture<BufferedImage>> pending = new ConcurrentHashMap<>();

    public BufferedImage cached(String url) { return url == null ? null : cache.get(url); }

    public BufferedImage fetch(String url) {
        if (url == null || url.isBlank()) return null;
        BufferedImage cached = cache.get(url);
        if (cached != null) return cached;
        // computeIfAbsent makes concurrent callers for one URL wait on the same download instead
        // of starting another.
        CompletableFuture<BufferedImage> task = pending.computeIfAbsent(url, key -> CompletableFuture.supplyAsync(() -> download(key), workers));
        // A timeout or failure returns null, but the download keeps running and can still fill the
        // cache.
        try { return task.get(20, TimeUnit.SECONDS); }
        catch (Exception ex) { if (ex instanceof InterruptedException) Thread.currentThread().interrupt(); return null; }
        finally { pending.remove(url, task); }
    }

    public void load(String url, Thumbnail target) {
        // A blank URL clears the thumbnail so it does not keep showing a previous image.
        if (url == null || url.isBlank()) { target.url = ""; target.image = null; target.repaint(); return; }
        target.url = url;
        BufferedImage cached = cache.get(url);
        if (cached != null) { target.image = cached; target.repaint(); return; }
        pending.computeIfAbsent(url, key -> CompletableFuture.supplyAsync(() -> download(key), workers))
                .whenComplete((image, error) -> SwingUtilities.invokeLater(() -> {
                    // Dropping the finished future lets a failed URL be retried on a later call.
                    pending.remove(url);
                    // The URL check discards results for a thumbnail that has since been given
                    // another URL.
                    if (url.equals(target.url) && image != null) { target.image = image; target.repaint(); }
                }));
    }

    /**
     * Every failure yields null, and null is never cached.
     */
    private BufferedImage download(String reference) {
        try {
            BufferedImage image = source.read(reference);
            if (image != null) cache.put(reference, image);
            return image;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ignored) { return null; }
    }

    public void clear() { cache.clear(); }
    /**
     * shutdownNow interrupts downloads in progress, and download answers by restoring the
     * interrupt flag.
     */
    @Override public void close() { workers.shutdownNow(); cache.clear(); }

    public static final class Thumbnail extends JComponent {
        private BufferedImage image; private String url; private final String title;
        public String url() { return url; }
        public Thumbnail(String title) { this.title = title; setPreferredSize(new Dimension(220, 168)); setToolTipText(title); }
        @Override protected void paintComponent(Graphics graphics) {
            // Painting on a copy keeps the clip, colour and font from leaking to other painting;
            // the copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            int w = getWidth(), h = getHeight();
            g.clip(new RoundRectangle2D.Double(0, 0, w, h, 14, 14));
            g.setColor(Theme.color(ColorToken.MEDIA_THUMBNAIL)); g.fillRect(0, 0, w, h);
            if (image != null) {
                // Fits the image inside a 10-pixel margin; for example, a 400x200 image in a
                // 220x168 thumbnail gets scale min(0.5, 0.74) = 0.5 and is drawn 200x100 at (10,
                // 34).
                double scale = Math.min((w - 20d) / image.getWidth(), (h - 20d) / image.getHeight());
                int iw = (int) (image.getWidth() * scale), ih = (int) (image.getHeight() * scale);
                g.drawImage(image, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
            } else {
                // Below 110x90 a smaller glyph is centred and the caption is omitted.
                boolean compact = w < 110 || h < 90;
                int size = compact ? 30 : 44;
                new Theme.Glyph("bag", size, ColorToken.MEDIA_THUMBNAIL_ICON).paintIcon(this, g, (w - size) / 2, compact ? (h - size) / 2 : h / 2 - 30);
                if (!compact) {
                    g.setFont(Theme.font(10, true)); g.setColor(Theme.color(ColorToken.MEDIA_THUMBNAIL_TEXT));
                    String caption = "productshelf.example"; g.drawString(caption, (w - g.getFontMetrics().stringWidth(caption)) / 2, h / 2 + 35);
                }
            }
            g.dispose();
        }
    }
}
