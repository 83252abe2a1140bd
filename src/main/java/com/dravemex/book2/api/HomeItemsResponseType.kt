/*
 * Subclasses TypeToken so the nested BaseResponseModel<List<HomeItem>> type survives erasure for
 * Gson parsing.
 */
package com.dravemex.book2.api

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.HomeItem

class HomeItemsResponseType: TypeToken<BaseResponseModel<List<HomeItem>>>()
