/*
 * Turns a picked file or a camera frame into a retained workspace copy with a thumbnail, and
 * optionally a smaller re-encoded version for upload. capture and inspect lazily create one
 * temporary workspace, and inspect gives each image its own subfolder. prepare writes into a
 * prepared folder beside that copy, replacing it on every call. A Snapshot carries the photo
 * orientation and any reason to keep the original, and prepare checks these before resizing.
 * remove deletes one image's subfolder; close makes later capture, inspect and prepare calls fail
 * and deletes the whole workspace.
 */
package com.alnomex.desktop.features.media.application;

import com.twelvemonkeys.imageio.metadata.Entry;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegment;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegmentUtil;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFReader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** Prepares one retained copy of a selected or captured image for upload. */
public final class ImagePreparation implements AutoCloseable {

  /**
   * ORIGINAL's zero edge never reaches the scaling code, because prepare returns before resizing
   * for it.
   */
  public enum Quality {
    ORIGINAL("Original", 0, 1f),
    BALANCED("Balanced", 2400, 0.86f),
    SMALLER("Smaller files", 1600, 0.76f);

    public final String title;
    final int longestEdge;
    final float jpegQuality;

    Quality(String title, int longestEdge, float jpegQuality) {
      this.title = title;
      this.longestEdge = longestEdge;
      this.jpegQuality = jpegQuality;
    }

    @Override
    public String toString() {
      return title;
    }
  }

  /**
   * orientation is the value from 1 to 8 already applied to the thumbnail. A non-blank keepReason
   * becomes the explanation whenever a quality other than ORIGINAL is chosen.
   */
  public record Snapshot(
      ImageUpload original, BufferedImage thumbnail, int orientation, String keepReason) {}

  public record Prepared(ImageUpload image, long originalSize, String explanation) {
    /**
     * Bytes saved by preparation; this is zero when the original was kept.
     */
    public long saving() {
      return originalSize - image.size();
    }
  }

  /**
   * Validates the file, decodes it subsampled toward a 700-pixel long edge and turns it upright.
   * Only JPEG files are read for orientation, and unreadable orientation data leaves the image as
   * stored.
   */
  public static BufferedImage preview(Path source) throws Exception {
    ImageUpload image = ImageUpload.inspect(source);
    int orientation = 1;
    if (image.ext().equals("jpg") || image.ext().equals("jpeg")) {
      try {
        orientation = orientation(source);
      } catch (Exception ignored) {
        // A damaged orientation leaves the preview unrotated.
      }
    }
    return orient(decode(source, 700), orientation);
  }

  /**
   * Created on the first capture or inspect and deleted by close.
   */
  private Path workspace;
  private boolean closed;

  /** Stores one live camera frame as a retained photo. */
  public Snapshot capture(BufferedImage frame, String filename) throws Exception {
    if (closed) {
      throw new IOException("This upload page has closed.");
    }
    // Width times height is computed as a long so that large frames cannot overflow an int before
    // the 32,000,000-pixel check.
    long pixels = frame == null ? 0 : (long) frame.getWidth() * frame.getHeight();
    if (frame == null || frame.getWidth() < 1 || frame.getHeight() < 1 || pixels > 32_000_000) {
      throw new IOException("The camera image is too large or could not be read.");
    }
    if (!filename.matches("Photo-[A-Za-z0-9-]+\\.jpg")) {
      throw new IOException("Invalid photo name.");
    }
    if (workspace == null) {
      workspace = java.nio.file.Files.createTempDirectory("alnomex-upload-");
    }
    Path source = workspace.resolve(filename);
    // Drawing onto an RGB image drops any alpha channel before JPEG encoding.
    BufferedImage opaque =
        new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = opaque.createGraphics();
    try {
      graphics.drawImage(frame, 0, 0, null);
    } finally {
      graphics.dispose();
    }
    // The frame is written once into the workspace, and inspect then copies it into its own
    // subfolder. The temporary file is deleted whether or not inspect succeeds.
    try {
      write(opaque, source, false, 0.95f);
      return inspect(source);
    } finally {
      java.nio.file.Files.deleteIfExists(source);
    }
  }

  /** Copies the image into this upload page's workspace and retains it until {@link #close()}. */
  public Snapshot inspect(Path source) throws Exception {
    if (closed) {
      throw new IOException("This upload page has closed.");
    }
    if (!java.nio.file.Files.isRegularFile(source)) {
      throw new IOException("Choose a readable image file.");
    }
    // Type, size and dimensions are validated before anything is copied.
    ImageUpload.inspect(source);
    if (workspace == null) {
      workspace = java.nio.file.Files.createTempDirectory("alnomex-upload-");
    }
    // A fresh subfolder per call lets two images with the same file name coexist, and lets remove
    // delete one image without touching others.
    Path folder = java.nio.file.Files.createTempDirectory(workspace, "image-");
    Path copy = folder.resolve(source.getFileName().toString());
    try {
      byte[] bytes;
      try (InputStream input = java.nio.file.Files.newInputStream(source)) {
        // Reading at most one byte past 20 MB is enough to detect an oversized file without
        // loading all of it.
        bytes = input.readNBytes(20 * 1024 * 1024 + 1);
      }
      if (bytes.length == 0 || bytes.length > 20 * 1024 * 1024) {
        throw new IOException("Choose an image up to 20 MB.");
      }
      java.nio.file.Files.write(copy, bytes);
      ImageUpload original = ImageUpload.inspect(copy);
      String reason = "";
      int turn = 1;
      // The else branch covers jpg and jpeg, the only other extensions ImageUpload.inspect
      // accepts, so only JPEG files get an orientation.
      if (original.ext().equals("gif") || original.ext().equals("webp")) {
        reason = "Format preserved \u00b7 original kept";
      } else if (original.ext().equals("png")) {
        reason = pngKeepReason(copy);
      } else {
        try {
          turn = orientation(copy);
        } catch (Exception metadataUnavailable) {
          reason = "Photo metadata could not be verified \u00b7 original kept";
        }
      }
      BufferedImage thumbnail;
      try {
        thumbnail = orient(decode(copy, 320), turn);
      } catch (IOException | RuntimeException decodeFailed) {
        throw new IOException(
            "This image is incomplete or cannot be read. Choose a different copy.",
            decodeFailed);
      }
      if (thumbnail == null) {
        throw new IOException(
            "This image is incomplete or cannot be read. Choose a different copy.");
      }
      return new Snapshot(original, thumbnail, turn, reason);
    } catch (Exception inspectFailed) {
      deleteTree(folder);
      throw inspectFailed;
    }
  }

  public Prepared prepare(Snapshot snapshot, Quality quality) throws Exception {
    if (closed) {
      throw new IOException("This upload page has closed.");
    }
    ImageUpload original = snapshot.original();
    // Deleting the previous prepared folder first means each call replaces the output of the last
    // chosen quality.
    Path generated = original.file().getParent().resolve("prepared");
    deleteTree(generated);
    // The checks run in order: ORIGINAL, then a keep reason from inspect, then files under 256 KB.
    // Each of these returns the copy unchanged.
    if (quality == Quality.ORIGINAL) {
      return keep(original, "Original quality \u00b7 unchanged");
    }
    if (!snapshot.keepReason().isBlank()) {
      return keep(original, snapshot.keepReason());
    }
    if (original.size() < 256 * 1024) {
      return keep(original, "Already small \u00b7 original kept");
    }

    try {
      // Decoding toward twice the target edge keeps detail for bicubic downscaling. For example, a
      // 12000x9000 JPEG at BALANCED decodes with subsampling 12000/4800 = 2 to 6000x4500. A scale
      // of 2400/6000 = 0.4 then gives 2400x1800.
      BufferedImage decoded = decode(original.file(), quality.longestEdge * 2);
      BufferedImage upright = orient(decoded, snapshot.orientation());
      // The scale is capped at 1.0, so a smaller image is never enlarged, and rounding is clamped
      // to at least one pixel.
      double scale = Math.min(1.0, quality.longestEdge / (double) Math.max(upright.getWidth(), upright.getHeight()));
      int width = Math.max(1, (int) Math.round(upright.getWidth() * scale));
      int height = Math.max(1, (int) Math.round(upright.getHeight() * scale));
      // PNG keeps an alpha-capable target and PNG encoding; the only other format that reaches
      // this point is JPEG.
      boolean png = original.ext().equals("png");
      BufferedImage resized =
          new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = resized.createGraphics();
      try {
        graphics.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(upright, 0, 0, width, height, null);
      } finally {
        graphics.dispose();
      }
      java.nio.file.Files.createDirectory(generated);
      Path prepared = generated.resolve(original.file().getFileName());
      write(resized, prepared, png, quality.jpegQuality);
      long size = java.nio.file.Files.size(prepared);
      long saving = original.size() - size;
      // The result must save at least 32 KB and at least a tenth of the original. A 1,000,000-byte
      // file shrunk to 950,000 saves 50,000, which is under 100,000, so the original is kept.
      // Shrunk to 400,000, it reports 60% smaller.
      if (saving < 32 * 1024 || saving < original.size() / 10) {
        deleteTree(generated);
        return keep(original, "Little to save \u00b7 original kept");
      }
      return new Prepared(
          ImageUpload.inspect(prepared),
          original.size(),
          quality.title + " \u00b7 " + Math.round(100.0 * saving / original.size()) + "% smaller");
    } catch (IOException | RuntimeException preparationFailed) {
      deleteTree(generated);
      return keep(original, "Could not reduce this image safely \u00b7 original kept");
    }
  }

  private static Prepared keep(ImageUpload original, String explanation) {
    return new Prepared(original, original.size(), explanation);
  }

  /**
   * Reads only the first image, with an integer subsampling of the long edge divided by
   * maximumLongEdge. The result can therefore reach just under twice the limit: a 1399-pixel edge
   * with a limit of 700 gives factor 1 and full size.
   */
  private static BufferedImage decode(Path file, int maximumLongEdge) throws IOException {
    try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
      if (!readers.hasNext()) {
        throw new IOException("No image preview is available.");
      }
      ImageReader reader = readers.next();
      try {
        reader.setInput(input);
        ImageReadParam parameters = reader.getDefaultReadParam();
        int subsampling =
            Math.max(1, Math.max(reader.getWidth(0), reader.getHeight(0)) / maximumLongEdge);
        parameters.setSourceSubsampling(subsampling, subsampling, 0, 0);
        return reader.read(0, parameters);
      } finally {
        reader.dispose();
      }
    }
  }

  private static void write(BufferedImage image, Path output, boolean png, float quality)
      throws IOException {
    Iterator<ImageWriter> writers =
        ImageIO.getImageWritersByFormatName(png ? "png" : "jpeg");
    if (!writers.hasNext()) {
      throw new IOException("This image encoder is unavailable.");
    }
    ImageWriter writer = writers.next();
    try (ImageOutputStream stream = ImageIO.createImageOutputStream(output.toFile())) {
      writer.setOutput(stream);
      ImageWriteParam parameters = writer.getDefaultWriteParam();
      parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      parameters.setCompressionQuality(png ? 0 : quality);
      writer.write(null, new IIOImage(image, null, null), parameters);
    } finally {
      writer.dispose();
    }
  }

  /**
   * Looks through the file's Exif segments for the orientation entry and skips segments without
   * it. With no entry the result is 1, and a value outside 1 to 8 throws, which callers treat as
   * unreadable metadata.
   */
  private static int orientation(Path file) throws IOException {
    try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
      for (JPEGSegment segment : JPEGSegmentUtil.readSegments(input, 0xffe1, "Exif")) {
        try (InputStream exif = segment.segmentData()) {
          // Skips the six header bytes in front of the TIFF structure that TIFFReader parses.
          exif.skipNBytes(6);
          try (ImageInputStream tiff = ImageIO.createImageInputStream(exif)) {
            Entry value = new TIFFReader().read(tiff).getEntryById(0x0112);
            if (value == null) {
              continue;
            }
            int orientation = ((Number) value.getValue()).intValue();
            if (orientation < 1 || orientation > 8) {
              throw new IOException("Invalid photo orientation.");
            }
            return orientation;
          }
        }
      }
      return 1;
    }
  }


  /**
   * Walks PNG chunks after the 8-byte signature; each chunk is a 4-byte length, a 4-byte type, the
   * data and a 4-byte CRC. It returns the first reason found to keep the file unchanged, or an
   * empty string when the scan ends or the data runs out. A chunk whose end would pass the file
   * size throws, which makes inspect reject the image.
   */
  private static String pngKeepReason(Path file) throws IOException {
    try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
      input.seek(8);
      while (input.getStreamPosition() + 12 <= java.nio.file.Files.size(file)) {
        long length = Integer.toUnsignedLong(input.readInt());
        int type = input.readInt();
        long next = input.getStreamPosition() + length + 4;
        if (next > java.nio.file.Files.size(file)) {
          throw new IOException("Incomplete PNG image.");
        }
        if (type == 0x6163_544c) {
          return "Animated image \u00b7 original kept";
        }
        if (type == 0x6558_4966 || type == 0x6943_4350) {
          return "Image metadata preserved \u00b7 original kept";
        }
        if (type == 0x4948_4452) {
          input.skipBytes(8);
          if (input.readUnsignedByte() > 8) {
            return "High colour depth \u00b7 original kept";
          }
        }
        if (type == 0x4945_4e44) {
          return "";
        }
        // Seeking to next also skips whatever part of a chunk was only partly read above.
        input.seek(next);
      }
      return "";
    }
  }

  /** Applies the EXIF orientation operation in upright display coordinates. */
  static BufferedImage orient(BufferedImage source, int orientation) {
    // Orientation 1 needs no change, and null passes through so that callers can detect a failed
    // decode.
    if (source == null || orientation == 1) {
      return source;
    }
    int w = source.getWidth();
    int h = source.getHeight();
    // For orientation 6 on a 400x300 image, x' = 300 - y and y' = x. The top-left corner lands at
    // (300,0), a quarter turn clockwise into a 300x400 result.
    AffineTransform transform =
        switch (orientation) {
          case 2 -> new AffineTransform(-1, 0, 0, 1, w, 0);
          case 3 -> new AffineTransform(-1, 0, 0, -1, w, h);
          case 4 -> new AffineTransform(1, 0, 0, -1, 0, h);
          case 5 -> new AffineTransform(0, 1, 1, 0, 0, 0);
          case 6 -> new AffineTransform(0, 1, -1, 0, h, 0);
          case 7 -> new AffineTransform(0, -1, -1, 0, h, w);
          case 8 -> new AffineTransform(0, -1, 1, 0, 0, w);
          default -> throw new IllegalArgumentException("Unknown photo orientation.");
        };
    // Orientations 5 to 8 swap width and height, and alpha is kept only if the source has it.
    BufferedImage oriented =
        new BufferedImage(
            orientation >= 5 ? h : w,
            orientation >= 5 ? w : h,
            source.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB
                : BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = oriented.createGraphics();
    try {
      graphics.drawImage(source, transform, null);
    } finally {
      graphics.dispose();
    }
    return oriented;
  }

  /**
   * Deletes the image's subfolder, including any prepared output inside it.
   */
  public void remove(Snapshot snapshot) throws IOException {
    deleteTree(snapshot.original().file().getParent());
  }

  @Override
  public void close() throws IOException {
    // Setting closed first makes later capture, inspect and prepare calls fail even if the
    // deletion throws.
    closed = true;
    deleteTree(workspace);
  }

  private static void deleteTree(Path directory) throws IOException {
    if (directory == null || !java.nio.file.Files.exists(directory)) {
      return;
    }
    try (var stream = java.nio.file.Files.walk(directory)) {
      // Reverse path order visits children before their parent directory, so each directory is
      // empty when it is deleted.
      for (Path path : stream.sorted(java.util.Comparator.reverseOrder()).toList()) {
        java.nio.file.Files.deleteIfExists(path);
      }
    }
  }
}
