/*
 * Declares read access for products: a paged, searchable and filtered catalogue, one product's
 * detail (optionally as a duplicate), images for a list of cards, extra reference data and
 * related-product candidates.
 */
package com.alnomex.desktop.features.products.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.media.application.MediaQueries;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;

import java.util.List;
import java.util.Map;

public interface ProductQueries extends MediaQueries {
    Catalogue catalogue(int page,String query,Map<String,String>filters)throws Exception;
    Detail detail(String id,boolean duplicate)throws Exception;
    Map<String,String>images(List<ProductCard>products)throws Exception;
    JsonNode extras()throws Exception;
    JsonNode relatedProducts(int limit,String search)throws Exception;
    /**
     * Catalogue and Detail both carry the store profile and access policy alongside their data.
     */
    record Context(StoreProfile store,AccessPolicy access){}
    record Catalogue(Context context,JsonNode data){}
    record Detail(Context context,ProductDocument document){}
}
