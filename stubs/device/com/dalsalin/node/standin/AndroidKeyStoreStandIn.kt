// Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric lacks: the
// AndroidKeyStore KeyStore type, EC key pairs and AES keys generated from a KeyGenParameterSpec
// (alias and curve from the spec). Keys are plain JDK keys kept for the process, so
// SHA256withECDSA and AES/GCM run on the JDK's own providers.
package com.dalsalin.node.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  companion object {
    private val entries = ConcurrentHashMap<String, KeyStore.Entry>()

    /** Installs a fresh, empty key store, as a new device has from boot. */
    @JvmStatic fun install() {
      entries.clear()
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreStandIn())
    }

    private fun keySpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
      params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
  }

  /** Carries the public key of a key-store key pair, as a device's self-signed certificate does. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    /**
     * The encoding is the public key's SubjectPublicKeyInfo, and this class is no X509Certificate.
     * AndroidKeyStore's self-signed X.509 certificate is one, and its getEncoded gives the DER
     * certificate.
     */
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Verifies nothing, unlike a real certificate, which throws when its signature does not check.
     */
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString() = "KeyCertificate(${key.algorithm})"
    override fun getPublicKey() = key
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineAliases() = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
      is KeyStore.PrivateKeyEntry -> entry.privateKey
      is KeyStore.SecretKeyEntry -> entry.secretKey
      else -> null
    }
    override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificate
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
      (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
    override fun engineGetCertificateAlias(cert: Certificate): String? =
      entries.entries.firstOrNull { (it.value as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
    /**
     * Gives the current time on each call, where AndroidKeyStore returns the entry's creation
     * date.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
    /**
     * Imports throw here, also through setEntry, while AndroidKeyStore imports keys given a
     * KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are generated inside the key store")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are generated inside the key store")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  }

  class EcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = keySpec(params)
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      val generator = KeyPairGenerator.getInstance("EC", "SunEC")
      generator.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
      // Keys stay extractable here: this EC private key's getEncoded gives PKCS#8 bytes and the
      // AES key's gives its raw bytes, where AndroidKeyStore keys give null.
      val pair = generator.generateKeyPair()
      entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(KeyCertificate(pair.public)))
      return pair
    }
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = keySpec(params)
    }

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialized" }
      val bits = if (spec.keySize > 0) spec.keySize else 256
      val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
      entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(key)
      return key
    }
  }
}
