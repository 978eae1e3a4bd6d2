package com.alnomex.desktop.shared.i18n;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A UI string reference: either a message key with arguments or literal text,
 * rendered for a locale on demand.
 */
public record UiText(String key, Map<String, ?> arguments, String literal) {
	public UiText {
		// Map.copyOf throws on a null map, key or value, so every argument must be non-null.
		arguments = Map.copyOf(arguments);
	}

	public static UiText key(String key) {
		return new UiText(Objects.requireNonNull(key), Map.of(), null);
	}

	public static UiText key(String key, Map<String, ?> arguments) {
		return new UiText(Objects.requireNonNull(key), arguments, null);
	}

	/** Text shown as given, without a catalog lookup. */
	public static UiText literal(String text) {
		return new UiText(null, Map.of(), Objects.requireNonNullElse(text, ""));
	}

	public String render() {
		return render(AppLocale.locale());
	}

	public String render(Locale locale) {
		if (literal != null) {
			return literal;
		}
		Map<String, ?> rendered = arguments;
		boolean hasNested = false;
		for (Object value : arguments.values()) {
			if (value instanceof UiText) {
				hasNested = true;
				break;
			}
		}
		// Nested texts are rendered in the same locale; the map is copied only when one is
		// present, and LinkedHashMap keeps the argument order.
		if (hasNested) {
			Map<String, Object> nested = new LinkedHashMap<>();
			arguments.forEach((name, value) -> nested.put(name,
					value instanceof UiText text ? text.render(locale) : value));
			rendered = nested;
		}
		return Messages.format(locale, key, rendered);
	}
}
