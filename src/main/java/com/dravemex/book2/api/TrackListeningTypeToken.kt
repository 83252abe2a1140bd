/*
 * Gives Gson the BaseResponseModel<String> type for reading TrackListeningCall error bodies.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel

class TrackListeningTypeToken : TypeToken<BaseResponseModel<String>>()
