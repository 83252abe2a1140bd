/*
 * Wraps one named SharedPreferences file behind a lazily created singleton with typed getters and
 * setters. Each call looks up the application through SApplication.instanceSafe. While that is
 * null, reads return the default and writes do nothing. The cookie accessors store the CookieStore
 * JSON under a fixed key.
 */
package com.dravemex.book2.prefs

import android.content.Context
import com.dravemex.book2.SApplication

class Preferences(private val prefName: String) {
    companion object {
        @Volatile
        private var instance: Preferences? = null
        private val lock = Object()
        fun getInstance(): Preferences {
            // Uses double-checked locking as in ApiService; the instance it creates always uses
            // the same file name.
            return instance ?: synchronized(lock) {
                instance ?: Preferences("com.sample.book2.prefs.app").also { instance = it }
            }
        }
    }

    val cookie: String? get() = getString("ck")

    fun putCookie(value: String?) = putString("ck", value)

    fun getBoolean(key: String): Boolean = getBooleanOrDefault(key, false)

    fun getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean =
        SApplication.instanceSafe
            ?.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            ?.getBoolean(key, defaultValue)
            ?: defaultValue

    fun getString(key: String): String? = getStringOrDefault(key, null)

    fun getStringOrDefault(key: String, defaultValue: String?): String? =
        SApplication.instanceSafe
            ?.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            ?.getString(key, defaultValue)
            ?: defaultValue

    fun putBoolean(key: String, value: Boolean) {
        // The inner apply() is SharedPreferences.Editor.apply, which writes in the background; the
        // outer one is Kotlin's scope function.
        SApplication.instanceSafe?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.edit()?.apply {
            putBoolean(key, value)
            apply()
        }
    }

    fun putString(key: String, value: String?) {
        SApplication.instanceSafe?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.edit()?.apply {
            putString(key, value)
            apply()
        }
    }
}
