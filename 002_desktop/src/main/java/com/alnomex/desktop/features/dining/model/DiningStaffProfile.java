/*
 * Wraps one service staff profile held as a JSON object and turns it into a save request. The
 * constructor and data() both deep-copy, so the record never shares its tree with callers. Readers
 * pull trimmed text through text(), accepting snake_case or camelCase name keys. attributes()
 * rebuilds a single object from either object or key/value-array form, and fields() and request()
 * reuse it, so malformed or conflicting attributes stop a save before any request is built.
 */
package com.alnomex.desktop.features.dining.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.util.Locale;

public record DiningStaffProfile(JsonNode data) {
	public static final String LOGIN_EMAIL =
			"alnomex_service_staff_login_email_v1";

	/**
	 * Only a JSON object is accepted; the copy keeps later edits to the caller's node out of this
	 * record.
	 */
	public DiningStaffProfile {
		if (data == null || !data.isObject()) {
			throw new IllegalArgumentException(
					"The Service Staff profile could not be read.");
		}
		data = data.deepCopy();
	}

	public JsonNode data() {
		return data.deepCopy();
	}

	public static DiningStaffProfile empty() {
		return new DiningStaffProfile(Json.MAPPER.createObjectNode());
	}

	/**
	 * A new profile is one whose id reads as blank, which text() also gives for a missing, null or
	 * non-integral id.
	 */
	public boolean creating() {return id().isBlank();}
	public String id() {return text(data, "id");}

	public String firstName() {
		return alias("first_name", "firstName");
	}

	public String lastName() {
		return alias("last_name", "lastName");
	}

	/**
	 * With first "Ana" and last "" the joined "Ana " trims to "Ana"; only when both are blank does
	 * the fallback label appear.
	 */
	public String name() {
		final var value = (firstName() + " " + lastName()).trim();
		return value.isBlank() ? "Unnamed service staff" : value;
	}

	public String phone() {return text(data, "phone");}
	public String internalEmail() {return text(data, "email");}
	public String position() {return text(data, "position");}

	public String loginEmail() {
		return normalize(text(attributes(), LOGIN_EMAIL));
	}

	/**
	 * The snake_case key wins when present and non-null; otherwise the camelCase key is read,
	 * giving "" if it is absent too.
	 */
	private String alias(String snake, String camel) {
		return text(data, data.hasNonNull(snake) ? snake : camel);
	}

	/**
	 * Missing or null attributes give an empty object and any other non-object, non-array value
	 * throws. In array form each entry needs a non-blank key and a present value, and a repeated
	 * key is kept only when its value is equal to the earlier one.
	 */
	public ObjectNode attributes() {
		final var source = data.path("attributes");
		final var result = Json.MAPPER.createObjectNode();
		if (source.isObject()) return (ObjectNode) source.deepCopy();
		if (source.isArray()) {
			for (final var item : source) {
				final var key = text(item, item.hasNonNull("key")
						? "key" : "attribute_key");
				final var value = item.has("value")
						? item.path("value")
						: item.path("attribute_value");
				if (key.isBlank() || value.isMissingNode()) {
					throw new IllegalArgumentException(
							"The profile attributes could not be read safely.");
				}
				if (result.has(key) && !result.path(key).equals(value)) {
					throw new IllegalArgumentException(
							"The profile has conflicting attributes. "
									+ "Refresh or ask an admin to review it.");
				}
				result.set(key, value.deepCopy());
			}
		} else if (!source.isMissingNode() && !source.isNull()) {
			throw new IllegalArgumentException(
					"The profile attributes could not be read safely.");
		}
		return result;
	}

	public ObjectNode fields() {
		final var result = Json.MAPPER.createObjectNode()
				.put("first_name", firstName())
				.put("last_name", lastName())
				.put("phone", phone())
				.put("email", internalEmail());
		result.set("attributes", attributes());
		return result;
	}

	/**
	 * Inputs are trimmed and the login email is cleared when login is disabled. An existing
	 * profile must carry a positive numeric id, while a new one drops the internal email. The
	 * login email is stored under LOGIN_EMAIL inside the attributes copy.
	 */
	public ObjectNode request(String first, String last, String phone,
			boolean enabled, String email) {
		first = first.trim();
		last = last.trim();
		phone = phone.trim();
		email = enabled ? normalize(email) : "";
		if (first.isBlank()) {
			throw new IllegalArgumentException("Enter a first name.");
		}
		if (enabled && !validEmail(email)) {
			throw new IllegalArgumentException("Enter a valid login email.");
		}
		final var result = fields()
				.put("first_name", first)
				.put("last_name", last)
				.put("phone", phone)
				.put("platform", "desktop");
		if (phone.isBlank()) result.putNull("phone");
		if (creating()) result.remove("email");
		else result.put("id", positiveId(id()));
		((ObjectNode) result.path("attributes"))
				.put(LOGIN_EMAIL, email);
		return result;
	}

	public boolean matches(String query) {
		return (name() + " " + phone() + " " + position() + " " + loginEmail())
				.toLowerCase(Locale.ROOT)
				.contains(query.trim().toLowerCase(Locale.ROOT));
	}

	public static boolean validEmail(String value) {
		return value.length() <= 254
				&& value.matches("[^\\s@]+@[^\\s@.]+(?:\\.[^\\s@.]+)+");
	}

	public static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	public static long positiveId(String value) {
		try {
			// Rejects "0", "007", "-1" and "+5"; digit strings too large for a long fail in
			// parseLong and get the same message.
			if (!value.matches("[1-9][0-9]*")) throw new NumberFormatException();
			return Long.parseLong(value);
		} catch (final NumberFormatException error) {
			throw new IllegalArgumentException(
					"The Service Staff identity could not be verified.");
		}
	}

	/**
	 * Strings come back trimmed and integral numbers as their text (42 gives "42"); anything else,
	 * including missing fields, gives "".
	 */
	public static String text(JsonNode node, String field) {
		final var value = node.path(field);
		return value.isTextual() ? value.textValue().trim()
				: value.isIntegralNumber() ? value.asText() : "";
	}
}
