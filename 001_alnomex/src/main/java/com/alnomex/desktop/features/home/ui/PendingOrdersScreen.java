/*
 * Shows the order monitor screen. A header holds an optional back button, a title, a subtitle
 * naming the store and a "how it works" button, and the body is a HomeActivity. The back button
 * stays hidden until backToHome receives a non-null action. openOrder reaches the activity only
 * when the context grants sales-history access. help opens a modal dialog explaining deadlines,
 * sized to the usable screen area.
 */
package com.alnomex.desktop.features.home.ui;

import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class PendingOrdersScreen extends JPanel {
    /**
     * Read when Back is clicked rather than at construction, so it can be set or replaced later. A
     * null value makes the click do nothing.
     */
    private Runnable home;
    private final JButton back = LocalizedText.action(
        UiText.key("home.pendingOrdersScreen.back"),
        "pendingOrdersBack", false, () -> { if (home != null) home.run(); });

    /**
     * Button visibility follows whether an action is present, so passing null hides Back again.
     */
    public void backToHome(Runnable action) {
        this.home = action; back.setVisible(action != null);
    }

    public PendingOrdersScreen(HomeOperations service, HomeOperations.Context context,
                               Consumer<String> openOrder, Function<Exception, Boolean> expired) {
        super(new BorderLayout(0, 8));
        setBackground(RecordUi.CANVAS); setBorder(Theme.pad(10, 16));
        JPanel header = Theme.panel(new BorderLayout(16, 0));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.wrappedLabel(
            UiText.key("home.pendingOrdersScreen.orderMonitor"), 23, Theme.INK, true));
        Theme.gap(words, 2);
        Theme.add(words, LocalizedText.wrappedLabel(UiText.key(
            "home.pendingOrdersScreen.trackedOrdersByFulfilmentTime",
            Map.of("value1", context.store().name())), 12, Theme.MUTED, false));
        header.add(words);
        back.setVisible(false); header.add(back, BorderLayout.WEST);
        // GridBagLayout centres the button vertically in the EAST slot instead of stretching it to
        // the header's height.
        JPanel helpSlot = Theme.panel(new GridBagLayout());
        helpSlot.add(LocalizedText.action(UiText.key("home.pendingOrdersScreen.howItWorks"), "pendingHelp", false, this::help));
        header.add(helpSlot, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(new HomeActivity(service, true, true,
            context.access().salesHistory() ? openOrder : null, null, expired));
    }

    private void help() {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("pendingHelpDialog");
        JPanel root = Theme.panel(new BorderLayout(0, 14));
        root.setOpaque(true); root.setBackground(RecordUi.CANVAS); root.setBorder(Theme.pad(18, 20));
        JTextArea copy = HomeText.copy(UiText.key("home.pendingOrdersScreen.eachDeadlineStartsWhenTheOrderWasCreatedUsingIts"),
            14, Theme.INK);
        copy.setName("pendingHelpExplanation");
        WorkspaceUi.WidthPanel body = new WorkspaceUi.WidthPanel();
        body.add(copy, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(body); scroll.setBorder(BorderFactory.createEmptyBorder());
        root.add(scroll, BorderLayout.CENTER);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton ok = LocalizedText.action(
            UiText.key("home.pendingOrdersScreen.ok"), "closePendingHelp", true, dialog::dispose);
        actions.add(ok); root.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(root); dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        WorkspaceUi.shortcut(root, "ESCAPE", "closeHelp", dialog::dispose);
        dialog.getRootPane().setDefaultButton(ok); dialog.pack();
        // Title and size are recomputed each time the binding fires. The guard skips a disposed
        // dialog.
        LocalizedText.bind(root, "helpDialog", () -> {
            if (!dialog.isDisplayable()) return;
            dialog.setTitle(Messages.text("home.pendingOrdersScreen.pendingOrders"));
            GraphicsConfiguration graphics = dialog.getGraphicsConfiguration();
            Rectangle bounds = graphics.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphics);
            // Width is 630 unless the usable screen is narrower. On a 1280-wide screen with no
            // insets it is min(630, 1220) = 630.
            int width = Math.min(630, bounds.width - screenInsets.left - screenInsets.right - 60);
            // Gives the text area its width before the next step reads its preferred height.
            copy.setSize(width - 48, Short.MAX_VALUE);
            // The scroll height is the text height plus 8, capped at the usable screen height
            // minus 160. With text 400 high on a 768-high screen that has a 40-pixel taskbar, it
            // is min(408, 568) = 408.
            scroll.setPreferredSize(new Dimension(width - 40, Math.min(copy.getPreferredSize().height + 8,
                bounds.height - screenInsets.top - screenInsets.bottom - 160)));
            // Repacks so the new preferred sizes take effect.
            dialog.pack();
        });
        // setVisible blocks until the help dialog is closed.
        DialogPlacement.center(dialog, this); dialog.setVisible(true);
    }
}
