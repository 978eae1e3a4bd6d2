/*
 * Shows the dining service staff list, loaded in the background and filtered by the search box,
 * with dialogs to view, add, edit and delete profiles and to review an unfinished saved request.
 * Every server call goes through `operations` on a background task, and its callback acts only if
 * the `generation` ticket it captured is still current. The flags `busy`, `loading` and
 * `verified`, the last `snapshot` and the `pending` recovery record together decide what can be
 * read or written. A successful change usually runs `result`, which acknowledges it and reloads
 * through `load`. A failed change reads the recovery record, and that record then blocks edits
 * until it is reviewed. Dialogs are sized by `show` and `fit` and are refitted as the window or
 * their content changes.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.application.DiningStaffOperations;
import com.alnomex.desktop.features.dining.model.DiningStaffAccess;
import com.alnomex.desktop.features.dining.model.DiningStaffProfile;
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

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

/** Focused workflow for dining-layer service staff and their optional sign-in access. */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.CouplingBetweenObjects"})
public final class DiningStaffWorkspace extends JPanel implements AutoCloseable {
  // Every background call uses this: load, detail, save, resend, delete, acknowledge, pending,
  // checkRequest, useCreatedProfile and stopRemaining.
  private final DiningStaffOperations operations;
  // Receives each background error. Its Boolean result is only read in `run`'s failure path, where
  // it decides whether the recovery dialog reopens; the other calls ignore it.
  private final Function<Exception, Boolean> expired;
  // Rebuilt from scratch by `render` and `empty` each time; rows are never patched in place.
  private final JPanel rows = Theme.column();
  // Banner for the `pending` recovery record. It is filled by `renderRecovery` and hidden while no
  // record exists.
  private final JPanel recovery = Theme.panel(new BorderLayout(8, 0));
  private final JTextField search = new JTextField();
  private final JLabel count = Theme.label("Loading…", 12, Theme.MUTED, false);
  private final JTextArea notice = RecordUi.copy("", 12, Theme.MUTED);
  private final JButton add;
  private final JButton refresh;
  // Last successful load. It is null until the first load succeeds, and it is kept after a failed
  // refresh so the old rows stay visible.
  private DiningStaffOperations.Snapshot snapshot;
  // Recovery record of an unfinished saved request. While it is non-null `writable()` is false, so
  // no new change can start. It is replaced on each successful load, set from `operations.pending`
  // after a failed change, and cleared once a result is acknowledged or an invite is resent.
  private DiningStaffOperations.Recovery pending;
  // The most recently opened detail, form or recovery dialog. Confirmation dialogs are not stored
  // here; `canLeave` and `close` consult only this field.
  private RecordUi.Dialog dialog;
  private boolean closed;
  private boolean busy;
  private boolean loading;
  // True only after a load has succeeded. It is cleared when a load starts and when a failed
  // change's recovery record could not be read, so editing stays paused until the next successful
  // refresh.
  private boolean verified;
  // Incremented before each background call and on close. Each callback compares the ticket it
  // captured with this value, so results from an older call, or any call after close, are dropped
  // silently.
  private int generation;

  /** Creates the workspace and immediately requests the latest profile/access snapshot. */
  public DiningStaffWorkspace(
      final DiningStaffOperations operations, final Function<Exception, Boolean> expired) {
    super(new BorderLayout(0, 10));
    this.operations = operations;
    this.expired = expired;
    setName("diningStaffWorkspace");
    setBackground(RecordUi.CANVAS);
    setBorder(Theme.pad(12, 18));
    PosIdentity.context(this, true);

    final JPanel top = Theme.column();
    final JPanel heading = Theme.panel(new BorderLayout(10, 0));
    final JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    heading.add(
        PosIdentity.heading(Theme.label("Service staff", 22, Theme.INK, true), true));
    // Passing an empty confirmation makes the notice show only the plain refreshing text.
    refresh =
        WorkspaceUi.action("Refresh", "refreshDiningStaff", false, () -> load("")); // NOPMD
    // Opens the form with a blank profile and a disabled access link. The button stays hidden
    // until `controls` sees a writable snapshot.
    add =
        WorkspaceUi.action(
            "Add staff",
            "addDiningStaff",
            true,
            () -> form(DiningStaffProfile.empty(), DiningStaffAccess.unavailableOrDisabled(""))); // NOPMD
    add.setVisible(false);
    actions.add(refresh);
    actions.add(add);
    heading.add(actions, BorderLayout.EAST);
    Theme.add(top, heading);
    Theme.gap(top, 8);

    final JPanel tools = Theme.panel(new BorderLayout(10, 0));
    search.setName("searchDiningStaff");
    search.putClientProperty("JTextField.placeholderText", "Search name, phone or login email");
    search.setPreferredSize(new Dimension(260, 44));
    tools.add(search);
    tools.add(count, BorderLayout.EAST);
    Theme.add(top, tools);
    Theme.gap(top, 6);
    // The feedback row hides itself whenever the notice text is blank, so clearing the notice also
    // hides its loading indicator.
    final JPanel feedback = LoadingIndicator.beside(notice);
    feedback.setVisible(false);
    notice.setName("diningStaffNotice");
    notice
        .getDocument()
        .addDocumentListener(
            WorkspaceUi.listener(() -> feedback.setVisible(!notice.getText().isBlank())));
    Theme.add(top, feedback);
    Theme.add(top, recovery);
    add(top, BorderLayout.NORTH);
    final JPanel width = new WorkspaceUi.WidthPanel();
    width.add(rows, BorderLayout.NORTH);
    add(Theme.scroll(width));
    // Each keystroke re-renders from the snapshot already in memory; searching makes no server
    // call.
    search.getDocument().addDocumentListener(WorkspaceUi.listener(this::render));

    load("");
  }

  // Reading needs a verified load, no running call or load, and a snapshot without a module issue.
  // It gates the Details buttons and `open`.
  private boolean readable() {
    return verified
        && !busy
        && !loading
        && snapshot != null
        && snapshot.moduleIssue().isBlank();
  }

  // Adds the write conditions on top of `readable()`: the snapshot allows writes, there is no
  // access issue, and no recovery record is pending.
  private boolean writable() {
    return readable()
        && snapshot.writable()
        && snapshot.accessIssue().isBlank()
        && pending == null;
  }

  // Re-syncs the workspace after each state change and rebuilds both the list and the recovery
  // banner. Add's visibility depends only on `snapshot.writable()`, but its enabled state needs
  // full `writable()`, so a pending record leaves Add visible but disabled.
  private void controls() {
    refresh.setEnabled(!busy && !loading);
    add.setVisible(snapshot != null && snapshot.writable());
    add.setEnabled(writable());
    render();
    renderRecovery();
  }

  // Any load requested while another call or load is running is dropped, not queued. Callers such
  // as `result` clear `busy` before calling this method.
  private void load(final String confirmed) {
    // `confirmed` is a message from a finished action, carried into the notice so it survives the
    // refresh.
    if (closed || busy || loading) {
      return;
    }
    loading = true;
    verified = false;
    // Clearing `verified` before `controls()` disables Details and Edit for as long as the load
    // runs.
    final int ticket = ++generation;
    controls();
    notice.setForeground(Theme.MUTED);
    // For example, a confirmed "Saved." becomes "Saved. Refreshing…".
    notice.setText(confirmed.isBlank() ? "Refreshing Service Staff…" : confirmed + " Refreshing…");
    LoadingIndicator.setBusy(notice, true);
    WorkspaceUi.<DiningStaffOperations.Snapshot>background(
        operations::load,
        value -> {
          if (!closed && ticket == generation) {
            snapshot = value;
            // The snapshot's own record replaces any earlier one, and a null here clears a stale
            // banner.
            pending = value.recovery();
            loading = false;
            verified = true;
            LoadingIndicator.setBusy(notice, false);
            // Keeps the confirmation message and adds any access issue. `join` avoids repeating
            // text when one message already contains the other.
            notice.setText(join(confirmed, value.accessIssue()));
            controls();
          }
        },
        error -> {
          if (!closed && ticket == generation) {
            loading = false;
            LoadingIndicator.setBusy(notice, false);
            notice.setForeground(Theme.color(ColorToken.WARNING));
            notice.setText(
                join(confirmed, message(error))
                    + (snapshot == null
                        ? " Use Refresh to retry."
                        : " Showing the last loaded records; editing is paused."));
            controls();
            // `controls()` cannot render without a snapshot, so the empty state is drawn directly
            // here instead.
            if (snapshot == null) {
              empty("Service Staff could not be loaded.");
            }
            expired.apply(error);
          }
        });
  }

  // Does nothing before the first successful load. After that it rebuilds every row from the
  // snapshot, keeping only profiles that match the search text.
  private void render() {
    if (snapshot == null) {
      return;
    }
    rows.removeAll();
    final int total = snapshot.profiles().size();
    var shown = 0;
    for (final DiningStaffProfile profile : snapshot.profiles()) {
      if (profile.matches(search.getText())) {
        Theme.add(rows, row(profile));
        shown++;
      }
    }
    // With 12 profiles, a blank search shows "12 staff" and a search matching 3 shows "3 of 12". A
    // module issue overrides both with "Unavailable".
    count.setText(
        !snapshot.moduleIssue().isBlank()
            ? "Unavailable"
            : search.getText().isBlank() ? total + " staff" : shown + " of " + total);
    // The message shown for an empty list is chosen in order: a module issue first, then the
    // first-use hint when there is no search, then "no match".
    if (rows.getComponentCount() == 0) {
      empty(
          !snapshot.moduleIssue().isBlank()
              ? snapshot.moduleIssue()
              : search.getText().isBlank()
                  ? "No Service Staff yet. Add the people who take dining orders."
                  : "No staff match your search.");
    }
    rows.revalidate();
    rows.repaint();
  }

  // When the snapshot carries no access data, each profile is shown as unavailable or disabled for
  // its login email rather than being resolved.
  private DiningStaffAccess.Link link(final DiningStaffProfile value) {
    return snapshot.access() == null
        ? DiningStaffAccess.unavailableOrDisabled(value.loginEmail())
        : snapshot.access().resolve(value.loginEmail());
  }

  // The contact line shows "email · phone" when both exist, the email alone, the phone alone, or
  // "Profile #id" when both are blank.
  private JPanel row(final DiningStaffProfile value) { // NOPMD
    final JPanel card = RecordUi.card(12);
    final JPanel words = Theme.column();
    final JPanel heading = Theme.panel(new BorderLayout(8, 0));
    final DiningStaffAccess.Link link = link(value);
    heading.add(RecordUi.copy(value.name(), 15, Theme.INK));
    heading.add(RecordUi.badge(link.label(), tone(link.status())), BorderLayout.EAST);
    Theme.add(words, heading);
    Theme.gap(words, 4);
    Theme.add(
        words,
        RecordUi.copy(
            value.loginEmail().isBlank()
                ? value.phone().isBlank() ? "Profile #" + value.id() : value.phone()
                : value.loginEmail()
                    + (value.phone().isBlank() ? "" : " · " + value.phone()),
            12,
            Theme.MUTED));
    card.add(words);
    final JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    final JButton details =
        WorkspaceUi.action(
            "Details", "detailDiningStaff-" + value.id(), false, () -> open(value, false));
    // The button state is fixed when the row is built. It stays current only because `controls()`
    // re-renders the list after each state change.
    details.setEnabled(readable());
    actions.add(details);
    // Edit exists only for a writable snapshot and is enabled only when `writable()` fully holds.
    if (snapshot.writable()) {
      final JButton edit =
          WorkspaceUi.action(
              "Edit", "editDiningStaff-" + value.id(), false, () -> open(value, true));
      edit.setEnabled(writable());
      actions.add(edit);
    }
    card.add(actions, BorderLayout.EAST);
    // Moves the actions below the text when the card is narrower than the actions plus the badge
    // (component 1 of `heading`) plus 268 reserved pixels. For example, 180 + 90 + 268 = 538, so a
    // 500-pixel card stacks its actions. `stacked` starts false to match the EAST placement, so
    // the panel is only re-laid out when the state actually changes.
    card.addComponentListener(
        new ComponentAdapter() {
          private boolean stacked;

          @Override
          public void componentResized(final ComponentEvent event) {
            final boolean next =
                card.getWidth()
                    < actions.getPreferredSize().width
                        + heading.getComponent(1).getPreferredSize().width
                        + 220
                        + 48;
            if (next == stacked) {
              return;
            }
            stacked = next;
            card.remove(actions);
            card.add(actions, next ? BorderLayout.SOUTH : BorderLayout.EAST);
            card.revalidate();
          }
        });
    final JPanel wrap = Theme.panel(new BorderLayout());
    wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
    wrap.add(card);
    return wrap;
  }

  // A switch expression over the enum must cover every constant, so adding a new status will not
  // compile until it gets a colour here.
  private static Color tone(final DiningStaffAccess.Status status) {
    return switch (status) {
      case ACTIVE -> Theme.GREEN;
      case CONFLICT, UNAVAILABLE -> Theme.color(ColorToken.WARNING);
      case PENDING, READY -> Theme.BLUE;
      case DISABLED -> Theme.MUTED;
    };
  }

  // Replaces all rows with a single padded message.
  private void empty(final String text) {
    rows.removeAll();
    final JPanel state = Theme.panel(new BorderLayout());
    state.setBorder(Theme.pad(18, 12));
    state.add(RecordUi.copy(text, 14, Theme.MUTED));
    Theme.add(rows, state);
    rows.revalidate();
    rows.repaint();
  }

  // Reads as `!readable() || (editing && !writable())`. A fresh detail is always fetched, so the
  // dialog reflects the server's data and not the list row.
  private void open(final DiningStaffProfile profile, final boolean editing) { // NOPMD
    if (!readable() || editing && !writable()) {
      return;
    }
    busy = true;
    controls();
    notice.setText(editing ? "Checking current profile and access…" : "Loading profile…");
    // Taken after `busy` is set, so a load callback still in flight cannot overwrite the detail
    // result.
    final int ticket = ++generation;
    WorkspaceUi.<DiningStaffOperations.Detail>background(
        () -> operations.detail(profile.id(), editing),
        value -> {
          if (!closed && ticket == generation) {
            busy = false;
            // Clearing the notice also hides the feedback row.
            notice.setText("");
            controls();
            if (editing) {
              form(value.profile(), value.access());
            } else {
              details(value);
            }
          }
        },
        error -> {
          // The error only resets `busy`; `verified` stays true, so the user can retry straight
          // away.
          if (!closed && ticket == generation) {
            busy = false;
            controls();
            notice.setText(message(error));
            expired.apply(error);
          }
        });
  }

  // Fills a read-only dialog from the fetched detail. Stats are shown when present, otherwise the
  // detail's stats issue is shown.
  private void details(final DiningStaffOperations.Detail detail) { // NOPMD
    final DiningStaffProfile value = detail.profile();
    final RecordUi.Dialog view =
        new RecordUi.Dialog(this, "Service Staff details", value.name(), "diningStaffDetails");
    // Tracked so that `canLeave` blocks navigation and `close` disposes this dialog.
    dialog = view;
    paired(
        view.body,
        "Profile",
        value.position().isBlank()
            ? "Service staff · #" + value.id()
            : value.position() + " · #" + value.id(),
        "Phone",
        value.phone().isBlank() ? "Not provided" : value.phone());
    pair(view.body, "Self-service", detail.access().label());
    pair(
        view.body,
        "Login email",
        value.loginEmail().isBlank() ? "Not linked" : value.loginEmail());
    if (detail.stats() != null) {
      final JsonNode stats = detail.stats();
      final BigDecimal local = number(stats.path("order_count"));
      final BigDecimal usd = number(stats.path("order_count_usd"));
      // "Unavailable" when `order_count` is missing or invalid, or when `order_count_usd` is
      // present but unparseable. A missing USD count counts as zero. For example, "12" and "3.4"
      // give 15.4, which rounds to "15".
      final String orders =
          local == null || stats.hasNonNull("order_count_usd") && usd == null
              ? "Unavailable"
              : local.add(usd == null ? BigDecimal.ZERO : usd)
                  .setScale(0, RoundingMode.HALF_UP)
                  .toPlainString();
      // Rounded half-up to two places after the store currency, so 12.345 shows as "12.35".
      final BigDecimal outstanding = number(stats.path("outstanding"));
      paired(
          view.body,
          "Orders",
          orders,
          "Outstanding",
          outstanding == null
              ? "Unavailable"
              : snapshot.store().currency()
                  + ' '
                  + outstanding.setScale(2, RoundingMode.HALF_UP).toPlainString());
    } else {
      Theme.add(view.body, RecordUi.copy(detail.statsIssue(), 12, Theme.MUTED));
    }
    RecordUi.buttonText(view.cancel, "Back");
    // Editing from details closes this dialog and goes through `open` again with editing on, so
    // the form is built from a fresh detail fetched for editing.
    if (writable()) {
      view.footer.add(
          WorkspaceUi.action(
              "Edit",
              "editDiningStaffDetail",
              true,
              () -> {
                view.dispose();
                open(value, true);
              }));
    }
    show(view);
  }

  // Adds one label/value pair and a 12-pixel gap below it.
  private static void pair(final JPanel body, final String label, final String value) {
    Theme.add(body, RecordUi.pair(label, value));
    Theme.gap(body, 12);
  }

  // Puts two label/value pairs side by side in equal columns, followed by the same 12-pixel gap.
  private static void paired(
      final JPanel body,
      final String firstLabel,
      final String firstValue,
      final String secondLabel,
      final String secondValue) {
    final JPanel row = Theme.panel(new GridLayout(1, 2, 16, 0));
    row.add(RecordUi.pair(firstLabel, firstValue));
    row.add(RecordUi.pair(secondLabel, secondValue));
    Theme.add(body, row);
    Theme.gap(body, 12);
  }

  // Accepts numeric or text nodes, drops commas and outer spaces, and returns null for negatives
  // and for anything unparseable. For example, "1,234.5" gives 1234.5 and "-3" gives null. A
  // missing path node is neither numeric nor text, so it also gives null.
  private static BigDecimal number(final JsonNode value) {
    try {
      if (!value.isNumber() && !value.isTextual()) {
        return null;
      }
      final BigDecimal parsed = new BigDecimal(value.asText().replace(",", "").trim());
      return parsed.signum() < 0 ? null : parsed;
    } catch (final NumberFormatException error) {
      return null;
    }
  }

  // Re-checks `writable()` because this method can be reached from Add or after a detail fetch,
  // and the state may have changed in between.
  private void form(final DiningStaffProfile original, final DiningStaffAccess.Link initial) {
    if (!writable()) {
      return;
    }
    final RecordUi.Dialog form =
        new RecordUi.Dialog(
            this,
            original.creating() ? "Add Service Staff" : "Edit Service Staff",
            original.creating()
                ? "Create an ordering profile and optionally invite them to sign in."
                : original.name(),
            "diningStaffForm");
    dialog = form;
    final JTextField first = new JTextField(original.firstName());
    final JTextField last = new JTextField(original.lastName());
    final JTextField phone = new JTextField(original.phone());
    final JTextField email = new JTextField(original.loginEmail());
    first.setName("diningStaffFirst");
    last.setName("diningStaffLast");
    phone.setName("diningStaffPhone");
    email.setName("diningStaffEmail");
    final JPanel names = Theme.panel(new GridLayout(1, 2, 12, 0));
    names.add(field("First name", first));
    names.add(field("Last name (optional)", last));
    Theme.add(form.body, names);
    Theme.add(form.body, field("Phone (optional)", phone));
    final JCheckBox enabled =
        new JCheckBox("Allow self-service sign-in", !original.loginEmail().isBlank());
    enabled.setName("diningStaffEnabled");
    enabled.setOpaque(false);
    enabled.setPreferredSize(new Dimension(360, 44));
    Theme.add(form.body, enabled);
    final JPanel access = Theme.column();
    Theme.add(access, field("Login email", email));
    final JPanel accessStatus = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
    accessStatus.setName("diningStaffAccessStatus");
    accessStatus.setLayout(new BoxLayout(accessStatus, BoxLayout.Y_AXIS));
    accessStatus.setBorder(Theme.pad(8, 12));
    final JLabel accessHeading = Theme.label("", 12, Theme.INK, true);
    Theme.add(accessStatus, accessHeading);
    Theme.gap(accessStatus, 4);
    final JTextArea accessNote = RecordUi.copy("", 12, Theme.MUTED);
    accessNote.setName("diningStaffAccessNote");
    Theme.add(accessStatus, accessNote);
    Theme.add(access, accessStatus);
    Theme.add(form.body, access);
    // A one-element array lets the listeners below record a successful resend. Once set, Resend
    // stays disabled and the heading reads "Invite sent again" for the life of this dialog.
    final boolean[] resent = {false};
    // Created with an empty action; the real resend handler is attached further down.
    final JButton resend = WorkspaceUi.action("Resend invite", "resendDiningStaffInvite", false, () -> {});
    resend.setVisible(initial.status() == DiningStaffAccess.Status.PENDING);
    final JPanel inviteActions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 4));
    inviteActions.add(resend);
    Theme.add(accessStatus, inviteActions);
    // Also created with an empty action; its validation and submit handler are attached further
    // down.
    final JButton save =
        WorkspaceUi.action(
            original.creating() ? "Add staff" : "Save changes", "saveDiningStaff", true, () -> {});
    form.footer.add(save);
    final JButton check = WorkspaceUi.action("Check request", "checkDiningStaffForm", false, () -> check(form));
    check.setVisible(false);
    form.footer.add(check);
    // When the record lists candidate profiles, this dialog closes and the recovery dialog picks a
    // match. Otherwise `reviewRetained` handles the result while keeping the typed fields.
    final JButton review = WorkspaceUi.action("Review result", "reviewDiningStaffForm", false, () -> {
      if (pending != null && !pending.candidates().isEmpty()) {
        form.dispose();
        review();
      } else {
        reviewRetained(form);
      }
    });
    review.setVisible(false);
    form.footer.add(review);
    final JButton delete =
        WorkspaceUi.action("Delete profile", "deleteDiningStaff", false, () -> confirmDelete(form, original));
    delete.setVisible(!original.creating());
    final JPanel bodyActions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    bodyActions.add(delete);
    bodyActions.setVisible(!original.creating());
    Theme.add(form.body, bodyActions);

    // Recomputes every control in the form from the workspace state. Fields are editable only when
    // verified, not busy and with no pending record. Save shows only with no record; Check shows
    // for a record that is neither reviewable nor has candidates; Review shows for the rest. The
    // heading and note follow `initial.status()`, which is fixed when the form opens.
    final Runnable fields =
        () -> {
          final boolean editable = verified && !busy && pending == null;
          first.setEnabled(editable);
          last.setEnabled(editable);
          phone.setEnabled(editable);
          enabled.setEnabled(editable);
          // The login email stays read-only when self-service is off or the initial link is
          // locked.
          email.setEnabled(editable && enabled.isSelected() && !initial.locked());
          final boolean candidates = pending != null && !pending.candidates().isEmpty();
          access.setVisible(enabled.isSelected());
          save.setVisible(pending == null);
          save.setEnabled(editable);
          resend.setVisible(enabled.isSelected() && initial.status() == DiningStaffAccess.Status.PENDING);
          // The workspace's `reviewRetained` sets the root-pane flag when a reviewed result was a
          // resend, so the dialog treats that the same as a resend made here.
          resend.setEnabled(
              editable && !resent[0] && !Boolean.TRUE.equals(form.getRootPane().getClientProperty("staffInviteSent")));
          delete.setEnabled(editable);
          check.setVisible(pending != null && !pending.reviewable() && !candidates);
          check.setEnabled(!busy);
          review.setVisible(pending != null && (pending.reviewable() || candidates));
          review.setEnabled(!busy);
          RecordUi.buttonText(review, candidates ? "Review matches" : "Review result");
          inviteActions.setVisible(resend.isVisible());
          accessHeading.setText(
              switch (initial.status()) {
                case ACTIVE -> "Server access is active";
                case CONFLICT -> "Email already has staff access";
                case PENDING -> !resent[0]
                        && !Boolean.TRUE.equals(form.getRootPane().getClientProperty("staffInviteSent"))
                    ? "Invite awaiting acceptance"
                    : "Invite sent again";
                default -> "Access is set up after saving";
              });
          accessNote.setText(
              switch (initial.status()) {
                case ACTIVE -> "Turn off self-service and save before changing the login email.";
                case CONFLICT ->
                    "This email has "
                        + initial.role()
                        + " access. Choose a different email; that role will be kept.";
                case PENDING ->
                    "They need to accept the email invite before signing in. Resending does not save your profile edits.";
                default ->
                    (original.creating() ? "Add staff" : "Save changes")
                        + " saves the profile first, then links existing server access or sends an invitation.";
              });
          // Refits after the current layout pass, since visibility changes alter the dialog's
          // size. This is skipped before the dialog is shown.
          SwingUtilities.invokeLater(
              () -> {
                if (form.isShowing()) {
                  fit(form);
                }
              });
        };
    // Stored on the root pane so that `formControls`, called from `run` and `result`, can refresh
    // this form's controls.
    form.getRootPane().putClientProperty("staffControls", fields);
    enabled.addActionListener(event -> fields.run());
    // Editing any field clears an old validation message. A message about a pending record or a
    // running call is left in place.
    for (final JTextField input : new JTextField[] {first, last, phone, email}) {
      input
          .getDocument()
          .addDocumentListener(
              WorkspaceUi.listener(
                  () -> {
                    if (pending == null && !busy) {
                      form.message.setText("");
                    }
                  }));
    }
    save.addActionListener(
        event -> {
          try {
            // Used only to validate; an IllegalArgumentException carries the user-facing message,
            // and the returned value is ignored.
            original.request(
                first.getText(), last.getText(), phone.getText(), enabled.isSelected(), email.getText());
          } catch (final IllegalArgumentException error) {
            form.message.setText(error.getMessage());
            (first.getText().isBlank() ? first : email).requestFocusInWindow();
            return;
          }
          // Captured after validation so the later submit sends exactly the values that passed the
          // check.
          final String firstValue = first.getText();
          final String lastValue = last.getText();
          final String phoneValue = phone.getText();
          final String emailValue = email.getText();
          final boolean enableValue = enabled.isSelected();
          final Runnable submit =
              () ->
                  run(
                      form,
                      () ->
                          operations.save(
                              original, firstValue, lastValue, phoneValue, enableValue, emailValue),
                      saved -> result(form, saved));
          // Removing self-service from a profile that has a login email asks for confirmation
          // first; every other save is submitted immediately.
          if (!enabled.isSelected() && !original.loginEmail().isBlank()) {
            confirm(
                form,
                "Turn off self-service?",
                "Remove "
                    + original.name()
                    + "'s active access or pending invitation, then save these profile details.",
                "Turn off",
                submit);
          } else {
            submit.run();
          }
        });
    resend.addActionListener(
        event ->
            run(
                form,
                () -> {
                  // Acknowledged in the same background call, so a successful resend leaves no
                  // saved result to review, and the form stays open with the user's edits.
                  final DiningStaffOperations.Saved saved = operations.resend(original);
                  operations.acknowledge();
                  return saved;
                },
                saved -> {
                  pending = null;
                  resent[0] = true;
                  form.message.setText(saved.message());
                  fields.run();
                  controls();
                }));
    // Applies the initial control state before the dialog is shown.
    fields.run();
    show(form);
  }

  // Wraps an input with its label at a fixed 44-pixel height that stretches to the available
  // width.
  private static JPanel field(final String label, final JComponent input) {
    final JPanel box = Theme.column();
    Theme.add(box, Theme.label(label, 12, Theme.INK, true));
    Theme.gap(box, 6);
    input.setPreferredSize(new Dimension(200, 44));
    input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    Theme.add(box, input);
    Theme.gap(box, 12);
    return box;
  }

  // After confirmation, the delete goes through `run`, and `result` acknowledges it and reloads.
  private void confirmDelete(final RecordUi.Dialog owner, final DiningStaffProfile profile) {
    confirm(
        owner,
        "Delete Service Staff?",
        "Delete "
            + profile.name()
            + " (#"
            + profile.id()
            + "). Active access or a pending invitation is removed first. Dining history is preserved.",
        "Delete",
        () -> run(owner, () -> operations.delete(profile), saved -> result(owner, saved)));
  }

  // Only reviewable records qualify, and only while no call is running. A COMPLETE stage counts as
  // confirmed, except when the action was RESEND. A confirmed result closes the form and reloads;
  // any other result clears `pending` and keeps the form open with its fields.
  private void reviewRetained(final RecordUi.Dialog owner) {
    if (pending == null || !pending.reviewable() || busy) {
      return;
    }
    var explanation =
        pending.message().isBlank()
            ? "The request was not confirmed. Review this result before continuing."
            : pending.message();
    final boolean resent = "COMPLETE".equals(pending.stage()) && "RESEND".equals(pending.action());
    final boolean confirmed = "COMPLETE".equals(pending.stage()) && !resent;
    // A resend whose delivery is uncertain gets an explanation that reviewing it will not send
    // another invitation.
    if ("RESEND".equals(pending.stage()) && pending.uncertain()) {
      explanation =
          "Invitation delivery is unconfirmed. "
              + "Reviewing this result will not send another invitation.";
    }
    confirm(
        owner,
        "Review saved result",
        explanation
            + (confirmed
                ? " The confirmed profile will be refreshed."
                : " Your unsaved profile fields will be retained."),
        confirmed ? "Done" : "Continue editing",
        () ->
            run(
                owner,
                () -> {
                  operations.acknowledge();
                  // Built locally after the acknowledge succeeds; the success handler below reads
                  // only its message.
                  return new DiningStaffOperations.Saved(
                      DiningStaffProfile.empty(),
                      confirmed
                          ? "Confirmed result reviewed."
                          : "Result reviewed. Your unsaved fields are retained.",
                      false);
                },
                saved -> {
                  pending = null;
                  if (confirmed) {
                    owner.dispose();
                    load(saved.message());
                  } else {
                    // Marks the form so its Resend button stays disabled and the heading shows the
                    // invite as sent.
                    if (resent) {
                      owner.getRootPane().putClientProperty("staffInviteSent", true);
                    }
                    owner.message.setText(saved.message());
                    formControls(owner);
                    controls();
                  }
                }));
  }

  // Opens a child of `owner`. Accepting disposes the confirmation before running `approved`, so
  // actions that go through `run` report into `owner` rather than into the closed prompt.
  private void confirm(
      final RecordUi.Dialog owner,
      final String title,
      final String words,
      final String action,
      final Runnable approved) {
    final RecordUi.Dialog confirm =
        new RecordUi.Dialog(owner, title, words, "diningStaffConfirmation");
    final JButton accept =
        WorkspaceUi.action(
            action,
            "confirmDiningStaffAction",
            true,
            () -> {
              confirm.dispose();
              approved.run();
            });
    confirm.footer.add(accept);
    cancelShortcut(confirm);
    DiningSessionDialogs.confirmation(confirm, owner);
  }

  // Runs one write action in the background. It returns at once when closed or busy, so double
  // clicks are ignored.
  private void run(
      final RecordUi.Dialog owner,
      final Callable<DiningStaffOperations.Saved> operation,
      final Consumer<DiningStaffOperations.Saved> success) {
    if (closed || busy) {
      return;
    }
    busy = true;
    controls();
    owner.busy(true);
    owner.message.setText("Checking access and saving the request…");
    formControls(owner);
    final int ticket = ++generation;
    // On failure `busy` stays set while a second call reads the recovery record with the same
    // ticket, so nothing else can start in between.
    WorkspaceUi.<DiningStaffOperations.Saved>background(
        operation,
        value -> {
          if (!closed && ticket == generation) {
            busy = false;
            owner.busy(false);
            success.accept(value);
          }
        },
        error -> {
          if (closed || ticket != generation) {
            return;
          }
          WorkspaceUi.<DiningStaffOperations.Recovery>background(
              operations::pending,
              record -> {
                if (!closed && ticket == generation) {
                  pending = record;
                  busy = false;
                  owner.busy(false);
                  // Joins the error with the record's message. The record may be null, in which
                  // case only the error is shown.
                  owner.message.setText(join(message(error), record == null ? "" : record.message()));
                  formControls(owner);
                  controls();
                  var handled = expired.apply(error);
                  // Reopens the recovery dialog for the fresh record only when this call came from
                  // that dialog and the error was not handled by `expired`.
                  if (!handled && "diningStaffRecovery".equals(owner.getName()) && record != null) {
                    owner.dispose();
                    review();
                  }
                }
              },
              readError -> {
                if (!closed && ticket == generation) {
                  busy = false;
                  owner.busy(false);
                  owner.message.setText(
                      message(error)
                          + " The saved request could not be read; use Refresh before another change.");
                  // Without a readable record the saved state is unknown, so reads and writes stay
                  // paused until a refresh succeeds.
                  verified = false;
                  formControls(owner);
                  controls();
                  expired.apply(error);
                }
              });
        });
  }

  // If the outcome needs review, the dialog closes and the reload brings the record back through
  // the snapshot. Otherwise the result is acknowledged in the background before the dialog closes
  // and the list reloads.
  private void result(final RecordUi.Dialog owner, final DiningStaffOperations.Saved saved) {
    if (saved.reviewRequired()) {
      owner.dispose();
      load(saved.message());
      return;
    }
    owner.message.setText(saved.message());
    // Set again because `run` cleared it before calling this method; it keeps new actions out
    // while the acknowledge runs.
    busy = true;
    owner.busy(true);
    formControls(owner);
    controls();
    final int ticket = ++generation;
    WorkspaceUi.background(
        () -> {
          operations.acknowledge();
          return true;
        },
        ignored -> {
          if (!closed && ticket == generation) {
            busy = false;
            owner.busy(false);
            pending = null;
            owner.dispose();
            load(saved.message());
          }
        },
        error -> {
          if (closed || ticket != generation) {
            return;
          }
          // Keeps the saved message and appends the error, then reads the recovery record as `run`
          // does.
          owner.message.setText(saved.message() + " " + message(error));
          WorkspaceUi.<DiningStaffOperations.Recovery>background(
              operations::pending,
              record -> {
                if (!closed && ticket == generation) {
                  pending = record;
                  busy = false;
                  owner.busy(false);
                  formControls(owner);
                  controls();
                  expired.apply(error);
                }
              },
              failure -> {
                if (!closed && ticket == generation) {
                  busy = false;
                  owner.busy(false);
                  // The record could not be read, so the saved state is unknown and editing stays
                  // paused until a refresh.
                  verified = false;
                  formControls(owner);
                  controls();
                  expired.apply(error);
                }
              });
        });
  }

  // Forms use their stored control runnable; other dialogs just enable or disable every button
  // according to `busy`.
  private void formControls(final RecordUi.Dialog form) {
    final Object callback = form.getRootPane().getClientProperty("staffControls");
    if (callback instanceof final Runnable controls) {
      controls.run();
    } else {
      enableButtons(form.getContentPane(), !busy);
    }
    // When keyboard focus rests on the dialog window itself after a call finishes, it moves to
    // Cancel.
    if (!busy
        && form.isShowing()
        && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == form) {
      form.cancel.requestFocusInWindow();
    }
  }

  // Recurses through every nested container, so buttons deep inside panels are reached too.
  private static void enableButtons(final Container container, final boolean enabled) {
    for (final Component child : container.getComponents()) {
      if (child instanceof final AbstractButton button) {
        button.setEnabled(enabled);
      }
      if (child instanceof final Container nested) {
        enableButtons(nested, enabled);
      }
    }
  }

  // The banner prefix depends on the stage: a REJECTED stage reads "Request rejected:", otherwise
  // a reviewable record reads "Saved result:" and any other reads "Request needs checking:".
  private void renderRecovery() {
    recovery.removeAll();
    recovery.setVisible(pending != null);
    if (pending != null) {
      recovery.setBorder(Theme.pad(8, 0));
      recovery.add(
          RecordUi.copy(
              ("REJECTED".equals(pending.stage())
                      ? "Request rejected: "
                      : pending.reviewable() ? "Saved result: " : "Request needs checking: ")
                  + pending.name(),
              12,
              Theme.color(ColorToken.WARNING)));
      final JButton review =
          WorkspaceUi.action("Review request", "reviewDiningStaffRequest", false, this::review);
      // Disabled while any call or load is running.
      review.setEnabled(!busy && !loading);
      recovery.add(review, BorderLayout.EAST);
    }
    recovery.revalidate();
    recovery.repaint();
  }

  // Named "diningStaffRecovery" so that `run` recognises a failure from this dialog and reopens it
  // for the fresh record.
  private void review() { // NOPMD
    if (closed || busy || pending == null) {
      return;
    }
    final RecordUi.Dialog review =
        new RecordUi.Dialog(
            this, "Service Staff request", pending.name(), "diningStaffRecovery");
    dialog = review;
    pair(
        review.body,
        "Saved action",
        pending.action().toLowerCase(Locale.ROOT) + " · " + pending.stage().toLowerCase(Locale.ROOT));
    Theme.add(
        review.body,
        RecordUi.copy(
            pending.message().isBlank()
                ? "The request is saved on this computer. Check its result before starting another change."
                : pending.message(),
            13,
            Theme.INK));
    // Candidate profiles are listed only for records that are not yet reviewable. Choosing one
    // continues its saved access setup through `useCreatedProfile` instead of creating another
    // profile.
    for (final DiningStaffProfile candidate : pending.reviewable() ? List.<DiningStaffProfile>of() : pending.candidates()) {
      Theme.gap(review.body, 10);
      pair(
          review.body,
          "Matching profile #" + candidate.id(),
          candidate.name() + " · " + candidate.loginEmail());
      Theme.add(
          review.body,
          WorkspaceUi.action(
              "Use profile #" + candidate.id(),
              "useDiningStaffCandidate-" + candidate.id(),
              false,
              () ->
                  confirm(
                      review,
                      "Use this profile?",
                      "Confirm profile #"
                          + candidate.id()
                          + " is the profile created by this request. "
                          + "Continue its saved access setup without creating another profile.",
                      "Use profile",
                      () ->
                          run(
                              review,
                              () -> operations.useCreatedProfile(candidate.id()),
                              saved -> result(review, saved)))));
    }
    // A record that is not reviewable gets Check; a reviewable one gets Done, which acknowledges
    // it and reloads.
    if (!pending.reviewable()) {
      review.footer.add(
          WorkspaceUi.action("Check request", "checkDiningStaffRequest", true, () -> check(review)));
    } else {
      review.footer.add(
          WorkspaceUi.action(
              "Done",
              "acknowledgeDiningStaff",
              true,
              () ->
                  run(
                      review,
                      () -> {
                        operations.acknowledge();
                        return new DiningStaffOperations.Saved(
                            DiningStaffProfile.empty(), "Saved result reviewed.", false);
                      },
                      saved -> {
                        pending = null;
                        review.dispose();
                        load(saved.message());
                      })));
    }
    // Offered only when the record reports that its remaining steps can still be stopped.
    if (pending.canStop()) {
      Theme.gap(review.body, 12);
      Theme.add(
          review.body,
          WorkspaceUi.action(
              "Stop remaining steps",
              "stopDiningStaffRequest",
              false,
              () ->
                  confirm(
                      review,
                      "Stop remaining changes?",
                      pending.message()
                          + " Any confirmed changes will remain. Only steps that have "
                          + "not been sent will be stopped; a protected record is kept.",
                      "Stop remaining",
                      () ->
                          run(
                              review,
                              operations::stopRemaining,
                              saved -> result(review, saved)))));
    }
    show(review);
  }

  // Re-checks the saved request through `run`, and `result` either acknowledges it or sends it
  // back for review.
  private void check(final RecordUi.Dialog owner) {
    run(owner, operations::checkRequest, saved -> result(owner, saved));
  }

  // Cancel is made the default button, so Enter cancels rather than submits.
  private void show(final RecordUi.Dialog surface) { // NOPMD
    DiningSessionDialogs.compact(surface, this);
    fit(surface);
    surface.getRootPane().setDefaultButton(surface.cancel);
    cancelShortcut(surface);
    // A single-shot 120 ms timer; each restart pushes it back, so a burst of resize events
    // produces one fit.
    final Timer fitting =
        new Timer(
            120,
            event -> {
              if (surface.isShowing()) {
                fit(surface);
              }
            });
    fitting.setRepeats(false);
    final Window app = SwingUtilities.getWindowAncestor(this);
    final ComponentAdapter resize =
        new ComponentAdapter() {
          @Override
          public void componentResized(final ComponentEvent event) {
            fitting.restart();
          }
        };
    if (app != null) {
      app.addComponentListener(resize);
    }
    // Refits after a look-and-feel change, after message text changes, and once the dialog window
    // opens.
    surface.getRootPane().addPropertyChangeListener("UI", event -> fitting.restart());
    surface.message.getDocument().addDocumentListener(WorkspaceUi.listener(fitting::restart));
    surface.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowOpened(final WindowEvent event) {
            fitting.restart();
          }

          @Override
          public void windowClosed(final WindowEvent event) {
            // Removes the listener from the app window so a closed dialog leaves nothing attached
            // to it.
            fitting.stop();
            if (app != null) {
              app.removeComponentListener(resize);
            }
          }
        });
    surface.setVisible(true);
  }

  // The height cap is 640 pixels or the app height minus 24, whichever is smaller; a 600-pixel
  // window gives 576. The dialog is first fitted at the cap.
  private void fit(final RecordUi.Dialog surface) { // NOPMD
    final Component middle =
        ((BorderLayout) surface.getContentPane().getLayout())
            .getLayoutComponent(BorderLayout.CENTER);
    final Window app = SwingUtilities.getWindowAncestor(this);
    final int maximum = Math.min(640, app == null ? 640 : app.getHeight() - 24);
    RecordUi.fit(surface, this, 500, maximum);
    surface.validate();
    if (middle instanceof final JScrollPane scroll) {
      // Two passes because a new height can reflow wrapped text, which changes where the content
      // ends.
      for (var pass = 0; pass < 2; pass++) {
        surface.body.invalidate();
        surface.validate();
        var bottom = surface.body.getInsets().top;
        for (final Component child : surface.body.getComponents()) {
          if (child.isVisible()) {
            bottom =
                Math.max(bottom, child.getY() + Math.max(child.getHeight(), child.getPreferredSize().height));
          }
        }
        final int bodyHeight =
            Math.max(surface.body.getPreferredSize().height, bottom + surface.body.getInsets().bottom);
        final Point end =
            SwingUtilities.convertPoint(
                surface.body, 0, bodyHeight, scroll.getViewport().getView());
        // Adds the overflow below the viewport to the dialog height, or subtracts the unused
        // space. For example, a 640 dialog with a 500 viewport and content ending at 420 becomes
        // 560.
        final int height =
            surface.getHeight() + end.y - scroll.getViewport().getExtentSize().height;
        RecordUi.fit(surface, this, 500, Math.min(maximum, height));
        surface.validate();
      }
    }
  }

  private static void cancelShortcut(final RecordUi.Dialog surface) {
    // Cancel is the default button, so its default-state FlatLaf colours are overridden to keep
    // the secondary look in every state.
    surface.cancel.putClientProperty(
        "FlatLaf.style",
        Theme.buttonStyle(false)
            + "; default.background: "
            + Theme.style(ColorToken.ACTION_SECONDARY)
            + "; default.foreground: "
            + Theme.style(ColorToken.ACTION_ON_SECONDARY)
            + "; default.focusedBackground: "
            + Theme.style(ColorToken.ACTION_SECONDARY)
            + "; default.focusedForeground: "
            + Theme.style(ColorToken.ACTION_ON_SECONDARY)
            + "; default.hoverBackground: "
            + Theme.style(ColorToken.ACTION_SECONDARY_HOVER)
            + "; default.hoverForeground: "
            + Theme.style(ColorToken.ACTION_ON_SECONDARY)
            + "; default.pressedBackground: "
            + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED)
            + "; default.pressedForeground: "
            + Theme.style(ColorToken.ACTION_ON_SECONDARY));
    // Escape closes the dialog from whichever component in it has focus.
    surface
        .getRootPane()
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke("ESCAPE"), "staffCancel");
    surface
        .getRootPane()
        .getActionMap()
        .put(
            "staffCancel",
            new AbstractAction() {
              @Override
              public void actionPerformed(final ActionEvent event) {
                surface.close();
              }
            });
  }

  // If one side is blank, the other is returned. If one contains the other, the longer is kept, so
  // "Saved." joined with "Saved. Invite pending." gives the second. Otherwise the two are joined
  // with a space.
  private static String join(final String a, final String b) {
    return a.isBlank()
        ? b
        : b.isBlank()
            ? a
            : b.contains(a) ? b : a.contains(b) ? a : a + ' ' + b;
  }

  private static String message(final Exception error) {
    // Falls back to a generic sentence when the exception carries no message.
    return error.getMessage() == null ? "The request could not be confirmed." : error.getMessage();
  }

  /** Allows shell navigation only when no child surface owns a protected action. */
  public boolean canLeave() {
    // False while a call or load is running, or while the last tracked dialog is still showing.
    return !busy && !loading && (dialog == null || !dialog.isShowing());
  }

  /** Prevents late results from touching a workspace that has been disposed. */
  @Override
  public void close() {
    closed = true;
    // Stale tickets make every in-flight callback drop its result, and `closed` stops any new call
    // from starting.
    generation++;
    if (dialog != null) {
      dialog.dispose();
    }
  }
}
