/*
 * Gson type token for an envelope whose data is a String.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

class UnlikeRequestTypeToken : TypeToken<BaseResponseModel<String>>()
