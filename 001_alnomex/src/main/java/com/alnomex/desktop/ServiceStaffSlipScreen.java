/*
 * Shows a preview of an unpaid order slip for service staff and lets them print it. The
 * constructor builds a header, a printer-status card and a page preview, then calls reload, which
 * runs the prepare callable in the background and shows each returned page as a scaled image. A
 * generation counter, raised by reload, back and close, lets each background callback drop results
 * from a superseded request or a closed screen. The busy flag, set only through setBusy, gates the
 * buttons, the Escape shortcut and the recovery actions, and is reported to the working callback.
 * Printing sends the prepared document's text in the background and relabels the print button.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.ui.ReceiptRecoveryActions;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

final class ServiceStaffSlipScreen extends JPanel {
    private static final String PREFIX = "desktop.serviceStaffSlipScreen.";

    private final Callable<ReceiptOutput.Prepared> prepare;
    private final Consumer<Boolean> working;
    private final Consumer<Exception> failure;
    private final JPanel pages = Theme.column();
    private final JTextArea message = WorkspaceUi.copy("", 13, Theme.MUTED);
    private final JButton back;
    private final JButton choose;
    private final JButton refresh;
    private final JButton print;
    private final ReceiptRecoveryActions recovery;
    /**
     * Null while a slip is loading or after a failed load, which keeps print disabled; the print
     * button is hidden only once a document exists whose pending value is non-null.
     */
    private ReceiptOutput.Prepared document;
    /**
     * Kept as UiText rather than a rendered string so the supplier given to LocalizedText.text can
     * render it again later.
     */
    private UiText messageText = UiText.literal("");
    private boolean busy;
    private boolean closed;
    /**
     * Raised by every reload, by back and by close; background callbacks compare the value they
     * captured with the current one and return early on a mismatch.
     */
    private int generation;

    ServiceStaffSlipScreen(
        JsonNode order,
        Callable<ReceiptOutput.Prepared> prepare,
        Runnable returned,
        Runnable printers,
        Consumer<Boolean> working,
        Consumer<Exception> failure
    ) {
        super(new BorderLayout(12, 12));
        this.prepare = prepare;
        this.working = working;
        this.failure = failure;
        setName("serverSlipPreview");
        setOpaque(false);
        setBorder(Theme.pad(12, 20));

        JPanel header = Theme.panel(new BorderLayout(12, 0));
        LocalizedText.text(message, () -> messageText.render());
        // Setting closed and raising generation before navigating away makes any prepare result
        // still in flight be ignored.
        back = LocalizedText.action(ui("orderDetails"), "serverSlipBack", false, () -> {
            if (busy) return;
            closed = true;
            generation++;
            returned.run();
        });
        header.add(back, BorderLayout.WEST);
        JPanel title = Theme.column();
        Theme.add(title, PosIdentity.heading(
            LocalizedText.label("desktop.serviceStaffSlipScreen.unpaidOrderSlip", 20, Theme.INK, true),
            true
        ));
        // Uses the order's reference and falls back to its id text when reference is missing.
        Theme.add(title, Theme.label(order.path("reference").asText(order.path("id").asText()), 12, Theme.MUTED, false));
        header.add(title);
        add(header, BorderLayout.NORTH);

        JPanel details = Theme.column();
        Theme.add(details, LocalizedText.label("desktop.serviceStaffSlipScreen.printerStatus", 14, Theme.INK, true));
        Theme.gap(details, 8);
        Theme.add(details, LoadingIndicator.beside(message));
        Theme.gap(details, 12);
        // The supplier reads the document field at call time, so recovery always sees the latest
        // prepared slip; sharing setBusy and controls puts its actions under the same busy gate.
        recovery = new ReceiptRecoveryActions(() -> document, message, this::setBusy, this::controls, failure);
        recovery.setLayout(new GridLayout(0, 1, 0, 6));
        Theme.add(details, recovery);
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
        card.setLayout(new BorderLayout());
        card.setBorder(Theme.pad(14, 14));
        JPanel detailHolder = new WorkspaceUi.WidthPanel();
        detailHolder.add(details, BorderLayout.NORTH);
        card.add(Theme.scroll(detailHolder), BorderLayout.CENTER);
        card.setPreferredSize(new Dimension(340, 100));

        JPanel pageHolder = new WorkspaceUi.WidthPanel();
        pageHolder.add(pages, BorderLayout.NORTH);
        JScrollPane preview = Theme.scroll(pageHolder);
        preview.setName("serverSlipPages");
        JPanel body = Theme.panel(new BorderLayout(12, 0));
        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("serverSlipTabs");
        // A one-element array so the layout lambda can update the remembered mode.
        boolean[] wide = {false};
        // Side-by-side on wide screens, tabs on narrow ones; only rebuilds when the mode changes.
        Runnable layout = () -> {
            boolean next = getWidth() >= 900;
            // The first run always builds because body is still empty; after that, resizing from
            // 950 to 1000 keeps wide mode and returns, while going from 950 to 880 switches to
            // tabs.
            if (body.getComponentCount() > 0 && next == wide[0]) return;
            wide[0] = next;
            // Both containers are emptied before reparenting, because a Swing component can have
            // only one parent.
            tabs.removeAll();
            body.removeAll();
            if (next) {
                body.add(card, BorderLayout.WEST);
                body.add(preview, BorderLayout.CENTER);
            } else {
                tabs.addTab(ui("printer").render(), card);
                tabs.addTab(ui("orderSlip").render(), preview);
                body.add(tabs, BorderLayout.CENTER);
            }
            body.revalidate();
            body.repaint();
        };
        // In wide mode neither component is inside tabs, so indexOfComponent returns -1 and no
        // title is set.
        LocalizedText.bind(tabs, "titles", () -> {
            int printer = tabs.indexOfComponent(card);
            int slip = tabs.indexOfComponent(preview);
            if (printer >= 0) tabs.setTitleAt(printer, ui("printer").render());
            if (slip >= 0) tabs.setTitleAt(slip, ui("orderSlip").render());
        });
        add(body, BorderLayout.CENTER);
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                layout.run();
            }
        });
        // During construction the panel width is still 0, so the first build uses the tab layout
        // until a resize event reports a wider size.
        layout.run();

        choose = LocalizedText.action(ui("choosePrinter"), "serverSlipChoosePrinter", false, () -> {
            if (!busy) printers.run();
        });
        refresh = LocalizedText.action(ui("refreshSlip"), "serverSlipRefresh", false, this::reload);
        print = LocalizedText.action(ui("printOrderSlip"), "printServerSlip", true, this::print);
        print.setIcon(new Theme.Glyph("printer", 16, ColorToken.ACTION_ON_PRIMARY));
        JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        footer.add(choose);
        footer.add(refresh);
        footer.add(print);
        add(footer, BorderLayout.SOUTH);

        // Escape acts like the back button and, like it, does nothing while busy.
        WorkspaceUi.shortcut(this, "ESCAPE", "serverSlipReturn", () -> {
            if (!busy) back.doClick();
        });
        reload();
    }

    /**
     * Stops pending results from being applied; after this, reload returns immediately.
     */
    void close() {
        closed = true;
        generation++;
    }

    /**
     * Every busy change also reapplies the control states, so buttons never lag behind the flag.
     */
    private void setBusy(boolean value) {
        busy = value;
        working.accept(value);
        controls();
    }

    private void controls() {
        back.setEnabled(!busy);
        choose.setEnabled(!busy);
        refresh.setEnabled(!busy);
        // Print needs an idle screen and a prepared document that reports itself printable.
        print.setEnabled(!busy && document != null && document.printable());
        print.setVisible(document == null || document.pending() == null);
        recovery.refresh(busy);
    }

    void reload() {
        if (busy || closed) return;
        // The request number is captured so both callbacks can tell whether a newer reload or a
        // close has happened since.
        int request = ++generation;
        // Clearing the old document and pages first means a failed load leaves nothing printable.
        document = null;
        pages.removeAll();
        pages.revalidate();
        pages.repaint();
        setBusy(true);
        setMessage(ui("preparingYourOrderSlip"));
        WorkspaceUi.background(message, prepare::call, value -> {
            // Ignore results from a closed screen or a superseded request.
            if (closed || request != generation) return;
            document = value;
            for (BufferedImage page : value.pages()) {
                // Pages wider than 380 are shrunk to 380 while keeping their aspect ratio: a 576
                // by 1200 page becomes 380 by 791 (1200 * 380 / 576, truncated), and narrower
                // pages keep their size.
                int width = Math.min(380, page.getWidth());
                JLabel image = new JLabel(new ImageIcon(page.getScaledInstance(
                    width,
                    (int) ((double) page.getHeight() * width / page.getWidth()),
                    java.awt.Image.SCALE_SMOOTH
                )));
                image.setBorder(BorderFactory.createLineBorder(Theme.LINE));
                Theme.add(pages, image);
                Theme.gap(pages, 12);
            }
            pages.revalidate();
            pages.repaint();
            setMessage(value.descriptionText());
            setBusy(false);
        }, error -> {
            // The same stale-result check as on success, so a superseded failure neither changes
            // the message nor reports an error.
            if (closed || request != generation) return;
            setMessage(LocalizedProblem.text(error));
            setBusy(false);
            failure.accept(error);
        });
    }

    /**
     * Reuses the document already prepared instead of running prepare again; because busy is set,
     * reload and back stay blocked until the send finishes.
     */
    private void print() {
        if (busy || document == null || !document.printable()) return;
        setBusy(true);
        setMessage(ui("sendingYourOrderSlip"));
        WorkspaceUi.background(message, document::printText, result -> {
            setMessage(result);
            // After a successful send the button shows the print-again text, and nothing here
            // changes it back.
            LocalizedText.text(print, ui("printSlipAgain"));
            setBusy(false);
        }, error -> {
            setMessage(LocalizedProblem.text(error));
            setBusy(false);
            failure.accept(error);
        });
    }

    /**
     * Stores the UiText for later re-rendering and also shows it at once.
     */
    private void setMessage(UiText value) {
        messageText = value;
        message.setText(value.render());
    }

    /**
     * All screen texts share one key prefix, e.g. "printer" becomes
     * desktop.serviceStaffSlipScreen.printer.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }
}
