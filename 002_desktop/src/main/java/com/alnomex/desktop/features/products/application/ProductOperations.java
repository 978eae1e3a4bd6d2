/*
 * Declares product writes on top of the read queries and media operations: save, delete, resume an
 * interrupted save, inspect what is pending, and clear it after review.
 */
package com.alnomex.desktop.features.products.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.media.application.ImageUpload;
import com.alnomex.desktop.features.media.application.MediaOperations;
import com.alnomex.desktop.features.products.model.ProductDocument;

import java.util.function.Consumer;

public interface ProductOperations extends ProductQueries, MediaOperations {
    @Override JsonNode upload(ImageUpload upload, boolean primary, Consumer<String> progress)throws Exception;
    Saved save(ProductDocument product)throws Exception;
    Saved delete(String productId,JsonNode request)throws Exception;
    Saved resume()throws Exception;
    Recovery pending()throws Exception;void clearReviewed()throws Exception;
    /**
     * Saved returns the product id with a notice for the user.
     */
    record Saved(String id,String notice){}
    record Recovery(JsonNode payload,JsonNode result,boolean complete){}
    /**
     * Thrown with the id of the product that needs review, so a caller can reopen that product.
     */
    final class ReviewRequired extends Exception{
        public final String id;public ReviewRequired(String id,String message){super(message);this.id=id;}
    }
}
