/*
 * Guards store-scoped work for one signed-in account. It checks the session first, then the
 * selected store, then the store's network scope. Every instance made through forWorkspace shares
 * one State, so sign-out, a renewed session and the selected store are seen by all of them. Slow
 * network work runs under the State monitor, which allows one refresh or recovery at a time.
 * Version counters are read and changed under workspaceLock. A result is published only if the
 * relevant counter has not moved since the work began, and callers holding an older version are
 * refused. A 401 sets a flag that blocks every call until signInAgain succeeds.
 */
package com.alnomex.desktop;

import com.nimbusds.jwt.JWTParser;
import com.alnomex.desktop.app.ActorContext;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.NetworkScope;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.util.List;

/**
 * Keeps account authority, workspace selection, and the recovery boundary in
 * one coordinator.
 */
final class SessionAccess {
  /**
   * Pairs a store with the access policy built from the account and that store. Callers always
   * receive copies, so edits never reach the shared selection.
   */
  record Context(CloudStore store, AccessPolicy access) {}

  /**
   * Volatile fields may be read without a lock. The two version counters are not volatile, and
   * every access to them here happens under workspaceLock.
   */
  private static final class State {
    volatile AlnoMexApi.Session session;
    volatile boolean cleared;
    volatile boolean authenticationRequired;
    /**
     * Starts as a no-op, so run() is harmless before any handler is registered.
     */
    volatile Runnable recoveryNeeded = () -> {};
    volatile List<CloudStore> stores = List.of();
    volatile Context selected;
    final Object workspaceLock = new Object();
    /**
     * Incremented when the selection is replaced or cleared, and on a successful sign-in again.
     * Commands capture it and fail if it has moved.
     */
    long workspaceVersion;
    /**
     * Incremented for each stores() request and on recovery, so only the newest directory result
     * is cached.
     */
    long directoryVersion;

    State(AlnoMexApi.Session session) {
      this.session = session;
    }
  }

  private final AlnoMexApi api;
  private final State state;
  /**
   * Account id fixed at construction; refreshed or re-entered sessions must carry the same id.
   */
  private final String actor;

  SessionAccess(AlnoMexApi api, AlnoMexApi.Session session) {
    this(api, new State(session), Json.text(session.account(), "id"));
  }

  private SessionAccess(AlnoMexApi api, State state, String actor) {
    this.api = api;
    this.state = state;
    this.actor = actor;
  }

  /**
   * The new instance shares this State, so its selection and sign-out are common to both. Mixing
   * environments is refused because tokens from one environment must not reach another.
   */
  SessionAccess forWorkspace(AlnoMexApi scopedApi) {
    if (!api.environment().equals(scopedApi.environment())) {
      throw new IllegalArgumentException("A session cannot be shared between API environments.");
    }
    return new SessionAccess(scopedApi, state, actor);
  }

  String actor() {
    return actor;
  }

  WorkspaceProfileResolver.Profile profile(String storeId) throws IOException {
    requireWorkspace(storeId);
    return WorkspaceProfileResolver.resolve(currentAccount().account(), storeId);
  }

  /**
   * Locked because the counter is not volatile.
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
   * The handler lives in the shared State, so the last registration on any sharing instance wins.
   */
  void onRecoveryNeeded(Runnable handler) {
    this.state.recoveryNeeded = handler;
  }

  Context command(String storeId) throws IOException, InterruptedException {
    return read(storeId);
  }

  /**
   * The version and context come from the caller's earlier read. The check also fails when the
   * store id is unchanged but its token was replaced by a refresh, even though refresh does not
   * move the version.
   */
  void requireCommandCurrent(Context expected, long version) throws IOException {
    synchronized (state.workspaceLock) {
      requireWorkspace(expected.store().id());
      var current = state.selected;
      if (version != state.workspaceVersion || current == null
          || !expected.store().id().equals(current.store().id())
          || !expected.store().token().equals(current.store().token())) {
        throw new IOException("The workspace changed. Return to the current store and check the register status.");
      }
    }
  }

  /**
   * The lock is reentrant, so the currency check and the replacement happen with no selection
   * change possible in between. The saved store must match the id, carry a token and belong to
   * this environment.
   */
  Context commandStore(Context expected, long version, CloudStore saved) throws IOException {
    synchronized (state.workspaceLock) {
      requireCommandCurrent(expected, version);
      if (!expected.store().id().equals(saved.id()) || saved.token().isBlank()
          || !api.environment().equals(saved.environment())) {
        throw new IOException("The register response belongs to a different store or session.");
      }
      var updated = new Context(saved, CloudAccess.policy(
          currentAccount().account(), saved));
      if (updated.access().role().isBlank()) {
        throw new ApiException(403, "Your store role could not be verified.");
      }
      // Stores one copy and returns another, so the caller's node and the shared one are
      // independent.
      state.selected = copy(updated);
      return copy(updated);
    }
  }

  /**
   * Decides whether a 401 for this token should put the session into the sign-in-required state.
   * Tokens that are neither the current session's nor the selected store's are stale and ignored.
   * Once the flag is set, later calls return false, so callers run the recovery handler once per
   * rejection.
   */
  boolean rejected(String token) {
    synchronized (state.workspaceLock) {
      if (state.cleared || state.authenticationRequired || api.network().closed()) {
        return false;
      }
      // && binds tighter than ||, so this reads as session token match or selected store token
      // match.
      boolean current = state.session != null
          && token.equals(state.session.token())
          || state.selected != null
          && token.equals(state.selected.store().token());
      if (!current) {
        return false;
      }
      state.authenticationRequired = true;
      return true;
    }
  }

  Context signInAgain(String email, char[] password, Dimension screen, String storeId)
      throws Exception {
    // Holding the State monitor queues this behind any running read refresh, refresh or account
    // refresh.
    synchronized (state) {
      return recover(email, password, screen, storeId);
    }
  }

  /**
   * Renews authority while keeping the same selected store. The renewed session
   * is not published unless the same actor still has the same store before and
   * after the directory check.
   */
  private Context recover(String email, char[] password, Dimension screen, String storeId)
      throws Exception {
    // Checks run before the network call because currentAccount would throw while sign-in is
    // required.
    requireRecoveryWorkspace(storeId);
    long version = workspaceVersion();
    var renewed = api.loginSession(email, password, screen);
    // A different account is refused before anything is published.
    if (!actor.equals(Json.text(renewed.account(), "id"))) {
      throw new ApiException(403,
          "Sign in with the same account to keep this work. Switch accounts from the main menu instead.");
    }
    var stores = api.stores(renewed.token());
    var store = stores.stream().filter(value -> storeId.equals(value.id()))
        .findFirst().orElseThrow(() -> new ApiException(403,
            "This account no longer has access to this store. Your current work remains on screen."));
    var context = new Context(store, CloudAccess.policy(renewed.account(), store));
    if (store.token().isBlank() || context.access().role().isBlank()) {
      throw new ApiException(403, "This store session could not be verified.");
    }
    // Checked again because sign-out or a store switch may have happened during login and the
    // store listing.
    requireRecoveryWorkspace(storeId);
    synchronized (state.workspaceLock) {
      // Publishes only if no selection change or sign-out happened since the version was captured.
      if (state.cleared || version != state.workspaceVersion) {
        throw new IOException("The workspace changed. Open sign-in again from the current store.");
      }
      state.session = renewed;
      state.stores = List.copyOf(stores);
      state.selected = copy(context);
      // Moving both counters makes commands captured before recovery stale and discards any
      // in-flight stores() result.
      state.workspaceVersion++;
      state.directoryVersion++;
      state.authenticationRequired = false;
    }
    return copy(context);
  }

  /**
   * Unlike requireWorkspace, this does not call currentAccount, so it works while sign-in is
   * required.
   */
  private void requireRecoveryWorkspace(String storeId) throws IOException {
    var selected = state.selected;
    if (state.cleared || selected == null
        || !storeId.equals(selected.store().id())) {
      throw new ApiException(401, "This workspace has ended. Sign in from the main screen.");
    }
    api.network().requireApi(NetworkScope.Purpose.BUSINESS,
        java.net.URI.create(api.environment() + "/marketplace/v1/stores/"
            + ProductService.q(storeId)));
  }

  ActorContext identity() {
    var current = state.session;
    // After clear the session is null, so the first name becomes empty while the actor id remains.
    return new ActorContext(actor, current == null ? "" : Json.text(current.account(), "first_name"));
  }

  void clear() {
    // Set first, so a concurrent recover or refresh sees it and does not publish. No method here
    // sets it back to false.
    state.cleared = true;
    state.session = null;
    state.stores = List.of();
    api.clearReceiptCache();
    clearWorkspace();
  }

  void clearWorkspace() {
    synchronized (state.workspaceLock) {
      // Moving the version makes every command holding an older version fail.
      state.workspaceVersion++;
      state.selected = null;
    }
  }

  void activate(Context context) {
    try {
      // Runs outside the lock because the network scope check may be slow; its IOException is
      // rethrown as IllegalStateException.
      requireWorkspace(context.store().id());
    } catch (IOException exception) {
      throw new IllegalStateException("The target workspace is no longer available.", exception);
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
   * Builds a context from the cached directory without a network call and without changing the
   * selection.
   */
  Context selection(String storeId) throws IOException {
    requireWorkspace(storeId);
    var account = currentAccount();
    var selected = state.stores.stream().filter(store -> storeId.equals(store.id()))
        .findFirst().orElseThrow(() -> new ApiException(
            403, "Your account no longer has access to this store."));
    if (selected.token().isBlank()) {
      throw new ApiException(403, "Your store session could not be verified. Refresh your stores.");
    }
    var context = new Context(selected, CloudAccess.policy(account.account(), selected));
    if (context.access().role().isBlank()) {
      throw new ApiException(403, "Your store role could not be verified.");
    }
    return copy(context);
  }

  /**
   * The fast path skips the monitor while the selected token is still valid. The slow path checks
   * again under the monitor, because another thread may already have refreshed it; only the thread
   * that still sees an expired token refreshes.
   */
  Context read(String storeId) throws IOException, InterruptedException {
    com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
    requireWorkspace(storeId);
    var selected = state.selected;
    if (selected != null && !storeId.equals(selected.store().id())) {
      throw new ApiException(403, "This request belongs to a different store.");
    }
    if (selected != null && !expired(selected.store().token())) {
      return copy(selected);
    }
    synchronized (state) {
      com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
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
   * Only replaces the selection when the saved store is the one selected; the version is not
   * moved, but the new token fails older requireCommandCurrent checks.
   */
  void savedStore(CloudStore saved) throws IOException {
    requireWorkspace(saved.id());
    synchronized (state.workspaceLock) {
      var current = state.selected;
      if (current != null && saved.id().equals(current.store().id())) {
        var updated = saved.inEnvironment(api.environment());
        state.selected = copy(new Context(updated,
            CloudAccess.policy(currentAccount().account(), updated)));
      }
    }
  }

  /**
   * Treats a missing workspace as an authorization failure before any
   * store-scoped work is allowed to start.
   */
  private void requireWorkspace(String storeId) throws IOException {
    // Session problems are reported before a missing store id, since currentAccount throws first.
    currentAccount();
    if (storeId == null || storeId.isBlank()) {
      throw new ApiException(403, "Choose a store to continue.");
    }
    api.network().requireApi(NetworkScope.Purpose.BUSINESS,
        java.net.URI.create(api.environment() + "/marketplace/v1/stores/"
            + ProductService.q(storeId)));
  }

  /**
   * While sign-in is required, every call runs the recovery handler again before throwing 401.
   */
  private AlnoMexApi.Session currentAccount() throws ApiException {
    if (state.authenticationRequired) {
      state.recoveryNeeded.run();
      throw new ApiException(401,
          "Sign in when prompted, then retry the action. Your unfinished work is retained.");
    }
    var current = state.session;
    if (state.cleared || current == null || actor.isBlank()) {
      throw new ApiException(401, "Sign in again to verify your account.");
    }
    return current;
  }

  /**
   * Only the store's context node is deep-copied; the access policy object is shared between
   * copies.
   */
  private static Context copy(Context context) {
    var store = context.store();
    return new Context(new CloudStore(store.id(), store.name(), store.currency(), store.domain(),
        store.type(), store.logo(), store.token(), store.context().deepCopy(),
        store.environment()), context.access());
  }

  /**
   * Counts a token as expired from 30 seconds before its exp: a token with 20 seconds left is
   * expired, one with 60 is not. A token that cannot be parsed, or has no exp, is treated as valid
   * and never triggers a refresh.
   */
  private static boolean expired(String token) {
    try {
      var expiration = JWTParser.parse(token).getJWTClaimsSet().getExpirationTime();
      return expiration != null && expiration.getTime() <= System.currentTimeMillis() + 30_000;
    } catch (java.text.ParseException exception) {
      return false;
    }
  }

  AlnoMexApi.Session activationSession() throws IOException, InterruptedException {
    synchronized (state) {
      return refreshAccount();
    }
  }

  /**
   * Refreshes the account token and checks that the refreshed token still
   * represents the same account that started the workspace session.
   */
  private AlnoMexApi.Session refreshAccount() throws IOException, InterruptedException {
    // Every caller in this class holds the State monitor. A 401 from refresh flags sign-in once
    // through rejected. A refreshed token for another account, or a sign-out during the call, ends
    // the whole session.
    var original = currentAccount();
    AlnoMexApi.Session refreshed;
    try {
      refreshed = api.refreshSession(original.token());
    } catch (ApiException exception) {
      if (exception.status == 401 && rejected(original.token())) {
        state.recoveryNeeded.run();
      }
      throw exception;
    }
    if (actor.equals(Json.text(refreshed.account(), "id")) && !state.cleared) {
      state.session = refreshed;
      return refreshed;
    }
    clear();
    throw new com.alnomex.desktop.infrastructure.http.ApiException(
        401, "Your session has changed. Sign in again.");
  }

  List<CloudStore> stores() throws IOException, InterruptedException {
    long requestVersion;
    synchronized (state.workspaceLock) {
      // Taking the version before the network call lets a later stores() call, or a recovery,
      // supersede this one.
      requestVersion = ++state.directoryVersion;
    }
    var session = currentAccount();
    if (expired(session.token())) {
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
    } catch (ApiException exception) {
      if (exception.status == 401 && rejected(session.token())) {
        state.recoveryNeeded.run();
      }
      throw exception;
    }
    synchronized (state.workspaceLock) {
      // Throws if the session ended during the fetch, so a signed-out session never gets a new
      // cache.
      currentAccount();
      if (requestVersion == state.directoryVersion) {
        state.stores = List.copyOf(stores);
      }
    }
    // Returns copies with no access policy attached, so callers cannot change the cached entries.
    return stores.stream().map(store -> copy(new Context(store, null)).store()).toList();
  }

  Context refresh(String storeId) throws IOException, InterruptedException {
    return refresh(storeId, false);
  }

  Context refreshSelectedStore(String storeId) throws IOException, InterruptedException {
    return refresh(storeId, true);
  }

  /**
   * With selectedStoreOnly, the store is fetched directly. Otherwise it is first found in the
   * account's store list, then loaded in full, and a missing entry gives 403.
   */
  private Context refresh(String storeId, boolean selectedStoreOnly)
      throws IOException, InterruptedException {
    com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
    requireWorkspace(storeId);
    long version;
    synchronized (state.workspaceLock) {
      // Captured before waiting for the monitor, so a store switch while queued or during the
      // network calls blocks publishing.
      version = state.workspaceVersion;
    }
    synchronized (state) {
      com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
      requireWorkspace(storeId);
      var refreshed = refreshAccount();
      com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
      try {
        CloudStore store;
        if (selectedStoreOnly) {
          store = api.storeForUser(storeId, refreshed.token());
        } else {
          var selected = api.stores(refreshed.token()).stream()
              .filter(value -> storeId.equals(value.id()))
              .findFirst()
              .orElseThrow(() -> new ApiException(
                  403, "Your account no longer has access to this store."));
          com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
          store = api.store(selected);
        }
        requireWorkspace(storeId);
        com.alnomex.desktop.shared.concurrent.ReadCancellation.check();
        var context = new Context(store, CloudAccess.policy(refreshed.account(), store));
        synchronized (state.workspaceLock) {
          // Publishes when nothing is selected or the same store is; the context is returned to
          // the caller either way.
          if (!state.cleared && version == state.workspaceVersion
              && (state.selected == null || storeId.equals(state.selected.store().id()))) {
            state.selected = copy(context);
          }
        }
        return context;
      } catch (ApiException exception) {
        // Flags sign-in only if the workspace is unchanged and the network is still open;
        // otherwise the 401 is passed on without changing state.
        if (exception.status == 401) {
          synchronized (state.workspaceLock) {
            if (!state.cleared && version == state.workspaceVersion && !api.network().closed()) {
              state.authenticationRequired = true;
              state.recoveryNeeded.run();
            }
          }
        }
        // Loss of access drops the selection, but only if it still names this store at the
        // captured version.
        if (exception.status == 403) {
          synchronized (state.workspaceLock) {
            if (version == state.workspaceVersion && state.selected != null
                && storeId.equals(state.selected.store().id())) {
              state.selected = null;
            }
          }
        }
        throw exception;
      }
    }
  }
}
