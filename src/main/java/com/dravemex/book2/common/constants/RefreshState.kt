/*
 * Five refresh states, with REFRESHING and LOADING_MORE kept as distinct values.
 */
package com.dravemex.book2.common.constants

enum class RefreshState {
    NONE, REFRESHING, LOADING_MORE, DONE, LOADING
}
