/*
 * Converts receipt branding into versioned JSON and back. The JSON holds the default name and
 * website, a fixed set of default fields, and an optional logo. snapshot caps the logo at 512 px
 * on its longer side and stores it as Base64 PNG. previewSnapshot reruns snapshot with smaller
 * edges until the logo text fits a caller's budget. restore checks the version, field names, text
 * lengths and logo size. checked applies the same control-character and length rules in both
 * directions.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/** Converts receipt branding to and from a JSON snapshot for remote printing. */
final class RemoteReceiptBranding {
  /**
   * restore rejects any other value, and a missing version reads as 0 through asInt.
   */
  private static final int VERSION = 1;
  private static final int MAX_IMAGE_DIMENSION = 512;
  /**
   * The limit counts Base64 characters, not decoded bytes.
   */
  private static final int MAX_ENCODED_IMAGE = 1_500_000;
  private static final List<String> DEFAULT_FIELDS = List.of(
    "name", "tagline", "registration_number", "address",
    "contact_phone_1", "contact_email", "website");

  private RemoteReceiptBranding() {}

  static ObjectNode snapshot(ReceiptBranding branding) throws IOException {
    ObjectNode value = Json.MAPPER.createObjectNode().put("version", VERSION);
    ObjectNode defaults = value.putObject("defaults")
      .put("name", checked(branding.defaults().name(), 250))
      .put("website", checked(branding.defaults().website(), 2048));
    defaults.set("fields", fields(branding.defaults().fields()));
    if (branding.logo() != null) {
      BufferedImage logo = bounded(branding.logo());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // ImageIO.write returns false when no PNG writer accepts the image, which is reported as an
      // IOException.
      if (!ImageIO.write(logo, "png", bytes)) {
        throw new IOException("The prepared receipt logo could not be saved for remote printing.");
      }
      String encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
      if (encoded.length() > MAX_ENCODED_IMAGE) {
        throw new IOException("The prepared receipt logo is too large for the protected print queue.");
      }
      value.put("logo", encoded);
    }
    return value;
  }

  /**
   * Shrinks the logo step by step until its encoded form fits the given
   * budget.
   */
  static ObjectNode previewSnapshot(ReceiptBranding branding,
    int encodedLogoBudget) throws IOException {
    ObjectNode value = snapshot(branding);
    if (branding.logo() == null) return value;
    // The starting edge is the logo's longer side, capped at 512.
    int edge = Math.min(MAX_IMAGE_DIMENSION,
      Math.max(branding.logo().getWidth(), branding.logo().getHeight()));
    while (value.path("logo").asText().length() > encodedLogoBudget && edge > 1) {
      // Each pass shrinks to three quarters with integer division, 512 to 384 to 288 to 216, and
      // never below 1.
      edge = Math.max(1, edge * 3 / 4);
      // Every pass scales the original logo, not the previous smaller copy, so quality loss does
      // not accumulate.
      value = snapshot(new ReceiptBranding(branding.defaults(),
        bounded(branding.logo(), edge)));
    }
    // Reached when even a 1-pixel edge does not fit the budget.
    if (value.path("logo").asText().length() > encodedLogoBudget) {
      throw new IOException("The receipt preview has no space for its logo.");
    }
    return value;
  }

  static ReceiptBranding restore(JsonNode value) throws IOException {
    if (!value.isObject() || value.path("version").asInt() != VERSION
      || !value.path("defaults").isObject()) {
      throw new IOException("The saved receipt branding is invalid.");
    }
    JsonNode defaults = value.path("defaults");
    String name = text(defaults, "name", 250);
    String website = text(defaults, "website", 2048);
    ObjectNode fields = fields(defaults.path("fields"));
    BufferedImage logo = null;
    if (value.has("logo")) {
      // The encoded length is checked before decoding, so oversized text is refused without being
      // decoded.
      String encoded = text(value, "logo", MAX_ENCODED_IMAGE);
      byte[] bytes;
      try {
        bytes = Base64.getDecoder().decode(encoded);
      } catch (IllegalArgumentException ex) {
        throw new IOException("The saved receipt logo is invalid.", ex);
      }
      // ImageIO.read returns null for unrecognized data. That, and any side outside 1 to 512
      // pixels, is rejected, matching what snapshot writes.
      logo = ImageIO.read(new ByteArrayInputStream(bytes));
      if (logo == null || logo.getWidth() < 1 || logo.getHeight() < 1
        || logo.getWidth() > MAX_IMAGE_DIMENSION
        || logo.getHeight() > MAX_IMAGE_DIMENSION) {
        throw new IOException("The saved receipt logo is invalid.");
      }
    }
    return new ReceiptBranding(new ReceiptConfig.Defaults(name, fields, website), logo);
  }

  private static String text(JsonNode value, String field, int max) throws IOException {
    JsonNode node = value.path(field);
    if (!node.isTextual()) throw new IOException("The saved receipt branding is invalid.");
    return checked(node.asText(), max);
  }

  private static ObjectNode fields(JsonNode source) throws IOException {
    if (!source.isObject()) throw new IOException("The saved receipt branding defaults are invalid.");
    // Any key outside DEFAULT_FIELDS, even one holding null, rejects the whole object.
    for (Iterator<String> names = source.fieldNames(); names.hasNext();) {
      if (!DEFAULT_FIELDS.contains(names.next())) {
        throw new IOException("The saved receipt branding contains unsupported defaults.");
      }
    }
    ObjectNode result = Json.MAPPER.createObjectNode();
    for (String field : DEFAULT_FIELDS) {
      JsonNode value = source.path(field);
      // Missing or null values are skipped; nested objects or arrays are errors.
      if (value.isMissingNode() || value.isNull()) continue;
      if (!value.isValueNode()) throw new IOException("The saved receipt branding defaults are invalid.");
      // Each field has its own length limit; phone, email and registration number use 500.
      String text = checked(value.asText(), switch (field) {
        case "address" -> 4_000;
        case "website" -> 2_048;
        case "name" -> 250;
        case "tagline" -> 500;
        default -> 500;
      });
      // A value that is blank after control characters are replaced is left out.
      if (!text.isBlank()) result.put(field, text);
    }
    return result;
  }

  private static String checked(String value, int max) throws IOException {
    // A null becomes ""; control characters other than newline, such as a tab, become spaces
    // before the length is checked.
    String text = (value == null ? "" : value).replaceAll("[\\p{Cntrl}&&[^\\n]]", " ");
    if (text.length() > max) throw new IOException("The saved receipt branding is invalid.");
    return text;
  }

  private static BufferedImage bounded(BufferedImage source) {
    return bounded(source, MAX_IMAGE_DIMENSION);
  }

  private static BufferedImage bounded(BufferedImage source, int maxDimension) {
    // scale never exceeds 1, so images are only shrunk: 1024x256 at a maximum of 512 gives 0.5, so
    // 512x128.
    double scale = Math.min(1.0, Math.min((double) maxDimension / source.getWidth(),
      (double) maxDimension / source.getHeight()));
    // The same instance is returned when no shrinking is needed.
    if (scale == 1) return source;
    int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
    int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
    // ARGB keeps any transparency of the source logo.
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = result.createGraphics();
    try {
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
      graphics.drawImage(source, 0, 0, width, height, null);
    } finally {
      graphics.dispose();
    }
    return result;
  }
}
