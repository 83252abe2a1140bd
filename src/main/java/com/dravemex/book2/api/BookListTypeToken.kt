/*
 * Captures the full generic type of a book-list response so Gson can deserialize it.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book

class BookListTypeToken : TypeToken<BaseResponseModel<List<Book>>>()
