/*
 * Holds an optional title and subtitle, each null by default.
 */
package com.dravemex.book2.repository.model

data class MiniPlayerData(
    var title: String? = null,
    var subTitle: String? = null
)
