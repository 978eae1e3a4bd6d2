/*
 * Checks that a verifier from create matches only the password it was made from and that create
 * refuses a short password such as abc. It also checks that matches throws a recovery message when
 * a verifier's iteration count has been lowered to 1000.
 */
package com.alnomex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalPasswordTest {
    @Test
    void verifierMatchesOnlyItsOwnPasswordAndRefusesWeakOnes() throws Exception {
        LocalPassword.Verifier verifier = LocalPassword.create("counter-4521".toCharArray());
        assertTrue(LocalPassword.matches("counter-4521".toCharArray(), verifier));
        assertFalse(LocalPassword.matches("counter-4522".toCharArray(), verifier));
        // A short password simply fails to match, while create below throws for it.
        assertFalse(LocalPassword.matches("abc".toCharArray(), verifier));
        assertThrows(IllegalArgumentException.class, () -> LocalPassword.create("abc".toCharArray()));
        LocalPassword.Verifier weakened = new LocalPassword.Verifier(verifier.salt(), verifier.hash(), 1000);
        assertEquals("The saved local password needs recovery.",
                assertThrows(IllegalArgumentException.class,
                        () -> LocalPassword.matches("counter-4521".toCharArray(), weakened)).getMessage());
    }
}
