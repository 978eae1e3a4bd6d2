/*
 * Holds the period sales totals shown on the home screen, built either directly by LocalHome or
 * from a JSON body through from. from rejects a blank role and a mismatched currency before
 * reading one amount per period key.
 */
package com.alnomex.desktop.features.home.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public record SalesOverview(String currency, List<SalesOverview.Metric> metrics, boolean dailyOnly, Instant fetchedAt) {
    /**
     * key names the JSON field that from reads; title and caption are display text.
     */
    public enum Period { TODAY("today_sum","Today","Daily sales"), MONTH("month_sum","This month","Month to date"), YEAR("year_sum","This year","Year to date"), TOTAL("total_sum","All time","Since your store opened"); public final String key,title,caption; Period(String k,String t,String c){key=k;title=t;caption=c;} }
    public record Metric(Period period, BigDecimal amount) {}
    public SalesOverview { metrics=List.copyOf(metrics); }
    public static SalesOverview from(JsonNode body, StoreProfile store, AccessPolicy access) throws IOException {
        if(access.role().isBlank())throw new IOException("Your store role could not be verified.");
        if(!body.isObject())throw new IOException("The sales summary is unavailable.");
        // A blank currency_code falls back to the store currency; any other value that differs,
        // ignoring case, is rejected.
        var currency=Json.text(body,"currency_code"); if(currency.isBlank())currency=store.currency(); if(!store.currency().equalsIgnoreCase(currency))throw new IOException("The sales summary currency could not be verified.");
        // Non-management roles get only TODAY and are marked dailyOnly; a missing field gives a
        // null amount, which hasValues checks for.
        var metrics=new ArrayList<Metric>(); for(var period:Period.values())if(period==Period.TODAY||access.management())metrics.add(new Metric(period,Json.number(body.path(period.key))));
        return new SalesOverview(currency,metrics,!access.management(),Instant.now()); }
    public boolean hasValues(){return metrics.stream().anyMatch(m->m.amount()!=null);} }
