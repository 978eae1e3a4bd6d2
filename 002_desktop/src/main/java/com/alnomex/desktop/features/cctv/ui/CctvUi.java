/*
 * Gathers the colours, Swing building blocks and status wording shared by the security-camera
 * screens, all as static helpers on a class that cannot be instantiated. The status helpers map
 * each camera status to a label, colour, action text, component name and dialog text through
 * switch expressions with no default. A new status constant must therefore be added to each of
 * them before the code compiles. confirmStartRecording builds a summary panel from the storage
 * snapshot and an optional retention period, and returns whether the user chose to start.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class CctvUi {
    static final Color CANVAS = Theme.color(ColorToken.CCTV_CANVAS);
    static final Color NAVY = Theme.color(ColorToken.CCTV_NAVIGATION);
    static final Color SLATE = Theme.color(ColorToken.CCTV_SLATE);
    static final Color EDGE = Theme.color(ColorToken.CCTV_EDGE);
    static final Color SOFT_BLUE = Theme.color(ColorToken.CCTV_SOFT_BLUE);
    static final Color SOFT_GREEN = Theme.color(ColorToken.CCTV_SOFT_GREEN);
    static final Color AMBER = Theme.color(ColorToken.CCTV_WARNING);
    static final Color SOFT_AMBER = Theme.color(ColorToken.CCTV_SOFT_WARNING);
    static final Color RED = Theme.color(ColorToken.CCTV_DANGER);
    static final Color VIDEO = Theme.fixed(FixedColorToken.VIDEO_BACKGROUND);

    private CctvUi() {}

    /**
     * A Swing panel paints its background colour only when it is opaque, so setOpaque(true) is
     * what makes the canvas colour show.
     */
    static JPanel page() {
        var page = Theme.panel(new BorderLayout(0, 12));
        page.setBackground(CANVAS);
        page.setOpaque(true);
        page.setBorder(Theme.pad(12, 16));
        return page;
    }

    /**
     * eyebrow must be non-null because it is upper-cased. detail and actions are optional: a null
     * or blank detail adds no row or gap, and null actions are skipped.
     */
    static JPanel header(String eyebrow, String title, String detail, JComponent actions) {
        var header = Theme.panel(new BorderLayout(18, 0));
        var words = Theme.column();
        Theme.add(words, Theme.label(eyebrow.toUpperCase(), 9, Theme.BLUE, true));
        Theme.gap(words, 3);
        Theme.add(words, Theme.label(title, 22, Theme.INK, true));
        if (detail != null && !detail.isBlank()) {
            Theme.gap(words, 3);
            Theme.add(words, Theme.label(detail, 11, SLATE, false));
        }
        header.add(words);
        // The actions sit on the right edge while the text column takes the remaining width.
        if (actions != null) header.add(actions, BorderLayout.EAST);
        return header;
    }

    static JPanel actions(JComponent... components) {
        // Right-aligned, with 8 px between buttons and no vertical gap.
        var actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        for (var component : components) actions.add(component);
        return actions;
    }

    static Theme.Rounded card(LayoutManager layout, int arc) {
        // The arc sets the corner rounding; the fill comes from the card token and the outline
        // from EDGE.
        var card = new Theme.Rounded(Theme.color(ColorToken.CARD), EDGE, arc);
        card.setLayout(layout);
        return card;
    }

    static JLabel pill(String text, Color background, Color foreground) {
        // Spaces on both sides widen the coloured area, and making the label opaque lets its
        // background paint.
        var pill = Theme.label("  " + text + "  ", 10, foreground, true);
        pill.setOpaque(true);
        pill.setBackground(background);
        pill.setBorder(Theme.pad(5, 5));
        return pill;
    }

    static String sourceName(CameraProfile.Source source) {
        // Any source other than THIS_COMPUTER, including null, reads as a network camera.
        return source == CameraProfile.Source.THIS_COMPUTER ? "On this computer" : "On your network";
    }

    static String statusName(CameraProfile.Status status) {
        // These status switches have no default, so every status must appear; a null status
        // throws.
        return switch (status) {
            case READY -> "Ready";
            case RECORDING -> "Recording";
            case RECONNECTING -> "Reconnecting";
            case NEEDS_PASSWORD -> "Password needed";
            case IN_USE -> "In use";
            case OFFLINE -> "Offline";
        };
    }

    static Color statusColor(CameraProfile.Status status) {
        return switch (status) {
            case READY, RECORDING -> Theme.GREEN;
            case RECONNECTING, NEEDS_PASSWORD, IN_USE -> AMBER;
            case OFFLINE -> RED;
        };
    }

    /**
     * Only READY and RECORDING count as healthy; every other status flags the camera.
     */
    static boolean needsAttention(CameraProfile camera) {
        return camera.status() != CameraProfile.Status.READY
                && camera.status() != CameraProfile.Status.RECORDING;
    }

    /**
     * The button text pairs with recoveryActionName, which gives the same status groups a
     * component name ending in the camera id, for example "reconnectCamera-" plus the id for an
     * offline camera.
     */
    static String recoveryAction(CameraProfile camera) {
        return switch (camera.status()) {
            case RECONNECTING, OFFLINE -> "Reconnect now";
            case NEEDS_PASSWORD -> "Sign in";
            case IN_USE -> "Retry";
            case READY, RECORDING -> "View";
        };
    }

    static String recoveryActionName(CameraProfile camera) {
        return switch (camera.status()) {
            case READY, RECORDING -> "viewCamera-" + camera.id();
            case RECONNECTING, OFFLINE -> "reconnectCamera-" + camera.id();
            case NEEDS_PASSWORD -> "signInCamera-" + camera.id();
            case IN_USE -> "retryCamera-" + camera.id();
        };
    }

    static String recoveryMessage(CameraProfile camera) {
        return switch (camera.status()) {
            case RECONNECTING -> "Reconnecting \u00b7 last seen 24 sec ago";
            case NEEDS_PASSWORD -> "Sign in to finish connecting this camera";
            case IN_USE -> "This camera is being used by another app";
            case OFFLINE -> "Camera offline";
            case READY -> "Camera ready";
            case RECORDING -> "Recording";
        };
    }

    static String recoveryDialogTitle(CameraProfile camera) {
        return switch (camera.status()) {
            case READY, RECORDING -> "Camera action \u00b7 preview";
            case RECONNECTING, OFFLINE -> "Reconnect camera \u00b7 preview";
            case NEEDS_PASSWORD -> "Camera sign-in \u00b7 preview";
            case IN_USE -> "Retry camera \u00b7 preview";
        };
    }

    static String recoveryDialogText(CameraProfile camera) {
        // Each phrase ends in a space so the camera name follows directly, as in "AlnoMex will try
        // to reconnect Front door without changing its saved settings."
        var action = switch (camera.status()) {
            case READY, RECORDING -> "check ";
            case RECONNECTING, OFFLINE -> "try to reconnect ";
            case NEEDS_PASSWORD -> "open secure sign-in for ";
            case IN_USE -> "check again whether another app is using ";
        };
        return "No camera is connected in this screen preview. AlnoMex will " + action + camera.name()
                + " without changing its saved settings.";
    }

    /**
     * Video is always listed first and the other capabilities follow in a fixed order, joined by a
     * spaced middle dot, for example "Video · Microphone · PTZ".
     */
    static String capabilities(CameraProfile profile) {
        List<String> names = new ArrayList<>();
        names.add("Video");
        if (profile.supports(CameraProfile.Capability.MICROPHONE)) names.add("Microphone");
        if (profile.supports(CameraProfile.Capability.SPEAKER)) names.add("Speaker");
        if (profile.supports(CameraProfile.Capability.PTZ)) names.add("PTZ");
        if (profile.supports(CameraProfile.Capability.MOTION)) names.add("Motion");
        return String.join("  \u00b7  ", names);
    }

    /**
     * The two button helpers differ only in the primary flag passed to WorkspaceUi.action.
     */
    static JButton secondary(String text, String name, Runnable action) {
        return WorkspaceUi.action(text, name, false, action);
    }

    static JButton primary(String text, String name, Runnable action) {
        return WorkspaceUi.action(text, name, true, action);
    }

    static JPanel stateDot(String text, Color color) {
        var row = Theme.panel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        // A filled circle glyph in the given colour, followed by the text in the same colour.
        var dot = new JLabel("\u25cf");
        dot.setFont(Theme.font(11, true));
        dot.setForeground(color);
        row.add(dot);
        row.add(Theme.label(text, 12, color, true));
        return row;
    }

    /**
     * Passing a null retention makes the reserve line use binary gigabytes and leaves out the
     * retention paragraph.
     */
    static boolean confirmStartRecording(Component owner, int cameraCount, StorageSnapshot storage) {
        return confirmStartRecording(owner, cameraCount, storage, null);
    }

    /** Final path/audio/free-space confirmation before continuous recording starts. */
    static boolean confirmStartRecording(Component owner, int cameraCount, StorageSnapshot storage, Integer retentionDays) {
        var summary = Theme.column();
        Theme.add(summary, Theme.label("Start automatic recording?", 18, Theme.INK, true));
        Theme.gap(summary, 7);
        // Example: 1 gives "1 camera" and 3 gives "3 cameras"; 0 also takes the plural form.
        Theme.add(summary, Theme.label("AlnoMex will record "
                + cameraCount + " camera" + (cameraCount == 1 ? "" : "s") + " continuously.", 12, SLATE, false));
        Theme.gap(summary, 12);
        // Falls back to generic wording when there is no snapshot or its path is blank.
        var path = storage != null && !storage.displayPath().isBlank()
                ? storage.displayPath() : "Saved recording folder";
        Theme.add(summary, Theme.label("\u25cf  Saves on this computer", 11, Theme.INK, true));
        Theme.gap(summary, 3);
        var folder = WorkspaceUi.copy(path, 10, SLATE);
        folder.setRows(2);
        folder.setPreferredSize(new Dimension(460, 34));
        Theme.add(summary, folder);
        Theme.gap(summary, 5);
        Theme.add(summary, Theme.label("\u25cf  Audio remains off", 11, Theme.INK, true));
        Theme.gap(summary, 5);
        // With a retention period, a reserve of 5,000,000,000 bytes shows as "5.0 GB" in decimal
        // units; without one, formatBytes divides by 1,073,741,824. A zero reserve or a missing
        // snapshot shows the generic protection line instead.
        var reserve = storage != null && storage.reserveBytes() > 0
                ? "Keeps at least " + (retentionDays == null
                        ? formatBytes(storage.reserveBytes())
                        : String.format(Locale.ROOT, "%.1f GB", storage.reserveBytes() / 1_000_000_000d))
                        + " free" : "Free-space protection remains on";
        Theme.add(summary, Theme.label("\u25cf  " + reserve, 11, Theme.INK, true));
        Theme.gap(summary, 12);
        // The retention paragraph appears only when a retention period is given.
        if (retentionDays != null) {
            Theme.add(summary, WorkspaceUi.copy("Keeps recordings for " + retentionDays
                    + " days. Older recordings are deleted automatically, even when recording is paused or off.", 11, SLATE));
            Theme.gap(summary, 12);
        }
        Theme.add(summary, Theme.label("You can leave Security cameras and continue selling while recording runs.", 11, Theme.BLUE, true));
        var options = new Object[] {"Not now", "Start recording"};
        // Returns true only for the second option. "Not now" is the default, and closing the
        // dialog returns CLOSED_OPTION, so both count as declining.
        return JOptionPane.showOptionDialog(DialogPlacement.anchor(owner), summary,
                "Automatic recording", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]) == 1;
    }

    private static String formatBytes(long bytes) {
        // Example: 5,368,709,120 bytes shows "5.0 GB"; at 10 or more the decimal is dropped, so
        // 16,106,127,360 bytes shows "15 GB". Locale.ROOT keeps a point as the decimal separator.
        double gib = bytes / 1_073_741_824.0;
        String value = gib >= 10 ? String.format(Locale.ROOT, "%.0f", gib)
                : String.format(Locale.ROOT, "%.1f", gib);
        return value + " GB";
    }
}
