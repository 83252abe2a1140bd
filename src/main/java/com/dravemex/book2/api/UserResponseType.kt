/*
 * Captures BaseResponseModel<User> as a type token Gson can deserialize into.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User

class UserResponseType : TypeToken<BaseResponseModel<User>>()
