/*
 * Computes a SHA-1 digest of each certificate the app was signed with and returns the first one,
 * Base64 encoded. Android P and later read the certificates through SigningInfo, while older
 * releases read the deprecated signatures field. Every path returns an empty string instead of
 * throwing when there is no application instance, the lookup fails or no certificate is found.
 */
package com.dravemex.book2.common.nativeUtils

import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.dravemex.book2.SApplication
import java.security.MessageDigest

object NativeCommon {
    fun keyHash(): String {
        val app = SApplication.instanceSafe
            ?: return ""
        var key: List<String>?
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = app.packageManager.getPackageInfo(
                        app.packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = info.signingInfo
                // With a single signer, signingCertificateHistory can hold several certificates
                // after a key rotation, but only the first entry is returned below.
                key = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners.map {
                        val md = MessageDigest.getInstance("SHA")
                        md.update(it.toByteArray())
                        // Base64.DEFAULT wraps lines and ends with a newline, so a 20-byte SHA-1
                        // digest gives 28 characters plus a trailing newline.
                        Base64.encodeToString(md.digest(), Base64.DEFAULT)
                    }
                } else {
                    signingInfo.signingCertificateHistory.map {
                        val md = MessageDigest.getInstance("SHA")
                        md.update(it.toByteArray())
                        Base64.encodeToString(md.digest(), Base64.DEFAULT)
                    }
                }
            } else {
                key = app.packageManager
                        .getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                        .signatures
                        .map {
                            val md = MessageDigest.getInstance("SHA")
                            md.update(it.toByteArray())
                            Base64.encodeToString(md.digest(), Base64.DEFAULT)
                        }
            }
        } catch (e: Exception) {
            // Every failure, a missing package included, is printed and then reported as an empty
            // result.
            key = null
            e.printStackTrace()
        }
        // Both a null list and an empty list give an empty string, so an empty string cannot be
        // told apart from a failure.
        return if (key.isNullOrEmpty()) {
            ""
        } else key.first()
    }
}
