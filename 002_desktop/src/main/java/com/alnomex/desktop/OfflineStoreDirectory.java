/*
 * Keeps one JSON state file per installation directory, holding a device id, saved stores tagged
 * by environment, in-progress setup attempts, and licence issuer public keys grouped by
 * environment. Each mutating method reads the whole state through ProtectedFiles, changes it and
 * writes it back while holding this object's monitor, so concurrent callers do not lose each
 * other's updates. The unlock and licence paths open a saved store's database with a secret from
 * LocalBusinessKeys and check the operator's password. Unlock then builds an OfflineSession, using
 * the device id and issuer keys from the same state file.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.infrastructure.local.DatabaseSecret;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalOperators;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.infrastructure.local.StoreDatabaseKey;
import com.alnomex.desktop.infrastructure.local.StoreLayout;
import com.alnomex.desktop.operatingmode.licensing.OfflineGrantVerifier;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every synchronized method works on a fresh read of the state file, so edits made by other
 * instances on disk are picked up between calls.
 */
final class OfflineStoreDirectory {
  private final Path directory;
  private final Path file;

  OfflineStoreDirectory(Path directory) {
    this.directory=directory;
    this.file=directory.resolve("installation.json");
  }

  /**
   * The id is created on the first call that finds none and is persisted, so later calls return
   * the same value.
   */
  synchronized String device() throws IOException {
    ObjectNode state=read();
    if(!state.hasNonNull("device_id")){ state.put("device_id",UUID.randomUUID().toString()); write(state); }
    return state.path("device_id").asText();
  }

  /**
   * Entries whose database file is absent are skipped, so a store recorded here but deleted from
   * disk is not offered.
   */
  synchronized List<SavedStore> stores(String environment) throws IOException {
    ArrayList<SavedStore> stores=new ArrayList<>();
    for(JsonNode item:read().path("stores")){
      if(!environment.equals(item.path("environment").asText())) continue;
      WorkspaceKey workspace=new WorkspaceKey(environment,item.path("actor_id").asText(),item.path("store_id").asText());
      if(Files.isRegularFile(layout(workspace).databaseFile())) stores.add(new SavedStore(workspace,item.path("name").asText(),item.path("operator").asText()));
    }
    return List.copyOf(stores);
  }

  StoreLayout layout(WorkspaceKey workspace){ return StoreLayout.under(directory,StoreDatabaseKey.from(workspace)); }

  /**
   * Attempts are keyed by the database directory name. A repeat call for the same owner returns
   * the stored transfer id, a different owner gets an IOException, and a first call stores a new
   * random id.
   */
  synchronized String setupId(WorkspaceKey workspace) throws IOException {
    ObjectNode state=read(); ObjectNode setups=state.with("setups");
    String key=StoreDatabaseKey.from(workspace).directoryName();
    if(setups.has(key)){ JsonNode attempt=setups.path(key); if(!workspace.actorId().equals(attempt.path("actor_id").asText())) throw new IOException("Resume this store's setup with its original owner account."); return attempt.path("transfer_id").asText(); }
    String transfer=UUID.randomUUID().toString(); setups.putObject(key).put("actor_id",workspace.actorId()).put("transfer_id",transfer); write(state); return transfer;
  }

  /**
   * The store id is checked before anything is read. Any entry with the same environment, store
   * and actor is dropped, and the new entry is appended at the end, so remembering a store again
   * moves it last.
   */
  synchronized void remember(WorkspaceKey workspace,StoreProfile store,String operator) throws IOException {
    if(!workspace.storeId().equals(store.id())) throw new IOException("The saved store identity does not match.");
    ObjectNode state=read(); ArrayNode stores=Json.MAPPER.createArrayNode();
    for(JsonNode item:state.path("stores")){
      if(workspace.environment().equals(item.path("environment").asText())&&workspace.storeId().equals(item.path("store_id").asText())&&workspace.actorId().equals(item.path("actor_id").asText())) continue;
      stores.add(item);
    }
    stores.addObject().put("environment",workspace.environment()).put("store_id",workspace.storeId()).put("actor_id",workspace.actorId()).put("name",store.name()).put("operator",operator);
    state.set("stores",stores); write(state);
  }

  /**
   * Key ids are 1 to 100 letters, digits, underscores or hyphens. The key is decoded before the
   * state is touched, so an undecodable key is never stored. Re-trusting the same key under the
   * same id simply rewrites it.
   */
  synchronized void trustIssuer(String environment,String keyId,String publicKey) throws Exception {
    if(!keyId.matches("[A-Za-z0-9_-]{1,100}")) throw new IOException("The licence issuer key is invalid.");
    decodeKey(publicKey);
    ObjectNode state=read(); ObjectNode issuers=state.with("issuers").with(environment);
    if(issuers.has(keyId)&&!publicKey.equals(issuers.path(keyId).asText())) throw new IOException("The licence signing key changed without a new key ID. Setup has stopped.");
    issuers.put(keyId,publicKey); write(state);
  }

  /**
   * An environment with no trusted issuers yields a verifier with an empty key map.
   */
  synchronized OfflineGrantVerifier verifier(String environment) throws Exception {
    Map<String,PublicKey> keys=new HashMap<>();
    Iterator<Map.Entry<String,JsonNode>> fields=read().path("issuers").path(environment).fields();
    while(fields.hasNext()){ Map.Entry<String,JsonNode> field=fields.next(); keys.put(field.getKey(),decodeKey(field.getValue().asText())); }
    return new OfflineGrantVerifier(keys);
  }

  OfflineSession unlock(SavedStore saved,char[] password,Clock clock) throws Exception {
    StoreDatabase database;
    // The secret is closed as soon as the database is open; from here on the database must be
    // closed on every failure path.
    try(DatabaseSecret secret=LocalBusinessKeys.read(layout(saved.workspace()))){ database=StoreDatabase.open(layout(saved.workspace()),secret); }
    LocalAuthority authority=null;
    try{
      new LocalOperators(database,clock).unlock(saved.workspace(),password);
      // A trial grant past its end date blocks unlocking.
      boolean trialExpired=database.transaction(connection -> {
        try(PreparedStatement statement=connection.prepareStatement("SELECT certificate_id,valid_until FROM desktop.operator_grant WHERE actor_id=?")){
          statement.setString(1,saved.workspace().actorId());
          try(ResultSet rows=statement.executeQuery()){
            // No grant row, or a certificate id without the trial- prefix, counts as not expired.
            if(!rows.next()||!rows.getString(1).startsWith("trial-")) return false;
            // The trial has ended once now is not before valid_until, so the exact end instant
            // already blocks unlocking.
            return !clock.instant().isBefore(rows.getObject(2,OffsetDateTime.class).toInstant());
          }
        }
      });
      if(trialExpired) throw new StandaloneTrialExpired();
      authority=new LocalAuthority(saved.workspace(),device(),verifier(saved.workspace().environment()),clock);
      // An effectively final copy is needed for the lambda, because authority is assigned after
      // its null initialisation.
      LocalAuthority proven=authority;
      LocalAuthority.Authorized load=database.transaction(connection -> proven.authorize(connection,certificate -> !certificate.role().isBlank(),false));
      StoreProfile store=database.transaction(connection -> LocalStoreProfile.read(connection,saved.workspace().storeId()));
      return new OfflineSession(database,authority,store,load.access(),saved.operator(),clock,load.ownership(),load.validUntil(),load.certificateId());
    }catch(Exception failure){
      // Any error from closing the database is attached as suppressed, so the caller still sees
      // the original failure.
      if(authority!=null) authority.close();
      try{database.close();}catch(Exception closing){failure.addSuppressed(closing);}
      throw failure;
    }
  }

  /**
   * Only the operator password is checked here. On success the open database is handed to
   * OfflineLicenceValidation, which then owns it.
   */
  OfflineLicenceValidation licence(SavedStore saved,char[] password,Clock clock) throws Exception {
    StoreDatabase database;
    try(DatabaseSecret secret=LocalBusinessKeys.read(layout(saved.workspace()))){ database=StoreDatabase.open(layout(saved.workspace()),secret); }
    try{
      new LocalOperators(database,clock).unlock(saved.workspace(),password);
      return new OfflineLicenceValidation(database,this,saved.workspace(),clock);
    }catch(Exception failure){
      try{database.close();}catch(Exception closing){failure.addSuppressed(closing);}
      throw failure;
    }
  }

  private ObjectNode read() throws IOException {
    if(!Files.exists(file)) return Json.MAPPER.createObjectNode();
    // Outside Windows, an existing state file cannot be read without local.key beside it. An
    // IOException is raised rather than returning empty state.
    if(!LabelPrinting.windows()&&!Files.isRegularFile(directory.resolve("local.key"))) throw new IOException("The original Offline installation key is missing. Your store data has been kept.");
    return (ObjectNode)new ProtectedFiles(directory).read(file);
  }

  private void write(ObjectNode state) throws IOException { new ProtectedFiles(directory).write(file,state); }

  private static PublicKey decodeKey(String encoded) throws Exception {
    // The length check runs before Base64 decoding. The bytes must be an X.509
    // SubjectPublicKeyInfo for an Ed25519 key, or generatePublic throws.
    if(encoded.length()>256) throw new IOException("The licence signing key is invalid.");
    byte[] key=Base64.getDecoder().decode(encoded);
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key));
  }

  static final class StandaloneTrialExpired extends Exception {
    StandaloneTrialExpired(){ super("This Standalone trial has ended. Your saved Store is safe on this computer."); }
  }

  record SavedStore(WorkspaceKey workspace,String name,String operator){
    /**
     * The display form joins the name and operator with a middle dot, for example "Main · Owner".
     */
    @Override public String toString(){ return name+" \u00b7 "+operator; }
  }
}
