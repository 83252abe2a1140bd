/*
 * Base view model that interleaves marker entries into item lists so a list can show ad slots
 * among them. Subclasses move the markers by overriding the four open position properties.
 * insertAds uses firstAdPosition and adInterval, while insertAdsWithFooter uses startOffset and
 * footerInterval.
 */
package com.dravemex.book2.booklist

import androidx.lifecycle.MutableLiveData
import java.util.ArrayList

abstract class AdInjectingViewModel : MessageViewModel() {
    protected open val firstAdPosition: Int
        get() = 4
    protected open val adInterval: Int
        get() = 8
    protected open val startOffset: Int
        get() = 1
    protected open val footerInterval: Int
        get() = 8

    var hasMorePages = false

    val itemsLiveData = MutableLiveData<MutableList<Any>>()

    /**
     * Inserts a marker before original index firstAdPosition, then every adInterval items. With 4
     * and 8, ten items give 11 entries, the marker at index 4. Null or empty input gives a new
     * empty list.
     */
    protected fun insertAds(original: List<Any>?): MutableList<Any> {
        val mixed: MutableList<Any> = ArrayList<Any>()
        if (original == null || original.isEmpty()) return mixed

        var adPos = firstAdPosition

        for ((index, item) in original.withIndex()) {
            // Markers shift the items after them, so with 4 and 8, twenty items put markers at
            // mixed indexes 4 and 13.
            if (index == adPos) {
                // marker item for an ad slot
                mixed.add(1004)
                // An adInterval of 0 leaves adPos at an index already passed, so only one marker
                // is added.
                adPos += adInterval
            }
            mixed.add(item)
        }

        return mixed
    }

    /**
     * Markers go before index startOffset, then every footerInterval. A list of exactly
     * startOffset items never reaches that index, so the marker is appended last: with 1, [a]
     * becomes [a, marker].
     */
    protected fun insertAdsWithFooter(original: List<Any>?): MutableList<Any> {
        val mixed: MutableList<Any> = ArrayList<Any>()
        if (original == null || original.isEmpty()) return mixed

        var adPos = startOffset

        for ((index, item) in original.withIndex()) {
            if (index == adPos) {
                // marker item for an ad slot
                mixed.add(1004)
                // With the defaults 1 and 8, ten items get markers before items 1 and 9, which
                // lands them at mixed indexes 1 and 10.
                adPos += footerInterval
            }
            mixed.add(item)
        }

        if (original.size == startOffset) mixed.add(1004)
        return mixed
    }
}
