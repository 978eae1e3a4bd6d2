/*
 * Runs the ONVIF connector against a loopback camera that accepts one user name and password.
 * Discovery finds the camera and marks it as needing a password. Verifying with the right sign-in
 * gives a draft, and committing that draft and completing the commit write the stream connection
 * and the credentials. Fresh stores opened on the same folders can read both back, limited to the
 * same scope. A wrong password fails with AUTHENTICATION and leaves no credential folder, and a
 * manual address outside private ranges is rejected as UNSUPPORTED.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;
import com.alnomex.desktop.features.cctv.model.NetworkCameraTarget;
import com.alnomex.desktop.features.cctv.model.NetworkCameraVerification;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import onvif.OnvifCameraStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnvifNetworkCameraConnectorTest {
    /** Stands in for Windows data protection, which this machine does not have. */
    private static final DpapiCameraCredentialStore.Sealing SEALING = new DpapiCameraCredentialStore.Sealing() {
        // Reversing the bytes undoes itself, so open recovers exactly what seal produced. For
        // example, {1,2,3} is sealed as {3,2,1} and opened back to {1,2,3}.
        @Override public byte[] seal(byte[] clear) { return reversed(clear); }
        @Override public byte[] open(byte[] sealed) { return reversed(sealed); }
    };
    private final CctvScope scope = new CctvScope("store-1", "Corner shop");
    private OnvifCameraStandIn camera;
    private OnvifCameraDiscovery discovery;
    @TempDir Path data;

    @BeforeEach
    void start() throws Exception {
        // A new camera is started before each test, so discovery and credentials never carry over
        // between tests.
        camera = OnvifCameraStandIn.start(0, 0, "admin", "counter-7");
        // Discovery is pointed at the camera's own discovery address and waits up to 1.5 seconds
        // for replies.
        discovery = new OnvifCameraDiscovery(camera.discoveryAddress(), Duration.ofMillis(1500), Clock.systemUTC());
    }

    @AfterEach
    void stop() {
        // Discovery is closed before the camera it listens to.
        discovery.close();
        camera.close();
    }

    @Test
    void discoveredCameraIsVerifiedSavedAndKeptForLiveView() throws Exception {
        // A scan for this scope finds the single camera. It is listed by its advertised name, and
        // its status is NEEDS_PASSWORD because no sign-in is stored yet.
        DiscoverySnapshot found = discovery.scan(scope, 1).toCompletableFuture().get(10, TimeUnit.SECONDS);
        assertEquals(1, found.cameras().size());
        CameraProfile listed = found.cameras().get(0);
        assertEquals("Stand-in camera", listed.name());
        assertEquals(CameraProfile.Status.NEEDS_PASSWORD, listed.status());

        NetworkCameraVerification verified;
        try (OnvifNetworkCameraConnector connector = connector();
             CameraCredentials signIn = new CameraCredentials("admin".toCharArray(), "counter-7".toCharArray())) {
            // The discovered camera is addressed by its listed id. Verification signs in and
            // returns a draft id along with the camera's reported details and capabilities.
            verified = connector.verify(scope, 1, NetworkCameraTarget.discoveredOnvif(listed.id()), signIn)
                    .toCompletableFuture().get(20, TimeUnit.SECONDS);
            assertEquals("Loopback Optics", verified.manufacturer());
            assertTrue(verified.camera().supports(CameraProfile.Capability.MICROPHONE));
            // Both the commit and its completion are awaited before the stores are reopened, so
            // the files read below exist when the reads run.
            connector.commit(scope, verified.draftId()).toCompletableFuture().get(10, TimeUnit.SECONDS);
            connector.completeCommit(scope, verified.draftId()).toCompletableFuture().get(10, TimeUnit.SECONDS);
        }

        // A later start reads the same files: the stream and the sign-in the live view needs.
        try (var connections = new DpapiNetworkCameraConnectionStore(data.resolve("network-connections"), SEALING);
             var credentials = new DpapiCameraCredentialStore(data.resolve("camera-credentials"), SEALING)) {
            // The connection is loaded by the camera's listed id, and its stream URI is the
            // camera's main RTSP path.
            var saved = connections.load(scope, listed.id()).toCompletableFuture().get().orElseThrow();
            assertEquals("rtsp", saved.streamUri().getScheme());
            assertEquals("/main", saved.streamUri().getPath());
            try (CameraCredentials kept = credentials.load(scope, saved.credentialReference())
                    .toCompletableFuture().get()) {
                // withCopies passes copies of the user and secret to the lambda. Only the user
                // name is turned into a string here.
                assertEquals("admin", kept.withCopies((user, secret) -> new String(user)));
            }
            // A different store scope sees no saved connections.
            assertTrue(connections.list(new CctvScope("store-2", "Other shop")).toCompletableFuture().get().isEmpty());
        }
    }

    @Test
    void wrongPasswordIsRefusedAndNoSignInIsKept() throws Exception {
        try (OnvifNetworkCameraConnector connector = connector();
             CameraCredentials signIn = new CameraCredentials("admin".toCharArray(), "guess".toCharArray())) {
            // The manual target uses the camera's host and port. The rejected sign-in fails the
            // stage, so the reason is read from the cause.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> connector.verify(scope, 1,
                    NetworkCameraTarget.manualOnvif(camera.hostPort()), signIn)
                    .toCompletableFuture().get(20, TimeUnit.SECONDS));
            NetworkCameraException refused = assertInstanceOf(NetworkCameraException.class, failure.getCause());
            assertEquals(NetworkCameraException.Reason.AUTHENTICATION, refused.reason());
        }
        // After a failed verification, the credential folder is never created.
        assertFalse(Files.exists(data.resolve("camera-credentials")));
    }

    @Test
    void addressesOutsideTheStoreNetworkAreRefused() throws Exception {
        // A private host and port is turned into the camera's ONVIF device service URL.
        assertEquals("http://" + camera.hostPort() + "/onvif/device_service",
                PrivateCameraAddresses.manualOnvif(camera.hostPort()).toString());
        // A public address is rejected when the URL is built, before any request is made.
        NetworkCameraException refused = assertThrows(NetworkCameraException.class,
                () -> PrivateCameraAddresses.manualOnvif("203.0.113.5"));
        assertEquals(NetworkCameraException.Reason.UNSUPPORTED, refused.reason());
    }

    private OnvifNetworkCameraConnector connector() {
        // The connector uses the same discovery and the same folders as the stores reopened in the
        // first test, and the same sealing, which is why its files can be read back.
        return new OnvifNetworkCameraConnector(discovery,
                new DpapiCameraCredentialStore(data.resolve("camera-credentials"), SEALING),
                new DpapiNetworkCameraConnectionStore(data.resolve("network-connections"), SEALING),
                new OnvifSoapClient()::verify,
                // The stand-in serves no video; the first picture is taken as arrived.
                (stream, user, secret) -> new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB),
                Executors.newFixedThreadPool(2), Executors.newSingleThreadScheduledExecutor(), Clock.systemUTC(),
                Duration.ofSeconds(18), true, true);
    }

    /**
     * Copies the bytes in reverse order into a new array and leaves the input unchanged. An empty
     * array gives an empty array.
     */
    private static byte[] reversed(byte[] value) {
        byte[] result = new byte[value.length];
        for (int index = 0; index < value.length; index++) result[index] = value[value.length - 1 - index];
        return result;
    }
}
