// Stand-in for the device's Android Keystore: a key store in memory, shared by all its instances, and an
// AES key generator that keeps its key under the KeyGenParameterSpec's alias. The rest refuses.
package device.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = refuse()
        override fun engineGetCertificate(alias: String): Certificate = refuse()
        override fun engineGetCreationDate(alias: String) = refuse()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = refuse()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = refuse()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = refuse()
        override fun engineDeleteEntry(alias: String) = refuse()
        override fun engineAliases() = refuse()
        override fun engineSize() = refuse()
        override fun engineIsKeyEntry(alias: String) = refuse()
        override fun engineIsCertificateEntry(alias: String) = refuse()
        override fun engineGetCertificateAlias(cert: Certificate) = refuse()
        override fun engineStore(stream: OutputStream, password: CharArray?) = refuse()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = refuse()
        override fun engineInit(keysize: Int, random: SecureRandom?) = refuse()

        override fun engineGenerateKey(): SecretKey {
            // Only keySize and keystoreAlias are read from the spec. Purposes, block modes,
            // padding and user-authentication settings, which the Android Keystore enforces, are
            // ignored. The raw key bytes are also exposed here, whereas Android Keystore keys are
            // not exportable.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    private companion object {
        val keys = mutableMapOf<String, SecretKey>()

        fun refuse(): Nothing = throw UnsupportedOperationException("not in the Android Keystore stand-in")
    }
}
