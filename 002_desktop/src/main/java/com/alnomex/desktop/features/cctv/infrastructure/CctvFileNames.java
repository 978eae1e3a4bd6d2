package com.alnomex.desktop.features.cctv.infrastructure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Folder and catalog names for stores and cameras, so no store or camera id appears on disk. */
final class CctvFileNames {
    private CctvFileNames() {
    }

    static String scopeHash(String storeId) {
        return hash("store\0" + storeId);
    }

    /** 32 lowercase hex digits, as retention expects of a camera folder. */
    static String cameraHash(String cameraId) {
        return hash("camera\0" + cameraId);
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)), 0, 16);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
