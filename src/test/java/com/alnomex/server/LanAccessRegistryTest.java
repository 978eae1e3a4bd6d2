/*
 * Tests the two ways LanAccessRegistry admits a workstation: pairing with a setup code offered in
 * advance, and a connection request the host approves before it can be claimed. Both end in a
 * credential that require accepts. The first test also checks that state saved in the folder is
 * read by a second registry and that revoke ends access.
 */
package com.alnomex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanAccessRegistryTest {
    /**
     * JUnit gives each test its own empty folder, so neither test sees the other's saved state.
     */
    @TempDir Path root;

    @Test
    void aSetupCodePairsOneWorkstationOnceAndRevokingEndsItsAccess() throws Exception {
        LanAccessRegistry registry = new LanAccessRegistry(root, UUID.randomUUID(), 42, Clock.systemUTC());
        LanAccessRegistry.Offer offer = registry.offer("code-0123456789ab".toCharArray());
        UUID terminal = UUID.randomUUID();
        // A wrong code is refused with 403 and does not use up the offer, as the successful pair
        // after it shows.
        assertEquals(403, assertThrows(ApiFailure.class,
                () -> registry.pair(offer.offerId(), "wrong-0123456789".toCharArray(), terminal)).status);
        char[] credential;
        try (LanAccessRegistry.Admission admission = registry.pair(offer.offerId(), "code-0123456789ab".toCharArray(), terminal)) {
            credential = admission.credential();
        }
        // The right code used again, from another terminal, is refused with 403: an offer pairs
        // once.
        assertEquals(403, assertThrows(ApiFailure.class, () -> registry.pair(offer.offerId(),
                "code-0123456789ab".toCharArray(), UUID.randomUUID())).status);
        // The saved state is read back by a new registry, as after a host restart.
        LanAccessRegistry reopened = new LanAccessRegistry(root, registry.state().serverId(), 42, Clock.systemUTC());
        // clone hands each require call its own copy, so the saved credential array stays
        // unchanged for the second check.
        reopened.require(terminal, credential.clone());
        reopened.revoke(terminal);
        // After revoke the same credential is refused with 401, not the 403 used for a bad
        // pairing.
        assertEquals(401, assertThrows(ApiFailure.class, () -> reopened.require(terminal, credential.clone())).status);
        assertEquals(true, Files.exists(root.resolve(LanAccessRegistry.FILE)));
    }

    @Test
    void aConnectionRequestGivesACredentialOnlyAfterApproval() throws Exception {
        LanAccessRegistry registry = new LanAccessRegistry(root, UUID.randomUUID(), 42, Clock.systemUTC());
        UUID request = UUID.randomUUID(), terminal = UUID.randomUUID();
        String secret = "s".repeat(43);
        registry.request(request, terminal, "Till 2", secret.toCharArray());
        // Claiming while the request is still undecided is refused with 409.
        assertEquals(409, assertThrows(ApiFailure.class, () -> registry.claim(request, secret.toCharArray())).status);
        registry.decide(request, true, "Front till");
        try (LanAccessRegistry.Admission admission = registry.claim(request, secret.toCharArray())) {
            registry.require(terminal, admission.credential());
        }
        // Once claimed, the status reads CLAIMED, and the name given to decide replaces the "Till
        // 2" sent with the request.
        assertEquals("CLAIMED", registry.requestStatus(request, secret.toCharArray()).status());
        assertEquals("Front till", registry.state().terminals().get(0).workstationName());
    }
}
