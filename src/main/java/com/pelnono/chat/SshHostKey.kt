package com.pelnono.chat

import java.security.PublicKey
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.transport.verification.HostKeyVerifier

/**
 * Trust-on-first-use pinning of the SSH host-key fingerprint.
 *
 * The first connect records the server's fingerprint; every later connect
 * must present the same one, else verification fails and sshj refuses the
 * connection.
 *
 * The fingerprint is sshj's `SecurityUtils.getFingerprint(key)`, compared
 * as-is with the saved one.
 */
object SshHostKey {
    internal fun pinningVerifier(settings: ProviderSettings): HostKeyVerifier = PinningVerifier(settings)

    private class PinningVerifier(private val settings: ProviderSettings) : HostKeyVerifier {
        override fun verify(hostname: String?, port: Int, key: PublicKey?): Boolean {
            // A missing key is rejected.
            val presented = key ?: return false
            val fingerprint = SecurityUtils.getFingerprint(presented)
            val trusted = settings.sshHostKeyFingerprint
            // A blank stored fingerprint means first connect: record this one and accept.
            return if (trusted.isBlank()) {
                settings.setSshHostKeyFingerprint(fingerprint)
                true
            } else {
                // Exact string match; a changed host key fails until the saved fingerprint is
                // cleared.
                trusted == fingerprint
            }
        }

        // No stored algorithms are reported for any host.
        override fun findExistingAlgorithms(hostname: String?, port: Int): List<String> = emptyList()
    }
}
