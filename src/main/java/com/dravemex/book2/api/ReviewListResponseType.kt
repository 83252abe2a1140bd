/*
 * Captures the full generic review-list response type so Gson can deserialize it.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Review

class ReviewListResponseType : TypeToken<BaseResponseModel<List<Review>>>()
