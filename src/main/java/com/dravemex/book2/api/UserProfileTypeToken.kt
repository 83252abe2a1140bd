/*
 * Carries the BaseResponseModel<User> type that UserProfileCall hands to Gson for error bodies.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User

class UserProfileTypeToken : TypeToken<BaseResponseModel<User>>()
