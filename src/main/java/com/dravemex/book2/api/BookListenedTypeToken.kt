/*
 * Captures BaseResponseModel<List<Book>> as a full generic type for Gson parsing in
 * BookListenedCall.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book

class BookListenedTypeToken : TypeToken<BaseResponseModel<List<Book>>>()
