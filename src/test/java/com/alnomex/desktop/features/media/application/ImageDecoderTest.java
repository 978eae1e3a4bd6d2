/*
 * Checks that ImageDecoder decodes a real PNG, returns null for bytes that are not a picture, and
 * throws when the stream is longer than the byte limit it is given.
 */
package com.alnomex.desktop.features.media.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageDecoderTest {
    @Test
    void decodesPicturesWithinTheLimitOnly() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 3×2 RGB picture encoded as PNG gives real image bytes without a fixture file.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = png.toByteArray();

        assertEquals(3, ImageDecoder.read(new ByteArrayInputStream(bytes)).getWidth());
        assertNull(ImageDecoder.read(new ByteArrayInputStream("not an image".getBytes()), 100));
        // A limit one byte below the encoded size throws IOException rather than returning null,
        // so an oversized input is told apart from an unreadable one.
        assertThrows(IOException.class, () -> ImageDecoder.read(new ByteArrayInputStream(bytes), bytes.length - 1));
    }
}
