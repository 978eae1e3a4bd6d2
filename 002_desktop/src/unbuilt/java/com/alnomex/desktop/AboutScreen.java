/*
 * Builds the About page as a Swing panel: a heading with a back button, a scrollable body with a
 * hero card, a mobile-download card with a QR code and three destination cards, and a footer with
 * version text and legal links. Every outbound button comes from link, which opens its URL in the
 * system browser through WorkspaceUi.background. If that fails, link reveals the single shared
 * linkError area with the URL to copy. The body places its three parts by hand and switches
 * between a side-by-side and a stacked arrangement at a width of 1000. The QR image is generated
 * from DOWNLOAD_URL with ZXing.
 */
package com.alnomex.desktop;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

final class AboutScreen extends JPanel {
    /**
     * Encoded into the QR code, used in the QR label's accessible name and opened by the download
     * button, so all three stay in step.
     */
    static final String DOWNLOAD_URL = "https://shopwise.example/download";
    /**
     * One error area shared by every link button; it starts hidden, is hidden again on each click
     * and is shown with the failing URL when the browser cannot be opened.
     */
    private final JTextArea linkError = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));

    AboutScreen(Runnable back) {
        super(new BorderLayout(0, 18));
        setOpaque(false);
        setBorder(new EmptyBorder(20, 30, 14, 30));

        JPanel heading = Theme.panel(new BorderLayout(18, 0));
        // The same back runnable is bound to the Escape key at the end of the constructor, so the
        // button and the key act alike.
        heading.add(WorkspaceUi.action("←  Back", "aboutBack", false, back), BorderLayout.WEST);
        heading.add(Theme.label("About Shopwise.example", 27, Theme.INK, true), BorderLayout.CENTER);
        add(heading, BorderLayout.NORTH);

        JPanel hero = hero();
        JPanel mobile = mobile();
        JPanel links = Theme.panel(new GridLayout(1, 3, 14, 0));
        links.add(destination(
                "Web dashboard", "Your full workspace, in your browser.", "Open dashboard",
                "aboutDashboard", "https://admin.shopwise.example", "bag"));
        links.add(destination(
                "Here to help", "Talk to the Shopwise.example team.", "Chat on WhatsApp",
                "aboutSupport", "https://wa.me/15555550100", "message"));
        links.add(destination(
                "Our story", "Get to know the people and purpose.", "Meet Shopwise.example",
                "aboutStory", "https://www.shopwise.example/about", "spark"));

        // Null layout: the children are positioned only in doLayout below, so their own preferred
        // sizes are not used for placement at this level.
        WorkspaceUi.WidthPanel body = new WorkspaceUi.WidthPanel() {
            {
                setLayout(null);
                add(hero);
                add(mobile);
                add(links);
            }

            private boolean wide() {
                return getWidth() >= 1_000;
            }

            @Override
            public Dimension getPreferredSize() {
                // Heights are the sums of the bounds set in doLayout: wide gives 400 + 18 + 112 =
                // 530, narrow gives 368 + 18 + 400 + 18 + 300 = 1104. The answer depends on the
                // current width, so the preferred height changes when the panel crosses 1000
                // pixels wide.
                return new Dimension(600, wide() ? 530 : 1_104);
            }

            @Override
            public void doLayout() {
                int w = getWidth();
                if (wide()) {
                    int mobileWidth = 360;
                    // The mobile card is fixed at 360 wide on the right with an 18-pixel gap; for
                    // w = 1200 the hero gets 1200 - 360 - 18 = 822 and the mobile card starts at x
                    // = 840.
                    hero.setBounds(0, 0, w - mobileWidth - 18, 400);
                    mobile.setBounds(w - mobileWidth, 0, mobileWidth, 400);
                    links.setBounds(0, 418, w, 112);
                    // The links grid is replaced on every layout so the three cards sit in one row
                    // here and in one column in the narrow branch.
                    links.setLayout(new GridLayout(1, 3, 14, 0));
                } else {
                    // Narrow: the parts stack at full width, each starting 18 below the previous
                    // one's end (368 + 18 = 386, 786 + 18 = 804).
                    hero.setBounds(0, 0, w, 368);
                    mobile.setBounds(0, 386, w, 400);
                    links.setBounds(0, 804, w, 300);
                    links.setLayout(new GridLayout(3, 1, 0, 12));
                }
            }
        };
        JScrollPane scroll = Theme.scroll(body);
        scroll.setName("aboutScroll");
        add(scroll, BorderLayout.CENTER);

        JPanel bottom = Theme.panel(new BorderLayout(8, 4));
        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        JPanel version = Theme.column();
        Theme.add(version, Theme.label(Branding.NAME, 12, Theme.INK, true));
        Theme.add(version, Theme.label(
                "Version " + Branding.VERSION + "  ·  Made for merchants", 11, Theme.MUTED, false));
        footer.add(version, BorderLayout.WEST);
        JPanel legal = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        legal.add(link("Privacy", "aboutPrivacy",
                "https://www.shopwise.example/pages/privacy-policy", false));
        legal.add(link("Terms", "aboutTerms",
                "https://www.shopwise.example/pages/terms-and-conditions", false));
        footer.add(legal, BorderLayout.EAST);
        bottom.add(footer, BorderLayout.CENTER);
        // Focusable so the shown URL can be selected and copied out of the text area.
        linkError.setFocusable(true);
        linkError.setVisible(false);
        bottom.add(linkError, BorderLayout.NORTH);
        add(bottom, BorderLayout.SOUTH);
        WorkspaceUi.shortcut(this, "ESCAPE", "aboutBack", back);
    }

    private JPanel hero() {
        Theme.Rounded card = new Theme.Rounded(ColorToken.ABOUT_HERO, null, 28) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g = (Graphics2D) graphics.create();
                Theme.quality(g);
                // The clip uses the card's own 28 arc so the circles do not spill past the rounded
                // corners; drawing on a copied context keeps the clip and stroke from reaching
                // later painting, and dispose releases it.
                g.clip(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 28, 28));
                g.setColor(Theme.color(ColorToken.ABOUT_DECORATION));
                g.setStroke(new BasicStroke(1.4f));
                // Each step moves the origin by 34 and grows the size by 68, so the four circles
                // share the centre (width - 15, 15) near the top-right corner, with diameters 350,
                // 418, 486 and 554.
                for (int i = 0; i < 4; i++) {
                    g.drawOval(getWidth() - 190 - i * 34, -160 - i * 34, 350 + i * 68, 350 + i * 68);
                }
                g.dispose();
            }
        };
        card.setLayout(new BorderLayout(0, 18));
        card.setBorder(Theme.pad(26, 30));

        JPanel top = Theme.panel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        top.add(new JLabel(Branding.logo(44, false)));
        top.add(Theme.label("BUILT AROUND YOUR BUSINESS", 11,
                Theme.color(ColorToken.ABOUT_EYEBROW), true));
        card.add(top, BorderLayout.NORTH);

        JPanel story = new JPanel(new GridBagLayout());
        story.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        story.add(Theme.label("Your business.", 38, Theme.color(ColorToken.NAVIGATION_TEXT), true), c);
        c.gridy++;
        story.add(Theme.label("More possibilities.", 38, Theme.color(ColorToken.NAVIGATION_TEXT), true), c);
        c.gridy++;
        // Set after the two headline rows, so only the intro paragraph gets the 12-pixel top gap.
        c.insets = new Insets(12, 0, 0, 0);
        JTextArea intro = WorkspaceUi.copy(
                "Shopwise.example brings your products, sales and customers together. From "
                        + "everyday checkout to selling online, make more room for your business to grow.",
                15, Theme.color(ColorToken.ABOUT_TEXT));
        intro.setRows(3);
        story.add(intro, c);
        card.add(story, BorderLayout.CENTER);

        JPanel bottom = Theme.panel(new BorderLayout(0, 12));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JButton visit = link("Explore Shopwise.example", "aboutWebsite", "https://www.shopwise.example", true);
        // Inverts the hero colours for this button: the navigation-text colour becomes its
        // background and the hero colour its text, matching the arrow colour link() chooses for
        // the name aboutWebsite.
        visit.putClientProperty("FlatLaf.style",
                "background: " + Theme.style(ColorToken.NAVIGATION_TEXT) + "; foreground: "
                        + Theme.style(ColorToken.ABOUT_HERO) + "; borderColor: "
                        + Theme.style(ColorToken.NAVIGATION_TEXT) + "; hoverBackground: "
                        + Theme.style(ColorToken.ABOUT_LINK_HOVER));
        actions.add(visit);
        bottom.add(actions, BorderLayout.NORTH);
        bottom.add(Theme.label(
                "AT THE COUNTER.  ONLINE.  ON THE GO.", 10,
                Theme.color(ColorToken.ABOUT_FOOTNOTE), true), BorderLayout.SOUTH);
        card.add(bottom, BorderLayout.SOUTH);
        return card;
    }

    private JPanel mobile() {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.ABOUT_BORDER, 28);
        card.setLayout(new BorderLayout(0, 8));
        card.setBorder(Theme.pad(20, 20));
        JPanel top = Theme.column();
        Theme.add(top, Theme.label("SHOPWISE.EXAMPLE ON MOBILE", 10, Theme.BLUE, true));
        Theme.gap(top, 7);
        Theme.add(top, Theme.label("Your business, with you.", 23, Theme.INK, true));
        Theme.gap(top, 5);
        Theme.add(top, Theme.label("Available for Android and iPhone", 13, Theme.MUTED, false));
        card.add(top, BorderLayout.NORTH);

        JPanel scan = Theme.panel(new GridBagLayout());
        // The QR image is built while the screen is constructed; if encoding fails, downloadQr
        // throws IllegalStateException and construction of the screen stops.
        JLabel qr = new JLabel(new ImageIcon(downloadQr()));
        qr.setName("aboutDownloadQr");
        // The image cannot be read aloud, so the accessible name carries the URL in text.
        qr.getAccessibleContext().setAccessibleName(
                "Scan to download Shopwise.example: " + DOWNLOAD_URL);
        scan.add(qr);
        card.add(scan, BorderLayout.CENTER);

        JPanel bottom = Theme.column();
        JLabel hint = Theme.label("Scan with your phone’s camera", 12, Theme.MUTED, false);
        hint.setAlignmentX(CENTER_ALIGNMENT);
        bottom.add(hint);
        Theme.gap(bottom, 9);
        JButton download = link("Get the mobile app", "aboutDownload", DOWNLOAD_URL, true);
        download.setAlignmentX(CENTER_ALIGNMENT);
        bottom.add(download);
        Theme.gap(bottom, 6);
        JLabel url = Theme.label("shopwise.example/download", 11, Theme.BLUE, false);
        url.setAlignmentX(CENTER_ALIGNMENT);
        bottom.add(url);
        card.add(bottom, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Builds one destination card: a 42x42 rounded tile holding the glyph on the left, and a
     * column with the title, the description and an unfilled link button.
     */
    private JPanel destination(
            String title,
            String description,
            String action,
            String name,
            String url,
            String glyph
    ) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 20);
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(Theme.pad(12, 16));
        JPanel icon = Theme.panel(new GridBagLayout());
        Theme.Rounded tile = new Theme.Rounded(Theme.PALE, null, 14);
        tile.setPreferredSize(new Dimension(42, 42));
        tile.setLayout(new GridBagLayout());
        tile.add(new JLabel(new Theme.Glyph(glyph, 21, Theme.BLUE)));
        icon.add(tile);
        card.add(icon, BorderLayout.WEST);
        JPanel text = Theme.column();
        Theme.add(text, Theme.label(title, 15, Theme.INK, true));
        Theme.gap(text, 3);
        Theme.add(text, Theme.label(description, 11, Theme.MUTED, false));
        JButton open = link(action, name, url, false);
        open.setMargin(new Insets(6, 0, 4, 0));
        Theme.add(text, open);
        card.add(text, BorderLayout.CENTER);
        return card;
    }

    /**
     * Creates a button that opens url in the browser; name becomes the component name and also
     * picks the arrow colour for filled buttons, and the tooltip shows the full URL.
     */
    private JButton link(String title, String name, String url, boolean filled) {
        JButton b = Theme.button(title, filled);
        b.setName(name);
        b.setToolTipText(url);
        // Blue arrow placed to the right of the text; it stays for unfilled buttons and is
        // replaced below for filled ones.
        b.setIcon(new Theme.Glyph("arrow", 15, Theme.BLUE));
        b.setHorizontalTextPosition(SwingConstants.LEFT);
        b.setIconTextGap(9);
        if (filled) {
            // Filled buttons get an arrow in their text colour: the hero colour for aboutWebsite,
            // whose style hero() sets, otherwise the on-primary colour.
            b.setIcon(new Theme.Glyph(
                    "arrow", 15, name.equals("aboutWebsite")
                    ? Theme.color(ColorToken.ABOUT_HERO)
                    : Theme.color(ColorToken.ACTION_ON_PRIMARY)));
        } else {
            // Unfilled buttons look like borderless text links on the canvas colour and take the
            // selection colour on hover.
            b.putClientProperty("FlatLaf.style",
                    "background: " + Theme.style(ColorToken.CANVAS)
                            + "; foreground: " + Theme.style(ColorToken.ACTION_PRIMARY)
                            + "; borderWidth: 0; focusWidth: 1; hoverBackground: "
                            + Theme.style(ColorToken.SELECTION));
        }
        b.addActionListener(e -> {
            // Disabled until the attempt ends so repeated clicks do not start several browser
            // launches; both the success and failure callbacks enable it again.
            b.setEnabled(false);
            linkError.setVisible(false);
            WorkspaceUi.background(() -> {
                // Missing desktop or browse support is raised as an exception so it reaches the
                // same failure callback as a browse error.
                if (!Desktop.isDesktopSupported()
                        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new UnsupportedOperationException("Browser unavailable");
                }
                Desktop.getDesktop().browse(URI.create(url));
                return true;
            }, ok -> b.setEnabled(true), ex -> {
                b.setEnabled(true);
                linkError.setText("We couldn’t open your browser. Copy this link into your browser: "
                        + url);
                linkError.setVisible(true);
                // Revalidate so the bottom area grows to make room for the newly shown text.
                revalidate();
            });
        });
        return b;
    }

    /**
     * Encodes DOWNLOAD_URL as a QR code with medium error correction and a four-module margin,
     * then copies it pixel by pixel into an RGB image using the fixed document ink and paper
     * colours rather than themed tokens.
     */
    static BufferedImage downloadQr() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(
                    DOWNLOAD_URL, BarcodeFormat.QR_CODE, 174, 174,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.MARGIN, 4));
            // The image takes the matrix's own size rather than 174, because the writer can return
            // a larger matrix when the code needs more modules.
            BufferedImage image = new BufferedImage(
                    matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(
                            x, y,
                            matrix.get(x, y) ? Theme.fixed(FixedColorToken.DOCUMENT_INK).getRGB()
                                    : Theme.fixed(FixedColorToken.DOCUMENT_PAPER).getRGB());
                }
            }
            return image;
        } catch (WriterException ex) {
            // WriterException is checked; wrapping it in an unchecked exception lets callers such
            // as mobile() use the image without a try block.
            throw new IllegalStateException("Cannot create the mobile download QR code", ex);
        }
    }
}
