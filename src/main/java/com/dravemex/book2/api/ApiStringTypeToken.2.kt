package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

/**
 * The subclass keeps the String type argument for Gson despite erasure.
 */
class ApiStringTypeToken : TypeToken<BaseResponseModel<String>>()
