/*
 * Restores the business schema from a source connection into a target connection inside one target
 * transaction, after checking that both sides agree on table inventory, column definitions,
 * migration history, store identity and foreign keys. apply runs every check first, then empties
 * portable and reset tables on the target and streams each portable table row by row from source
 * to target. While copying, it rewrites operator ids in plain columns and inside JSON snapshot
 * columns through the map built by operatorIds. The target's owner operator row is kept, and the
 * source owner is mapped onto it. Then apply prunes incomplete media, rebinds the host profile and
 * commits. Commit, rollback and session-reset failures surface as three distinct exception types.
 */
package com.alnomex.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.server.backup.RestorePolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class RestoreProjection {
    /**
     * rows maps each restored table to its final row count and preservedOwnerId is the target
     * owner id that was kept; Map.copyOf makes the map unmodifiable and does not keep the copy
     * order of the LinkedHashMap that apply builds.
     */
    record Result(Map<String, Long> rows, long preservedOwnerId) {
        Result {
            rows = Map.copyOf(rows);
        }
    }
    @FunctionalInterface
    interface BeforeCommit {
        void run() throws Exception;
    }

    /**
     * Seven information_schema attributes of one column after normalization; record equality
     * compares the full definition, which is how apply demands identical source and target
     * columns.
     */
    private record Column(String name,String columnType,String nullable,
                          String extra,String generationExpression,
                          String characterSet,String collation) {
        /**
         * Any extra value containing GENERATED, in any letter case, marks the column as one the
         * copy leaves out of both the SELECT and the INSERT.
         */
        boolean generated() {
            return extra.toUpperCase(Locale.ROOT).contains("GENERATED");
        }
    }
    /**
     * version is the highest migration version and checksum is the SHA-256 hex digest over the
     * whole ordered migration history.
     */
    private record SchemaFacts(int version,String checksum){}
    private record Host(long storeId,String profile){}
    /**
     * One constraint with its columns in ordinal order; list equality between source and target
     * constraint lists also compares their order.
     */
    private record ForeignKey(String child,String parent,List<String> childColumns,List<String> parentColumns,
                              String updateRule,String deleteRule){}
    /**
     * rootOperator true means the whole JSON document must be an object whose own id is a required
     * operator id.
     */
    private record OperatorJson(boolean rootOperator){}

    /**
     * Duplicate keys and trailing content after the value both fail parsing, so a snapshot cannot
     * carry two values for one id field or extra text that the rewrite would drop.
     */
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    /**
     * Columns holding operator ids directly; bind remaps their values through the operator id map,
     * while operators.id itself is handled in operatorReference.
     */
    private static final Map<String,Set<String>> OPERATOR_REFERENCES = Map.of(
            "product_stock_history",Set.of("actor_id"),
            "registers",Set.of("actor_id"),
            "register_reconciliations",Set.of("actor_id"),
            "orders",Set.of("actor_id"),
            "manual_payments",Set.of("actor_id"),
            "media_entries",Set.of("uploaded_by_id","deleted_by_id"),
            "dining_sessions",Set.of("staff_id","closed_staff_id","cancel_staff_id"));
    /**
     * Text columns holding JSON whose embedded operator ids are rewritten during the copy; only
     * the dining_sessions staff columns require an operator object at the root.
     */
    private static final Map<String,Map<String,OperatorJson>> OPERATOR_JSON = Map.ofEntries(
            Map.entry("product_stock_history",Map.of("snapshot",new OperatorJson(false))),
            Map.entry("customers",Map.of("document",new OperatorJson(false))),
            Map.entry("registers",Map.of("close_snapshot",new OperatorJson(false))),
            Map.entry("register_reconciliations",Map.of("document",new OperatorJson(false))),
            Map.entry("dining_sessions",Map.of("staff_json",new OperatorJson(true),"closed_staff_json",new OperatorJson(true),
                    "cancel_staff_json",new OperatorJson(true))),
            Map.entry("orders",Map.of("document",new OperatorJson(false))),
            Map.entry("order_line_ledger",Map.of("document",new OperatorJson(false))),
            Map.entry("order_return_records",Map.of("document",new OperatorJson(false),
                    "request_snapshot",new OperatorJson(false))),
            Map.entry("order_return_items",Map.of("document",new OperatorJson(false))),
            Map.entry("manual_payments",Map.of("document",new OperatorJson(false))),
            Map.entry("manual_payment_corrections",Map.of("document",new OperatorJson(false))));
    /**
     * Field names, at any depth of a snapshot, whose non-null value must be an operator id and is
     * replaced by its mapped id.
     */
    private static final Set<String> OPERATOR_ID_FIELDS = Set.of("user_id","staff_id","actor_id","registered_by",
            "created_by_user_id","deleted_by_user_id","approved_by_user_id","corrected_by_user_id",
            "reconciled_by_user_id","reconciled_by_staff_id","cacel_staff_id");
    /**
     * Field names whose non-null value must be an object carrying a required operator id.
     */
    private static final Set<String> OPERATOR_OBJECT_FIELDS = Set.of("staff","creator_staff","deleter_staff",
            "approver_staff","cancel_staff","deleted_by","closed_by","event_staff");

    private RestoreProjection(){}

    /**
     * Validation runs entirely before the target is touched, so a rejected backup leaves the
     * target unchanged; only the staging steps run inside the transaction. beforeCommit may be
     * null.
     */
    static Result apply(Connection target,Connection source,long expectedStore,int expectedVersion,
                        String expectedChecksum,BeforeCommit beforeCommit) throws Exception {
        // The checksum must be 64 lowercase hex digits, the same form schema produces with
        // HexFormat, so an uppercase value can never match; a null checksum throws
        // NullPointerException here.
        if(expectedStore<=0 || expectedVersion<=0 || !expectedChecksum.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Invalid restore compatibility facts.");
        RestorePolicy.validateInventory(tables(target)); RestorePolicy.validateInventory(tables(source));
        // For each table the policy names, column names are checked first and then the full
        // ordered definitions, so a reordered, retyped or recollated column fails the restore.
        for(String table:RestorePolicy.tables().keySet()){
            var sourceColumns=columns(source,table);
            var targetColumns=columns(target,table);
            RestorePolicy.validateColumns(table,names(sourceColumns),names(targetColumns));
            if(!sourceColumns.equals(targetColumns))
                throw new IOException("The backup column definitions are incompatible.");
        }
        var sourceSchema=schema(source); var targetSchema=schema(target);
        // Both histories must match the same expected version and checksum, which means source and
        // target have identical migration rows.
        if(sourceSchema.version()!=expectedVersion||targetSchema.version()!=expectedVersion||
                !sourceSchema.checksum().equals(expectedChecksum)||!targetSchema.checksum().equals(expectedChecksum))
            throw new IOException("The backup schema is not compatible with this Workstation version.");
        var sourceHost=host(source); var targetHost=host(target);
        // Both sides must belong to the expected store; only the source profile is carried over,
        // later, by the host update.
        if(sourceHost.storeId()!=expectedStore||targetHost.storeId()!=expectedStore)
            throw new IOException("The backup belongs to a different store.");
        // The target's cloud owner id finds the owner inside the backup, and its local owner id is
        // the operator row that survives the restore.
        long targetCloud=singleLong(target,"SELECT owner_cloud_id FROM business.host_setup WHERE id=1");
        long originalTargetOwner=singleLong(target,"SELECT owner_local_id FROM business.host_setup WHERE id=1");
        long sourceOwner=ownerFor(source,targetCloud);
        // The id map is built before anything is written, so any reference to an operator the map
        // lacks fails during the copy and rolls back.
        Map<Long,Long> operatorIds=operatorIds(source,sourceOwner,originalTargetOwner);
        validateStoreScope(source,expectedStore); validateMedia(source);
        // The target's constraints are the reference set: the source must declare exactly the same
        // ones, and its data is then checked against them because key checks are off while
        // staging.
        validateDiningReferences(source); var trustedConstraints=foreignKeys(target);
        if(!foreignKeys(source).equals(trustedConstraints))
            throw new IOException("The backup foreign-key definitions are incompatible.");
        validateForeignKeys(source,trustedConstraints);
        boolean autoCommit=target.getAutoCommit();
        LinkedHashMap<String,Long> counts=new LinkedHashMap<>();
        Throwable primaryFailure=null;
        boolean commitAttempted=false;
        boolean commitConfirmed=false;
        boolean rollbackUncertain=false;
        try{
            // With foreign-key checks off for this session, deletes and inserts can run in policy
            // order regardless of parent and child; validateForeignKeys stands in for that check.
            target.setAutoCommit(false); execute(target,"SET FOREIGN_KEY_CHECKS=0");
            for(String table:RestorePolicy.portableTables()){
                // The target owner row is the only operator row kept, and copy skips the source
                // owner so no id clashes with it.
                if(table.equals("operators"))execute(target,"DELETE FROM business.operators WHERE id<>"+originalTargetOwner);
                else execute(target,"DELETE FROM business.`"+table+"`");
            }
            // Reset tables are only emptied; nothing is copied into them.
            for(String table:RestorePolicy.resetTables())execute(target,"DELETE FROM business.`"+table+"`");
            for(String table:RestorePolicy.portableTables()){
                var sourceColumns=columns(source,table).stream().filter(c->!c.generated()).toList();
                long copied=copy(source,target,table,sourceColumns,operatorIds,sourceOwner);
                counts.put(table,copied);
                // For operators, copy adds one for the kept owner row; for example, 5 source
                // operators including the owner give 4 inserts, a returned count of 5 and 5 target
                // rows.
                if(copied!=count(target,"SELECT COUNT(*) FROM business.`"+table+"`"))
                    throw new IOException("The staged restore row count does not match.");
            }
            // Runs after all tables are copied and overwrites the media counts with the pruned
            // totals.
            normalizeMedia(target,counts);
            try(var update=target.prepareStatement("UPDATE business.host SET profile=? WHERE id=1")){
                update.setString(1,sourceHost.profile());
                if(update.executeUpdate()!=1)throw new IOException("The target store profile could not be rebound.");
            }
            if(beforeCommit!=null)beforeCommit.run();
            // Set before commit so that a commit failure skips rollback, since the transaction
            // outcome is then unknown.
            commitAttempted=true;
            try{target.commit();commitConfirmed=true;}catch(Exception e){
                throw new CommitUncertainException(e);
            }
        }catch(Exception|Error e){
            primaryFailure=e;
            if(!commitAttempted){
                try{target.rollback();}catch(Exception rollback){
                    primaryFailure=new RollbackUncertainException(e,rollback);
                    rollbackUncertain=true;
                }
            }
        }
        Exception cleanupFailure=null;
        // Session state is reset only when the transaction outcome is known; after an uncertain
        // commit or rollback, key checks stay off and autocommit stays false on this connection.
        if(!rollbackUncertain&&(!commitAttempted||commitConfirmed)){
            try{execute(target,"SET FOREIGN_KEY_CHECKS=1");}catch(Exception e){cleanupFailure=e;}
            try{target.setAutoCommit(autoCommit);}catch(Exception e){
                if(cleanupFailure==null)cleanupFailure=e;else cleanupFailure.addSuppressed(e);
            }
        }
        // The staging failure is what the caller sees, with any cleanup failure attached as
        // suppressed.
        if(primaryFailure!=null){
            if(cleanupFailure!=null)primaryFailure.addSuppressed(cleanupFailure);
            if(primaryFailure instanceof Exception primary)throw primary;
            throw (Error)primaryFailure;
        }
        if(cleanupFailure!=null){
            // Reaching here means the commit succeeded, so a cleanup failure is reported as
            // committed data with a session that still needs recovery.
            if(commitConfirmed)throw new CommittedCleanupException(cleanupFailure);
            throw cleanupFailure;
        }
        return new Result(counts,originalTargetOwner);
    }

    /**
     * Base table names of the business schema, lowercased for comparison with the policy
     * inventory.
     */
    private static Set<String> tables(Connection connection) throws Exception {
        var values=new HashSet<String>();
        try(var statement=connection.prepareStatement("SELECT table_name FROM information_schema.tables WHERE table_schema='business' AND table_type='BASE TABLE'");var rows=statement.executeQuery()){
            while(rows.next())values.add(rows.getString(1).toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(values);
    }
    /**
     * Columns come back in ordinal order; an empty result means the table does not exist on that
     * connection and fails the restore.
     */
    private static List<Column> columns(Connection connection,String table) throws Exception {
        var values=new ArrayList<Column>();
        try(var statement=connection.prepareStatement("""
                SELECT column_name,column_type,is_nullable,extra,generation_expression,
                       character_set_name,collation_name
                FROM information_schema.columns
                WHERE table_schema='business' AND table_name=? ORDER BY ordinal_position""")){
            statement.setString(1,table);
            // Name, type, extra, character set and collation are compared case-insensitively;
            // nullability and the generation expression are only trimmed.
            try(var rows=statement.executeQuery()){while(rows.next())values.add(new Column(normalized(rows.getString(1),true),
                    normalized(rows.getString(2),true),normalized(rows.getString(3),false),
                    normalized(rows.getString(4),true),normalized(rows.getString(5),false),
                    normalized(rows.getString(6),true),normalized(rows.getString(7),true)));}
        }
        if(values.isEmpty())throw new IOException("A classified restore table is missing.");
        return List.copyOf(values);
    }
    /**
     * Null becomes an empty string, so Column equality never has to handle null attributes.
     */
    private static String normalized(String value,boolean caseInsensitive){
        if(value==null)return "";
        var result=value.trim();
        return caseInsensitive?result.toLowerCase(Locale.ROOT):result;
    }

    private static List<String> names(List<Column> columns){
        return columns.stream().map(Column::name).toList();
    }

    /**
     * Hashes one "version:checksum\n" line per migration in ascending version order, so maximum
     * ends as the last version; for example, rows (1,ab) and (2,cd) hash "1:ab\n2:cd\n" and give
     * version 2. An empty table fails.
     */
    private static SchemaFacts schema(Connection connection) throws Exception {
        var digest=MessageDigest.getInstance("SHA-256"); int maximum=0;
        try(var statement=connection.createStatement();var rows=statement.executeQuery("SELECT version,checksum FROM business.schema_migrations ORDER BY version")){
            while(rows.next()){maximum=rows.getInt(1);digest.update(Integer.toString(maximum).getBytes(StandardCharsets.US_ASCII));digest.update((byte)':');digest.update(rows.getString(2).getBytes(StandardCharsets.US_ASCII));digest.update((byte)'\n');}
        }
        if(maximum<=0)throw new IOException("The restore schema history is missing.");
        return new SchemaFacts(maximum,HexFormat.of().formatHex(digest.digest()));
    }
    /**
     * Exactly one host row with id 1 must exist; none or more than one fails.
     */
    private static Host host(Connection connection) throws Exception {
        try(var statement=connection.createStatement();var rows=statement.executeQuery("SELECT store_id,profile FROM business.host WHERE id=1")){
            if(!rows.next())throw new IOException("The restore store identity is missing.");
            var result=new Host(rows.getLong(1),rows.getString(2));
            if(rows.next())throw new IOException("The restore has multiple store identities.");
            return result;
        }
    }
    /**
     * Exactly one active operator may carry the target's cloud account id; none or several fail
     * the restore.
     */
    private static long ownerFor(Connection source,long cloudId) throws Exception {
        try(var statement=source.prepareStatement("SELECT id FROM business.operators WHERE cloud_account_id=? AND active=TRUE")){
            statement.setLong(1,cloudId);
            try(var rows=statement.executeQuery()){
                if(!rows.next())throw new IOException("The backup does not contain the target store owner.");
                long result=rows.getLong(1);
                if(rows.next())throw new IOException("The backup has an ambiguous target owner.");
                return result;
            }
        }
    }
    /**
     * Maps every source operator id to a target id: the source owner becomes the target owner,
     * other ids stay unchanged unless they collide. For example, target owner 3, source ids 1, 2,
     * 3 and 5 with source owner 2: maximum starts at 6, so 2 maps to 3, 1 to 1, 3 to 6 and 5 to 5.
     */
    private static Map<Long,Long> operatorIds(Connection source,long sourceOwner,long targetOwner) throws Exception {
        var ids=new ArrayList<Long>();
        // Starting above the target owner keeps reassigned ids clear of the owner even when every
        // source id is smaller.
        long maximum=targetOwner+1;
        try(var statement=source.createStatement();var rows=statement.executeQuery("SELECT id FROM business.operators ORDER BY id")){
            while(rows.next()){long id=rows.getLong(1);ids.add(id);maximum=Math.max(maximum,id+1);}
        }
        var mapped=new LinkedHashMap<Long,Long>();
        mapped.put(sourceOwner,targetOwner);
        for(var id:ids){
            if(id==sourceOwner)continue;
            long value=id;
            // Ids that collide with the preserved owner or an already assigned id move past the highest source id.
            if(value==targetOwner||mapped.containsValue(value))value=maximum++;
            mapped.put(id,value);
        }
        return Map.copyOf(mapped);
    }
    /**
     * Every row of these four tables must carry the expected store id; the id is a long, so
     * splicing it into SQL is plain digits. Rows with a NULL store_id are not counted by the
     * inequality.
     */
    private static void validateStoreScope(Connection source,long store) throws Exception {
        for(String table:List.of("store_settings","receipt_settings","media_entries","store_printers"))
            if(count(source,"SELECT COUNT(*) FROM business.`"+table+"` WHERE store_id<>"+store)!=0)
                throw new IOException("The backup contains data for a different store.");
    }
    /**
     * Each blob's recorded size must equal its content length. Active or deleted entries may not
     * derive from pending or staged ones, because normalizeMedia deletes pending and staged
     * entries after the copy.
     */
    private static void validateMedia(Connection source) throws Exception {
        if(count(source,"SELECT COUNT(*) FROM business.media_blobs WHERE byte_count<>OCTET_LENGTH(content)")!=0)
            throw new IOException("The backup media inventory is inconsistent.");
        if(count(source,"""
                SELECT COUNT(*) FROM business.media_entries e
                JOIN business.media_entries s ON s.id=e.source_entry_id
                WHERE e.status IN ('ACTIVE','DELETED') AND s.status IN ('PENDING','STAGED')""")!=0)
            throw new IOException("The backup media inventory contains an incomplete retained attachment.");
    }
    /**
     * Counts sessions whose server_id has no matching customers row; a NULL server_id also counts,
     * since the left join then finds nothing.
     */
    private static void validateDiningReferences(Connection source) throws Exception {
        if(count(source,"""
                SELECT COUNT(*) FROM business.dining_sessions s
                LEFT JOIN business.customers c ON c.id=s.server_id
                WHERE c.id IS NULL""")!=0)
            throw new IOException("The backup contains a dining session with an unknown service staff profile.");
    }
    /**
     * Mutable column lists collect the rows of one constraint before it is frozen into a
     * ForeignKey.
     */
    private record ForeignKeyBuilder(String child,String parent,List<String> childColumns,
                                     List<String> parentColumns,String updateRule,String deleteRule){}
    /**
     * The query yields one row per constraint column, ordered by table, constraint and position,
     * and rows are grouped per child table and constraint name. Every identifier is validated, so
     * the lists can later be spliced into SQL.
     */
    private static List<ForeignKey> foreignKeys(Connection connection) throws Exception {
        var constraints=new LinkedHashMap<String,ForeignKeyBuilder>();
        var query="""
                SELECT k.constraint_name,k.table_name,k.column_name,k.referenced_table_name,
                       k.referenced_column_name,r.update_rule,r.delete_rule
                FROM information_schema.key_column_usage k
                JOIN information_schema.referential_constraints r
                  ON r.constraint_schema=k.constraint_schema
                 AND r.table_name=k.table_name
                 AND r.constraint_name=k.constraint_name
                WHERE k.table_schema='business' AND k.referenced_table_name IS NOT NULL
                ORDER BY k.table_name,k.constraint_name,k.ordinal_position""";
        try(var statement=connection.createStatement();var rows=statement.executeQuery(query)){
            while(rows.next()){
                var child=identifier(rows.getString(2));
                var parent=identifier(rows.getString(4));
                // A NUL character cannot appear in a validated identifier, so the keys of
                // different table and constraint pairs cannot collide.
                String key=child+"\0"+identifier(rows.getString(1));
                var update=normalized(rows.getString(6),false);
                var delete=normalized(rows.getString(7),false);
                var value=constraints.computeIfAbsent(key,ignored->new ForeignKeyBuilder(child,parent,
                        new ArrayList<>(),new ArrayList<>(),update,delete));
                // All rows of one constraint must agree on parent table and rules; a disagreement
                // rejects the definition.
                if(!value.parent().equals(parent)||!value.updateRule().equals(update)||!value.deleteRule().equals(delete))
                    throw new IOException("The backup foreign-key definition is invalid.");
                value.childColumns().add(identifier(rows.getString(3)));
                value.parentColumns().add(identifier(rows.getString(5)));
            }
        }
        var result=new ArrayList<ForeignKey>();
        for(var value:constraints.values())result.add(new ForeignKey(value.child(),value.parent(),
                List.copyOf(value.childColumns()),List.copyOf(value.parentColumns()),
                value.updateRule(),value.deleteRule()));
        return List.copyOf(result);
    }
    /**
     * For each constraint, counts child rows whose key columns are all non-null but match no
     * parent row. For columns (a,b) referencing (x,y) the query is WHERE c.a IS NOT NULL AND c.b
     * IS NOT NULL AND NOT EXISTS (SELECT 1 FROM parent p WHERE p.x=c.a AND p.y=c.b).
     */
    private static void validateForeignKeys(Connection source,List<ForeignKey> constraints) throws Exception {
        for(var value:constraints){
            var present=value.childColumns().stream().map(c->"c.`"+c+"` IS NOT NULL")
                    .collect(Collectors.joining(" AND "));
            var matches=new ArrayList<String>();
            for(int index=0;index<value.childColumns().size();index++)
                matches.add("p.`"+value.parentColumns().get(index)+"`=c.`"+value.childColumns().get(index)+"`");
            var query="""
                    SELECT COUNT(*) FROM business.`%s` c
                    WHERE %s AND NOT EXISTS (
                      SELECT 1 FROM business.`%s` p WHERE %s)""".formatted(
                    value.child(),present,value.parent(),String.join(" AND ",matches));
            if(count(source,query)!=0)
                throw new IOException("The backup contains an unresolved relational reference.");
        }
    }
    /**
     * Only 1 to 64 letters, digits or underscores pass, so an identifier cannot break out of the
     * backtick quoting it is placed in.
     */
    private static String identifier(String value) throws IOException {
        if(value==null||!value.matches("[A-Za-z0-9_]{1,64}"))
            throw new IOException("The backup contains an unsafe schema identifier.");
        return value;
    }
    /**
     * Streams the source table and inserts row by row with the same column list on both sides, so
     * result-set positions match both the columns list and the insert parameters; returns the
     * number of rows present afterwards.
     */
    private static long copy(Connection source,Connection target,String table,List<Column> columns,
                             Map<Long,Long> operatorIds,long sourceOwner) throws Exception {
        var quoted=columns.stream().map(column->"`"+column.name()+"`").collect(Collectors.joining(","));
        var parameters=columns.stream().map(column->"?").collect(Collectors.joining(","));
        long count=0;
        try(var query=source.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY)){
            // With a forward-only, read-only statement, this fetch size asks the MySQL driver to
            // stream rows one at a time instead of buffering the whole table.
            query.setFetchSize(Integer.MIN_VALUE);
            try(var rows=query.executeQuery("SELECT "+quoted+" FROM business.`"+table+"`");
                var insert=target.prepareStatement("INSERT INTO business.`"+table+"`("+quoted+") VALUES("+parameters+")")){
                var metadata=rows.getMetaData();
                while(rows.next()){
                    // The source owner row is not copied, because the kept target owner row takes
                    // its place.
                    if(table.equals("operators")&&rows.getLong("id")==sourceOwner)continue;
                    // Streams bound for this row stay open until the insert runs, then close in
                    // reverse order with close failures ignored.
                    var resources=new ArrayList<AutoCloseable>();
                    try{
                        for(int index=1;index<=columns.size();index++){
                            bind(rows,metadata.getColumnType(index),insert,index,resources,table,
                                    columns.get(index-1).name(),operatorReference(table,columns.get(index-1).name()),operatorIds);
                        }
                        if(insert.executeUpdate()!=1)throw new IOException("A staged restore row was not imported.");
                    }finally{
                        for(int index=resources.size()-1;index>=0;index--)try{resources.get(index).close();}catch(Exception ignored){}
                    }
                    count++;
                }
            }
        }
        // The preserved target owner row stays in place and is counted with the copied operators.
        return table.equals("operators")?count+1:count;
    }
    /**
     * Picks one binding per column in priority order: operator id columns, JSON snapshot columns,
     * binary and long-text streams, then getObject and setObject for everything else.
     */
    private static void bind(ResultSet rows,int type,PreparedStatement insert,int index,List<AutoCloseable> resources,
                             String table,String column,boolean operatorReference,Map<Long,Long> operatorIds)
            throws Exception {
        if(operatorReference){
            long value=rows.getLong(index);
            // getLong returns 0 for SQL NULL, so wasNull is what keeps a null reference null.
            if(rows.wasNull())insert.setNull(index,type);
            else{
                // Every non-null id must be in the map; with the map from operatorIds above, 3 is
                // written as 6.
                var remapped=operatorIds.get(value);
                if(remapped==null)throw new IOException("The backup contains an unknown operator reference.");
                insert.setLong(index,remapped);
            }
            return;
        }
        var jsonPolicy=OPERATOR_JSON.getOrDefault(table,Map.of()).get(column);
        if(jsonPolicy!=null){
            var value=rows.getString(index);
            if(value==null)insert.setNull(index,type);
            else insert.setString(index,remapOperatorJson(value,jsonPolicy,operatorIds));
            return;
        }
        if(Set.of(Types.BINARY,Types.VARBINARY,Types.LONGVARBINARY,Types.BLOB).contains(type)){
            var input=rows.getBinaryStream(index);if(input==null)insert.setNull(index,type);else{resources.add(input);insert.setBinaryStream(index,input);}
        }else if(Set.of(Types.CLOB,Types.NCLOB,Types.LONGVARCHAR,Types.LONGNVARCHAR).contains(type)){
            var input=rows.getCharacterStream(index);if(input==null)insert.setNull(index,type);else{resources.add(input);insert.setCharacterStream(index,input);}
        }else insert.setObject(index,rows.getObject(index));
    }

    /**
     * Treats operators.id as a reference, so copied operator rows receive the same new ids their
     * references get.
     */
    private static boolean operatorReference(String table,String column){
        return table.equals("operators")&&column.equals("id")
                || OPERATOR_REFERENCES.getOrDefault(table,Set.of()).contains(column);
    }

    /**
     * Output is Jackson's compact serialization of the rewritten tree, not the original text
     * layout.
     */
    private static String remapOperatorJson(String value,OperatorJson policy,Map<Long,Long> operatorIds)
            throws IOException {
        JsonNode parsed;
        try{
            parsed=JSON.readTree(value);
        }catch(Exception invalid){
            throw new IOException("The backup contains an invalid operator snapshot.",invalid);
        }
        if(parsed==null)throw new IOException("The backup contains an invalid operator snapshot.");
        if(policy.rootOperator()){
            if(!parsed.isObject())throw new IOException("The backup contains an invalid operator snapshot.");
            remapRequiredObjectId((ObjectNode)parsed,operatorIds);
        }
        // Walks the whole tree after the root id is remapped; "id" is not in OPERATOR_ID_FIELDS,
        // so the root id is not remapped twice.
        remapOperatorNodes(parsed,operatorIds);
        return JSON.writeValueAsString(parsed);
    }

    /**
     * Recurses through arrays and objects, replacing id fields and the id inside operator object
     * fields, then descending into every child. A remapped object's id is not remapped again on
     * descent, because "id" is not an id-field name.
     */
    private static void remapOperatorNodes(JsonNode value,Map<Long,Long> operatorIds) throws IOException {
        if(value.isArray()){
            for(var child:(ArrayNode)value)remapOperatorNodes(child,operatorIds);
            return;
        }
        if(!value.isObject())return;
        var object=(ObjectNode)value;
        // Field names are copied first so that the put calls do not run while the field-name
        // iterator is still open.
        var fields=new ArrayList<String>();
        object.fieldNames().forEachRemaining(fields::add);
        for(var field:fields){
            var child=object.get(field);
            if(OPERATOR_ID_FIELDS.contains(field)&&child!=null&&!child.isNull())
                object.put(field,remappedOperatorId(child,operatorIds));
            else if(OPERATOR_OBJECT_FIELDS.contains(field)&&child!=null&&!child.isNull()){
                if(!child.isObject())throw new IOException("The backup contains an invalid operator snapshot.");
                remapRequiredObjectId((ObjectNode)child,operatorIds);
            }
            if(child!=null)remapOperatorNodes(child,operatorIds);
        }
    }

    /**
     * The id must be present and non-null, so an operator object cannot drop its reference.
     */
    private static void remapRequiredObjectId(ObjectNode object,Map<Long,Long> operatorIds)
            throws IOException {
        var id=object.get("id");
        if(id==null||id.isNull())
            throw new IOException("The backup contains an incomplete operator snapshot.");
        object.put("id",remappedOperatorId(id,operatorIds));
    }

    /**
     * Only positive integral numbers within the long range pass; 2.0, "2" and 0 are rejected
     * before the map lookup.
     */
    private static long remappedOperatorId(JsonNode id,Map<Long,Long> operatorIds) throws IOException {
        if(!id.isIntegralNumber()||!id.canConvertToLong()||id.longValue()<=0)
            throw new IOException("The backup contains an invalid operator reference.");
        var value=operatorIds.get(id.longValue());
        if(value==null)throw new IOException("The backup contains an unknown operator reference.");
        return value;
    }

    /**
     * Deletes pending and staged entries, then deletes blobs that no entry references as raw,
     * medium or thumbnail, and records the remaining totals.
     */
    private static void normalizeMedia(Connection target,Map<String,Long> counts) throws Exception {
        execute(target,"DELETE FROM business.media_entries WHERE status IN ('PENDING','STAGED')");
        execute(target,"DELETE FROM business.media_blobs WHERE NOT EXISTS (SELECT 1 FROM business.media_entries WHERE business.media_entries.raw_blob_id=business.media_blobs.id OR business.media_entries.medium_blob_id=business.media_blobs.id OR business.media_entries.thumbnail_blob_id=business.media_blobs.id)");
        counts.put("media_entries",count(target,"SELECT COUNT(*) FROM business.media_entries"));
        counts.put("media_blobs",count(target,"SELECT COUNT(*) FROM business.media_blobs"));
    }
    /**
     * Exactly one row with a positive value is required; a NULL reads as 0 and fails too.
     */
    private static long singleLong(Connection connection,String query) throws Exception {
        try(var statement=connection.createStatement();var rows=statement.executeQuery(query)){
            if(!rows.next())throw new IOException("The target host setup is missing.");
            long value=rows.getLong(1);
            if(value<=0||rows.next())throw new IOException("The target host setup is invalid.");
            return value;
        }
    }
    /**
     * Returns the first column of the first row; a query that yields no row fails.
     */
    private static long count(Connection connection,String query) throws Exception {
        try(var statement=connection.createStatement();var rows=statement.executeQuery(query)){
            if(!rows.next())throw new IOException("Restore validation failed.");return rows.getLong(1);
        }
    }
    private static void execute(Connection connection,String statementText) throws Exception {
        try(var statement=connection.createStatement()){statement.execute(statementText);}
    }

    /*
     * The commit call failed, so whether the restore transaction was committed is unknown.
     */
    static final class CommitUncertainException extends IOException {
        CommitUncertainException(Throwable cause){
            super("The restore commit result is uncertain.",cause);
        }
    }

    /*
     * The rollback after a failed restore did not complete; the original failure is
     * the cause and the rollback failure is suppressed.
     */
    static final class RollbackUncertainException extends IOException {
        RollbackUncertainException(Throwable original,Throwable rollback){
            super("The restore rollback result is uncertain.",original);
            addSuppressed(rollback);
        }
    }

    /*
     * The restore transaction committed, but resetting the database session state failed.
     */
    static final class CommittedCleanupException extends IOException {
        CommittedCleanupException(Throwable cause){
            super("The restore committed but database session recovery is required.",cause);
        }
    }
}
