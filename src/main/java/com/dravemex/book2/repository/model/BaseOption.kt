/*
 * Holds a label, an arbitrary value and an icon id for a selectable option, comparing and hashing
 * all three.
 */
package com.dravemex.book2.repository.model

data class BaseOption(
        var label: String,
        var value: Any,
        var icon: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseOption) return false

        if (label != other.label) return false
        if (value != other.value) return false
        if (icon != other.icon) return false

        return true
    }

    override fun hashCode(): Int {
        var result = label.hashCode()
        // value is a non-null Any, so its own equals and hashCode decide matching; an Int 1 and a
        // Long 1 count as different values.
        result = 31 * result + value.hashCode()
        result = 31 * result + icon
        return result
    }
}
