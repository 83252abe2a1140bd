/*
 * Captures a generic response type so Gson keeps its String type argument.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

/**
 * Subclassing TypeToken preserves the generic argument despite type erasure.
 */
class StringResponseTypeToken : TypeToken<BaseResponseModel<String>>()
