/*
 * Shows a modal dialog with the terms or the privacy document, fetched as HTML through
 * OnboardingPublicService in the background while the dialog is built. loadState tracks whether
 * the pane shows the loading text, the fetched HTML or a locally built fallback. A locale change
 * rerenders the title and the locally built texts, never the fetched HTML. A private stylesheet
 * copy carries theme colors, and the pane reapplies them when its UI is updated. A footer button
 * opens the same document's public page in the system browser.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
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
import javax.swing.border.MatteBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class LegalDocumentDialog extends JDialog {
    private static final String PREFIX = "app.legalDocumentDialog.";
    /**
     * LOADING until the background fetch reports, then LOADED or FALLBACK; no code here sets it
     * back to LOADING.
     */
    private enum LoadState { LOADING, LOADED, FALLBACK }

    /**
     * Each entry pairs a title message-key suffix with the slug used both for the service fetch
     * and for the public page address.
     */
    public enum Document {
        TERMS("termsConditions", "terms-and-conditions"),
        PRIVACY("privacyPolicy", "privacy-policy");
        final String titleKey, slug;
        Document(String titleKey, String slug) {
            this.titleKey = titleKey;
            this.slug = slug;
        }
        public String pageUrl() { return "https://www.vendor.example/pages/" + slug; }
    }

    /**
     * On theme switches, updateUI resets the background and adds the CSS rules again, so colors
     * follow the new theme.
     */
    private final JEditorPane content = new JEditorPane() {
        @Override
        public void updateUI() {
            super.updateUI();
            setBackground(Theme.color(ColorToken.CARD));
            // Only HTML kits take the CSS; any other kit is left alone.
            if (getEditorKit() instanceof HTMLEditorKit kit) applyLegalCss(kit);
        }
    };
    private final JLabel state = LocalizedText.text(
            Theme.label("", 11, Theme.MUTED, false),
            text("loadingTheCurrentAlnomexDocument")
    );
    private final Document document;
    private LoadState loadState = LoadState.LOADING;

    private LegalDocumentDialog(Window owner, Document document, OnboardingPublicService service) {
        super(owner, "", ModalityType.APPLICATION_MODAL);
        this.document = document;
        setName("signupLegalDialog");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setBackground(Theme.color(ColorToken.CARD));
        header.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(12, 16)));
        JPanel copy = Theme.column();
        Theme.add(copy, LocalizedText.text(
                Theme.label("", 18, Theme.INK, true), documentTitle(document)
        ));
        Theme.gap(copy, 3);
        Theme.add(copy, LocalizedText.text(
                Theme.label("", 11, Theme.MUTED, false),
                text("alnomexCurrentOnlineDocument")
        ));
        header.add(copy, BorderLayout.CENTER);
        JButton close = LocalizedText.text(Theme.button("", false), text("close"));
        close.setName("signupLegalClose");
        close.addActionListener(event -> dispose());
        header.add(close, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        content.setName("signupLegalContent");
        content.setEditable(false);
        content.setBackground(Theme.color(ColorToken.CARD));
        content.setBorder(Theme.pad(10, 14));
        // HTMLEditorKit's default stylesheet is shared by all its instances, so this kit returns
        // its own sheet that links the defaults, and the rules added here stay within this dialog.
        HTMLEditorKit kit = new HTMLEditorKit() {
            private final StyleSheet own = ownStyleSheet(super.getStyleSheet());

            @Override
            public StyleSheet getStyleSheet() { return own; }
        };
        applyLegalCss(kit);
        content.setEditorKit(kit);
        content.setText(loadingHtml());
        add(Theme.scroll(content), BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(1, 0, 0, 0, Theme.LINE), Theme.pad(9, 16)));
        footer.add(state, BorderLayout.CENTER);
        JButton browser = LocalizedText.text(Theme.button("", false), text("openFullPageOnline"));
        browser.setName("signupLegalBrowser");
        browser.addActionListener(event -> open(document.pageUrl()));
        footer.add(browser, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        // On a locale change, loaded HTML is kept as fetched; only the loading or fallback text is
        // rebuilt and scrolled back to the top.
        LocalizedText.bind(getRootPane(), "legal-dialog", () -> {
            setTitle(documentTitle(document).render());
            if (loadState == LoadState.LOADING) content.setText(loadingHtml());
            else if (loadState == LoadState.FALLBACK) content.setText(fallback(document));
            if (loadState != LoadState.LOADED) content.setCaretPosition(0);
        });

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A 1366x768 screen gives 680x520, and a 700x600 screen gives 600x510; 480x360 is the
        // floor.
        setSize(Math.min(680, screen.width - 100), Math.min(520, screen.height - 90));
        setMinimumSize(new Dimension(480, 360));
        setLocationRelativeTo(owner);
        // The fetch starts here in the constructor, before show makes the dialog visible. Success
        // and failure each set loadState before changing the text, so a later locale rebind takes
        // the right branch.
        WorkspaceUi.background(() -> service.legalDocument(document.slug), html -> {
            loadState = LoadState.LOADED;
            content.setText(html);
            content.setCaretPosition(0);
            LocalizedText.text(
                    state, text("loadedFromAlnomexSMaintainedPublicPolicy")
            );
        }, error -> {
            loadState = LoadState.FALLBACK;
            content.setText(fallback(document));
            content.setCaretPosition(0);
            LocalizedText.text(
                    state, text("weCouldnTLoadThisDocumentHere")
            );
        });
    }

    public static void show(Component source, Document document, OnboardingPublicService service) {
        // A null source gives a dialog with no owner; because it is application-modal, setVisible
        // returns only after it closes.
        Window owner = source == null ? null : SwingUtilities.getWindowAncestor(source);
        new LegalDocumentDialog(owner, document, service).setVisible(true);
    }

    private static UiText text(String suffix) { return UiText.key(PREFIX + suffix); }

    private static UiText documentTitle(Document document) {
        return text(document.titleKey);
    }

    private static String loadingHtml() {
        return "<html><body><p>" + escape(Messages.text(
                "app.legalDocumentDialog.loading")) + "</p></body></html>";
    }

    /**
     * Built from local messages only, so it can be shown without a connection.
     */
    private static String fallback(Document document) {
        return "<html><body><h2>" + escape(documentTitle(document).render()) + "</h2>"
                + "<p>" + escape(Messages.text(
                "app.legalDocumentDialog.weCouldnTLoadThisDocumentCheckYourConnectionOr")) + "</p>"
                + "<p><b>" + escape(Messages.text(
                "app.legalDocumentDialog.yourFormDetailsAreStillHere")) + "</b></p></body></html>";
    }

    /**
     * & is replaced first so entities produced by the later replacements aren't escaped again;
     * "<b>" becomes "&lt;b&gt;".
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The new sheet holds the defaults as a linked sheet, so rules added later go to the new sheet
     * alone.
     */
    private static StyleSheet ownStyleSheet(StyleSheet defaults) {
        StyleSheet sheet = new StyleSheet();
        sheet.addStyleSheet(defaults);
        return sheet;
    }

    private static void applyLegalCss(HTMLEditorKit kit) {
        kit.getStyleSheet().addRule("body { font-family: sans-serif; color: "
                + Theme.css(ColorToken.LEGAL_BODY) + "; background: " + Theme.css(ColorToken.CARD)
                + "; font-size: 11px; line-height: 1.45; }");
        kit.getStyleSheet().addRule("h1,h2,h3 { color: " + Theme.css(ColorToken.TEXT_PRIMARY) + "; }");
        kit.getStyleSheet().addRule("a { color: " + Theme.css(ColorToken.TEXT_LINK) + "; }");
    }

    /**
     * Does nothing when desktop browsing isn't supported, and any exception from browse leaves the
     * dialog unchanged.
     */
    private static void open(String url) {
        try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(url)); }
        catch (Exception ignored) {}
    }
}
