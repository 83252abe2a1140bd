/*
 * Keeps one user account in preferences under the key "u" as Base64-wrapped Gson JSON; loadUser
 * undoes what saveUser writes.
 */
package com.dravemex.book2.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.common.ext.decodeBase64
import com.dravemex.book2.common.ext.encodeBase64
import com.dravemex.book2.prefs.Preferences
import com.dravemex.book2.repository.model.User

/**
 * User Manager, handle update and get user account
 */
object UserStorage {

    /**
     * Save [User] account in user storage
     */
    fun saveUser(user: User?) {
        // A null user or one with a blank id clears the stored entry instead of saving it.
        if (user == null || user.userId.isBlank()) Preferences.getInstance().putString("u", null)
        else Preferences.getInstance().putString(
            "u",
            Gson().toJson(user).encodeBase64()
        )
    }

    /**
     * Load [User] account from user storage
     */
    fun loadUser(): User? {
        val str = Preferences.getInstance().getString("u")
        if (str.isNullOrBlank()) return null
        return try {
            val jsonString = str.decodeBase64()
            var user: User? = null
            // A null decode result leaves user null; JSON parse errors are printed and also give
            // null.
            if (jsonString != null) user = try {
                val type = object : TypeToken<User?>() {}.type
                Gson().fromJson(jsonString, type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            user
        } catch (ex: Exception) {
            // Any other exception is printed and gives null as well.
            ex.printStackTrace()
            null
        }
    }

}
