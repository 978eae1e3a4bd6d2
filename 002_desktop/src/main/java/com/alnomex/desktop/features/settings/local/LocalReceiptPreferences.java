/*
 * Reads and saves a store's receipt configuration in the local store database. load opens a
 * transaction in which read joins the store settings snapshot, checked against the
 * receipt-settings permission, with the receipt record for the current account scope. save sends
 * the snapshot the caller loaded and the draft through a one-time local command, re-reads inside
 * it, merges, and writes only when the result differs or no record exists yet. It then reloads in
 * a new transaction.
 */
package com.alnomex.desktop.features.settings.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.time.Clock;
import java.util.UUID;

public final class LocalReceiptPreferences{
	private final StoreDatabase database;private final LocalAuthority authority;private final Clock clock;

	public LocalReceiptPreferences(StoreDatabase database,LocalAuthority authority,Clock clock){
		this.database=database;this.authority=authority;this.clock=clock;}

	public ReceiptSettingsOperations.Snapshot load()throws Exception{
		return database.transaction(this::read);}

	/**
	 * Takes the caller's connection so that load and the save command both read inside their own
	 * transaction. A blank id in the result means no receipt record is stored yet.
	 */
	private ReceiptSettingsOperations.Snapshot read(Connection c)throws Exception{
		StoreSettingsOperations.Snapshot context=LocalStoreSettings.snapshot(c,authority,AccessPolicy::receiptSettings);
		LocalReceiptData.Snapshot data=LocalReceiptData.read(c,LocalAccountScope.read(c,authority.workspace()));
		return new ReceiptSettingsOperations.Snapshot(context,data.id(),data.values());
	}

	public ReceiptSettingsOperations.Snapshot save(ReceiptSettingsOperations.Snapshot expected,ObjectNode draft)throws Exception{
		// A fresh random id for each save, passed both to LocalCommands.once and to LocalChanges
		// so the command and its row changes share one operation id.
		String operation=UUID.randomUUID().toString();
		ObjectNode request=Json.MAPPER.createObjectNode().put("record",expected.id());
		request.set("expected",expected.values());request.set("draft",draft);
		new LocalCommands(database).once(authority,AccessPolicy::receiptSettings,"RECEIPT_SETTINGS",operation,request,c->{
			ReceiptSettingsOperations.Snapshot fresh=read(c);
			// The values the caller loaded, the draft and the values stored now all go to
			// ReceiptConfig.merge, and its result is what gets written.
			ObjectNode values=ReceiptConfig.merge(expected.values(),draft,fresh.values());
			// An unchanged result skips the write only when a record exists. With a blank id, even
			// an unchanged result falls through and creates the record.
			if(values.equals(fresh.values())&&!fresh.id().isBlank())return values;
			LocalAccountScope scope=LocalAccountScope.read(c,authority.workspace());
			LocalChanges changes=new LocalChanges(c,operation,clock.instant());
			ObjectNode fields=Json.MAPPER.createObjectNode().put("attributes_json",values.toString())
				.put("updated_at",changes.now).put("updated_by",authority.workspace().actorId());
			// No stored record yet, so a dynamic entity of type invoiceConfig is created under the
			// store, with creation stamps. Otherwise the existing row is updated by its id, which
			// must parse as a long.
			if(fresh.id().isBlank()){
				fields.put("app_id",scope.appId()).put("entity_type","invoiceConfig").put("parent_entity_type","store")
					.put("parent_entity_id",authority.workspace().storeId()).put("created_at",changes.now)
					.put("created_by",authority.workspace().actorId());
				changes.create(LocalRecordWriter.Table.DYNAMIC_ENTITY,fields);
			}else changes.update(LocalRecordWriter.Table.DYNAMIC_ENTITY,Long.parseLong(fresh.id()),fields);
			return values;});
		// Returns a new load rather than the merged values that the command returned.
		return load();
	}
}
