/*
 * Formats money amounts, currency codes and percentages for display, and turns amounts into plain
 * text for input fields. Currency codes are normalized by code and mapped to symbols from a
 * classpath properties resource, loaded once when the class initializes. A code with no entry
 * serves as its own symbol. format joins that symbol to a two-decimal number from LocalizedFormats
 * under the current app locale.
 */
package com.alnomex.desktop.shared.format;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/** Displays monetary amounts and edits them as plain decimal input. */
public final class Money {
  private static final Properties SYMBOLS = symbols();

  private Money() {}

  private static Properties symbols() {
    var result = new Properties();
    try (var stream = Money.class.getResourceAsStream("/formatting/currency-symbols.properties")) {
      // A missing or unreadable resource fails class initialization, so no Money method can run
      // without the symbol table.
      if (stream == null) throw new IOException("Currency symbol resource is missing");
      result.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
      return result;
    } catch (IOException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public static String code(String currency) {
    // Uppercasing under Locale.ROOT keeps the code independent of the user's locale; null becomes
    // an empty code.
    return currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
  }

  /** Returns a human currency symbol without pairing it with the ISO code. */
  public static String symbol(String currency) {
    var code = code(currency);
    return SYMBOLS.getProperty(code, code);
  }

  /** Concise presentation for per-unit labels; a blank code shows a not-recorded label. */
  public static String unit(String currency) {
    var code = code(currency);
    var symbol = symbol(code);
    // When the symbol table has no entry, symbol equals code and only the code is shown. Otherwise
    // both appear, separated by a middle dot.
    return code.isBlank() ? Messages.text("shared.format.money.currencyNotRecorded")
        : symbol.equals(code) ? code : symbol + " · " + code;
  }

  public static String currency(JsonNode node) {
    return code(Json.text(node, "currency_code"));
  }

  public static String paymentCurrency(JsonNode payment, String orderCurrency) {
    var paymentCurrency = currency(payment);
    // A payment without its own currency_code inherits the order's currency.
    return paymentCurrency.isBlank() ? code(orderCurrency) : paymentCurrency;
  }

  /** Formats an amount with two decimals, same as {@link #format}. */
  public static String fixed(BigDecimal amount, String currency) {
    return format(amount, currency);
  }

  /** Money inputs use plain decimal text, never grouping. */
  public static String input(BigDecimal amount) {
    // Trailing zeros are stripped and exponent notation is avoided: 12.50 gives "12.5", and 100
    // gives "100" rather than "1E+2".
    return amount == null ? "" : amount.stripTrailingZeros().toPlainString();
  }

  public static String percent(BigDecimal percent) {
    return percent == null
        ? "—"
        : LocalizedFormats.percent(percent, AppLocale.locale());
  }

  public static String format(BigDecimal amount, String currency) {
    if (amount == null) return "—";
    var cents = LocalizedFormats.number(amount, 2, AppLocale.locale());
    var symbol = symbol(currency);
    // A symbol whose last code point is a letter, such as an unmapped code XYZ, gets a space, as
    // in "XYZ 5.00"; other symbols attach directly. An empty symbol, from a null or blank
    // currency, leaves just the number.
    var separator =
        !symbol.isEmpty() && Character.isLetter(symbol.codePointBefore(symbol.length()))
            ? " "
            : "";
    return symbol + separator + cents;
  }
}
