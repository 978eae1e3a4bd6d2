/*
 * Runs a store's image library kept in database tables. A client reserves an upload and gets a
 * capability URL, sends the bytes, then activates the staged entry. Bytes are checked and stored
 * as raw, medium and thumbnail blobs, deduplicated by digest. Reads go only through short-lived
 * HMAC-signed URLs bound to entry, size, operator, session, role and request origin. Library
 * entries can be copied onto products, categories or the store logo; copies share blob ids and
 * point back through source_entry_id. Each public call does its database work in transactions, and
 * project rewrites outgoing JSON so image fields carry fresh signed URLs.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class MediaLibrary implements AutoCloseable {
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Upload reservations expire 15 minutes after reserve, and read URLs stay valid for 30 minutes
   * from when readUrl mints them.
   */
  private static final long UPLOAD_TTL = Duration.ofMinutes(15).toMillis();
  private static final long READ_TTL = Duration.ofMinutes(30).toMillis();
  private final StoreDatabase database;
  private final HostTrial trial;
  private final LocalAuth auth;
  private final Clock clock;
  private final long storeId;
  /**
   * Total bytes that stored blobs plus live upload reservations may occupy.
   */
  private final long budget;
  /**
   * Deep-copied in the constructor, so later edits to the caller's node do not change access
   * decisions here.
   */
  private final ObjectNode profile;
  private final CustomerDirectory.Events events;
  /**
   * HMAC key for read URLs, loaded once at construction and zeroed by close.
   */
  private final byte[] key;
  /**
   * Non-blocking caps: two uploads receiving, one image decoding and two downloads in flight at
   * once. When no permit is free, the call fails with 503 instead of queueing.
   */
  private final Semaphore transfers=new Semaphore(2);
  private final Semaphore decoders=new Semaphore(1);
  private final Semaphore reads=new Semaphore(2);

  MediaLibrary(StoreDatabase database,HostTrial trial,LocalAuth auth,Clock clock,long storeId,ObjectNode profile,CustomerDirectory.Events events)throws Exception{
    this.database=database;this.trial=trial;this.auth=auth;this.clock=clock;this.storeId=storeId;this.profile=profile.deepCopy();this.events=events;
    // Defaults to 2,147,483,648 bytes unless the alnomex.media.maxBytes system property is set. A
    // non-numeric value makes the constructor throw NumberFormatException.
    budget=Long.parseLong(System.getProperty("alnomex.media.maxBytes",Long.toString(2_147_483_648L)));
    if(budget<1)throw new IllegalArgumentException("The local media byte budget must be positive.");
    // The signing key is always read through database, even when a trial is present. A store
    // without host row 1 cannot build a library.
    key=database.transaction(c->{try(var q=Sql.query(c,"SELECT signing_key FROM business.host WHERE id=1");var r=q.executeQuery()){if(!r.next())throw new IllegalStateException("Media requires a provisioned store.");return r.getBytes(1);}});
  }
  /**
   * Routes work to the trial's transaction when one is configured, otherwise to the database.
   */
  private <T> T transaction(StoreDatabase.Work<T> work)throws Exception{return trial==null?database.transaction(work):trial.transaction(work);}
  private LocalAuth.Actor actor(Connection c,String token)throws Exception{return auth.require(c,token,Set.of("BUSINESS"));}
  private void libraryAccess(LocalAuth.Actor actor)throws ApiFailure{SettingsAccess.require(profile,actor,"media_library");}
  /**
   * Tries three routes in order: media library settings, then category settings plus category
   * write, then product update settings plus product write. Only a 403 moves on to the next route;
   * any other status is rethrown at once. The third route's failure is the one the caller sees.
   */
  private void pickerAccess(LocalAuth.Actor actor)throws ApiFailure{try{libraryAccess(actor);return;}catch(ApiFailure denied){if(denied.status!=403)throw denied;}try{SettingsAccess.require(profile,actor,"product_menu","categories");CategoryCatalog.requireWrite(actor);return;}catch(ApiFailure denied){if(denied.status!=403)throw denied;}SettingsAccess.require(profile,actor,"product_menu","products","update_prod");ProductCatalog.requireWrite(actor);}
  private static ObjectNode object(){return JSON.createObjectNode();}

  /**
   * Blob ids read as 0 when their column is null, because they come from getLong. source is null
   * for library entries and set for attached copies.
   */
  private record Entry(long id,UUID origin,long revision,Long source,String entity,String entityId,String name,String ext,String tags,long raw,long medium,long thumbnail,long actor,String status,long created,long updated,long rawLength,int width,int height){}
  /**
   * The store filter makes an id from another store give the same 404 as a missing one. The LEFT
   * JOIN lets a pending entry with no raw blob load, with rawLength, width and height read as 0.
   */
  private Entry entry(Connection c,long id)throws Exception{try(var q=Sql.query(c,"SELECT e.*,b.byte_count AS raw_length,b.width AS raw_width,b.height AS raw_height FROM business.media_entries e LEFT JOIN business.media_blobs b ON b.id=e.raw_blob_id WHERE e.id=? AND e.store_id=?",id,storeId);var r=q.executeQuery()){if(!r.next())throw new ApiFailure(404,"This image is no longer available.");return new Entry(r.getLong("id"),Sql.uuid(r,"origin_id"),r.getLong("revision"),r.getObject("source_entry_id",Long.class),r.getString("entity"),r.getString("entity_id"),r.getString("file_name"),r.getString("ext"),r.getString("tags"),r.getLong("raw_blob_id"),r.getLong("medium_blob_id"),r.getLong("thumbnail_blob_id"),r.getLong("uploaded_by_id"),r.getString("status"),r.getLong("created_at"),r.getLong("updated_at"),r.getLong("raw_length"),r.getInt("raw_width"),r.getInt("raw_height"));}}

  /**
   * session, capability and peer hold hashes, never the raw token, capability or origin.
   */
  private record Upload(Entry entry,long actor,String session,String capability,String peer,long expiry,long bytes,int width,int height,String mime){}
  private Upload upload(Connection c,long id)throws Exception{Entry entry=entry(c,id);try(var q=Sql.query(c,"SELECT * FROM business.media_uploads WHERE media_id=?",id);var r=q.executeQuery()){if(!r.next())throw new ApiFailure(404,"This upload reservation is unavailable.");return new Upload(entry,r.getLong("actor_id"),r.getString("session_hash"),r.getString("capability_hash"),r.getString("peer_hash"),r.getLong("expires_at"),r.getLong("expected_bytes"),r.getInt("expected_width"),r.getInt("expected_height"),r.getString("mime"));}}
  /**
   * Sums every blob row with no store filter, counting a deduplicated blob once however many
   * entries share it.
   */
  private long used(Connection c)throws Exception{try(var q=Sql.query(c,"SELECT COALESCE(SUM(byte_count),0) FROM business.media_blobs");var r=q.executeQuery()){r.next();return r.getLong(1);}}
  /**
   * Counts only unexpired reservations whose entry is still PENDING. Once transfer stages an
   * entry, its reservation stops counting here and its stored blobs count in used instead.
   */
  private long reserved(Connection c)throws Exception{try(var q=Sql.query(c,"SELECT COALESCE(SUM(u.reserved_bytes),0) FROM business.media_uploads u JOIN business.media_entries e ON e.id=u.media_id WHERE u.expires_at>? AND e.status='PENDING'",clock.millis());var r=q.executeQuery()){r.next();return r.getLong(1);}}

  ObjectNode reserve(String token,Map<String,String> input,URI peer)throws Exception{
    String name=input.getOrDefault("filename","");
    String ext=input.getOrDefault("ext","").toLowerCase(Locale.ROOT);
    String mime=LocalImage.mime(ext);
    // The name is lowered before the suffix test, so "Cake.PNG" with ext "png" passes. contentType
    // must equal the MIME type LocalImage gives for the extension.
    if(name.isBlank()||name.length()>240||name.chars().anyMatch(c->c<32||c==127||c=='/'||c=='\\')||!name.toLowerCase(Locale.ROOT).endsWith("."+ext)||!mime.equals(input.get("contentType")))throw new ApiFailure(400,"Review the image name and content type.");
    long bytes=number(input.get("size")),width=number(input.get("width")),height=number(input.get("height"));
    // Width and height are each bounded before their product is taken. Because || short-circuits,
    // the multiplication only runs on values up to 32,000,000, far inside long range. Example:
    // 8000 x 5000 = 40,000,000 pixels is refused, while 6000 x 5000 passes.
    if(bytes<1||bytes>20_971_520L||width<1||height<1||width>32_000_000L||height>32_000_000L||width*height>32_000_000L)throw new ApiFailure(413,"Choose an image up to 20 MB and 32 megapixels.");
    String tags=input.getOrDefault("tags","");if(tags.length()>1000)throw new ApiFailure(400,"Image tags are too long.");
    // Only the hash of this capability is stored, so the returned URL holds the only copy.
    String capability=Base64.getUrlEncoder().withoutPadding().encodeToString(LocalAuth.newSigningKey());
    return transaction(c->{
      // Each reservation holds its declared size plus a fixed 1,068,192 bytes. Example: a
      // 5,000,000-byte image needs 6,068,192 bytes free after stored blobs and live reservations.
      var actor=actor(c,token);pickerAccess(actor);long capacity=bytes+1_068_192L;if(capacity>budget-used(c)-reserved(c))throw new ApiFailure(413,"The local image library has insufficient storage.");
      // An operator may hold at most eight unexpired PENDING reservations; the ninth request gets
      // 429.
      try(var q=Sql.query(c,"SELECT COUNT(*) FROM business.media_uploads u JOIN business.media_entries e ON e.id=u.media_id WHERE u.actor_id=? AND u.expires_at>? AND e.status='PENDING'",actor.id(),clock.millis());var r=q.executeQuery()){r.next();if(r.getLong(1)>=8)throw new ApiFailure(429,"Finish or let existing image reservations expire before uploading more.");}
      // New entries start PENDING as library entries: entity 'media_library', entity_id the store
      // id, and the random origin id reused as media_key.
      UUID origin=UUID.randomUUID();long id=Sql.insert(c,"INSERT INTO business.media_entries(store_id,origin_id,media_key,entity,entity_id,purpose,file_name,ext,tags,uploaded_by_id,created_at,updated_at,status) VALUES(?,?,?,'media_library',?,'library',?,?,?,?,?,?,'PENDING')",storeId,origin,origin.toString(),Long.toString(storeId),name,ext,tags,actor.id(),clock.millis(),clock.millis());
      // Stores the hashes that validateUpload compares later. reserved_bytes keeps the padded
      // capacity so reserved can sum it.
      Sql.execute(c,"INSERT INTO business.media_uploads(media_id,actor_id,session_hash,capability_hash,peer_hash,expires_at,expected_bytes,expected_width,expected_height,mime,reserved_bytes) VALUES(?,?,?,?,?,?,?,?,?,?,?)",id,actor.id(),LocalAuth.hash(token),LocalAuth.hash(capability),peerHash(peer),clock.millis()+UPLOAD_TTL,bytes,(int)width,(int)height,mime,capacity);
      // The upload URL is resolved against the caller's origin, which is the origin the
      // reservation was bound to.
      return object().put("mediaId",id).put("url",peer.resolve(path()+"upload/"+id+"/"+capability).toString());
    });
  }

  /**
   * Checks run in order: address and origin (403), expiry (410), status (409), then the stored
   * session. Transfer calls carry no token, so authority comes from the session saved at reserve
   * time. That session must still be valid (401 otherwise), belong to the same operator and still
   * pass pickerAccess.
   */
  private void validateUpload(Connection c,Upload upload,String capability,URI peer)throws Exception{
    if(!MessageDigest.isEqual(upload.capability.getBytes(StandardCharsets.US_ASCII),LocalAuth.hash(capability).getBytes(StandardCharsets.US_ASCII))||!upload.peer.equals(peerHash(peer)))throw new ApiFailure(403,"This upload address is invalid.");
    if(upload.expiry<=clock.millis())throw new ApiFailure(410,"This upload reservation has expired.");
    // STAGED and ACTIVE stay allowed so a repeated transfer of the same bytes can succeed without
    // change.
    if(!Set.of("PENDING","STAGED","ACTIVE").contains(upload.entry.status))throw new ApiFailure(409,"This upload is no longer available.");
    var current=sessionActor(c,upload.session);if(current.id()!=upload.actor)throw new ApiFailure(403,"This upload belongs to another operator.");
    pickerAccess(current);
  }

  void transfer(long id,String capability,URI peer,String contentType,InputStream input)throws Exception{
    // The permit is released in the finally below on every exit path.
    if(!transfers.tryAcquire())throw new ApiFailure(503,"Image uploads are busy. Retry this reservation later.");
    try{
      // Validates in a short transaction of its own, so bad requests fail before the body is read
      // or decoded.
      var before=transaction(c->{var u=upload(c,id);validateUpload(c,u,capability,peer);return u;});
      if(!before.mime.equals(contentType))throw new ApiFailure(415,"The upload content type does not match its reservation.");
      // Reading one byte past the reserved count catches both short and oversized bodies. Example:
      // with 1000 reserved bytes, a 1001-byte result means the body was too long. The int cast
      // holds because reserve caps bytes at 20,971,520.
      byte[] bytes=input.readNBytes((int)before.bytes+1);if(bytes.length!=before.bytes)throw new ApiFailure(400,"The image byte count does not match its reservation.");
      // The decoder permit is held only while inspect checks the bytes against the reserved
      // extension and dimensions and builds the three blobs.
      if(!decoders.tryAcquire())throw new ApiFailure(503,"Image processing is busy. Retry this reservation later.");LocalImage.Verified image;try{image=LocalImage.inspect(bytes,before.entry.ext,before.width,before.height);}finally{decoders.release();}
      transaction(c->{
        // Checked again because the reservation may have expired, been used or lost its session
        // while the bytes were read and decoded.
        var current=upload(c,id);validateUpload(c,current,capability,peer);
        // When raw bytes are already stored, a retry with the same digest returns without change
        // and different bytes get 409.
        if(current.entry.raw!=0){try(var q=Sql.query(c,"SELECT digest FROM business.media_blobs WHERE id=?",current.entry.raw);var r=q.executeQuery()){if(!r.next()||!image.raw().digest().equals(r.getString(1)))throw new ApiFailure(409,"Different bytes were already received for this image.");}return null;}
        long raw=blob(c,image.raw()),medium=blob(c,image.medium()),thumbnail=blob(c,image.thumbnail());
        // The entry is still PENDING here, so its own reservation is still inside reserved. Its
        // declared size plus the fixed pad is therefore subtracted, while the blobs just inserted
        // already count in used.
        if(used(c)+reserved(c)-current.bytes-1_068_192L>budget)throw new ApiFailure(413,"The local image library has insufficient storage.");
        // Staging bumps no revision and writes no event; activate does both.
        Sql.execute(c,"UPDATE business.media_entries SET raw_blob_id=?,medium_blob_id=?,thumbnail_blob_id=?,status='STAGED',updated_at=? WHERE id=?",raw,medium,thumbnail,clock.millis(),id);return null;
      });
    }finally{transfers.release();}
  }
  private long blob(Connection c,LocalImage.Blob blob)throws Exception{
    // Deduplicates by content digest. A match returns the existing id after checking that size,
    // MIME and dimensions agree, so identical uploads share one stored blob.
    try(var q=Sql.query(c,"SELECT id,byte_count,mime,width,height FROM business.media_blobs WHERE digest=?",blob.digest());var r=q.executeQuery()){if(r.next()){if(r.getLong(2)!=blob.bytes().length||!r.getString(3).equals(blob.mime())||r.getInt(4)!=blob.width()||r.getInt(5)!=blob.height())throw new IllegalStateException("Stored image facts do not match the content digest.");return r.getLong(1);}}
    return Sql.insert(c,"INSERT INTO business.media_blobs(origin_id,digest,byte_count,mime,width,height,created_at,content) VALUES(?,?,?,?,?,?,?,?)",UUID.randomUUID(),blob.digest(),blob.bytes().length,blob.mime(),blob.width(),blob.height(),clock.millis(),blob.bytes());
  }

  ObjectNode activate(String token,long id,String status,URI peer)throws Exception{
    if(!"success".equals(status))throw new ApiFailure(400,"Only successful verified image uploads can be activated.");
    // Only the operator who reserved the upload may activate it.
    return transaction(c->{var actor=actor(c,token);pickerAccess(actor);var u=upload(c,id);if(u.actor!=actor.id())throw new ApiFailure(403,"This image belongs to another operator.");
      // An entry that is already ACTIVE skips the expiry and status checks, so repeated activation
      // returns the same media. Otherwise the entry must be STAGED and unexpired; it then becomes
      // ACTIVE with its revision raised, and an event records it.
      if(!"ACTIVE".equals(u.entry.status)){if(u.expiry<=clock.millis())throw new ApiFailure(410,"This upload reservation has expired.");if(!"STAGED".equals(u.entry.status))throw new ApiFailure(409,"Verified image bytes have not been received.");Sql.execute(c,"UPDATE business.media_entries SET status='ACTIVE',revision=revision+1,updated_at=? WHERE id=?",clock.millis(),id);event(c,actor,entry(c,id));}
      return (ObjectNode)object().set("media",dto(c,entry(c,id),"raw",actor,LocalAuth.hash(token),peer,false));
    });
  }

  /**
   * Decimal units, truncated: 1,500,000 gives "1MB", 999 gives "999B" and 2,147,483,648 gives
   * "2GB".
   */
  static String displayBytes(long value){if(value>=1_000_000_000)return value/1_000_000_000+"GB";if(value>=1_000_000)return value/1_000_000+"MB";if(value>=1_000)return value/1_000+"KB";return value+"B";}
  private ObjectNode dto(Connection c,Entry e,String size,LocalAuth.Actor actor,String session,URI peer,boolean historical)throws Exception{
    // An unknown size throws 400 in blobId. A blob id of 0, not yet stored, finds no row and gives
    // 404.
    long blob=blobId(e,size);long length;try(var q=Sql.query(c,"SELECT byte_count FROM business.media_blobs WHERE id=?",blob);var r=q.executeQuery()){if(!r.next())throw new ApiFailure(404,"This image is unavailable.");length=r.getLong(1);}
    // Medium and thumbnail sizes report "png" as their extension. file_size describes the chosen
    // blob, and the raw fields describe the raw blob.
    return object().put("media_id",e.id).put("url",readUrl(e,size,actor,session,peer,historical)).put("file_name",e.name).put("ext",size.equals("raw")?e.ext:"png").put("file_size",displayBytes(length)).put("raw_file_size",displayBytes(e.rawLength)).put("raw_file_dimension",e.width+" x "+e.height);
  }
  private String path(){return "/marketplace/v1/storage/"+storeId+"/media/";}
  /**
   * Accepts only one to nineteen ASCII digits, so null, signs and spaces are refused. A
   * nineteen-digit value above Long.MAX_VALUE fails parsing and maps to the same 400.
   */
  private static long number(String value)throws ApiFailure{try{if(value==null||!value.matches("[0-9]{1,19}"))throw new NumberFormatException();return Long.parseLong(value);}catch(NumberFormatException invalid){throw new ApiFailure(400,"Review the image identifiers and dimensions.");}}
  private static long blobId(Entry e,String size)throws ApiFailure{return switch(size){case "raw"->e.raw;case "medium"->e.medium;case "thumbnail"->e.thumbnail;default->throw new ApiFailure(400,"Choose raw, medium or thumbnail image size.");};}
  /**
   * The payload has eight colon-separated fields: id, size, actor id, session hash, expiry, origin
   * hash, mode and role. content checks them by position. URL-safe Base64 without padding keeps
   * the payload path-safe before the dot and signature.
   */
  private String readUrl(Entry e,String size,LocalAuth.Actor actor,String session,URI peer,boolean historical)throws Exception{String payload=e.id+":"+size+":"+actor.id()+":"+session+":"+(clock.millis()+READ_TTL)+":"+peerHash(peer)+":"+(historical?"history":"read")+":"+actor.role();String data=Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.US_ASCII));return peer.resolve(path()+"content/"+e.id+"/"+size+"/"+data+"."+signature(data)).toString();}
  private static String peerHash(URI peer)throws Exception{return LocalAuth.hash(peer.getScheme()+"://"+peer.getRawAuthority());}
  /**
   * The fixed prefix is signed along with the data, so a signature made here only matches data
   * signed with that prefix and key. A fresh Mac is built on each call because Mac instances are
   * not thread-safe.
   */
  private String signature(String data)throws Exception{Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(key,"HmacSHA256"));return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(("alnomex-media-read:"+data).getBytes(StandardCharsets.US_ASCII)));}
  /**
   * Holds a read permit until closed, so callers must close it once the bytes are sent.
   */
  record Content(byte[] bytes,String mime,Runnable release)implements AutoCloseable{public void close(){release.run();}}
  Content content(long id,String size,String capability,URI peer)throws Exception{
    // The signature is checked in constant time before anything is decoded, and the length cap
    // bounds that work. The split with -1 keeps empty pieces, so anything other than exactly one
    // dot is refused.
    if(capability.length()>1500)throw new ApiFailure(403,"This image address is invalid.");String[] bits=capability.split("\\.",-1);if(bits.length!=2||!MessageDigest.isEqual(signature(bits[0]).getBytes(StandardCharsets.US_ASCII),bits[1].getBytes(StandardCharsets.US_ASCII)))throw new ApiFailure(403,"This image address is invalid.");
    // Id, size, origin and mode must match the request; actor, role and session are checked later
    // against the live session.
    String[] values;try{values=new String(Base64.getUrlDecoder().decode(bits[0]),StandardCharsets.US_ASCII).split(":",-1);}catch(IllegalArgumentException invalid){throw new ApiFailure(403,"This image address is invalid.");}if(values.length!=8||!Long.toString(id).equals(values[0])||!size.equals(values[1])||!peerHash(peer).equals(values[5])||!Set.of("read","history").contains(values[6]))throw new ApiFailure(403,"This image address has the wrong scope.");if(number(values[4])<=clock.millis())throw new ApiFailure(410,"This image address has expired. Refresh the image metadata.");
    // On success the permit passes to Content and is freed only when it is closed; every exception
    // or error frees it here. Library entries also need current picker access, while attached
    // copies rely on the URL's operator and role. History URLs can still load DELETED entries.
    if(!reads.tryAcquire())throw new ApiFailure(503,"Image downloads are busy. Retry later.");try{return transaction(c->{var actor=sessionActor(c,values[3]);if(!Long.toString(actor.id()).equals(values[2])||!actor.role().equals(values[7]))throw new ApiFailure(403,"This image belongs to another operator or access role.");var e=entry(c,id);boolean history="history".equals(values[6]);if(!"ACTIVE".equals(e.status)&&!(history&&"DELETED".equals(e.status)))throw new ApiFailure(404,"This image was removed.");if(e.source==null)pickerAccess(actor);try(var q=Sql.query(c,"SELECT content,mime FROM business.media_blobs WHERE id=?",blobId(e,size));var r=q.executeQuery()){if(!r.next())throw new ApiFailure(404,"This image is unavailable.");return new Content(r.getBytes(1),r.getString(2),reads::release);}});}catch(Exception|Error failure){reads.release();throw failure;}
  }
  /**
   * Revoked, inactive, expired or non-BUSINESS sessions all give the same 401.
   */
  private LocalAuth.Actor sessionActor(Connection c,String hash)throws Exception{try(var q=Sql.query(c,"SELECT o.*,s.scope,s.expires_at,s.revoked FROM business.sessions s JOIN business.operators o ON o.id=s.actor_id WHERE s.token_hash=? AND s.store_id=?",hash,storeId);var r=q.executeQuery()){if(!r.next()||r.getBoolean("revoked")||!r.getBoolean("active")||r.getLong("expires_at")<=clock.millis()||!"BUSINESS".equals(r.getString("scope")))throw new ApiFailure(401,"Sign in again to load this image.");return new LocalAuth.Actor(r.getLong("id"),r.getString("email"),r.getString("first_name"),r.getString("last_name"),r.getString("phone"),r.getObject("cloud_account_id",Long.class),r.getString("role"),"BUSINESS");}}

  private void event(Connection c,LocalAuth.Actor actor,Entry e)throws Exception{
    // The LinkedHashSet drops repeated blob ids while keeping the raw, medium, thumbnail order.
    // Ids with no row, such as 0, are skipped.
    var snapshot=object().put("id",e.id).put("origin_id",e.origin.toString()).put("revision",e.revision).put("entity",e.entity).put("entity_id",e.entityId).put("status",e.status).put("raw_blob_id",e.raw).put("medium_blob_id",e.medium).put("thumbnail_blob_id",e.thumbnail).put("file_name",e.name).put("ext",e.ext).put("raw_file_size",e.rawLength).put("raw_file_dimension",e.width+" x "+e.height);if(e.source==null)snapshot.putNull("source_entry_id");else snapshot.put("source_entry_id",e.source);ArrayNode blobs=snapshot.putArray("blobs");for(long id:new LinkedHashSet<>(List.of(e.raw,e.medium,e.thumbnail))){try(var q=Sql.query(c,"SELECT origin_id,digest,byte_count,mime,width,height FROM business.media_blobs WHERE id=?",id);var r=q.executeQuery()){if(r.next())blobs.add(object().put("id",id).put("origin_id",Sql.uuid(r,"origin_id").toString()).put("digest",r.getString(2)).put("byte_count",r.getLong(3)).put("mime",r.getString(4)).put("width",r.getInt(5)).put("height",r.getInt(6)));}}events.write(c,actor,"media",e.id,e.origin,e.revision,snapshot);
  }

  ObjectNode list(String token,Map<String,String> query,URI peer)throws Exception{
    // Capping page at Integer.MAX_VALUE and size at 100 keeps page*size in long range. sort and
    // dir come from fixed sets because they are joined into the SQL text.
    long page=number(query.getOrDefault("page","0")),size=number(query.getOrDefault("size","20"));String q=query.getOrDefault("q","").trim().toLowerCase(Locale.ROOT),sort=query.getOrDefault("sortField","id"),dir=query.getOrDefault("sortDir","desc");if(page>Integer.MAX_VALUE||size<1||size>100||q.length()>200||!"image".equals(query.getOrDefault("mediaType","image"))||!Set.of("id","file_name","created_at").contains(sort)||!Set.of("asc","desc").contains(dir))throw new ApiFailure(400,"Choose a valid image library page.");
    // Lists only active library entries whose lower-cased file name or tags contain q. available
    // is clamped at zero.
    return transaction(c->{var actor=actor(c,token);pickerAccess(actor);String where=" FROM business.media_entries e WHERE e.store_id=? AND e.source_entry_id IS NULL AND e.status='ACTIVE' AND (LOCATE(?,LOWER(e.file_name))>0 OR LOCATE(?,LOWER(e.tags))>0)";long count;try(var statement=Sql.query(c,"SELECT COUNT(*)"+where,storeId,q,q);var r=statement.executeQuery()){r.next();count=r.getLong(1);}long used=used(c),available=Math.max(0,budget-used-reserved(c));
      // total_pages is a ceiling: 45 entries at size 20 gives (45+19)/20 = 3 pages, and page 2 is
      // last since 2*20+20 = 60 ≥ 45. Sorting by id second keeps the order stable when sort values
      // tie.
      var result=object().put("allorted",displayBytes(budget)).put("used",displayBytes(used)).put("available_storage",available).put("current_page",page).put("page_size",size).put("total_elements",count).put("total_pages",(count+size-1)/size).put("is_first_page",page==0).put("is_last_page",page*size+size>=count);ArrayNode content=result.putArray("content");try(var statement=Sql.query(c,"SELECT e.id"+where+" ORDER BY e."+sort+" "+dir+",e.id "+dir+" LIMIT ? OFFSET ?",storeId,q,q,size,page*size);var r=statement.executeQuery()){while(r.next())content.add(dto(c,entry(c,r.getLong(1)),"thumbnail",actor,LocalAuth.hash(token),peer,false));}return result;});
  }

  private void target(Connection c,String entity,String id,LocalAuth.Actor actor,boolean write,boolean exists)throws Exception{
    // The id must be in canonical form: "007" passes number but fails the string comparison.
    long numeric=number(id);if(numeric<1||!Long.toString(numeric).equals(id))throw new ApiFailure(400,"Choose an existing image target.");
    switch(entity){
      // A logo target must be this store, and changing it also needs store settings access and a
      // management role.
      case "logo"->{if(numeric!=storeId)throw new ApiFailure(403,"This logo belongs to another store.");if(write){SettingsAccess.require(profile,actor,"settings_menu","store_settings");SettingsAccess.managementOnly(actor);}}
      // write checks catalog write permission, and exists requires an undeleted row. The table
      // name comes from two fixed choices.
      case "product","category"->{if(write){if(entity.equals("product"))ProductCatalog.requireWrite(actor);else CategoryCatalog.requireWrite(actor);}if(exists)try(var q=Sql.query(c,"SELECT id FROM business."+(entity.equals("product")?"products":"categories")+" WHERE id=? AND deleted=FALSE",numeric);var r=q.executeQuery()){if(!r.next())throw new ApiFailure(404,"This image target is unavailable.");}}
      default->throw new ApiFailure(400,"This local image target is unsupported.");
    }
  }
  /**
   * Accepts one to twenty distinct positive ids, given as JSON integers or canonical digit
   * strings.
   */
  private List<Long> ids(JsonNode body)throws ApiFailure{if(!body.isArray()||body.isEmpty()||body.size()>20)throw new ApiFailure(400,"Choose between one and twenty image IDs.");ArrayList<Long> ids=new ArrayList<>();for(JsonNode value:body){long id;if(value.isIntegralNumber()&&value.canConvertToLong())id=value.asLong();else if(value.isTextual()&&value.asText().matches("[1-9][0-9]{0,18}"))id=number(value.asText());else throw new ApiFailure(400,"Use distinct numeric image IDs.");if(id<1||ids.contains(id))throw new ApiFailure(400,"Use distinct numeric image IDs.");ids.add(id);}return ids;}

  ObjectNode attach(String token,ObjectNode input,URI peer)throws Exception{
    ProductCatalog.fields(input,Set.of("entity","entity_id","media_ids"));if(!input.path("entity").isTextual()||!input.path("entity_id").isTextual())throw new ApiFailure(400,"Choose an image target.");String entity=input.path("entity").asText(),entityId=input.path("entity_id").asText();List<Long> ids=ids(input.path("media_ids"));
    // Every source is checked before anything is inserted: only active library entries qualify. A
    // target may hold at most 100 active attachments, counting this request.
    return transaction(c->{var actor=actor(c,token);target(c,entity,entityId,actor,true,true);ArrayList<Entry> sources=new ArrayList<>();for(long id:ids){Entry e=entry(c,id);if(e.source!=null||!"ACTIVE".equals(e.status))throw new ApiFailure(409,"Choose active images from the library.");sources.add(e);}try(var q=Sql.query(c,"SELECT COUNT(*) FROM business.media_entries WHERE store_id=? AND entity=? AND entity_id=? AND status='ACTIVE'",storeId,entity,entityId);var r=q.executeQuery()){r.next();if(r.getLong(1)+sources.size()>100)throw new ApiFailure(409,"This target already has the maximum local image attachments.");}
      // Each attachment is a new ACTIVE entry that copies name, ext, tags and the same blob ids,
      // with source_entry_id set to the library entry. No bytes are copied, and deleting the copy
      // later leaves the library entry as it was.
      ObjectNode result=object();ArrayNode content=result.putArray("content");for(Entry e:sources){UUID origin=UUID.randomUUID();long id=Sql.insert(c,"INSERT INTO business.media_entries(store_id,origin_id,media_key,source_entry_id,entity,entity_id,purpose,file_name,ext,tags,raw_blob_id,medium_blob_id,thumbnail_blob_id,uploaded_by_id,created_at,updated_at,status) VALUES(?,?,?,?,?,?,'library',?,?,?,?,?,?,?,?,?,'ACTIVE')",storeId,origin,origin.toString(),e.id,entity,entityId,e.name,e.ext,e.tags,e.raw,e.medium,e.thumbnail,actor.id(),clock.millis(),clock.millis());Entry attached=entry(c,id);event(c,actor,attached);content.add(object().put("media_id",id).put("get_url",readUrl(attached,"medium",actor,LocalAuth.hash(token),peer,false)).put("file_name",attached.name));}return result;});
  }

  ObjectNode delete(String token,JsonNode input)throws Exception{
    List<Long> ids=ids(input);
    // Library entries need library settings, and attached copies need write access to their target
    // but not its existence, so copies on removed products can still be deleted. Every entry is
    // checked before any update. Entries already DELETED are skipped, so repeats succeed, and
    // blobs stay readable through history URLs.
    return transaction(c->{var actor=actor(c,token);ArrayList<Entry> entries=new ArrayList<>();for(long id:ids){Entry e=entry(c,id);if(e.source==null)libraryAccess(actor);else target(c,e.entity,e.entityId,actor,true,false);if(!Set.of("ACTIVE","DELETED").contains(e.status))throw new ApiFailure(409,"This image has not been activated.");entries.add(e);}for(var e:entries)if(!"DELETED".equals(e.status)){Sql.execute(c,"UPDATE business.media_entries SET status='DELETED',revision=revision+1,deleted_by_id=?,deleted_at=?,updated_at=? WHERE id=?",actor.id(),clock.millis(),clock.millis(),e.id);event(c,actor,entry(c,e.id));}return object().put("deleted",true);});
  }

  /**
   * Returns the newest active attachments first, ordered by id.
   */
  private List<Entry> attached(Connection c,String entity,String id,int limit)throws Exception{ArrayList<Entry> result=new ArrayList<>();try(var q=Sql.query(c,"SELECT id FROM business.media_entries WHERE store_id=? AND entity=? AND entity_id=? AND status='ACTIVE' ORDER BY id DESC LIMIT ?",storeId,entity,id,limit);var r=q.executeQuery()){while(r.next())result.add(entry(c,r.getLong(1)));}return result;}
  ObjectNode gallery(String token,String entity,String entityId,Map<String,String> query,URI peer)throws Exception{
    String size=query.getOrDefault("size","medium"),all=query.getOrDefault("all","true");if(!Set.of("raw","medium","thumbnail").contains(size)||!Set.of("true","false").contains(all)||!"library".equals(query.getOrDefault("purpose","library")))throw new ApiFailure(400,"Choose a valid image gallery query.");
    // all=true returns up to 100 attachments, otherwise only the newest one. No attachments gives
    // a null content.
    return transaction(c->{var actor=actor(c,token);target(c,entity,entityId,actor,false,true);var entries=attached(c,entity,entityId,all.equals("true")?100:1);ObjectNode result=object();if(entries.isEmpty())return result.putNull("content");ArrayNode content=result.putArray("content");for(var e:entries)content.add(dto(c,e,size,actor,LocalAuth.hash(token),peer,false));return result;});
  }
  ObjectNode batch(String token,String entity,Map<String,String> query,URI peer)throws Exception{
    String size=query.getOrDefault("size","medium"),all=query.getOrDefault("all","true");if(!Set.of("raw","medium","thumbnail").contains(size)||!Set.of("true","false").contains(all)||!Set.of("product","category","logo").contains(entity)||!"library".equals(query.getOrDefault("purpose","library")))throw new ApiFailure(400,"Choose a valid image query.");
    // The split keeps empty pieces, so a missing ids value or "1,,2" fails number with 400.
    String[] ids=query.getOrDefault("ids","").split(",",-1);if(ids.length>50)throw new ApiFailure(400,"Choose up to fifty image targets.");for(String id:ids)if(number(id)<1)throw new ApiFailure(400,"Choose an existing image target.");
    // The logo check runs first, so another store's id gives 403. A missing target (404) becomes a
    // null entry instead of failing the batch; any other failure aborts it.
    return transaction(c->{var actor=actor(c,token);ObjectNode result=object();ObjectNode content=result.putObject("content");for(String targetId:ids){if(entity.equals("logo")&&!targetId.equals(Long.toString(storeId)))throw new ApiFailure(403,"This logo belongs to another store.");try{target(c,entity,targetId,actor,false,true);}catch(ApiFailure missing){if(missing.status==404){content.putNull(targetId);continue;}throw missing;}var entries=attached(c,entity,targetId,1);if(entries.isEmpty())content.putNull(targetId);else content.put(targetId,readUrl(entries.get(0),size,actor,LocalAuth.hash(token),peer,false));}return result;});
  }

  /**
   * Runs on the caller's connection and returns the newest active attachment id, or null.
   */
  Long saleImage(Connection c,long product)throws Exception{var entries=attached(c,"product",Long.toString(product),1);return entries.isEmpty()?null:entries.get(0).id;}
  ObjectNode categoryInput(Connection c,ObjectNode input)throws Exception{
    String value=input.path("media_key").asText("");
    // A value that does not start with the content path passes through unchanged. The request is
    // refused when a content path appears anywhere else in media_key or base_url.
    if(!value.startsWith(path()+"content/"))if(value.contains(path()+"content/")||input.path("base_url").asText("").contains(path()+"content/"))throw new ApiFailure(400,"Use the media attachment API to change category images.");else return input;
    // Expects id, size and signed token. Only the signature is verified, not expiry, origin or
    // session, to recognise a URL this class minted.
    var parts=value.substring((path()+"content/").length()).split("/",-1);if(parts.length!=3)throw new ApiFailure(400,"Use the media attachment API to change category images.");var signed=parts[2].split("\\.",-1);if(signed.length!=2||!MessageDigest.isEqual(signature(signed[0]).getBytes(StandardCharsets.US_ASCII),signed[1].getBytes(StandardCharsets.US_ASCII)))throw new ApiFailure(400,"The category image reference is invalid.");
    // The entry must be a category attachment for the same category id given in the input.
    var e=entry(c,number(parts[0]));if(!"category".equals(e.entity)||!input.path("id").isIntegralNumber()||!e.entityId.equals(input.path("id").asText()))throw new ApiFailure(400,"This image belongs to another category.");
    // The signed URL is swapped for the stored document's image_key and base_url, or JSON null
    // when absent. A read URL echoed back in an update therefore leaves the category image
    // unchanged.
    try(var q=Sql.query(c,"SELECT document FROM business.categories WHERE id=?",input.path("id").asLong());var r=q.executeQuery()){if(!r.next())throw new ApiFailure(404,"This category is unavailable.");var old=JSON.readTree(r.getString(1));ObjectNode normalized=input.deepCopy();normalized.set("media_key",old.has("image_key")?old.get("image_key"):JSON.nullNode());normalized.set("base_url",old.has("base_url")?old.get("base_url"):JSON.nullNode());return normalized;}
  }

  ObjectNode project(String token,ObjectNode data,String kind,URI peer)throws Exception{
    // Works on a copy. Only the store, product, category and order kinds change it; any other kind
    // returns the copy after authentication. For products, categories and orders, both the single
    // object and each object in the content array are projected.
    return transaction(c->{ObjectNode result=data.deepCopy();var actor=actor(c,token);String session=LocalAuth.hash(token);if(kind.equals("store"))projectStore(c,result,actor,session,peer);else if(kind.equals("product")||kind.equals("category")){var value=result.path(kind);if(value instanceof ObjectNode one)projectEntity(c,one,kind,actor,session,peer);for(JsonNode item:result.path("content"))if(item instanceof ObjectNode object)projectEntity(c,object,kind,actor,session,peer);}else if(kind.equals("order")){var value=result.path("order");if(value instanceof ObjectNode order)projectOrder(c,order,actor,session,peer);for(JsonNode item:result.path("content"))if(item instanceof ObjectNode object)projectOrder(c,object,actor,session,peer);}return result;});
  }
  /**
   * Sets the newest logo's medium URL. When no logo is active but attachments ever existed, it
   * sets an empty string instead.
   */
  private void projectStore(Connection c,ObjectNode value,LocalAuth.Actor actor,String session,URI peer)throws Exception{var entries=attached(c,"logo",Long.toString(storeId),1);if(!entries.isEmpty())value.put("store_logo",readUrl(entries.get(0),"medium",actor,session,peer,false));else if(managed(c,"logo",Long.toString(storeId)))value.put("store_logo","");}
  /**
   * Counts attached copies in any status, deleted included.
   */
  private boolean managed(Connection c,String entity,String id)throws Exception{try(var q=Sql.query(c,"SELECT COUNT(*) FROM business.media_entries WHERE store_id=? AND entity=? AND entity_id=? AND source_entry_id IS NOT NULL",storeId,entity,id);var r=q.executeQuery()){r.next();return r.getLong(1)>0;}}
  /**
   * Objects without a positive integral id are skipped. Managed targets with no active image get
   * their image fields blanked, so values from elsewhere do not show through.
   */
  private void projectEntity(Connection c,ObjectNode value,String entity,LocalAuth.Actor actor,String session,URI peer)throws Exception{if(!value.path("id").isIntegralNumber()||value.path("id").asLong()<1)return;var entries=attached(c,entity,value.path("id").asText(),1);if(entries.isEmpty()){if(managed(c,entity,value.path("id").asText()))if(entity.equals("category"))value.put("base_url","").put("image_key","").putNull("thumbnail");else for(String field:List.of("image","image_url","primary_image","thumbnail"))value.putNull(field);return;}String url=readUrl(entries.get(0),"medium",actor,session,peer,false);if(entity.equals("category"))value.put("thumbnail",url);else value.put("image",url).put("image_url",url).put("primary_image",url).put("thumbnail",url);}
  /**
   * Order items get history-mode URLs, so images whose attachment was deleted since still load.
   * Library entries are skipped, and an id outside this store makes entry throw 404, which fails
   * the whole projection.
   */
  private void projectOrder(Connection c,ObjectNode order,LocalAuth.Actor actor,String session,URI peer)throws Exception{for(JsonNode item:order.path("items"))if(item instanceof ObjectNode row&&row.path("product_media_id").isIntegralNumber()){Entry e=entry(c,row.path("product_media_id").asLong());if(e.source!=null)row.put("product_image",readUrl(e,"medium",actor,session,peer,true));}}
  /**
   * Zeroes the in-memory signing key.
   */
  @Override public void close(){Arrays.fill(key,(byte)0);}
}
