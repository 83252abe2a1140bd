/*
 * Inflates the home section header layout into a holder that has no bind step, so whatever the
 * layout defines is shown unchanged.
 */
package com.dravemex.book2.screen.main.discovery.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R

class SectionHeaderHolder(parent: View) : RecyclerView.ViewHolder(parent) {

    companion object FACTORY {
        /**
         * Passing parent with attachToRoot false gives the view the parent's layout params while
         * leaving the attaching to RecyclerView.
         */
        fun create(parent: ViewGroup): SectionHeaderHolder {
            return SectionHeaderHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_home_section_header, parent, false)
            )
        }
    }
}
