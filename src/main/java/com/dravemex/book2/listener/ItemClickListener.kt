/*
 * Declares the one callback rows use to report a click; every parameter defaults to null, so a
 * caller passes only what applies.
 */
package com.dravemex.book2.listener

/**
 * Click callback shared by list rows and sheets. A row passes what it has: a type or source tag,
 * its position (or the clicked view's id), the clicked item (or an action such as "more") and an
 * extra such as the section or list id.
 */
interface ItemClickListener {
    fun onItemClick(type: Any? = null, position: Int? = null, item: Any? = null, extra: String? = null)
}
