/*
 * Supplies Gson with the List<String> type for reading the recent-search JSON.
 */
package com.dravemex.book2.repository.db

import com.google.gson.reflect.TypeToken

class SearchListType : TypeToken<List<String>>()
