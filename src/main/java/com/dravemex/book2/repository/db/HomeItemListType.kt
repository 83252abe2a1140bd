/*
 * Supplies Gson with the List<HomeItem> type for parsing the cached homepage JSON.
 */
package com.dravemex.book2.repository.db

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.HomeItem

class HomeItemListType : TypeToken<List<HomeItem>>()
