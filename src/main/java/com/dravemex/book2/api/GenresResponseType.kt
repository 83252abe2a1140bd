/*
 * Keeps BaseResponseModel<List<Genre>> past erasure, so Gson can build a list of Genre objects.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Genre

class GenresResponseType: TypeToken<BaseResponseModel<List<Genre>>>()
