/*
 * Builds the panel where service staff open their register, or see their state when it is already
 * active or unavailable. The panel edits a caller-supplied Draft in place, so typed cash, note,
 * outlet and station survive when the panel is rebuilt. The cash, note, outlet and station inputs
 * appear only in opening mode. The Open button parses the cash and hands an Opening to the open
 * callback. If parsing fails, the issue label is reused as an inline error. That error clears
 * itself as soon as the cash text parses again.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class ServiceStaffRegisterOpeningPanel extends JPanel {
  /**
   * Mutable and owned by the caller; every input writes straight back into these fields on each
   * edit.
   */
  static final class Draft { String cash = "0.00"; String note = ""; String outlet = ""; String station = ""; }
  record Opening(BigDecimal cash, String outlet, String station, String note) {}
  private record Choice(String id, String title) { public @Override String toString() { return title; } }

  /**
   * The active and unavailable flags pick the mode, with unavailable taking priority in the
   * heading and guidance. The form inputs and the Open button exist only when both are false. The
   * view callback may be null.
   */
  ServiceStaffRegisterOpeningPanel(
    Draft draft,
    List<OutletChoice> outlets,
    String currency,
    String message,
    boolean active,
    boolean unavailable,
    String backCaption,
    Runnable refresh,
    Runnable back,
    Runnable view,
    Consumer<Opening> open
  ) {
    super(new BorderLayout(0, 10));
    setOpaque(false);
    setBorder(Theme.pad(12, 20));
    setName("serverRegisterOpening");
    var heading = Theme.column();
    Theme.add(heading, PosIdentity.heading(
      Theme.label(unavailable ? "Register unavailable" : active ? "Your register" : "Open register", 22, Theme.INK, true),
      true
    ));
    Theme.gap(heading, 4);
    var guidance = RecordUi.copy(unavailable
      ? "Your opening details and order are kept." : active
      ? "A manager handles closing and cash reconciliation."
      : "Enter your starting cash and an optional shift note.", 13, Theme.MUTED);
    guidance.setColumns(25);
    Theme.add(heading, guidance);
    add(heading, BorderLayout.NORTH);
    var fields = Theme.panel(new GridLayout(0, 2, 12, 10));
    // Collapse to a single column when the panel gets narrow
    fields.addComponentListener(new ComponentAdapter() {
      public @Override void componentResized(ComponentEvent event) {
        var grid = (GridLayout) fields.getLayout();
        // The layout is touched only when the column count really changes, so repeated resize
        // events cause no extra revalidation.
        var columns = fields.getWidth() < 500 ? 1 : 2;
        if (grid.getColumns() != columns) { grid.setColumns(columns); fields.revalidate(); }
      }
    });
    var rows = Theme.column();
    var issue = RecordUi.copy(message, 13, Theme.MUTED);
    issue.setColumns(25);
    issue.setName("serverRegisterOpeningIssue");
    issue.setVisible(!message.isBlank());
    Theme.add(rows, issue);
    Theme.gap(rows, message.isBlank() ? 0 : 10);
    var cash = new JTextField(draft.cash);
    var note = new JTextField(draft.note);
    cash.setName("openingFloat");
    note.setName("openingNote");
    note.putClientProperty("JTextField.placeholderText", "Note for this shift");
    // Held in a one-element array so the listener and button lambdas can both change it.
    var cashInvalid = new boolean[] { false };
    cash.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
      draft.cash = cash.getText();
      // Live checking starts only after a failed Open; until then, typing only updates the draft.
      // Once the text parses, the original message and plain outline come back.
      if (!cashInvalid[0]) return;
      try {
        openingCash(draft.cash);
        cashInvalid[0] = false;
        cash.putClientProperty("JComponent.outline", null);
        issue.setForeground(Theme.MUTED);
        issue.setText(message);
        issue.setVisible(!message.isBlank());
        rows.revalidate();
      } catch (NumberFormatException ignored) {}
    }));
    note.getDocument().addDocumentListener(WorkspaceUi.listener(() -> draft.note = note.getText()));
    if (!active && !unavailable) {
      fields.add(field("Opening cash (" + Money.symbol(currency) + ")", cash));
      fields.add(field("Note (optional)", note));
      if (!outlets.isEmpty()) {
        JComboBox<Choice> outlet = Theme.comboBox();
        outlet.addItem(new Choice("", "No outlet"));
        for (var entry : outlets) outlet.addItem(new Choice(entry.id(), entry.name()));
        outlet.setName("outletChoice");
        JComboBox<Choice> station = Theme.comboBox();
        station.setName("stationChoice");
        var stationField = field("Station (optional)", station);
        // Restores the outlet saved in the draft. If its id is no longer listed, the combo stays
        // on "No outlet".
        for (var index = 0; index < outlet.getItemCount(); index++)
          if (outlet.getItemAt(index).id().equals(draft.outlet))
            outlet.setSelectedIndex(index);
        Runnable stations = () -> {
          // Combo indexes are shifted by one because of the "No outlet" entry: index 2 maps to
          // outlets.get(1).
          var selected = outlet.getSelectedIndex() > 0
            ? outlets.get(outlet.getSelectedIndex() - 1) : null;
          var outletId = selected == null ? "" : selected.id();
          // The saved station is kept only if the outlet is unchanged. Switching from outlet A to
          // B clears a station chosen under A.
          var stationId = draft.outlet.equals(outletId) ? draft.station : "";
          draft.outlet = outletId;
          station.removeAllItems();
          station.addItem(new Choice("", "No station"));
          if (selected != null)
            for (var choice : selected.stations())
              station.addItem(new Choice(choice.id(), choice.name()));
          for (var index = 0; index < station.getItemCount(); index++)
            if (station.getItemAt(index).id().equals(stationId))
              station.setSelectedIndex(index);
          draft.station = station.getSelectedItem() instanceof Choice choice
            ? choice.id() : "";
          // Hidden when the only entry is "No station", that is, when no outlet is chosen or it
          // has no stations.
          stationField.setVisible(station.getItemCount() > 1);
          fields.revalidate();
        };
        outlet.addActionListener(event -> stations.run());
        station.addActionListener(event -> draft.station = station
          .getSelectedItem() instanceof Choice choice ? choice.id() : "");
        // Runs once up front so the station list and draft match the restored outlet before the
        // panel shows.
        stations.run();
        fields.add(field("Outlet (optional)", outlet));
        fields.add(stationField);
      } else {
        // Clears any outlet or station left in the draft when there are no outlets to choose from.
        draft.outlet = "";
        draft.station = "";
      }
      Theme.add(rows, fields);
      Theme.gap(rows, 10);
      var help = RecordUi.copy(
        "Enter 0 if you start without cash. Orders remain unpaid until a cashier collects payment.",
        12, Theme.MUTED);
      help.setColumns(25);
      Theme.add(rows, help);
    }
    var holder = new WorkspaceUi.WidthPanel();
    holder.add(rows, BorderLayout.NORTH);
    var scrolling = Theme.scroll(holder);
    scrolling.setName("serverRegisterOpeningScroll");
    add(scrolling, BorderLayout.CENTER);
    var actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    actions.add(WorkspaceUi.action(
      backCaption, "backFromRegister", false, back
    ));
    actions.add(WorkspaceUi.action(
      "Refresh status", "refreshRegister", false, refresh
    ));
    if (active && view != null)
      actions.add(WorkspaceUi.action(
        "View register", "viewOwnRegister", true, view
      ));
    if (!active && !unavailable)
      actions.add(WorkspaceUi.action("Open register", "openRegister", true, () -> {
        BigDecimal opening;
        try {
          opening = openingCash(draft.cash);
        } catch (NumberFormatException ignored) {
          cashInvalid[0] = true;
          issue.setForeground(Theme.color(ColorToken.DANGER));
          issue.setText("Enter opening cash of 0 or more, with up to two decimal places.");
          issue.setVisible(true);
          cash.putClientProperty("JComponent.outline", "error");
          cash.requestFocusInWindow();
          rows.revalidate();
          return;
        }
        cash.putClientProperty("JComponent.outline", null);
        // Only the note is trimmed; outlet and station are passed as ids, and are empty when none
        // is chosen.
        open.accept(new Opening(opening, draft.outlet, draft.station, draft.note.trim()));
      }));
    add(actions, BorderLayout.SOUTH);
    WorkspaceUi.shortcut(this, "ESCAPE", "backFromRegister", back);
  }

  /**
   * Accepts zero or more with at most two decimals. "12.5" passes, while "12.345", "-1", "" and
   * "abc" all throw NumberFormatException. "1e2" has scale -2 and is accepted as 100.
   */
  private static BigDecimal openingCash(String value) {
    var cash = new BigDecimal(value.trim());
    if (cash.signum() < 0 || cash.scale() > 2) throw new NumberFormatException();
    return cash;
  }

  private static JPanel field(String caption, JComponent input) {
    var field = Theme.column();
    Theme.add(field, Theme.label(caption, 12, Theme.MUTED, true));
    Theme.gap(field, 4);
    // A fixed 44 px height with unbounded maximum width lets the input stretch across its column.
    input.setPreferredSize(new Dimension(240, 44));
    input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    Theme.add(field, input);
    return field;
  }
}
