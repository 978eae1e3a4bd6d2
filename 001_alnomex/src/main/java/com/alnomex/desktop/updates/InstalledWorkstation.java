package com.alnomex.desktop.updates;

import com.alnomex.desktop.branding.Branding;

import java.util.Locale;

/** The Workstation build that is running now, in the release catalogue's platform names. */
public final class InstalledWorkstation {
    private InstalledWorkstation() {}

    /** The build number is not recorded in this installation, so it is unknown. */
    public static WorkstationUpdateCheck.Installed current() {
        return new WorkstationUpdateCheck.Installed(
                platform(System.getProperty("os.name", ""), System.getProperty("os.arch", "")), Branding.VERSION, null);
    }

    static String platform(String os, String architecture) {
        String name = os.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return "windows";
        if (name.startsWith("mac") && (architecture.equals("aarch64") || architecture.equals("arm64"))) return "mac-arm64";
        return name;
    }
}
