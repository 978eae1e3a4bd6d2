/*
 * Contract for loading, saving and previewing receipt settings. Snapshot pairs the store settings
 * context with the receipt record's id and values. save takes the snapshot the caller loaded plus
 * a draft, and preview renders pages or a notice for a draft.
 */
package com.alnomex.desktop.features.settings.application;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.util.List;

public interface ReceiptSettingsOperations {
	record Snapshot(StoreSettingsOperations.Snapshot context, String id, ObjectNode values){}
	/** Preview pages, or a notice shown instead. */
	record Preview(List<BufferedImage> pages, String notice){}

	Snapshot load() throws Exception;
	/** Defaults to load. */
	default Snapshot reload() throws Exception{return load();}
	Snapshot save(Snapshot expected,ObjectNode draft)throws Exception;
	void prepareArtwork() throws Exception;
	Preview preview(Snapshot expected,ObjectNode draft,String receiptTitle)throws Exception;
}
