/*
 * Reads and closes registers in the local store database. read checks access and loads the
 * register row. For an open register it computes live totals from orders and successful manual
 * payments in the register's currency; for a closed one it loads the saved per-mode summaries.
 * close validates the operator's amounts, then runs a one-time command that re-reads the register
 * and requires it to equal the reviewed snapshot. It then writes one summary per payment group,
 * marks the register closed with the closer's details, and returns a fresh detail.
 */
package com.alnomex.desktop.features.registers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class LocalRegisterClosing {
    /**
     * Order statuses counted in register totals, spliced directly into the SQL as a literal list.
     */
    private static final String REPORT = "('NEW','CONFIRMED','PROCESSING','PACKAGED','SHIPPED','DELIVERED')";
    private final StoreDatabase database; private final LocalAuthority authority; private final Clock clock;
    LocalRegisterClosing(StoreDatabase database,LocalAuthority authority,Clock clock){this.database=database;this.authority=authority;this.clock=clock;}
    JsonNode detail(String id)throws Exception{return database.transaction(c->read(c,id));}

    private ObjectNode read(Connection c,String id)throws Exception{
        AccessPolicy access=authority.require(c,AccessPolicy::history,false);
        LocalAccountScope scope=LocalAccountScope.read(c,authority.workspace());
        ObjectNode row=LocalRows.one(c,"SELECT * FROM marketplace.store_registers WHERE store_id=? AND id=?",scope.storeId(),Long.parseLong(id));
        // Staff without seniorSales see only registers whose user_id matches the actor; unknown
        // ids and other staff's registers get the same NOT_FOUND.
        if(row==null||(!access.seniorSales()&&!authority.workspace().actorId().equals(row.path("user_id").asText())))
            throw new OperationException(OperationException.Reason.NOT_FOUND,"This register is outside your store or staff access.");
        boolean open="open".equals(row.path("status").asText());
        // Open registers get live totals; closed ones show their saved summaries.
        if(open)populate(c,scope.storeId(),row); else row.set("sales_summaries",LocalRows.query(c,"SELECT * FROM marketplace.pos_sales_summary WHERE register_id=? ORDER BY payment_mode,id",Long.parseLong(id)));
        // Closing needs an open register and management access; this workspace never offers
        // recalculation or reconciliation.
        context(c,scope.storeId(),row); return row.put("can_close",open&&access.management()).put("can_recalculate",false).put("can_reconcile",false);
    }

    static void context(Connection c,long store,ObjectNode row)throws Exception{
        // The outlet is attached only when outlet_id is present and names a warehouse of this
        // store.
        if(!row.path("outlet_id").isNull()&&!row.path("outlet_id").isMissingNode()){ObjectNode outlet=LocalRows.one(c,"SELECT id,name FROM marketplace.store_warehouses WHERE store_id=? AND id=?",store,row.path("outlet_id").asLong());if(outlet!=null)row.set("outlet",outlet);}
        String closer=Json.text(row,"closed_by_json"); if(!closer.isBlank())row.set("closed_by",LocalJson.read(closer));
    }

    /**
     * Adds live sales totals and one summary per payment group to an open register row. A group's
     * label joins its mode and bank account, so "Cash" with account "Till 2" becomes "Cash (Till
     * 2)", which isCash still treats as cash.
     */
    static void populate(Connection c,long store,ObjectNode row)throws Exception{
        long id=row.path("id").asLong(); String currency=Json.text(row,"currency_code");
        if(currency.isBlank())throw new IllegalArgumentException("This register has no saved currency. Its closing totals need review before proceeding.");
        // setAll overwrites any same-named fields already on the row with the computed
        // sales_count, sales_total and outstanding.
        row.setAll(LocalRows.one(c,"SELECT COUNT(*) AS sales_count,COALESCE(SUM(total),0) AS sales_total,COALESCE(SUM(balance),0) AS outstanding FROM marketplace.orders WHERE store_id=? AND register_id=? AND currency_code=? AND status IN "+REPORT,store,id,currency));
        ArrayNode summaries=Json.MAPPER.createArrayNode();HashSet<String> modes=new HashSet<>();
        for(JsonNode p:LocalRows.query(c,"SELECT payment_mode,bank_account_str,COUNT(*) AS payment_count,SUM(amount) AS expected_amount FROM marketplace.manual_payments WHERE store_id=? AND register_id=? AND currency_code=? AND status IN ('SUCCESS','SUCCESSFUL') GROUP BY payment_mode,bank_account_str ORDER BY payment_mode,bank_account_str",store,id,currency)){
            String account=Json.text(p,"bank_account_str"), mode=Json.text(p,"payment_mode")+(account.isBlank()?"":" ("+account+")");
            // Labels that differ only in case, or a blank label, make the groups ambiguous and
            // stop the read.
            if(mode.isBlank()||!modes.add(mode.toLowerCase(Locale.ROOT)))throw new IllegalArgumentException("The register's payment groups are ambiguous. Review their saved payment modes before closing.");
            ObjectNode s=summaries.addObject().put("payment_mode",mode);s.set("expected_amount",p.path("expected_amount"));s.set("payment_count",p.path("payment_count"));
        }
        row.set("sales_summaries",summaries);
    }

    JsonNode close(JsonNode expected,Map<String,java.math.BigDecimal> received,String note)throws Exception{
        if(expected==null||!expected.isObject())throw new IllegalArgumentException("Open a register before closing it.");
        // The amounts are validated against the snapshot before the command starts, so bad input
        // fails without touching the database.
        Map<String,java.math.BigDecimal> checked=RegisterAmounts.received(expected,received);
        // Each call generates its own operation id; it identifies both the command and the change
        // set written below.
        String id=expected.path("id").asText(),operationId=UUID.randomUUID().toString();
        // A null note is rejected, but an empty note is allowed.
        if(note==null||note.length()>255)throw new IllegalArgumentException("Keep the closing note within 255 characters.");
        ObjectNode request=Json.MAPPER.createObjectNode().put("register_id",id).put("note",note);request.set("expected",expected);ObjectNode amounts=request.putObject("received");checked.forEach(amounts::put);
        // Closing requires both history and management access, stricter than reading, which needs
        // history only.
        new LocalCommands(database).once(authority,access->access.history()&&access.management(),"REGISTER_CLOSE",operationId,request,c->{
            // The register must still match exactly what the operator reviewed.
            ObjectNode current=read(c,id);if(!"open".equals(current.path("status").asText()))throw new OperationException(OperationException.Reason.CONFLICT,"This register is already closed. Refresh to see its saved closing record.");
            // Equality covers the whole JSON including live totals, so any sale or payment
            // recorded after the operator loaded the register forces a reload.
            if(!current.equals(expected))throw new OperationException(OperationException.Reason.CONFLICT,"This register changed. Reload and review the updated totals before closing.");
            if(checked.size()!=current.path("sales_summaries").size())throw new IllegalArgumentException("Enter the amount received for every payment group.");
            LocalChanges changes=new LocalChanges(c,operationId,clock.instant());
            // Each summary stores shortage as expected minus received. Expected 120.00 and
            // received 118.50 gives 1.50, and a surplus is stored as a negative shortage.
            for(JsonNode summary:current.path("sales_summaries")){String mode=summary.path("payment_mode").asText();java.math.BigDecimal value=checked.get(mode);if(value==null||value.signum()<0||(RegisterAmounts.isCash(mode)&&value.stripTrailingZeros().scale()>2))throw new IllegalArgumentException("Enter a non-negative received amount with at most two decimal places for "+mode+".");ObjectNode s=Json.MAPPER.createObjectNode().put("register_id",Long.parseLong(id)).put("payment_mode",mode).put("amount_received",value).put("shortage",summary.path("expected_amount").decimalValue().subtract(value));s.set("expected_amount",summary.path("expected_amount"));s.set("payment_count",summary.path("payment_count"));changes.create(LocalRecordWriter.Table.REGISTER_SUMMARY,s);}
            // The closer is looked up by actor id within this app; without that account the close
            // is aborted before the register is updated.
            LocalAccountScope scope=LocalAccountScope.read(c,authority.workspace());ObjectNode closer=LocalRows.one(c,"SELECT a.id,a.first_name,a.last_name,u.email FROM account.accounts a LEFT JOIN account.users u ON u.id=a.user_id WHERE a.id=? AND a.app_id=?",Long.parseLong(authority.workspace().actorId()),scope.appId());if(closer==null)throw new IllegalArgumentException("The operator's saved details are unavailable. Reopen the store before closing its register.");
            // The totals from the re-read are copied onto the register so its closed record keeps
            // the figures the operator confirmed.
            ObjectNode fields=Json.MAPPER.createObjectNode().put("status","closed").put("closing_note",note).put("close_strategy","manual").put("closing_date",changes.now).put("updated_at",changes.now).put("closed_by_json",closer.toString());for(String field:List.of("sales_count","sales_total","outstanding"))fields.set(field,current.path(field));changes.update(LocalRecordWriter.Table.REGISTER,Long.parseLong(id),fields);
            return fields;});
        // The detail is read in a new transaction after the command, so it shows the closed status
        // and the saved summaries.
        return detail(id);
    }
}
