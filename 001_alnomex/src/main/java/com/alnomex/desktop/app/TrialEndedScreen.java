/*
 * Builds the Swing panel shown once a trial has ended, with a header holding the brand and a
 * status badge, a scrollable centre column, and a footer of three buttons. The Mode chooses
 * between subscription and licence wording, and purchaseAvailable matters only in STANDALONE mode.
 * The three Runnable callbacks are handed to the footer buttons. The centre content goes inside
 * Canvas, which limits its width to 760 pixels, centres it and scrolls it only vertically.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public final class TrialEndedScreen extends JPanel {
    /**
     * Every localization key here starts with this prefix; ui() adds it, and some labels add it
     * directly.
     */
    private static final String PREFIX = "app.trialEndedScreen.";

    /**
     * CLOUD always enables the primary button, while STANDALONE enables it only when
     * purchaseAvailable is true.
     */
    public enum Mode {CLOUD, STANDALONE}

    /**
     * Passes purchaseAvailable as true, so a STANDALONE screen shows licence pricing and an
     * enabled primary button.
     */
    public TrialEndedScreen(Mode mode, Runnable choosePlan, Runnable recover, Runnable signOut) {
        this(mode, true, choosePlan, recover, signOut);
    }

    public TrialEndedScreen(
        Mode mode, boolean purchaseAvailable, Runnable choosePlan, Runnable recover, Runnable signOut) {
        super(new BorderLayout());
        setName("trialEndedScreen");
        setBackground(Theme.BG);
        setOpaque(true);
        // These checks run after the panel styling but before any child is added, so a null
        // argument throws NullPointerException and the panel is never filled.
        Objects.requireNonNull(mode);
        Objects.requireNonNull(choosePlan);
        Objects.requireNonNull(recover);
        Objects.requireNonNull(signOut);

        // The header's one-pixel bottom line is mirrored by the footer's top line, framing the
        // scrolling centre.
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setBackground(Theme.color(ColorToken.CARD));
        header.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(10, 20)));
        header.add(Theme.brand(false), BorderLayout.WEST);
        JLabel badge = LocalizedText.text(
            Theme.label("", 10, Theme.color(ColorToken.TRIAL_BADGE_TEXT), true),
            ui(mode == Mode.CLOUD ? "cloudTrialEnded" : "standaloneTrialEnded"));
        Theme.Rounded pill = new Theme.Rounded(ColorToken.TRIAL_BADGE_BACKGROUND, null, 99);
        pill.setLayout(new BorderLayout());
        pill.setBorder(Theme.pad(6, 10));
        pill.add(badge);
        header.add(pill, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel page = Theme.column();
        page.setBorder(new EmptyBorder(18, 24, 18, 24));
        Theme.add(page, LocalizedText.label(
            PREFIX + "yourTrialHasEnded", 25, Theme.INK, true));
        Theme.gap(page, 5);
        // The wording is chosen in three ways: CLOUD ignores the flag, and STANDALONE picks the
        // one-time licence text when purchase is available and the coming-soon text when it is
        // not.
        Theme.add(page, LocalizedText.copy(
            ui(mode == Mode.CLOUD
                ? "chooseACloudSubscriptionToKeepUsingThisStoreAcross"
                : purchaseAvailable
                ? "getAOneTimeLicenceToContinueSellingFromThis"
                : "licencePurchaseIsComingSoonYourStoreRemainsSafeOn"),
            13, Theme.MUTED, false));
        Theme.gap(page, 16);
        Theme.add(page, retained());
        Theme.gap(page, 12);
        Theme.add(page, mode == Mode.CLOUD ? cloudChoice() : standaloneChoice(purchaseAvailable));
        Theme.gap(page, 12);
        Theme.add(page, LocalizedText.copy(
            ui(mode == Mode.CLOUD
                ? "yourStoreRemainsSafeWhileAccessIsPausedChooseA"
                : "yourStoreStaysSafelyOnThisComputerConnectToThe"),
            12, Theme.MUTED, false));
        // Wrapping the page in Canvas before the scroll pane is what caps its width and keeps
        // scrolling vertical.
        add(Theme.scroll(new Canvas(page)), BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(1, 0, 0, 0, Theme.LINE), Theme.pad(8, 20)));
        JButton signOutButton = LocalizedText.action(
            ui("signOut"), "trialEndedSignOut", false, signOut);
        footer.add(signOutButton, BorderLayout.WEST);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // The recovery label follows the same three-way choice, for example STANDALONE with
        // purchaseAvailable false gives backToSavedStores, which runs the recover callback.
        JButton recovery = LocalizedText.action(
            ui(mode == Mode.CLOUD
                ? "contactSupport"
                : purchaseAvailable
                ? "recoverAnExistingLicence"
                : "backToSavedStores"),
            "trialEndedRecover", false, recover);
        actions.add(recovery);
        JButton primary = LocalizedText.action(
            ui(mode == Mode.CLOUD
                ? "chooseASubscription"
                : purchaseAvailable ? "getALicence" : "licenceComingSoon"),
            "trialEndedPrimary", true, choosePlan);
        // The button is disabled only for STANDALONE without purchase. A disabled JButton fires no
        // action, so choosePlan cannot run, and the tooltip below explains why.
        primary.setEnabled(mode == Mode.CLOUD || purchaseAvailable);
        if (!primary.isEnabled()) {
            LocalizedText.tooltip(primary, PREFIX + "standaloneLicencePurchaseIsNotAvailableYet");
        }
        actions.add(primary);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * Builds the same reassurance card in both modes: a check glyph to the west and a bold title
     * above muted detail text.
     */
    private static JComponent retained() {
        Theme.Rounded value = new Theme.Rounded(
            ColorToken.TRIAL_SUCCESS_BACKGROUND, ColorToken.TRIAL_SUCCESS_BORDER, 15);
        value.setLayout(new BorderLayout(10, 0));
        value.setBorder(Theme.pad(10, 12));
        value.add(new JLabel(new Theme.Glyph("check", 18, Theme.GREEN)), BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, LocalizedText.label(
            PREFIX + "yourWorkIsRetained", 13, Theme.INK, true));
        Theme.gap(copy, 3);
        Theme.add(copy, LocalizedText.copy(
            ui("productsCustomersSalesAndSettingsRemainAttachedToThisStore"),
            11, Theme.MUTED, false));
        value.add(copy);
        return value;
    }

    /**
     * Places the title and description in the centre and the price column to the east.
     */
    private static JComponent cloudChoice() {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_SUMMARY, 17);
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(Theme.pad(13, 14));
        JPanel copy = Theme.column();
        Theme.add(copy, LocalizedText.label(
            PREFIX + "continueInAlnomexCloud", 15, Theme.INK, true));
        Theme.gap(copy, 4);
        Theme.add(copy, LocalizedText.copy(
            ui("reviewStarterAndGrowthSubscriptionsBeforePayment"),
            12, Theme.MUTED, false));
        card.add(copy, BorderLayout.CENTER);
        card.add(price(ui("fromNgn5000"), ui("perMonth")), BorderLayout.EAST);
        return card;
    }

    /**
     * When purchaseAvailable is false, the price column shows the coming-soon and no-payment keys
     * in place of an amount.
     */
    private static JComponent standaloneChoice(boolean purchaseAvailable) {
        Theme.Rounded card = new Theme.Rounded(
            ColorToken.CARD, ColorToken.TRIAL_SUCCESS_BORDER, 17);
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(Theme.pad(13, 14));
        JPanel copy = Theme.column();
        Theme.add(copy, LocalizedText.label(
            PREFIX + "oneTimeStandaloneLicence", 15, Theme.INK, true));
        Theme.gap(copy, 4);
        Theme.add(copy, LocalizedText.copy(
            ui("oneStoreOneActiveComputerLocalSelling"), 12, Theme.MUTED, false));
        card.add(copy, BorderLayout.CENTER);
        card.add(purchaseAvailable
                ? price(ui("ngn150000"), ui("oneTimePayment"))
                : price(ui("comingSoon"), ui("noPaymentAvailableYet")),
            BorderLayout.EAST);
        return card;
    }

    /**
     * The labels start with empty text, and LocalizedText.text supplies the localized amount and
     * cadence. The amount is right-aligned above a smaller muted cadence line.
     */
    private static JComponent price(UiText amount, UiText cadence) {
        JPanel copy = Theme.column();
        JLabel amountLabel = LocalizedText.text(
            Theme.label("", 17, Theme.BLUE, true), amount);
        amountLabel.setHorizontalAlignment(JLabel.RIGHT);
        Theme.add(copy, amountLabel);
        Theme.gap(copy, 3);
        Theme.add(copy, LocalizedText.text(
            Theme.label("", 10, Theme.MUTED, false), cadence));
        return copy;
    }

    /**
     * For example, ui("signOut") resolves the key app.trialEndedScreen.signOut.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    /**
     * Scrollable host that keeps its content column at most 760 pixels wide and centred within the
     * viewport.
     */
    private static final class Canvas extends JPanel implements Scrollable {
        private final JPanel content;

        Canvas(JPanel content) {
            this.content = content;
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            content.setAlignmentX(0.5f);
            // BoxLayout respects the maximum size, and an X alignment of 0.5 centres the column
            // when the viewport is wider than 760.
            content.setMaximumSize(new Dimension(760, content.getPreferredSize().height));
            add(content);
        }

        @Override public void doLayout() {
            // The preferred height can change as the width changes, so the cap is recomputed on
            // every layout; a stale height would clip the content or leave a gap.
            content.setMaximumSize(new Dimension(760, content.getPreferredSize().height));
            super.doLayout();
        }

        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override public int getScrollableUnitIncrement(
            Rectangle visibleRect, int orientation, int direction) {
            // One scroll unit is 22 pixels.
            return 22;
        }

        @Override public int getScrollableBlockIncrement(
            Rectangle visibleRect, int orientation, int direction) {
            // A page scrolls the visible height less two units, keeping some overlap. A 300-pixel
            // view scrolls 256, and a 50-pixel view is floored at 22.
            return Math.max(22, visibleRect.height - 44);
        }

        /**
         * Tracking the viewport width removes horizontal scrolling and lets the content follow the
         * window width.
         */
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * The height is not tracked, so content taller than the viewport scrolls vertically.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
