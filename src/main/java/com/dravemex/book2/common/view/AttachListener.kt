/*
 * A callback that SliderLinearLayoutManager invokes with its RecyclerView after each change to the
 * items.
 */
package com.dravemex.book2.common.view

import androidx.recyclerview.widget.RecyclerView

interface AttachListener {
    fun onAttached(recyclerView: RecyclerView)
}
