/*
 * Builds the screen shown once a trial ends: a header with a mode badge, a scrollable centered
 * page of explanation and one plan card, and a footer with sign-out, recovery and primary buttons.
 * Mode picks Cloud or Standalone wording. For Standalone, purchaseAvailable switches between
 * purchase wording and a coming-soon state that disables the primary button. The three callbacks
 * must be non-null and run only from the footer buttons. The page sits in a Scrollable Canvas that
 * caps its width at 760 and tracks the viewport width, so it scrolls only vertically.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/** Mode-aware screen shown once a trial has ended, offering a plan, recovery or sign-out. */
public final class TrialEndedScreen extends JPanel {
    /**
     * Chooses only the wording, badge and plan card; it carries no other behavior.
     */
    public enum Mode { CLOUD, STANDALONE }

    public TrialEndedScreen(Mode mode, Runnable choosePlan, Runnable recover, Runnable signOut) {
        // Defaults purchaseAvailable to true. For CLOUD the flag has no effect anywhere in the
        // screen.
        this(mode, true, choosePlan, recover, signOut);
    }

    public TrialEndedScreen(Mode mode, boolean purchaseAvailable, Runnable choosePlan,
                            Runnable recover, Runnable signOut) {
        super(new BorderLayout());
        setName("trialEndedScreen");
        setBackground(Theme.BG);
        setOpaque(true);
        // Missing callbacks fail here at construction with a NullPointerException rather than
        // later on a click.
        Objects.requireNonNull(mode);
        Objects.requireNonNull(choosePlan);
        Objects.requireNonNull(recover);
        Objects.requireNonNull(signOut);
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setBackground(Theme.color(ColorToken.CARD));
        header.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0,0,1,0,Theme.LINE), Theme.pad(10,20)));
        header.add(Theme.brand(false), BorderLayout.WEST);
        JLabel badge = Theme.label(mode == Mode.CLOUD ? "CLOUD TRIAL ENDED" : "STANDALONE TRIAL ENDED",
                10, Theme.color(ColorToken.TRIAL_BADGE_TEXT), true);
        Theme.Rounded pill = new Theme.Rounded(ColorToken.TRIAL_BADGE_BACKGROUND, null, 99);
        pill.setLayout(new BorderLayout()); pill.setBorder(Theme.pad(6,10)); pill.add(badge);
        header.add(pill, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel page = Theme.column(); page.setBorder(new EmptyBorder(18,24,18,24));
        Theme.add(page, Theme.label("Your trial has ended", 25, Theme.INK, true));
        Theme.gap(page, 5);
        // The text has three cases: Cloud; Standalone with purchase available; and Standalone
        // without.
        Theme.add(page, WorkspaceUi.copy(mode == Mode.CLOUD
                ? "Choose a Cloud subscription to keep using this store across Desktop, web and mobile."
                : (purchaseAvailable
                ? "Get a one-time licence to continue selling from this Windows computer."
                : "Licence purchase is coming soon. Your Store remains safe on this computer."), 13, Theme.MUTED));
        Theme.gap(page, 16); Theme.add(page, retained()); Theme.gap(page, 12);
        Theme.add(page, mode == Mode.CLOUD ? cloudChoice() : standaloneChoice(purchaseAvailable)); Theme.gap(page, 12);
        Theme.add(page, WorkspaceUi.copy(mode == Mode.CLOUD
                ? "Your store remains safe while access is paused. Choose a plan to continue where you stopped."
                : "Your Store stays safely on this computer. Connect to the internet when you’re ready to activate a licence and continue selling.", 12, Theme.MUTED));
        // Wrapping the page in Canvas before scrolling is what caps and centers its width.
        add(Theme.scroll(new Canvas(page)), BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(12,0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(1,0,0,0,Theme.LINE), Theme.pad(8,20)));
        JButton signOutButton = Theme.button("Sign out", false); signOutButton.setName("trialEndedSignOut");
        signOutButton.addActionListener(e -> signOut.run()); footer.add(signOutButton, BorderLayout.WEST);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // The label varies by case, but every variant runs the same recover callback.
        JButton recovery = Theme.button(mode == Mode.CLOUD ? "Contact support"
                : (purchaseAvailable ? "Recover an existing licence" : "Back to saved Stores"), false);
        recovery.setName("trialEndedRecover"); recovery.addActionListener(e -> recover.run()); actions.add(recovery);
        JButton primary = Theme.button(mode == Mode.CLOUD ? "Choose a subscription"
                : (purchaseAvailable ? "Get a licence" : "Licence coming soon"), true);
        primary.setName("trialEndedPrimary"); primary.addActionListener(e -> choosePlan.run());
        // Disabled only for Standalone without purchase, where the tooltip explains why; a
        // disabled button does not fire its listener.
        primary.setEnabled(mode == Mode.CLOUD || purchaseAvailable);
        if (!primary.isEnabled()) primary.setToolTipText("Standalone licence purchase is not available yet");
        actions.add(primary); footer.add(actions, BorderLayout.EAST); add(footer, BorderLayout.SOUTH);
    }
    /**
     * Reassurance card shared by both modes.
     */
    private static JComponent retained() {
        Theme.Rounded value = new Theme.Rounded(ColorToken.TRIAL_SUCCESS_BACKGROUND, ColorToken.TRIAL_SUCCESS_BORDER, 15);
        value.setLayout(new BorderLayout(10,0)); value.setBorder(Theme.pad(10,12));
        value.add(new JLabel(new Theme.Glyph("check",18,Theme.GREEN)), BorderLayout.WEST);
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label("Your work is retained", 13, Theme.INK, true)); Theme.gap(copy,3);
        Theme.add(copy, WorkspaceUi.copy("Products, customers, sales and settings remain attached to this store.", 11, Theme.MUTED));
        value.add(copy); return value;
    }
    private static JComponent cloudChoice() {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_SUMMARY, 17);
        card.setLayout(new BorderLayout(14,0)); card.setBorder(Theme.pad(13,14));
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label("Continue in AlnoMex Cloud", 15, Theme.INK, true)); Theme.gap(copy,4);
        Theme.add(copy, WorkspaceUi.copy("Review Starter and Growth subscriptions before payment.", 12, Theme.MUTED));
        // The Cloud price text is fixed here, not looked up.
        card.add(copy, BorderLayout.CENTER); card.add(price("From NGN 5,000","per month"), BorderLayout.EAST); return card;
    }
    private static JComponent standaloneChoice(boolean purchaseAvailable) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.TRIAL_SUCCESS_BORDER, 17);
        card.setLayout(new BorderLayout(14,0)); card.setBorder(Theme.pad(13,14));
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label("One-time Standalone licence", 15, Theme.INK, true)); Theme.gap(copy,4);
        Theme.add(copy, WorkspaceUi.copy("One store · one active Windows computer · local selling.", 12, Theme.MUTED));
        card.add(copy, BorderLayout.CENTER);
        // Without purchase, the price slot shows coming-soon text instead of an amount.
        card.add(purchaseAvailable ? price("NGN 150,000","one-time payment")
                : price("Coming soon", "No payment available yet"), BorderLayout.EAST); return card;
    }
    /**
     * A right-aligned, larger amount stacked above a smaller cadence line.
     */
    private static JComponent price(String amount,String cadence){ JPanel p=Theme.column(); JLabel a=Theme.label(amount,17,Theme.BLUE,true); a.setHorizontalAlignment(SwingConstants.RIGHT); Theme.add(p,a); Theme.gap(p,3); Theme.add(p,Theme.label(cadence,10,Theme.MUTED,false)); return p; }
    private static final class Canvas extends JPanel implements Scrollable { private final JPanel content;
        /**
         * The maximum width of 760 with center alignment in a vertical BoxLayout centers the page
         * when the viewport is wider than 760.
         */
        Canvas(JPanel content){this.content=content; setOpaque(false); setLayout(new BoxLayout(this,BoxLayout.Y_AXIS)); content.setAlignmentX(CENTER_ALIGNMENT); content.setMaximumSize(new Dimension(760,content.getPreferredSize().height)); add(content);}
        /**
         * The maximum size is recomputed on each layout because the preferred height changes as
         * the copy rewraps to a new width.
         */
        @Override public void doLayout(){ content.setMaximumSize(new Dimension(760,content.getPreferredSize().height)); super.doLayout();}
        @Override public Dimension getPreferredScrollableViewportSize(){return getPreferredSize();}
        /**
         * Each arrow or wheel step scrolls 22 pixels.
         */
        @Override public int getScrollableUnitIncrement(Rectangle r,int o,int d){return 22;}
        /**
         * A page step keeps 44 pixels of overlap, with a minimum of 22. For example, a 500-pixel
         * viewport pages by 456, while a 50-pixel one pages by max(22, 6) = 22.
         */
        @Override public int getScrollableBlockIncrement(Rectangle r,int o,int d){return Math.max(22,r.height-44);}
        /**
         * Tracking the viewport width removes horizontal scrolling.
         */
        @Override public boolean getScrollableTracksViewportWidth(){return true;}
        /**
         * Not tracking the height lets content taller than the viewport scroll vertically.
         */
        @Override public boolean getScrollableTracksViewportHeight(){return false;}}
}
