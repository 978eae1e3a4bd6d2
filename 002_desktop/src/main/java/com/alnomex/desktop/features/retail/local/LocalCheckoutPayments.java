/*
 * Checks the cashier's payment entries for a prepared sale and returns them with the summed
 * applied amount and summed change. Each entry is checked for method, amounts, date, reference,
 * change and receiving bank before it adds its applied amount to paid and its excess to change;
 * the sale's payment option then decides which paid total is acceptable.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

/**
 * Validation for local cashier payment entries. Amounts may have at most two decimal places;
 * received cash can exceed the amount applied to the sale, but only cash can produce change.
 * Every mode other than Cash and Others needs a receiving bank account available to the store.
 */
final class LocalCheckoutPayments {
    /**
     * Method names are matched exactly, including case.
     */
    private static final Set<String> METHODS=Set.of("Cash","ATM Card (POS Machine)","Bank Transfer","USSD","Cheque","Mobile Money","Others");

    record Checked(List<RetailOperations.Payment>entries,BigDecimal paid,BigDecimal change){
        Checked{entries=List.copyOf(entries);}
    }

    /**
     * At most 100 entries are allowed. Today comes from the clock in the given zone, so the
     * future-date check follows that zone's calendar day. Example: Cash applying 45.00 with 50.00
     * received adds 45.00 to paid and 5.00 to change; the same entry as Bank Transfer is refused.
     */
    static Checked validate(RetailOperations.Prepared prepared,List<RetailOperations.Payment>payments,Clock clock,ZoneId zone){
        if(payments==null||payments.size()>100)throw new IllegalArgumentException("Review the payment entries.");
        var paid=new BigDecimal("0.00");var change=new BigDecimal("0.00");var today=clock.instant().atZone(zone).toLocalDate();
        for(var payment:payments){
            if(payment==null||payment.mode()==null||!METHODS.contains(payment.mode()))throw new IllegalArgumentException("Choose a supported payment method.");
            var applied=payment.applied();var received=payment.tendered();
            if(applied==null||received==null||applied.signum()<=0||received.compareTo(applied)<0||!cents(applied)||!cents(received))throw new IllegalArgumentException("Check the applied and received amounts. Use at most two decimal places.");
            if(payment.date()==null||payment.date().isAfter(today))throw new IllegalArgumentException("Use today or an earlier payment date.");
            if(payment.reference()!=null&&payment.reference().length()>200)throw new IllegalArgumentException("Keep payment references within 200 characters.");
            if(!"Cash".equals(payment.mode())&&received.compareTo(applied)!=0)throw new IllegalArgumentException("Only cash can include change.");
            if(!Set.of("Cash","Others").contains(payment.mode())){
                // Bank ids are compared as text with the id of each bank offered for the prepared
                // sale.
                var bankAllowed=false;for(var bank:prepared.banks())if(bank.path("id").asText().equals(payment.bankId())){bankAllowed=true;break;}
                if(payment.bankId()==null||payment.bankId().isBlank()||!bankAllowed)throw new IllegalArgumentException("Choose a receiving bank account available to this store.");
            }
            paid=paid.add(applied);change=change.add(received.subtract(applied));
        }
        var option=prepared.sale().paymentOption;
        // A sale with a blank customer id may only use the instant option.
        if(prepared.sale().customerId.isBlank()&&!"instant".equals(option))throw new IllegalArgumentException("Guest sales must be fully paid.");
        // instant needs at least one entry and paid equal to the amount due by value, so 10.0
        // matches 10.00; part_instant needs paid above zero and below due; pod and credit allow no
        // entries.
        switch(option){
            case "instant"->{if(payments.isEmpty()||paid.compareTo(prepared.due())!=0)throw new IllegalArgumentException("Apply the full payment amount before completing this sale.");}
            case "part_instant"->{if(paid.signum()<=0||paid.compareTo(prepared.due())>=0)throw new IllegalArgumentException("A part payment must be greater than zero and below the total.");}
            case "pod","credit"->{if(!payments.isEmpty())throw new IllegalArgumentException("Deferred sales must not contain collected payments.");}
            default->throw new IllegalArgumentException("Choose a valid payment status.");
        }
        return new Checked(payments,LocalCheckoutAmounts.money(paid),LocalCheckoutAmounts.money(change));
    }

    /**
     * True when rounding to two places keeps the value, so 1.500 passes and 1.005 fails.
     */
    private static boolean cents(BigDecimal value){return value.compareTo(LocalCheckoutAmounts.money(value))==0;}
}
