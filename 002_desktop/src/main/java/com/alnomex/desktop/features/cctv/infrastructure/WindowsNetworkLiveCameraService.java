/*
 * Streams video from saved network cameras by starting an ffmpeg child per feed. The child reads
 * the camera's RTSP stream through a local PinnedRtspProxy and writes MJPEG to stdout, which is
 * cut into JPEGs, decoded and pushed to a listener as LiveCameraSnapshot values. open keeps at
 * most one NetworkFeed per camera id in a concurrent map, stopping any older feed before the new
 * one's run is queued on a fixed worker pool. Each run loads the saved connection and credentials,
 * pipes a concat manifest carrying percent-encoded credentials into ffmpeg's stdin, then reads
 * frames. A per-feed generation counter tags every run so that stale runs stop publishing once
 * restart or stop bumps it. firstFrame reuses the same command, manifest and parser for a one-shot
 * test image.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraCredentialStore;
import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Opens only operator-saved RTSP streams and publishes bounded MJPEG frames. */
final class WindowsNetworkLiveCameraService implements LiveCameraService {
	/**
	 * 4 MiB (4,194,304 bytes) cap on one JPEG; readFrame fails once a buffered frame passes it, so
	 * a stream that never sends an end marker cannot grow memory without limit.
	 */
	private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;

	private final NetworkCameraConnectionStore connections;
	private final CameraCredentialStore credentials;
	private final Clock clock;
	private final ExecutorService workers;
	/**
	 * open replaces a camera's entry, and a feed's close removes only itself, so a newer feed for
	 * the same id is never dropped by an older one closing.
	 */
	private final Map<String, NetworkFeed> feeds = new ConcurrentHashMap<>();
	/**
	 * Volatile because feeds on worker threads read it in current, start and publish to stop work
	 * after close.
	 */
	private volatile boolean closed;

	/**
	 * Keeps connections and credentials in two subdirectories of the given directory and stamps
	 * snapshots in UTC.
	 */
	WindowsNetworkLiveCameraService(Path directory) {
		this(new DpapiNetworkCameraConnectionStore(directory.resolve("network-connections")),
				new DpapiCameraCredentialStore(directory.resolve("camera-credentials")), Clock.systemUTC());
	}

	WindowsNetworkLiveCameraService(NetworkCameraConnectionStore connections,
			CameraCredentialStore credentials, Clock clock) {
		this.connections = connections;
		this.credentials = credentials;
		this.clock = clock;
		// Exactly 32 daemon threads and a 32-slot queue; each run holds a thread for its whole
		// stream, and once 32 tasks run and 32 wait, the next submit or execute throws
		// RejectedExecutionException under AbortPolicy.
		this.workers = new ThreadPoolExecutor(32, 32, 30L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<>(32), runnable -> {
					Thread thread = new Thread(runnable, "cctv-network-live");
					thread.setDaemon(true);
					return thread;
				}, new ThreadPoolExecutor.AbortPolicy());
	}

	@Override
	public Feed open(CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
		if (closed) {
			throw new IllegalStateException("Live camera service is closed");
		}
		if (camera.source() != CameraProfile.Source.NETWORK) {
			throw new IllegalArgumentException("Only saved network cameras can open here");
		}
		NetworkFeed feed = new NetworkFeed(scope, camera, updates);
		// The old feed's process is destroyed inside stopAsync before feed::start is queued, so
		// two children for one camera are not started by this path together.
		NetworkFeed old = feeds.put(camera.id(), feed);
		// Sent before any run exists, through the epoch-free publish.
		feed.publish(new LiveCameraSnapshot(LiveCameraSnapshot.State.CONNECTING, null,
				clock.instant(), "Connecting securely…"));
		if (old == null) {
			feed.start();
		} else {
			old.stopAsync(feed::start);
		}
		return feed;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Copied before clearing so each feed that was active is stopped once from this loop.
		Set<NetworkFeed> active = Set.copyOf(feeds.values());
		feeds.clear();
		for (NetworkFeed feed : active) {
			feed.stopAsync(null);
		}
		workers.shutdown();
		connections.close();
		credentials.close();
	}

	/**
	 * stopped is one-way; task and process are the handles that restart and stopAsync use to tear
	 * down the current run from another thread.
	 */
	private final class NetworkFeed implements LiveCameraService.Feed {
		final com.alnomex.desktop.features.cctv.model.CctvScope scope;
		final ConfiguredCamera camera;
		final Consumer<LiveCameraSnapshot> updates;
		final AtomicBoolean stopped = new AtomicBoolean();
		final AtomicLong generation = new AtomicLong();
		volatile Future<?> task;
		volatile Process process;

		NetworkFeed(com.alnomex.desktop.features.cctv.model.CctvScope scope,
				ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
			this.scope = scope;
			this.camera = camera;
			this.updates = updates;
		}

		/**
		 * Returns silently after stop or service close, so a start queued by open does nothing if
		 * that feed was closed meanwhile.
		 */
		void start() {
			if (closed || stopped.get()) {
				return;
			}
			// Incrementing before submit makes any earlier run stale before the new one begins.
			long epoch = generation.incrementAndGet();
			task = workers.submit(() -> run(epoch));
		}

		void run(long epoch) {
			OnvifNetworkCameraConnector.ResolvedCamera resolved = null;
			Process child = null;
			PinnedRtspProxy proxy = null;
			try {
				// A missing connection becomes a message containing "sign", which friendly turns
				// into the sign-in prompt.
				NetworkCameraConnectionStore.Connection saved = connections.load(scope, camera.id())
						.toCompletableFuture()
						.get(8, TimeUnit.SECONDS)
						.orElseThrow(() -> new IOException("This camera needs to be signed in again"));
				// A non-blank retired reference means the old credential is deleted and the
				// connection rewritten with only the current reference; any failure except
				// interruption is ignored and streaming continues.
				if (!saved.retiredCredentialReference().isBlank()) {
					try {
						credentials.remove(scope, saved.retiredCredentialReference())
								.thenCompose(ignored -> connections.save(scope,
										new NetworkCameraConnectionStore.Connection(
										saved.cameraId(), saved.streamUri(), saved.credentialReference())))
								.toCompletableFuture().get(8, TimeUnit.SECONDS);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						throw interrupted;
					} catch (Exception ignored) {
						// The committed credential remains valid and can be cleaned later.
					}
				}
				CameraCredentials signIn = credentials.load(scope, saved.credentialReference())
						.toCompletableFuture().get(8, TimeUnit.SECONDS);
				resolved = new OnvifNetworkCameraConnector.ResolvedCamera(saved.streamUri(), signIn);
				Path ffmpeg = LocalCctvRuntime.FfmpegBinary.find();
				proxy = new PinnedRtspProxy(resolved.streamUri());
				List<String> command = command(ffmpeg);
				// stderr is discarded so ffmpeg never blocks on an unread pipe; only stdout is
				// consumed.
				child = new ProcessBuilder(command)
						.redirectError(ProcessBuilder.Redirect.DISCARD)
						.start();
				// Stored so restart and stopAsync on other threads can destroy this child.
				process = child;
				// Credentials reach ffmpeg over stdin rather than its argument list; closing stdin
				// marks the end of the concat list, and the manifest bytes are zeroed after
				// writing.
				try (OutputStream input = child.getOutputStream()) {
					byte[] manifest = manifest(proxy.localUri(), resolved.credentials());
					try {
						input.write(manifest);
						input.flush();
					} finally {
						Arrays.fill(manifest, (byte) 0);
					}
				}
				// Credentials are released before the long frame loop; nulling prevents a second
				// close in finally.
				resolved.close();
				resolved = null;
				readFrames(epoch, child.getInputStream());
				// readFrames also returns when the run is no longer current; only a stream that
				// ended while still current is reported.
				if (current(epoch)) {
					throw new IOException("Camera video stopped");
				}
			} catch (Exception e) {
				// Errors caused by restart or stop, such as interruption or a killed child, stay
				// silent because the run is stale.
				if (current(epoch)) {
					publish(epoch, new LiveCameraSnapshot(LiveCameraSnapshot.State.ATTENTION, null,
							clock.instant(), friendly(e)));
				}
			} finally {
				if (resolved != null) {
					resolved.close();
				}
				stop(child);
				if (proxy != null) {
					proxy.close();
				}
				// Cleared only if it still refers to this run's child, so a newer run's process
				// handle survives.
				if (process == child) {
					process = null;
				}
			}
		}

		/**
		 * current is checked before each frame, so a stale run publishes nothing more and exits
		 * after its current read returns.
		 */
		void readFrames(long epoch, InputStream input) throws IOException {
			while (current(epoch)) {
				BufferedImage image = readFrame(input);
				if (image == null) {
					return;
				}
				publish(epoch, new LiveCameraSnapshot(LiveCameraSnapshot.State.LIVE, image,
						clock.instant(), "Live"));
			}
		}

		/**
		 * True only while the feed is not stopped, the service is open and no newer generation
		 * exists.
		 */
		boolean current(long epoch) {
			return !stopped.get() && !closed && generation.get() == epoch;
		}

		/**
		 * Checks only stopped and closed, for the CONNECTING message sent before the first
		 * generation.
		 */
		void publish(LiveCameraSnapshot value) {
			if (!stopped.get() && !closed) {
				try {
					updates.accept(value);
				} catch (RuntimeException ignored) {
					// A failing listener must not stop the feed.
				}
			}
		}

		void publish(long epoch, LiveCameraSnapshot value) {
			if (current(epoch)) {
				try {
					updates.accept(value);
				} catch (RuntimeException ignored) {
					// A failing listener must not stop frame reading.
				}
			}
		}

		@Override
		public String cameraId() {
			return camera.id();
		}

		@Override
		public void restart() {
			if (stopped.get() || closed) {
				return;
			}
			generation.incrementAndGet();
			Process current = process;
			process = null;
			stop(current);
			Future<?> active = task;
			if (active != null) {
				active.cancel(true);
			}
			long epoch = generation.get();
			publish(epoch, new LiveCameraSnapshot(LiveCameraSnapshot.State.RECONNECTING, null,
					clock.instant(), "Reconnecting…"));
			start();
		}

		@Override
		public void close() {
			// Removal succeeds only for the mapped feed; a feed already replaced or removed by
			// service close was stopped by those paths.
			if (feeds.remove(camera.id(), this)) {
				stopAsync(null);
			}
		}

		/**
		 * The first call wins the compare-and-set and destroys the child synchronously, waiting up
		 * to 800 ms. Later calls run after directly on the caller's thread; the first call queues
		 * it on the pool instead.
		 */
		void stopAsync(Runnable after) {
			if (!stopped.compareAndSet(false, true)) {
				if (after != null) {
					after.run();
				}
				return;
			}
			generation.incrementAndGet();
			Process current = process;
			process = null;
			stop(current);
			Future<?> active = task;
			if (active != null) {
				active.cancel(true);
			}
			if (after != null) {
				workers.execute(after);
			}
		}
	}

	/**
	 * ffmpeg reads a concat list from pipe:0 (-safe 0 so the RTSP URL is accepted), allows only
	 * pipe, tcp, rtp and rtsp, uses RTSP over TCP with an 8 s I/O timeout in microseconds, drops
	 * audio, limits output to 8 fps within 960x540 keeping aspect, and writes MJPEG quality 5 to
	 * stdout.
	 */
	static List<String> command(Path ffmpeg) {
		List<String> values = new ArrayList<>();
		values.add(ffmpeg.toString());
		values.addAll(List.of("-hide_banner", "-loglevel", "error", "-rtsp_transport", "tcp",
				"-rw_timeout", "8000000", "-protocol_whitelist", "pipe,tcp,rtp,rtsp",
				"-f", "concat", "-safe", "0", "-i", "pipe:0", "-an",
				"-vf", "fps=8,scale=960:540:force_original_aspect_ratio=decrease",
				"-f", "image2pipe", "-vcodec", "mjpeg", "-q:v", "5", "pipe:1"));
		return List.copyOf(values);
	}

	static byte[] manifest(URI stream, CameraCredentials signIn) throws Exception {
		return signIn.withCopies((username, password) -> manifest(stream, username, password));
	}

	static byte[] manifest(URI stream, char[] username, char[] password) throws Exception {
		String ascii = stream.toASCIIString();
		int scheme = ascii.indexOf("://");
		if (scheme < 1 || ascii.indexOf('\n') >= 0 || ascii.indexOf('\r') >= 0
				|| ascii.indexOf('\'') >= 0 || stream.getUserInfo() != null) {
			throw new IOException("Saved camera stream is invalid");
		}
		byte[] before = ("ffconcat version 1.0\nfile '" + ascii.substring(0, scheme + 3))
				.getBytes(StandardCharsets.US_ASCII);
		byte[] after = (ascii.substring(scheme + 3) + "'\n")
				.getBytes(StandardCharsets.US_ASCII);
		byte[] user = percent(username);
		byte[] secret = percent(password);
		try {
			ByteArrayOutputStream value = new ByteArrayOutputStream(
					before.length + after.length + user.length + secret.length + 2);
			value.write(before);
			value.write(user);
			// An empty password omits the colon, giving user@host.
			if (secret.length > 0) {
				value.write(':');
				value.write(secret);
			}
			value.write('@');
			value.write(after);
			return value.toByteArray();
		} finally {
			Arrays.fill(user, (byte) 0);
			Arrays.fill(secret, (byte) 0);
		}
	}

	/**
	 * Returns the first decoded frame or throws if the stream ends first; finally always kills the
	 * child and closes the proxy.
	 */
	static BufferedImage firstFrame(Path ffmpeg, URI stream, char[] username, char[] password)
			throws Exception {
		Process child = null;
		PinnedRtspProxy proxy = null;
		try {
			proxy = new PinnedRtspProxy(stream);
			child = new ProcessBuilder(command(ffmpeg)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (OutputStream input = child.getOutputStream()) {
				byte[] descriptor = manifest(proxy.localUri(), username, password);
				try {
					input.write(descriptor);
					input.flush();
				} finally {
					Arrays.fill(descriptor, (byte) 0);
				}
			}
			BufferedImage frame = readFrame(child.getInputStream());
			if (frame == null) {
				throw new IOException("Camera did not return a video frame");
			}
			return frame;
		} finally {
			stop(child);
			if (proxy != null) {
				proxy.close();
			}
		}
	}

	/**
	 * Bytes before the first FF D8 start marker are dropped; bytes through the next FF D9 end
	 * marker are decoded with ImageIO. Returns null at end of stream without a complete frame. The
	 * interrupt flag is checked at every byte so a cancel ends the loop on the next byte received.
	 */
	private static BufferedImage readFrame(InputStream input) throws IOException {
		ByteArrayOutputStream frame = null;
		int previous = -1;
		int value;
		while ((value = input.read()) >= 0) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException("Camera video test was cancelled");
			}
			if (frame == null) {
				if (previous == 0xff && value == 0xd8) {
					frame = new ByteArrayOutputStream(180_000);
					frame.write(0xff);
					frame.write(0xd8);
				}
				previous = value;
				continue;
			}
			frame.write(value);
			if (frame.size() > MAX_FRAME_BYTES) {
				throw new IOException("Camera returned an oversized frame");
			}
			if (previous == 0xff && value == 0xd9) {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame.toByteArray()));
				if (image == null) {
					throw new IOException("Camera returned an unreadable frame");
				}
				return image;
			}
			previous = value;
		}
		return null;
	}

	/**
	 * REPORT makes unpaired surrogates throw rather than be replaced. Unreserved URI characters
	 * pass through and every other byte becomes %XX, so é gives %C3%A9 and @ gives %40; source and
	 * encoder buffers are zeroed.
	 */
	private static byte[] percent(char[] chars) throws Exception {
		ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.encode(CharBuffer.wrap(chars));
		byte[] source = new byte[encoded.remaining()];
		encoded.get(source);
		try {
			ByteArrayOutputStream value = new ByteArrayOutputStream(source.length * 3);
			for (byte item : source) {
				int b = item & 0xff;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
						|| (b >= '0' && b <= '9') || b == '-' || b == '.'
						|| b == '_' || b == '~') {
					value.write(b);
				} else {
					value.write('%');
					value.write("0123456789ABCDEF".charAt(b >>> 4));
					value.write("0123456789ABCDEF".charAt(b & 15));
				}
			}
			return value.toByteArray();
		} finally {
			Arrays.fill(source, (byte) 0);
			if (encoded.hasArray()) {
				Arrays.fill(encoded.array(), (byte) 0);
			}
		}
	}

	/**
	 * ExecutionException wrappers from the timed get calls are unwrapped; any message containing
	 * "sign", in any case, maps to the sign-in prompt.
	 */
	private static String friendly(Exception error) {
		Throwable value = error;
		while (value instanceof ExecutionException && value.getCause() != null) {
			value = value.getCause();
		}
		String text = value.getMessage();
		if (text != null && text.toLowerCase(Locale.ROOT).contains("sign")) {
			return "Sign in again to reconnect this camera.";
		}
		return "Camera video is unavailable. Check its power and network, then retry.";
	}

	/**
	 * Asks the child to exit, waits up to 800 ms, then kills it forcibly; on interruption it kills
	 * at once and restores the flag.
	 */
	private static void stop(Process child) {
		if (child == null || !child.isAlive()) {
			return;
		}
		child.destroy();
		try {
			if (!child.waitFor(800, TimeUnit.MILLISECONDS)) {
				child.destroyForcibly();
			}
		} catch (InterruptedException error) {
			child.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}
}
