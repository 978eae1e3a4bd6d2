/*
 * Checks an uploaded image held in memory and produces its stored forms. inspect rejects empty or
 * oversized input, maps the extension with mime, and confirms that the first matching ImageIO
 * reader agrees with the extension. It then checks the header dimensions against the pixel bound
 * and the reserved size before decoding the whole image. derive scales the decoded image into PNGs
 * at most 450 and 250 pixels on a side. blob pairs each byte array with its SHA-256 hex digest,
 * MIME type and size.
 */
package com.alnomex.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Verifies an uploaded image from bounded bytes and derives its medium and thumbnail PNGs. */
final class LocalImage {
    /**
     * 20 MiB, compared with the raw byte length before any decoding.
     */
    static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Bounds width times height; the product is computed as a long so it cannot overflow int.
     */
    static final long MAX_PIXELS = 32_000_000L;
    /**
     * Byte limit applied to each derived PNG separately.
     */
    static final long DERIVATIVE_RESERVATION = 1_068_192L;
    /**
     * digest is the lowercase SHA-256 hex of bytes.
     */
    record Blob(byte[] bytes, String digest, String mime, int width, int height) {}
    record Verified(Blob raw, Blob medium, Blob thumbnail) {}

    /**
     * Only jpg, jpeg, png and gif map to a MIME type, and all others fail with 415. Matching is
     * exact, so the extension must already be lowercase.
     */
    static String mime(String ext) throws ApiFailure {
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> throw new ApiFailure(415,
                    "WebP decoding is unavailable in this bundled runtime. Choose JPG, PNG or GIF.");
            default -> throw new ApiFailure(415, "Choose a supported image format.");
        };
    }

    static Verified inspect(byte[] bytes, String ext, int expectedWidth, int expectedHeight) throws Exception {
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new ApiFailure(413, "Choose an image up to 20 MB.");
        }
        String mime = mime(ext);
        // The memory cache lets the format probe in getImageReaders and the later read share one
        // stream over the same bytes.
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new ApiFailure(415, "This file is not a supported image.");
            ImageReader reader = readers.next();
            try {
                String detected = reader.getFormatName().toLowerCase(Locale.ROOT);
                // The reader's format name is lowercased before comparing, and jpg is also
                // accepted for a jpeg reader. PNG bytes named .jpg, for example, fail here.
                if (!detected.equals(ext) && !(detected.equals("jpeg") && ext.equals("jpg"))) {
                    throw new ApiFailure(415, "The image format and extension do not match.");
                }
                // Seek-forward-only mode with metadata ignored; only image index 0 is ever read.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Dimensions come from the header, so an oversized image is rejected before its
                // pixels are allocated. Example: 8000 by 4000 is exactly 32,000,000 and passes,
                // while 8000 by 4001 fails.
                if (width < 1 || height < 1 || ((long) width * height) > MAX_PIXELS) {
                    throw new ApiFailure(413, "Choose an image up to 32 megapixels.");
                }
                if (width != expectedWidth || height != expectedHeight) {
                    throw new ApiFailure(400, "The image dimensions do not match the upload reservation.");
                }
                // A one-element array lets the listener lambda set the flag. Any read warning
                // makes the decode count as unreliable, even when an image is returned.
                boolean[] warning = {false};
                reader.addIIOReadWarningListener((origin, message) -> warning[0] = true);
                BufferedImage source = reader.read(0);
                if (source == null || warning[0]) throw new ApiFailure(415, "The image could not be decoded reliably.");
                Blob medium = derive(source, 450);
                Blob thumbnail = derive(source, 250);
                return new Verified(blob(bytes, mime, width, height), medium, thumbnail);
            } finally {
                reader.dispose();
            }
        } catch (ApiFailure error) {
            throw error;
        } catch (IOException | IllegalArgumentException error) {
            throw new ApiFailure(415, "The image is damaged or unsupported.");
        }
    }

    /**
     * Scales to fit maximum on both sides without enlarging, keeping each side at least 1 pixel.
     * Example: 1000 by 500 at 450 gives scale 0.45 and a 450 by 225 PNG. 300 by 200 keeps scale 1.
     * 10000 by 1 at 250 becomes 250 by 1.
     */
    private static Blob derive(BufferedImage source, int maximum) throws Exception {
        double scale = Math.min(1d, Math.min((double) maximum / source.getWidth(),
                (double) maximum / source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // ARGB keeps any transparency of the source in the PNG.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        var output = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", output)) throw new IllegalStateException("PNG derivation is unavailable.");
        byte[] bytes = output.toByteArray();
        // Checked after encoding because PNG size depends on content as well as on dimensions.
        if (bytes.length > DERIVATIVE_RESERVATION) {
            throw new ApiFailure(413, "The image derivatives exceeded their reserved space.");
        }
        return blob(bytes, "image/png", width, height);
    }

    private static Blob blob(byte[] bytes, String mime, int width, int height) throws Exception {
        return new Blob(bytes, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                mime, width, height);
    }

    private LocalImage() {}
}
