/*
 * Validates a local image and records its path, lowercase extension, MIME type, pixel dimensions
 * and byte count. The file must be 1 byte to 20 MB, named .jpg, .jpeg, .png, .webp or .gif, and
 * readable by an ImageIO reader whose format matches that extension. It must also be at most 32
 * megapixels. Each failed check throws IllegalArgumentException with a message for the user.
 */
package com.alnomex.desktop.features.media.application;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Content-inspected and size-limited metadata for a local image. */
public record ImageUpload(Path file, String ext, String contentType, int width, int height, long size) {

  public static ImageUpload inspect(Path file) throws Exception {
    long size = java.nio.file.Files.size(file);
    if (size <= 0 || size > 20 * 1024 * 1024) {
      throw new IllegalArgumentException("Choose an image between 1 byte and 20 MB.");
    }
    String name = file.getFileName().toString();
    // Without a dot, lastIndexOf gives -1 and the whole name becomes the extension, which the
    // switch rejects unless that name is itself one of the accepted extensions.
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    String contentType =
        switch (extension) {
          case "jpg", "jpeg" -> "image/jpeg";
          case "png" -> "image/png";
          case "webp" -> "image/webp";
          case "gif" -> "image/gif";
          default -> throw new IllegalArgumentException("Choose JPG, PNG, WebP or GIF images.");
        };

    try (ImageInputStream stream = ImageIO.createImageInputStream(file.toFile())) {
      if (stream == null) {
        throw new IllegalArgumentException("This file could not be read as an image.");
      }
      Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
      if (!readers.hasNext()) {
        throw new IllegalArgumentException("This file could not be read as an image.");
      }
      ImageReader reader = readers.next();
      try {
        String format = reader.getFormatName().toLowerCase(Locale.ROOT);
        // A .jpg file read as jpeg is accepted; any other mismatch, such as a PNG named .jpg, is
        // rejected.
        if (!format.equals(extension) && !(format.equals("jpeg") && extension.equals("jpg"))) {
          throw new IllegalArgumentException("The image format does not match its file extension.");
        }
        reader.setInput(stream);
        int width = reader.getWidth(0);
        int height = reader.getHeight(0);
        // The product is taken as a long so that large dimensions cannot overflow before the
        // 32,000,000-pixel check.
        if (width < 1 || height < 1 || (long) width * height > 32_000_000L) {
          throw new IllegalArgumentException("Choose an image up to 32 megapixels.");
        }
        return new ImageUpload(file, extension, contentType, width, height, size);
      } finally {
        reader.dispose();
      }
    }
  }
}
