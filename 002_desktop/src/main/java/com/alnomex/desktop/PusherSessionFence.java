/*
 * Runs commit actions only while the session is active. Commit and close share one lock, so close
 * waits for a running action and later commits throw.
 */
package com.alnomex.desktop;

import java.io.IOException;

final class PusherSessionFence {
  private volatile boolean active = true;

  boolean active() {
    return active;
  }

  synchronized <T> T commit(final Action<T> action) throws IOException {
    if (!active) {
      throw new IOException("This live-update session has ended.");
    }
    return action.run();
  }

  synchronized void close() {
    active = false;
  }

  @FunctionalInterface
  interface Action<T> {
    T run() throws IOException;
  }
}
