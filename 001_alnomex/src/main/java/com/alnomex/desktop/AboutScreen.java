/*
 * Builds the About screen: a heading with a back action, a scrolling body with a decorated hero
 * card, a mobile-download card with a generated QR code and three destination cards, and a footer
 * with version text, an update-check button and legal links. The body positions its three blocks
 * by hand. It measures each card's height at the width it will get and switches at 1000 pixels
 * between a wide two-row arrangement and a single stacked column. Every link button opens its
 * address through the injected LinkOpener via WorkspaceUi.background and reports failure in the
 * one shared linkError area. Escape and the back button run the same callback.
 */
package com.alnomex.desktop;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

final class AboutScreen extends JPanel {
    /**
     * Shared by the download link, the QR payload and the QR's accessible name; the visible
     * address label under the button is a separate literal and does not follow changes here.
     */
    static final String DOWNLOAD_URL = "https://merchantapp.example/download";
    /**
     * Used by every link button created through link(); the constructor rejects null.
     */
    private final LinkOpener opener;
    /**
     * One error area shared by all link buttons, shown in the danger color; it starts hidden and
     * is filled with the failed address by the button's failure handler.
     */
    private final JTextArea linkError = passiveCopy(
            UiText.literal(""), 12, Theme.color(ColorToken.DANGER), false
    );

    /**
     * Opens links in the system browser and uses the default update dialog.
     */
    AboutScreen(Runnable back) {
        this(back, AboutScreen::browse);
    }
    /**
     * Same as the one-argument constructor, but the update dialog is given mayExit and exit so it
     * can ask whether to, and then, exit.
     */
    AboutScreen(Runnable back, BooleanSupplier mayExit, Runnable exit) {
        this(
                back,
                AboutScreen::browse,
                owner -> WorkstationUpdateDialog.show(owner, mayExit, exit)
        );
    }

    /**
     * Throwing when the desktop or its browse action is unsupported sends the click into the link
     * button's failure path, so the user sees the address to copy instead of nothing happening.
     */
    private static void browse(String url) throws Exception {
        if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new UnsupportedOperationException("Browser unavailable");
        }
        Desktop.getDesktop().browse(java.net.URI.create(url));
    }

    AboutScreen(Runnable back, LinkOpener opener) {
        this(back, opener, WorkstationUpdateDialog::show);
    }

    AboutScreen(Runnable back, LinkOpener opener, Consumer<Component> update) {
        // The 18-pixel vertical gap separates the heading, the scrolling body and the footer area.
        super(new BorderLayout(0, 18));
        setOpaque(false);
        this.opener = Objects.requireNonNull(opener);
        setBorder(new EmptyBorder(20, 30, 14, 30));
        JPanel heading = Theme.panel(new BorderLayout(18, 0));
        JPanel backHolder = Theme.panel(new GridBagLayout());
        backHolder.add(LocalizedText.action(
                text("back"), "aboutBack", false, back
        ));
        heading.add(backHolder, BorderLayout.WEST);
        heading.add(copy("aboutAlnomexCom", 27, Theme.INK, true), BorderLayout.CENTER);
        add(heading, BorderLayout.NORTH);
        JPanel hero = hero();
        JPanel mobile = mobile();
        // This initial one-row grid is replaced on every body layout pass with either one row of
        // three or three rows of one, depending on width.
        JPanel links = Theme.panel(new GridLayout(1, 3, 14, 0));
        links.add(destination(
                "webDashboard",
                "yourFullWorkspaceInYourBrowser",
                "openDashboard",
                "aboutDashboard",
                "https://admin.merchantapp.example",
                "bag"
        ));
        links.add(destination(
                "hereToHelp",
                "talkToTheAlnomexComTeam",
                "chatOnWhatsapp",
                "aboutSupport",
                "https://wa.me/15550100000",
                "message"
        ));
        links.add(destination(
                "ourStory",
                "getToKnowThePeopleAndPurpose",
                "meetAlnomexCom",
                "aboutStory",
                "https://www.merchantapp.example/about",
                "spark"
        ));
        // The body uses a null layout, so doLayout below is the only thing that sizes and places
        // hero, mobile and links.
        WorkspaceUi.WidthPanel body = new WorkspaceUi.WidthPanel() {
            // Starts at 1104, the narrow-mode total when every block sits at its minimum (368 +
            // 400 + 36 + 3 × 92 + 24), and is replaced by the measured total after the first
            // layout.
            private int preferredHeight = 1104;

            {
                setLayout(null);
                add(hero);
                add(mobile);
                add(links);
            }

            // Decides between the side-by-side arrangement (1000 pixels or more) and the stacked
            // one; it is checked again on every call, so resizing switches modes.
            private boolean wide() {
                return getWidth() >= 1000;
            }

            // Returns {hero, mobile, destination} heights, each measured at the width that block
            // will get. At width 1200 the hero is measured at 1200 − 360 − 18 = 822 with minimum
            // 400, and each card at (1200 − 28) / 3 = 390 with minimum 112. At width 800, every
            // block is measured at 800 with minimums 368, 400 and 92.
            private int[] heights() {
                int width = Math.max(1, getWidth());
                int mobileWidth = wide() ? 360 : width;
                int heroHeight = heightAtWidth(
                        hero, wide() ? Math.max(1, width - mobileWidth - 18) : width, wide() ? 400 : 368
                );
                int mobileHeight = heightAtWidth(mobile, mobileWidth, 400);
                int destinationHeight = wide() ? 112 : 92;
                // The running maximum is also passed as each card's minimum, so all three cards
                // end up sharing the tallest card's height.
                for (Component card : links.getComponents()) {
                    destinationHeight = Math.max(destinationHeight, heightAtWidth(
                            (JPanel) card,
                            wide() ? Math.max(1, (width - 2 * 14) / 3) : width,
                            destinationHeight
                    ));
                }
                return new int[]{heroHeight, mobileHeight, destinationHeight};
            }

            @Override
            public Dimension getPreferredSize() {
                // Only the height matters to the scroll pane's vertical extent; 600 is a fixed
                // preferred width.
                return new Dimension(600, preferredHeight);
            }

            @Override
            public void doLayout() {
                int w = getWidth();
                int[] h = heights();

                // Hero and mobile share the top row at the taller of their two heights, and links
                // sit 18 pixels below at the shared card height.
                if (wide()) {
                    int mobileWidth = 360;
                    int topHeight = Math.max(h[0], h[1]);

                    hero.setBounds(
                            0, 0,
                            w - mobileWidth - 18,
                            topHeight
                    );

                    mobile.setBounds(
                            w - mobileWidth,
                            0,
                            mobileWidth,
                            topHeight
                    );

                    links.setBounds(
                            0, topHeight + 18,
                            w, h[2]
                    );

                    // The grid is replaced after the bounds are set so that its column or row
                    // count matches the current mode when the children are laid out below.
                    links.setLayout(
                            new GridLayout(1, 3, 14, 0)
                    );
                } else {
                    // Stacked mode gives every block the full width. With h = {368, 400, 92},
                    // mobile starts at 386 and links start at 804 with height 3 × 92 + 24 = 300.
                    hero.setBounds(0, 0, w, h[0]);
                    mobile.setBounds(
                            0, h[0] + 18,
                            w, h[1]
                    );
                    links.setBounds(
                            0, h[0] + h[1] + 36,
                            w, h[2] * 3 + 12 * 2
                    );
                    links.setLayout(
                            new GridLayout(3, 1, 0, 12)
                    );
                }
                // Laying out the subtrees right away, at their new bounds, keeps the wrapped text
                // inside them consistent with the heights that were just measured.
                layoutChildren(hero);
                layoutChildren(mobile);
                layoutChildren(links);

                // This must match the bounds set above: wide with h = {420, 400, 112} gives 420 +
                // 18 + 112 = 550. Narrow with the minimums gives 1104.
                int measured = wide()
                        ? Math.max(h[0], h[1]) + 18 + h[2]
                        : h[0] + h[1] + 36 + h[2] * 3 + 12 * 2;

                // Revalidating only when the total changes lets the scroll pane pick up the new
                // height without starting another layout pass when nothing moved.
                if (preferredHeight != measured) {
                    preferredHeight = measured;
                    revalidate();
                }
            }
        };
        JScrollPane scroll = Theme.scroll(body);
        scroll.setName("aboutScroll");
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
        JPanel bottom = Theme.panel(new BorderLayout(8, 4));
        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        JPanel version = Theme.column();
        Theme.add(version, Theme.label(
                Branding.NAME, 12, Theme.INK, true
        ));
        Theme.add(version, passiveCopy(
                UiText.key("desktop.aboutScreen.versionMadeForMerchants", Map.of("value1", Branding.VERSION)), 11, Theme.MUTED, false
        ));
        JButton updates = LocalizedText.action(
                UiText.key("desktop.updates.check"), "aboutCheckUpdates", false,
                () -> update.accept(this)
        );
        footer.add(versionAndUpdates(version, updates), BorderLayout.CENTER);
        JPanel legal = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        legal.add(link(
                "privacy", "aboutPrivacy",
                "https://www.merchantapp.example/pages/privacy-policy", false
        ));
        legal.add(link(
                "terms", "aboutTerms",
                "https://www.merchantapp.example/pages/terms-and-conditions", false
        ));
        footer.add(legal, BorderLayout.EAST);
        bottom.add(footer, BorderLayout.CENTER);
        linkError.setName("aboutLinkError");
        // The error area stays hidden until a link fails, and it is focusable so it can receive
        // keyboard focus for selecting the address.
        linkError.setFocusable(true); linkError.setVisible(false);
        bottom.add(linkError, BorderLayout.NORTH);
        add(bottom, BorderLayout.SOUTH);
        // Escape triggers the same back callback as the back button.
        WorkspaceUi.shortcut(this, "ESCAPE", "aboutBack", back);
    }
    /**
     * Puts the update button to the right of the version text when the row is wide enough, and
     * below it otherwise.
     */
    private static JPanel versionAndUpdates(JPanel version, JButton updates) {
        final class VersionRow extends JPanel {
            /**
             * Starts false to match the initial SOUTH placement of the action panel.
             */
            private boolean inline;
            private final JPanel action = Theme.panel(
                    new FlowLayout(FlowLayout.LEFT, 0, 0)
            );

            VersionRow() {
                super(new BorderLayout(12, 6));
                setOpaque(false);
                action.add(updates);
                add(version, BorderLayout.CENTER);
                add(action, BorderLayout.SOUTH);
                addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        reflow();
                    }
                });
                // A text change, such as a new language, changes the button's width. The reflow is
                // deferred so that preferred sizes reflect the new text when it is measured.
                updates.addPropertyChangeListener("text", event -> SwingUtilities.invokeLater(this::reflow));
            }

            /**
             * Inline placement requires version width + button width + the 12-pixel gap; for
             * example, 180 + 140 + 12 = 332 pixels. It returns early when the placement is
             * unchanged, so ordinary resizes rebuild nothing.
             */
            void reflow() {
                boolean fits = getWidth()
                        >= version.getPreferredSize().width + updates.getPreferredSize().width + 12;
                if (fits == inline) return;
                inline = fits;
                remove(action);
                add(action, inline ? BorderLayout.EAST : BorderLayout.SOUTH);
                revalidate();
                repaint();
            }
        }
        return new VersionRow();
    }

    private JPanel hero() {
        Theme.Rounded card = new Theme.Rounded(ColorToken.ABOUT_HERO, null, 28) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                // Drawing on a copy keeps the clip and stroke from leaking into the caller's
                // Graphics; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                Theme.quality(g);
                // Clipping to the card's own 28-pixel rounding keeps the rings inside the rounded
                // corners.
                g.clip(new RoundRectangle2D.Double(
                        0,
                        0,
                        getWidth() - 1d,
                        getHeight() - 1d,
                        28,
                        28
                ));

                g.setColor(
                        Theme.color(ColorToken.ABOUT_DECORATION)
                );
                g.setStroke(new BasicStroke(1.4f));

                // The rings are concentric about (width − 15, 15). For ring i, the left edge is
                // width − 190 − 34i and the diameter is 350 + 68i, so the center x is width − 15
                // for every i. The diameters are 350, 418, 486 and 554, and the clip cuts them off
                // at the top right.
                for (int i = 0; i < 4; i++) {
                    int d = 350 + i * 68;

                    g.drawOval(
                            getWidth() - 190 - i * 34,
                            -160 - i * 34,
                            d,
                            d
                    );
                }

                g.dispose();
            }
        };

        card.setLayout(
                new BorderLayout(0, 18)
        );
        card.setBorder(Theme.pad(26, 30));

        JPanel top = Theme.panel(
                new FlowLayout(FlowLayout.LEFT, 12, 0)
        );
        top.add(new JLabel(Branding.logo(44, false)));
        top.add(LocalizedText.label(
                "desktop.aboutScreen.builtAroundYourBusiness", 11,
                Theme.color(ColorToken.ABOUT_EYEBROW), true
        ));

        card.add(top, BorderLayout.NORTH);

        // A single GridBag column with horizontal fill and weight 1 gives each wrapped text area
        // the full card width. The two headline lines stack directly, and the intro gets a
        // 12-pixel top inset.
        JPanel story = new JPanel(new GridBagLayout());
        story.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;

        c.gridy = 0;
        story.add(
                copy(
                        "yourBusiness",
                        38,
                        Theme.color(ColorToken.NAVIGATION_TEXT),
                        true
                ),
                c
        );

        c.gridy++;
        story.add(
                copy(
                        "morePossibilities",
                        38,
                        Theme.color(ColorToken.NAVIGATION_TEXT),
                        true
                ),
                c
        );

        c.gridy++;
        c.insets = new Insets(
                12,
                0,
                0,
                0
        );

        JTextArea intro = copy(
                "alnomexComBringsYourProductsSalesAndCustomersTogetherFrom",
                15,
                Theme.color(ColorToken.ABOUT_TEXT),
                false
        );

        story.add(intro, c);

        card.add(story, BorderLayout.CENTER);

        JPanel bottom = Theme.panel(
                new BorderLayout(0, 12)
        );

        JPanel actions = Theme.panel(
                new FlowLayout(FlowLayout.LEFT, 0, 0)
        );

        JButton visit = link(
                "exploreAlnomexCom",
                "aboutWebsite",
                "https://www.merchantapp.example",
                true
        );

        // Inverts the hero colors for this button. link() matches this by coloring the arrow in
        // the hero color when the name is "aboutWebsite".
        visit.putClientProperty("FlatLaf.style",
                "background: "
                        + Theme.style(ColorToken.NAVIGATION_TEXT)
                        + "; foreground: "
                        + Theme.style(ColorToken.ABOUT_HERO)
                        + "; borderColor: "
                        + Theme.style(ColorToken.NAVIGATION_TEXT)
                        + "; hoverBackground: "
                        + Theme.style(ColorToken.ABOUT_LINK_HOVER)
        );

        actions.add(visit);

        bottom.add(actions, BorderLayout.NORTH);

        bottom.add(
                copy(
                        "atTheCounterOnlineOnTheGo",
                        10,
                        Theme.color(ColorToken.ABOUT_FOOTNOTE),
                        true
                ),
                BorderLayout.SOUTH
        );

        card.add(bottom, BorderLayout.SOUTH);

        return card;
    }

    /**
     * Stacks the heading copy, a centered QR code, a hint, the download button and the visible
     * address label.
     */
    private JPanel mobile() {
        Theme.Rounded card = new Theme.Rounded(
                ColorToken.CARD, ColorToken.ABOUT_BORDER, 28
        );
        card.setLayout(new BorderLayout(0, 8)); card.setBorder(Theme.pad(20, 20));
        JPanel top = Theme.column();
        Theme.add(top, copy(
                "alnomexComOnMobile", 10, Theme.BLUE, true
        ));
        Theme.gap(top, 7);
        Theme.add(top, copy(
                "yourBusinessWithYou", 23, Theme.INK, true
        ));
        Theme.gap(top, 5);
        Theme.add(top, copy(
                "availableForAndroidAndIphone", 13, Theme.MUTED, false
        ));
        card.add(top, BorderLayout.NORTH);
        JPanel scan = Theme.panel(new GridBagLayout());
        JLabel qr = new JLabel(new ImageIcon(downloadQr()));
        qr.setName("aboutDownloadQr");
        // The accessible name comes from a localized message that embeds DOWNLOAD_URL, and it is
        // registered through LocalizedText.bind.
        LocalizedText.bind(qr, "accessibleName", () -> qr.getAccessibleContext().setAccessibleName(UiText.key(
                "desktop.aboutScreen.scanToDownloadAlnomexCom", Map.of("value1", DOWNLOAD_URL)
        ).render()));
        scan.add(qr);
        card.add(scan, BorderLayout.CENTER);
        JPanel bottom = Theme.column();
        JLabel hint = LocalizedText.wrappedLabel(
                text("scanWithYourPhoneSCamera"), 12, Theme.MUTED, false
        );
        hint.setHorizontalAlignment(SwingConstants.CENTER); hint.setAlignmentX(0.5f);
        bottom.add(hint); Theme.gap(bottom, 9);
        JButton download = link(
                "getTheMobileApp", "aboutDownload", DOWNLOAD_URL, true
        );
        download.setAlignmentX(0.5f); bottom.add(download); Theme.gap(bottom, 6);
        JLabel url = Theme.label("merchantapp.example/download", 11, Theme.BLUE, false);
        url.setAlignmentX(0.5f); bottom.add(url);
        card.add(bottom, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Builds a card with a glyph tile on the left and the title, description and link stacked on
     * the right.
     */
    private JPanel destination(String title, String description, String action,
                               String name, String url, String glyph) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 20);
        card.setLayout(new BorderLayout(14, 0)); card.setBorder(Theme.pad(12, 16));
        JPanel icon = Theme.panel(new GridBagLayout());
        Theme.Rounded tile = new Theme.Rounded(Theme.PALE, null, 14);
        // The tile is fixed at 42 × 42, and GridBag centers the 21-pixel glyph inside it.
        tile.setPreferredSize(new Dimension(42, 42)); tile.setLayout(new GridBagLayout());
        tile.add(new JLabel(new Theme.Glyph(glyph, 21, Theme.BLUE)));
        icon.add(tile); card.add(icon, BorderLayout.WEST);
        JPanel text = Theme.column();
        Theme.add(text, copy(title, 15, Theme.INK, true)); Theme.gap(text, 3);
        Theme.add(text, copy(description, 11, Theme.MUTED, false));
        JButton open = link(action, name, url, false);
        // Zero side margins align the link's text with the title and description above it.
        open.setMargin(new Insets(6, 0, 4, 0)); Theme.add(text, open);
        card.add(text, BorderLayout.CENTER); return card;
    }

    /**
     * The text position LEFT places the arrow icon after the label. The tooltip shows the target
     * address.
     */
    private JButton link(String title, String name, String url, boolean filled) {
        JButton b = LocalizedText.text(Theme.button("", filled), text(title));
        b.setName(name); b.setToolTipText(url);
        b.setIcon(new Theme.Glyph("arrow", 15, Theme.BLUE));
        b.setHorizontalTextPosition(SwingConstants.LEFT);
        b.setIconTextGap(9);
        // Filled buttons need an arrow color that contrasts with their fill. Unfilled ones keep
        // the blue arrow and get a borderless FlatLaf style instead.
        if (filled) {
            b.setIcon(new Theme.Glyph(
                    "arrow",
                    15,
                    name.equals("aboutWebsite")
                            ? Theme.color(
                            ColorToken.ABOUT_HERO
                    )
                            : Theme.color(
                            ColorToken.ACTION_ON_PRIMARY
                    )
            )
            );
        } else {
            b.putClientProperty("FlatLaf.style",
                    "background: "
                            + Theme.style(ColorToken.CANVAS)
                            + "; foreground: "
                            + Theme.style(ColorToken.ACTION_PRIMARY)
                            + "; borderWidth: 0; focusWidth: 1; hoverBackground: "
                            + Theme.style(ColorToken.SELECTION)
            );
        }
        // The button is disabled while its open attempt runs, which blocks repeat clicks, and any
        // earlier error is hidden. Success or failure both re-enable the button. Failure also
        // writes the address into linkError, shows it, and revalidates so the footer area grows to
        // fit it.
        b.addActionListener(e -> {
            b.setEnabled(false); linkError.setVisible(false);
            WorkspaceUi.background(() -> { opener.open(url); return true; }, ok -> b.setEnabled(true),
                    ex -> { b.setEnabled(true);
                        LocalizedText.text(linkError, UiText.key(
                                "desktop.aboutScreen.weCouldnTOpenYourBrowserCopyThisLinkInto", Map.of("value1", url)
                        ));
                        linkError.setVisible(true); revalidate(); });
        });
        return b;
    }
    /**
     * Every key used on this screen lives under the "desktop.aboutScreen." prefix.
     */
    private static UiText text(String suffix) {
        return UiText.key("desktop.aboutScreen." + suffix);
    }

    /**
     * The "aboutCopy-" name lets each text area be found by its message suffix.
     */
    private static JTextArea copy(String suffix, int size, Color color, boolean bold) {
        JTextArea area = passiveCopy(text(suffix), size, color, bold);
        area.setName("aboutCopy-" + suffix);
        return area;
    }

    /**
     * A NEVER_UPDATE caret keeps the caret from following text changes, so replacing the text does
     * not move the caret. The original caret's blink rate is preserved.
     */
    private static JTextArea passiveCopy(UiText text, int size, Color color, boolean bold) {
        JTextArea area = LocalizedText.copy(text, size, color, bold);
        DefaultCaret caret = new DefaultCaret();
        caret.setBlinkRate(area.getCaret().getBlinkRate());
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        area.setCaret(caret);
        return area;
    }

    /**
     * The card is sized to the target width first and its whole subtree is laid out, so wrapped
     * text reports its preferred height for that width. For example, a card preferring 350 at
     * width 822 with minimum 400 returns 400.
     */
    private static int heightAtWidth(JPanel card, int width, int minimum) {
        card.setSize(width, minimum);
        layoutChildren(card);
        return Math.max(minimum, card.getPreferredSize().height);
    }

    /**
     * Each parent is laid out before its children so the children already have sizes. Invalidating
     * afterwards lets a later validate recompute the layout.
     */
    private static void layoutChildren(Container parent) {
        parent.doLayout();
        for (Component child : parent.getComponents()) {
            if (child instanceof Container nested) layoutChildren(nested);
        }
        parent.invalidate();
    }
    /**
     * Encodes DOWNLOAD_URL at 174 × 174 with error correction level M and a margin of 4 modules.
     * The image takes the matrix's size, and each set cell gets the fixed ink color while other
     * cells get the fixed paper color rather than theme colors. An encoding failure becomes
     * IllegalStateException, and since mobile() calls this during construction, such a failure
     * aborts building the screen.
     */
    static BufferedImage downloadQr() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(
                    DOWNLOAD_URL, BarcodeFormat.QR_CODE, 174, 174,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.MARGIN, 4)
            );
            BufferedImage image = new BufferedImage(
                    matrix.getWidth(), matrix.getHeight(),
                    BufferedImage.TYPE_INT_RGB
            );
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    image.setRGB(
                            x,
                            y,
                            (matrix.get(x, y) ? Theme.fixed(
                                    FixedColorToken.DOCUMENT_INK
                            )
                                    : Theme.fixed(
                                    FixedColorToken.DOCUMENT_PAPER
                            )).getRGB()
                    );
            return image;
        } catch (WriterException couldNotEncodeDestination) { throw new IllegalStateException(
                "Cannot create the mobile download QR code", couldNotEncodeDestination); }
    }

    /**
     * Any exception thrown by open sends the link button to its failure path, which shows the
     * address in linkError.
     */
    @FunctionalInterface interface LinkOpener {
        void open(String url) throws Exception; }
}
