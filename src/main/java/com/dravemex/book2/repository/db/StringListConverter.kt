/*
 * Converts a list of strings to a JSON array string and back with a lazily created Gson, returning
 * null for null input in both directions.
 */
package com.dravemex.book2.repository.db

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class StringListConverter {
    private val gsonLazy: Gson by lazy { Gson() }

    fun toJson(list: List<String>?): String? {
        if (list == null) return null
        return gsonLazy.toJson(list)
    }

    fun fromJson(jsonString: String?): List<String>? {
        if (jsonString == null) return null
        // The anonymous TypeToken subclass keeps the generic list type that erasure would drop, so
        // Gson reads the array as a list of strings.
        val listType: Type = object : TypeToken<List<String?>?>() {
        }.type
        return gsonLazy.fromJson(jsonString, listType)
    }
}
