/*
 * Shows one day of saved camera video in Swing, with a list of recording periods, a video canvas
 * and a 24-hour timeline slider, and plays a selected segment through a playback session. The
 * constructor builds the filter bar, rail, viewer and footer, then calls load, which clears all
 * state and asks the coordinator for that day's segments with success and error callbacks. Results
 * flow through populateFilters and applyFilters into the sorted filtered list, which periods()
 * groups for the rail and the timeline paints. selectSegment opens a session whose snapshots reach
 * playbackUpdated only while sessionVersion still matches the value captured at open. close must
 * be called to stop the calendar timer and the open session.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.CctvCoordinator;
import com.alnomex.desktop.features.cctv.application.RecordingPlayback;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.PlaybackSnapshot;
import com.alnomex.desktop.features.cctv.model.RecordingSearchResult;
import com.alnomex.desktop.features.cctv.model.RecordingSegment;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Every field below is read and written from the UI callbacks, so the coordinator's result and
 * snapshot callbacks are expected to arrive on the Swing event thread.
 */
final class CctvPlaybackScreen extends JPanel implements AutoCloseable {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, d MMM");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter RANGE = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * A run of one camera's segments with the same state and no more than 15 seconds between them;
     * start and end read the first and last segment, so a period must never be empty, and
     * periods() only builds non-empty ones.
     */
    private record RecordingPeriod(List<RecordingSegment> segments) {
        RecordingPeriod { segments = List.copyOf(segments); }
        Instant start() { return segments.get(0).startUtc(); }
        Instant end() { return segments.get(segments.size() - 1).endUtc(); }
    }

    private final CctvCoordinator coordinator;
    private final CameraConfiguration configuration;
    /**
     * The zone is captured once, and every day boundary, label and timeline offset on this screen
     * uses it.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    private final Runnable backLive;
    private final VideoCanvas video = new VideoCanvas();
    private final JPanel recordingRows = Theme.column();
    private final JPanel center = Theme.panel(new BorderLayout(8, 8));
    private final JComponent rail;
    private final JLabel status = Theme.label("Finding recordings…", 11, CctvUi.SLATE, true);
    private final JLabel timestamp = Theme.label("—", 12, Theme.INK, true);
    private final JLabel context = Theme.label("Choose a recording", 11, CctvUi.SLATE, false);
    private final JButton dayLabel = CctvUi.secondary("", "playbackDate", this::chooseDate);
    /**
     * Today reloads with reconcile set, like Refresh, while the day arrows and the date picker
     * load without it.
     */
    private final JButton today = CctvUi.secondary("Today", "cameraPlaybackNow", () -> {
        day = LocalDate.now();
        load(true);
    });
    /**
     * Once a minute the Today button is re-enabled after midnight passes; the timer only changes
     * that button and never reloads.
     */
    private final Timer calendarTimer = new Timer(60_000, event -> updateTodayState());
    private final JButton play = CctvUi.primary("▶ Play", "playCameraRecording", this::togglePlay);
    private final JButton previous = CctvUi.secondary("‹ Previous", "previousCameraRecording", () -> move(-1));
    private final JButton next = CctvUi.secondary("Next ›", "nextCameraRecording", () -> move(1));
    private final JButton backTen = CctvUi.secondary("−10s", "playbackBack10", () -> nudge(-10));
    private final JButton forwardTen = CctvUi.secondary("+10s", "playbackForward10", () -> nudge(10));
    private final JButton focus = CctvUi.secondary("Focus", "playbackFocus", this::toggleFocus);
    private final JComboBox<String> camera = Theme.comboBox();
    private final JComboBox<String> location = Theme.comboBox();
    private final JComboBox<String> speed = Theme.comboBox(new String[]{"1×", "2×", "4×"});
    private final DayTimeline timeline = new DayTimeline();

    private LocalDate day = LocalDate.now();
    /**
     * Unfiltered segments of the current day as returned by the coordinator; filtered holds the
     * subset that matches both combo boxes, sorted by start time.
     */
    private List<RecordingSegment> all = List.of();
    private List<RecordingSegment> filtered = List.of();
    private RecordingSegment selected;
    private RecordingPlayback.Session session;
    /**
     * Latest snapshot of the open session, or null before the first update; togglePlay and nudge
     * decide from it.
     */
    private PlaybackSnapshot playback;
    /**
     * Incremented by every closeSession; each session callback captures the value at open and is
     * ignored once it differs, so frames from a replaced session never reach the screen.
     */
    private long sessionVersion;
    private boolean closed;
    /**
     * Set while playbackUpdated moves the slider, so the slider's change listener does not seek
     * back into the session that reported the position.
     */
    private boolean updatingTimeline;
    private boolean focused;

    CctvPlaybackScreen(CctvCoordinator coordinator, CameraConfiguration configuration, Runnable backLive) {
        super(new BorderLayout(0, 8));
        this.coordinator = coordinator;
        this.configuration = configuration;
        this.backLive = backLive;
        setOpaque(false);
        setName("cameraPlaybackContent");
        JPanel filters = filters();
        add(filters, BorderLayout.NORTH);

        rail = recordingRail();
        center.add(viewer());
        center.add(footer(), BorderLayout.SOUTH);
        JPanel middle = Theme.panel(new BorderLayout(10, 0));
        middle.add(rail, BorderLayout.WEST);
        middle.add(center);
        add(middle);
        calendarTimer.start();
        // Reconcile is passed on the first load.
        load(true);
    }

    private JPanel filters() {
        Theme.Rounded bar = CctvUi.card(new BorderLayout(8, 0), 16);
        bar.setBorder(Theme.pad(4, 8));
        bar.setPreferredSize(new Dimension(1, 52));

        JButton prior = CctvUi.secondary("‹", "playbackPreviousDay", () -> changeDay(-1));
        JButton following = CctvUi.secondary("›", "playbackNextDay", () -> changeDay(1));
        prior.setPreferredSize(new Dimension(44, 44)); following.setPreferredSize(new Dimension(44, 44));
        dayLabel.setHorizontalAlignment(SwingConstants.CENTER);
        dayLabel.setPreferredSize(new Dimension(110, 44));
        camera.setName("playbackCameraFilter");
        location.setName("playbackLocationFilter");
        // The "ready" property gates the listener because populateFilters removes and re-adds
        // items, which fires action events; without the gate applyFilters would run on half-built
        // lists.
        for (JComboBox<String> box : List.of(camera, location)) {
            box.setPreferredSize(new Dimension(150, 44));
            box.addActionListener(event -> { if (box.getClientProperty("ready") != null) applyFilters(); });
        }
        speed.setName("cameraPlaybackSpeed"); speed.setPreferredSize(new Dimension(70, 44));
        // A speed change is applied to the open session at once; sessions opened later read
        // speedValue when they start.
        speed.addActionListener(event -> { if (session != null) session.speed(speedValue()); });
        JPanel left = CctvUi.actions(prior, dayLabel, following, today, camera, location);
        bar.add(left);
        bar.add(CctvUi.actions(status,
                CctvUi.secondary("Refresh", "refreshCameraRecordings", () -> load(true)),
                CctvUi.secondary("Back to live", "backToCameraLive", this::back)), BorderLayout.EAST);
        return bar;
    }

    private JComponent recordingRail() {
        Theme.Rounded card = CctvUi.card(new BorderLayout(0, 6), 16);
        card.setBorder(Theme.pad(8, 8)); card.setPreferredSize(new Dimension(235, 1));
        card.setName("playbackRecordingRail");
        JLabel heading = Theme.label("RECORDINGS", 10, CctvUi.SLATE, true);
        card.add(heading, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(recordingRows);
        scroll.setName("playbackRecordingScroller");
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(48);
        card.add(scroll);
        return card;
    }

    private JComponent viewer() {
        Theme.Rounded card = CctvUi.card(new BorderLayout(0, 5), 18);
        card.setBorder(Theme.pad(8, 8));
        JPanel heading = Theme.panel(new BorderLayout(8, 0));
        JPanel words = Theme.column();
        Theme.add(words, context); Theme.add(words, timestamp);
        heading.add(words);
        heading.add(focus, BorderLayout.EAST);
        card.add(heading, BorderLayout.NORTH);
        video.setName("cameraPlaybackViewer");
        card.add(video);
        return card;
    }

    private JComponent footer() {
        Theme.Rounded bar = CctvUi.card(new BorderLayout(0, 2), 16);
        bar.setName("cameraPlaybackFooter"); bar.setBorder(Theme.pad(3, 8));
        timeline.setName("cameraPlaybackTimeline"); timeline.setPreferredSize(new Dimension(1, 44));
        timeline.setToolTipText("Blue is saved video. Grey or empty areas are gaps. Recordings are video only.");
        // Seeks only for changes made by the user and only when the slider is not marked as
        // adjusting; programmatic moves from playbackUpdated are skipped by updatingTimeline.
        timeline.addChangeListener(event -> {
            if (!updatingTimeline && !timeline.getValueIsAdjusting()) seekDaySecond(timeline.getValue());
        });
        bar.add(timeline);
        JPanel transport = Theme.panel(new BorderLayout(8, 0));
        transport.add(CctvUi.actions(previous, backTen, play, forwardTen, next, speed), BorderLayout.WEST);
        bar.add(transport, BorderLayout.SOUTH);
        return bar;
    }

    /**
     * Everything is cleared and the old session closed before the request, so controls stay
     * disabled and the rail shows nothing until loaded or the error callback runs.
     */
    private void load(boolean reconcile) {
        closeSession(); all = List.of(); filtered = List.of(); selected = null; playback = null;
        status.setText("Finding recordings…"); context.setText("Searching " + DAY.format(day));
        timestamp.setText("No recording loaded");
        video.state("Finding recordings…", "Saved video for " + DAY.format(day));
        renderRows(); timeline.segments(List.of(), day, zone);
        setControls(false); dayLabel.setText(DAY.format(day));
        updateTodayState();
        coordinator.recordings(day, zone, configuration, reconcile, this::loaded, error -> {
            // An error that arrives after close is dropped; a null message falls back to advice
            // about the recording drive.
            if (closed) return;
            all = List.of(); filtered = List.of(); selected = null;
            status.setText("Recordings unavailable");
            context.setText(error.getMessage() == null ? "Connect the recording drive and refresh." : error.getMessage());
            timestamp.setText("No recording loaded");
            video.state("Could not open recordings", context.getText());
            renderRows(); timeline.segments(List.of(), day, zone); setControls(false);
        });
    }

    private void updateTodayState() {
        today.setEnabled(!day.equals(LocalDate.now()));
    }

    private void loaded(RecordingSearchResult result) {
        // A result for a different day is dropped, so when the user steps past a day before its
        // search returns, the late result cannot overwrite the newer day.
        if (closed || !day.equals(result.day())) return;
        all = result.segments(); populateFilters(); applyFilters();
    }

    /**
     * The previous camera and location choices are remembered by name, the lists are rebuilt in
     * first-seen order without duplicates, and each choice is restored or reset to the "All"
     * entry; the gate keeps these changes from triggering applyFilters, which loaded calls once
     * afterwards.
     */
    private void populateFilters() {
        String chosenCamera = (String) camera.getSelectedItem();
        String chosenLocation = (String) location.getSelectedItem();
        camera.putClientProperty("ready", null); location.putClientProperty("ready", null);
        camera.removeAllItems(); camera.addItem("All cameras");
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (RecordingSegment value : all) names.add(value.cameraName());
        for (String name : names) camera.addItem(name);
        location.removeAllItems(); location.addItem("All locations");
        LinkedHashSet<String> places = new LinkedHashSet<>();
        for (RecordingSegment value : all) places.add(value.location());
        for (String place : places) location.addItem(place);
        select(camera, chosenCamera); select(location, chosenLocation);
        camera.putClientProperty("ready", Boolean.TRUE); location.putClientProperty("ready", Boolean.TRUE);
    }

    private static void select(JComboBox<String> box, String value) {
        // A null or vanished value matches no item, so the box falls back to index 0, the "All"
        // entry.
        for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).equals(value)) { box.setSelectedIndex(i); return; }
        box.setSelectedIndex(0);
    }

    /**
     * A null combo selection counts as "All", so filtering still works while the boxes are empty.
     */
    private void applyFilters() {
        String named = (String) camera.getSelectedItem(); String place = (String) location.getSelectedItem();
        filtered = all.stream()
                .filter(value -> named == null || "All cameras".equals(named) || value.cameraName().equals(named))
                .filter(value -> place == null || "All locations".equals(place) || value.location().equals(place))
                .sorted(Comparator.comparing(RecordingSegment::startUtc)).toList();
        // Periods split on every state change, so a period's first segment stands for all of them;
        // for example three periods with one missing gives "2 periods", and a single one gives "1
        // period".
        long available = periods().stream()
                .filter(period -> period.segments().get(0).playable()).count();
        status.setText(filtered.isEmpty() ? "No recordings" : available + " period" + (available == 1 ? "" : "s"));
        renderRows(); timeline.segments(filtered, day, zone);
        // The current selection is kept by id when it survives the filter, but updateSelection
        // reopens its session, so it restarts paused at its beginning.
        RecordingSegment keep = selected == null ? null : filtered.stream().filter(item -> item.id().equals(selected.id())).findFirst().orElse(null);
        if (keep != null) { selected = keep; updateSelection(false); return; }
        // Otherwise the newest playable segment is chosen, or null when none is playable, which
        // shows the empty state.
        RecordingSegment latest = filtered.stream().filter(RecordingSegment::playable).max(Comparator.comparing(RecordingSegment::startUtc)).orElse(null);
        selectSegment(latest, false);
    }

    private void renderRows() {
        recordingRows.removeAll();
        List<RecordingPeriod> periods = periods();
        if (periods.isEmpty()) {
            JLabel empty = Theme.label("No saved video for these filters.", 11, CctvUi.SLATE, false);
            empty.setBorder(Theme.pad(10, 5)); Theme.add(recordingRows, empty);
        }
        for (RecordingPeriod value : periods) { JButton row = recordingRow(value); Theme.add(recordingRows, row); Theme.gap(recordingRows, 5); }
        recordingRows.revalidate(); recordingRows.repaint();
    }

    /**
     * Segments are bucketed by camera id in first-seen order; since filtered is sorted by start,
     * each bucket is in start order and neighbours can be compared directly.
     */
    private List<RecordingPeriod> periods() {
        Map<String, List<RecordingSegment>> byCamera = new LinkedHashMap<>();
        for (RecordingSegment value : filtered) byCamera.computeIfAbsent(value.cameraId(), ignored -> new ArrayList<>()).add(value);
        List<RecordingPeriod> result = new ArrayList<>();
        for (List<RecordingSegment> values : byCamera.values()) {
            List<RecordingSegment> current = new ArrayList<>();
            for (RecordingSegment value : values) {
                RecordingSegment prior = current.isEmpty() ? null : current.get(current.size() - 1);
                // Example: a segment ending 10:00:00 followed by one starting 10:00:10 gives a gap
                // of 10 and joins the period, one starting 10:00:20 gives 20 and starts a new one;
                // MAX_VALUE only fills the first slot, which the null check skips.
                long gap = prior == null ? Long.MAX_VALUE : Duration.between(prior.endUtc(), value.startUtc()).toSeconds();
                // A new period starts on a state change, an overlap, or a gap longer than 15 seconds.
                if (prior != null && (prior.state() != value.state() || gap < 0 || gap > 15)) {
                    result.add(new RecordingPeriod(List.copyOf(current))); current.clear();
                }
                current.add(value);
            }
            if (!current.isEmpty()) result.add(new RecordingPeriod(List.copyOf(current)));
        }
        // Periods of all cameras are merged newest first for the rail.
        result.sort(Comparator.comparing(RecordingPeriod::start).reversed());
        return result;
    }

    /**
     * The label, state, id and click action all come from the period's first segment, so clicking
     * a row opens the period at its earliest segment.
     */
    private JButton recordingRow(RecordingPeriod period) {
        RecordingSegment first = period.segments().get(0);
        ZonedDateTime start = period.start().atZone(zone); ZonedDateTime end = period.end().atZone(zone);
        String marker = first.playable() ? "● " : "○ ";
        // The switch expression has no default, so a new segment state must get its own case here.
        String detail = switch (first.state()) {
            case PLAYABLE -> first.location();
            case MISSING -> "file unavailable";
            case RECOVERED -> "recovered";
            case INTERRUPTED -> "interrupted";
        };
        JButton row = CctvUi.secondary("<html><b>" + marker + escape(first.cameraName()) + "</b><br><span style='font-size:9px'>"
                + RANGE.format(start) + "–" + RANGE.format(end) + " · " + escape(detail) + "</span></html>",
                "playbackRecording-" + first.id(), () -> selectSegment(first, false));
        // Rows of non-playable periods are disabled and explain why in their tooltip.
        row.setHorizontalAlignment(SwingConstants.LEFT); row.setEnabled(first.playable());
        row.setToolTipText(first.playable()
                ? period.segments().size() + " recording segment" + (period.segments().size() == 1 ? "" : "s") + " · " + first.location()
                : "This recording cannot be played. Refresh after reconnecting the recording drive.");
        row.setPreferredSize(new Dimension(205, 56)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        // The row is highlighted when any segment of its period is the selected one, including
        // later segments reached by continuePeriod.
        if (selected != null && period.segments().stream().anyMatch(value -> value.id().equals(selected.id())))
            row.putClientProperty("FlatLaf.style", "background: " + Theme.style(ColorToken.CCTV_PLAYBACK_SELECTED) + "; borderColor: " + Theme.style(ColorToken.CCTV_PLAYBACK_SELECTED_EDGE));
        return row;
    }

    /**
     * Ampersand is replaced first so the entities added for angle brackets are not escaped a
     * second time.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The old session is closed and the rail re-rendered before opening, so the highlight follows
     * the new selection; a null value shows the empty state with controls disabled.
     */
    private void selectSegment(RecordingSegment value, boolean autoplay) {
        closeSession(); selected = value; renderRows();
        if (value == null) {
            context.setText("No recording selected"); timestamp.setText("Choose another day or clear the filters.");
            video.state("No recordings found", "Try the previous day or choose another camera.");
            setControls(false); return;
        }
        context.setText(value.cameraName() + " · " + value.location());
        timestamp.setText(TIME.format(value.startUtc().atZone(zone)) + " · paused");
        video.state("Opening recording…", "Newest safe finalized video"); setControls(true);
        // Read after closeSession has incremented the counter, so only this session's callbacks
        // match until the next close.
        long owner = sessionVersion;
        try {
            // Every session starts at offset zero with the current speed; seekDaySecond seeks
            // afterwards when it needs another position.
            session = coordinator.openRecording(value.id(), Duration.ZERO, speedValue(), update -> {
                if (owner == sessionVersion) playbackUpdated(update);
            });
            if (autoplay) session.play();
        } catch (RuntimeException error) { video.state("Recording unavailable", error.getMessage()); setControls(false); }
    }

    private void updateSelection(boolean autoplay) { selectSegment(selected, autoplay); }

    /**
     * An ENDED snapshot first tries to chain into the next segment; when that succeeds the
     * snapshot is dropped because a new session is already open.
     */
    private void playbackUpdated(PlaybackSnapshot value) {
        if (closed) return;
        if (value.state() == PlaybackSnapshot.State.ENDED && continuePeriod()) return;
        playback = value;
        if (value.frame() != null) video.frame(value.frame());
        else if (value.state() == PlaybackSnapshot.State.BUFFERING) video.state("Opening recording…", "This normally takes a moment.");
        // ERROR is checked after the frame so its message replaces any picture from the same
        // snapshot.
        if (value.state() == PlaybackSnapshot.State.ERROR) video.state("Recording could not play", value.detail());
        play.setText(value.state() == PlaybackSnapshot.State.PLAYING ? "Ⅱ Pause" : "▶ Play");
        if (value.recordedAt() != null) {
            timestamp.setText(TIME.format(value.recordedAt().atZone(zone)) + " · " + stateText(value.state()));
            // The guard stops the change listener from turning this position update into a seek.
            updatingTimeline = true; timeline.setValue(secondOfDay(value.recordedAt())); updatingTimeline = false;
        }
        setControls(selected != null && selected.playable() && value.state() != PlaybackSnapshot.State.ERROR);
    }

    /**
     * Finds the earliest playable segment of the same camera that starts after the selected one
     * and opens it with autoplay when the gap fits the same 0 to 15 second rule periods() uses;
     * for example ending 12:00:05 and next starting 12:00:12 gives 7 and playback continues.
     */
    private boolean continuePeriod() {
        if (selected == null) return false;
        RecordingSegment following = filtered.stream()
                .filter(RecordingSegment::playable)
                .filter(value -> value.cameraId().equals(selected.cameraId()) && value.startUtc().isAfter(selected.startUtc()))
                .min(Comparator.comparing(RecordingSegment::startUtc))
                .orElse(null);
        if (following == null) return false;
        long gap = Duration.between(selected.endUtc(), following.startUtc()).toSeconds();
        if (gap >= 0 && gap <= 15) { selectSegment(following, true); return true; }
        return false;
    }

    private static String stateText(PlaybackSnapshot.State state) {
        return switch (state) {
            case BUFFERING -> "opening";
            case PLAYING -> "playing";
            case PAUSED -> "paused";
            case ENDED -> "ended";
            case ERROR -> "needs attention";
            case CLOSED -> "closed";
        };
    }

    private void togglePlay() {
        if (session == null) return;
        // Only a PLAYING snapshot pauses; no snapshot yet, paused, ended or buffering all call
        // play.
        if (playback != null && playback.state() == PlaybackSnapshot.State.PLAYING) session.pause();
        else session.play();
    }

    private void nudge(int seconds) {
        if (session == null || playback == null) return;
        // The step is relative to the last reported position, so nothing happens until the session
        // has sent a snapshot.
        session.seek(playback.position().plusSeconds(seconds));
    }

    /**
     * Steps through playable segments of every camera in start order, not through periods. With
     * nothing selected index is -1, so Next goes to 0; with 3 segments and index 2, Next clamps to
     * 2 and does nothing; an empty list is caught by the isEmpty check.
     */
    private void move(int direction) {
        List<RecordingSegment> playable = filtered.stream().filter(RecordingSegment::playable).toList();
        int index = selected == null ? -1 : playable.indexOf(selected);
        int target = Math.max(0, Math.min(playable.size() - 1, index + direction));
        if (!playable.isEmpty() && target != index) selectSegment(playable.get(target), false);
    }

    private void seekDaySecond(int value) {
        // The slider value is seconds after local midnight; for example 3630 on a segment
        // 01:00:00–01:05:00 finds it, since both ends are inclusive, and gives an offset of 30
        // seconds.
        Instant instant = day.atStartOfDay(zone).plusSeconds(value).toInstant();
        RecordingSegment found = filtered.stream().filter(RecordingSegment::playable)
                .filter(item -> !instant.isBefore(item.startUtc()) && !instant.isAfter(item.endUtc())).findFirst().orElse(null);
        // A time with no playable video drops the selection and session, so the transport controls
        // are disabled until a blue area is chosen.
        if (found == null) {
            closeSession(); selected = null; playback = null; renderRows();
            context.setText("Recording gap"); timestamp.setText(TIME.format(instant.atZone(zone)) + " · no saved video");
            video.state("No video at this time", "Choose a blue part of the timeline."); setControls(false);
            return;
        }
        Duration offset = Duration.between(found.startUtc(), instant);
        if (selected == null || !selected.id().equals(found.id())) {
            // A different segment is opened first and then sought to the offset; within the same
            // segment only the seek is sent.
            selectSegment(found, false);
            if (session != null) session.seek(offset);
        } else if (session != null) {
            session.seek(offset);
        }
    }

    private void setControls(boolean enabled) {
        for (JButton button : List.of(play, previous, next, backTen, forwardTen)) button.setEnabled(enabled);
        // Focus stays enabled while focus mode is on, so the rail can be brought back even without
        // a playable recording.
        focus.setEnabled(focused || enabled);
        // The timeline stays usable whenever any segment passes the filters, because seeking on it
        // can select a recording.
        speed.setEnabled(enabled); timeline.setEnabled(!filtered.isEmpty());
        if (enabled) {
            List<RecordingSegment> playable = filtered.stream().filter(RecordingSegment::playable).toList();
            int index = playable.indexOf(selected);
            // Previous and Next use the same playable list and order as move, so they are disabled
            // exactly when move would do nothing.
            previous.setEnabled(index > 0); next.setEnabled(index >= 0 && index < playable.size() - 1);
        }
    }

    private void changeDay(int amount) { day = day.plusDays(amount); load(false); }

    private void chooseDate() {
        // The picker starts at local midnight of the current day; Cancel leaves the day unchanged,
        // and OK converts the chosen date back through the same zone.
        Date initial = Date.from(day.atStartOfDay(zone).toInstant());
        JSpinner picker = new JSpinner(new SpinnerDateModel(initial, null, null, Calendar.DAY_OF_MONTH));
        picker.setEditor(new JSpinner.DateEditor(picker, "EEE, d MMM yyyy"));
        picker.setPreferredSize(new Dimension(220, 44));
        int chosen = JOptionPane.showConfirmDialog(DialogPlacement.anchor(this), picker, "Choose recording date", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (chosen == JOptionPane.OK_OPTION) { day = ((Date) picker.getValue()).toInstant().atZone(zone).toLocalDate(); load(false); }
    }

    private double speedValue() {
        // Index 1 is 2×, index 2 is 4×, and anything else, including -1 with no selection, plays
        // at 1×.
        return switch (speed.getSelectedIndex()) { case 1 -> 2.0; case 2 -> 4.0; default -> 1.0; };
    }

    /**
     * Hiding the rail needs revalidate so the viewer takes the freed width.
     */
    private void toggleFocus() { focused = !focused; rail.setVisible(!focused); focus.setText(focused ? "Back to recordings" : "Focus"); revalidate(); repaint(); }
    /**
     * Playback is stopped before control passes to the live view.
     */
    private void back() { closeSession(); backLive.run(); }
    /**
     * The version is bumped first so late callbacks are rejected, and the field is cleared before
     * close so any code reached during close sees no session.
     */
    private void closeSession() { sessionVersion++; RecordingPlayback.Session value = session; session = null; playback = null; play.setText("▶ Play"); if (value != null) value.close(); }
    /**
     * Calling close again does nothing.
     */
    @Override public void close() { if (closed) return; closed = true; calendarTimer.stop(); closeSession(); }
    /**
     * Converts to seconds since local midnight for the slider; for example 13:05:30 gives 47130,
     * and only the time of day is used.
     */
    private int secondOfDay(Instant value) { ZonedDateTime local = value.atZone(zone); return Math.min(86_399, local.toLocalTime().toSecondOfDay()); }

    /**
     * Shows either the latest frame or a title and detail message; setting one clears the other.
     */
    private static final class VideoCanvas extends JPanel {
        private BufferedImage image; private String title = ""; private String detail = "";
        VideoCanvas() { setOpaque(true); setBackground(CctvUi.VIDEO); setMinimumSize(new Dimension(200, 180)); }
        void frame(BufferedImage value) { image = value; title = ""; detail = ""; repaint(); }
        void state(String title, String detail) { image = null; this.title = title; this.detail = detail == null ? "" : detail; repaint(); }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            if (image != null) {
                // The frame is fitted without changing its aspect ratio and centred; for example
                // 1920×1080 in a 960×720 panel scales by 0.5 to 960×540 with 90 pixels above and
                // below.
                double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
                int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
                g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            } else {
                g.setColor(Theme.fixed(FixedColorToken.VIDEO_STATE_TITLE)); g.setFont(Theme.font(16, true));
                // Text is centred but starts at least 12 pixels from the left edge when it is
                // wider than the panel.
                int x = Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(title)) / 2); g.drawString(title, x, getHeight() / 2 - 5);
                g.setColor(Theme.fixed(FixedColorToken.VIDEO_STATE_DETAIL)); g.setFont(Theme.font(11, false));
                x = Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(detail)) / 2); g.drawString(detail, x, getHeight() / 2 + 18);
            }
            g.dispose();
        }
    }

    /**
     * A slider from 0 to 86399 seconds of the day that paints its own track, coloured segments,
     * hour ticks and cursor, and takes its value straight from mouse position.
     */
    private static final class DayTimeline extends JSlider {
        private List<RecordingSegment> segments = List.of(); private LocalDate day; private ZoneId zone;
        DayTimeline() { super(0, 86_399, 0); setOpaque(false); setFocusable(true); setToolTipText("Drag or use arrow keys to choose a time");
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { setFrom(e); }
                @Override public void mouseReleased(MouseEvent e) { setFrom(e); }
            });
            addMouseMotionListener(new MouseMotionAdapter() { @Override public void mouseDragged(MouseEvent e) { setFrom(e); } });
        }
        /**
         * The list is stored as given and only read while painting.
         */
        void segments(List<RecordingSegment> values, LocalDate date, ZoneId zone) { segments = values; day = date; this.zone = zone; repaint(); }
        private void setFrom(MouseEvent event) {
            // The 8-pixel inset on both sides matches the painted track; for example a width of
            // 216 leaves 200, a click at x 108 maps to 100, and 100/200 × 86399 rounds to 43200,
            // noon.
            int width = Math.max(1, getWidth() - 16); int x = Math.max(0, Math.min(width, event.getX() - 8));
            setValue((int) Math.round((double) x / width * getMaximum()));
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            int x = 8, w = Math.max(1, getWidth() - 16), y = 9;
            g.setColor(Theme.color(ColorToken.CCTV_TIMELINE)); g.fillRoundRect(x, y, w, 12, 10, 10);
            if (day != null && zone != null) for (RecordingSegment segment : segments) {
                // Offsets are measured from local midnight and clamped to 0–86400, so a segment
                // crossing midnight is cut at the track edge.
                long from = Math.max(0, Duration.between(day.atStartOfDay(zone).toInstant(), segment.startUtc()).toSeconds());
                long to = Math.min(86_400, Duration.between(day.atStartOfDay(zone).toInstant(), segment.endUtc()).toSeconds());
                // Very short segments are drawn at least 7 pixels wide to stay visible; for
                // example on a 200-pixel track 06:00–06:10 starts at x 58 and would be only 1
                // pixel wide.
                int sx = x + (int) (w * (from / 86_400.0)); int sw = Math.max(7, (int) (w * ((to - from) / 86_400.0)));
                // Playable segments are blue, missing ones red, and recovered or interrupted ones
                // use the interrupted colour.
                g.setColor(segment.playable() ? Theme.BLUE : segment.state() == RecordingSegment.State.MISSING ? CctvUi.RED : Theme.color(ColorToken.CCTV_TIMELINE_INTERRUPTED));
                g.fillRoundRect(sx, y, sw, 12, 7, 7);
            }
            g.setFont(Theme.font(9, false)); g.setColor(CctvUi.SLATE);
            // Ticks every six hours; the "24" label is right-aligned to its tick so it stays
            // inside the track.
            for (int hour : new int[]{0, 6, 12, 18, 24}) { int tick = x + (int) (w * (hour / 24.0)); g.drawLine(tick, y + 14, tick, y + 17); String text = String.format(Locale.ROOT, "%02d", hour); int tx = hour == 24 ? tick - g.getFontMetrics().stringWidth(text) : tick; g.drawString(text, tx, y + 29); }
            // The cursor is a 4-pixel bar at the current value's share of the day.
            int cursor = x + (int) (w * (getValue() / 86_400.0)); g.setColor(Theme.color(ColorToken.CCTV_TIMELINE_CURSOR)); g.fillRoundRect(cursor - 2, y - 4, 4, 20, 4, 4);
            g.dispose();
        }
    }
}
