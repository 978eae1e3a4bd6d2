/*
 * Shows a heading, the current step and an mm:ss elapsed label for long setup work, staying hidden
 * while idle. start records the start time only when no run is active, then shows the panel. step
 * changes the detail text only during a run. finish, or close through try-with-resources, stops
 * the timer and hides the panel. A one-second Swing timer refreshes the elapsed label, and a
 * hierarchy listener runs it only while the panel is running and on screen.
 */
package com.alnomex.desktop.shared.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.Timer;

/** Elapsed-aware progress for setup work that may take minutes. */
public final class SetupProgressPanel extends Theme.Rounded implements AutoCloseable {
  private final JTextArea heading =
      LocalizedText.copy(
          UiText.literal(""),
          18,
          Theme.color(ColorToken.TEXT_PRIMARY),
          true);
  private final JTextArea detail =
      LocalizedText.copy(
          UiText.literal(""),
          13,
          Theme.color(ColorToken.TEXT_PRIMARY),
          false);
  private final JLabel elapsed = Theme.label("", 12, Theme.color(ColorToken.TEXT_MUTED), true);
  /**
   * The Swing Timer fires on the event dispatch thread, so updateElapsed can set label text
   * directly.
   */
  private final Timer timer = new Timer(1_000, event -> updateElapsed());
  /**
   * System.nanoTime() of the current run's first start; 0 only before any start, when the label
   * shows zero seconds.
   */
  private long started;
  private boolean running;

  public SetupProgressPanel(String name) {
    super(ColorToken.INFO_SURFACE, ColorToken.BORDER_CARD, 14);
    setName(name);
    setLayout(new BorderLayout(0, 10));
    setBorder(Theme.pad(14, 16));
    heading.setName(name + "Title");
    heading.setFont(Theme.font(18, true));
    detail.setName(name + "Detail");
    elapsed.setName(name + "Elapsed");
    var top = Theme.panel(new BorderLayout(12, 0));
    top.add(LoadingIndicator.beside(heading), BorderLayout.CENTER);
    top.add(elapsed, BorderLayout.EAST);
    add(top, BorderLayout.NORTH);
    add(detail, BorderLayout.CENTER);
    add(
        LocalizedText.copy(
            UiText.key(
                "shared.ui.setupProgressPanel.firstSetupCanTakeAFewMinutesKeepWorkstationOpen"),
            12,
            Theme.color(ColorToken.TEXT_MUTED),
            false),
        BorderLayout.SOUTH);
    // When the binding runs, the elapsed label is re-rendered with the live seconds rather than a
    // stored string.
    LocalizedText.bind(elapsed, "text", this::updateElapsed);
    addHierarchyListener(
        event -> {
          // Reacts only to showing changes: ticking resumes when a running panel appears and stops
          // whenever it is hidden or the run has ended.
          if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            if (running && isShowing()) {
              updateElapsed();
              timer.start();
            } else {
              timer.stop();
            }
          }
        });
    setVisible(false);
  }

  public void start(String title, String step) {
    start(UiText.literal(title), UiText.literal(step));
  }

  public void start(UiText title, UiText step) {
    // A repeated start during a run keeps the original start time and only replaces the texts, so
    // elapsed time accumulates across phases.
    if (!running) {
      started = System.nanoTime();
      running = true;
    }
    LocalizedText.text(heading, title);
    LocalizedText.text(detail, step);
    updateElapsed();
    setVisible(true);
    LoadingIndicator.setBusy(heading, true);
    // If the panel is not on screen yet, the hierarchy listener starts the timer once it becomes
    // showing.
    if (isShowing()) timer.start();
  }

  public void step(String text) {
    step(UiText.literal(text));
  }

  public void step(UiText text) {
    // Steps arriving after finish are ignored, so a late callback cannot rewrite the hidden panel.
    if (running) LocalizedText.text(detail, text);
  }

  private void updateElapsed() {
    // Whole seconds are floored and never negative. For example, 125 s gives value1 "2" and value2
    // "05"; Locale.ROOT keeps the zero padding in ASCII digits.
    var seconds =
        started == 0 ? 0 : Math.max(0, (System.nanoTime() - started) / 1_000_000_000L);
    elapsed.setText(
        UiText.key(
                "shared.ui.setupProgressPanel.elapsed", Map.of("value1",
            Long.toString(seconds / 60),
            "value2", String.format(Locale.ROOT, "%02d", seconds % 60)))
            .render());
  }

  public void finish() {
    // started is left as is; the next start sees running false and records a fresh time.
    running = false;
    timer.stop();
    LoadingIndicator.setBusy(heading, false);
    setVisible(false);
  }

  @Override
  public void close() {
    finish();
  }
}
