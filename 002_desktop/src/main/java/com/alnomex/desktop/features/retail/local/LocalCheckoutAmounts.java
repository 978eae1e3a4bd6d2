package com.alnomex.desktop.features.retail.local;

import com.alnomex.desktop.features.retail.model.Sale;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lines keep their VAT shares in the same order as sale.lines, and the list is copied so it cannot
 * change afterwards.
 */
public record LocalCheckoutAmounts(Sale.Totals totals, List<BigDecimal> lineVat) {
public LocalCheckoutAmounts{lineVat=List.copyOf(lineVat);}
public static BigDecimal money(BigDecimal value){return value.setScale(2,RoundingMode.HALF_UP);}

/**
	 * The total tax is computed from the exact line totals scaled by the share of the subtotal left
	 * after discount and reward, then rounded to the cent. Line-level tax values are floored to cents
	 * and the remaining cents go to the lines with the largest remainder, ties by line order, so the
	 * lines add up exactly to the total tax.
	 */
public static LocalCheckoutAmounts calculate(Sale sale,boolean vat,BigDecimal rate){
  if(sale.lines.isEmpty())throw new IllegalArgumentException("Add a product before checkout.");
  if(vat&&(rate==null||rate.signum()<0))throw new IllegalArgumentException("Check the store's VAT rate.");
  for(var line:sale.lines)if(line.item().price()==null||line.item().price().signum()<0)throw new IllegalArgumentException("Check each selling price.");else if(line.item().price().compareTo(money(line.item().price()))!=0)throw new IllegalArgumentException("Use selling prices with at most two decimal places.");
  var subtotal=money(sale.subtotal());var discount=money(sale.discount);
  if(discount.signum()<0||discount.compareTo(subtotal)>0)throw new IllegalArgumentException("Discount must be between zero and the subtotal.");
  var reward=money(sale.checkoutDetails.rewardAmount(subtotal));if(reward.signum()<0||discount.add(reward).compareTo(subtotal)>0)throw new IllegalArgumentException("The discount and reward exceed the item subtotal.");
  var deliveryCharge=money(sale.checkoutDetails.deliveryCharge());
  // The share of the subtotal left after discount and reward scales each line's VAT. A zero
  // subtotal gives a factor of zero, which avoids dividing by zero.
  var allocatedTotal=discount.add(reward);var vatFactor=subtotal.signum()==0?BigDecimal.ZERO:subtotal.subtract(allocatedTotal).divide(subtotal,MathContext.DECIMAL128);
  var raw=new ArrayList<BigDecimal>();var rounded=new ArrayList<BigDecimal>();var totalVat=BigDecimal.ZERO;var assignedVat=BigDecimal.ZERO;
  // The rate is a percentage. For example, 10.00 at rate 7.5 with factor 0.9 gives 0.675, which is
  // floored to 0.67. Amounts are never negative, so DOWN acts as floor.
  for(var line:sale.lines){var amount=vat&&!line.item().exemptVat()?line.total().multiply(rate).movePointLeft(2).multiply(vatFactor):BigDecimal.ZERO;raw.add(amount);var cents=amount.setScale(2,RoundingMode.DOWN);rounded.add(cents);totalVat=totalVat.add(amount);assignedVat=assignedVat.add(cents);}
  totalVat=money(totalVat);
  // The gap between the rounded total and the floored lines is a whole number of cents. It is
  // never negative and never more than the number of lines, so each line gets at most one extra
  // cent.
  var extraCents=totalVat.subtract(assignedVat).movePointRight(2).intValueExact();var indexes=new ArrayList<Integer>();for(var i=0;i<raw.size();i++)indexes.add(i);
  // This sorts by largest remainder first, and breaks ties by the lower line index.
  indexes.sort(Comparator.comparing((Integer index)->raw.get(index).subtract(rounded.get(index))).reversed().thenComparingInt(index->index));
  for(var i=0;i<extraCents;i++){var index=indexes.get(i);rounded.set(index,rounded.get(index).add(new BigDecimal("0.01")));}
  // Delivery is added after VAT, so it is never taxed.
  var total=subtotal.subtract(allocatedTotal).add(totalVat).add(deliveryCharge);
  return new LocalCheckoutAmounts(new Sale.Totals(subtotal,discount,totalVat,total,reward,deliveryCharge),rounded);
}
}
