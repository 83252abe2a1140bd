/*
 * Gives Gson the full List<Genre> type, which a class literal would erase.
 */
package com.dravemex.book2.repository.db

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.Genre

class GenreListType : TypeToken<List<Genre>>()
