/*
 * Returns true when a lowercased detail starts with one of three camera-access messages or
 * contains "keychain" anywhere; a null detail yields false.
 */
package com.alnomex.desktop.features.cctv.application;

import java.util.Locale;

/** Pure mapping from platform diagnostics to the user-facing recovery prompt. */
public final class MacCameraRecoveryPolicy {
    private MacCameraRecoveryPolicy() {
    }

    public static boolean needsUserAction(String detail) {
        // Locale.ROOT keeps the lowercasing the same whatever the user's locale.
        String value = detail == null ? "" : detail.toLowerCase(Locale.ROOT);
        return value.startsWith("camera access is off.")
                || value.startsWith("camera access is restricted.")
                || value.startsWith("camera access is restricted on this mac.")
                || value.contains("keychain");
    }
}
