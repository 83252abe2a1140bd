/*
 * A process-wide singleton that loads native-lib and offers two string calls: the native
 * makeRequest and encryption through RsaEncryptor. Both calls hold the same instance lock, so they
 * never run at the same time on one instance. Each returns an empty string on failure, so callers
 * cannot tell an error from an empty result.
 */
package com.dravemex.book2.common.nativeUtils

import com.dravemex.book2.util.RsaEncryptor

class NativeUtils {
    companion object {
        @Volatile
        private var INSTANCE: NativeUtils? = null

        private val lock = Any()
        fun getInstance(): NativeUtils {
            // Double-checked locking: the @Volatile field lets later calls skip the lock once the
            // instance exists, and the second null check inside the lock stops two threads from
            // each creating an instance.
            return INSTANCE ?: synchronized(lock) {
                INSTANCE ?: NativeUtils().also { INSTANCE = it }
            }
        }
    }

    private val instanceLock = Any()

    private val enc: RsaEncryptor by lazy { RsaEncryptor() }

    @Synchronized
    private external fun makeRequest(time: Long, payload: String, deviceId: String): String

    init {
        try {
            // A failed load is only printed; later getApi calls then throw from makeRequest, and
            // that error is caught there and turned into an empty string.
            System.loadLibrary("native-lib")
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
    }

    fun getApi(time: Long, p: String, q: String): String {
        return synchronized(instanceLock) {
            try {
                makeRequest(time, p, q)
            } catch (e: Throwable) {
                e.printStackTrace()
                ""
            }
        }
    }

    fun getAppData(data: String): String {
        return synchronized(instanceLock) {
            try {
                enc.encrypt(data)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    }
}
