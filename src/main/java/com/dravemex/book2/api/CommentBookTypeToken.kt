/*
 * Gives Gson the full BaseResponseModel<String> type for comment error bodies.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

class CommentBookTypeToken : TypeToken<BaseResponseModel<String>>()
