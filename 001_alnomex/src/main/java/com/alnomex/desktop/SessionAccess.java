/*
 * Holds one signed-in account session and its selected store, and hands out per-store contexts for
 * reads and register commands. Instances made by forWorkspace share one State, so session, store
 * list, selection and locks are common to them; forConnectionProposal gets a State of its own. The
 * monitor on State serializes token refreshes and sign-in recovery, while workspaceLock guards the
 * version counters and swaps of the selection. Callers capture workspaceVersion and have stale
 * work rejected when it moves. After a 401 sets authenticationRequired, every account lookup runs
 * the recovery handler and fails until signInAgain succeeds.
 */
package com.alnomex.desktop;

import com.nimbusds.jwt.JWTParser;
import com.alnomex.desktop.app.ActorContext;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.NetworkScope;
import com.alnomex.desktop.shared.concurrent.ReadCancellation;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

final class SessionAccess {
  /**
   * Pairs a store with the access policy computed for the current account; the store's context
   * JSON is deep-copied on the way in and out, so callers never share it with the cached
   * selection.
   */
  record Context(CloudStore store, AccessPolicy access) {}

  private final AlnoMexApi api;
  private final State state;
  private final String actor;

  /**
   * The actor is read once from the account's "id" and never changes; refreshes and sign-ins that
   * return another id are refused.
   */
  SessionAccess(AlnoMexApi api, AlnoMexApi.Session session) {
    this(api, new State(session), Json.text(session.account(), "id"));
  }

  private SessionAccess(AlnoMexApi api, State state, String actor) {
    this.api = api;
    this.state = state;
    this.actor = actor;
  }

  /**
   * The scoped instance shares this State, so selection, session and locks stay common; it is
   * allowed only when both APIs share a connection.
   */
  SessionAccess forWorkspace(AlnoMexApi scopedApi) {
    if (!api.sharesConnection(scopedApi)) {
      throw new IllegalArgumentException(
          "A session cannot be shared between API environments.");
    }
    return new SessionAccess(scopedApi, state, actor);
  }

  /**
   * Gives the proposal its own State, seeded with a deep copy of the account and only the chosen
   * store, so selecting or clearing in the proposal leaves this session untouched.
   */
  SessionAccess forConnectionProposal(String storeId) throws IOException {
    var selected = selection(storeId);
    var account = currentAccount();
    var proposal = new SessionAccess(
        api,
        new AlnoMexApi.Session(
            account.token(),
            account.account().deepCopy(),
            account.desktopPolicy()));
    proposal.state.stores = List.of(selected.store());
    proposal.state.selected = copy(selected);
    return proposal;
  }

  String actor() {
    return actor;
  }

  /**
   * The account JSON is deep-copied so callers cannot alter the cached session; token and policy
   * are passed through as they are.
   */
  AlnoMexApi.Session accountSnapshot() throws ApiException {
    var current = currentAccount();
    return new AlnoMexApi.Session(
        current.token(),
        current.account().deepCopy(),
        current.desktopPolicy());
  }

  /**
   * Runs claim under workspaceLock and only after the token check passes; thanks to
   * short-circuiting it is never called when the session is cleared, missing or holds another
   * token.
   */
  boolean claimCurrentAccountToken(String expected, BooleanSupplier claim) {
    synchronized (state.workspaceLock) {
      return !state.cleared
          && state.session != null
          && expected != null
          && expected.equals(state.session.token())
          && claim.getAsBoolean();
    }
  }

  /**
   * Also fails when currentAccount throws, for example while sign-in is required.
   */
  void acceptUpdatePolicyRefresh(
      AlnoMexApi.Session original,
      AlnoMexApi.Session refreshed) throws ApiException {
    synchronized (state.workspaceLock) {
      var current = currentAccount();
      if (!current.token().equals(original.token())
          || !actor.equals(Json.text(refreshed.account(), "id"))) {
        throw new ApiException(401, "The signed-in account changed.");
      }
      state.session = refreshed;
    }
  }

  /**
   * In environments whose name starts with "local:" the id comes from the account's
   * cloud_account_id, elsewhere it is the actor. It must be 1 to 19 digits with no leading zero:
   * "42" passes, while "042" or "0" gets a 403.
   */
  String cloudActorId(String storeId) throws IOException {
    requireWorkspace(storeId);
    var linked = api.environment().startsWith("local:")
        ? Json.text(currentAccount().account(), "cloud_account_id")
        : actor;
    if (!linked.matches("[1-9][0-9]{0,18}")) {
      throw new ApiException(
          403,
          "This local account is not linked to a verified Cloud account. Ask your store owner for help.");
    }
    return linked;
  }

  String accountEmail(String storeId) throws IOException {
    requireWorkspace(storeId);
    return Json.text(currentAccount().account(), "email");
  }

  WorkspaceProfileResolver.Profile profile(String storeId) throws IOException {
    requireWorkspace(storeId);
    return WorkspaceProfileResolver.resolve(currentAccount().account(), storeId);
  }
  /**
   * The counter is a plain long guarded by workspaceLock, so it is read under that lock too.
   */
  long workspaceVersion() {
    synchronized (state.workspaceLock) {
      return state.workspaceVersion;
    }
  }

  boolean authenticationRequired() {
    return state.authenticationRequired;
  }

  /**
   * The handler defaults to a no-op and can run many times, since currentAccount runs it on every
   * call while sign-in is required.
   */
  void onRecoveryNeeded(Runnable handler) {
    state.recoveryNeeded = handler;
  }

  Context command(String storeId) throws IOException, InterruptedException {
    return read(storeId);
  }

  /**
   * The version the caller captured, the store id and the store token must all match; a renewed
   * store token alone is enough to reject the command.
   */
  void requireCommandCurrent(Context expected, long version) throws IOException {
    synchronized (state.workspaceLock) {
      requireWorkspace(expected.store().id());
      var current = state.selected;
      if (version != state.workspaceVersion
          || current == null
          || !expected.store().id().equals(current.store().id())
          || !expected.store().token().equals(current.store().token())) {
        throw new IOException(
            "The workspace changed. Return to the current store and check the register status.");
      }
    }
  }

  /**
   * Reentrant on workspaceLock. The saved store must have the same id, a non-blank token and this
   * API's environment; its policy is recomputed, and a blank role is refused. One copy is cached
   * and another returned, and the version is left unchanged.
   */
  Context commandStore(Context expected, long version, CloudStore saved) throws IOException {
    synchronized (state.workspaceLock) {
      requireCommandCurrent(expected, version);
      if (!expected.store().id().equals(saved.id())
          || saved.token().isBlank()
          || !api.environment().equals(saved.environment())) {
        throw new IOException("The register response belongs to a different store or session.");
      }
      var updated = new Context(saved, CloudAccess.policy(currentAccount().account(), saved));
      if (updated.access().role().isBlank()) {
        throw new ApiException(403, "Your store role could not be verified.");
      }
      state.selected = copy(updated);
      return copy(updated);
    }
  }

  /**
   * Only tokens of the current account or the selected store count; stale tokens are ignored.
   * Returns true only on the switch into sign-in-required, so a caller runs recovery once per
   * switch, and never when the session is cleared or the network is closed.
   */
  boolean rejected(String token) {
    synchronized (state.workspaceLock) {
      if (state.cleared
          || state.authenticationRequired
          || api.network().closed()) {
        return false;
      }
      var current = (state.session != null && token.equals(state.session.token()))
          || (state.selected != null
          && token.equals(state.selected.store().token()));
      if (!current) {
        return false;
      }
      state.authenticationRequired = true;
      return true;
    }
  }

  /**
   * Holding the State monitor keeps recovery from interleaving with refreshAccount and refresh.
   */
  Context signInAgain(String email, char[] password, Dimension screen, String storeId)
      throws Exception {
    synchronized (state) {
      return recover(email, password, screen, storeId);
    }
  }

  /**
   * The version is captured before logging in; the same actor must come back and the store must
   * still be listed with a token and a role. The store is checked again after the recovery scope
   * refresh, and the result is committed only if no workspace change happened meanwhile.
   */
  private Context recover(
      String email,
      char[] password,
      Dimension screen,
      String storeId) throws Exception {
    requireRecoveryWorkspace(storeId);
    var version = workspaceVersion();
    var renewed = api.loginSession(email, password, screen);
    if (!actor.equals(Json.text(renewed.account(), "id"))) {
      throw new ApiException(
          403,
          "Sign in with the same account to keep this work. Switch accounts from the main menu instead.");
    }
    var stores = api.stores(renewed.token());
    var store = stores.stream()
        .filter(value -> storeId.equals(value.id()))
        .findFirst()
        .orElseThrow(() -> new ApiException(
            403,
            "This account no longer has access to this store. Your current work remains on screen."));
    var context = new Context(store, CloudAccess.policy(renewed.account(), store));
    if (store.token().isBlank() || context.access().role().isBlank()) {
      throw new ApiException(403, "This store session could not be verified.");
    }
    api.refreshRecoveryScope();
    requireRecoveryWorkspace(storeId);
    synchronized (state.workspaceLock) {
      if (state.cleared || version != state.workspaceVersion) {
        throw new IOException("The workspace changed. Open sign-in again from the current store.");
      }
      state.session = renewed;
      state.stores = List.copyOf(stores);
      state.selected = copy(context);
      // Bumping both counters makes pending commands fail their version check and makes older
      // in-flight store-list requests discard their results.
      state.workspaceVersion++;
      state.directoryVersion++;
      state.authenticationRequired = false;
    }
    return copy(context);
  }

  /**
   * Unlike requireWorkspace this skips currentAccount, which would throw while sign-in is
   * required.
   */
  private void requireRecoveryWorkspace(String storeId) throws IOException {
    var selected = state.selected;
    if (state.cleared || selected == null
        || !storeId.equals(selected.store().id())) {
      throw new ApiException(401, "This workspace has ended. Sign in from the main screen.");
    }
    api.network().requireApi(
        NetworkScope.Purpose.BUSINESS,
        api.endpoint("/marketplace/v1/stores/" + ProductService.q(storeId)));
  }

  ActorContext identity() {
    var current = state.session;
    // The first name is empty once the session has been cleared.
    return new ActorContext(actor, current == null ? "" : Json.text(
        current.account(), "first_name"));
  }

  /**
   * Nothing resets cleared, so after this every account lookup fails with 401; the version bump
   * invalidates pending commands.
   */
  void clear() {
    synchronized (state.workspaceLock) {
      state.cleared = true;
      state.session = null;
      state.stores = List.of();
      state.workspaceVersion++;
      state.selected = null;
    }
    api.clearReceiptCache();
  }

  /**
   * Keeps the session; the next read with no selection falls through to refreshSelectedStore.
   */
  void clearWorkspace() {
    synchronized (state.workspaceLock) {
      state.workspaceVersion++;
      state.selected = null;
    }
  }

  /**
   * The checked workspace failure is rethrown unchecked, and a cleared session is refused before
   * the selection is replaced.
   */
  void activate(Context context) {
    try {
      requireWorkspace(context.store().id());
    } catch (IOException e) {
      throw new IllegalStateException("The target workspace is no longer available.", e);
    }
    synchronized (state.workspaceLock) {
      if (state.cleared) {
        throw new IllegalStateException("This session has ended.");
      }
      state.workspaceVersion++;
      state.selected = copy(context);
    }
  }

  /**
   * Works from the cached store list and recomputes the policy, without touching the selection.
   */
  Context selection(String storeId) throws IOException {
    requireWorkspace(storeId);
    var account = currentAccount();
    var selected = state.stores.stream()
        .filter(store -> storeId.equals(store.id()))
        .findFirst()
        .orElseThrow(() -> new ApiException(
            403,
            "Your account no longer has access to this store."));
    if (selected.token().isBlank()) {
      throw new ApiException(403, "Your store session could not be verified. Try again.");
    }
    var context = new Context(selected, CloudAccess.policy(account.account(), selected));
    if (context.access().role().isBlank()) {
      throw new ApiException(403, "Your store role could not be verified.");
    }
    return copy(context);
  }

  /**
   * Double-checked: the fast path returns a copy without the monitor while the store token has
   * more than 30 seconds left. Otherwise it rechecks under the monitor, because another thread may
   * have refreshed it while this one waited.
   */
  Context read(String storeId) throws IOException, InterruptedException {
    ReadCancellation.check();
    requireWorkspace(storeId);
    var selected = state.selected;
    if (selected != null && !storeId.equals(selected.store().id())) {
      throw new ApiException(403, "This request belongs to a different store.");
    }
    // With no selection any store id is accepted and goes on to a refresh.
    if (selected != null && !expired(selected.store().token())) {
      return copy(selected);
    }
    synchronized (state) {
      ReadCancellation.check();
      requireWorkspace(storeId);
      selected = state.selected;
      if (selected != null && !storeId.equals(selected.store().id())) {
        throw new ApiException(403, "This request belongs to a different store.");
      }
      if (selected != null && !expired(selected.store().token())) {
        return copy(selected);
      }
      return refreshSelectedStore(storeId);
    }
  }

  /**
   * Only replaces a selection of the same store, rebinding it to this API's environment and
   * recomputing its policy; the version is not bumped.
   */
  void savedStore(CloudStore saved) throws IOException {
    requireWorkspace(saved.id());
    synchronized (state.workspaceLock) {
      var current = state.selected;
      if (current != null && saved.id().equals(current.store().id())) {
        var updated = saved.inEnvironment(api.environment());
        state.selected = copy(new Context(
            updated,
            CloudAccess.policy(currentAccount().account(), updated)));
      }
    }
  }

  /**
   * The account check runs first, so sign-in and cleared errors take precedence over a missing
   * store id; then the network must permit business calls to this store's endpoint.
   */
  private void requireWorkspace(String storeId) throws IOException {
    currentAccount();
    if (storeId == null || storeId.isBlank()) {
      throw new ApiException(403, "Choose a store to continue.");
    }
    api.network().requireApi(
        NetworkScope.Purpose.BUSINESS,
        api.endpoint("/marketplace/v1/stores/" + ProductService.q(storeId)));
  }

  /**
   * Runs the recovery handler before throwing, so each attempt made while sign-in is required
   * prompts it again.
   */
  private AlnoMexApi.Session currentAccount() throws ApiException {
    if (state.authenticationRequired) {
      state.recoveryNeeded.run();
      throw new ApiException(
          401,
          "Sign in when prompted, then retry the action. Your unfinished work is retained.");
    }
    var current = state.session;
    if (state.cleared || current == null || actor.isBlank()) {
      throw new ApiException(401, "Sign in again to verify your account.");
    }
    return current;
  }

  /**
   * Only the store's context JSON is deep-copied; the access policy is shared as is and may be
   * null, as in stores().
   */
  private static Context copy(Context context) {
    var source = context.store();
    return new Context(new CloudStore(
        source.id(),
        source.name(),
        source.currency(),
        source.domain(),
        source.type(),
        source.logo(),
        source.token(),
        source.context().deepCopy(),
        source.environment()), context.access());
  }

  /**
   * A token counts as expired 30 seconds early: with exp at now plus 20 seconds it is already
   * expired. Tokens with no exp claim or that fail to parse count as not expired.
   */
  private static boolean expired(String token) {
    try {
      var expiration = JWTParser.parse(token).getJWTClaimsSet().getExpirationTime();
      return expiration != null
          && expiration.getTime() <= System.currentTimeMillis() + 30_000L;
    } catch (ParseException malformed) {
      return false;
    }
  }

  /**
   * Renews the account token, serialized with the other token refreshes of this session.
   */
  AlnoMexApi.Session activationSession() throws IOException, InterruptedException {
    synchronized (state) {
      return refreshAccount();
    }
  }

  /**
   * Called only while the State monitor is held. On a 401 recovery runs only if rejected reports a
   * fresh switch; other errors pass through. A refresh that returns another actor clears the whole
   * session.
   */
  private AlnoMexApi.Session refreshAccount() throws IOException, InterruptedException {
    var original = currentAccount();
    AlnoMexApi.Session refreshed;
    try {
      refreshed = api.refreshSession(original.token());
    } catch (ApiException expired) {
      if (expired.status == 401) {
        if (rejected(original.token())) {
          state.recoveryNeeded.run();
        }
      }
      throw expired;
    }

    if (!actor.equals(Json.text(refreshed.account(), "id"))) {
      clear();
      throw new ApiException(401, "Your session has changed. Sign in again.");
    }
    synchronized (state.workspaceLock) {
      if (state.cleared) {
        throw new ApiException(401, "Your session has changed. Sign in again.");
      }
      state.session = refreshed;
    }
    return refreshed;
  }

  /**
   * Each call takes a new directory version before fetching. If request A gets 5 and B gets 6, and
   * A finishes last, 5 no longer matches, so A returns its list but does not cache it.
   */
  List<CloudStore> stores() throws IOException, InterruptedException {
    long requestVersion;
    synchronized (state.workspaceLock) {
      requestVersion = ++state.directoryVersion;
    }
    var session = currentAccount();
    if (expired(session.token())) {
      // Checked again under the monitor, since a queued thread may already have renewed the token.
      synchronized (state) {
        session = currentAccount();
        if (expired(session.token())) {
          session = refreshAccount();
        }
      }
    }
    List<CloudStore> stores;
    try {
      stores = api.stores(session.token());
    } catch (ApiException invalid) {
      if (invalid.status == 401 && rejected(session.token())) {
        state.recoveryNeeded.run();
      }
      throw invalid;
    }
    synchronized (state.workspaceLock) {
      // Keep the result only if no newer directory request has started.
      currentAccount();
      if (requestVersion == state.directoryVersion) {
        state.stores = List.copyOf(stores);
      }
    }
    return stores.stream().map(store -> copy(new Context(store, null)).store()).toList();
  }

  Context refresh(String storeId) throws IOException, InterruptedException {
    return refresh(storeId, false);
  }

  Context refreshSelectedStore(String storeId) throws IOException, InterruptedException {
    return refresh(storeId, true);
  }

  /**
   * The version is captured before queueing on the monitor, so a selection change during the wait
   * stops the result from being cached. Either the store is fetched directly for the user, or it
   * is found in the account's list and then loaded.
   */
  private Context refresh(String storeId, boolean selectedStoreOnly)
      throws IOException, InterruptedException {
    ReadCancellation.check();
    requireWorkspace(storeId);
    long version;
    synchronized (state.workspaceLock) {
      version = state.workspaceVersion;
    }
    synchronized (state) {
      ReadCancellation.check();
      // Recheck after queueing; a stale selection must not enter the serialized token path.
      requireWorkspace(storeId);
      var refreshed = refreshAccount();
      ReadCancellation.check();
      try {
        CloudStore store;
        if (selectedStoreOnly) {
          store = api.storeForUser(storeId, refreshed.token());
        } else {
          var selected = api.stores(refreshed.token()).stream()
              .filter(s -> storeId.equals(s.id()))
              .findFirst()
              .orElseThrow(() -> new ApiException(
                  403,
                  "Your account no longer has access to this store."));
          ReadCancellation.check();
          store = api.store(selected);
        }
        requireWorkspace(storeId);
        ReadCancellation.check();
        var context = new Context(store, CloudAccess.policy(refreshed.account(), store));
        // Caches only if the session is alive, the version is unchanged and the selection is empty
        // or the same store.
        synchronized (state.workspaceLock) {
          if (!state.cleared
              && version == state.workspaceVersion
              && (state.selected == null
              || storeId.equals(state.selected.store().id()))) {
            state.selected = copy(context);
          }
        }
        return context;
      } catch (ApiException denied) {
        // A 401 on a workspace that is still current and online switches to sign-in-required and
        // prompts recovery.
        if (denied.status == 401) {
          synchronized (state.workspaceLock) {
            if (!state.cleared
                && version == state.workspaceVersion
                && !api.network().closed()) {
              state.authenticationRequired = true;
              state.recoveryNeeded.run();
            }
          }
        }
        // A 403 drops the selection for this store, so a later read fetches it again instead of
        // reusing it.
        if (denied.status == 403) {
          synchronized (state.workspaceLock) {
            if (version == state.workspaceVersion
                && state.selected != null
                && storeId.equals(state.selected.store().id())) {
              state.selected = null;
            }
          }
        }
        throw denied;
      }
    }
  }

  /**
   * Volatile fields allow lock-free reads on the fast paths; both counters are plain longs changed
   * only under workspaceLock.
   */
  private static final class State {
    volatile AlnoMexApi.Session session;
    volatile boolean cleared;
    volatile boolean authenticationRequired;
    volatile Runnable recoveryNeeded = () -> {
    };
    volatile List<CloudStore> stores = List.of();
    volatile Context selected;
    final Object workspaceLock = new Object();
    long workspaceVersion;
    long directoryVersion;

    State(AlnoMexApi.Session session) {
      this.session = session;
    }
  }
}
