/*
 * Formats money amounts, rates and currency labels. Currency codes are trimmed and upper-cased
 * before lookup in a symbol table loaded once at class initialization, and a code with no entry
 * serves as its own symbol. Amounts use UK separators with two decimals rounded half up, and a
 * null amount or rate shows a dash.
 */
package com.alnomex.desktop.shared.format;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

/** Formats financial values while preserving the recorded currency value. */
public final class Money {
    private static final Properties SYMBOLS = symbols();
    private Money() {}

    private static Properties symbols() {
        Properties result = new Properties();
        try (InputStream stream = Money.class.getResourceAsStream("/formatting/currency-symbols.properties")) {
            // A missing resource fails class initialization, so no method here can run without the
            // symbol table.
            if (stream == null) throw new IOException("Currency symbol resource is missing");
            result.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) { throw new ExceptionInInitializerError(exception); }
        return result;
    }

    public static String code(String currency) { return currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT); }
    public static String symbol(String currency) { String code = code(currency); return SYMBOLS.getProperty(code, code); }
    public static String unit(String currency) {
        String code = code(currency), symbol = symbol(code);
        // Shows "symbol · code" only when a distinct symbol exists. An unmapped code is shown
        // alone.
        return code.isBlank() ? "Currency not recorded" : symbol.equals(code) ? code : symbol + " · " + code;
    }
    public static String currency(JsonNode record) { return code(Json.text(record, "currency_code")); }
    public static String paymentCurrency(JsonNode payment, String orderCurrency) {
        String code = currency(payment);
        // The payment's own currency_code takes priority, and the order's currency is used only
        // when the payment has none.
        return code.isBlank() ? code(orderCurrency) : code;
    }
    public static String fixed(BigDecimal amount, String currency) { return format(amount, currency); }
    /**
     * Strips trailing zeros without scientific notation, so 10.500 becomes "10.5" and 100 stays
     * "100".
     */
    public static String input(BigDecimal amount) { return amount == null ? "" : amount.stripTrailingZeros().toPlainString(); }
    public static String percent(BigDecimal rate) { return rate == null ? "—" : rate.setScale(2, RoundingMode.HALF_UP).toPlainString() + "%"; }

    /** Formats a decimal money amount with the symbol for the supplied currency code. */
    public static String format(BigDecimal amount, String currency) {
        if (amount == null) return "—";
        DecimalFormat number = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.UK));
        number.setRoundingMode(RoundingMode.HALF_UP);
        String symbol = symbol(currency);
        // A symbol ending in a letter gets a separating space, so an unmapped "usd" gives "USD
        // 1,234.50" for 1234.5.
        String space = (!symbol.isEmpty() && Character.isLetter(symbol.codePointBefore(symbol.length()))) ? " " : "";
        return symbol + space + number.format(amount);
    }
}
