/*
 * Loads the English and French catalogs from the classpath during class initialization as
 * immutable maps, decoding them as strict UTF-8. Lookups use French only for a locale whose
 * language is "fr" and only when that entry is non-blank; otherwise English is used, and keys
 * missing from English yield a fixed fallback sentence. format compiles ICU MessageFormat patterns
 * with named arguments, caches one prototype per key and language, and clones it for each call.
 */
package com.alnomex.desktop.shared.i18n;

import com.ibm.icu.text.MessageFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public final class Messages {
	private static final Map<String, String> ENGLISH = load("/i18n/messages.properties");
	private static final Map<String, String> FRENCH = load("/i18n/messages_fr.properties");
	private record Pattern(String key, String language) {}
	private static final Map<Pattern, MessageFormat> patterns = new ConcurrentHashMap<>();

	private Messages() {
	}

	/**
	 * Calling this empty method forces class initialization, so both catalogs load, and fail if
	 * broken, at a chosen moment.
	 */
	public static void preload() {}

	/**
	 * The REPORT decoder turns invalid UTF-8 into an IOException. That exception, like a missing
	 * file, is rethrown as ExceptionInInitializerError because the static fields call this method.
	 */
	static Map<String, String> load(String path) {
		try (InputStream stream = Messages.class.getResourceAsStream(path)) {
			if (stream == null) {
				throw new IOException("Missing bundled catalog " + path);
			}
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			PropertyResourceBundle bundle = new PropertyResourceBundle(new InputStreamReader(stream, decoder));
			Map<String, String> result = new HashMap<>();
			for (String key : bundle.keySet()) {
				result.put(key, bundle.getString(key));
			}
			return Map.copyOf(result);
		} catch (IOException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	public static String text(String key) {
		return text(AppLocale.locale(), key);
	}

	public static String text(Locale locale, String key) {
		String english = ENGLISH.get(key);
		if (english == null) {
			return "Text unavailable.";
		}
		String translated = "fr".equals(locale.getLanguage()) ? FRENCH.get(key) : null;
		return translated == null || translated.isBlank() ? english : translated;
	}

	/**
	 * With no arguments the raw catalog text is returned without MessageFormat, so quotes and
	 * braces in it are left unprocessed.
	 */
	public static String format(Locale locale, String key, Map<String, ?> arguments) {
		if (arguments.isEmpty()) {
			return text(locale, key);
		}
		// Falls back from the requested locale to English, and then to the fixed sentence, when a
		// pattern fails to parse or lacks a required argument.
		try {
			return formatted(locale, key, arguments);
		} catch (IllegalArgumentException invalidTranslation) {
			try {
				return formatted(Locale.ENGLISH, key, arguments);
			} catch (IllegalArgumentException invalidEnglish) {
				return "Text unavailable.";
			}
		}
	}

	private static String formatted(Locale locale, String key, Map<String, ?> arguments) {
		Locale normalized = AppLocale.supported(locale);
		MessageFormat prototype = patterns.computeIfAbsent(new Pattern(key, normalized.getLanguage()),
				ignored -> new MessageFormat(text(normalized, key), normalized));
		// Every argument named in the pattern must be supplied; extra arguments are allowed.
		if (!arguments.keySet().containsAll(prototype.getArgumentNames())) {
			throw new IllegalArgumentException("Missing message argument");
		}
		// Formats with a clone because the cached prototype is shared across callers and ICU
		// MessageFormat is not synchronized.
		return prototype.clone().format(arguments);
	}
}
