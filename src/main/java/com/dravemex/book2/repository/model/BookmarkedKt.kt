/*
 * Declares the bookmarked string constant, exposed to Java as BookmarkedKt.
 */
@file:JvmName("BookmarkedKt")

package com.dravemex.book2.repository.model

const val TABLE_BOOKMARKED = "bookmarked"
