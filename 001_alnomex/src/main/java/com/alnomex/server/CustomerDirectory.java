/*
 * Maintains a business's customer directory, stored as JSON documents in SQL tables: customers,
 * customer groups with a membership table, and per-customer addresses. Loaders parse the stored
 * JSON and overlay the row's columns (id, origin_id, revision, timestamps, flags). Writers
 * strictly validate the request body, write the row and bump its revision, then pass the fresh
 * snapshot to the injected Events sink. Every method works on the caller's Connection, so the
 * caller owns the transaction. Membership and address changes also bump and re-emit the owning
 * customer or group, and guest or reserved-email customers are refused by editable before any
 * edit.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class CustomerDirectory {
    /**
     * Floats are parsed as BigDecimal, so numeric values kept in stored documents survive a
     * read-modify-write without double rounding.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Contact fields that saveCustomer rewrites on every save and that list's q search scans.
     */
    private static final List<String> CONTACTS = List.of("first_name", "last_name", "email", "phone",
            "ig_handle", "twitter_handle", "tiktok_handle", "telegram_handle");
    /**
     * Whitelist for saveCustomer bodies; any other key is a 400. Several keys are accepted here
     * only so that rejectEffects can answer 501 instead of a generic 400.
     */
    private static final Set<String> CUSTOMER_FIELDS = Set.of("id","revision","first_name","last_name","email","phone",
            "ig_handle","twitter_handle","tiktok_handle","telegram_handle","branch_id","platform","business_id",
            "duplicate_check_by","suppress_exception","suppress_duplicate_error","password","send_email_otp",
            "send_sms_otp","attributes","groups","addresses","channel_id","birth_day","birth_month","referral_code");
    /**
     * All address fields are plain text. saveAddress rebuilds the document from this list on every
     * save, so an omitted field is stored as an empty string.
     */
    private static final List<String> ADDRESS_TEXT = List.of("first_name","last_name","phone","email","alt_phone",
            "address","city","post_code","landmark","country_code","region_code","local_area_code",
            "google_place_id","google_map_search_payload");
    /**
     * businessCode is the only business_id a customer body may name; events receives every change
     * snapshot.
     */
    private final Clock clock; private final String businessCode; private final Events events;

    CustomerDirectory(Clock clock, String businessCode, Events events) { this.clock=clock; this.businessCode=businessCode; this.events=events; }

    /**
     * Gate for the directory as a whole; deleteCustomer narrows this further to management roles.
     */
    static void requireAccess(LocalAuth.Actor actor) throws ApiFailure { if (!Set.of("super_admin","admin","manager","associate").contains(actor.role()))
        throw new ApiFailure(403, "Your current role does not include the customer directory."); }

    private static ObjectNode object() { return JSON.createObjectNode(); }
    /**
     * The row columns are written after the JSON is parsed, so a stored document can never
     * override id, origin_id or revision.
     */
    private static ObjectNode saved(ResultSet row) throws Exception { return ((ObjectNode) JSON.readTree(row.getString("document")))
            .put("id", row.getLong("id")).put("origin_id", Sql.uuid(row,"origin_id").toString()).put("revision", row.getLong("revision")); }
    /**
     * Missing and soft-deleted rows both give 404 unless allowDeleted is set. Guest rows get phone
     * "guest" and the guest/system flags, which makes editable reject them.
     */
    private ObjectNode customer(Connection c, long id, boolean allowDeleted) throws Exception {
        try (PreparedStatement query=Sql.query(c, "SELECT * FROM business.customers WHERE id=?", id); ResultSet rows=query.executeQuery()) {
            if (!rows.next() || (!allowDeleted && rows.getBoolean("deleted"))) throw new ApiFailure(404,"This customer is no longer available.");
            ObjectNode result=saved(rows); if (rows.getObject("created_at")!=null) result.put("created_at", rows.getLong("created_at"));
            if (rows.getObject("updated_at")!=null) result.put("updated_at", rows.getLong("updated_at"));
            if (rows.getBoolean("guest")) result.put("phone","guest").put("is_guest",true).put("is_system",true).put("status","active");
            if (rows.getBoolean("deleted")) result.put("deleted",true);
            return result; }
    }
    /**
     * A missing guest row is a server fault (IllegalStateException), not a client error.
     */
    ObjectNode guest(Connection c) throws Exception {
        try (PreparedStatement query=Sql.query(c,"SELECT id FROM business.customers WHERE guest=TRUE AND deleted=FALSE"); ResultSet rows=query.executeQuery()) {
            if (!rows.next()) throw new IllegalStateException("The system customer is missing.");
            return (ObjectNode) object().set("customer", detail(c, rows.getLong(1))); }
    }
    /**
     * Each group is loaded in full through group(), so every entry also carries that group's
     * member id list; addresses() re-checks that the customer exists.
     */
    ObjectNode detail(Connection c, long id) throws Exception { ObjectNode result=customer(c,id,false); result.set("addresses", addresses(c,id));
        ArrayNode groups=result.putArray("groups"); try (PreparedStatement query=Sql.query(c,"SELECT group_id FROM business.customer_group_members WHERE customer_id=? ORDER BY group_id",id); ResultSet rows=query.executeQuery()) {
            while (rows.next()) groups.add(group(c,rows.getLong(1),false)); }
        return result; }
    /**
     * Precondition for every mutation of an existing customer: guest, system and reserved
     * store-email customers stay read-only.
     */
    private static void editable(ObjectNode customer) throws ApiFailure { if (customer.path("is_guest").asBoolean() || customer.path("is_system").asBoolean()
            || customer.path("email").asText().toLowerCase(Locale.ROOT).contains(".store@alnomex")) throw new ApiFailure(412,"Guest and system customers cannot be changed here."); }

    /**
     * Loads every matching customer one at a time, then filters, sorts and pages in memory, so
     * cost grows with the whole table, not with the page size.
     */
    ObjectNode list(Connection c, Map<String,String> query, Long groupId) throws Exception {
        // Pages are zero-based; a non-numeric page or size fails in integer() with 400.
        int page=integer(query.getOrDefault("page","0")), size=integer(query.getOrDefault("size","20")); if (page<0||size<1||size>100) throw new ApiFailure(400,"Choose a valid customer page.");
        String search=query.getOrDefault("q","").trim().toLowerCase(Locale.ROOT), sort=query.getOrDefault("sortField","name"), direction=query.getOrDefault("sortDir","asc");
        if (search.length()>200 || !Set.of("name","id","date","first_name","last_name","email","phone").contains(sort) || !Set.of("asc","desc").contains(direction)) throw new ApiFailure(400,"Choose a valid customer query.");
        // Any limit other than the default "all" is refused with 501.
        if (!"all".equals(query.getOrDefault("limit","all"))) throw new ApiFailure(501,"This customer date filter is not available yet.");
        // group() is called only for its 404 when the group is missing or deleted.
        List<ObjectNode> found=new ArrayList<>(); if (groupId!=null) group(c,groupId,false); String sql=groupId==null
        ? "SELECT id FROM business.customers WHERE deleted=FALSE AND guest=FALSE ORDER BY id"
        : "SELECT c.id FROM business.customers c JOIN business.customer_group_members m ON m.customer_id=c.id WHERE c.deleted=FALSE AND m.group_id=? ORDER BY c.id";
        try (PreparedStatement statement=groupId==null?Sql.query(c,sql):Sql.query(c,sql,groupId); ResultSet rows=statement.executeQuery()) { while (rows.next()) { ObjectNode value=customer(c,rows.getLong(1),false);
            // Reserved store-email customers are hidden only from the ungrouped listing. A search
            // is a lowercase substring match against any contact field, so "ann" matches a
            // first_name "Joanne".
            if ((groupId==null && value.path("email").asText().toLowerCase(Locale.ROOT).contains(".store@alnomex")) || !search.isEmpty() && CONTACTS.stream().noneMatch(key->value.path(key).asText().toLowerCase(Locale.ROOT).contains(search))) continue; found.add(value); } }
        // "name" sorts by first_name in the full listing but by last_name inside a group; "date"
        // maps to created_at.
        String field=sort.equals("name")?(groupId==null?"first_name":"last_name"):sort.equals("date")?"created_at":sort;
        // id and created_at compare as numbers, everything else as case-insensitive text; a
        // customer without created_at sorts as 0.
        Comparator<ObjectNode> comparator=Set.of("id","created_at").contains(field)?Comparator.comparingLong(row->row.path(field).asLong()):Comparator.comparing(row->row.path(field).asText(),String.CASE_INSENSITIVE_ORDER);
        // The id tiebreak keeps the order stable; desc reverses the whole chain, tiebreak
        // included.
        comparator=comparator.thenComparingLong(row->row.path("id").asLong()); found.sort(direction.equals("desc")?comparator.reversed():comparator);
        // Widening to long keeps page*size from overflowing. With 45 matches, size 20, page 3:
        // start=min(60,45)=45 and end=45, so content is empty, is_last_page is true and
        // total_pages=(45+19)/20=3.
        int start=(int) Math.min((long) page*size, found.size()); int end=Math.min(start+size, found.size());
        ObjectNode result=object().put("total_element", found.size()).put("total_pages", (found.size()+size-1)/size).put("page_size",size).put("current_page",page).put("is_first_page",page==0).put("is_last_page",end==found.size());
        // The guest customer is attached only to the ungrouped listing, separate from the paged
        // content.
        ArrayNode content=result.putArray("content"); found.subList(start,end).forEach(content::add); if (groupId==null) result.set("guest", guest(c).path("customer")); return result;
    }

    /**
     * All day boundaries are UTC midnights taken from the injected clock.
     */
    ObjectNode stats(Connection c) throws Exception {
        java.time.LocalDate today=clock.instant().atOffset(java.time.ZoneOffset.UTC).toLocalDate();
        // end is the last millisecond of today, so rows timestamped in the future are left out of
        // the period counts.
        long dayStart=millis(today), monthStart=millis(today.withDayOfMonth(1)), yearStart=millis(today.withDayOfYear(1)), end=millis(today.plusDays(1))-1;
        long total=0, day=0, month=0, year=0; Map<java.time.LocalDate,Long> counts=new TreeMap<>();
        try (PreparedStatement query=Sql.query(c,"SELECT id,created_at FROM business.customers WHERE deleted=FALSE AND guest=FALSE"); ResultSet rows=query.executeQuery()) {
            while (rows.next()) { if (customer(c,rows.getLong(1),false).path("email").asText().toLowerCase(Locale.ROOT).contains(".store@alnomex")) continue; total++; if (rows.getObject(2)==null) continue; long date=rows.getLong(2);
                counts.merge(java.time.Instant.ofEpochMilli(date).atOffset(java.time.ZoneOffset.UTC).toLocalDate(),1L,Long::sum);
                // A customer created on the 1st of the current month counts toward month and year
                // but toward today only when today is the 1st; future-dated rows still land in the
                // graph map.
                if (date<=end) { if (date>=dayStart) day++; if (date>=monthStart) month++; if (date>=yearStart) year++; } } }
        ObjectNode result=object().put("total_count",total).put("today_count",day).put("month_count",month).put("year_count",year);
        ObjectNode graph=result.putObject("graph").put("title","Customer Count Report ("+today.getMonth()+" "+today.getYear()+")")
                .put("subtitle","Customer count per day since the beginning of the month, compared to the same period last month.");
        // The current series covers the 1st through today.
        ArrayNode series=graph.putArray("series"); series.add(series(counts,today.withDayOfMonth(1),today,"Last "+today.getDayOfMonth()+" day(s)."));
        // The comparison series stops at the same day last month; minusMonths clamps, so on March
        // 31 it runs to the last day of February.
        series.add(series(counts,today.minusMonths(1).withDayOfMonth(1),today.minusMonths(1),"Same period last month."));
        return result; }
    /**
     * counts is a TreeMap, so points come out in date order. Only days with at least one new
     * customer appear; empty days are skipped, not zero-filled.
     */
    private static ObjectNode series(Map<java.time.LocalDate,Long> counts, java.time.LocalDate start, java.time.LocalDate end, String name) {
        ObjectNode result=object().put("name",name); ArrayNode values=result.putArray("data"), axis=result.putArray("x-axis");
        counts.forEach((date,count)->{ if (!date.isBefore(start)&&!date.isAfter(end)) { values.add(count); axis.add(date.toString()); } }); return result; }
    private static long millis(java.time.LocalDate date) { return date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(); }

    /**
     * Create and update share this flow: whitelist, side-effect rejection, revision check, contact
     * validation, duplicate check, branch handling, then write, reload and emit.
     */
    ObjectNode saveCustomer(Connection c, LocalAuth.Actor actor, ObjectNode body, boolean update) throws Exception {
        // A business_id that is present must be text equal to this host's businessCode; null or
        // absent passes.
        fields(body,CUSTOMER_FIELDS); if (body.hasNonNull("business_id") && (!body.path("business_id").isTextual()||!businessCode.equals(body.path("business_id").asText()))) throw new ApiFailure(403,"This business is outside the local host's authority.");
        // An update needs a positive id in the body; a create must not carry one.
        rejectEffects(body); long id=update?id(body.path("id")):0; if (!update && body.hasNonNull("id")) throw new ApiFailure(400,"Creation does not accept an existing customer ID.");
        // The revision check is optimistic and runs only when the body supplies a revision.
        ObjectNode previous=update?customer(c,id,false):object(); if (update) { editable(previous); revision(body,previous); }
        // Starting from the stored document keeps fields the body cannot set (status,
        // registered_by, reward points) across updates. Identity columns and the derived addresses
        // and groups are stripped because they come from columns and tables.
        ObjectNode document=previous.deepCopy(); document.remove(List.of("id","origin_id","revision","addresses","groups"));
        // Every contact is overwritten, so an update that omits one clears it; first_name is
        // required.
        for (String field:CONTACTS) document.put(field,text(body,field,250,field.equals("first_name")));
        String email=document.path("email").asText(),phone=document.path("phone").asText(); if (email.isBlank()&&phone.isBlank()) throw new ApiFailure(400,"Add an email address or phone number.");
        // Reserved contacts are refused so that no ordinary customer can look like a system or
        // guest customer to editable or list.
        if (!email.isEmpty()&&!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new ApiFailure(400,"Enter a valid email address."); if (email.toLowerCase(Locale.ROOT).contains(".store@alnomex")||phone.equalsIgnoreCase("guest")) throw new ApiFailure(412,"These contacts are reserved for system customers.");
        // Up to 10 characters, defaulting to BOTH when blank.
        String duplicateBy=text(body,"duplicate_check_by",10,false); if (duplicateBy.isEmpty()) duplicateBy="BOTH";
        if (!CloudContractEnums.contains("account.CustomerDuplicateCheckBy",duplicateBy)) throw new ApiFailure(400,"Choose a valid duplicate check.");
        // The mode is validated first, then forced to BOTH on every update and on NONE. A create
        // sent with "EMAIL" checks email only, but one sent with "NONE" still checks both.
        if (update||duplicateBy.equals("NONE")) duplicateBy="BOTH";
        // suppress_exception wins when present; otherwise suppress_duplicate_error decides, and
        // the default is false.
        Long duplicate=duplicate(c,id,email,phone,duplicateBy); boolean suppress=bool(body,"suppress_exception",bool(body,"suppress_duplicate_error",false));
        // A suppressed duplicate on create returns the existing customer and writes nothing; an
        // update never suppresses.
        if (duplicate!=null) { if (!update&&suppress) return (ObjectNode) object().set("customer", detail(c,duplicate)); throw new ApiFailure(409,"A customer with these contacts already exists. Search the directory instead."); }
        // A null branch_id is stored as null. A non-null value must be a valid id and, on update,
        // must equal the stored one; any other non-null value, including every create, gets 501.
        if (body.has("branch_id")) { if (body.hasNonNull("branch_id")) { id(body.path("branch_id")); if (!update || !body.path("branch_id").equals(previous.path("branch_id"))) throw new ApiFailure(501,"Customer branch assignment is not available yet."); } document.set("branch_id",body.path("branch_id")); }
        // Create-only defaults: the registering actor, active status, unverified contacts and zero
        // points.
        if (!update) { document.put("platform",text(body,"platform",100,false)).put("status","active").put("email_verified",false).put("phone_verified",false).put("registered_by",actor.id()).put("registered_by_role",actor.role()).put("current_reward_points",0);
            // id() already rejects 0, so a birth_day must be 1 to 31.
            if (body.hasNonNull("birth_day")) { long birth=id(body.path("birth_day")); if (birth>31) throw new ApiFailure(400,"Choose a valid birth day."); document.put("birth_day",birth); }
            if (body.has("birth_month")) document.put("birth_month",text(body,"birth_month",50,false));
            if (body.has("referral_code")) document.put("referral_code",text(body,"referral_code",250,false));
            id=Sql.insert(c,"INSERT INTO business.customers(origin_id,document,created_at,updated_at) VALUES(?,?,?,?)",java.util.UUID.randomUUID(),document.toString(),clock.millis(),clock.millis()); }
        else Sql.execute(c,"UPDATE business.customers SET document=?,revision=revision+1,updated_at=? WHERE id=?",document.toString(),clock.millis(),id);
        // The row is reloaded so the emitted snapshot and the response carry the new id and
        // revision.
        ObjectNode result=detail(c,id); emit(c,actor,"customer",result); return (ObjectNode) object().set("customer",result);
    }
    /**
     * Password and OTP requests are refused with 501 rather than ignored.
     */
    private static void rejectEffects(ObjectNode body) throws ApiFailure { if (body.hasNonNull("password")||bool(body,"send_email_otp",false)||bool(body,"send_sms_otp",false))
            throw new ApiFailure(501,"Customer login and external verification are not available on this local server.");
        // attributes must be an object and groups and addresses arrays; empty ones pass, and
        // non-empty ones are sent to their dedicated actions with 501.
        for (String field:List.of("attributes","groups","addresses")) { JsonNode value=body.path(field); if (value.isMissingNode()||value.isNull()) continue; if (field.equals("attributes")?!value.isObject():!value.isArray()) throw new ApiFailure(400,"Review the customer metadata."); if (!value.isEmpty()) throw new ApiFailure(501,"Save customer groups and addresses using their dedicated actions."); }
        if (body.hasNonNull("channel_id")) throw new ApiFailure(501,"Customer channel attribution is not available yet."); }
    /**
     * Scans every other non-deleted customer. Email matches ignore case; phone must match exactly.
     * Email is checked first, so when both collide the email match's id is returned.
     */
    private Long duplicate(Connection c, long except, String email, String phone, String mode) throws Exception {
        List<ObjectNode> existing=new ArrayList<>();
        try (PreparedStatement query=Sql.query(c,"SELECT id FROM business.customers WHERE id<>? AND deleted=FALSE",except); ResultSet rows=query.executeQuery()) { while (rows.next()) existing.add(customer(c,rows.getLong(1),false)); }
        if (!mode.equals("PHONE")&&!email.isEmpty()) for (ObjectNode value:existing) if (email.equalsIgnoreCase(value.path("email").asText())) return value.path("id").asLong();
        if (!mode.equals("EMAIL")&&!phone.isEmpty()) for (ObjectNode value:existing) if (phone.equals(value.path("phone").asText())) return value.path("id").asLong();
        return null; }

    /**
     * Order matters: memberships go first, with each affected group bumped; then addresses are
     * soft-deleted; then the customer row. The final emit uses allowDeleted because customer()
     * would otherwise 404.
     */
    ObjectNode deleteCustomer(Connection c, LocalAuth.Actor actor, long id) throws Exception {
        if (!Set.of("super_admin","admin","manager").contains(actor.role())) throw new ApiFailure(403,"Only store management can delete a customer.");
        ObjectNode value=customer(c,id,false); editable(value); List<Long> groupIds=new ArrayList<>();
        // Group ids are collected before the delete so every affected group can still be bumped
        // and re-emitted.
        try (PreparedStatement query=Sql.query(c,"SELECT group_id FROM business.customer_group_members WHERE customer_id=?",id); ResultSet rows=query.executeQuery()) { while (rows.next()) groupIds.add(rows.getLong(1)); }
        Sql.execute(c,"DELETE FROM business.customer_group_members WHERE customer_id=?",id); for (long groupId:groupIds) changedGroup(c,actor,groupId);
        List<Long> addressIds=new ArrayList<>(); for (JsonNode address:addresses(c,id)) addressIds.add(address.path("id").asLong());
        // deleteAddress runs editable and changedCustomer each time, so the customer's revision
        // rises once per address before the final delete bump.
        for (long addressId:addressIds) deleteAddress(c,actor,id,addressId);
        Sql.execute(c,"UPDATE business.customers SET deleted=TRUE,revision=revision+1,updated_at=? WHERE id=?",clock.millis(),id);
        emit(c,actor,"customer",customer(c,id,true)); return object(); }

    /**
     * Unlike customer(), both timestamps are read unconditionally. The member ids are listed in
     * ascending order, and customer_count is their number.
     */
    ObjectNode group(Connection c, long id, boolean allowDeleted) throws Exception { ObjectNode value;
        try (PreparedStatement query=Sql.query(c,"SELECT * FROM business.customer_groups WHERE id=?",id); ResultSet rows=query.executeQuery()) {
            if (!rows.next()||(!allowDeleted&&rows.getBoolean("deleted"))) throw new ApiFailure(404,"This customer group is no longer available.");
            value=saved(rows).put("created_at",rows.getLong("created_at")).put("updated_at",rows.getLong("updated_at")); if (rows.getBoolean("deleted")) value.put("deleted",true); }
        ArrayNode ids=value.putArray("customers");
        try (PreparedStatement query=Sql.query(c,"SELECT customer_id FROM business.customer_group_members WHERE group_id=? ORDER BY customer_id",id); ResultSet rows=query.executeQuery()) { while (rows.next()) ids.add(rows.getLong(1)); }
        return value.put("customer_count",(long) ids.size()); }
    /**
     * Groups are not paged: one page holds every non-deleted group, and current_page is 1 here
     * while list() counts pages from 0.
     */
    ObjectNode groups(Connection c) throws Exception { ObjectNode result=object(); ArrayNode content=result.putArray("content");
        try (PreparedStatement query=Sql.query(c,"SELECT id FROM business.customer_groups WHERE deleted=FALSE ORDER BY id"); ResultSet rows=query.executeQuery()) { while (rows.next()) content.add(group(c,rows.getLong(1),false)); }
        return result.put("total_elements",(long) content.size()).put("total_pages",1).put("page_size",content.size()).put("current_page",1).put("is_first_page",true).put("is_last_page",true); }
    /**
     * Creates a group, or renames or redescribes one; members can be seeded only on create.
     */
    ObjectNode saveGroup(Connection c, LocalAuth.Actor actor, Long requestedId, ObjectNode body) throws Exception {
        // A body id is allowed only on update and must equal the id in the path.
        fields(body,Set.of("id","revision","group_name","description","customers")); if ((requestedId==null&&body.hasNonNull("id")) || (requestedId!=null&&body.hasNonNull("id")&&requestedId!=id(body.path("id")))) throw new ApiFailure(400,"Review the group ID.");
        ObjectNode previous=requestedId==null?object():group(c,requestedId,false); if (requestedId!=null) revision(body,previous); String name=text(body,"group_name",250,true), description=text(body,"description",250,false);
        // Group names are unique among non-deleted groups, ignoring case; the group being updated
        // is excluded from its own check.
        try (PreparedStatement query=Sql.query(c,"SELECT id,document FROM business.customer_groups WHERE deleted=FALSE"); ResultSet rows=query.executeQuery()) { while (rows.next()) if (rows.getLong(1)!=(requestedId==null?0:requestedId) && name.equalsIgnoreCase(JSON.readTree(rows.getString(2)).path("group_name").asText())) throw new ApiFailure(409,"A customer group with this name already exists."); }
        // Repeated member ids collapse in the set. Every member must exist and be editable before
        // anything is written.
        LinkedHashSet<Long> members=body.hasNonNull("customers")?ids(body.path("customers"),true):new LinkedHashSet<>(); for (long member:members) editable(customer(c,member,false)); if (requestedId!=null && !members.isEmpty()) throw new ApiFailure(400,"Use the membership action to change group members.");
        // The document holds only name and description, so any other stored group field is dropped
        // on update.
        ObjectNode document=object().put("group_name",name).put("description",description); long id; if (requestedId==null) id=Sql.insert(c,"INSERT INTO business.customer_groups(origin_id,document,created_at,updated_at) VALUES(?,?,?,?)",java.util.UUID.randomUUID(),document.toString(),clock.millis(),clock.millis());
        else { id=requestedId; Sql.execute(c,"UPDATE business.customer_groups SET document=?,revision=revision+1,updated_at=? WHERE id=?",document.toString(),clock.millis(),id); }
        // Memberships are inserted only after the group row exists, and each seeded customer is
        // bumped and re-emitted.
        for (long member:members) { Sql.execute(c,"INSERT INTO business.customer_group_members(group_id,customer_id) VALUES(?,?)",id,member); changedCustomer(c,actor,member); }
        ObjectNode result=group(c,id,false); emit(c,actor,"customer_group",result); return (ObjectNode) object().set("group",result); }
    /**
     * Adding uses INSERT ... WHERE NOT EXISTS, so re-adding a member affects 0 rows, as does
     * removing a non-member. Only real changes bump the customer, and the group is bumped once at
     * most.
     */
    ObjectNode membership(Connection c, LocalAuth.Actor actor, long groupId, JsonNode body, boolean add) throws Exception {
        group(c,groupId,false); LinkedHashSet<Long> ids=ids(body,false); for (long id:ids) editable(customer(c,id,false)); boolean changed=false;
        for (long id:ids) { int effect=add?Sql.execute(c,"INSERT INTO business.customer_group_members(group_id,customer_id) SELECT ?,? WHERE NOT EXISTS (SELECT 1 FROM business.customer_group_members WHERE group_id=? AND customer_id=?)",groupId,id,groupId,id):Sql.execute(c,"DELETE FROM business.customer_group_members WHERE group_id=? AND customer_id=?",groupId,id); if (effect!=0) { changed=true; changedCustomer(c,actor,id); } }
        if (changed) changedGroup(c,actor,groupId); return object(); }
    /**
     * A group can be deleted only when it has no members; the final emit needs allowDeleted.
     */
    ObjectNode deleteGroup(Connection c, LocalAuth.Actor actor, long id) throws Exception { ObjectNode value=group(c,id,false); if (value.path("customer_count").asLong()!=0) throw new ApiFailure(409,"Remove the group's customers before deleting it.");
        Sql.execute(c,"UPDATE business.customer_groups SET deleted=TRUE,revision=revision+1,updated_at=? WHERE id=?",clock.millis(),id); emit(c,actor,"customer_group",group(c,id,true)); return object(); }
    /**
     * Bumps and re-emits a group after a membership change without touching its document.
     */
    private void changedGroup(Connection c, LocalAuth.Actor actor, long id) throws Exception { Sql.execute(c,"UPDATE business.customer_groups SET revision=revision+1,updated_at=? WHERE id=?",clock.millis(),id); emit(c,actor,"customer_group",group(c,id,false)); }
    /**
     * Bumps and re-emits a customer after a group or address change so listeners see the new
     * detail.
     */
    private void changedCustomer(Connection c, LocalAuth.Actor actor, long id) throws Exception { Sql.execute(c,"UPDATE business.customers SET revision=revision+1,updated_at=? WHERE id=?",clock.millis(),id); emit(c,actor,"customer",detail(c,id)); }

    /**
     * Fails with 404 for a deleted customer; deleted addresses are left out.
     */
    ArrayNode addresses(Connection c,long customerId) throws Exception { customer(c,customerId,false); ArrayNode result=JSON.createArrayNode();
        try (PreparedStatement query=Sql.query(c,"SELECT * FROM business.customer_addresses WHERE customer_id=? AND deleted=FALSE ORDER BY id",customerId); ResultSet rows=query.executeQuery()) { while (rows.next()) result.add(saved(rows).put("is_default",rows.getBoolean("is_default"))); }
        return result; }
    /**
     * Scoped to the customer, so another customer's address id is a 404. Deleted addresses are
     * still returned, with a deleted marker.
     */
    private ObjectNode address(Connection c,long customerId,long id) throws Exception { try (PreparedStatement query=Sql.query(c,"SELECT * FROM business.customer_addresses WHERE customer_id=? AND id=?",customerId,id); ResultSet rows=query.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404,"This address is outside the customer's address book.");
            ObjectNode result=saved(rows).put("is_default",rows.getBoolean("is_default")); if (rows.getBoolean("deleted")) result.put("deleted",true); return result; } }
    /**
     * The whole address document is replaced on each save; nothing is merged from the previous
     * version.
     */
    ObjectNode saveAddress(Connection c,LocalAuth.Actor actor,long customerId,ObjectNode body,boolean update) throws Exception {
        editable(customer(c,customerId,false)); HashSet<String> allowed=new HashSet<>(ADDRESS_TEXT); allowed.addAll(Set.of("id","revision","is_default")); fields(body,allowed);
        long id=update?id(body.path("id")):0; if (!update&&body.hasNonNull("id")) throw new ApiFailure(400,"Creation does not accept an existing address ID.");
        if (update) { ObjectNode previous=address(c,customerId,id); if (previous.path("deleted").asBoolean()) throw new ApiFailure(404,"This address is no longer available."); revision(body,previous); }
        // Limits: 400 characters for address, 5000 for the map payload, 200 for the rest;
        // first_name is required.
        ObjectNode document=object(); for (String field:ADDRESS_TEXT) document.put(field,text(body,field,field.equals("address")?400:field.equals("google_map_search_payload")?5000:200,field.equals("first_name")));
        // Only one default address per customer. On create id is still 0 here, so no existing
        // address is excluded from the clearing.
        boolean isDefault=bool(body,"is_default",false); if (isDefault) { List<Long> changed=new ArrayList<>();
            // The other defaults are collected before any update so each cleared address can be
            // emitted separately.
            try (PreparedStatement query=Sql.query(c,"SELECT id FROM business.customer_addresses WHERE customer_id=? AND deleted=FALSE AND is_default=TRUE AND id<>?",customerId,id); ResultSet rows=query.executeQuery()) { while (rows.next()) changed.add(rows.getLong(1)); }
            for (long other:changed) { Sql.execute(c,"UPDATE business.customer_addresses SET is_default=FALSE,revision=revision+1 WHERE id=?",other); emit(c,actor,"customer_address",address(c,customerId,other)); } }
        // is_default falls back to false, so an update that omits it clears this address's default
        // flag.
        if (!update) id=Sql.insert(c,"INSERT INTO business.customer_addresses(origin_id,customer_id,document,is_default) VALUES(?,?,?,?)",java.util.UUID.randomUUID(),customerId,document.toString(),isDefault);
        else Sql.execute(c,"UPDATE business.customer_addresses SET document=?,is_default=?,revision=revision+1 WHERE id=? AND customer_id=?",document.toString(),isDefault,id,customerId);
        // The saved address is emitted first, then the owning customer is bumped.
        emit(c,actor,"customer_address",address(c,customerId,id)); changedCustomer(c,actor,customerId); return (ObjectNode) object().set("addresses",addresses(c,customerId)); }
    /**
     * Rejects guest and system owners first, then addresses that are already deleted.
     */
    ObjectNode deleteAddress(Connection c,LocalAuth.Actor actor,long customerId,long id) throws Exception { editable(customer(c,customerId,false)); ObjectNode value=address(c,customerId,id); if (value.path("deleted").asBoolean()) throw new ApiFailure(404,"This address is no longer available.");
        // Deleting also clears is_default, so a deleted address is never left as the default.
        Sql.execute(c,"UPDATE business.customer_addresses SET deleted=TRUE,is_default=FALSE,revision=revision+1 WHERE id=? AND customer_id=?",id,customerId); emit(c,actor,"customer_address",address(c,customerId,id)); changedCustomer(c,actor,customerId);
        return (ObjectNode) object().set("addresses",addresses(c,customerId)); }
    /**
     * The snapshot is a deep copy. Address snapshots gain their customer_id from the row, and
     * origin_id must parse as a UUID.
     */
    private void emit(Connection c,LocalAuth.Actor actor,String kind,ObjectNode value) throws Exception { ObjectNode snapshot=value.deepCopy(); if (kind.equals("customer_address")) try (PreparedStatement query=Sql.query(c,"SELECT customer_id FROM business.customer_addresses WHERE id=?",value.path("id").asLong()); ResultSet rows=query.executeQuery()) { rows.next(); snapshot.put("customer_id",rows.getLong(1)); } events.write(c,actor,kind,value.path("id").asLong(),java.util.UUID.fromString(value.path("origin_id").asText()),value.path("revision").asLong(),snapshot); }
    /**
     * Accepts 1 to 1000 ids, or 0 when allowEmpty is set; duplicates collapse and first-seen order
     * is kept.
     */
    private static LinkedHashSet<Long> ids(JsonNode body,boolean allowEmpty) throws ApiFailure { if (!body.isArray()||body.size()>1000||(!allowEmpty&&body.isEmpty())) throw new ApiFailure(400,"Choose a valid customer list."); LinkedHashSet<Long> result=new LinkedHashSet<>(); for (JsonNode value:body) result.add(id(value)); return result; }
    /**
     * Zero is rejected, so every id this returns is nonzero.
     */
    private static long id(JsonNode value) throws ApiFailure { long id=OperationalStore.positiveOrZero(value); if (id==0) throw new ApiFailure(400,"Choose a valid record ID."); return id; }
    /**
     * Only used for paging values, so any parse failure is reported as a bad page.
     */
    private static int integer(String value) throws ApiFailure { try { return Integer.parseInt(value); } catch (NumberFormatException invalid) { throw new ApiFailure(400,"Choose a valid page."); } }
    private static void fields(ObjectNode body,Set<String> allowed) throws ApiFailure { Iterator<String> keys=body.fieldNames(); while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new ApiFailure(400,"The request contains unsupported fields."); }
    /**
     * Missing or null gives an empty string. Length is checked after trimming, and NUL characters
     * are rejected. Outside the map payload, anything shaped like a tag is rejected: "1<2 and 3>2"
     * fails because "<2 and 3>" matches, while "a < b" passes.
     */
    private static String text(ObjectNode body,String field,int max,boolean required) throws ApiFailure { JsonNode value=body.path(field); if (!value.isMissingNode()&&!value.isNull()&&!value.isTextual()) throw new ApiFailure(400,"Review the text fields."); String text=value.asText("").trim(); if (text.length()>max||(required&&text.isEmpty())||text.indexOf(0)>=0||(!field.equals("google_map_search_payload")&&text.matches("(?s).*<[^>]+>.*"))) throw new ApiFailure(400,"Review the text fields."); return text; }
    /**
     * Only JSON booleans count; the string "true" is a 400.
     */
    private static boolean bool(ObjectNode body,String field,boolean fallback) throws ApiFailure { JsonNode value=body.path(field); if (value.isMissingNode()||value.isNull()) return fallback; if (!value.isBoolean()) throw new ApiFailure(400,"Review the boolean fields."); return value.booleanValue(); }
    /**
     * A revision of 0 fails inside id() with 400 rather than 409.
     */
    private static void revision(ObjectNode body,ObjectNode current) throws ApiFailure { if (body.hasNonNull("revision")&&id(body.path("revision"))!=current.path("revision").asLong()) throw new ApiFailure(409,"This record changed. Refresh it before saving."); }

    /**
     * Sink for change snapshots, called with the same Connection so events share the caller's
     * transaction.
     */
    @FunctionalInterface interface Events { void write(Connection c,LocalAuth.Actor actor,String kind,long id,java.util.UUID originId,long revision,JsonNode snapshot) throws Exception; }
}
