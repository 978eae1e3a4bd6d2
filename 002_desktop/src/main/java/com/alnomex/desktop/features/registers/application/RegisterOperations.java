/*
 * The contract a workspace implements for register features. Only currency and the unfiltered
 * paged list are required. Every other operation defaults to reporting itself unavailable, and the
 * matching *Available flags default to false so screens can hide those actions. filterChoices
 * defaults to empty outlet and staff lists.
 */
package com.alnomex.desktop.features.registers.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

public interface RegisterOperations {
    record Query(int page,boolean onlyOpen,String outletId,String staffId,LocalDate from,LocalDate to){
        /**
         * Null ids become empty strings and whitespace is stripped, so an id of only spaces counts
         * as no filter.
         */
        public Query{
            outletId=outletId==null?"":outletId.strip();
            staffId=staffId==null?"":staffId.strip();
            if(page<0)throw new IllegalArgumentException("Choose a valid register page.");
            if(!outletId.isEmpty()&&!staffId.isEmpty())throw new IllegalArgumentException("Filter by either staff or outlet.");
            if((from==null)!=(to==null))throw new IllegalArgumentException("Choose both a start and end date.");
            // A range whose start equals its end is allowed, covering a single day.
            if(from!=null&&from.isAfter(to))throw new IllegalArgumentException("The end date must follow the start date.");
        }
        /**
         * Checking from alone is enough because the constructor guarantees both dates are set or
         * neither is.
         */
        public boolean filtered(){return !outletId.isEmpty()||!staffId.isEmpty()||from!=null;}
    }
    String currency();
    JsonNode list(int page,boolean onlyOpen)throws Exception;
    /**
     * Rejects filtered queries rather than silently dropping the filters and returning unfiltered
     * pages.
     */
    default JsonNode list(Query query)throws Exception{if(query.filtered())throw new UnsupportedOperationException("Register filters are unavailable in this workspace.");return list(query.page(),query.onlyOpen());}
    default boolean filteringAvailable(){return false;}
    default JsonNode filterChoices()throws Exception{ObjectNode empty=Json.MAPPER.createObjectNode();empty.putArray("outlets");empty.putArray("staff");return empty;}
    default boolean detailsAvailable(){return false;}
    default JsonNode detail(String id)throws Exception{throw new UnsupportedOperationException("Register details are unavailable in this workspace.");}
    default JsonNode close(JsonNode snapshot,Map<String,BigDecimal> actualByMode,String note)throws Exception{throw new UnsupportedOperationException("Register closing is unavailable in this workspace.");}
    default JsonNode recalculate(String id)throws Exception{throw new UnsupportedOperationException("Register recalculation is unavailable in this workspace.");}
    default JsonNode reconcile(String id,boolean approve)throws Exception{throw new UnsupportedOperationException("Register reconciliation is unavailable in this workspace.");}
}
