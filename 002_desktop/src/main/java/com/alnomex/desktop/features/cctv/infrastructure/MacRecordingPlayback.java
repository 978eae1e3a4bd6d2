/*
 * Finds a store's recordings for one local day and plays chosen segments through MacPlaybackMedia.
 * search runs on one background thread: it picks the storage root from the policy store,
 * optionally reconciles the SQLite catalog, keeps the segments overlapping the day, sorts them,
 * and publishes the playable ones as handles when it is still the store's newest search. open
 * accepts only segment ids from those handles and starts a LocalSession, whose own worker drains
 * play, pause, seek and speed requests by generation number. Every probe or decode runs under a
 * registered Attempt, so close and a release failure can cancel all of them; after a release
 * failure, new sessions are refused.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.RecordingPlayback;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.PlaybackSnapshot;
import com.alnomex.desktop.features.cctv.model.RecordingSearchResult;
import com.alnomex.desktop.features.cctv.model.RecordingSegment;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class MacRecordingPlayback implements RecordingPlayback {
  private final Path dataDirectory;
  private final FileRecordingPolicyStore policies;
  private final MacPlaybackMedia media;
  /**
   * One worker with 32 queue slots, so a submission arriving while one search runs and 32 wait is
   * rejected, and the caller gets the "already in progress" message.
   */
  private final ExecutorService searches = new ThreadPoolExecutor(1, 1, 0L,
      TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32), task -> daemon(task, "mac-recording-search"));
  /**
   * Store id to segment id to segment, holding only playable segments from the newest search per
   * store; open looks segments up here and nowhere else.
   */
  private final Map<String, Map<String, RecordingSegment>> handles = new ConcurrentHashMap<>();
  /**
   * Per-store counter bumped by each search, so a search publishes handles only if no later search
   * for that store started meanwhile.
   */
  private final Map<String, AtomicLong> requests = new ConcurrentHashMap<>();
  /**
   * Results still outstanding, so close can fail them instead of leaving callers waiting.
   */
  private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
  /**
   * Live attempts from searches and sessions alike; close and failMedia cancel everything in this
   * set.
   */
  private final Set<MacPlaybackMedia.Attempt> mediaAttempts = ConcurrentHashMap.newKeySet();
  /**
   * Guards registration against failMedia and close, so an attempt created at the same moment is
   * either cancelled by them or sees the flag and cancels itself.
   */
  private final Object mediaOwnership = new Object();
  private final Set<LocalSession> sessions = ConcurrentHashMap.newKeySet();
  private SqliteRecordingCatalog catalog;
  private volatile boolean closed;
  /**
   * Sticky: once set, it is never cleared, and it blocks later probing, decoding and opening.
   */
  private volatile boolean mediaReleaseFailed;

  MacRecordingPlayback(Path dataDirectory) {
    this(dataDirectory, new MacPlaybackMedia());
  }

  MacRecordingPlayback(Path dataDirectory, MacPlaybackMedia media) {
    this.dataDirectory = dataDirectory;
    this.media = media;
    this.policies = new FileRecordingPolicyStore(dataDirectory);
  }

  @Override
  public CompletionStage<RecordingSearchResult> search(CctvScope scope,
      long requestId, LocalDate day, ZoneId zone, CameraConfiguration cameras, boolean reconcile) {
    CompletableFuture<RecordingSearchResult> result = new CompletableFuture<>();
    synchronized (this) {
      if (closed) {
        return CompletableFuture.failedFuture(new IllegalStateException("Playback is closed."));
      }
      AtomicLong latest = requests.computeIfAbsent(scope.storeId(), ignored -> new AtomicLong(Long.MIN_VALUE));
      long searchOwner = latest.incrementAndGet();
      pending.add(result);
      try {
        // Submitted while holding the instance lock, so close cannot run between the closed check
        // and the submission.
        searches.execute(() -> {
          try {
            if (closed || result.isCancelled()) return;
            // Without a configuration or with a blank display path, the fallback is
            // dataDirectory/recordings; the stored policy may still name another path.
            String fallback = cameras == null || cameras.storageDisplayPath().isBlank()
                ? dataDirectory.resolve("recordings").toString()
                : cameras.storageDisplayPath();
            Path root = Path.of(policies.load(scope, fallback).storagePath()).toAbsolutePath().normalize();
            // toRealPath fails on absent paths, so links are resolved only when the folder exists.
            if (Files.exists(root)) root = root.toRealPath();
            SqliteRecordingCatalog db = catalog();
            Path selectedRoot = root;
            // Reconciling before find lets the catalog reflect the folder's current files; the
            // callback returns null only because it must yield a value.
            if (reconcile) MacRecordingFiles.inspect(() -> {
              db.reconcile(selectedRoot, scope, false);
              return null;
            });
            // Day window is [from, to) in the given zone, so a daylight-saving day spans 23 or 25
            // hours.
            Instant from = day.atStartOfDay(zone).toInstant();
            Instant to = day.plusDays(1).atStartOfDay(zone).toInstant();
            List<RecordingSegment> segments = new ArrayList<>();
            Map<String, RecordingSegment> resolved = new HashMap<>();
            for (SqliteRecordingCatalog.CatalogEntry entry : db.find(scope, day, zone, cameras, root)) {
              if (closed || result.isCancelled()) return;
              RecordingSegment segment = entry.segment();
              if (segment.playable()) {
                try {
                  db.resolve(scope, segment.id());
                } catch (Exception missing) {
                  segment = state(segment, RecordingSegment.State.MISSING);
                }
              }
              if (segment.playable()) segment = repairRecovered(scope, segment, result);
              // Segments whose end is not after their start count as one second long, so
              // start=end=10:00:00 becomes 10:00:00–10:00:01 and can still overlap the day.
              Instant end = segment.endUtc().isAfter(segment.startUtc())
                  ? segment.endUtc() : segment.startUtc().plusSeconds(1);
              // Half-open overlap: a segment ending exactly at midnight belongs only to the
              // earlier day.
              if (segment.startUtc().isBefore(to) && end.isAfter(from)) {
                segments.add(segment);
                if (segment.playable()) resolved.put(segment.id(), segment);
              }
            }
            // Start time, then camera, then id, so equal start times still give a stable order.
            segments.sort(Comparator.comparing(RecordingSegment::startUtc)
                .thenComparing(RecordingSegment::cameraId).thenComparing(RecordingSegment::id));
            synchronized (this) {
              // Rechecked under the lock so a close that has already cleared handles is not
              // undone.
              if (closed || result.isCancelled()) return;
              // A stale search still completes its own result but leaves the newer search's
              // handles in place.
              if (latest.get() == searchOwner) handles.put(scope.storeId(), Map.copyOf(resolved));
            }
            result.complete(new RecordingSearchResult(requestId, Instant.now(), day, segments,
                segments.isEmpty() ? "No recordings match this day." : segments.size() + " recording files found"));
          } catch (Exception failure) {
            // Any failure is reduced to a user message; the release-failure text takes priority
            // because no further media work can succeed.
            result.completeExceptionally(new IllegalStateException(mediaReleaseFailed
                ? MacPlaybackMedia.releaseFailure().getMessage()
                : "Recordings could not be opened. Check access to the recording folder, then refresh."));
          } finally {
            pending.remove(result);
          }
        });
      } catch (RejectedExecutionException error) {
        // Rejection also happens after close has shut the executor down; the future is removed so
        // close does not touch it.
        pending.remove(result);
        result.completeExceptionally(new IllegalStateException(
            "A recording search is already in progress. Try again shortly."));
      }
    }
    return result;
  }

  private MacPlaybackMedia.Attempt newAttempt() {
    MacPlaybackMedia.Attempt attempt;
    synchronized (mediaOwnership) {
      attempt = new MacPlaybackMedia.Attempt();
      mediaAttempts.add(attempt);
      // The attempt is registered before the flags are read, so a caller arriving after close or a
      // release failure gets an already-cancelled attempt and its probe stops.
      if (closed || mediaReleaseFailed) attempt.cancel();
    }
    return attempt;
  }

  private void failMedia() {
    synchronized (mediaOwnership) {
      mediaReleaseFailed = true;
      mediaAttempts.forEach(MacPlaybackMedia.Attempt::cancel);
    }
  }

  /**
   * A recovered segment whose end is not after its start gets timing from the file: the stored
   * start is taken as the end, and the start moves back by the probed length. E.g. start 12:00:10
   * with a 9.5 s probe gives 12:00:00.5–12:00:10, also written to the catalog.
   */
  private RecordingSegment repairRecovered(CctvScope scope, RecordingSegment segment,
      CompletableFuture<?> result) {
    if (segment.state() != RecordingSegment.State.RECOVERED
        || segment.endUtc().isAfter(segment.startUtc())) return segment;
    MacPlaybackMedia.Attempt attempt = newAttempt();
    MacRecordingFiles.Lease lease = null;
    // Cancelling the search future cancels the probe too.
    result.whenComplete((value, error) -> {
      if (result.isCancelled()) attempt.cancel();
    });
    try {
      if (closed || result.isCancelled()) return segment;
      if (mediaReleaseFailed) throw MacPlaybackMedia.releaseFailure();
      SqliteRecordingCatalog db = catalog();
      lease = MacRecordingFiles.read(() -> db.resolve(scope, segment.id()));
      Duration duration = media.probe(lease.file(), attempt);
      // Probes under 250 ms are not trusted to fix the timing.
      if (duration.compareTo(Duration.ofMillis(250)) < 0) return segment;
      Instant start = segment.startUtc().minus(duration);
      Instant end = segment.startUtc();
      catalog().repairRecoveredTiming(scope, segment.id(), start, end);
      return new RecordingSegment(
          segment.id(), segment.cameraId(), segment.cameraName(), segment.location(),
          start, end, segment.bytes(), segment.width(), segment.height(),
          segment.fps(), segment.state(), segment.audio());
    } catch (Exception ignored) {
      return segment;
    } finally {
      attempt.cancel();
      // A failed release overrides the return value: it marks media as failed and throws, which
      // reaches search's catch and yields the release-failure message.
      if (!attempt.release()) {
        failMedia();
        throw new IllegalStateException(MacPlaybackMedia.releaseFailure().getMessage());
      }
      mediaAttempts.remove(attempt);
      if (lease != null) lease.close();
    }
  }

  /**
   * Lazily opens the catalog under the instance lock, so searches and sessions share one instance
   * until close.
   */
  private synchronized SqliteRecordingCatalog catalog() throws Exception {
    if (closed) throw new IllegalStateException("Playback is closed.");
    if (catalog == null) catalog = new SqliteRecordingCatalog(dataDirectory);
    return catalog;
  }

  @Override
  public synchronized Session open(CctvScope scope, String segmentId,
      Duration position, double speed, Consumer<PlaybackSnapshot> updates) {
    if (closed) throw new IllegalStateException("Playback is closed.");
    if (mediaReleaseFailed) throw new IllegalStateException(MacPlaybackMedia.releaseFailure().getMessage());
    RecordingSegment segment = handles.getOrDefault(scope.storeId(), Map.of()).get(segmentId);
    if (segment == null) {
      throw new IllegalArgumentException("Refresh recordings before opening this video.");
    }
    // Sessions leave this set only when their worker handles the close, so a just-closed session
    // can briefly still count toward the limit of 8.
    if (sessions.size() >= 8) {
      throw new IllegalStateException("Close another recording before opening this video.");
    }
    LocalSession session = new LocalSession(scope, segment, position, speed, Objects.requireNonNull(updates));
    sessions.add(session);
    session.start();
    return session;
  }

  /**
   * Holds one open recording. Public methods change state under the session monitor and then call
   * request; drain copies that state on the worker thread and probes and decodes outside the lock.
   */
  private final class LocalSession implements Session {
    private final CctvScope scope;
    private final RecordingSegment segment;
    private final Consumer<PlaybackSnapshot> updates;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
        task -> daemon(task, "mac-recording-playback"));
    /**
     * position and duration start from catalog data; duration is replaced by the probed length on
     * the first frame request.
     */
    private Duration position;
    private Duration duration;
    /**
     * Each request increments this; results, emits and state changes from an older generation are
     * discarded.
     */
    private long generation;
    private double speed;
    private boolean playing;
    private boolean stopped;
    /**
     * True while a drain task is queued or running, so each session has at most one.
     */
    private boolean draining;
    /**
     * render says whether the next drain must decode; awaitingFrame stays true until a frame
     * arrives after a request that needed one.
     */
    private boolean render = true;
    private boolean awaitingFrame = true;
    private boolean releaseFailed;
    private BufferedImage frame;
    private MacPlaybackMedia.Attempt active;
    private MacRecordingFiles.Lease lease;

    LocalSession(CctvScope scope, RecordingSegment segment, Duration position, double speed,
        Consumer<PlaybackSnapshot> updates) {
      this.scope = scope;
      this.segment = segment;
      this.duration = segment.duration();
      this.position = clamp(position, duration);
      this.speed = validSpeed(speed);
      this.updates = updates;
    }

    synchronized void start() {
      request(true);
    }

    @Override
    public synchronized void play() {
      if (stopped || releaseFailed || playing) return;
      // Pressing play at or past the end restarts from zero.
      if (position.compareTo(duration) >= 0) position = Duration.ZERO;
      playing = true;
      request(true);
    }

    @Override
    public synchronized void pause() {
      if (stopped || !playing) return;
      position = current();
      playing = false;
      // Pausing needs a decode only when no frame has been shown yet.
      request(awaitingFrame || frame == null);
    }

    @Override
    public synchronized void seek(Duration value) {
      if (stopped || releaseFailed) return;
      position = clamp(value, duration);
      request(true);
    }

    @Override
    public synchronized void speed(double value) {
      // Unsupported speeds map to 1, so asking for 3 while at 1 does nothing.
      if (stopped || releaseFailed || validSpeed(value) == speed) return;
      position = current();
      speed = validSpeed(value);
      request(playing || awaitingFrame || frame == null);
    }

    /**
     * Callers hold the session lock. Cancelling the active attempt unblocks a running probe or
     * decode so the worker moves to the new generation.
     */
    private void request(boolean needsFrame) {
      generation++;
      render = needsFrame;
      if (needsFrame) awaitingFrame = true;
      if (active != null) active.cancel();
      if (!draining) {
        draining = true;
        worker.execute(this::drain);
      }
    }

    // Serves requests until no newer generation arrived while the last one was handled.
    private void drain() {
      for (;;) {
        long owner;
        Duration at;
        double rate;
        boolean continuous;
        boolean needsFrame;
        boolean closing;
        MacPlaybackMedia.Attempt attempt;
        synchronized (this) {
          owner = generation;
          at = position;
          rate = speed;
          continuous = playing;
          needsFrame = render;
          closing = stopped;
          // The attempt is created with the other fields, so a request made later cancels exactly
          // this one.
          attempt = newAttempt();
          active = attempt;
        }
        if (closing) {
          // After a release failure the lease stays open; otherwise it is closed before CLOSED is
          // emitted and the session frees its slot.
          if (!releaseFailed && lease != null) {
            lease.close();
            lease = null;
          }
          emit(owner, PlaybackSnapshot.State.CLOSED, "Closed");
          mediaAttempts.remove(attempt);
          sessions.remove(this);
          worker.shutdown();
          return;
        }
        // The label lets the pause-only path skip decoding yet still run the finally that releases
        // the attempt.
        frameRequest:
        try {
          if (releaseFailed || mediaReleaseFailed) throw MacPlaybackMedia.releaseFailure();
          if (!needsFrame) {
            emit(owner, PlaybackSnapshot.State.PAUSED, "Paused · " + (int) rate + "×");
            break frameRequest;
          }
          emit(owner, PlaybackSnapshot.State.BUFFERING, "Opening recording…");
          Path file;
          try {
            // The lease is opened once and reused for later seeks and speed changes.
            if (lease == null) {
              SqliteRecordingCatalog db = catalog();
              lease = MacRecordingFiles.read(() -> db.resolve(scope, segment.id()));
            }
            file = lease.file();
          } catch (Exception missing) {
            throw new MacPlaybackMedia.Failure(
                "This recording is unavailable. Check its folder, then refresh recordings.");
          }
          Duration length = media.probe(file, attempt);
          synchronized (this) {
            // A newer request arrived during the probe; continue still runs the finally, then
            // serves the newer generation.
            if (owner != generation) continue;
            duration = length;
            position = clamp(at, length);
          }
          Duration selected = clamp(at, length);
          // A position at or past the end decodes from 125 ms before it, or from zero if shorter,
          // so a last frame can be shown: with a 10 s length it decodes from 9.875 s.
          Duration decodeAt = selected.compareTo(length) >= 0
              ? length.minusMillis(Math.min(125, length.toMillis())) : selected;
          boolean end = selected.compareTo(length) >= 0;
          media.decode(file, decodeAt, rate, continuous && !end, attempt, (image, offset) -> {
            synchronized (this) {
              if (owner != generation || stopped) return;
              frame = image;
              awaitingFrame = false;
              // Positions come from the selected time plus the callback's offset, clamped to
              // duration.
              position = clamp(selected.plus(offset), duration);
            }
            emit(owner, continuous && !end ? PlaybackSnapshot.State.PLAYING : PlaybackSnapshot.State.PAUSED,
                continuous && !end ? "Playing " + (int) rate + "×" : "Ready");
          });
          // When decode returns while playing and no newer request exists, the recording has run
          // to its end.
          if (continuous) {
            synchronized (this) {
              if (owner != generation || stopped) continue;
              position = duration;
              playing = false;
            }
            emit(owner, PlaybackSnapshot.State.ENDED, "Recording ended");
          }
        } catch (Exception error) {
          synchronized (this) {
            // An error that leaves the attempt unreleased makes this session and all media work
            // fail from now on.
            if (attempt.unreleased()) {
              releaseFailed = true;
              failMedia();
            }
            if (owner == generation && !stopped) {
              position = current();
              playing = false;
            }
          }
          // Release failure first, then the media layers' own messages, else a generic text.
          String detail = mediaReleaseFailed
              ? MacPlaybackMedia.releaseFailure().getMessage()
              : error instanceof MacMediaBinary.Failure || error instanceof MacPlaybackMedia.Failure
              ? error.getMessage()
              : "This recording could not be played. Refresh recordings or choose another video.";
          emit(owner, PlaybackSnapshot.State.ERROR, detail);
        } finally {
          // A failed release keeps the attempt registered; a clean one removes it.
          if (!attempt.release()) {
            synchronized (this) {
              releaseFailed = true;
              failMedia();
            }
          } else {
            mediaAttempts.remove(attempt);
          }
        }
        synchronized (this) {
          active = null;
          // The loop ends only when no newer request arrived; draining is cleared under the lock
          // so the next request schedules a new drain.
          if (owner == generation) {
            draining = false;
            return;
          }
        }
      }
    }

    private Duration current() {
      return clamp(position, duration);
    }

    private void emit(long owner, PlaybackSnapshot.State state, String detail) {
      final PlaybackSnapshot snapshot;
      synchronized (this) {
        // Stale generations are dropped; after stop only CLOSED goes out.
        if (owner != generation || (stopped && state != PlaybackSnapshot.State.CLOSED)) return;
        Duration now = current();
        snapshot = new PlaybackSnapshot(state, frame, now, duration,
            wallTime(segment, now, duration), detail);
      }
      try {
        // Listener exceptions are swallowed so one bad listener cannot stop the worker.
        updates.accept(snapshot);
      } catch (RuntimeException ignored) {
      }
    }

    @Override
    public synchronized void close() {
      if (stopped) return;
      position = current();
      stopped = true;
      playing = false;
      request(false);
    }
  }

  /**
   * Maps playback position proportionally onto the captured span: with duration 60 s, position 15
   * s and a 120 s capture, the result is start plus 30 s. A zero duration gives the start, a full
   * ratio the end.
   */
  static Instant wallTime(RecordingSegment segment, Duration position, Duration duration) {
    double seconds = duration.toMillis() / 1000.0;
    double ratio = seconds <= 0 ? 0 : Math.max(0, Math.min(1, position.toMillis() / 1000.0 / seconds));
    if (ratio >= 1) return segment.endUtc();
    Duration captured = Duration.between(segment.startUtc(), segment.endUtc());
    return segment.startUtc().plusMillis((long) (captured.toMillis() * ratio));
  }

  private static Duration clamp(Duration value, Duration max) {
    // Null or negative values become zero; callers pass the current duration as max.
    if (value == null || value.isNegative()) return Duration.ZERO;
    return value.compareTo(max) > 0 ? max : value;
  }

  private static double validSpeed(double value) {
    return value == 2 || value == 4 ? value : 1;
  }

  /**
   * Copies every field except state.
   */
  private static RecordingSegment state(RecordingSegment v, RecordingSegment.State state) {
    return new RecordingSegment(v.id(), v.cameraId(), v.cameraName(), v.location(), v.startUtc(), v.endUtc(),
        v.bytes(), v.width(), v.height(), v.fps(), state, v.audio());
  }

  /**
   * Daemon threads, so search, playback and catalog-close workers never keep the JVM running.
   */
  private static Thread daemon(Runnable task, String name) {
    Thread t = new Thread(task, name);
    t.setDaemon(true);
    return t;
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    for (LocalSession session : List.copyOf(sessions)) session.close();
    synchronized (mediaOwnership) {
      mediaAttempts.forEach(MacPlaybackMedia.Attempt::cancel);
    }
    pending.forEach(value -> value.completeExceptionally(new IllegalStateException("Playback is closed.")));
    pending.clear();
    handles.clear();
    requests.clear();
    searches.shutdownNow();
    SqliteRecordingCatalog db = catalog;
    if (db != null) daemon(db::close, "mac-playback-catalog-close").start();
  }
}
