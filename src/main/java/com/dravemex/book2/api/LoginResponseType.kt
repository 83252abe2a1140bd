/*
 * Captures BaseResponseModel<User> as a Gson type; loginCall parses error bodies with it.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User

class LoginResponseType : TypeToken<BaseResponseModel<User>>()
