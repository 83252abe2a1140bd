/*
 * Draws a personal-screen option row by inflating a title, icon and divider layout into itself and
 * styling it from XML attributes. applyAttributes reads a text, a drawable, a color and a flag
 * from the styled attributes. It then uses that one color for both the title text and the icon.
 */
package com.dravemex.book2.screen.main.personal

import android.content.Context
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.AttrIds
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone

class ItemOption : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    fun applyAttributes(context: Context, attrs: AttributeSet) {
        var typedArray: TypedArray? = null
        try {
            // Indexes 0 to 3 below pick entries of this styleable array, and the color falls back
            // to the text_black resource when it is unset.
            typedArray = context.theme.obtainStyledAttributes(attrs, AttrIds.styleableFlags, 0, 0)

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Passing this view as the root attaches the inflated layout to it, and the call
            // returns this view.
            val rootView = inflater.inflate(R.layout.view_personal_item_option, this)

            val title = typedArray.getString(3) ?: ""
            val icon = typedArray.getDrawable(2)
            val colorTint = typedArray.getColor(0, ContextCompat.getColor(context, R.color.text_black))
            val withDivider = typedArray.getBoolean(1, false)

            rootView.findViewById<TextView>(ResourceIds.optionTitle).text = title
            rootView.findViewById<TextView>(ResourceIds.optionTitle).setTextColor(colorTint)

            rootView.findViewById<ImageView>(ResourceIds.optionIcon).setImageDrawable(icon)
            // SRC_IN paints the icon entirely in the tint color while keeping its shape.
            rootView.findViewById<ImageView>(ResourceIds.optionIcon).setColorFilter(colorTint, PorterDuff.Mode.SRC_IN)

            if (withDivider) {
                rootView.findViewById<View>(ResourceIds.divider).makeGone()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This is done in finally, so the styled attributes are released even when inflating
            // or reading them fails.
            typedArray?.recycle()
        }
    }
}
