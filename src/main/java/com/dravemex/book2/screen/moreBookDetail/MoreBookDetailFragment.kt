/*
 * Shows a book's title and HTML description, both read from the fragment arguments, with a back
 * button and a native ad below them. All view setup happens in initListeners, and loadData does
 * nothing here.
 */
package com.dravemex.book2.screen.moreBookDetail

import android.os.Build
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseFragment

class MoreBookDetailFragment() : BaseFragment() {

    private fun onBackClicked(it: View) {
        // Pops this screen off the navigation back stack and returns to the screen that opened it.
        findNavController().popBackStack()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_book_detail_intro
    }

    override fun initListeners() {
        requireView().findViewById<ImageView>(ResourceIds.image_view_back)
            .setOnClickListener { onBackClicked(it) }

        // If the arguments lack "book_title", the title is empty; if there are no arguments at
        // all, the text is set to null.
        requireView().findViewById<TextView>(ResourceIds.text_view_title).text = arguments?.getString("book_title", "")

        requireView().findViewById<TextView>(ResourceIds.text_view_description).apply {
            // Lets a long description scroll inside its own TextView instead of being cut off.
            movementMethod = ScrollingMovementMethod.getInstance()
        }

        // On API 24 and up, the legacy HTML mode is passed explicitly; older devices use the
        // single-argument call, which is the only one they have.
        val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(arguments?.getString("description", ""), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(arguments?.getString("description", ""))
        }

        requireView().findViewById<TextView>(ResourceIds.text_view_description).apply {
            text = description
        }

        val adContainer = requireView().findViewById<FrameLayout>(ResourceIds.ad_container)
        loadNativeAd(adContainer)
    }

    override fun loadData() {

    }

}
