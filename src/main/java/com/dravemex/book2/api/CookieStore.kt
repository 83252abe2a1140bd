/*
 * Keeps the OkHttp client's cookies in one in-memory list and mirrors that list to preferences as
 * JSON. A request that finds the list empty fills it from the saved JSON, and every response
 * writes the whole list back. Login and logout responses replace all cookies. Other responses
 * merge theirs in by name, domain and path.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.common.ext.toJson2
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.prefs.Preferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieStore : CookieJar {

    private val cookies: ArrayList<Cookie> by lazy { ArrayList() }

    private fun readSavedCookies(): List<Cookie> {
        val raw = Preferences.getInstance().cookie
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            // A parse failure yields null and so an empty list; the filter drops any null elements
            // Gson puts in the list.
            Gson().fromJson<List<Cookie>>(raw, CookieListType().type)
        } catch (e: Exception) {
            e.printStackTrace(); null
        }?.filter { item ->
            // A cookie whose name cannot be read is dropped
            val name = try {
                item?.name
            } catch (e: Exception) {
                Analytics.logException(e)
                null
            }
            name != null
        }.orEmpty()
    }

    private fun saveCookies(list: List<Cookie>) {
        try {
            Preferences.getInstance().putCookie(list.toJson2())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saved cookies are loaded only while the in-memory list is empty. Only the unexpired cookies
     * whose domain, path and scheme match the url are returned.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        try {
            if (cookies.isEmpty()) {
                readSavedCookies().takeIf { it.isNotEmpty() }?.let { cookies.addAll(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Analytics.logException(e)
        }
        // Expired cookies stay in the list and in storage; they are only left out of what is
        // returned.
        return cookies.filter { it.expiresAt >= System.currentTimeMillis() && it.matches(url) }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val path = url.encodedPath
        when {
            // This is a substring test on the path, so /book/api/user/login matches, and so does
            // any other path that contains it.
            path.contains("user/login") || path.contains("user/logout") -> {
                this.cookies.clear()
                this.cookies.addAll(cookies)
            }
            else -> {
                cookies.forEach { cookie ->
                    try {
                        if (cookie?.name != null) {
                            val index = this.cookies.indexOfFirst {
                                it?.name == cookie.name &&
                                        it?.domain == cookie.domain &&
                                        it?.path == cookie.path
                            }
                            // A cookie with the same name, domain and path is replaced at its
                            // index, which keeps list order; any other cookie is appended.
                            if (index >= 0) this.cookies[index] = cookie else this.cookies.add(cookie)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Analytics.logException(e)
                    }
                }
            }
        }
        // Runs after both branches, so every response rewrites the stored JSON, even one with no
        // cookies.
        saveCookies(this.cookies)
    }

    /**
     * Subclassing TypeToken keeps the List<Cookie> element type at runtime for Gson.
     */
    class CookieListType : TypeToken<List<Cookie>>()
}
