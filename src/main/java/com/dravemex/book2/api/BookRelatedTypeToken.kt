package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book

/**
 * Subclassing keeps the generic type at runtime, so Gson parses elements as Book.
 */
class BookRelatedTypeToken : TypeToken<BaseResponseModel<List<Book>>>()
