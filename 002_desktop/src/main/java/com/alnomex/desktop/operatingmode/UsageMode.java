package com.alnomex.desktop.operatingmode;

/** The connectivity contract for one open workspace. */
public enum UsageMode {
    /**
     * label() is the text shown to users; name() stays the code constant.
     */
    CLOUD("Cloud"),
    OFFLINE("Offline");

    private final String label;

    UsageMode(String label) { this.label = label; }
    public String label() { return label; }
}
