/*
 * Holds a genre's id, name and image plus a selection flag, with equality and hashing overridden
 * by hand.
 */
package com.dravemex.book2.repository.model

data class Genre(
    var id: String? = "",
    var name: String? = "",
    var image: String) {

    // Not part of the constructor, but still compared in equals and hashCode
    var selected: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (other !is Genre) return false
        return id == other.id && name == other.name && image == other.image && selected == other.selected
    }

    /**
     * Folds the fields in order, multiplying by 31 after each one, and a null id or name counts as
     * 0.
     */
    override fun hashCode(): Int {
        var result = (id?.hashCode() ?: 0) * 31
        result = (result + (name?.hashCode() ?: 0)) * 31
        result = (result + image.hashCode()) * 31
        return result + selected.hashCode()
    }
}
