package com.pelnono.chat

import android.util.Base64
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.userauth.keyprovider.KeyProvider

/**
 * This phone's SSH key for the terminal. It is made once on the phone (Ed25519, or RSA where
 * Ed25519 isn't available) and kept in the private prefs file "ssh_secret", which the settings
 * backup leaves out, so the private key never leaves the device.
 */
object SshKeys {
    private const val PREFS = "ssh_secret"

    /** The settings' context is the app; the key lives beside them. */
    private fun prefs(s: ProviderSettings) = s.ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    fun hasKey(s: ProviderSettings): Boolean =
        prefs(s).getString("private", null) != null && prefs(s).getString("public", null) != null

    /** Puts the full BouncyCastle first: Android's own "BC" lacks Ed25519 and the newer ciphers. */
    fun installBouncyCastle() {
        val bc = runCatching {
            Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                .getDeclaredConstructor().newInstance() as java.security.Provider
        }.getOrNull() ?: return
        if (Security.getProvider(bc.name)?.javaClass == bc.javaClass) return
        Security.removeProvider(bc.name)
        Security.insertProviderAt(bc, 1)
    }

    /** Makes a new key, replacing any earlier one. */
    fun generate(s: ProviderSettings) {
        installBouncyCastle()
        val pair: KeyPair = runCatching { SecurityUtils.getKeyPairGenerator("Ed25519").generateKeyPair() }
            .getOrElse { SecurityUtils.getKeyPairGenerator("RSA").apply { initialize(3072) }.generateKeyPair() }
        prefs(s).edit()
            .putString("algorithm", pair.private.algorithm)
            .putString("private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
            .putString("public", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            .commit()
    }

    fun keyPair(s: ProviderSettings): Pair<PrivateKey, PublicKey> {
        val p = prefs(s)
        val factory = SecurityUtils.getKeyFactory(p.getString("algorithm", null) ?: "Ed25519")
        val priv = factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(p.getString("private", ""), Base64.NO_WRAP)))
        val pub = factory.generatePublic(X509EncodedKeySpec(Base64.decode(p.getString("public", ""), Base64.NO_WRAP)))
        return priv to pub
    }

    /** The public key as one authorized_keys line, e.g. "ssh-ed25519 AAAA… ember-phone". */
    fun publicLine(s: ProviderSettings): String {
        val pub = keyPair(s).second
        val blob = Buffer.PlainBuffer().putPublicKey(pub).compactData
        return KeyType.fromKey(pub).toString() + " " + Base64.encodeToString(blob, Base64.NO_WRAP) + " ember-phone"
    }

    /** Hands sshj a key pair already in memory. */
    class StaticKeyProvider(private val priv: PrivateKey, private val pub: PublicKey) : KeyProvider {
        override fun getPrivate(): PrivateKey = priv
        override fun getPublic(): PublicKey = pub
        override fun getType(): KeyType = KeyType.fromKey(pub)
    }
}
