/*
 * Gives Gson the full BaseResponseModel<String> type for feedback error bodies.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

class SendFeedbackTypeToken : TypeToken<BaseResponseModel<String>>()
