/*
 * Builds a modal dialog that shows a legal page's HTML fetched through OnboardingPublicService.
 * The constructor lays out a header with a Close button, an HTML pane, and a footer with a status
 * line and a browser button. It then starts a background load whose success or error callback
 * replaces the placeholder text. show picks the owner window, and the pane's own style sheet is
 * filled by applyLegalCss at build time and on each look-and-feel change.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/** Shows a legal document loaded from the public service, with a fallback when it cannot be loaded. */
public final class LegalDocumentDialog extends JDialog {
    /** Public policy pages shown by this dialog. */
    public enum Document {
        /**
         * The title labels the dialog; the slug selects the document from the service and builds
         * the public page address.
         */
        TERMS("Terms & Conditions", "terms-and-conditions"),
        PRIVACY("Privacy Policy", "privacy-policy");

        final String title;
        final String slug;
        Document(String title, String slug) { this.title = title; this.slug = slug; }
        public String pageUrl() { return "https://shopfront.example/pages/" + slug; }
    }

    private final JEditorPane content = new JEditorPane() {
        // Reapply the theme background and the HTML/CSS palette when the
        // look and feel changes.
        @Override public void updateUI() {
            super.updateUI();
            setBackground(Theme.color(ColorToken.CARD));
            // The instanceof check skips the CSS step whenever the pane does not hold an HTML kit.
            if (getEditorKit() instanceof HTMLEditorKit html) applyLegalCss(html);
        }
    };
    /**
     * Status line in the footer, rewritten by the load callbacks.
     */
    private final JLabel state = Theme.label(
        "Loading the current Shopfront document…", 11, Theme.MUTED, false);

    private LegalDocumentDialog(Window owner, Document document, OnboardingPublicService service) {
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open.
        super(owner, document.title, Dialog.ModalityType.APPLICATION_MODAL);
        setName("signupLegalDialog");
        // Closing disposes the dialog, so each show builds a new instance and starts a new load.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setBackground(Theme.color(ColorToken.CARD));
        header.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(12, 16)));
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label(document.title, 18, Theme.INK, true));
        Theme.gap(copy, 3);
        Theme.add(copy, Theme.label("Shopfront · current online document", 11, Theme.MUTED, false));
        header.add(copy, BorderLayout.CENTER);
        JButton close = Theme.button("Close", false);
        close.setName("signupLegalClose");
        close.addActionListener(event -> dispose());
        header.add(close, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        content.setName("signupLegalContent");
        content.setEditable(false);
        content.setBackground(Theme.color(ColorToken.CARD));
        content.setBorder(Theme.pad(10, 14));
        HTMLEditorKit kit = new HTMLEditorKit() {
            // This dialog keeps its own rules, with the shared default sheet linked beneath them.
            private final StyleSheet sheet = new StyleSheet();
            { sheet.addStyleSheet(super.getStyleSheet()); }
            // Without this override, addRule would write into the default sheet that HTMLEditorKit
            // instances share.
            @Override public StyleSheet getStyleSheet() { return sheet; }
        };
        // Rules are added before the kit is installed and before any text is set, so the
        // placeholder already uses them.
        applyLegalCss(kit);
        content.setEditorKit(kit);
        // Placeholder until a callback replaces it.
        content.setText("<html><body><p>Loading…</p></body></html>");
        add(Theme.scroll(content), BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(1, 0, 0, 0, Theme.LINE), Theme.pad(9, 16)));
        footer.add(state, BorderLayout.CENTER);
        JButton browser = Theme.button("Open full page online", false);
        browser.setName("signupLegalBrowser");
        browser.addActionListener(event -> open(document.pageUrl()));
        footer.add(browser, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: on a 1366×768 screen the size is 680×520. On 540×420 it would be 440×330, which
        // the minimum below raises to 480×360.
        setSize(Math.min(680, screen.width - 100), Math.min(520, screen.height - 90));
        setMinimumSize(new Dimension(480, 360));
        setLocationRelativeTo(owner);
        // The load starts here, before show makes the dialog visible; the service call is the
        // background task, and the two callbacks decide what the pane shows.
        WorkspaceUi.background(
            () -> service.legalDocument(document.slug),
            html -> {
                content.setText(html);
                // Moving the caret to the start makes the view open at the top of the document.
                content.setCaretPosition(0);
                state.setText("Loaded from Shopfront’s maintained public policy.");
            },
            error -> {
                // The error itself is not shown; the fallback points the user to the browser
                // button.
                content.setText(fallback(document));
                content.setCaretPosition(0);
                state.setText("We couldn't load this document here.");
            });
    }

    /**
     * For a modal dialog, setVisible(true) returns only after the dialog is closed.
     */
    public static void show(
        Component source, Document document, OnboardingPublicService service
    ) {
        // With no source there is no owner, and setLocationRelativeTo then centres the dialog on
        // screen.
        Window owner = source == null ? null : SwingUtilities.getWindowAncestor(source);
        new LegalDocumentDialog(owner, document, service).setVisible(true);
    }

    private static String fallback(Document document) {
        return "<html><body><h2>" + document.title + "</h2>"
            + "<p>We couldn't load this document. Check your connection or choose "
            + "Open full page online.</p>"
            + "<p><b>Your form details are still here.</b></p></body></html>";
    }

    /**
     * These rules go into this dialog's own style sheet, layered over the shared default.
     * They are applied again on each theme change, replacing the earlier values.
     */
    private static void applyLegalCss(HTMLEditorKit kit) {
        kit.getStyleSheet().addRule(
            "body { font-family: sans-serif; color: "
            + Theme.css(ColorToken.LEGAL_BODY) + "; background: "
            + Theme.css(ColorToken.CARD) + "; font-size: 11px; "
            + "line-height: 1.45; }");
        kit.getStyleSheet().addRule("h1,h2,h3 { color: " + Theme.css(ColorToken.TEXT_PRIMARY) + "; }");
        kit.getStyleSheet().addRule("a { color: " + Theme.css(ColorToken.TEXT_LINK) + "; }");
    }

    private static void open(String url) {
        // Nothing happens when desktop browsing is unsupported, and any failure to open the
        // browser is ignored.
        try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(url)); }
        catch (Exception ignored) {}
    }
}
