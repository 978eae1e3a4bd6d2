/*
 * Fetches the server's effective-access payload for the current store and account, checks every
 * field against a fixed contract, and reports where its permissions differ from the locally
 * derived policy. observe drives the flow. It skips local environments, checks the response
 * envelope, then passes the data to normalize, whose checks throw a private Contract exception
 * carrying a reason code through fail. That exception, API errors and any other Exception all
 * become an "unavailable" Result, so observe returns a Result instead of throwing. compare looks
 * only at the names in PERMISSIONS, so a permission outside that list is ignored on both sides.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.json.Json;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Validates the server's effective-access payload strictly and compares its
 * permissions against the locally derived access policy.
 */
final class EffectiveAccessComparison {
    /**
     * Fixed list of permission names that compare checks; a permission granted on either side but
     * absent here is never counted or reported.
     */
    static final List<String> PERMISSIONS = List.of("accept_transfer", "create_stock_holding",
        "create_transfer", "delete_product", "delete_return", "give_discount", "image_to_product",
        "ledger_manage_settings", "ledger_post", "ledger_view", "manage_media", "pos_checkout",
        "process_return", "receive_stock", "release_stock_holding", "update_order", "update_prod",
        "update_product_price", "update_product_qty", "update_stock_level");
    /**
     * A code starts with a lower-case letter or digit, then letters, digits, dots, underscores or
     * hyphens; "pos_checkout" matches, but "_x" and "" do not.
     */
    private static final Pattern CODE = Pattern.compile("[a-z0-9][a-z0-9._-]*");
    /**
     * Longest allowed span from generated_at to valid_until.
     */
    private static final Duration MAX_VALIDITY = Duration.ofSeconds(30);
    /**
     * How far generated_at may lie ahead of the local clock.
     */
    private static final Duration MAX_CLOCK_SKEW = Duration.ofSeconds(5);

    private EffectiveAccessComparison() {
    }

    /**
     * A null environment and any environment prefixed "local:" are unsupported, so observe makes
     * no request for them.
     */
    static boolean supported(String environment) {
        return environment != null && !environment.startsWith("local:");
    }

    /**
     * The envelope check runs before normalize, so a non-success body never reaches the field
     * checks. HTTP statuses 400–599 become "HTTP_<status>" (403 gives "HTTP_403"); other
     * ApiException statuses and any other exception give "REQUEST_FAILED".
     */
    static Result observe(AlnoMexApi api, AlnoMexApi.Session session, CloudStore store) {
        try {
            if (!supported(api.environment())) return unavailable("LOCAL_SKIPPED");
            JsonNode response = api.effectiveAccessComparison(store.id(), session.token());
            if (!"success".equals(response.path("status").asText())
                || response.path("code").asInt() != 200 || !response.path("data").isObject()) {
                // fail throws, so the return below runs only for a valid envelope.
                fail("INVALID_RESPONSE_ENVELOPE");
            }
            return compare(CloudAccess.policy(session.account(), store),
                normalize(response.path("data"), store, Json.text(session.account(), "id"), Instant.now()));
        } catch (Contract error) {
            return unavailable(error.code);
        } catch (ApiException error) {
            return unavailable(error.status >= 400 && error.status <= 599
                ? "HTTP_" + error.status : "REQUEST_FAILED");
        } catch (Exception error) {
            return unavailable("REQUEST_FAILED");
        }
    }

    /**
     * Checks fields in a fixed order and throws Contract with the first failing reason; now is a
     * parameter so the validity window can be tested against a fixed instant.
     */
    static Snapshot normalize(JsonNode value, CloudStore store, String accountId, Instant now) {
        if (!"1.0".equals(text(value, "schema_version"))) fail("UNSUPPORTED_SCHEMA");
        if (!"alnomex".equals(code(value.path("app"), "id", "INVALID_APP"))) fail("WRONG_APP");
        if (!"active".equals(code(value.path("app"), "status", "INVALID_APP_STATUS"))) fail("INACTIVE_APP");
        JsonNode business = value.path("business");
        if (!store.id().equals(text(business, "business_code"))) fail("WRONG_BUSINESS");
        String businessId = identifier(business.path("business_id"), "INVALID_BUSINESS_ID");
        // The expected business id is optional: when the store context has none or only blank
        // text, any valid server id is accepted. Otherwise both sides go through identifier, so a
        // numeric 42 and the text " 42" compare equal.
        String expected = store.context().path("business_id").asText("").trim();
        if (!expected.isBlank() && !businessId.equals(identifier(store.context().path("business_id"), "INVALID_EXPECTED_BUSINESS_ID"))) {
            fail("WRONG_BUSINESS_ID");
        }
        if (!"active".equals(code(business, "status", "INVALID_BUSINESS_STATUS"))) fail("INACTIVE_BUSINESS");
        JsonNode subject = value.path("subject");
        // The session's account id is wrapped in a text node so both sides are normalized alike; a
        // session id that is not a positive decimal fails with INVALID_EXPECTED_ACCOUNT_ID, not
        // WRONG_ACCOUNT.
        if (!identifier(subject.path("account_id"), "INVALID_ACCOUNT_ID").equals(
            identifier(Json.MAPPER.getNodeFactory().textNode(accountId), "INVALID_EXPECTED_ACCOUNT_ID"))) {
            fail("WRONG_ACCOUNT");
        }
        if (!"active".equals(code(subject, "status", "INVALID_SUBJECT_STATUS"))) fail("INACTIVE_SUBJECT");
        boolean owner = bool(subject, "business_owner", "INVALID_SUBJECT_FLAGS");
        boolean superAdmin = bool(subject, "super_admin", "INVALID_SUBJECT_FLAGS");
        boolean admin = bool(subject, "admin", "INVALID_SUBJECT_FLAGS");
        // business_owner must equal super_admin, and super_admin excludes admin, so the only valid
        // (owner, super, admin) triples are (true,true,false), (false,false,true) and
        // (false,false,false).
        if (owner != superAdmin) fail("OWNER_SUPER_ADMIN_MISMATCH");
        if (superAdmin && admin) fail("CONFLICTING_ADMIN_FLAGS");
        boolean unrestricted = superAdmin || admin;
        String mode = code(subject, "access_mode", "INVALID_ACCESS_MODE");
        // access_mode must be "unrestricted" exactly when super_admin or admin is set, and
        // "assigned" otherwise; admin=true with "assigned" fails.
        if (unrestricted != mode.equals("unrestricted") || !unrestricted && !mode.equals("assigned")) {
            fail("ACCESS_MODE_MISMATCH");
        }
        JsonNode versions = value.path("versions");
        // Only catalog_version may be a non-negative integer; the others must be non-blank text.
        // Only effective_access_version is kept.
        version(versions.path("catalog_version"), true, "INVALID_CATALOG_VERSION");
        version(versions.path("business_access_version"), false, "INVALID_BUSINESS_VERSION");
        version(versions.path("staff_assignment_version"), false, "INVALID_STAFF_VERSION");
        String effective = version(versions.path("effective_access_version"), false,
            "INVALID_EFFECTIVE_VERSION");
        Instant generated = date(value.path("generated_at"), "INVALID_GENERATED_AT");
        Instant valid = date(value.path("valid_until"), "INVALID_VALID_UNTIL");
        // Generated 12:00:00 with valid 12:00:30 gives 30s and passes, while 12:00:31 fails.
        // generated_at may be up to 5s after now, and valid_until must be strictly after now.
        Duration validity = Duration.between(generated, valid);
        if (validity.isZero() || validity.isNegative() || validity.compareTo(MAX_VALIDITY) > 0
            || generated.isAfter(now.plus(MAX_CLOCK_SKEW)) || !valid.isAfter(now)) {
            fail("INVALID_VALIDITY_WINDOW");
        }
        if (!value.path("modules").isArray()) fail("INVALID_MODULES");
        Set<String> moduleCodes = new HashSet<>();
        Set<String> eligible = new TreeSet<>();
        // Module codes must be unique. A module may list permissions only when it is active and
        // enabled for both business and staff, and only those modules feed the eligible union.
        for (JsonNode module : value.path("modules")) {
            String moduleCode = code(module, "code", "INVALID_MODULE_CODE");
            if (!moduleCodes.add(moduleCode)) fail("DUPLICATE_MODULE");
            String status = code(module, "module_status", "INVALID_MODULE_STATUS");
            if (!Set.of("active", "disabled").contains(status)) fail("INVALID_MODULE_STATUS");
            boolean businessEnabled = bool(module, "business_enabled", "INVALID_MODULE_STATE");
            boolean staffEnabled = bool(module, "staff_enabled", "INVALID_MODULE_STATE");
            if (staffEnabled && !businessEnabled) fail("STAFF_MODULE_WITHOUT_BUSINESS");
            Set<String> permissions = codes(module.path("allowed_permissions"), "INVALID_MODULE_PERMISSIONS");
            if (!permissions.isEmpty() && (!status.equals("active") || !businessEnabled || !staffEnabled)) {
                fail("INELIGIBLE_MODULE_PERMISSIONS");
            }
            if (status.equals("active") && businessEnabled && staffEnabled) eligible.addAll(permissions);
            // role is optional: absent or null is skipped; otherwise it must hold a valid code,
            // which is checked but not kept.
            if (!module.path("role").isNull() && !module.path("role").isMissingNode()) {
                code(module.path("role"), "code", "INVALID_MODULE_ROLE");
            }
        }
        Set<String> root = codes(value.path("allowed_permissions"), "INVALID_ROOT_PERMISSIONS");
        // The root list must equal the eligible union exactly: modules granting {a} and {b}
        // require root {a,b}, and both {a} and {a,b,c} fail.
        if (!root.equals(eligible)) fail("ROOT_PERMISSION_UNION_MISMATCH");
        return new Snapshot(unrestricted, root, effective);
    }

    /**
     * v1 is the local policy and v2 the server snapshot; an unrestricted snapshot counts every
     * listed permission as granted. The outcome is "match" only when both difference sets are
     * empty. For example, local {ledger_view} against server {ledger_view, ledger_post} gives
     * mismatch, onlyV2 {ledger_post}, and counts 20, 1, 2.
     */
    static Result compare(AccessPolicy v1, Snapshot v2) {
        Set<String> first = new TreeSet<>();
        Set<String> second = new TreeSet<>();
        for (String permission : PERMISSIONS) {
            if (v1.permits(permission)) first.add(permission);
            if (v2.unrestricted() || v2.allowedPermissions().contains(permission)) second.add(permission);
        }
        Set<String> onlyV1 = new TreeSet<>(first);
        onlyV1.removeAll(second);
        Set<String> onlyV2 = new TreeSet<>(second);
        onlyV2.removeAll(first);
        return new Result(onlyV1.isEmpty() && onlyV2.isEmpty() ? "match" : "mismatch", "",
            PERMISSIONS.size(), first.size(), second.size(), onlyV1, onlyV2);
    }

    /**
     * Zero counts and empty sets mark a result where no comparison took place.
     */
    private static Result unavailable(String reason) {
        return new Result("unavailable", reason, 0, 0, 0, Set.of(), Set.of());
    }

    /**
     * Returns the trimmed text; a non-text or blank field fails with INVALID_TEXT, the same code
     * for every field.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.isTextual() || value.asText().trim().isBlank()) fail("INVALID_TEXT");
        return value.asText().trim();
    }

    /**
     * Trims and lower-cases before matching, so " Active " reads as "active"; a missing or
     * non-text field becomes "" and fails with the given error.
     */
    private static String code(JsonNode node, String field, String error) {
        String value = node.path(field).isTextual()
            ? node.path(field).asText().trim().toLowerCase(Locale.ROOT) : "";
        if (!CODE.matcher(value).matches()) fail(error);
        return value;
    }

    /**
     * An empty array gives an empty set. Entries that repeat after normalization fail, e.g.
     * ["Ledger_View","ledger_view"].
     */
    private static Set<String> codes(JsonNode values, String error) {
        if (!values.isArray()) fail(error);
        Set<String> result = new TreeSet<>();
        for (JsonNode value : values) {
            String code = value.isTextual() ? value.asText().trim().toLowerCase(Locale.ROOT) : "";
            if (!CODE.matcher(code).matches() || !result.add(code)) fail(error);
        }
        return result;
    }

    /**
     * Accepts an integral number or text holding a positive decimal without leading zeros; 0,
     * "007", -5 and 3.0 all fail.
     */
    private static String identifier(JsonNode value, String error) {
        String id = value.isIntegralNumber() ? value.asText()
            : value.isTextual() ? value.asText().trim() : "";
        if (!id.matches("[1-9][0-9]*")) fail(error);
        return id;
    }

    private static boolean bool(JsonNode node, String field, String error) {
        if (!node.path(field).isBoolean()) fail(error);
        return node.path(field).asBoolean();
    }

    /**
     * Text versions are returned trimmed. The trailing return never runs because fail throws, but
     * the language requires one.
     */
    private static String version(JsonNode value, boolean numberAllowed, String error) {
        if (numberAllowed && value.isIntegralNumber() && value.asLong() >= 0L) return value.asText();
        if (value.isTextual() && !value.asText().trim().isBlank()) return value.asText().trim();
        fail(error);
        return "";
    }

    /**
     * A malformed timestamp raises DateTimeException, which is turned into Contract with the same
     * error code; text is parsed as an ISO-8601 instant.
     */
    private static Instant date(JsonNode value, String error) {
        try {
            if (!value.isTextual()) fail(error);
            return Instant.parse(value.asText().trim());
        } catch (DateTimeException invalid) {
            fail(error);
            return Instant.EPOCH;
        }
    }

    /**
     * Always throws; callers use it as a guard, and code after it does not run.
     */
    private static void fail(String code) {
        throw new Contract(code);
    }

    /**
     * Server view kept after validation: the unrestricted flag, the root permissions and the
     * effective access version.
     */
    record Snapshot(boolean unrestricted, Set<String> allowedPermissions,
                    String effectiveAccessVersion) {
    }

    record Result(String outcome, String reason, int comparedCount, int v1AllowedCount,
                  int v2AllowedCount, Set<String> onlyV1, Set<String> onlyV2) {
        /**
         * Copies the sets so the record cannot change afterwards; Set.copyOf rejects a null set or
         * null elements.
         */
        Result {
            onlyV1 = Set.copyOf(onlyV1);
            onlyV2 = Set.copyOf(onlyV2);
        }

        /**
         * observe never calls this, so the caller decides when a result is sent to telemetry.
         */
        void report() {
            SentryTelemetry.effectiveAccessComparison(outcome, reason, comparedCount,
                v1AllowedCount, v2AllowedCount, onlyV1, onlyV2);
        }
    }

    /**
     * Unchecked carrier for a reason code, which observe turns into an unavailable result.
     */
    private static final class Contract extends RuntimeException {
        final String code;

        Contract(String code) {
            this.code = code;
        }
    }
}
