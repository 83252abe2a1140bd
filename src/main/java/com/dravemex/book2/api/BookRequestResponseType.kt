/*
 * Captures the generic type BaseResponseModel<BookRequestModel> so Gson can deserialize JSON into
 * it.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.BookRequestModel

class BookRequestResponseType : TypeToken<BaseResponseModel<BookRequestModel>>()
