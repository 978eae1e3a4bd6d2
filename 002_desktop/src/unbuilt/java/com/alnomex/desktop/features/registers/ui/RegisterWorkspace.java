/*
 * Shows the register history screen and, on request, one register details screen in the same
 * panel, swapping between them. The history screen receives open as its selection callback only
 * when the service reports that details are available. open is ignored while a detail screen is
 * showing or after close. The detail screen's back action checks canLeave, closes the detail, then
 * restores and refreshes the history. close marks the workspace disposed and closes both screens.
 */
package com.alnomex.desktop.features.registers.ui;

import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JPanel;

public final class RegisterWorkspace extends JPanel implements AutoCloseable {
  private final RegisterOperations service;
  private final Function<Exception, Boolean> errors;
  private final RegisterHistoryScreen history;
  private RegisterDetailsScreen detail;
  private Runnable changed = () -> {};
  private final RegisterSlipOutput printer;
  private boolean disposed;

  public RegisterWorkspace(RegisterOperations service, Function<Exception, Boolean> errors) { this(service, errors, null); }
  public RegisterWorkspace(RegisterOperations service, Function<Exception, Boolean> errors, RegisterSlipOutput printer) { super(new BorderLayout()); setBackground(RecordUi.CANVAS); this.service = service; this.errors = errors; this.printer = printer; history = new RegisterHistoryScreen(service, errors, service.detailsAvailable() ? this::open : null); display(history); }
  public void backToHome(Runnable back) { history.backToHome(back); }

  /**
   * A null action becomes a no-op, so the detail screen can always call changed.run().
   */
  public void onChanged(Runnable action) { changed = action == null ? (() -> {}) : action; }

  private void display(JPanel page) { removeAll(); Theme.ensureCurrent(page); add(page); revalidate(); repaint(); }
  /**
   * The change callback is a lambda that reads the field when it is called, so a later onChanged
   * call still reaches an open detail screen.
   */
  private void open(String id) { if (disposed || detail != null) return; detail = new RegisterDetailsScreen(service, id, () -> { if (!canLeave()) return; detail.close(); detail = null; display(history); history.refresh(); }, errors, () -> changed.run(), printer); display(detail); }

  /**
   * This is always true while only the history screen is showing.
   */
  public boolean canLeave() { return detail == null || detail.canLeave(); }
  @Override public void close() { disposed = true; history.close(); if (detail != null) detail.close(); removeAll(); }
}
