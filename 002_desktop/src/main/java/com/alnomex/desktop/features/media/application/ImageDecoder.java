package com.alnomex.desktop.features.media.application;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Decodes a picture from a bounded stream; null when the bytes are no image this app reads. */
public final class ImageDecoder {
    /** The largest picture read when the caller names no limit: 20 MB. */
    private static final int DEFAULT_MAXIMUM_BYTES = 20 * 1024 * 1024;

    private ImageDecoder() {}

    public static BufferedImage read(InputStream input) throws IOException {
        return read(input, DEFAULT_MAXIMUM_BYTES);
    }

    public static BufferedImage read(InputStream input, int maximumBytes) throws IOException {
        byte[] bytes = input.readNBytes(maximumBytes + 1);
        if (bytes.length > maximumBytes) throw new IOException("This image is larger than the allowed size.");
        if (bytes.length == 0) return null;
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }
}
