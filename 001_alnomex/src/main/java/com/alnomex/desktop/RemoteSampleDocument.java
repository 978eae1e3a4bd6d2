/*
 * Builds, checks and renders the remote payload for a receipt-settings sample print. project
 * copies the known config fields, the layout and a branding snapshot into a data object. It
 * serialises that object, Base64-encodes it and splits the text into strings under sampleData,
 * then calls validate. validate checks the fixed envelope values and reassembles the data with
 * data(). It then checks config keys and types, runs ReceiptConfig.validate, and checks the logo's
 * dimensions before RemoteReceiptBranding.restore. render decodes the data again and prints the
 * ReceiptSample order on paper sized from the host settings.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.features.settings.model.ReceiptSample;
import com.alnomex.desktop.shared.json.Json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Typed remote payload for POS receipt-settings samples. */
final class RemoteSampleDocument {
    /**
     * Written as document_type; validate rejects any other value.
     */
    static final String KIND = "RECEIPT_SAMPLE";

    /** Create a bounded sample payload from the sample settings and paper. */
    static ObjectNode project(ReceiptSettingsOperations.Sample sample, String paper) throws IOException {
        // A missing sample becomes a user-facing IOException.
        if (sample == null) throw new IOException("Reopen Receipt settings to prepare this sample.");
        ObjectNode value = Json.MAPPER.createObjectNode()
            .put("id", "SETTINGS-SAMPLE")
            .put("reference", "Receipt settings sample")
            .put("document_type", KIND)
            .put("currency", sample.currency())
            .put("paper", paper);
        ObjectNode data = Json.MAPPER.createObjectNode();
        ObjectNode config = data.putObject("config");
        // Only keys listed in ReceiptConfig.FIELDS, plus layout, are carried; any other config key
        // is dropped.
        for (ReceiptConfig.Field field : ReceiptConfig.FIELDS)
            if (sample.config().has(field.key())) config.set(field.key(), sample.config().path(field.key()).deepCopy());
        if (sample.config().has("layout")) config.set("layout", sample.config().path("layout").deepCopy());
        data.set("branding", RemoteReceiptBranding.snapshot(sample.branding()));
        byte[] bytes = Json.MAPPER.writeValueAsBytes(data);
        // Uses the same 58,000-byte cap that data() applies after decoding. At that size the
        // Base64 text is 77,336 characters, which fills 10 parts, the most data() accepts.
        if (bytes.length > 58_000) throw tooLarge();
        // Split the encoded data into parts of at most 8000 characters.
        String encoded = Base64.getEncoder().encodeToString(bytes);
        ArrayNode parts = value.putArray("sampleData");
        // For example, 20,000 characters give parts of 8,000, 8,000 and 4,000.
        for (int i = 0; i < encoded.length(); i += 8_000)
            parts.add(encoded.substring(i, Math.min(i + 8_000, encoded.length())));
        return validate(value);
    }

    /** Validate a decoded sample, its settings, and logo bounds. */
    static ObjectNode validate(JsonNode input) throws IOException {
        SharedPrintDocument.only(input, "id", "reference", "document_type", "currency", "paper", "sampleData");
        // These fixed values must match the ones project writes.
        if (!KIND.equals(input.path("document_type").asText())
            || !"SETTINGS-SAMPLE".equals(input.path("id").asText())
            || !"Receipt settings sample".equals(input.path("reference").asText()))
            throw new IOException("This request must contain a receipt-settings sample.");
        // Paper must be one of the three names that project may pass through.
        if (!input.path("currency").asText().matches("[A-Z]{3}")
            || !Set.of("58 mm", "80 mm", "A4").contains(input.path("paper").asText()))
            throw new IOException("Choose a supported sample currency and paper size.");
        // Caps the whole payload before anything is decoded.
        if (Json.MAPPER.writeValueAsBytes(input).length > 80_000) throw tooLarge();
        JsonNode data = data(input);
        SharedPrintDocument.only(data, "config", "branding");
        ArrayList<String> names = new ArrayList<>();
        ReceiptConfig.FIELDS.forEach(f -> names.add(f.key()));
        names.add("layout");
        // Config may hold only the known field keys and layout.
        SharedPrintDocument.only(data.path("config"), names.toArray(String[]::new));
        for (ReceiptConfig.Field field : ReceiptConfig.FIELDS) {
            JsonNode setting = data.path("config").path(field.key());
            // FLAG fields are not checked here. Every other field must be a string, so a missing
            // one fails because a missing node is not textual.
            if (field.kind() == ReceiptConfig.Kind.FLAG ? false : !setting.isTextual())
                throw new IOException("A sample receipt setting is invalid.");
        }
        try {
            // ReceiptConfig's IllegalArgumentException is rethrown as an IOException with the same
            // message.
            ReceiptConfig.validate((ObjectNode) data.path("config"));
        } catch (IllegalArgumentException error) {
            throw new IOException(error.getMessage(), error);
        }
        SharedPrintDocument.only(data.path("branding"), "version", "defaults", "logo");
        // The logo's dimensions are checked before restore is called.
        checkLogo(data.path("branding"));
        // The result is not kept here; render calls restore again.
        RemoteReceiptBranding.restore(data.path("branding"));
        return input.deepCopy();
    }

    /**
     * One message is shared by every size failure.
     */
    private static IOException tooLarge() {
        return new IOException("This sample is too large to send remotely. Use a smaller store logo or print the sample locally.");
    }

    private static JsonNode data(JsonNode input) throws IOException {
        JsonNode parts = input.path("sampleData");
        // Accepts 1 to 10 parts of at most 8,000 characters each, so at most 80,000 Base64
        // characters.
        if (!parts.isArray() || parts.isEmpty() || parts.size() > 10) throw tooLarge();
        StringBuilder encoded = new StringBuilder();
        for (JsonNode part : parts)
            if (!part.isTextual() || part.asText().length() > 8_000) throw tooLarge();
            else encoded.append(part.asText());
        byte[] bytes;
        try {
            // The basic decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet.
            bytes = Base64.getDecoder().decode(encoded.toString());
        } catch (IllegalArgumentException e) {
            throw new IOException("The sample receipt could not be read.", e);
        }
        // Applies project's 58,000-byte cap again to the decoded bytes.
        if (bytes.length > 58_000) throw tooLarge();
        return Json.MAPPER.readTree(bytes);
    }

    private static void checkLogo(JsonNode branding) throws IOException {
        // A sample without a logo needs no image check.
        if (!branding.has("logo")) return;
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(branding.path("logo").asText());
        } catch (IllegalArgumentException e) {
            throw new IOException("The sample logo could not be read.", e);
        }
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            // ImageIO picks a reader by inspecting the bytes; no matching reader means an
            // unreadable logo.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("The sample logo could not be read.");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // The first image must be between 1 and 512 pixels on each side.
                if (w < 1 || h < 1 || w > 512 || h > 512)
                    throw new IOException("The sample logo dimensions are unsupported.");
            } finally {
                // Disposed even when the dimension check throws.
                reader.dispose();
            }
        }
    }

    /** Render using deterministic settings-sample data and the destination paper margins. */
    static OrderDocument.Document render(JsonNode payload, PrinterSettings host) throws IOException {
        OrderDocument.Paper stock = RemoteOrderDocument.paper(payload.path("paper").asText(), host);
        // Width comes from the stock for the paper name. A 210 mm width gets 297 and 150 for the
        // next two arguments, and any other width gets 150 and 203. Orientation and offsets come
        // from the host settings.
        OrderDocument.Paper paper = new OrderDocument.Paper(stock.widthMm(),
            stock.widthMm() == 210 ? 297 : 150, stock.widthMm() == 210 ? 150 : 203,
            host.upsideDown(), host.rightMm(), host.downMm());
        // Decoded again from the payload, so rendering does not depend on validate's return value.
        JsonNode data = data(payload);
        // Order content comes from ReceiptSample; only the currency is taken from the payload.
        return OrderDocument.render(ReceiptSample.order(payload.path("currency").asText()),
            RemoteReceiptBranding.restore(data.path("branding")), data.path("config"),
            new OrderDocument.Options(paper, null, false, List.of()));
    }
}
