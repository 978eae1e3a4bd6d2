/*
 * Immutable record that a network camera was verified, with a cleaned vendor description and an
 * optional preview image. The explicit canonical constructor cleans text, checks the draft ID
 * format, and requires a READY network camera. It stores a private RGB copy of the frame, and the
 * accessor hands out another copy on each call.
 */
package com.alnomex.desktop.features.cctv.model;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.Objects;

/** A verified, ready network camera, referenced by an opaque draft ID. */
public record NetworkCameraVerification(long requestId, Instant verifiedAt,
        CameraProfile camera, String draftId, String manufacturer, String model,
        BufferedImage previewFrame) {
    public NetworkCameraVerification(long requestId, Instant verifiedAt,
            CameraProfile camera, String draftId, String manufacturer,
            String model) {
        this(requestId, verifiedAt, camera, draftId, manufacturer, model, null);
    }

    public NetworkCameraVerification(long requestId, Instant verifiedAt,
            CameraProfile camera, String draftId, String manufacturer,
            String model, BufferedImage previewFrame) {
        if (requestId < 1) throw new IllegalArgumentException("requestId must be positive");
        Objects.requireNonNull(verifiedAt, "verifiedAt");
        Objects.requireNonNull(camera, "camera");
        draftId = required(draftId, "draftId");
        // The ID is cleaned like the text fields first, then must be draft- followed by exactly 32
        // lowercase hex digits, so uppercase digits fail.
        if (!draftId.matches("draft-[a-f0-9]{32}")) {
            throw new IllegalArgumentException("draftId must be opaque");
        }
        manufacturer = safe(manufacturer);
        model = safe(model);
        if (camera.source() != CameraProfile.Source.NETWORK
                || camera.status() != CameraProfile.Status.READY) {
            throw new IllegalArgumentException("A verified network camera must be ready");
        }
        previewFrame = copy(previewFrame);
        this.requestId = requestId;
        this.verifiedAt = verifiedAt;
        this.camera = camera;
        this.draftId = draftId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.previewFrame = previewFrame;
    }

    private static String required(String value, String field) {
        String text = safe(value);
        if (text.isBlank()) throw new IllegalArgumentException(field + " is required");
        return text;
    }

    private static String safe(String value) {
        // Example: 'Front\tdoor\n cam' becomes 'Front door cam'; text past 160 characters is cut
        // and trimmed again.
        String text = Objects.requireNonNullElse(value, "")
                .replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return text.length() <= 160 ? text : text.substring(0, 160).trim();
    }

    /** Returns a fresh copy that the caller owns. */
    @Override
    public BufferedImage previewFrame() {
        return copy(previewFrame);
    }

    private static BufferedImage copy(BufferedImage value) {
        if (value == null) return null;
        // Drawing into TYPE_INT_RGB drops any alpha channel, and later changes to the source image
        // no longer affect the stored copy.
        BufferedImage result = new BufferedImage(value.getWidth(),
                value.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(value, 0, 0, null);
        graphics.dispose();
        return result;
    }
}
