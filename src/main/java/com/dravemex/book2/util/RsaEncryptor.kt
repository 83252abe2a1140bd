/*
 * Encrypts short strings with an embedded RSA public key and returns Base64 text. The key is
 * parsed once, on first use, through the lazy property. Each call makes a new Cipher, so encrypt
 * keeps no per-call state between calls. Because PKCS#1 v1.5 padding is random, the same input
 * encrypts to different output each time.
 */
package com.dravemex.book2.util

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Encrypts a credential field (email, password) before it is sent: RSA/ECB/PKCS1Padding with the
 * public key below, Base64 without line breaks. Only the server holds the private half. A 2048-bit
 * key takes at most 245 bytes of UTF-8 text.
 */
class RsaEncryptor {
    private val publicKey: PublicKey by lazy {
        // Being lazy, the key parsing and any exception from it happen on the first encrypt call,
        // not at construction.
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
    }

    fun encrypt(data: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // Input longer than the key allows is not split into blocks. Instead, doFinal throws.
        return Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    companion object {
        /** X.509 SubjectPublicKeyInfo, Base64. */
        private const val PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA23b5i2Hd2NasYoCg65Bd9WXQqJppZLf4485qFvAHoox/BuV5c17pwzw7" +
            "/EQM6TLr0qric7xVzuI8b2cp5Q3mbgb9OruFZFCovTLKQD/HzlUTNgXd/XII6IZc0BYGVyfrKRitrylzRAXD/lsblwO/gjnH4FD1" +
            "QVOrYxEDLgyOVhWXLx0WnFbucVZ3X+ON7yDYlh3EfDWMfnS5PLt8QnNaO7Q5KuAdoviQ3K++FgDi+wJ4/d6SIKzwz4MNh1Z219P6" +
            "FAcjhZIAyY+0ORzDabb0JxOyA4sbliyIN8mtuI8Ch6gOjcSOdiv1eSz5il3qHcp8M6/3e8CmUavucUpY7u9CEwIDAQAB"
    }
}
