/*
 * Checks the workstation update check against published data held in a map rather than fetched.
 * The discovery route names the manifest URL. The manifest lists the current release for each
 * platform. The installed version is compared with that release. Platforms with no release are
 * answered without any fetch.
 */
package com.alnomex.desktop.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WorkstationUpdateCheckTest {
    private static final URI MANIFEST = URI.create("https://downloads.vendor.example/desktop/releases.json");

    @Test
    void runningWorkstationIsComparedWithThePublishedReleaseForItsPlatform() throws Exception {
        // Discovery points at MANIFEST, whose only release is mac-4.3, marked current for
        // mac-arm64 as version 4.3, build 31.
        Map<URI, String> published = Map.of(
                WorkstationUpdateCheck.DISCOVERY,
                "{\"status\":\"success\",\"code\":200,\"data\":{\"manifest_url\":\"" + MANIFEST + "\"}}",
                MANIFEST, "{\"schemaVersion\":1,\"current\":{\"mac-arm64\":\"mac-4.3\"},\"releases\":[{\"id\":\"mac-4.3\","
                        + "\"platform\":\"mac-arm64\",\"version\":\"4.3\",\"buildVersion\":\"31\",\"sha256\":\"" + "0f".repeat(32)
                        + "\",\"sizeBytes\":1048576}]}");
        // The fetcher looks the URI up in the map and ignores the size limit.
        WorkstationUpdateCheck check = new WorkstationUpdateCheck(
                (uri, limit) -> published.get(uri).getBytes(StandardCharsets.UTF_8));

        // The reported system name and architecture must map to the manifest's mac-arm64 key for
        // the release to be found.
        String mac = InstalledWorkstation.platform("Mac OS X", "aarch64");
        // 4.2.9 is below the published 4.3, so an update is offered.
        assertEquals(WorkstationUpdateCheck.State.AVAILABLE,
                check.check(new WorkstationUpdateCheck.Installed(mac, "4.2.9", null)).state());
        // The build number of this installation is not recorded, so the same version can't be confirmed current.
        assertEquals(WorkstationUpdateCheck.State.UNKNOWN_BUILD,
                check.check(new WorkstationUpdateCheck.Installed(mac, "4.3", null)).state());
        // No release is published for other platforms; nothing is fetched for them.
        assertEquals(WorkstationUpdateCheck.State.UNSUPPORTED, new WorkstationUpdateCheck((uri, limit) -> {
            // Any fetch for the Linux platform would fail the test, which proves nothing is
            // fetched.
            throw new AssertionError(uri);
        }).check(new WorkstationUpdateCheck.Installed(InstalledWorkstation.platform("Linux", "amd64"), "4.2", null)).state());
    }
}
