/*
 * Keeps the full generic response type so Gson can deserialize review lists.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Review

/**
 * TypeToken reads the type argument from this subclass's superclass.
 */
class ReviewListTypeToken : TypeToken<BaseResponseModel<List<Review>>>()
