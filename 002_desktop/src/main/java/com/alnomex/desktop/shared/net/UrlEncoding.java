/*
 * Encodes a value as UTF-8 for a URL query, turning spaces into plus signs.
 */
package com.alnomex.desktop.shared.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlEncoding {
    private UrlEncoding() {}
    public static String query(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
