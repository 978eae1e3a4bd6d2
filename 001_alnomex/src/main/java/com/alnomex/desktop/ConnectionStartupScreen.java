/*
 * Panel shown while the saved connection opens. It switches between a loading state and a failure
 * state that offers retry. Top tools hold the language and appearance switches, plus an optional
 * network-center button. A centered card holds a heading with a busy indicator, an explanation,
 * and back and retry buttons. The constructor ends in the loading state. Callers then call failed,
 * which also stops the busy indicator, or settled to stop it without changing the text.
 * defaultButton reports retry only while it is visible.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LanguageControl;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;

/** Local UI shown while the saved connection is opened. */
final class ConnectionStartupScreen extends JPanel {
    private final JTextArea heading = LocalizedText.copy(UiText.literal(""), 24,
            Theme.color(ColorToken.TEXT_PRIMARY), true);
    private final JTextArea explanation = AppFrame.connectionContext("");
    private final JButton retry;
    private final JButton back;
    private final JButton network;

    ConnectionStartupScreen(String backLabel, Runnable retryAction, Runnable backAction) {
        this(UiText.literal(backLabel), retryAction, backAction, null);
    }

    ConnectionStartupScreen(UiText backLabel, Runnable retryAction, Runnable backAction) {
        this(backLabel, retryAction, backAction, null);
    }

    ConnectionStartupScreen(UiText backLabel, Runnable retryAction, Runnable backAction,
            Runnable networkCenterAction) {
        super(new BorderLayout(0, 12));
        setName("connectionStartup");
        setBackground(Theme.color(ColorToken.PAGE));
        setBorder(Theme.pad(16, 20));
        JPanel top = Theme.panel(new BorderLayout(12, 0));
        top.add(Theme.brand(false), BorderLayout.WEST);
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        // The button exists only when an action is given, so every later use checks for null.
        network = networkCenterAction == null ? null : Theme.button("", false);
        if (network != null) {
            network.setName("networkCenterEntry");
            network.setIcon(new Theme.Glyph("lock", 16, ColorToken.TEXT_MUTED));
            network.setPreferredSize(new Dimension(44, 44));
            network.setBorderPainted(false);
            network.setContentAreaFilled(false);
            LocalizedText.tooltip(network, "desktop.connectionStartupScreen.networkCenterAlnomexSetupStaff");
            LocalizedText.bind(network, "accessibleName", () ->
                    network.getAccessibleContext().setAccessibleName(Messages.text(
                            "desktop.connectionStartupScreen.openNetworkCenterForAlnomexSetupStaff")));
            network.addActionListener(event -> networkCenterAction.run());
            tools.add(network);
        }
        tools.add(LanguageControl.create());
        tools.add(new AppearanceSwitchButton());
        top.add(tools, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 16);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.pad(20, 22));
        Theme.add(card, LoadingIndicator.beside(heading));
        Theme.gap(card, 10);
        explanation.setFont(Theme.font(13, false));
        explanation.setName("connectionExplanation");
        Theme.add(card, explanation);
        Theme.gap(card, 18);
        JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        back = LocalizedText.action(backLabel, "connectionBack",
                false, backAction);
        retry = LocalizedText.action(UiText.key("desktop.connectionStartupScreen.tryAgain"),
                "connectionRetry", true, retryAction);
        buttons.add(back);
        buttons.add(retry);
        Theme.add(card, buttons);
        card.setMaximumSize(new Dimension(620, Integer.MAX_VALUE));
        card.setAlignmentX(CENTER_ALIGNMENT);
        JPanel column = Theme.column();
        column.add(card);
        // Tracks the viewport height only while the content is shorter, so GridBag can center the
        // card vertically. For example, a preferred height of 400 in a 600-pixel viewport
        // stretches; at 800 it scrolls.
        WorkspaceUi.WidthPanel frame = new WorkspaceUi.WidthPanel() {
            @Override
            public boolean getScrollableTracksViewportHeight() {
                return getParent() instanceof JViewport viewport
                        && getPreferredSize().height < viewport.getHeight();
            }
        };
        frame.setLayout(new GridBagLayout());
        GridBagConstraints centered = new GridBagConstraints();
        // Both weights absorb extra space, and with the default center anchor the column sits in
        // the middle, filling only horizontally.
        centered.weightx = 1;
        centered.weighty = 1;
        centered.fill = GridBagConstraints.HORIZONTAL;
        frame.add(column, centered);
        add(Theme.scroll(frame), BorderLayout.CENTER);
        // Escape goes through back only when it is enabled, so it does nothing while loading
        // without navigation.
        WorkspaceUi.shortcut(this, "ESCAPE", "connectionExit", () -> { if (back.isEnabled()) back.doClick(); });
        loading(UiText.key("desktop.connectionStartupScreen.openingYourConnection"),
                UiText.key("desktop.connectionStartupScreen.readingThisWorkstationSSavedServerDetails"));
    }

    void loading(String title, String detail) {
        loading(title, detail, true);
    }

    void loading(String title, String detail, boolean navigationAvailable) {
        loading(UiText.literal(title), UiText.literal(detail), navigationAvailable);
    }

    void loading(UiText title, UiText detail) {
        loading(title, detail, true);
    }

    /**
     * Loading hides retry and disables the network button until a failure re-enables it; back
     * follows navigationAvailable.
     */
    void loading(UiText title, UiText detail, boolean navigationAvailable) {
        LocalizedText.text(heading, title);
        LocalizedText.text(explanation, detail);
        retry.setVisible(false);
        back.setEnabled(navigationAvailable);
        if (network != null) network.setEnabled(false);
        LoadingIndicator.setBusy(heading, true);
        revalidate();
        repaint();
    }

    void failed(Exception exception, boolean firstSave) {
        settled();
        LocalizedText.text(heading, UiText.key(firstSave
                ? "desktop.connectionStartupScreen.saveTheFirstConnection"
                : "desktop.connectionStartupScreen.connectionNeedsAttention"));
        // A LocalizedProblem supplies its own text; any other exception gets a generic save-failed
        // or open-failed key.
        UiText cause = exception instanceof LocalizedProblem problem
                ? problem.uiText()
                : UiText.key(firstSave ? "startup.connection.saveFailed"
                        : "startup.connection.openFailed");
        // The supplier renders the cause and appends the keep-your-data note in the current
        // language.
        LocalizedText.text(explanation, () -> cause.render() + Messages.text(firstSave
                ? "desktop.connectionStartupScreen.yourCloudStoreSetupIsRetainedTryAgainSavesThe"
                : "desktop.connectionStartupScreen.yourSavedConnectionHasBeenKeptTheWorkstationWillUse"));
        retry.setVisible(true);
        back.setEnabled(true);
        revalidate();
        repaint();
        if (network != null) network.setEnabled(true);
    }

    void settled() {
        LoadingIndicator.setBusy(heading, false);
    }

    JButton defaultButton() {
        // Null while loading, so no default button is set until a failure shows retry.
        return retry.isVisible() ? retry : null;
    }
}
