/*
 * Builds the screen where a service staff member opens a register with a starting cash amount, an
 * optional note and, when outlets are supplied, an optional outlet and station. The constructor
 * picks the heading, the guidance and which controls appear from the active and unavailable flags.
 * Input fields and the open action appear only when both flags are false. Every edit is written
 * back into the caller's Draft, which prefills the fields, so passing the same Draft again
 * restores the entered values. The open action checks the cash through openingCash and either
 * hands an Opening to the consumer or shows an error in the issue text until the cash becomes
 * valid.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.PosIdentity;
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
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class ServiceStaffRegisterOpeningPanel extends JPanel {
    private static final String PREFIX = "retail.serviceStaffRegisterOpeningPanel.";

    /**
     * Mutable text state shared by the field listeners and the open action; cash starts as "0.00",
     * and an empty outlet or station means none is chosen.
     */
    static final class Draft {
        String cash = "0.00";
        String note = "";
        String outlet = "";
        String station = "";
    }

    /**
     * Result handed to the open consumer; cash has already passed openingCash, so it is
     * non-negative with at most two decimal places, and the note is trimmed.
     */
    record Opening(BigDecimal cash, String outlet, String station, String note) {
    }

    /**
     * Combo box entry pairing an id with its localized title; an empty id marks the "no outlet" or
     * "no station" entry in both combo boxes.
     */
    private record Choice(String id, UiText title) {
        @Override
        public String toString() {
            return title.render();
        }
    }

    ServiceStaffRegisterOpeningPanel(Draft draft, List<OutletChoice> outlets, String currency, UiText message,
            boolean active, boolean unavailable, UiText backCaption, Runnable refresh, Runnable back, Runnable view,
            Consumer<Opening> open) {
        super(new BorderLayout(0, 10));
        setOpaque(false);
        setBorder(Theme.pad(12, 20));
        setName("serverRegisterOpening");
        JPanel heading = Theme.column();
        Theme.add(heading, PosIdentity.heading(
                LocalizedText.text(Theme.label("", 22, Theme.INK, true),
                        ui(unavailable ? "registerUnavailable" : active ? "yourRegister" : "openRegister")),
                true));
        Theme.gap(heading, 4);
        JTextArea guidance = LocalizedText.copy(ui(unavailable ? "yourOpeningDetailsAndOrderAreKept"
                : active ? "aManagerHandlesClosingAndCashReconciliation"
                : "enterYourStartingCashAndAnOptionalShiftNote"), 13, Theme.MUTED, false);
        guidance.setColumns(25); Theme.add(heading, guidance); add(heading, BorderLayout.NORTH);
        JPanel fields = Theme.panel(new GridLayout(0, 2, 12, 10));
        // Collapse to a single column when the panel is narrow.
        fields.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                GridLayout grid = (GridLayout) fields.getLayout();
                // Below 500 pixels wide the grid drops to one column, and the layout is redone
                // only when the column count actually changes, not on every resize.
                int cols = fields.getWidth() < 500 ? 1 : 2;
                if (grid.getColumns() != cols) {
                    grid.setColumns(cols); fields.revalidate();
                }
            }
        });
        JPanel rows = Theme.column();
        // A one-element array lets the lambdas swap which text the issue area shows, and the
        // localized binding below renders whatever it currently holds.
        UiText[] issueText = {message};
        JTextArea issue = LocalizedText.copy(UiText.literal(""), 13, Theme.MUTED, false);
        LocalizedText.text(issue, () -> issueText[0].render());
        issue.setColumns(25);
        issue.setName("serverRegisterOpeningIssue");
        issue.setVisible(!message.render().isBlank()); Theme.add(rows, issue);
        // The gap under the issue text is added only when there is a message to show.
        Theme.gap(rows, message.render().isBlank() ? 0 : 10);
        JTextField cash = new JTextField(draft.cash), note = new JTextField(draft.note);
        cash.setName("openingFloat"); note.setName("openingNote"); LocalizedText.placeholder(note, PREFIX + "noteForThisShift");
        // Set by the open action after a rejected amount, so the cash listener re-validates on
        // each edit only while an error is shown.
        boolean[] cashInvalid = {false};
        // Once the cash was rejected, clear the error as soon as the input becomes valid again.
        cash.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            draft.cash = cash.getText();
            if (cashInvalid[0]) {
                try {
                    // openingCash throws on invalid input, so the lines below run only once the
                    // text is valid; they restore the original message and its muted colour.
                    openingCash(draft.cash);
                    cashInvalid[0] = false;
                    cash.putClientProperty("JComponent.outline", null);
                    issue.setForeground(Theme.MUTED);
                    issueText[0] = message;
                    issue.setText(issueText[0].render());
                    issue.setVisible(!message.render().isBlank());
                    rows.revalidate();
                } catch (IllegalArgumentException ignored) {
                }
            }
        }));
        note.getDocument().addDocumentListener(WorkspaceUi.listener(() -> draft.note = note.getText()));
        // When the register is active or unavailable, the rows hold only the issue text and no
        // inputs are built.
        if (!active && !unavailable) {
            fields.add(field(ui("openingCash", Map.of("value1", Money.symbol(currency))), cash));
            fields.add(field(ui("noteOptional"), note));
            if (!outlets.isEmpty()) {
                JComboBox<Choice> outlet = Theme.comboBox();
                outlet.addItem(new Choice("", ui("noOutlet")));
                for (OutletChoice value : outlets) outlet.addItem(new Choice(value.id(), UiText.literal(value.name())));
                outlet.setName("outletChoice");
                LocalizedText.bind(outlet, "items", outlet::repaint);
                JComboBox<Choice> station = Theme.comboBox();
                station.setName("stationChoice");
                LocalizedText.bind(station, "items", station::repaint);
                JPanel stationField = field(ui("stationOptional"), station);
                for (int i = 0; i < outlet.getItemCount(); i++) {
                    // Preselects the drafted outlet; if no entry has that id, the selection is
                    // left unchanged.
                    if (outlet.getItemAt(i).id().equals(draft.outlet)) outlet.setSelectedIndex(i);
                }
                // Rebuild the station list for the selected outlet, keeping the station if the outlet is unchanged.
                Runnable stations = () -> {
                    // Index 0 is the "no outlet" entry, so combo index i maps to outlets.get(i -
                    // 1); for example, selecting index 2 picks outlets.get(1).
                    OutletChoice selected = outlet.getSelectedIndex() > 0 ? outlets.get(outlet.getSelectedIndex() - 1) : null;
                    String chosen = selected == null ? "" : selected.id();
                    // Captured before draft.outlet is overwritten and before the items are
                    // rebuilt, because the station listener may rewrite draft.station while items
                    // are removed and added. On the first run the outlet is unchanged, so the
                    // drafted station is restored.
                    String previous = draft.outlet.equals(chosen) ? draft.station : "";
                    draft.outlet = chosen;
                    station.removeAllItems(); station.addItem(new Choice("", ui("noStation")));
                    if (selected != null) {
                        for (OutletChoice.StationChoice s : selected.stations()) station.addItem(new Choice(s.id(), UiText.literal(s.name())));
                    }
                    for (int i = 0; i < station.getItemCount(); i++) if (station.getItemAt(i).id().equals(previous)) station.setSelectedIndex(i);
                    // Re-syncs the draft with the final selection after the rebuild, whatever the
                    // listener wrote while it ran.
                    draft.station = station.getSelectedItem() instanceof Choice choice ? choice.id() : "";
                    // The station field is hidden when the outlet offers no stations, leaving only
                    // the "no station" entry.
                    stationField.setVisible(station.getItemCount() > 1); fields.revalidate();
                };
                outlet.addActionListener(event -> stations.run());
                station.addActionListener(event -> draft.station = station.getSelectedItem() instanceof Choice choice ? choice.id() : "");
                // The first run fills the station list and aligns the draft before the fields are
                // added.
                stations.run();
                fields.add(field(ui("outletOptional"), outlet));
                fields.add(stationField);
            } else {
                // With no outlets offered, stale ids are cleared so the Opening carries no outlet
                // or station.
                draft.outlet = ""; draft.station = "";
            }
            Theme.add(rows, fields); Theme.gap(rows, 10);
            JTextArea help = LocalizedText.copy(ui("enter0IfYouStartWithoutCashOrdersRemainUnpaid"), 12, Theme.MUTED, false);
            help.setColumns(25); Theme.add(rows, help);
        }
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH);
        JScrollPane scrolling = Theme.scroll(holder); scrolling.setName("serverRegisterOpeningScroll"); add(scrolling);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.add(LocalizedText.action(backCaption, "backFromRegister", false, back));
        actions.add(LocalizedText.action(ui("refreshStatus"), "refreshRegister", false, refresh));
        // The view action is offered only for an active register, and only when a view callback
        // was given.
        if (active && view != null) actions.add(LocalizedText.action(ui("viewRegister"), "viewOwnRegister", true, view));
        if (!active && !unavailable) actions.add(LocalizedText.action(ui("openRegister"), "openRegister", true, () -> {
            BigDecimal amount;
            try { amount = openingCash(draft.cash); }
            catch (IllegalArgumentException invalid) {
                // Flags the error so the cash listener clears it once the input becomes valid.
                cashInvalid[0] = true;
                issue.setForeground(Theme.color(ColorToken.DANGER));
                issueText[0] = ui("enterOpeningCashOf0OrMoreWithUpTo");
                issue.setText(issueText[0].render()); issue.setVisible(true);
                cash.putClientProperty("JComponent.outline", "error");
                cash.requestFocusInWindow();
                rows.revalidate();
                return;
            }
            cash.putClientProperty("JComponent.outline", null);
            // The draft fields are kept current by the listeners, so they hold the latest input
            // here.
            open.accept(new Opening(amount, draft.outlet, draft.station, draft.note.trim()));
        }));
        add(actions, BorderLayout.SOUTH);
        WorkspaceUi.shortcut(this, "ESCAPE", "backFromRegister", back);
    }

    /**
     * Parses in the application locale, then rejects negative amounts and more than two decimals:
     * "12.5" (scale 1) passes, "1.234" (scale 3) fails. NumberFormatException is an
     * IllegalArgumentException, so the callers' catch blocks cover it.
     */
    private static BigDecimal openingCash(String value) {
        BigDecimal amount = LocalizedFormats.decimal(value, AppLocale.locale());
        if (amount.signum() < 0 || amount.scale() > 2) throw new NumberFormatException();
        return amount;
    }

    private static JPanel field(UiText caption, JComponent input) {
        JPanel field = Theme.column();
        Theme.add(field, LocalizedText.text(Theme.label("", 12, Theme.MUTED, true), caption));
        // Inputs get a fixed 44-pixel height but may stretch horizontally.
        Theme.gap(field, 4); input.setPreferredSize(new Dimension(240, 44)); input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(field, input);
        return field;
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
