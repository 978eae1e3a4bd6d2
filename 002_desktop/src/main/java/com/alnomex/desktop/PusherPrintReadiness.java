/*
 * Holds a volatile flag that hides the station: available returns null until settled(true) and
 * after opening.
 */
package com.alnomex.desktop;

final class PusherPrintReadiness {
  private volatile boolean ready;

  void opening() {
    ready = false;
  }

  void settled(final boolean available) {
    ready = available;
  }

  SharedPrintAgent available(final SharedPrintAgent station) {
    return ready ? station : null;
  }

  boolean readyForTest() {
    return ready;
  }
}
