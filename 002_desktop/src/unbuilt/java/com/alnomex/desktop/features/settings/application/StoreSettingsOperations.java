package com.alnomex.desktop.features.settings.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.settings.model.StoreSettingsDocument;
import com.alnomex.desktop.identity.AccessPolicy;

import java.io.IOException;
import java.util.List;

/** Store profile, currency, social links, logo and digital-card access contract. */
public interface StoreSettingsOperations{
	/** An empty url means the website is unavailable; reason explains why. */
	record Website(String url,String reason){
		/** True when a URL is present. */
		public boolean available(){return !url.isBlank();}
	}
	/**
	 * values holds the readable store row. website is unavailable when its url is blank.
	 */
	record Snapshot(StoreProfile store,AccessPolicy access,ObjectNode values,Website website){}
	Snapshot load()throws Exception;
	/** Defaults to load. */
	default Snapshot reload()throws Exception{return load();}
	/**
	 * group decides which fields may be written and which permission is needed. expected is the
	 * state the draft started from.
	 */
	Snapshot save(StoreSettingsDocument.Group group,ObjectNode expected,ObjectNode draft)throws Exception;
	List<JsonNode> logos()throws Exception;
	/** Replaces the logo with a Media Library image, or removes it when libraryId is null or blank. */
	List<JsonNode> saveLogo(List<JsonNode> expected,String libraryId)throws Exception;
	ProductOperations mediaLibrary()throws IOException;
	/** Whether this implementation is backed by Cloud. */
	default boolean cloud(){return true;}
}
