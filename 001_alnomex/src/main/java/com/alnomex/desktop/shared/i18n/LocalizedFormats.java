/*
 * Formats numbers, dates, date-times and percentages in English or French and parses decimal input
 * typed in either convention. Each formatter narrows its locale through AppLocale.supported.
 * decimal instead tests the language code directly, so only an exact fr language takes the French
 * rules.
 */
package com.alnomex.desktop.shared.i18n;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Small locale-aware formatters shared by presentation code. */
public final class LocalizedFormats {
  private LocalizedFormats() {}

  public static String number(BigDecimal value, int decimals, Locale locale) {
    // The pattern is "#,##0" plus the requested zero digits. With two decimals and HALF_UP,
    // 1234.565 becomes "1,234.57" in English; French symbols use a comma as the decimal separator.
    var format =
        new DecimalFormat(
            "#,##0" + (decimals == 0 ? "" : "." + "0".repeat(decimals)),
            DecimalFormatSymbols.getInstance(AppLocale.supported(locale)));
    format.setRoundingMode(RoundingMode.HALF_UP);
    return format.format(value);
  }

  public static String date(LocalDate value, Locale locale) {
    var supported = AppLocale.supported(locale);
    return DateTimeFormatter.ofPattern("d MMM uuuu", supported).format(value);
  }

  public static String dateTime(ZonedDateTime value, Locale locale) {
    var supported = AppLocale.supported(locale);
    // French uses a 24-hour clock, English a 12-hour clock with an AM/PM marker.
    return DateTimeFormatter.ofPattern(
            "fr".equals(supported.getLanguage()) ? "d MMM uuuu, HH:mm" : "d MMM uuuu, h:mm a",
            supported)
        .format(value);
  }

  public static String percent(BigDecimal percent, Locale locale) {
    var value = number(percent, 2, locale);
    // French puts a non-breaking space before the percent sign.
    return "fr".equals(AppLocale.supported(locale).getLanguage()) ? value + "\u00a0%" : value + "%";
  }

  public static BigDecimal decimal(String input, Locale locale) {
    var value = input == null ? "" : input.strip();
    var french = "fr".equals(locale.getLanguage());
    if (french) {
      // Explicit space grouping is accepted; arbitrary typing is not rewritten into a number.
      value = value.replace('\u00a0', ' ').replace('\u202F', ' ');
      if (value.matches("-?[0-9]+(?:\\.[0-9]+)?"))
        return new BigDecimal(value); // A plain dot decimal is accepted as typed.
      // Reject non-French separator/grouping shapes, particularly values such as `1,234.56`
      // or `1.234,56`.
      if (!value.matches("-?(?:[0-9]+|[0-9]{1,3}(?: [0-9]{3})+)(?:,[0-9]+)?"))
        throw new IllegalArgumentException(Messages.text(locale, "language.invalidNumber"));
      value = value.replace(" ", "").replace(',', '.');
    } else {
      // English accepts comma grouping in threes with a dot decimal, so "1,234.56" becomes
      // 1234.56. Blank input or "1.234,56" throws.
      if (!value.matches("-?(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)(?:\\.[0-9]+)?"))
        throw new IllegalArgumentException(Messages.text(locale, "language.invalidNumber"));
      value = value.replace(",", "");
    }
    return new BigDecimal(value);
  }
}
