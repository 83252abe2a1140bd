/*
 * Captures BaseResponseModel<User> as a runtime generic type for Gson, the same type as
 * UserProfileTypeToken.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User

class UserTypeToken : TypeToken<BaseResponseModel<User>>()
