/*
 * Three load states; declaration order fixes each ordinal and the compareTo order.
 */
package com.dravemex.book2.common.constants

enum class LoadState {
    NONE, LOADING, DONE
}
