/*
 * Bundles a type, an index and an optional mutable data map.
 */
package com.dravemex.book2.repository.model

data class RecyclerViewItem(
    var type: Int = 0,
    var index: Int = 0,
    var data: MutableMap<String, Any>? = null
) {
    constructor(type: Int) : this(type, 0, null)
}
