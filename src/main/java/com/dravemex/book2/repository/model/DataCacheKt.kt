/*
 * Declares the data_cache string constant, exposed to Java as DataCacheKt.
 */
@file:JvmName("DataCacheKt")

package com.dravemex.book2.repository.model

const val TABLE_DATA_CACHE = "data_cache"
