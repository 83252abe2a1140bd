/*
 * Gson can read BaseResponseModel<String> through this TypeToken subclass, whose generic
 * superclass keeps the type argument.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

class RequestBookResponseType: TypeToken<BaseResponseModel<String>>()
