/*
 * Checks pinning of SSH host keys. The first key a verifier sees is accepted and its fingerprint
 * stored in ProviderSettings, and the same key passes again. A different key or a null key is
 * refused, also by a new verifier over new settings.
 */
package com.pelnono.chat

import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SshHostKeyTest {
    @Test
    fun firstHostKeyIsPinnedAndAnotherIsRefused() {
        val settings = ProviderSettings(RuntimeEnvironment.getApplication())
        // These are 2048-bit RSA pairs, and only their two public keys are used.
        val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val first = gen.generateKeyPair().public
        val other = gen.generateKeyPair().public
        val verifier = SshHostKey.pinningVerifier(settings)
        assertTrue(verifier.verify("pc.example", 22, first))
        // The pin is stored as the sshj fingerprint of the first key.
        assertEquals(net.schmizz.sshj.common.SecurityUtils.getFingerprint(first), settings.sshHostKeyFingerprint)
        assertTrue(verifier.verify("pc.example", 22, first))
        assertFalse(verifier.verify("pc.example", 22, other))
        assertFalse(verifier.verify("pc.example", 22, null))
        // A fresh verifier reads the pin back from the settings.
        assertFalse(SshHostKey.pinningVerifier(ProviderSettings(RuntimeEnvironment.getApplication())).verify("pc.example", 22, other))
    }
}
