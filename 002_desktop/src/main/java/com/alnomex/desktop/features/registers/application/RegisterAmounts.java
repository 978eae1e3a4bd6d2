/*
 * Static checks and arithmetic shared by register screens and closing. They recognise cash payment
 * modes, validate JSON amounts, and build the per-mode received map that closing writes. They also
 * compute expected-minus-received differences rounded to cents.
 */
package com.alnomex.desktop.features.registers.application;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RegisterAmounts {
    private RegisterAmounts(){}

    /**
     * Matching ignores case and surrounding spaces: "Cash" and "Cash (Till 2)" count as cash,
     * "cashback" does not.
     */
    public static boolean isCash(String mode){
        String value=(mode==null?"":mode.strip()).toLowerCase(Locale.ROOT);
        return value.equals("cash")||value.startsWith("cash (");
    }

    public static BigDecimal amount(JsonNode value){
        BigDecimal amount;
        // Missing, non-numeric and negative values are rejected; zero is accepted.
        if(value==null||!value.isNumber()||(amount=value.decimalValue()).signum()<0)throw new IllegalArgumentException("The register contains an invalid amount. Reload its details before proceeding.");
        return amount;
    }

    /**
     * Builds the result in the snapshot's group order. Cash groups take the operator's count,
     * looked up by the exact mode text, and other groups take their expected amount.
     */
    public static Map<String,BigDecimal> received(JsonNode snapshot,Map<String,BigDecimal> submitted){
        if(snapshot==null||!snapshot.isObject()||!snapshot.path("sales_summaries").isArray())
            throw new IllegalArgumentException("The register's payment totals are unavailable. Reload before closing.");
        if(submitted==null)throw new IllegalArgumentException("Enter the cash sales counted.");
        Map<String,BigDecimal> result=new LinkedHashMap<>();
        Set<String> modes=new HashSet<>();
        for(JsonNode row:snapshot.path("sales_summaries")){
            String mode=row.path("payment_mode").asText("");
            // Modes are compared case-insensitively, so "Card" and "card" in one snapshot are
            // treated as ambiguous.
            if(mode.isBlank()||!modes.add(mode.toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("The register's payment groups are ambiguous. Reload before closing.");
            // Only cash groups are counted by hand; other groups take their expected amount.
            BigDecimal expected=amount(row.get("expected_amount")),value=isCash(mode)?submitted.get(mode):expected;
            // The scale test ignores trailing zeros: 12.50 becomes 12.5 (scale 1) and passes,
            // while 1.005 (scale 3) fails. Non-cash values skip this test.
            if(value==null||value.signum()<0||(isCash(mode)&&value.stripTrailingZeros().scale()>2))
                throw new IllegalArgumentException("Enter a non-negative cash count with at most two decimal places for "+mode+".");
            result.put(mode,value);
        }
        // Submitted modes absent from the snapshot are rejected here; missing cash counts were
        // already caught above as null.
        if(!result.keySet().containsAll(submitted.keySet()))throw new IllegalArgumentException("The payment groups changed. Reload before closing.");
        return Collections.unmodifiableMap(result);
    }

    /**
     * When sales_summaries is an array the answer comes from its lines alone, even if every line
     * lacks amounts; total_shortage is consulted only when there is no such array.
     */
    public static boolean hasDifference(JsonNode register){
        for(JsonNode line:register.path("sales_summaries")){
            BigDecimal difference=difference(line);
            if(difference!=null&&difference.signum()!=0)return true;
        }
        if(register.path("sales_summaries").isArray())return false;
        JsonNode saved=register.get("total_shortage");
        return saved!=null&&saved.isNumber()&&saved.decimalValue().signum()!=0;
    }

    /**
     * Prefers expected minus received and falls back to the saved shortage. Expected 100 and
     * received 99.995 gives 0.005, which HALF_UP rounds to 0.01. Returns null when neither source
     * is numeric.
     */
    public static BigDecimal difference(JsonNode line){
        JsonNode expected=line.get("expected_amount"),received=line.get("amount_received"),saved=line.get("shortage");
        BigDecimal value=expected!=null&&expected.isNumber()&&received!=null&&received.isNumber()
                ?expected.decimalValue().subtract(received.decimalValue())
                :saved!=null&&saved.isNumber()?saved.decimalValue():null;
        return value==null?null:value.setScale(2,RoundingMode.HALF_UP);
    }
}
