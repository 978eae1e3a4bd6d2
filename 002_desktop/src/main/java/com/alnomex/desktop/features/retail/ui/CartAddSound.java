/*
 * Plays a short cart sound on one daemon worker thread, so callers never wait on audio. The
 * constructor queues loading of a bundled WAV file into a Clip. play() requests are merged so that
 * at most one playback task waits at a time, and stale ones are skipped. close() queues the clip's
 * release behind any pending work and shuts the worker down, and the single thread keeps all of
 * these steps in submission order.
 */
package com.alnomex.desktop.features.retail.ui;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

final class CartAddSound implements AutoCloseable {
    // Requests older than this when the worker gets to them are dropped instead of played late.
    private static final long MAX_DELAY = TimeUnit.MILLISECONDS.toNanos(250);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "cart-add-sound"); thread.setDaemon(true); return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean(), playQueued = new AtomicBoolean();
    private volatile long requestedAt; private Clip clip;
    CartAddSound() {
        // If the executor rejects the load task, the player starts closed and every later play()
        // returns at once.
        try { worker.execute(this::load); } catch (RuntimeException unavailable) { closed.set(true); worker.shutdown(); }
    }
    private void load() {
        if (closed.get()) return;
        // A missing resource leaves clip null, which turns each play task into a no-op. A failed
        // load releases whatever was opened, and the finally block also releases the clip when
        // close() ran during loading.
        try (InputStream resource = CartAddSound.class.getResourceAsStream("/sounds/add-to-cart.wav")) {
            if (resource == null) return;
            try (BufferedInputStream input = new BufferedInputStream(resource); AudioInputStream audio = AudioSystem.getAudioInputStream(input)) {
                clip = AudioSystem.getClip(); clip.open(audio);
            }
        } catch (Exception unavailable) { release(); } finally { if (closed.get()) release(); }
    }
    void play() {
        if (closed.get()) return; requestedAt = System.nanoTime();
        // requestedAt always holds the latest call, but only one task is queued. For example,
        // calls at 0 ms and 200 ms with the worker busy until 300 ms give one playback, because
        // 300 - 200 = 100 ms is within MAX_DELAY.
        if (!playQueued.compareAndSet(false, true)) return;
        try {
            worker.execute(() -> {
                // The flag is cleared before the checks, so a call made during this playback
                // queues a new task.
                playQueued.set(false); if (closed.get() || clip == null || System.nanoTime() - requestedAt > MAX_DELAY) return;
                try { clip.stop(); clip.setFramePosition(0); clip.start(); } catch (RuntimeException unavailable) { release(); }
            });
        } catch (RuntimeException unavailable) { playQueued.set(false); }
    }
    @Override public void close() {
        // Only the first close acts, and release runs after any tasks already queued.
        if (!closed.compareAndSet(false, true)) return;
        try { worker.execute(this::release); } finally { worker.shutdown(); }
    }
    private void release() {
        Clip previous = clip; clip = null; if (previous != null) try { previous.close(); } catch (RuntimeException ignored) {}
    }
}
