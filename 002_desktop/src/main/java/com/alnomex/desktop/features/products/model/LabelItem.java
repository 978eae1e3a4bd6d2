package com.alnomex.desktop.features.products.model;

/** One label candidate: name, barcode, SKU and price. */
public record LabelItem(String name, String barcode, String sku, String price) {
	/**
	 * Only the name is returned, so plain string rendering shows the name.
	 */
	@Override public String toString() { return name; }
}
