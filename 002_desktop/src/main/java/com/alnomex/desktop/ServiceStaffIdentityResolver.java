/*
 * Finds the single Service Staff profile linked to the signed-in email by reading paged JSON from
 * a caller-supplied loader, one zero-based page at a time. Each page is checked for cancellation,
 * must hold a content array, and must carry consistent end-of-data fields. Rows whose login-email
 * attribute matches the normalized email are collected, and duplicate ids or a second matching
 * profile are rejected. Every failure is reported as a ServiceStaffAccessException with a message
 * meant for the user.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.shared.concurrent.ReadCancellation;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

final class ServiceStaffIdentityResolver {
    static final String LOGIN_EMAIL_ATTRIBUTE = "alnomex_service_staff_login_email_v1";
    @FunctionalInterface interface Pages { JsonNode load(int page) throws Exception; }
    record Identity(String id, JsonNode customer) {
        /**
         * The JSON is deep-copied both on construction and on every read, so no caller can change
         * the stored profile.
         */
        Identity { customer = customer.deepCopy(); }
        @Override public JsonNode customer() { return customer.deepCopy(); }
    }

    static Identity resolve(String email, Pages pages) throws Exception {
        String wanted = WorkspaceProfileResolver.normalizeEmail(email);
        if (wanted.isEmpty()) throw new ServiceStaffAccessException("Your login email could not be verified. Sign out and sign in again.");
        // seen catches the same id appearing twice, which is reported as pages shifting rather
        // than as duplicate profiles, because that check runs first.
        Identity match = null; HashSet<String> seen = new HashSet<>();
        // Reading stops after 10,000 pages without an end signal, and the error after the loop is
        // thrown.
        for (int page = 0; page < 10_000; page++) {
            ReadCancellation.check();
            JsonNode data = pages.load(page); ReadCancellation.check();
            if (data == null || !data.path("content").isArray()) throw new ServiceStaffAccessException("Service Staff access could not be checked. Retry when the connection is available.");
            for (JsonNode row : data.path("content")) {
                if (!wanted.equals(loginEmail(row))) continue;
                String id = customerId(row.path("id"));
                if (!seen.add(id)) throw new ServiceStaffAccessException("Service Staff pages changed while checking access. Retry.");
                if (match != null) throw new ServiceStaffAccessException("More than one Service Staff profile uses your login email. Ask a manager to correct the links.");
                match = new Identity(id, row);
            }
            // The end flag comes from is_last_page or last; each present field must be boolean,
            // and when both are present they must agree.
            Boolean terminal = null; for (String field : List.of("is_last_page", "last")) if (data.has(field)) { if (!data.path(field).isBoolean() || terminal != null && terminal != data.path(field).asBoolean()) throw incomplete(); terminal = data.path(field).asBoolean(); }
            Integer count = null;
            // The page count comes from total_pages or totalPages, which must be a non-negative
            // int, and they must agree when both are present.
            for (String field : List.of("total_pages", "totalPages")) if (data.has(field)) { JsonNode value = data.path(field); if (!value.isIntegralNumber() || !value.canConvertToInt() || value.intValue() < 0 || count != null && count != value.intValue()) throw incomplete(); count = value.intValue(); }
            int total = count == null ? -1 : count;
            // A total of 0 is valid only for an empty page 0, and a page index at or past the
            // total is invalid; for example, total 3 with page 3 fails.
            if (total == 0 && (!data.path("content").isEmpty() || page != 0) || total > 0 && page >= total) throw incomplete();
            // With total 3, page 2 must be flagged last and pages 0 and 1 must not be.
            if (terminal != null && total >= 0 && terminal != (total == 0 || page + 1 == total)) throw incomplete();
            boolean last = Boolean.TRUE.equals(terminal);
            if (last || total >= 0 && page + 1 >= total) {
                if (match == null) throw new ServiceStaffAccessException("Your login is not linked to a Service Staff profile in this store. Ask a manager to confirm your Service Staff login email.");
                return match;
            }
            // Continuing requires a non-empty page and some end signal, either a total or a last
            // flag; otherwise the loop could not know when to stop.
            if (data.path("content").isEmpty() || total < 0 && !data.has("is_last_page") && !data.has("last")) throw incomplete();
        }
        throw new ServiceStaffAccessException("Service Staff access could not be fully checked. Retry.");
    }

    private static String customerId(JsonNode value) throws IOException {
        try {
            // Accepts an integral number or text that is a positive decimal without leading zeros,
            // so "007" is rejected, and anything too long for a long also fails in parseLong.
            String text = value.isIntegralNumber() || value.isTextual() ? value.asText() : "";
            if (!text.matches("[1-9][0-9]*") || Long.parseLong(text) <= 0) throw new NumberFormatException();
            return text;
        } catch (NumberFormatException invalid) {
            throw new ServiceStaffAccessException("Your linked Service Staff profile is invalid. Ask a manager to review your access.");
        }
    }
    /**
     * The exception is returned rather than thrown so call sites can write throw incomplete().
     */
    private static IOException incomplete() { return new ServiceStaffAccessException("Service Staff pages were incomplete. Retry or ask a manager to review access."); }

    private static String loginEmail(JsonNode row) throws IOException {
        JsonNode attributes = row.path("attributes");
        // In the object form the attribute value is read directly; in the array form each item's
        // key and value may be named either "key"/"value" or "attribute_key"/"attribute_value".
        if (attributes.isObject()) return text(attributes.path(LOGIN_EMAIL_ATTRIBUTE));
        String found = null;
        if (attributes.isArray()) for (JsonNode item : attributes) {
            String key = item.path("key").asText(item.path("attribute_key").asText(""));
            if (LOGIN_EMAIL_ATTRIBUTE.equals(key)) {
                String value = text(item.has("value") ? item.path("value") : item.path("attribute_value"));
                // Repeated entries for the login-email key must agree after normalization.
                if (found != null && !found.equals(value)) throw new ServiceStaffAccessException("A Service Staff profile has conflicting login-email links. Ask a manager to correct its setup.");
                found = value;
            }
        }
        // No link yields "", which never matches because resolve rejects an empty wanted email.
        return found == null ? "" : found;
    }
    /**
     * Non-text values count as no email.
     */
    private static String text(JsonNode value) { return value.isTextual() ? WorkspaceProfileResolver.normalizeEmail(value.asText()) : ""; }
}
