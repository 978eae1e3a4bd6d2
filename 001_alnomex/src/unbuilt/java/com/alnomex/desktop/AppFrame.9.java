/*
 * Part of the main desktop frame that opens the dining workspaces and keeps a signed-in cloud
 * workspace alive when its session expires. Each dining destination has a loaded handler and a
 * failed handler: the loaded one refreshes the cloud context, checks dining access and then builds
 * either the workspace or a retry panel, while the failed one shows a retry panel unless the error
 * was sent to login. A 401 error either reopens login or raises an in-place password dialog tied
 * to the current API object. Background work runs through a SwingWorker helper that drops results
 * when the generation counter has moved on or the frame is gone. A nested grid panel lays out
 * product cards in one to four columns and switches to a compact card layout on short windows.
 */
package com.alnomex.desktop;
import com.alnomex.desktop.connection.config.MerchantSwitchIntent;
import com.alnomex.desktop.features.dining.ui.DiningSessionsWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningStaffWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningTablesWorkspace;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

final class AppFrame extends JFrame {

  private record CloudEntry(
      SessionAccess.Context selected,
      ServiceStaffWorkspaceContext staff,
      MerchantSwitchIntent pendingSwitch) {}

  private final LocalStore local;
  private final LabelPrinting printing;
  private final DesktopUpdatePolicyCache updatePolicies;
  private CloudStore activeStore;
  private AccessPolicy access;
  /**
   * The recovery code compares the API that a callback captured with this field and does nothing
   * once the field points to a different API.
   */
  private AlnoMexApi workspaceApi;
  private SessionAccess workspaceSession;
  /**
   * The password dialog that is open now; it lets only one displayable recovery dialog exist at a
   * time.
   */
  private JDialog sessionRecovery;
  /**
   * The account passed to signInAgain and shown in the password label; it starts as an empty
   * string.
   */
  private String email = "";
  private JPanel storeReturnPanel;
  private DiningTablesWorkspace diningTablesWorkspace;
  private DiningSessionsWorkspace diningSessionsWorkspace;
  private DiningStaffWorkspace diningStaffWorkspace;
  /* Callbacks started under an older generation are ignored. */
  private int generation;

  /**
   * Grid with no layout manager that places every child card itself. doLayout casts each child to
   * JPanel and reads its "thumbnail", "details", "footer" and "print" client properties, so any
   * card added here must carry all four.
   */
  private static final class ProductGrid extends JPanel implements Scrollable {

    /**
     * Pixel gap between cards, used both across and down.
     */
    static final int GAP = 18;
    /**
     * Column count seen at the last resize; it starts at 0, so the first resize with a real width
     * always triggers revalidate.
     */
    private int lastColumns;

    ProductGrid() {
      setOpaque(false);
      setLayout(null);
      addComponentListener(
          new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              // The grid relayouts only when the column count changes, not on every pixel. For
              // example, widening from 700 to 1000 moves from (718/248)=2 to (1018/248)=4 columns.
              if (lastColumns != columns()) {
                lastColumns = columns();
                revalidate();
              }
            }
          });
    }

    /**
     * Compact mode depends on the window height, not the grid's own height; with no window
     * ancestor the grid is never compact.
     */
    private boolean compact() {
      Window window = SwingUtilities.getWindowAncestor(this);
      return window != null && window.getHeight() < 740;
    }

    private int height() {
      return compact() ? 130 : 342;
    }

    private int columns() {
      // Outside compact mode the grid uses floor((width+GAP)/248) columns, held between 1 and 4. A
      // width of 500 gives 518/248=2 columns, and a width of 200 gives 0, which is raised to 1.
      return compact() ? 1 : Math.max(1, Math.min(4, (getWidth() + GAP) / 248));
    }

    @Override
    public void doLayout() {
      int columns = columns();
      // Each card's width is what remains after the gaps, shared equally. At width 1000 with 4
      // columns this is (1000-54)/4=236.
      int width = (getWidth() - GAP * (columns - 1)) / columns;
      boolean compact = compact();
      for (int i = 0; i < getComponentCount(); i++) {
        JPanel card = (JPanel) getComponent(i);
        // A card is rebuilt only when its stored compact flag differs from the current mode. On
        // the first layout the property is null, so every card is built once.
        if (!Boolean.valueOf(compact).equals(card.getClientProperty("compact"))) {
          card.putClientProperty("compact", compact);
          /* Rebuild for the actual geometry while stable child references survive. */
          JComponent thumbnail = (JComponent) card.getClientProperty("thumbnail");
          JPanel details = (JPanel) card.getClientProperty("details");
          JPanel footer = (JPanel) card.getClientProperty("footer");
          JButton print = (JButton) card.getClientProperty("print");
          // The same child components are removed and added back, so their state and listeners
          // carry over to the new arrangement.
          card.removeAll();
          footer.removeAll();
          card.setBorder(new EmptyBorder(12, 12, compact ? 12 : 0, 12));
          thumbnail.setPreferredSize(compact ? new Dimension(106, 106) : new Dimension(220, 160));
          details.setBorder(compact ? new EmptyBorder(3, 18, 3, 12) : new EmptyBorder(15, 3, 10, 3));
          // In compact mode the print button sits alone in a GridBagLayout with default
          // constraints, which centres it inside the east strip.
          footer.setLayout(compact ? new java.awt.GridBagLayout() : new BorderLayout());
          footer.add(print);
          card.add(thumbnail, compact ? BorderLayout.WEST : BorderLayout.NORTH);
          card.add(details, BorderLayout.CENTER);
          card.add(footer, compact ? BorderLayout.EAST : BorderLayout.SOUTH);
          card.revalidate();
        }
        // The card's column is i modulo columns and its row is i divided by columns. For i=5 with
        // 4 columns that is column 1, row 1, at x=width+GAP and y=height()+GAP.
        card.setBounds(
            i % columns * (width + GAP), i / columns * (height() + GAP), width, height());
      }
    }

    @Override
    public Dimension getPreferredSize() {
      // The row count is rounded up. With no cards there are 0 rows, and max(0, -GAP) keeps the
      // preferred height at 0. The width of 500 matters little because the grid tracks the
      // viewport width.
      int rows = (getComponentCount() + columns() - 1) / columns();
      return new Dimension(500, Math.max(0, rows * (height() + GAP) - GAP));
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return new Dimension(1000, 500);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle r, int o, int d) {
      return 24;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
      // A page scroll moves one viewport minus 50 pixels and never less than 100.
      return Math.max(100, r.height - 50);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // Tracking the viewport width makes the grid reflow its columns to the scroll pane, so only
      // vertical scrolling happens.
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  /**
   * Returns true only when it has sent the user to login, which tells callers to show nothing
   * more. A 401 in an open workspace (API, session and store all set) returns false, so the caller
   * still shows its own error. The recovery dialog opens only if the session reports that
   * authentication is required. Errors other than 401 return false.
   */
  private boolean expired(Exception ex) {
    if (ex instanceof ApiException failure && failure.status == 401) {
      if (workspaceApi != null && workspaceSession != null && activeStore != null) {
        // An open workspace recovers in place instead of returning to login.
        if (workspaceSession.authenticationRequired()) {
          recoverSession(workspaceApi, workspaceSession, activeStore.id());
        }
        return false;
      }
      showLogin(UiText.key("desktop.appFrame.yourSessionHasExpiredSignInAgainToContinue"));
      return true;
    }
    return false;
  }

  /**
   * Two triggers lead to recovery: the session's own recovery signal, and the API's unauthorized
   * callback filtered by rejected(token). Both move to the event thread through invokeLater
   * because recoverSession builds Swing UI. The captured source, session and store id let
   * recoverSession recognise callbacks from a workspace that has been replaced.
   */
  private void installSessionRecovery(
      AlnoMexApi source, SessionAccess session, String storeId) {
    session.onRecoveryNeeded(
        () -> SwingUtilities.invokeLater(() -> recoverSession(source, session, storeId)));
    source.onUnauthorized(
        token -> {
          // Only recover when this session rejects the token.
          if (session.rejected(token)) {
            SwingUtilities.invokeLater(() -> recoverSession(source, session, storeId));
          }
        });
  }

  private void recoverSession(AlnoMexApi source, SessionAccess session, String storeId) {
    // Recovery is skipped if the API has been replaced, its network is closed, the session no
    // longer needs authentication, or the frame has been disposed.
    if (source != workspaceApi
        || source.network().closed()
        || !session.authenticationRequired()
        || !isDisplayable()) {
      return;
    }
    // If both triggers fire for one expiry, they lead to a single dialog.
    if (sessionRecovery != null && sessionRecovery.isDisplayable()) {
      return;
    }
    // Attach to the active window, or else to a showing modal dialog of this frame.
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    // If the active window does not belong to this frame (for example, it is null), the owner
    // falls back to the frame. The loop then picks the last showing modal dialog owned by the
    // frame, so that modal dialog cannot block the password dialog.
    if (!owns(owner)) {
      owner = this;
      for (Window candidate : Window.getWindows()) {
        if (candidate instanceof JDialog modal
            && owns(modal)
            && modal.isShowing()
            && modal.isModal()) {
          owner = modal;
        }
      }
    }
    JDialog dialog = new JDialog(owner, "", Dialog.ModalityType.MODELESS);
    sessionRecovery = dialog;
    dialog.setName("sessionRecovery");
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    JPanel content = Theme.column();
    // Words wrap within a measured panel instead of stretching a modal off
    // the screen.
    JTextArea info =
        LocalizedText.copy(
            ui("yourSessionHasExpiredSignInWithTheSameAccount"), 14, Theme.INK, false);
    info.setColumns(36);
    info.setRows(4);
    Theme.add(content, info);
    Theme.gap(content, 14);
    JPasswordField password = new JPasswordField();
    password.setName("sessionRecoveryPassword");
    password.setPreferredSize(new Dimension(360, 44));
    Theme.add(
        content,
        LocalizedText.text(
            Theme.label("", 13, Theme.INK, true), ui("password.fb845fe4", Map.of("value1", email))));
    Theme.gap(content, 6);
    Theme.add(content, password);
    Theme.gap(content, 14);
    JTextArea feedback = WorkspaceUi.copy("", 13, Theme.MUTED);
    feedback.setName("sessionRecoveryMessage");
    feedback.setRows(3);
    feedback.setColumns(36);
    // The button starts with a no-op action; the real listener is added below, once the password
    // and feedback fields exist.
    JButton signIn = LocalizedText.action(ui("signIn"), "sessionRecoverySubmit", true, () -> {});
    JPanel footer = Theme.panel(new BorderLayout(0, 10));
    footer.add(LoadingIndicator.beside(feedback));
    footer.add(signIn, BorderLayout.SOUTH);
    JPanel root = Theme.panel(new BorderLayout(0, 12));
    root.setBorder(Theme.pad(22, 22));
    root.add(content, BorderLayout.NORTH);
    root.add(footer, BorderLayout.SOUTH);
    signIn.addActionListener(
        event -> {
          // The field is cleared and the inputs are disabled at once, so a second click or Enter
          // cannot send a second sign-in while the first runs.
          char[] secret = password.getPassword();
          password.setText("");
          password.setEnabled(false);
          signIn.setEnabled(false);
          LocalizedText.text(feedback, ui("signingIn"));
          // The update-policy epoch is read on the event thread before the background sign-in
          // starts, and that value is passed to resolveUpdatePolicy.
          long policyEpoch = updatePolicies.epoch();
          WorkspaceUi.background(
              feedback,
              () -> {
                try {
                  SessionAccess.Context result =
                      session.signInAgain(email, secret, getSize(), storeId);
                  resolveUpdatePolicy(session.accountSnapshot(), policyEpoch);
                  return result;
                } finally {
                  // The copied password is zeroed whether sign-in returns or throws.
                  Arrays.fill(secret, '\0');
                }
              },
              context -> {
                // If the workspace changed or its network closed during sign-in, the result is
                // dropped and the dialog only closes.
                if (source != workspaceApi || source.network().closed()) {
                  dialog.dispose();
                  return;
                }
                updateCloudContext(context);
                dialog.dispose();
              },
              failure -> {
                if (source != workspaceApi || source.network().closed()) {
                  dialog.dispose();
                  return;
                }
                // This failure needs a full login with the store-restored message instead of
                // another password attempt.
                if (failure instanceof AlnoMexApi.DataGenerationChangedException) {
                  dialog.dispose();
                  showLogin(UiText.key("desktop.appFrame.storeRestoredSignInAgain"));
                  return;
                }
                // For any other failure the inputs are enabled again for a retry; the password
                // field is already empty. The dialog repacks so the message fits.
                password.setEnabled(true);
                signIn.setEnabled(true);
                LocalizedText.text(feedback, friendlyText(failure));
                dialog.pack();
              });
        });
    // Forget the dialog once it has closed.
    dialog.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent event) {
            // The field is cleared only if it still points to this dialog, so a later dialog is
            // never forgotten by an earlier one closing.
            if (sessionRecovery == dialog) {
              sessionRecovery = null;
            }
          }
        });
    LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui("signInToContinue").render()));
    dialog.setContentPane(root);
    dialog.getRootPane().setDefaultButton(signIn);
    dialog.pack();
    DialogPlacement.center(dialog, this);
    dialog.setVisible(true);
    password.requestFocusInWindow();
  }

  /**
   * Walks the owner chain from the window upward. A null window, or a chain that never reaches
   * this frame, returns false.
   */
  private boolean owns(Window window) {
    for (Window current = window; current != null; current = current.getOwner()) {
      if (current == this) {
        return true;
      }
    }
    return false;
  }

  /**
   * The order of checks matters. LocalizedProblem comes first, and HttpTimeoutException comes
   * before IOException because it is a subclass and would otherwise get the generic IO text. Any
   * other exception gets the "unconfirmed result" text.
   */
  private static UiText friendlyText(Exception ex) {
    if (ex instanceof LocalizedProblem localized) {
      return localized.uiText();
    }
    if (ex instanceof ServiceStaffAccessException
        || ex instanceof OperationException
        || ex instanceof ApiException) {
      return UiText.literal(ex.getMessage());
    }
    if (ex instanceof HttpTimeoutException) {
      return UiText.key("desktop.appFrame.weDidnTReceiveAResponseInTimeCheckYour");
    }
    if (ex instanceof IOException) {
      return UiText.key("desktop.appFrame.weCouldnTConfirmTheResultOfThisAction");
    }
    return UiText.key("desktop.appFrame.somethingInterruptedThisActionItsResultHasnTBeenConfirmed");
  }

  /**
   * Same mapping as friendlyText, but with fixed English strings instead of keys; the timeout
   * check again comes before the IOException check.
   */
  private static String friendly(Exception ex) {
    if (ex instanceof ServiceStaffAccessException) {
      return ex.getMessage();
    }
    if (ex instanceof OperationException) {
      return ex.getMessage();
    }
    if (ex instanceof HttpTimeoutException) {
      return "We didn't receive a response in time. Check your connection.";
    }
    if (ex instanceof ApiException) {
      return ex.getMessage();
    }
    if (ex instanceof IOException) {
      return "We couldn't confirm the result of this action.";
    }
    return "Something interrupted this action. Its result hasn't been confirmed.";
  }

  private <T> void async(
      int scope, Callable<T> task, Consumer<T> success, Consumer<Exception> failure) {
    async(null, scope, task, success, failure);
  }

  private <T> void async(
      /* Shows the loading indicator; null runs without one. */ JComponent indicator,
      int scope,
      Callable<T> task,
      Consumer<T> success,
      Consumer<Exception> failure) {
    // The indicator starts before the worker runs. finish runs first in done for every outcome,
    // including stale ones, so the indicator is always stopped.
    Runnable finish = indicator == null ? () -> {} : LoadingIndicator.start(indicator);
    new SwingWorker<T, Void>() {
      @Override
      protected T doInBackground() throws Exception {
        return task.call();
      }

      @Override
      protected void done() {
        finish.run();
        // scope is the caller's snapshot of generation. If the counter has moved on or the frame
        // has been disposed, both callbacks are skipped.
        if (scope != generation || !isDisplayable()) {
          return;
        }
        try {
          success.accept(get());
        } catch (CancellationException ignored) {
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
          // The wrapper is removed so failure sees the task's own exception. A cause that is not
          // an Exception, such as an Error, is passed on still wrapped in the ExecutionException.
          failure.accept(ex.getCause() instanceof Exception e ? e : ex);
        }
      }
    }.execute();
  }

  /**
   * When expired returns true the login screen has already replaced the content, so nothing more
   * is shown.
   */
  private void diningSaleFailed(Exception failure) {
    if (!expired(failure)) {
      JPanel unavailable = shell(ui("diningPos"), true);
      unavailable.add(
          statePanel(
              ui("diningPosCouldNotBeChecked"),
              friendlyText(failure),
              false,
              this::showDiningSale));
      content(unavailable, "diningSaleUnavailable");
    }
  }

  /**
   * The context is refreshed before the gate check, so access reflects the server's latest answer.
   */
  private void diningSaleLoaded(SessionAccess.Context fresh) {
    updateCloudContext(fresh);
    MerchantDiningAccess checked = new MerchantDiningAccess(access);
    // When ordering is not allowed, a retry panel shows the access object's own reason, and its
    // retry runs showDiningSale again.
    if (!checked.order()) {
      JPanel unavailable = shell(ui("diningPos"), true);
      unavailable.add(
          statePanel(
              ui("diningPosNeedsAttention"),
              UiText.literal(checked.orderingIssue()),
              false,
              this::showDiningSale));
      content(unavailable, "diningSaleUnavailable");
      return;
    }
    showSelling(PosType.DINING);
  }

  private void diningStaffFailed(Exception error) {
    if (!expired(error)) {
      JPanel failed = shell(ui("serviceStaff"), true);
      failed.add(
          statePanel(
              ui("serviceStaffCouldNotBeChecked"),
              friendlyText(error),
              false,
              this::showDiningStaff));
      content(failed, "diningStaffUnavailable");
    }
  }

  /**
   * Same pattern as the other dining destinations: refresh the context, check the STAFF gate, then
   * build a workspace or a retry panel. The created workspace is kept in its field.
   */
  private void diningStaffLoaded(SessionAccess current, SessionAccess.Context fresh) {
    updateCloudContext(fresh);
    MerchantDiningAccess gates = new MerchantDiningAccess(access);
    if (!gates.allows(MerchantDiningAccess.Destination.STAFF)) {
      JPanel denied = shell(ui("serviceStaff"), true);
      denied.add(
          statePanel(
              ui("serviceStaffIsUnavailable"),
              ui("askAManagerToReviewYourDiningAccessThenRetry"),
              false,
              this::showDiningStaff));
      content(denied, "diningStaffUnavailable");
      return;
    }
    // Building the cloud operations can throw IOException. That case gets a "could not open"
    // panel, which is different from the "could not be checked" panel used for load failures.
    try {
      CloudDiningStaff operations =
          new CloudDiningStaff(workspaceApi, current, activeStore, local);
      diningStaffWorkspace = new DiningStaffWorkspace(operations, this::expired);
      JPanel root = shell(UiText.key("desktop.appFrame.serviceStaff"), true);
      root.add(diningStaffWorkspace);
      content(root, "diningStaff");
      // Clears the default button so that Enter inside the workspace does not press a button from
      // an earlier screen.
      getRootPane().setDefaultButton(null);
    } catch (IOException error) {
      JPanel failed = shell(ui("serviceStaff"), true);
      failed.add(
          statePanel(
              ui("serviceStaffCouldNotOpen"), friendlyText(error), false, this::showDiningStaff));
      content(failed, "diningStaffUnavailable");
    }
  }

  private void diningSessionsFailed(Exception error) {
    if (!expired(error)) {
      JPanel failed = shell(ui("diningSessions"), true);
      failed.add(
          statePanel(
              ui("diningSessionsCouldNotBeChecked"),
              friendlyText(error),
              false,
              this::showDiningSessions));
      content(failed, "diningSessionsUnavailable");
    }
  }

  /**
   * Checks the SESSIONS gate. The receipts helper shares the same operations object and the
   * workstation's printers.
   */
  private void diningSessionsLoaded(SessionAccess current, SessionAccess.Context fresh) {
    updateCloudContext(fresh);
    MerchantDiningAccess gates = new MerchantDiningAccess(access);
    if (!gates.allows(MerchantDiningAccess.Destination.SESSIONS)) {
      JPanel denied = shell(ui("diningSessions"), true);
      denied.add(
          statePanel(
              ui("diningSessionsIsUnavailable"),
              ui("askAManagerToReviewYourDiningAccessThenRetry"),
              false,
              this::showDiningSessions));
      content(denied, "diningSessionsUnavailable");
      return;
    }
    try {
      CloudDiningSessions operations =
          new CloudDiningSessions(workspaceApi, current, activeStore, local);
      CloudDiningSessionReceipts receipts =
          new CloudDiningSessionReceipts(
              workspaceApi, current, local, printing, operations, workstationPrinters());
      diningSessionsWorkspace =
          new DiningSessionsWorkspace(
              operations, receipts, this::expired, this::showPrinterSetup);
      JPanel root = shell(UiText.key("desktop.appFrame.diningSessions"), true);
      root.add(diningSessionsWorkspace);
      content(root, "diningSessions");
      getRootPane().setDefaultButton(null);
    } catch (IOException error) {
      JPanel failed = shell(ui("diningSessions"), true);
      failed.add(
          statePanel(
              ui("diningSessionsCouldNotOpen"), friendlyText(error), false, this::showDiningSessions));
      content(failed, "diningSessionsUnavailable");
    }
  }

  private void diningTablesFailed(Exception error) {
    if (!expired(error)) {
      JPanel failed = shell(ui("tablesAreas"), true);
      failed.add(
          statePanel(
              ui("tablesAreasCouldNotBeChecked"),
              friendlyText(error),
              false,
              this::showDiningTables));
      content(failed, "diningTablesUnavailable");
    }
  }

  /**
   * Checks the TABLES gate, then opens the table and area setup workspace backed by
   * CloudDiningSetup.
   */
  private void diningTablesLoaded(SessionAccess current, SessionAccess.Context fresh) {
    updateCloudContext(fresh);
    MerchantDiningAccess gates = new MerchantDiningAccess(access);
    if (!gates.allows(MerchantDiningAccess.Destination.TABLES)) {
      JPanel denied = shell(ui("tablesAreas"), true);
      denied.add(
          statePanel(
              ui("tablesAreasIsUnavailable"),
              ui("askAManagerToReviewYourDiningAccessThenRetry"),
              false,
              this::showDiningTables));
      content(denied, "diningTablesUnavailable");
      return;
    }
    try {
      CloudDiningSetup operations =
          new CloudDiningSetup(workspaceApi, current, activeStore, local);
      diningTablesWorkspace = new DiningTablesWorkspace(operations, this::expired);
      JPanel root = shell(UiText.key("desktop.appFrame.tablesAreas"), true);
      root.add(diningTablesWorkspace);
      content(root, "diningTables");
      getRootPane().setDefaultButton(null);
    } catch (IOException error) {
      JPanel failed = shell(ui("tablesAreas"), true);
      failed.add(
          statePanel(
              ui("tablesAreasCouldNotOpen"), friendlyText(error), false, this::showDiningTables));
      content(failed, "diningTablesUnavailable");
    }
  }

  /**
   * The loading panel must use BorderLayout: the panel's CENTER component is swapped for a retry
   * panel whose retry calls loadStores again. The headline depends on whether the connection
   * policy is cloud.
   */
  private void storesFailed(JPanel loading, Exception ex) {
    if (expired(ex)) {
      return;
    }
    loading.remove(((BorderLayout) loading.getLayout()).getLayoutComponent(BorderLayout.CENTER));
    loading.add(
        statePanel(
            connectionPolicy().cloud()
                ? UiText.key("desktop.appFrame.weCouldnTLoadYourStores")
                : UiText.key("desktop.appFrame.weCouldnTOpenYourStore"),
            friendlyText(ex),
            false,
            this::loadStores),
        BorderLayout.CENTER);
    // Without any other way out, offer a sign-out action.
    if (!connectionPolicy().storeSwitchAllowed() && storeReturnPanel == null) {
      JPanel actions = Theme.panel(new FlowLayout(FlowLayout.CENTER));
      actions.add(
          LocalizedText.action(
              UiText.key("desktop.appFrame.signOut"), "localEntrySignOut", false, () -> showLogin("")));
      loading.add(actions, BorderLayout.SOUTH);
    }
    loading.revalidate();
    loading.repaint();
  }

  /**
   * Groups the API, session and store id that go together when an effective-access report is made.
   */
  private record EffectiveAccessReportContext(
      AlnoMexApi api, SessionAccess session, String storeId) {}
}
