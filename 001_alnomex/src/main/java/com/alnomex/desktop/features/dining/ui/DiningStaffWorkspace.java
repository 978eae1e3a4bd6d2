/*
 * Shows the dining service staff directory as a filterable list of cards and lets the user view
 * details, add, edit, delete, resend invites and resolve a saved request. Every call to
 * DiningStaffOperations goes through WorkspaceUi.background and first takes a ticket from the
 * shared generation counter. Its callbacks return early unless the ticket still matches and the
 * workspace is open, so a newer call or close() silently discards older results. The flags busy,
 * loading and verified, together with snapshot and pending, decide what is allowed through
 * readable() and writable(), and controls() reapplies them to the buttons, rows and recovery
 * banner. Editor and review pages replace the directory inside this panel through showPage, and
 * finishPage restores the directory.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.application.DiningStaffOperations;
import com.alnomex.desktop.features.dining.model.DiningStaffAccess;
import com.alnomex.desktop.features.dining.model.DiningStaffProfile;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements AutoCloseable so the host can call close(), which stops every in-flight callback from
 * touching the panel and disposes any open page or dialog.
 */
public final class DiningStaffWorkspace extends JPanel implements AutoCloseable {
  /**
   * Every key built by ui() is this prefix plus a suffix, so ui("refresh") yields the key
   * "dining.diningStaffWorkspace.refresh".
   */
  private static final String PREFIX = "dining.diningStaffWorkspace.";
  private final DiningStaffOperations operations;
  /**
   * Receives the exception from each failed background call. Its Boolean result is only read in
   * run(), where true stops the review page from opening automatically; other callers ignore it.
   */
  private final java.util.function.Function<Exception, Boolean> expired;
  /**
   * Holds one wrapped card per profile that matches the search, or a single empty-state panel put
   * there by empty().
   */
  private final JPanel rows = Theme.column();
  /**
   * Banner above the list that announces a saved request; renderRecovery() rebuilds it and shows
   * it only while pending is non-null.
   */
  private final JPanel recovery = Theme.panel(new BorderLayout(8, 0));
  private final JTextField search = new JTextField();
  private final JLabel count = Theme.label("", 12, Theme.MUTED, false);
  /**
   * Status line for load, detail and error messages; the feedback panel that wraps it is visible
   * only while this text is not blank.
   */
  private final JTextArea notice = RecordUi.copy("", 12, Theme.MUTED);
  private final JButton add, refresh;
  /**
   * Result of the last successful load. A failed reload keeps it, so the previous rows stay on
   * screen.
   */
  private DiningStaffOperations.Snapshot snapshot;
  /**
   * The saved request returned by the last load or by a pending() read. While it is non-null,
   * writable() is false, so no new change can start until it is reviewed.
   */
  private DiningStaffOperations.Recovery pending;
  /**
   * Most recently opened dialog. canLeave() refuses while it is showing, and close() disposes it.
   */
  private RecordUi.Dialog dialog;
  /**
   * The list view (header, search, banner, scrolling rows); it is removed while a page is shown
   * and added back by finishPage().
   */
  private final JPanel directory = Theme.panel(new BorderLayout(0, 10));
  /**
   * page is whatever is currently shown in place of the directory; retainedEditor is the last
   * editor form, kept so a review page can return to it with its unsaved fields.
   */
  private StaffTaskPage page, retainedEditor;
  /**
   * closed is set only by close(). busy covers detail reads and writes, loading covers a directory
   * load, and verified is true only after a successful load until the next load starts or a saved
   * request cannot be read.
   */
  private boolean closed, busy, loading, verified;
  /**
   * Incremented by each background call and by close(); a callback acts only if its captured
   * ticket still equals this value.
   */
  private int generation;
  /**
   * Kept as UiText rather than a string so the label supplier can re-render it in the current
   * language.
   */
  private UiText countText = ui("loading");
  private UiText noticeText = UiText.literal("");

  public DiningStaffWorkspace(
      DiningStaffOperations operations, java.util.function.Function<Exception, Boolean> expired) {
    super(new BorderLayout(0, 10));
    this.operations = operations;
    this.expired = expired;
    setName("diningStaffWorkspace");
    setBackground(RecordUi.CANVAS);
    setBorder(Theme.pad(12, 18));
    PosIdentity.context(this, true);
    // The suppliers read the field at call time, so a locale change re-renders whatever count and
    // notice were set last.
    LocalizedText.text(count, () -> countText.render());
    LocalizedText.text(notice, () -> noticeText.render());
    JPanel top = Theme.column(), heading = Theme.panel(new BorderLayout(10, 0)),
        actions = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
    heading.add(
        PosIdentity.heading(
            LocalizedText.label("dining.diningStaffWorkspace.serviceStaff", 22, Theme.INK, true),
            true));
    // Reloads with an empty confirmation, so the notice shows the generic refreshing text instead
    // of a prior result.
    refresh =
        LocalizedText.action(
            ui("refresh"), "refreshDiningStaff", false, () -> load(UiText.literal("")));
    // Starts a blank profile with an access link built from an empty login email; form() itself
    // refuses unless writable().
    add =
        LocalizedText.action(
            ui("addStaff"),
            "addDiningStaff",
            true,
            () -> form(DiningStaffProfile.empty(), DiningStaffAccess.unavailableOrDisabled("")));
    // Hidden until controls() sees a loaded snapshot that reports itself writable.
    add.setVisible(false);
    actions.add(refresh);
    actions.add(add);
    heading.add(actions, BorderLayout.EAST);
    Theme.add(top, heading);
    Theme.gap(top, 8);
    JPanel tools = Theme.panel(new BorderLayout(10, 0));
    search.setName("searchDiningStaff");
    LocalizedText.placeholder(
        search, "dining.diningStaffWorkspace.searchNamePhoneOrLoginEmail");
    search.setPreferredSize(new java.awt.Dimension(260, 44));
    tools.add(search);
    tools.add(count, BorderLayout.EAST);
    Theme.add(top, tools);
    Theme.gap(top, 6);
    JPanel feedback = LoadingIndicator.beside(notice);
    feedback.setVisible(false);
    notice.setName("diningStaffNotice");
    // Toggles the feedback panel on every notice edit, so clearing the text hides the panel and
    // its loading indicator together.
    notice
        .getDocument()
        .addDocumentListener(
            WorkspaceUi.listener(() -> feedback.setVisible(!notice.getText().isBlank())));
    Theme.add(top, feedback);
    Theme.add(top, recovery);
    directory.add(top, BorderLayout.NORTH);
    JPanel width = new WorkspaceUi.WidthPanel();
    width.add(rows, BorderLayout.NORTH);
    directory.add(Theme.scroll(width));
    add(directory);
    // Each keystroke re-filters the already loaded snapshot; nothing is fetched from operations.
    search.getDocument().addDocumentListener(WorkspaceUi.listener(this::render));
    // On a presentation change the rows are rebuilt so badges and buttons pick up new text; before
    // the first load there is nothing to rebuild.
    LocalizedText.bind(
        this,
        "presentation",
        () -> {
          if (snapshot != null) {
            render();
          }
        });
    // The first load starts as soon as the panel is built; until it finishes, readable() is false
    // and every row action is blocked.
    load(UiText.literal(""));
  }

  /**
   * Viewing needs a verified load, no operation or load in flight, and a snapshot without a module
   * issue; the Details buttons and open() both depend on it.
   */
  private boolean readable() {
    return verified && !busy && !loading && snapshot != null && snapshot.moduleIssue().isBlank();
  }

  private boolean writable() {
    // Editing adds three conditions: the snapshot allows writes, has no access issue, and holds no
    // saved request, so an unreviewed request blocks Add, Edit, the form and delete alike.
    return readable() && snapshot.writable() && snapshot.accessIssue().isBlank() && pending == null;
  }

  /**
   * Call after any change to the flags, snapshot or pending. Row buttons get their enabled state
   * only when a row is built, so render() is rerun here to keep them current.
   */
  private void controls() {
    refresh.setEnabled(!busy && !loading);
    add.setVisible(snapshot != null && snapshot.writable());
    add.setEnabled(writable());
    render();
    renderRecovery();
  }

  /**
   * confirmed is a message from a finished operation. It is shown inside the refreshing text and
   * then joined with the loaded access issue, so the user still sees the outcome after the list
   * refreshes.
   */
  private void load(UiText confirmed) {
    // Refuses to overlap with another load or with a running operation, and does nothing once
    // closed.
    if (closed || busy || loading) {
      return;
    }
    loading = true;
    // Cleared before the call so readable() turns false at once and stays false if the load fails.
    verified = false;
    int ticket = ++generation;
    // Runs before the call starts so Refresh and the row buttons are disabled for the whole load.
    controls();
    // Resets the colour, because a previous failure left the notice in the warning colour.
    notice.setForeground(Theme.MUTED);
    notice(
        confirmed.render().isBlank()
            ? ui("refreshingServiceStaff")
            : ui("refreshing", java.util.Map.of("value1", confirmed)));
    LoadingIndicator.setBusy(this.notice, true);
    WorkspaceUi.background(
        operations::load,
        value -> {
          // A newer call or close() has bumped generation since this load began, so this result is
          // dropped.
          if (closed || ticket != generation) {
            return;
          }
          snapshot = value;
          // pending is taken from the snapshot, so a saved request found at load time brings up
          // the recovery banner and blocks edits.
          pending = value.recovery();
          loading = false;
          verified = true;
          LoadingIndicator.setBusy(this.notice, false);
          // With confirmed "Profile saved." and a blank access issue, join returns the
          // confirmation alone; when both are present and neither contains the other, they are
          // combined.
          notice(join(confirmed, UiText.literal(value.accessIssue())));
          controls();
        },
        error -> {
          if (closed || ticket != generation) {
            return;
          }
          loading = false;
          LoadingIndicator.setBusy(this.notice, false);
          notice.setForeground(Theme.color(ColorToken.WARNING));
          // The second part depends on whether an older snapshot is still on screen: if so, the
          // user is told editing is paused, otherwise to retry with Refresh.
          notice(
              ui(
                  "loadFailure",
                  java.util.Map.of(
                      "value1",
                      join(confirmed, message(error)),
                      "value2",
                      ui(
                          snapshot == null
                              ? "useRefreshToRetry"
                              : "showingTheLastLoadedRecordsEditingIsPaused"))));
          controls();
          // Only a load that never succeeded replaces the list with a failure message; otherwise
          // the last loaded rows stay visible.
          if (snapshot == null) {
            empty(ui("serviceStaffCouldNotBeLoaded"));
          }
          expired.apply(error);
        });
  }

  /**
   * Rebuilds the whole list from the snapshot each time, keeping profiles whose matches() accepts
   * the raw search text and counting them as it goes.
   */
  private void render() {
    if (snapshot == null) {
      return;
    }
    rows.removeAll();
    int total = snapshot.profiles().size();
    int shown = 0;
    for (DiningStaffProfile profile : snapshot.profiles()) {
      if (profile.matches(search.getText())) {
        Theme.add(rows, row(profile));
        shown++;
      }
    }
    // The count label shows unavailable when the module has an issue, the total for an empty
    // search, and otherwise shown over total, for example 3 of 12 when the search keeps three of
    // twelve profiles.
    count(
        !snapshot.moduleIssue().isBlank()
            ? ui("unavailable")
            : search.getText().isBlank()
                ? ui("staffCount", java.util.Map.of("value1", total))
                : ui(
                    "shownOfTotal",
                    java.util.Map.of("value1", shown, "value2", total)));
    // An empty list shows the module issue first; otherwise it shows an add-people hint or a
    // no-match hint depending on whether a search is typed.
    if (rows.getComponentCount() == 0) {
      empty(
          !snapshot.moduleIssue().isBlank()
              ? UiText.literal(snapshot.moduleIssue())
              : ui(
                  search.getText().isBlank()
                      ? "noServiceStaffYetAddThePeopleWhoTakeDining"
                      : "noStaffMatchYourSearch"));
    }
    rows.revalidate();
    rows.repaint();
  }

  /**
   * Without an access directory in the snapshot, each row gets an unavailable-or-disabled link for
   * its own email instead of a resolved one.
   */
  private DiningStaffAccess.Link link(DiningStaffProfile value) {
    return snapshot.access() == null
        ? DiningStaffAccess.unavailableOrDisabled(value.loginEmail())
        : snapshot.access().resolve(value.loginEmail());
  }

  /**
   * Builds one card with the name, an access badge, a contact line and action buttons, wrapped in
   * a panel that adds an 8 px gap below it.
   */
  private JPanel row(DiningStaffProfile value) {
    JPanel card = RecordUi.card(12), words = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(8, 0));
    DiningStaffAccess.Link link = link(value);
    heading.add(LocalizedText.copy(profileName(value), 15, Theme.INK, false));
    // The badge is added second, at EAST, which is why the resize listener below reads
    // heading.getComponent(1) as its width.
    heading.add(
        RecordUi.badge(accessLabel(link.status()).render(), tone(link.status())), BorderLayout.EAST);
    Theme.add(words, heading);
    Theme.gap(words, 4);
    // The contact line shows email plus " · phone", email alone, phone alone, or an id-based
    // fallback text when both are blank.
    Theme.add(
        words,
        RecordUi.copy(
            value.loginEmail().isBlank()
                ? (value.phone().isBlank()
                    ? ui("profile.0531c7da", java.util.Map.of("value1", value.id())).render()
                    : value.phone())
                : value.loginEmail() + (value.phone().isBlank() ? "" : " · " + value.phone()),
            12,
            Theme.MUTED));
    card.add(words);
    JPanel actions = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 6, 0));
    JButton details =
        LocalizedText.action(
            ui("details"), "detailDiningStaff-" + value.id(), false, () -> open(value, false));
    // Details needs readable(); Edit exists only for a writable snapshot and is enabled by
    // writable(). Both stay current because controls() rebuilds the rows.
    details.setEnabled(readable());
    actions.add(details);
    if (snapshot.writable()) {
      JButton edit =
          LocalizedText.action(
              ui("edit"), "editDiningStaff-" + value.id(), false, () -> open(value, true));
      edit.setEnabled(writable());
      actions.add(edit);
    }
    card.add(actions, BorderLayout.EAST);
    // Moves the actions below the text when the card gets too narrow. With actions 180 px wide and
    // a badge 90 px wide, the threshold is 180+90+220+48 = 538, so a 500 px card stacks.
    card.addComponentListener(
        new java.awt.event.ComponentAdapter() {
          private boolean stacked;

          @Override
          public void componentResized(java.awt.event.ComponentEvent e) {
            boolean next =
                card.getWidth()
                    < actions.getPreferredSize().width
                        + heading.getComponent(1).getPreferredSize().width
                        + 220
                        + 48;
            // The layout changes only when the stacked state flips, not on every resize event.
            if (next != stacked) {
              stacked = next;
              card.remove(actions);
              card.add(actions, next ? BorderLayout.SOUTH : BorderLayout.EAST);
              card.revalidate();
            }
          }
        });
    JPanel wrap = Theme.panel(new BorderLayout());
    wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
    wrap.add(card);
    return wrap;
  }

  private static Color tone(DiningStaffAccess.Status status) {
    // The switch covers all six access statuses, so adding a status forces this method to be
    // updated.
    return switch (status) {
      case ACTIVE -> Theme.GREEN;
      case PENDING, READY -> Theme.BLUE;
      case CONFLICT, UNAVAILABLE -> Theme.color(ColorToken.WARNING);
      case DISABLED -> Theme.MUTED;
    };
  }

  /**
   * Replaces whatever rows hold with one padded message; render() and a first failed load both use
   * it.
   */
  private void empty(UiText text) {
    rows.removeAll();
    JPanel state = Theme.panel(new BorderLayout());
    state.setBorder(Theme.pad(18, 12));
    state.add(LocalizedText.copy(text, 14, Theme.MUTED, false));
    Theme.add(rows, state);
    rows.revalidate();
    rows.repaint();
  }

  /**
   * Fetches the current detail before showing it, instead of trusting the snapshot copy. Editing
   * also needs writable(), so a saved request or access issue silently blocks it.
   */
  private void open(DiningStaffProfile profile, boolean editing) {
    if (!readable() || editing && !writable()) {
      return;
    }
    // Set before the call so controls() disables Refresh and the row buttons for the duration of
    // the fetch.
    busy = true;
    controls();
    notice(ui(editing ? "checkingCurrentProfileAndAccess" : "loadingProfile"));
    int ticket = ++generation;
    WorkspaceUi.background(
        () -> operations.detail(profile.id(), editing),
        value -> {
          if (closed || ticket != generation) {
            return;
          }
          busy = false;
          notice(UiText.literal(""));
          controls();
          // The editor is seeded from the freshly fetched profile and access link, not from the
          // row that was clicked.
          if (editing) {
            form(value.profile(), value.access());
          } else {
            details(value);
          }
        },
        error -> {
          if (closed || ticket != generation) {
            return;
          }
          busy = false;
          controls();
          // On failure the workspace stays on the directory and the error goes to the notice line.
          notice(message(error));
          expired.apply(error);
        });
  }

  /**
   * Builds a read-only dialog from a fetched Detail; Edit is offered only if writes are still
   * allowed when the dialog is built.
   */
  private void details(DiningStaffOperations.Detail detail) {
    DiningStaffProfile value = detail.profile();
    RecordUi.Dialog view =
        new RecordUi.Dialog(
            this, ui("serviceStaffDetails"), profileName(value), "diningStaffDetails");
    dialog = view;
    // Profile shows position · #id, or an id-based fallback text when no position is set.
    paired(
        view.body,
        ui("profile"),
        value.position().isBlank()
            ? ui(
                "serviceStaff.ee6cd136",
                java.util.Map.of("value1", value.id()))
            : UiText.literal(value.position() + " · #" + value.id()),
        ui("phone"),
        value.phone().isBlank() ? ui("notProvided") : UiText.literal(value.phone()));
    pair(
        view.body,
        ui("selfService"),
        accessLabel(detail.access().status()));
    pair(
        view.body,
        ui("loginEmail"),
        value.loginEmail().isBlank()
            ? ui("notLinked")
            : UiText.literal(value.loginEmail()));
    // Without stats, the detail's statsIssue text replaces both the order and outstanding fields.
    if (detail.stats() != null) {
      JsonNode stats = detail.stats();
      // Orders add the local and USD counts and round half-up to a whole number: 12 and "3" give
      // 15, 2.5 alone gives 3. An absent or null USD field counts as zero, but an unreadable local
      // count, or a USD value present but unreadable, shows unavailable.
      BigDecimal local = number(stats.path("order_count")),
          usd = number(stats.path("order_count_usd"));
      UiText orders =
          local != null && (!stats.hasNonNull("order_count_usd") || usd != null)
              ? UiText.literal(
                  local
                      .add(usd == null ? BigDecimal.ZERO : usd)
                      .setScale(0, RoundingMode.HALF_UP)
                      .toPlainString())
              : ui("unavailable");
      // Outstanding is prefixed with the store currency and rounded half-up to two places, so
      // 12.345 shows as 12.35.
      BigDecimal outstanding = number(stats.path("outstanding"));
      paired(
          view.body,
          ui("orders"),
          orders,
          ui("outstanding"),
          outstanding == null
              ? ui("unavailable")
              : UiText.literal(
                  snapshot.store().currency()
                      + " "
                      + outstanding.setScale(2, RoundingMode.HALF_UP).toPlainString()));
    } else {
      Theme.add(view.body, RecordUi.copy(detail.statsIssue(), 12, Theme.MUTED));
    }
    // The cancel button is relabelled Back; it still just closes the dialog.
    LocalizedText.text(view.cancel, ui("back"));
    if (writable()) {
      view.footer.add(
          LocalizedText.action(
              ui("edit"),
              "editDiningStaffDetail",
              true,
              () -> {
                // The dialog is disposed before open() runs, so the editor fetch starts from the
                // directory.
                view.dispose();
                open(value, true);
              }));
    }
    show(view);
  }

  /**
   * Adds one label and value block to a body, followed by a 12 px gap.
   */
  private static void pair(JPanel body, UiText label, UiText value) {
    Theme.add(body, pair(label, value));
    Theme.gap(body, 12);
  }

  /**
   * Stacks a small secondary label above a larger value.
   */
  private static JPanel pair(UiText label, UiText value) {
    JPanel result = Theme.column();
    Theme.add(result, LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), label));
    Theme.gap(result, 5);
    Theme.add(result, LocalizedText.copy(value, 14, Theme.INK, false));
    return result;
  }

  /**
   * Puts two label and value blocks side by side in one grid row, then adds a 12 px gap.
   */
  private static void paired(
      JPanel body, UiText firstLabel, UiText firstValue, UiText secondLabel, UiText secondValue) {
    JPanel row = Theme.panel(new java.awt.GridLayout(1, 2, 16, 0));
    row.add(pair(firstLabel, firstValue));
    row.add(pair(secondLabel, secondValue));
    Theme.add(body, row);
    Theme.gap(body, 12);
  }

  /**
   * Reads a non-negative decimal from a numeric or text node, after removing commas and trimming;
   * "1,234.5" gives 1234.5. Negative values, unparsable text and any other node type (missing,
   * null, object) give null.
   */
  private static BigDecimal number(JsonNode value) {
    try {
      if (!value.isNumber() && !value.isTextual()) {
        return null;
      }
      BigDecimal number = new BigDecimal(value.asText().replace(",", "").trim());
      return number.signum() < 0 ? null : number;
    } catch (NumberFormatException error) {
      return null;
    }
  }

  /**
   * Builds the add or edit page. The shared fields Runnable sets every control from the current
   * flags and pending, and formControls() runs it again through form.refreshControls after each
   * operation.
   */
  private void form(DiningStaffProfile original, DiningStaffAccess.Link initial) {
    if (!writable()) {
      return;
    }
    StaffTaskPage form =
        new StaffTaskPage(
            ui(original.creating() ? "addServiceStaff" : "editServiceStaff"),
            original.creating()
                ? ui("createAnOrderingProfileAndChooseWhetherTheyCanSign")
                : profileName(original),
            "diningStaffForm",
            this::backToDirectory);
    // Remembered so a review page opened from this editor can return to it with the typed values
    // still in place.
    retainedEditor = form;
    JTextField first = new JTextField(original.firstName()),
        last = new JTextField(original.lastName()),
        phone = new JTextField(original.phone()),
        email = new JTextField(original.loginEmail());
    first.setName("diningStaffFirst");
    last.setName("diningStaffLast");
    phone.setName("diningStaffPhone");
    email.setName("diningStaffEmail");
    JPanel profile =
        StaffTaskPage.section(
            ui("profile"),
            ui("theNameYourTeamSeesOnDiningOrders"));
    JPanel names = Theme.panel(new java.awt.GridLayout(1, 2, 12, 0));
    names.add(
        field(
            ui("firstName"),
            first));
    names.add(
        field(
            ui("lastNameOptional"),
            last));
    Theme.add(profile, names);
    Theme.add(
        profile,
        field(
            ui("phoneOptional"),
            phone));
    JPanel signIn =
        StaffTaskPage.section(
            ui("signInAccess"),
            ui("letThisPersonTakeOrdersFromTheirOwnAccount"));
    // Self-service starts ticked exactly when the original profile already has a login email.
    JCheckBox enabled = new JCheckBox("", !original.loginEmail().isBlank());
    enabled.setName("diningStaffEnabled");
    enabled.setOpaque(false);
    LocalizedText.wrappedToggleText(
        enabled, ui("allowSelfServiceSignIn"));
    Theme.add(signIn, enabled);
    Theme.gap(signIn, 8);
    JPanel access = Theme.column();
    Theme.add(
        access,
        field(
            ui("loginEmail"),
            email));
    JPanel accessStatus = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
    accessStatus.setName("diningStaffAccessStatus");
    accessStatus.setLayout(new BoxLayout(accessStatus, BoxLayout.Y_AXIS));
    accessStatus.setBorder(Theme.pad(8, 12));
    JLabel accessHeading = Theme.label("", 12, Theme.INK, true);
    // One-element arrays let the fields lambda swap the texts, and the LocalizedText suppliers
    // read whichever text was set last.
    UiText[] accessHeadingText = {UiText.literal("")};
    LocalizedText.text(accessHeading, () -> accessHeadingText[0].render());
    Theme.add(accessStatus, accessHeading);
    Theme.gap(accessStatus, 4);
    JTextArea accessNote = RecordUi.copy("", 12, Theme.MUTED);
    UiText[] accessNoteText = {UiText.literal("")};
    LocalizedText.text(accessNote, () -> accessNoteText[0].render());
    accessNote.setName("diningStaffAccessNote");
    Theme.add(accessStatus, accessNote);
    Theme.add(access, accessStatus);
    Theme.add(signIn, access);
    JPanel sections = Theme.panel(new java.awt.GridBagLayout());
    Theme.add(form.body, sections);
    // Places the two sections side by side at 840 px or wider, otherwise stacked. wide starts null
    // so the first resize always lays them out; until then sections is empty.
    sections.addComponentListener(
        new java.awt.event.ComponentAdapter() {
          private Boolean wide;

          @Override
          public void componentResized(java.awt.event.ComponentEvent event) {
            boolean next = sections.getWidth() >= 840;
            if (wide != null && wide == next) {
              return;
            }
            wide = next;
            sections.removeAll();
            java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.fill = java.awt.GridBagConstraints.HORIZONTAL;
            c.anchor = java.awt.GridBagConstraints.NORTH;
            // Side by side, the profile gets an 8 px right inset; stacked, it gets a 12 px bottom
            // inset instead.
            c.insets = new java.awt.Insets(0, 0, next ? 0 : 12, next ? 8 : 0);
            sections.add(profile, c);
            c.gridx = next ? 1 : 0;
            c.gridy = next ? 0 : 1;
            c.insets = new java.awt.Insets(0, next ? 8 : 0, 0, 0);
            sections.add(signIn, c);
            sections.revalidate();
          }
        });
    // resent lives only in this form, while form.inviteSent is kept on the page, so both keep the
    // resend button disabled after a successful resend.
    boolean[] resent = {false};
    JButton resend =
        LocalizedText.action(ui("resendInvite"), "resendDiningStaffInvite", false, () -> {});
    resend.setVisible(initial.status() == DiningStaffAccess.Status.PENDING);
    JPanel inviteActions = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 4));
    inviteActions.add(resend);
    Theme.add(accessStatus, inviteActions);
    JButton save =
        LocalizedText.action(
            ui(original.creating() ? "addStaff" : "saveChanges"),
            "saveDiningStaff",
            true,
            () -> {});
    form.footer.add(save);
    JButton check =
        LocalizedText.action(
            ui("checkRequest"), "checkDiningStaffForm", false, () -> check(form));
    check.setVisible(false);
    form.footer.add(check);
    // Goes to the candidate review page when the saved request lists matching profiles, and
    // otherwise to the retained-result confirmation.
    JButton review =
        LocalizedText.action(
            ui("reviewResult"),
            "reviewDiningStaffForm",
            false,
            () -> {
              if (pending != null && !pending.candidates().isEmpty()) {
                review(form);
              } else {
                reviewRetained(form);
              }
            });
    review.setVisible(false);
    form.footer.add(review);
    JButton delete =
        LocalizedText.action(ui("deleteProfile"), "deleteDiningStaff", false, () -> confirmDelete(form, original));
    delete.setVisible(!original.creating());
    JPanel bodyActions = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
    bodyActions.add(delete);
    bodyActions.setVisible(!original.creating());
    Theme.add(profile, bodyActions);
    // Recomputes every control in the form from verified, busy, pending and the checkbox, so it
    // can run again at any time.
    Runnable fields =
        () -> {
          // Fields accept input only after a verified load, with nothing running and no saved
          // request awaiting review.
          boolean editable = verified && !busy && pending == null;
          first.setEnabled(editable);
          last.setEnabled(editable);
          phone.setEnabled(editable);
          enabled.setEnabled(editable);
          // The email also needs self-service ticked and an initial link that is not locked.
          email.setEnabled(editable && enabled.isSelected() && !initial.locked());
          boolean candidates = pending != null && !pending.candidates().isEmpty();
          access.setVisible(enabled.isSelected());
          // Exactly one of Save, Check and Review shows: Save when there is no saved request,
          // Check when it is neither reviewable nor has candidates, and Review otherwise.
          save.setVisible(pending == null);
          save.setEnabled(editable);
          resend.setVisible(
              enabled.isSelected() && initial.status() == DiningStaffAccess.Status.PENDING);
          resend.setEnabled(editable && !resent[0] && !form.inviteSent);
          delete.setEnabled(editable);
          check.setVisible(pending != null && !pending.reviewable() && !candidates);
          check.setEnabled(!busy);
          review.setVisible(pending != null && (pending.reviewable() || candidates));
          review.setEnabled(!busy);
          LocalizedText.text(
              review,
              ui(
                  candidates
                      ? "reviewMatches"
                      : "reviewResult"));
          inviteActions.setVisible(resend.isVisible());
          // The heading follows the access status the editor was opened with, not live state; only
          // the PENDING case changes, after a resend.
          accessHeadingText[0] =
              switch (initial.status()) {
                case ACTIVE ->
                    ui(
                        "serverAccessIsActive");
                case PENDING ->
                    ui(
                        !resent[0] && !form.inviteSent
                            ? "inviteAwaitingAcceptance"
                            : "inviteSentAgain");
                case CONFLICT ->
                    ui(
                        "emailAlreadyHasStaffAccess");
                default ->
                    ui(
                        "accessIsSetUpAfterSaving");
              };
          // Sets the label text now; the supplier registered earlier re-renders it only on a
          // language change.
          accessHeading.setText(accessHeadingText[0].render());
          accessNoteText[0] =
              switch (initial.status()) {
                case ACTIVE ->
                    ui(
                        "turnOffSelfServiceAndSaveBeforeChangingTheLogin");
                case PENDING ->
                    ui(
                        "theyNeedToAcceptTheEmailInviteBeforeSigningIn");
                case CONFLICT ->
                    ui(
                        "thisEmailHasAccessChooseADifferentEmailThatRole",
                        java.util.Map.of(
                            "value1",
                            initial.role()));
                default ->
                    ui(
                        "savesTheProfileFirstThenLinksExistingServerAccessOr",
                        java.util.Map.of(
                            "value1",
                            ui(
                                original.creating()
                                    ? "addStaff"
                                    : "saveChanges")));
              };
          accessNote.setText(accessNoteText[0].render());
          form.revalidate();
          form.repaint();
        };
    form.refreshControls = fields;
    // Dirty when any text differs from the original or the checkbox no longer matches whether the
    // original had an email. For example, unticking self-service for a profile with an email
    // counts as a change even if no text was edited.
    form.dirty =
        () ->
            !original.firstName().equals(first.getText())
                || !original.lastName().equals(last.getText())
                || !original.phone().equals(phone.getText())
                || !original.loginEmail().equals(email.getText())
                || enabled.isSelected() != !original.loginEmail().isBlank();
    // Ticking or unticking reruns fields to show or hide the access section and the resend button.
    enabled.addActionListener(e -> fields.run());
    for (JTextField input : new JTextField[] {first, last, phone, email}) {
      input
          .getDocument()
          .addDocumentListener(
              WorkspaceUi.listener(
                  () -> {
                    // Typing clears the form message, but not while a request is pending or
                    // running, so recovery and progress text stays visible.
                    if (pending == null && !busy) {
                      LocalizedText.text(form.message, UiText.literal(""));
                    }
                  }));
    }
    save.addActionListener(
        e -> {
          try {
            // Called for validation; an IllegalArgumentException stops the save and its message is
            // mapped to a translated text where one is known.
            original.request(
                first.getText(),
                last.getText(),
                phone.getText(),
                enabled.isSelected(),
                email.getText());
          } catch (IllegalArgumentException error) {
            LocalizedText.text(form.message, profileValidation(error.getMessage()));
            (first.getText().isBlank() ? first : email).requestFocusInWindow();
            return;
          }
          // Values are copied now so edits made while a confirmation dialog is open do not change
          // what gets saved.
          String firstValue = first.getText(),
              lastValue = last.getText(),
              phoneValue = phone.getText(),
              emailValue = email.getText();
          boolean enableValue = enabled.isSelected();
          Runnable submit =
              () ->
                  run(
                      form,
                      () ->
                          operations.save(
                              original,
                              firstValue,
                              lastValue,
                              phoneValue,
                              enableValue,
                              emailValue),
                      saved -> result(form, saved));
          // Turning off self-service for a profile that had a login email asks for confirmation
          // first, since existing access or an invite is removed.
          if (!enabled.isSelected() && !original.loginEmail().isBlank()) {
            confirm(
                form,
                ui("turnOffSelfService"),
                ui(
                    "removeSActiveAccessOrPendingInvitationThenSaveThese",
                    java.util.Map.of("value1", profileName(original))),
                ui("turnOff"),
                submit);
          } else {
            submit.run();
          }
        });
    resend.addActionListener(
        e ->
            run(
                form,
                () -> {
                  // Acknowledges in the same background call, so on success the saved request is
                  // already settled and pending can be cleared here.
                  DiningStaffOperations.Saved saved = operations.resend(original);
                  operations.acknowledge();
                  return saved;
                },
                saved -> {
                  pending = null;
                  resent[0] = true;
                  LocalizedText.text(form.message, cloudMessage(saved.message()));
                  fields.run();
                  controls();
                }));
    // Sets the initial control state before the page is shown; the focus request is deferred until
    // after the page is added.
    fields.run();
    showPage(form);
    SwingUtilities.invokeLater(first::requestFocusInWindow);
  }

  /**
   * Title above input. The fixed 44 px height and unbounded maximum width let inputs stretch
   * sideways in BoxLayout columns.
   */
  private static JPanel field(UiText title, JComponent input) {
    JPanel box = Theme.column();
    Theme.add(box, LocalizedText.text(Theme.label("", 12, Theme.INK, true), title));
    Theme.gap(box, 6);
    input.setPreferredSize(new java.awt.Dimension(200, 44));
    input.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    Theme.add(box, input);
    Theme.gap(box, 12);
    return box;
  }

  /**
   * Asks for confirmation; only after approval does run() call delete, and result() handles the
   * outcome.
   */
  private void confirmDelete(StaffTaskPage owner, DiningStaffProfile profile) {
    confirm(
        owner,
        ui("deleteServiceStaff"),
        ui(
            "deleteActiveAccessOrAPendingInvitationIsRemovedFirst",
            java.util.Map.of(
                "value1", profileName(profile), "value2", profile.id()
            )),
        ui("delete"),
        () -> run(owner, () -> operations.delete(profile), saved -> result(owner, saved)));
  }

  /**
   * Handles a reviewable saved request from inside the editor. A confirmed result returns to a
   * refreshed directory, anything else keeps the editor and its unsaved fields.
   */
  private void reviewRetained(StaffTaskPage owner) {
    if (pending == null || !pending.reviewable() || busy) {
      return;
    }
    UiText explanation =
        pending.message().isBlank()
            ? ui(
                "theRequestWasNotConfirmedReviewThisResultBeforeContinuing")
            : cloudMessage(pending.message());
    // Stage COMPLETE with action RESEND counts as resent; COMPLETE with any other action counts as
    // confirmed; every other stage is neither.
    boolean resent = "COMPLETE".equals(pending.stage()) && "RESEND".equals(pending.action()),
        confirmed = "COMPLETE".equals(pending.stage()) && !resent;
    // An uncertain RESEND stage replaces the explanation with a delivery-unconfirmed message.
    if ("RESEND".equals(pending.stage()) && pending.uncertain()) {
      explanation =
          ui(
              "invitationDeliveryIsUnconfirmedReviewingThisResultWillNotSend");
    }
    UiText words =
        ui(
            "reviewSavedOutcome",
            java.util.Map.of(
                "value1",
                explanation,
                "value2",
                ui(
                    confirmed
                        ? "theConfirmedProfileWillBeRefreshed"
                        : "yourUnsavedProfileFieldsWillBeRetained")));
    confirm(
        owner,
        ui("reviewSavedResult"),
        words,
        ui(confirmed ? "done" : "continueEditing"),
        () ->
            run(
                owner,
                () -> {
                  operations.acknowledge();
                  // The Saved value is built locally only to carry a message through run(); with
                  // reviewRequired false it is never treated as needing review.
                  return new DiningStaffOperations.Saved(
                      DiningStaffProfile.empty(),
                      ui(
                              confirmed
                                  ? "confirmedResultReviewed"
                                  : "resultReviewedYourUnsavedFieldsAreRetained")
                          .render(),
                      false);
                },
                saved -> {
                  pending = null;
                  if (confirmed) {
                    finishPage();
                    load(cloudMessage(saved.message()));
                  } else {
                    if (resent) {
                      // Marks the page so its resend button stays disabled and the heading says
                      // the invite was sent again.
                      owner.inviteSent = true;
                    }
                    LocalizedText.text(owner.message, cloudMessage(saved.message()));
                    formControls(owner);
                    controls();
                  }
                }));
  }

  /**
   * Shows a confirmation dialog that runs approved only when the accept button is pressed.
   * discardAllowed() reads its flag as soon as this method returns.
   */
  private void confirm(
      Component owner, UiText title, UiText words, UiText action, Runnable approved) {
    RecordUi.Dialog confirm =
        new RecordUi.Dialog(owner, title, words, "diningStaffConfirmation");
    dialog = confirm;
    JButton accept =
        LocalizedText.action(
            action,
            "confirmDiningStaffAction",
            true,
            () -> {
              // The dialog is disposed before the approved step runs, so any dialog or page opened
              // by that step is not left behind it.
              confirm.dispose();
              approved.run();
            });
    confirm.footer.add(accept);
    cancelShortcut(confirm);
    try {
      DiningSessionDialogs.confirmation(confirm, owner);
    } finally {
      // Disposes in finally even if showing throws, and clears dialog only if no newer dialog has
      // replaced it.
      confirm.dispose();
      if (dialog == confirm) {
        dialog = null;
      }
    }
  }

  /**
   * Shared path for every write. It marks busy, runs the operation in the background, and on
   * failure re-reads the saved request so the page can show what actually happened.
   */
  private void run(
      StaffTaskPage owner,
      java.util.concurrent.Callable<DiningStaffOperations.Saved> operation,
      java.util.function.Consumer<DiningStaffOperations.Saved> success) {
    if (closed || busy) {
      return;
    }
    busy = true;
    controls();
    owner.busy(true);
    LocalizedText.text(
        owner.message, ui("checkingAccessAndSavingTheRequest"));
    formControls(owner);
    // Taken after controls() and formControls(), so a stale result from an earlier call cannot
    // reset busy before this one finishes.
    int ticket = ++generation;
    WorkspaceUi.background(
        operation,
        value -> {
          if (closed || ticket != generation) {
            return;
          }
          busy = false;
          owner.busy(false);
          success.accept(value);
        },
        error -> {
          if (closed || ticket != generation) {
            return;
          }
          // A failed write may still have been recorded, so pending() is read before the controls
          // are unlocked.
          WorkspaceUi.background(
              operations::pending,
              record -> {
                if (closed || ticket != generation) {
                  return;
                }
                pending = record;
                busy = false;
                owner.busy(false);
                LocalizedText.text(
                    owner.message,
                    join(
                        message(error),
                        record == null
                            ? UiText.literal("")
                            : cloudMessage(record.message())));
                formControls(owner);
                controls();
                boolean handled = expired.apply(error);
                // Reopens the review page with the fresh record only when the failure came from a
                // review page, expired did not handle it, and a record exists.
                if (!handled && "diningStaffRecovery".equals(owner.getName()) && record != null) {
                  review();
                }
              },
              readError -> {
                if (closed || ticket != generation) {
                  return;
                }
                busy = false;
                owner.busy(false);
                LocalizedText.text(
                    owner.message,
                    ui(
                            "theSavedRequestCouldNotBeReadUseRefreshBefore",
                            java.util.Map.of("value1", message(error))));
                // When the saved request cannot be read, verified is cleared, so readable() and
                // writable() stay false until a reload succeeds.
                verified = false;
                formControls(owner);
                controls();
                expired.apply(error);
              });
        });
  }

  /**
   * If the saved result still needs review, it goes straight back to a reloaded directory.
   * Otherwise it acknowledges the request, then clears pending, closes the pages and reloads with
   * the message.
   */
  private void result(StaffTaskPage owner, DiningStaffOperations.Saved saved) {
    if (saved.reviewRequired()) {
      finishPage();
      load(cloudMessage(saved.message()));
      return;
    }
    LocalizedText.text(owner.message, cloudMessage(saved.message()));
    // Stays busy while the acknowledgement runs, so nothing new can start between saving and
    // clearing the request.
    busy = true;
    owner.busy(true);
    formControls(owner);
    controls();
    int ticket = ++generation;
    WorkspaceUi.background(
        () -> {
          operations.acknowledge();
          return true;
        },
        ignored -> {
          if (closed || ticket != generation) {
            return;
          }
          busy = false;
          owner.busy(false);
          pending = null;
          finishPage();
          load(cloudMessage(saved.message()));
        },
        error -> {
          if (closed || ticket != generation) {
            return;
          }
          // The save message and the acknowledgement error are both kept on the page, and then the
          // saved request is read again.
          LocalizedText.text(
              owner.message, join(cloudMessage(saved.message()), message(error)));
          WorkspaceUi.background(
              operations::pending,
              record -> {
                if (closed || ticket != generation) {
                  return;
                }
                pending = record;
                busy = false;
                owner.busy(false);
                formControls(owner);
                controls();
                expired.apply(error);
              },
              failure -> {
                if (closed || ticket != generation) {
                  return;
                }
                busy = false;
                owner.busy(false);
                verified = false;
                formControls(owner);
                controls();
                expired.apply(error);
              });
        });
  }

  /**
   * Editor pages reapply all state through their own refreshControls; review pages just enable or
   * disable every button they contain.
   */
  private void formControls(StaffTaskPage form) {
    if ("diningStaffForm".equals(form.getName())) {
      form.refreshControls.run();
    } else {
      enableButtons(form, !busy);
    }
    // When work finishes and focus sits on the page itself, it moves to the Back button so the
    // keyboard still works.
    if (!busy
        && form.isShowing()
        && java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == form) {
      form.back.requestFocusInWindow();
    }
  }

  /**
   * Walks the component tree depth-first and sets every button, including nested ones, to the same
   * enabled state.
   */
  private static void enableButtons(Container container, boolean enabled) {
    for (Component child : container.getComponents()) {
      if (child instanceof AbstractButton button) {
        button.setEnabled(enabled);
      }
      if (child instanceof Container nested) {
        enableButtons(nested, enabled);
      }
    }
  }

  /**
   * Rebuilds the banner. The lead text is request rejected for stage REJECTED, saved result when
   * reviewable, and needs checking otherwise, followed by the request's name.
   */
  private void renderRecovery() {
    recovery.removeAll();
    recovery.setVisible(pending != null);
    if (pending != null) {
      recovery.setBorder(Theme.pad(8, 0));
      UiText lead =
          "REJECTED".equals(pending.stage())
              ? ui("requestRejected")
              : pending.reviewable()
                  ? ui("savedResult")
                  : ui("requestNeedsChecking");
      recovery.add(
          LocalizedText.copy(
              ui(
                  "recoverySummary",
                  java.util.Map.of("value1", lead, "value2", pending.name())),
              12,
              Theme.color(ColorToken.WARNING),
              false));
      JButton review =
          LocalizedText.action(
              ui("reviewRequest"), "reviewDiningStaffRequest", false, this::review);
      // Review is enabled only when no operation or load is running; controls() rebuilds the
      // banner to keep this current.
      review.setEnabled(!busy && !loading);
      recovery.add(review, BorderLayout.EAST);
    }
    recovery.revalidate();
    recovery.repaint();
  }

  /**
   * From the directory no editor is passed, so Back returns to the list; while a page is open, the
   * retained editor is passed so Back can reopen it.
   */
  private void review() {
    review(page == null ? null : retainedEditor);
  }

  /**
   * Builds a review page for the saved request, with candidate profiles when it is not reviewable,
   * Check or Done in the footer, and Stop when allowed.
   */
  private void review(StaffTaskPage retained) {
    if (closed || busy || pending == null) {
      return;
    }
    StaffTaskPage review =
        new StaffTaskPage(
            ui("reviewStaffRequest"),
            UiText.literal(pending.name()),
            "diningStaffRecovery",
            () -> {
              if (retained == null) {
                backToDirectory();
              } else {
                showPage(retained);
                formControls(retained);
              }
            });
    if (retained != null) {
      LocalizedText.text(review.back, ui("backToEditor"));
      // Shares the editor's dirty check, so leaving the review page still warns about the editor's
      // unsaved fields.
      review.dirty = retained.dirty;
    }
    // Shows action and stage in lower case, for example RESEND and COMPLETE become "resend ·
    // complete".
    pair(
        review.body,
        ui("savedAction"),
        UiText.literal(
            pending.action().toLowerCase(java.util.Locale.ROOT)
                + " · "
                + pending.stage().toLowerCase(java.util.Locale.ROOT)));
    Theme.add(
        review.body,
        LocalizedText.copy(
            pending.message().isBlank()
                ? ui("theRequestIsSavedOnThisComputerCheckItsResult")
                : cloudMessage(pending.message()),
            13,
            Theme.INK,
            false));
    for (DiningStaffProfile candidate :
        pending.reviewable() ? List.<DiningStaffProfile>of() : pending.candidates()) {
      Theme.gap(review.body, 10);
      pair(
          review.body,
          ui(
              "matchingProfile",
              java.util.Map.of("value1", candidate.id())),
          ui(
              "profileAndEmail",
              java.util.Map.of(
                  "value1", profileName(candidate), "value2", candidate.loginEmail())));
      // Choosing a candidate asks for confirmation, then links that profile id to the request
      // through useCreatedProfile.
      Theme.add(
          review.body,
          LocalizedText.action(
              ui(
                  "useProfile.1fff92e3",
                  java.util.Map.of("value1", candidate.id())),
              "useDiningStaffCandidate-" + candidate.id(),
              false,
              () ->
                  confirm(
                      review,
                      ui("useThisProfile"),
                      ui(
                          "confirmProfileIsTheProfileCreatedByThisRequestContinue",
                          java.util.Map.of("value1", candidate.id())),
                      ui("useProfile"),
                      () ->
                          run(
                              review,
                              () -> operations.useCreatedProfile(candidate.id()),
                              saved -> result(review, saved)))));
    }
    // An unresolved request gets Check, which asks operations to check it; a reviewable one gets
    // Done, which acknowledges it and returns to a reloaded directory.
    if (!pending.reviewable()) {
      review.footer.add(LocalizedText.action(ui("checkRequest"), "checkDiningStaffRequest", true, () -> check(review)));
    } else {
      review.footer.add(
          LocalizedText.action(
              ui("done"),
              "acknowledgeDiningStaff",
              true,
              () ->
                  run(
                      review,
                      () -> {
                        operations.acknowledge();
                        return new DiningStaffOperations.Saved(
                            DiningStaffProfile.empty(),
                            ui("savedResultReviewed")
                                .render(),
                            false);
                      },
                      saved -> {
                        pending = null;
                        finishPage();
                        load(cloudMessage(saved.message()));
                      })));
    }
    // Stop is offered only when the saved request says its remaining steps can still be stopped.
    if (pending.canStop()) {
      Theme.gap(review.body, 12);
      Theme.add(
          review.body,
          LocalizedText.action(
              ui("stopRemainingSteps"),
              "stopDiningStaffRequest",
              false,
              () ->
                  confirm(
                      review,
                      ui("stopRemainingChanges"),
                      ui(
                          "anyConfirmedChangesWillRemainOnlyStepsThatHaveNot",
                          java.util.Map.of("value1", cloudMessage(pending.message()))),
                      ui("stopRemaining"),
                      () -> run(review, operations::stopRemaining, saved -> result(review, saved)))));
    }
    showPage(review);
  }

  /**
   * Checks the saved request through run(), with result() deciding whether to reload or
   * acknowledge.
   */
  private void check(StaffTaskPage owner) {
    run(owner, operations::checkRequest, saved -> result(owner, saved));
  }

  /**
   * The previous page's close() runs even when that page is the retained editor that Back will
   * show again.
   */
  private void showPage(StaffTaskPage next) {
    if (page != null) {
      page.close();
    }
    page = next;
    removeAll();
    // Brings the page up to date with the current look and feel before it is added.
    SwingUtilities.updateComponentTreeUI(next);
    add(next);
    revalidate();
    repaint();
    if (getRootPane() != null) {
      // Clears the default button so Enter does not trigger a button from the page that was just
      // replaced.
      getRootPane().setDefaultButton(null);
    }
  }

  /**
   * Closes both the current page and the retained editor, so a later review opened from the
   * directory has nothing to go back to.
   */
  private void finishPage() {
    if (page != null) {
      page.close();
    }
    if (retainedEditor != null) {
      retainedEditor.close();
    }
    page = null;
    retainedEditor = null;
    removeAll();
    SwingUtilities.updateComponentTreeUI(directory);
    add(directory);
    revalidate();
    repaint();
    if (getRootPane() != null) {
      getRootPane().setDefaultButton(null);
    }
    // Returns focus to search so the keyboard stays usable in the list.
    search.requestFocusInWindow();
  }

  /**
   * Used as the Back action for pages with no retained editor; unsaved or running work can stop
   * the return.
   */
  private void backToDirectory() {
    if (canLeave()) {
      finishPage();
    }
  }

  /**
   * Asks only when the current page reports changes; the wording differs depending on whether a
   * saved request will remain.
   */
  private boolean discardAllowed() {
    if (page != null && page.dirty.getAsBoolean()) {
      boolean[] approved = {false};
      confirm(
          page,
          ui(
              pending == null
                  ? "discardUnsavedChanges"
                  : "leaveThisEditor"),
          ui(
              pending == null
                  ? "anyUnsavedProfileEditsWillBeDiscarded"
                  : "yourSavedRequestWillRemainAvailableInServiceStaffLeaving"),
          ui(
              pending == null
                  ? "discardChanges"
                  : "leaveEditor"),
          () -> approved[0] = true);
      // Read right after confirm() returns; it is true only if the accept button ran the approved
      // step.
      return approved[0];
    }
    return true;
  }

  /**
   * Shows a detail dialog sized to its content. A 120 ms one-shot timer refits it after app
   * resizes, look-and-feel changes, message edits and opening, and the app listener is removed
   * when the dialog closes.
   */
  private void show(RecordUi.Dialog surface) {
    DiningSessionDialogs.compact(surface, this);
    fit(surface);
    surface.getRootPane().setDefaultButton(surface.cancel);
    cancelShortcut(surface);
    Timer fitting = new Timer(120, e -> { if (surface.isShowing()) fit(surface); });
    fitting.setRepeats(false);
    Window app = SwingUtilities.getWindowAncestor(this);
    java.awt.event.ComponentAdapter resize = new java.awt.event.ComponentAdapter() {
      public void componentResized(java.awt.event.ComponentEvent e) { fitting.restart(); }
    };
    if (app != null) app.addComponentListener(resize);
    surface.getRootPane().addPropertyChangeListener("UI", e -> fitting.restart());
    surface.message.getDocument().addDocumentListener(WorkspaceUi.listener(fitting::restart));
    surface.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowOpened(java.awt.event.WindowEvent e) { fitting.restart(); }
      public void windowClosed(java.awt.event.WindowEvent e) { fitting.stop(); if (app != null) app.removeComponentListener(resize); }
    });
    surface.setVisible(true);
  }

  /**
   * Caps the dialog at 640 px or the window height minus 24, whichever is smaller; a 600 px window
   * gives 576.
   */
  private void fit(RecordUi.Dialog surface) {
    Component middle = ((BorderLayout) surface.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
    Window app = SwingUtilities.getWindowAncestor(this);
    int maximum = Math.min(640, app == null ? 640 : app.getHeight() - 24);
    RecordUi.fit(surface, this, 500, maximum);
    surface.validate();
    // Two passes, because the first resize can rewrap text and change child heights.
    if (middle instanceof JScrollPane scroll) for (int pass = 0; pass < 2; pass++) {
      surface.body.invalidate();
      surface.validate();
      int bottom = surface.body.getInsets().top;
      for (Component child : surface.body.getComponents()) {
        // Uses the larger of each visible child's actual and preferred height, so a child that is
        // still too short counts at full size.
        if (child.isVisible()) bottom = Math.max(bottom, child.getY() + Math.max(child.getHeight(), child.getPreferredSize().height));
      }
      int bodyHeight = Math.max(surface.body.getPreferredSize().height, bottom + surface.body.getInsets().bottom);
      Point end = SwingUtilities.convertPoint(surface.body, 0, bodyHeight,
          scroll.getViewport().getView());
      // Grows or shrinks the dialog by the gap between content bottom and the visible viewport. A
      // 400 px dialog whose content ends at 520 with a 380 px viewport asks for 540, before the
      // cap.
      int height = surface.getHeight() + end.y - scroll.getViewport().getExtentSize().height;
      RecordUi.fit(surface, this, 500, Math.min(maximum, height));
      surface.validate();
    }
  }

  /**
   * Styles cancel as a secondary button even when it is the default, and binds Escape anywhere in
   * the dialog to close it.
   */
  private static void cancelShortcut(RecordUi.Dialog surface) {
    surface.cancel.putClientProperty("FlatLaf.style", Theme.buttonStyle(false)
        + "; default.background: " + Theme.style(ColorToken.ACTION_SECONDARY)
        + "; default.foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
        + "; default.focusedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY)
        + "; default.focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
        + "; default.hoverBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_HOVER)
        + "; default.hoverForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
        + "; default.pressedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED)
        + "; default.pressedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY));
    surface.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke("ESCAPE"), "staffCancel");
    surface.getRootPane().getActionMap().put("staffCancel", new AbstractAction() {
      public void actionPerformed(ActionEvent e) { surface.close(); }
    });
  }

  /**
   * Combines two messages without repeats. A blank side yields the other, a side whose rendered
   * text contains the other's wins, and only two distinct texts are joined.
   */
  private static UiText join(UiText left, UiText right) {
    String first = left.render();
    String second = right.render();
    return first.isBlank()
        ? right
        : second.isBlank()
            ? left
            : second.contains(first)
                ? right
                : first.contains(second)
                    ? left
                    : ui(
                        "joinedMessages",
                        java.util.Map.of("value1", left, "value2", right));
  }

  /**
   * Uses a generic translated text when the exception has no message.
   */
  private static UiText message(Exception error) {
    return error.getMessage() == null
        ? ui("theRequestCouldNotBeConfirmed")
        : modelMessage(error.getMessage());
  }

  /**
   * One translation key per access status; the switch covers all six values.
   */
  private static UiText accessLabel(DiningStaffAccess.Status status) {
    return UiText.key(
        "dining.diningStaffAccess."
            + switch (status) {
              case READY -> "readyToInvite";
              case PENDING -> "invitePending";
              case ACTIVE -> "accessActive";
              case DISABLED -> "selfServiceOff";
              case CONFLICT -> "emailConflict";
              case UNAVAILABLE -> "accessUnavailable";
            });
  }

  /**
   * Maps the two known validation messages to translation keys; any other text is shown as is.
   */
  private static UiText profileValidation(String text) {
    return switch (text) {
      case "Enter a first name." ->
          UiText.key("dining.diningStaffProfile.enterAFirstName");
      case "Enter a valid login email." ->
          UiText.key("dining.diningStaffProfile.enterAValidLoginEmail");
      default -> UiText.literal(text);
    };
  }

  /**
   * Maps known model errors to keys and passes anything else to cloudMessage.
   */
  private static UiText modelMessage(String text) {
    return switch (text) {
      case "The Service Staff identity could not be verified." ->
          UiText.key(
              "dining.diningStaffProfile.theServiceStaffIdentityCouldNotBeVerified");
      case "The profile attributes could not be read safely." ->
          UiText.key(
              "dining.diningStaffProfile.theProfileAttributesCouldNotBeReadSafely");
      case "The profile has conflicting attributes. Refresh or ask an admin to review it." ->
          UiText.key(
              "dining.diningStaffProfile.theProfileHasConflictingAttributesRefreshOrAskAnAdmin");
      case "The Service Staff profile could not be read." ->
          UiText.key(
              "dining.diningStaffProfile.theServiceStaffProfileCouldNotBeRead");
      case "The staff access directory is incomplete. Retry." ->
          UiText.key(
              "dining.diningStaffAccess.theStaffAccessDirectoryIsIncompleteRetry");
      case "Account access could not be read. Retry before making changes." ->
          UiText.key(
              "dining.diningStaffAccess.accountAccessCouldNotBeReadRetryBeforeMakingChanges");
      default -> cloudMessage(text);
    };
  }

  /**
   * Matches the exact English message, including the trailing spaces some cases carry; text with
   * no case is shown as is.
   */
  private static UiText cloudMessage(String text) {
    return switch (text) {
      case "A sent request cannot be cancelled while its result is unknown. Check the result first." ->
          UiText.key(
              "desktop.cloudDiningStaff.aSentRequestCannotBeCancelledWhileItsResultIs");
      case "Access changed before removal. The saved request is retained for review." ->
          UiText.key(
              "desktop.cloudDiningStaff.accessChangedBeforeRemovalTheSavedRequestIsRetainedFor");
      case "Access removal was confirmed. " ->
          UiText.key(
              "desktop.cloudDiningStaff.accessRemovalWasConfirmed");
      case "Access removed; profile change still needs attention. " ->
          UiText.key(
              "desktop.cloudDiningStaff.accessRemovedProfileChangeStillNeedsAttention");
      case "Access status unavailable. Retry before editing or inviting." ->
          UiText.key(
              "desktop.cloudDiningStaff.accessStatusUnavailableRetryBeforeEditingOrInviting");
      case "Access was enabled again after removal. Review this profile before clearing its login link." ->
          UiText.key(
              "desktop.cloudDiningStaff.accessWasEnabledAgainAfterRemovalReviewThisProfileBefore");
      case "Check the saved request and choose a current matching profile." ->
          UiText.key(
              "desktop.cloudDiningStaff.checkTheSavedRequestAndChooseACurrentMatchingProfile");
      case "Creation result is unknown. No matching new profile is visible yet; the request will not be repeated." ->
          UiText.key(
              "desktop.cloudDiningStaff.creationResultIsUnknownNoMatchingNewProfileIsVisible");
      case "Creation result is unknown. Review the matching profile before linking it to this request." ->
          UiText.key(
              "desktop.cloudDiningStaff.creationResultIsUnknownReviewTheMatchingProfileBeforeLinking");
      case "Dining POS availability could not be checked. Retry." ->
          UiText.key(
              "desktop.cloudDiningStaff.diningPosAvailabilityCouldNotBeCheckedRetry");
      case "Dining POS is not active. Ask a store admin to activate it, then retry." ->
          UiText.key(
              "desktop.cloudDiningStaff.diningPosIsNotActiveAskAStoreAdminTo");
      case "Invitation delivery is unconfirmed. Checking access cannot prove email delivery. Review this result before choosing whether to resend again." ->
          UiText.key(
              "desktop.cloudDiningStaff.invitationDeliveryIsUnconfirmedCheckingAccessCannotProveEmailDelivery");
      case "Invitation delivery is unconfirmed. Review this result before choosing whether to resend again." ->
          UiText.key(
              "desktop.cloudDiningStaff.invitationDeliveryIsUnconfirmedReviewThisResultBeforeChoosingWhether");
      case "Invitation resent. Your unsaved profile fields have been retained." ->
          UiText.key(
              "desktop.cloudDiningStaff.invitationResentYourUnsavedProfileFieldsHaveBeenRetained");
      case "Login-link restoration could not be confirmed. Check the saved request." ->
          UiText.key(
              "desktop.cloudDiningStaff.loginLinkRestorationCouldNotBeConfirmedCheckTheSaved");
      case "managing" -> UiText.key("desktop.cloudDiningStaff.managing");
      case "Order summary unavailable." ->
          UiText.key("desktop.cloudDiningStaff.orderSummaryUnavailable");
      case "Order summary unavailable. The profile is still available." ->
          UiText.key(
              "desktop.cloudDiningStaff.orderSummaryUnavailableTheProfileIsStillAvailable");
      case "Profile details saved; invitation failed. The previous login link is restored." ->
          UiText.key(
              "desktop.cloudDiningStaff.profileDetailsSavedInvitationFailedThePreviousLoginLinkIs");
      case "Profile details were saved. " ->
          UiText.key(
              "desktop.cloudDiningStaff.profileDetailsWereSaved");
      case "Profile saved; active server access confirmed." ->
          UiText.key(
              "desktop.cloudDiningStaff.profileSavedActiveServerAccessConfirmed");
      case "Profile saved. An invitation is already awaiting acceptance." ->
          UiText.key(
              "desktop.cloudDiningStaff.profileSavedAnInvitationIsAlreadyAwaitingAcceptance");
      case "Profile saved and linked to existing server access." ->
          UiText.key(
              "desktop.cloudDiningStaff.profileSavedAndLinkedToExistingServerAccess");
      case "Profile saved and self-service invitation sent." ->
          UiText.key(
              "desktop.cloudDiningStaff.profileSavedAndSelfServiceInvitationSent");
      case "Profile saved; invitation failed and login-link restoration still needs attention. " ->
          UiText.key(
              "desktop.cloudDiningStaff.profileSavedInvitationFailedAndLoginLinkRestorationStillNeeds");
      case "Profile saved; pending server invitation confirmed. Email delivery is not confirmed." ->
          UiText.key(
              "desktop.cloudDiningStaff.profileSavedPendingServerInvitationConfirmedEmailDeliveryIsNot");
      case "Remaining steps were not sent and have been stopped. Refresh and review the profile before making another change." ->
          UiText.key(
              "desktop.cloudDiningStaff.remainingStepsWereNotSentAndHaveBeenStoppedRefresh");
      case "Review the saved Service Staff request before continuing." ->
          UiText.key(
              "desktop.cloudDiningStaff.reviewTheSavedServiceStaffRequestBeforeContinuing");
      case "Review the saved Service Staff request before starting another change." ->
          UiText.key(
              "desktop.cloudDiningStaff.reviewTheSavedServiceStaffRequestBeforeStartingAnotherChange");
      case "Self-service access removed and profile saved." ->
          UiText.key(
              "desktop.cloudDiningStaff.selfServiceAccessRemovedAndProfileSaved");
      case "Service Staff profile deleted. Dining history is preserved." ->
          UiText.key(
              "desktop.cloudDiningStaff.serviceStaffProfileDeletedDiningHistoryIsPreserved");
      case "Service Staff profile deletion confirmed. Dining history is preserved." ->
          UiText.key(
              "desktop.cloudDiningStaff.serviceStaffProfileDeletionConfirmedDiningHistoryIsPreserved");
      case "Service Staff profile saved." ->
          UiText.key("desktop.cloudDiningStaff.serviceStaffProfileSaved");
      case "That login email is already linked to another Service Staff profile. Use another email." ->
          UiText.key(
              "desktop.cloudDiningStaff.thatLoginEmailIsAlreadyLinkedToAnotherServiceStaff");
      case "The complete Service Staff list could not be checked. Refresh before making changes." ->
          UiText.key(
              "desktop.cloudDiningStaff.theCompleteServiceStaffListCouldNotBeCheckedRefresh");
      case "The invitation changed. Refresh access before resending." ->
          UiText.key(
              "desktop.cloudDiningStaff.theInvitationChangedRefreshAccessBeforeResending");
      case "The original login now has active or pending access. Reopen this profile before changing its login email." ->
          UiText.key(
              "desktop.cloudDiningStaff.theOriginalLoginNowHasActiveOrPendingAccessReopen");
      case "The previous request may have completed. Its result is still unconfirmed; it will not be repeated automatically." ->
          UiText.key(
              "desktop.cloudDiningStaff.thePreviousRequestMayHaveCompletedItsResultIsStill");
      case "The request could not be confirmed." ->
          UiText.key("desktop.cloudDiningStaff.theRequestCouldNotBeConfirmed");
      case "The request is still unresolved. Check its result before clearing it." ->
          UiText.key(
              "desktop.cloudDiningStaff.theRequestIsStillUnresolvedCheckItsResultBeforeClearing");
      case "The saved profile values could not be confirmed. Check the saved request." ->
          UiText.key(
              "desktop.cloudDiningStaff.theSavedProfileValuesCouldNotBeConfirmedCheckThe");
      case "The saved Service Staff stage is unreadable. Its file has been kept." ->
          UiText.key(
              "desktop.cloudDiningStaff.theSavedServiceStaffStageIsUnreadableItsFileHas");
      case "The saved stage could not be reconciled. Its file has been kept." ->
          UiText.key(
              "desktop.cloudDiningStaff.theSavedStageCouldNotBeReconciledItsFileHas");
      case "The selected profile changed. Check the saved request again." ->
          UiText.key(
              "desktop.cloudDiningStaff.theSelectedProfileChangedCheckTheSavedRequestAgain");
      case "The Service Staff profile could not be verified. Its request has been kept if already sent." ->
          UiText.key(
              "desktop.cloudDiningStaff.theServiceStaffProfileCouldNotBeVerifiedItsRequest");
      case "There is no pending server invitation to resend. Refresh access status." ->
          UiText.key(
              "desktop.cloudDiningStaff.thereIsNoPendingServerInvitationToResendRefreshAccess");
      case "There is no saved Service Staff request." ->
          UiText.key(
              "desktop.cloudDiningStaff.thereIsNoSavedServiceStaffRequest");
      case "There is no uncertain new profile to review." ->
          UiText.key(
              "desktop.cloudDiningStaff.thereIsNoUncertainNewProfileToReview");
      case "This profile has active or pending access again. Review its saved request before deleting." ->
          UiText.key(
              "desktop.cloudDiningStaff.thisProfileHasActiveOrPendingAccessAgainReviewIts");
      case "This profile is no longer in Service Staff. Refresh the directory." ->
          UiText.key(
              "desktop.cloudDiningStaff.thisProfileIsNoLongerInServiceStaffRefreshThe");
      case "This Service Staff profile changed elsewhere. Refresh and reopen it before making changes." ->
          UiText.key(
              "desktop.cloudDiningStaff.thisServiceStaffProfileChangedElsewhereRefreshAndReopenIt");
      case "Turn off the existing access before changing its login email." ->
          UiText.key(
              "desktop.cloudDiningStaff.turnOffTheExistingAccessBeforeChangingItsLoginEmail");
      case "viewing" -> UiText.key("desktop.cloudDiningStaff.viewing");
      default -> UiText.literal(text);
    };
  }

  /**
   * Uses the unnamed text when first plus last name trims to blank, otherwise the profile's own
   * name().
   */
  private static UiText profileName(DiningStaffProfile profile) {
    return (profile.firstName() + " " + profile.lastName()).trim().isBlank()
        ? UiText.key("dining.diningStaffProfile.unnamedServiceStaff")
        : UiText.literal(profile.name());
  }

  /**
   * Keeps the UiText so a language change re-renders the same notice.
   */
  private void notice(UiText text) {
    noticeText = text;
    notice.setText(text.render());
  }

  private void count(UiText text) {
    countText = text;
    count.setText(text.render());
  }

  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, java.util.Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }

  /**
   * Leaving is refused while anything runs or a dialog is showing; otherwise unsaved page changes
   * may trigger a discard confirmation.
   */
  public boolean canLeave() {
    return !busy && !loading && (dialog == null || !dialog.isShowing()) && discardAllowed();
  }

  public void close() {
    closed = true;
    // Bumping generation makes every in-flight callback's ticket stale, so none can update this
    // panel after it is closed.
    generation++;
    if (page != null) {
      page.close();
    }
    if (retainedEditor != null) {
      retainedEditor.close();
    }
    if (dialog != null) {
      dialog.dispose();
    }
    LoadingIndicator.setBusy(notice, false);
  }
}
