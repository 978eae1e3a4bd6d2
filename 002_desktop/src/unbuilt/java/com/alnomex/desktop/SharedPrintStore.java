/*
 * Keeps a local print-job queue and one station record in an SQLite database, with each stored
 * JSON value sealed by AES-GCM under a 32-byte key read from a key file in the same directory. The
 * constructor loads or creates that key, opens the database, creates or migrates the schema and
 * parks any interrupted submission for review. enqueue adds jobs, next picks the next due one with
 * its decrypted payload, defer postpones it, transition moves it between states, and get, recent
 * and prune read or trim rows. Every public method is synchronized on the store, so they share the
 * one connection in turn.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SharedPrintStore implements AutoCloseable {
  /**
   * Limit on the serialized JSON; a stored value adds a 12-byte nonce and a 16-byte tag, so the
   * largest is 1,900,028 bytes, under the 2,000,000 that decrypt accepts.
   */
  static final int MAX_CLEAR_BYTES = 1_900_000;
  /**
   * The key is zeroed by close, so the store cannot be used after closing.
   */
  private final Connection db; private final byte[] key; private final DesktopInstance instance;

  /**
   * payload is filled only when a row is read through job(r, true); otherwise it is null.
   */
  record Job(String client,String id,String hash,String purpose,String state,long created,long deadline,String message,JsonNode payload) {
    /**
     * Leaves out client, hash, deadline and payload.
     */
    ObjectNode publicStatus(){return Json.MAPPER.createObjectNode().put("jobId",id).put("purpose",purpose).put("state",state).put("createdAt",created).put("message",message);}
  }

  SharedPrintStore(Path directory) throws IOException {
    instance=new DesktopInstance(directory); Connection opened=null;
    try{
      ProtectedFiles files=new ProtectedFiles(directory); Path keyPath=directory.resolve("queue-key.json");
      // A database without its key is refused rather than given a new key, since its rows could no
      // longer be decrypted.
      if(!Files.exists(keyPath)&&Files.exists(directory.resolve("queue.sqlite"))) throw new IOException("The queue protection key is missing. Keep the original queue files.");
      if(!Files.exists(keyPath)) files.write(keyPath,Json.MAPPER.createObjectNode().put("key",SharedPrintCrypto.random(32)));
      // Anything other than 32 decoded bytes is rejected.
      key=SharedPrintCrypto.decode(files.read(keyPath).path("key").asText()); if(key.length!=32) throw new IOException("The shared printing key is unreadable.");
      opened=DriverManager.getConnection("jdbc:sqlite:"+directory.resolve("queue.sqlite")); db=opened;
      try(Statement s=db.createStatement()){
        // busy_timeout makes a locked database wait up to 5000 ms before failing.
        s.execute("PRAGMA journal_mode=WAL"); s.execute("PRAGMA synchronous=FULL"); s.execute("PRAGMA busy_timeout=5000");
        // CHECK(id=1) allows at most one station row.
        s.execute("CREATE TABLE IF NOT EXISTS station (id INTEGER PRIMARY KEY CHECK(id=1), data BLOB NOT NULL)");
        s.execute("CREATE TABLE IF NOT EXISTS jobs (client TEXT NOT NULL, id TEXT NOT NULL, hash TEXT NOT NULL, purpose TEXT NOT NULL, state TEXT NOT NULL, created INTEGER NOT NULL, deadline INTEGER NOT NULL, message TEXT NOT NULL, payload BLOB, PRIMARY KEY(client,id))");
        s.execute("CREATE INDEX IF NOT EXISTS jobs_dispatch ON jobs(state,created)"); boolean has=false;
        // older databases lack the dispatch_after column
        try(ResultSet r=s.executeQuery("PRAGMA table_info(jobs)")) {while(r.next()) if(r.getString("name").equals("dispatch_after")) has=true;}
        // Existing rows get 0 and so are due at once.
        if(!has) s.execute("ALTER TABLE jobs ADD COLUMN dispatch_after INTEGER NOT NULL DEFAULT 0");
        // At startup a SUBMITTING job may or may not have reached the printer, so it becomes
        // NEEDS_REVIEW and loses its payload rather than being sent again.
        s.executeUpdate("UPDATE jobs SET state='NEEDS_REVIEW', message='Submission was interrupted. Check the printer queue before reprinting.', payload=NULL WHERE state='SUBMITTING'");
      }
    }catch(SQLException|RuntimeException|IOException ex){
      // Close failures are attached as suppressed so the original cause stays the main one.
      if(opened!=null) try{opened.close();}catch(SQLException e){ex.addSuppressed(e);}
      try{instance.close();}catch(IOException e){ex.addSuppressed(e);}
      throw new IOException("Shared printing storage could not be opened. Keep its files and retry.",ex);
    }
  }

  /**
   * With no row yet, an empty object is returned.
   */
  synchronized ObjectNode station() throws IOException { try(Statement s=db.createStatement(); ResultSet r=s.executeQuery("SELECT data FROM station WHERE id=1")){return r.next()?(ObjectNode)decrypt("station",r.getBytes(1)):Json.MAPPER.createObjectNode();}catch(SQLException e){throw failure(e);} }
  /**
   * Upsert on the single row, sealed under the context "station".
   */
  synchronized void station(ObjectNode value) throws IOException { try(PreparedStatement s=db.prepareStatement("INSERT INTO station(id,data) VALUES(1,?) ON CONFLICT(id) DO UPDATE SET data=excluded.data")){s.setBytes(1,encrypt("station",value)); s.executeUpdate();}catch(SQLException e){throw failure(e);}}

  /**
   * Returns null when no row matches; the payload is not decrypted.
   */
  synchronized Job get(String client,String id) throws IOException { try(PreparedStatement s=db.prepareStatement("SELECT * FROM jobs WHERE client=? AND id=?")){s.setString(1,client); s.setString(2,id); try(ResultSet r=s.executeQuery()){return r.next()?job(r,false):null;}}catch(SQLException e){throw failure(e);} }

  synchronized Job enqueue(String client,String id,String hash,String purpose,long deadline,JsonNode payload) throws IOException {
    // Resubmitting the same client and id with the same hash returns the stored job in whatever
    // state it is, before any deadline or size check; a different hash is a 409 conflict.
    Job existing=get(client,id); if(existing!=null){ if(!existing.hash().equals(hash))throw new SharedPrintAgent.Problem(409,"JOB_CONFLICT","This job ID already belongs to different print content."); return existing;}
    // The deadline must lie in (now, now+300,000]; with now = 1,000,000, 1,300,000 passes and
    // 1,300,001 is rejected.
    long now=System.currentTimeMillis(); if(deadline<=now||deadline>now+300_000)throw new SharedPrintAgent.Problem(422,"JOB_EXPIRED","Submit a fresh print action within five minutes.");
    // The serialized copy is wiped even when the size check throws.
    byte[] clear=Json.MAPPER.writeValueAsBytes(payload); try{ if(clear.length>MAX_CLEAR_BYTES)throw new SharedPrintAgent.Problem(413,"JOB_TOO_LARGE","This certified print job is too large for the protected queue.");}finally{Arrays.fill(clear,(byte)0);}
    // At most 100 jobs may be QUEUED or SUBMITTING together.
    try(Statement c=db.createStatement(); ResultSet r=c.executeQuery("SELECT COUNT(*) FROM jobs WHERE state IN ('QUEUED','SUBMITTING')")){ if(r.next()&&r.getInt(1)>=100)throw new SharedPrintAgent.Problem(429,"QUEUE_FULL","The print queue is full. Wait for current jobs to finish.");}catch(SQLException e){throw failure(e);}
    // The payload is bound to "client:id", which job must rebuild to open it; the returned job is
    // reread without its payload.
    try(PreparedStatement s=db.prepareStatement("INSERT INTO jobs(client,id,hash,purpose,state,created,deadline,message,payload) VALUES(?,?,?,?,?,?,?,?,?)")){s.setString(1,client); s.setString(2,id); s.setString(3,hash); s.setString(4,purpose); s.setString(5,"QUEUED"); s.setLong(6,now); s.setLong(7,deadline); s.setString(8,"Waiting for the printer."); s.setBytes(9,encrypt(client+":"+id,payload)); s.executeUpdate(); return get(client,id);}
    catch(SQLException e){throw failure(e);}
  }

  // jobs waiting over 10 seconds first, then receipts, then the rest; oldest first within each
  synchronized Job next() throws IOException {
    // With now = 50,000, a receipt created at 45,000 ranks 1 and another job created at 35,000
    // ranks 0, so the older job goes first; deferred jobs with dispatch_after in the future are
    // skipped.
    try(PreparedStatement s=db.prepareStatement("SELECT * FROM jobs WHERE state='QUEUED' AND dispatch_after<=? ORDER BY CASE WHEN created<? THEN 0 WHEN purpose='RECEIPT' THEN 1 ELSE 2 END,created LIMIT 1")){ s.setLong(1,System.currentTimeMillis()); s.setLong(2,System.currentTimeMillis()-10_000);try(ResultSet r=s.executeQuery()){return r.next()?job(r,true):null;}}
    catch(SQLException e){throw failure(e);}
  }
  /**
   * Only a job still QUEUED is touched; next skips it for the following 2,000 ms.
   */
  synchronized void defer(Job job) throws IOException { try(PreparedStatement s=db.prepareStatement("UPDATE jobs SET dispatch_after=?,message='Waiting for the configured printer to become available.' WHERE client=? AND id=? AND state='QUEUED'")){ s.setLong(1,System.currentTimeMillis()+2_000); s.setString(2,job.client()); s.setString(3,job.id()); s.executeUpdate();}catch(SQLException e){throw failure(e);}}

  /**
   * Acts as compare-and-set: returns true only when the row was in state from, false if it moved
   * on or does not exist.
   */
  synchronized boolean transition(String client,String id,String from,String to,String message) throws IOException {
    // Any target other than QUEUED or SUBMITTING is treated as final and clears the payload.
    boolean terminal=!Set.of("QUEUED","SUBMITTING").contains(to);
    try(PreparedStatement s=db.prepareStatement("UPDATE jobs SET state=?,message="+"?"+(terminal?",payload=NULL":"")+" WHERE client=? AND id=? AND state=?")){ s.setString(1,to); s.setString(2,message); s.setString(3,client); s.setString(4,id); s.setString(5,from); return s.executeUpdate()==1;}
    catch(SQLException e){throw failure(e);}
  }

  /**
   * The 30 newest jobs, without payloads, as an unmodifiable list.
   */
  synchronized List<Job> recent() throws IOException { var r=new ArrayList<Job>(); try(Statement s=db.createStatement(); ResultSet rs=s.executeQuery("SELECT * FROM jobs ORDER BY created DESC LIMIT 30")){while(rs.next())r.add(job(rs,false)); return List.copyOf(r);}catch(SQLException e){throw failure(e);}}
  /**
   * 30 days is 2,592,000,000 ms; QUEUED and SUBMITTING jobs stay whatever their age.
   */
  synchronized void prune() throws IOException { try(PreparedStatement s=db.prepareStatement("DELETE FROM jobs WHERE created<? AND state NOT IN ('QUEUED','SUBMITTING')")){s.setLong(1,System.currentTimeMillis()-30L*24*60*60*1000); s.executeUpdate();}catch(SQLException e){throw failure(e);}}
  /**
   * Decrypts only when asked and the column is not null, using the same "client:id" context as
   * enqueue.
   */
  private Job job(ResultSet r,boolean payload) throws SQLException,IOException{String client=r.getString("client"),id=r.getString("id"); return new Job(client,id,r.getString("hash"),r.getString("purpose"),r.getString("state"),r.getLong("created"),r.getLong("deadline"),r.getString("message"),payload&&r.getBytes("payload")!=null?decrypt(client+":"+id,r.getBytes("payload")):null);}

  // stored layout: 12-byte nonce followed by ciphertext and tag
  private byte[] encrypt(String context,JsonNode value) throws IOException{ byte[] clear=Json.MAPPER.writeValueAsBytes(value); try{if(clear.length>MAX_CLEAR_BYTES)throw new IOException("Protected print data is too large."); byte[] nonce=new byte[12]; new SecureRandom().nextBytes(nonce); var c=cipher(Cipher.ENCRYPT_MODE,context,nonce); byte[] enc=c.doFinal(clear); return ByteBuffer.allocate(12+enc.length).put(nonce).put(enc).array();}catch(GeneralSecurityException e){throw new IOException("Unable to protect print data.",e);}finally{Arrays.fill(clear,(byte)0);}}
  /**
   * 28 bytes is the 12-byte nonce plus the 16-byte tag; a wrong key, altered bytes or another
   * row's context fails the tag check and is reported as an IOException, and the result must be a
   * JSON object.
   */
  private JsonNode decrypt(String context,byte[] payload)throws IOException{byte[] clear=null;try{if(payload==null||payload.length<28||payload.length>2_000_000)throw new IOException("Saved print data is incomplete."); clear=cipher(Cipher.DECRYPT_MODE,context,Arrays.copyOf(payload,12)).doFinal(payload,12,payload.length-12); JsonNode json=Json.MAPPER.readTree(clear); if(json==null||!json.isObject())throw new IOException("Saved print data is invalid."); return json;}catch(GeneralSecurityException e){throw new IOException("Saved print data could not be verified. Keep the original files.",e);}finally{if(clear!=null)Arrays.fill(clear,(byte)0);}}
  // the context is bound as associated data so a ciphertext only opens for its own row
  private Cipher cipher(int mode,String context,byte[] nonce) throws GeneralSecurityException{var c=Cipher.getInstance("AES/GCM/NoPadding");c.init(mode,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,nonce));c.updateAAD(("ShopTally.example print v1:"+context).getBytes(StandardCharsets.UTF_8));return c;}
  /**
   * Every SQL error is reported with the same message, the cause kept.
   */
  private static IOException failure(SQLException e){return new IOException("The local print queue could not be saved. Check disk space and retry.",e);}
  /**
   * The instance is closed even if closing the connection fails, but the key is wiped only after a
   * successful close.
   */
  @Override public synchronized void close() throws IOException{try{db.close(); Arrays.fill(key,(byte)0);}catch(SQLException e){throw failure(e);}finally{instance.close();}}
}
