/*
 * A Swing panel that queues up to twelve images from disk or the camera, prepares each at the
 * selected quality, and uploads the ready ones one by one through MediaOperations. All slow work
 * (inspecting, preparing, uploading, cleanup) runs in submission order on one background thread.
 * Results return to the event thread through publish, which is the only place Entry fields and the
 * preparing and uploading flags change after a task starts. Every change ends in refresh, which
 * rebuilds the rows and recomputes which controls are enabled. Leaving goes through canLeave and
 * then close, which stops further updates and releases preparation resources after queued work.
 */
package com.alnomex.desktop.features.media.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.media.application.CameraSource;
import com.alnomex.desktop.features.media.application.CameraSources;
import com.alnomex.desktop.features.media.application.ImagePreparation;
import com.alnomex.desktop.features.media.application.MediaOperations;
import com.alnomex.desktop.features.media.application.UploadReviewRequired;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class ImageUploadScreen extends JPanel implements AutoCloseable {
    /**
     * Entry lifecycle: PREPARING until inspection finishes, then READY or INVALID; an upload moves
     * READY through UPLOADING to DONE, FAILED or REVIEW. FAILED and REVIEW count as needing
     * attention, together with INVALID.
     */
    private enum State { PREPARING, READY, UPLOADING, DONE, FAILED, REVIEW, INVALID }
    /**
     * EDGE is the normal row border and RED colours error text; NAVY fills the totals card.
     */
    private static final Color EDGE = Theme.color(ColorToken.MEDIA_EDGE), NAVY = Theme.color(ColorToken.HOME_NAVIGATION), RED = Theme.color(ColorToken.DANGER);
    /**
     * Queue limit, enforced by addFiles, addCapture, takePhoto and by the enabled state of the add
     * and camera buttons.
     */
    private static final int MAX_FILES = 12;

    /**
     * One queued image. Only id and source are final; snapshot, prepared, state and message are
     * set on the event thread through publish, so refresh and row always read consistent values.
     */
    private static final class Entry {
        final int id; final Path source; ImagePreparation.Snapshot snapshot; ImagePreparation.Prepared prepared; State state = State.PREPARING; String message = "Checking image…";
        Entry(int id, Path source) { this.id = id; this.source = source; }
    }

    private final MediaOperations service; private final CameraSource cameraSource; private final boolean library; private final Consumer<JsonNode> uploaded; private final Consumer<Boolean> back;
    /**
     * Shared by every preparation task and closed by close; calls to it run only on the worker
     * thread.
     */
    private final ImagePreparation preparation = new ImagePreparation();
    /**
     * A single daemon thread, so preparation, uploads and cleanup never overlap and run in
     * submission order; being a daemon it does not keep the application alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "media-upload"); t.setDaemon(true); return t; });
    /**
     * Queue order here is the display order of the rows.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final JPanel rows = Theme.column(), centre = Theme.panel(new BorderLayout(18, 12)), qualityPanel = Theme.column(), compactQuality = Theme.panel(new BorderLayout(12, 0));
    private final JScrollPane queueScroll; private final JLabel summary = Theme.label("Add images to get started", 13, Theme.INK, true), total = Theme.label("—", 30, Theme.color(ColorToken.HOME_NAVIGATION_TEXT), true), saved = Theme.label("Choose images to compare sizes", 12, Theme.color(ColorToken.MEDIA_SUMMARY_MUTED), false), compactSummary = Theme.label("Original files stay unchanged", 11, Theme.MUTED, false), message = Theme.label("Up to 12 images · 20 MB each", 12, Theme.MUTED, false);
    /**
     * closed and stopRequested are volatile because the worker thread reads them between images;
     * the other flags are touched only on the event thread. sequence feeds Entry ids, so ids stay
     * unique even after removals.
     */
    private final JComboBox<ImagePreparation.Quality> qualityChoice = Theme.comboBox(ImagePreparation.Quality.values()); private final EnumMap<ImagePreparation.Quality, JRadioButton> qualityButtons = new EnumMap<>(ImagePreparation.Quality.class); private final JButton add, camera, upload, stop, returnButton; private final JProgressBar progress = new JProgressBar(); private ImagePreparation.Quality quality = ImagePreparation.Quality.ORIGINAL; private boolean preparing, uploading, refreshLibrary, compact; private volatile boolean closed, stopRequested; private int sequence;

    /**
     * Uses the platform camera source from CameraSources; the second constructor lets a caller
     * supply its own.
     */
    public ImageUploadScreen(MediaOperations service, boolean library, Consumer<JsonNode> uploaded, Consumer<Boolean> back) { this(service, library, uploaded, back, CameraSources.create()); }

    /**
     * Builds the heading, source buttons, queue with quality side panel, and footer, then calls
     * refresh so the initial enabled states and texts match an empty queue.
     */
    public ImageUploadScreen(MediaOperations service, boolean library, Consumer<JsonNode> uploaded, Consumer<Boolean> back, CameraSource cameraSource) { super(new BorderLayout(0, 16)); setOpaque(false); setName("imageUploadScreen"); this.service = service; this.library = library; this.uploaded = uploaded; this.back = back; this.cameraSource = cameraSource;
        JPanel heading = Theme.panel(new BorderLayout(16, 0)), words = Theme.column(); returnButton = WorkspaceUi.action("← Library", "uploadBack", false, this::leave); heading.add(returnButton, BorderLayout.WEST); Theme.add(words, Theme.label("Upload images", 28, Theme.INK, true)); Theme.gap(words, 5); Theme.add(words, Theme.label("Choose images or take a photo. Upload when ready.", 12, Theme.MUTED, false)); heading.add(words);
        JPanel sources = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); add = WorkspaceUi.action("Choose images", "addUploadImages", false, this::chooseFiles); sources.add(add); camera = WorkspaceUi.action("Take photo", "takeUploadPhoto", false, this::takePhoto); sources.add(camera);
        JPanel top = Theme.panel(new BorderLayout(0, 8)); top.add(heading); top.add(sources, BorderLayout.SOUTH); add(top, BorderLayout.NORTH);
        JPanel queueBody = new WorkspaceUi.WidthPanel(); queueBody.add(rows, BorderLayout.NORTH); queueScroll = Theme.scroll(queueBody); centre.add(queueScroll); buildQuality(); qualityPanel.setPreferredSize(new Dimension(280, 340)); centre.add(qualityPanel, BorderLayout.EAST); add(centre);
        JPanel footer = new Theme.Rounded(ColorToken.CARD, ColorToken.MEDIA_EDGE, 18); footer.setLayout(new BorderLayout(16, 8)); footer.setBorder(Theme.pad(12, 16)); JPanel status = Theme.column(); Theme.add(status, summary); Theme.gap(status, 5); Theme.add(status, message); footer.add(status);
        // The upload button picks READY entries at click time, so entries that became INVALID or
        // DONE are skipped. The stop button only sets a flag; the worker checks it before each
        // next image, so the current upload always finishes.
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); stop = WorkspaceUi.action("Stop after this image", "stopImageUploads", false, () -> { stopRequested = true; refresh(); }); actions.add(stop); upload = WorkspaceUi.action("Upload images", "startImageUploads", true, () -> start(entries.stream().filter(e -> e.state == State.READY).toList())); actions.add(upload); footer.add(actions, BorderLayout.EAST); progress.setName("imageUploadProgress"); progress.setPreferredSize(new Dimension(100, 4)); progress.setBorderPainted(false); footer.add(progress, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH); addComponentListener(new ComponentAdapter(){public void componentResized(ComponentEvent e){ImageUploadScreen.this.layoutQuality();}}); refresh(); }

    private void buildQuality() { qualityPanel.setBorder(Theme.pad(4, 0)); Theme.add(qualityPanel, Theme.label("IMAGE QUALITY", 11, Theme.MUTED, true)); Theme.gap(qualityPanel, 12); ButtonGroup group = new ButtonGroup();
        // Each quality gets a radio card; both these buttons and the compact combo box call
        // changeQuality, which keeps the other control in step.
        for (ImagePreparation.Quality choice : ImagePreparation.Quality.values()) { Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.MEDIA_EDGE, 16); card.setLayout(new BorderLayout(0, 4)); card.setBorder(Theme.pad(10, 12)); JRadioButton option = new JRadioButton(choice.title, choice == quality); option.setName("uploadQuality-" + choice.name()); option.setOpaque(false); option.setFont(Theme.font(14, true)); option.addActionListener(e -> changeQuality(choice)); group.add(option); qualityButtons.put(choice, option); card.add(option, BorderLayout.NORTH); JTextArea detail = WorkspaceUi.copy(description(choice), 12, Theme.MUTED); card.add(detail); card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84)); card.setPreferredSize(new Dimension(280, 84)); Theme.add(qualityPanel, card); Theme.gap(qualityPanel, 10); }
        // The navy totals card shows the size of READY entries and the bytes saved, both filled in
        // by refresh.
        Theme.Rounded totals = new Theme.Rounded(NAVY, null, 18); totals.setLayout(new BorderLayout(0, 10)); totals.setBorder(Theme.pad(18, 16)); totals.add(Theme.label("READY TO UPLOAD", 10, Theme.color(ColorToken.MEDIA_SUMMARY_MUTED), true), BorderLayout.NORTH); totals.add(total); totals.add(saved, BorderLayout.SOUTH); totals.setMaximumSize(new Dimension(Integer.MAX_VALUE, 118)); totals.setPreferredSize(new Dimension(280, 118)); Theme.add(qualityPanel, totals); Theme.gap(qualityPanel, 12); Theme.add(qualityPanel, WorkspaceUi.copy("Your original files stay untouched. We keep them when compression offers little saving.", 12, Theme.MUTED));
        // Selecting the item programmatically in changeQuality can fire this listener again;
        // changeQuality then returns early because quality already equals the selection.
        qualityChoice.setName("compactUploadQuality"); qualityChoice.setPreferredSize(new Dimension(155, 40)); qualityChoice.addActionListener(e -> changeQuality((ImagePreparation.Quality) qualityChoice.getSelectedItem()));
        JPanel compactWords = Theme.column(); Theme.add(compactWords, Theme.label("Image quality", 12, Theme.INK, true)); Theme.gap(compactWords, 4); Theme.add(compactWords, compactSummary); compactQuality.add(compactWords); compactQuality.add(qualityChoice, BorderLayout.EAST);
    }
    /**
     * The switch covers every Quality constant, so a new constant will not compile until it is
     * given a description.
     */
    private static String description(ImagePreparation.Quality quality) { return switch (quality) { case ORIGINAL -> "Keep the original size and detail."; case BALANCED -> "Good detail, lighter uploads. Up to 2400px."; case SMALLER -> "Save more data. Up to 1600px; less detail."; }; }
    // Narrow screens show the quality choice as a compact row above the queue instead of a side panel.
    private void layoutQuality(){ boolean next=getWidth()<920; if(next==compact)return; compact=next; centre.remove(qualityPanel); centre.remove(compactQuality); if(System.getProperty("os.name","").toLowerCase(Locale.ROOT).startsWith("mac")) Theme.ensureCurrent(compact ? compactQuality : qualityPanel); centre.add(compact?compactQuality:qualityPanel, compact?BorderLayout.NORTH:BorderLayout.EAST); revalidate(); repaint(); }

    /**
     * Passes the remaining slots and the already queued paths to the picker; with 9 queued, at
     * most 3 more can be chosen.
     */
    private void chooseFiles() { if (closed || preparing || uploading) return; addFiles(ImageFilePicker.choose(this, MAX_FILES - entries.size(), entries.stream().map(e -> e.source).collect(Collectors.toSet()))); }
    /**
     * Opens the capture dialog only when a slot is free; a cancelled dialog returns null and
     * nothing is added.
     */
    private void takePhoto() { if (closed || preparing || uploading || entries.size() >= MAX_FILES) return; BufferedImage photo = CameraCaptureDialog.take(this, cameraSource); if (photo != null) addCapture(photo); }

    /**
     * The generated name joins a second-resolution timestamp with eight random UUID characters, so
     * two photos in the same second still differ. The quality is copied before the task runs, so a
     * later change cannot affect this preparation. finishPreparation is published in finally, so
     * the busy state clears even when capture or prepare throws.
     */
    public void addCapture(BufferedImage photo) { if (photo == null || closed || preparing || uploading || entries.size() >= MAX_FILES) return; String name = "Photo-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg"; Entry entry = new Entry(++sequence, Path.of(name)); entries.add(entry); preparing = true; refresh(); ImagePreparation.Quality selected = quality; worker.execute(() -> { try { ImagePreparation.Snapshot snapshot = preparation.capture(photo, name); ImagePreparation.Prepared prepared = preparation.prepare(snapshot, selected); publish(() -> { entry.snapshot = snapshot; entry.prepared = prepared; entry.state = State.READY; entry.message = "Ready"; refresh(); }); } catch (Exception ex) { publish(() -> { entry.state = State.INVALID; entry.message = error(ex); refresh(); }); } finally { publish(() -> finishPreparation(camera)); } }); }

    /**
     * Paths are made absolute and normalized before deduplication, so the same file reached by two
     * routes counts once. If the new paths would pass the limit, nothing is added; with 10 queued
     * and 3 new, 13 exceeds 12 and only the message changes.
     */
    public void addFiles(List<File> files) { if (closed || preparing || uploading || files.isEmpty()) return; List<Path> newPaths = files.stream().map(file -> file.toPath().toAbsolutePath().normalize()).distinct().filter(path -> entries.stream().noneMatch(entry -> entry.source.equals(path))).toList(); if (entries.size() + newPaths.size() > MAX_FILES) { message.setText("Choose up to 12 images. Remove a queued image to make room."); return; } List<Entry> added = new ArrayList<>(); for (Path path : newPaths) { Entry entry = new Entry(++sequence, path); entries.add(entry); added.add(entry); }
        // If every chosen path was a duplicate, no work is started and preparing stays false.
        if (added.isEmpty()) { message.setText("Those images are already in this upload queue."); return; } preparing = true; refresh(); ImagePreparation.Quality selectedQuality = quality;
        // Entries are prepared one after another; a failure marks only that entry INVALID and the
        // loop continues. The loop stops early once the screen closes, and publish drops any
        // updates after close.
        worker.execute(() -> { for (Entry entry : added) { if (closed) break; try { ImagePreparation.Snapshot snapshot = preparation.inspect(entry.source); ImagePreparation.Prepared result = preparation.prepare(snapshot, selectedQuality); publish(() -> { entry.snapshot = snapshot; entry.prepared = result; entry.state = State.READY; entry.message = "Ready"; refresh(); }); } catch (Exception ex) { publish(() -> { entry.state = State.INVALID; entry.message = error(ex); refresh(); }); } } publish(() -> finishPreparation(add)); }); }

    /**
     * Only entries with a snapshot that are READY or FAILED are prepared again; INVALID, DONE and
     * REVIEW entries keep their earlier result. With nothing to redo, the new quality is stored
     * for later additions and no task runs. Focus goes back to whichever quality control is
     * visible.
     */
    private void changeQuality(ImagePreparation.Quality next) { if (next == null || quality == next || closed || preparing || uploading) return; quality = next; qualityChoice.setSelectedItem(next); qualityButtons.get(next).setSelected(true); List<Entry> pending = entries.stream().filter(entry -> entry.snapshot != null && (entry.state == State.READY || entry.state == State.FAILED)).toList(); preparing = !pending.isEmpty(); refresh(); if (!preparing) return; JComponent focusAfterPreparation = compact ? qualityChoice : qualityButtons.get(next);
        // Only prepared is replaced, so a FAILED entry stays FAILED and its Retry uses the newly
        // prepared image.
        worker.execute(() -> { for (Entry entry : pending) { if (closed) break; try { ImagePreparation.Prepared result = preparation.prepare(entry.snapshot, next); publish(() -> { entry.prepared = result; refresh(); }); } catch (Exception ex) { publish(() -> { entry.state = State.INVALID; entry.message = error(ex); refresh(); }); } } publish(() -> finishPreparation(focusAfterPreparation)); }); }
    /**
     * The entry leaves the queue at once, while its snapshot is released on the worker after any
     * queued tasks; errors from that cleanup are ignored.
     */
    private void remove(Entry entry) { if (preparing || uploading || closed) return; entries.remove(entry); if (entry.snapshot != null) worker.execute(() -> { try { preparation.remove(entry.snapshot); } catch (Exception ignored) { } }); refresh(); restoreFocus(add); }

    /**
     * Used for both the full upload and a single Retry; stopRequested is cleared so an earlier
     * stop does not cut this batch short.
     */
    private void start(List<Entry> batch) { if (closed || preparing || uploading || batch.isEmpty()) return; uploading = true; stopRequested = false; refresh();
        // A missing or blank media_id in the response is treated like UploadReviewRequired: the
        // entry goes to REVIEW and the library is marked for refresh, because the image may
        // already be stored. Progress messages from the service are published to the entry's
        // status line. After the loop the upload button gets focus if it is still enabled,
        // otherwise the back button does.
        worker.execute(() -> { for (Entry entry : batch) { if (closed || stopRequested) break; publish(() -> { entry.state = State.UPLOADING; entry.message = "Preparing upload…"; refresh(); }); try { JsonNode result = service.upload(entry.prepared.image(), library, state -> publish(() -> { entry.message = state; refresh(); })); if (result == null || result.path("media_id").asText().isBlank()) throw new UploadReviewRequired("The image was sent, but its library details are missing. Check the library before trying again.", null); publish(() -> { entry.state = State.DONE; entry.message = "Uploaded"; refreshLibrary = true; uploaded.accept(result); refresh(); }); }
                catch (UploadReviewRequired ex) { publish(() -> { entry.state = State.REVIEW; entry.message = error(ex); refreshLibrary = true; refresh(); }); } catch (Exception ex) { publish(() -> { entry.state = State.FAILED; entry.message = error(ex); refresh(); }); } } publish(() -> { uploading = false; refresh(); restoreFocus(upload.isEnabled() ? upload : returnButton); }); }); }

    /**
     * Every worker result passes through here so Swing state changes on the event thread; updates
     * queued before close but run after it are dropped.
     */
    private void publish(Runnable update) { SwingUtilities.invokeLater(() -> { if (!closed) update.run(); }); }
    /**
     * Shared end of every preparation task: clears the busy flag, refreshes, then tries to return
     * focus to the control the user started from.
     */
    private void finishPreparation(JComponent control) { preparing = false; refresh(); restoreFocus(control); }
    /**
     * Focus moves only when the window is active, the control can take focus and nothing else
     * holds focus, which is the case after the focused button was disabled during the busy period.
     */
    private void restoreFocus(JComponent control) { Window owner = SwingUtilities.getWindowAncestor(this); if (owner != null && owner.isActive() && control.isShowing() && control.isEnabled() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null) control.requestFocusInWindow(); }
    /**
     * Null or blank exception messages get a general fallback text, so a row never shows an empty
     * status.
     */
    private static String error(Exception ex) { return ex.getMessage() == null || ex.getMessage().isBlank() ? "We couldn't finish processing this image." : ex.getMessage(); }

    /**
     * Counts are taken on every refresh; with five entries where two are DONE, one is READY and
     * two are FAILED, the summary reads "2 uploaded · 1 ready · 2 need attention". Every control
     * that could change the queue or the quality is disabled while busy. Stop is shown only while
     * uploading and is disabled once a stop is pending.
     */
    private void refresh() { boolean busy = preparing || uploading; long ready = entries.stream().filter(e -> e.state == State.READY).count(), done = entries.stream().filter(e -> e.state == State.DONE).count(), failures = entries.stream().filter(e -> e.state == State.FAILED || e.state == State.REVIEW || e.state == State.INVALID).count(); add.setEnabled(!busy && entries.size() < MAX_FILES); camera.setEnabled(!busy && entries.size() < MAX_FILES); upload.setEnabled(!busy && ready > 0); returnButton.setEnabled(!busy); qualityChoice.setEnabled(!busy); qualityButtons.values().forEach(button -> button.setEnabled(!busy)); stop.setVisible(uploading); stop.setEnabled(!stopRequested); stop.setText(stopRequested ? "Stopping after this image…" : "Stop after this image"); progress.setIndeterminate(busy); progress.setVisible(busy); LoadingIndicator.setBusy(summary, busy); upload.setText(ready > 0 ? "Upload " + ready + " image" + (ready == 1 ? "" : "s") : "Upload images"); fitAction(upload, 160); fitAction(stop, 200); summary.setText(preparing ? "Preparing your images…" : uploading ? done + " of " + entries.size() + " uploaded" : entries.isEmpty() ? "Add images to get started" : done == entries.size() ? "All images uploaded" : done + " uploaded · " + ready + " ready" + (failures > 0 ? " · " + failures + " need attention" : ""));
        message.setText(uploading ? "You can stop the queue after the current image finishes." : preparing ? "Preparing locally. Choose Upload when you are ready." : "Uploads stay in your library, even if you cancel image selection.");
        // Only READY entries count toward the total and the saving, so uploaded or failed images
        // drop out of the figures.
        long bytes = 0, saving = 0; for (Entry e : entries) if (e.prepared != null && e.state == State.READY) { bytes += e.prepared.image().size(); saving += e.prepared.saving(); } total.setText(bytes == 0 ? "—" : size(bytes)); saved.setText(saving > 0 ? size(saving) + " less to upload" : "Original files stay unchanged"); compactSummary.setText((bytes > 0 ? size(bytes) + " ready · " : "") + (saving > 0 ? size(saving) + " saved" : "Original files stay unchanged"));
        // Rows are rebuilt from the queue each time rather than updated in place, so every Entry
        // change becomes visible after a refresh.
        rows.removeAll(); if (entries.isEmpty()) rows.add(empty()); else for (Entry entry : entries) { Theme.add(rows, row(entry, busy)); Theme.gap(rows, 10); } rows.revalidate(); rows.repaint(); revalidate(); repaint(); }

    /**
     * Clearing the preferred size first gives the natural width of the current text; a natural 130
     * pixels with a minimum of 160 gives 160, and height is fixed at 46.
     */
    private static void fitAction(JButton button, int minimumWidth) { button.setPreferredSize(null); button.setPreferredSize(new Dimension(Math.max(minimumWidth, button.getPreferredSize().width), 46)); }

    /**
     * Placeholder for an empty queue, with its own choose and photo buttons that call the same
     * handlers as the toolbar.
     */
    private JComponent empty() { Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.MEDIA_EDGE, 22); card.setLayout(new GridBagLayout()); card.setPreferredSize(new Dimension(400, 290)); JPanel content = Theme.column(); JLabel icon = new JLabel(new Theme.Glyph("box", 42, Theme.BLUE)); Theme.add(content, icon); Theme.gap(content, 18); Theme.add(content, Theme.label("A better home for your images", 21, Theme.INK, true)); Theme.gap(content, 10); Theme.add(content, WorkspaceUi.copy("Add product photos or your store logo.\nReview every image before it reaches your library.", 13, Theme.MUTED)); Theme.gap(content, 18); JPanel sources = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0)); sources.add(WorkspaceUi.action("Choose images", "chooseFirstUploadImages", true, this::chooseFiles)); sources.add(WorkspaceUi.action("Take photo", "takeFirstUploadPhoto", false, this::takePhoto)); Theme.add(content, sources); Theme.gap(content, 14); Theme.add(content, Theme.label("JPG · PNG · WebP · GIF", 11, Theme.MUTED, true)); card.add(content); return card; }

    /**
     * Review and invalid rows get the review border colour; every other state uses the normal
     * edge. Without a snapshot the preview shows a placeholder glyph.
     */
    private JComponent row(Entry entry, boolean busy) { Theme.Rounded card = new Theme.Rounded(Theme.color(ColorToken.CARD), entry.state == State.REVIEW || entry.state == State.INVALID ? Theme.color(ColorToken.MEDIA_REVIEW_EDGE) : EDGE, 18); card.setName("uploadRow-" + entry.id); card.setLayout(new BorderLayout(14, 0)); card.setBorder(Theme.pad(14, 14)); card.setPreferredSize(new Dimension(460, 148)); card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 148)); card.add(new Preview(entry.snapshot == null ? null : entry.snapshot.thumbnail()), BorderLayout.WEST);
        // The size line shows original size, plus an arrow and prepared size only when there is a
        // saving. A READY row shows the preparation explanation instead of the stored message,
        // which relies on prepared being set with READY.
        JPanel details = Theme.column(); JLabel name = Theme.label(entry.source.getFileName().toString(), 14, Theme.INK, true); name.setToolTipText(name.getText()); Theme.add(details, name); Theme.gap(details, 7); String dimensions = entry.snapshot == null ? "Checking file…" : entry.snapshot.original().width() + " × " + entry.snapshot.original().height() + " · " + entry.snapshot.original().ext().toUpperCase(Locale.ROOT); Theme.add(details, Theme.label(dimensions, 11, Theme.MUTED, false)); Theme.gap(details, 5); String weight = entry.prepared == null ? "" : size(entry.prepared.originalSize()) + (entry.prepared.saving() > 0 ? " → " + size(entry.prepared.image().size()) : ""); JLabel sizes = Theme.label(weight, 13, Theme.INK, true); sizes.setName("uploadSize-" + entry.id); Theme.add(details, sizes); Theme.gap(details, 5); String status = entry.state == State.READY ? entry.prepared.explanation() : entry.message; JTextArea state = WorkspaceUi.copy(status, 12, entry.state == State.DONE ? Theme.GREEN : entry.state == State.FAILED || entry.state == State.REVIEW || entry.state == State.INVALID ? RED : Theme.MUTED); state.setName("uploadState-" + entry.id); state.setToolTipText(status); Theme.add(details, state); card.add(details);
        // Retry appears only for FAILED and uploads just this entry; Check library appears only
        // for REVIEW and leaves the screen like the back button. Every row button is disabled
        // while busy.
        JPanel actions = Theme.column(); JButton remove = WorkspaceUi.action("Remove", "removeUpload-" + entry.id, false, () -> remove(entry)); remove.setFont(Theme.font(11, true)); remove.setMargin(new Insets(8, 10, 8, 10)); remove.setEnabled(!busy); Theme.add(actions, remove); if (entry.state == State.FAILED) { Theme.gap(actions, 8); JButton retry = WorkspaceUi.action("Retry", "retryUpload-" + entry.id, false, () -> start(List.of(entry))); retry.setEnabled(!busy); Theme.add(actions, retry); } if (entry.state == State.REVIEW) { Theme.gap(actions, 8); JButton review = WorkspaceUi.action("Check library", "reviewUpload-" + entry.id, false, this::leave); review.setFont(Theme.font(11, true)); review.setMargin(new Insets(8, 8, 8, 8)); review.setEnabled(!busy); Theme.add(actions, review); } card.add(actions, BorderLayout.EAST); return card; }

    /**
     * Binary units: 1023 gives "1023 B", 1536 gives "2 KB" (1.5 rounds up), and 1572864 gives
     * "1.50 MB".
     */
    public static String size(long bytes) { if (bytes < 1024) return bytes + " B"; return bytes < 1024 * 1024 ? String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0) : String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024.0)); }

    /**
     * The image is scaled to fit inside a 6-pixel margin on each side while keeping its aspect
     * ratio; in the 88 by 104 default, a 400 by 300 image scales by min(76/400, 92/300) = 0.19 to
     * 76 by 57 and is drawn at (6, 23).
     */
    private static final class Preview extends JComponent { private final BufferedImage image; Preview(BufferedImage image) { this.image = image; setPreferredSize(new Dimension(88, 104)); } @Override protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); g.setColor(Theme.color(ColorToken.MEDIA_THUMBNAIL)); g.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14); if (image != null) { double scale = Math.min((getWidth() - 12.0) / image.getWidth(), (getHeight() - 12.0) / image.getHeight()); int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale); g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null); } else new Theme.Glyph("box", 30, ColorToken.MEDIA_THUMBNAIL_ICON).paintIcon(this, g, (getWidth() - 30) / 2, (getHeight() - 30) / 2); g.dispose(); } }

    /**
     * While work is running this only explains why leaving is blocked. Otherwise, any entry not
     * DONE or REVIEW counts as pending, and with one or more pending the user must confirm before
     * the queue is abandoned.
     */
    public boolean canLeave() { if (preparing || uploading) { JOptionPane.showMessageDialog(this, uploading ? "Let the current image finish, or choose Stop after this image." : "Your images are being prepared. You can leave when this finishes.", "Images in progress", JOptionPane.INFORMATION_MESSAGE); return false; } long pending = entries.stream().filter(entry -> entry.state != State.DONE && entry.state != State.REVIEW).count(); return pending == 0 || JOptionPane.showConfirmDialog(this, "Leave this upload queue? " + pending + " image(s) have not been uploaded.\nOriginal files are kept. Camera photos in this queue will be discarded.", "Leave uploads?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION; }
    /**
     * refreshLibrary is read before close, so the caller learns whether any upload reached the
     * library, including those left for review.
     */
    private void leave() { if (canLeave()) { boolean changed = refreshLibrary; close(); back.accept(changed); } }
    /**
     * Repeat calls do nothing. Setting stopRequested ends an upload loop after its current image;
     * preparation.close is queued behind pending tasks so it runs after them, and shutdown then
     * lets the worker thread end once the queue is empty.
     */
    @Override public void close() { if (closed) return; closed = true; stopRequested = true; LoadingIndicator.setBusy(summary, false); worker.execute(() -> { try { preparation.close(); } catch (Exception ignored) { } }); worker.shutdown(); }
}
