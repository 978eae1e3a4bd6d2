/*
 * Builds a store-prefixed barcode string for new local products.
 */
package com.alnomex.desktop.features.products.local;

import com.alnomex.desktop.infrastructure.local.LocalCommands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

/* Allotted from a dedicated sequence; retries until the code matches no existing product or variant identifier. */
final class LocalProductIdentifiers{
 private LocalProductIdentifiers(){} static String next(Connection c,String store)throws Exception{
 // For sequence value 35, the negated -35 in base 36 is -Z, so store S1 gets S1-L-Z. negateExact
 // throws on overflow rather than wrapping. The candidate is bound to all six placeholders.
 while(true){long value=Math.negateExact(LocalCommands.nextId(c,"marketplace.barcode_identity"));String barcode=store+"-L"+Long.toString(value,36).toUpperCase(Locale.ROOT);try(PreparedStatement s=c.prepareStatement("SELECT 1 FROM marketplace.products WHERE hq_uuid=? UNION ALL SELECT 1 FROM marketplace.product_inventories WHERE barcode=? OR sku=? UNION ALL SELECT 1 FROM marketplace.variant_combinations WHERE hq_uuid=? OR barcode=? OR sku=?")){for(int i=1;i<=6;i++)s.setString(i,barcode);try(ResultSet r=s.executeQuery()){if(!r.next())return barcode;}}}}}
