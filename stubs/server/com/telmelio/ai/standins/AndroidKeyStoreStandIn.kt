// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore that
// keeps AES keys in memory by alias, and the AES KeyGenerator that creates them from a
// KeyGenParameterSpec, as androidx.security's MasterKey and Tink's Android keystore client use them.
// The keys are plain SecretKeySpecs, so the host's own "AES/GCM/NoPadding" cipher works with them.
package com.telmelio.ai.standins

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Key>()

    /** Registers the provider; a provider left by an earlier Robolectric sandbox is replaced. */
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(Service(this, "KeyStore", NAME, Store::class.java.name, null, null))
            putService(Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null))
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        /**
         * Gives the time of this call for any stored alias, unlike the real AndroidKeyStore, which
         * reports the date the key was created.
         */
        override fun engineGetCreationDate(alias: String) = keys[alias]?.let { Date() }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded key entries are not kept")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not kept")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom) =
            throw UnsupportedOperationException("A KeyGenParameterSpec with the key's alias is needed")
        override fun engineInit(keysize: Int, random: SecureRandom) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            // Only the alias and key size are read from the spec. Purposes, block modes, paddings
            // and user-authentication settings are not enforced here, whereas the real
            // AndroidKeyStore refuses any use the spec does not allow.
            val size = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
