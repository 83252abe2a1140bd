/*
 * Screen that lists all genres in a three-column grid; tapping one logs an analytics event and
 * opens the genre detail screen with the genre's name. initListeners sets the adapter to browse
 * mode (selection off) and starts the refresh spinner. loadData then observes the ViewModel's
 * genres, and each emission goes through submitGenres, which fills the adapter and stops the
 * spinner. Pull-to-refresh asks the ViewModel to fetch again, and onDestroyView detaches the
 * listeners and the adapter from the view.
 */
package com.dravemex.book2.screen.genre.list

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.ext.navigateWithInterstitialAd
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.repository.model.Genre
import kotlinx.android.synthetic.main.fragment_genre_list.*

class GenreListFragment : BaseFragment() {
    private val viewModel by viewModels<GenreListViewModel>()
    private val adapter: GenreAdapter by lazy {
        GenreAdapter(imageManager)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_genre_list

    override fun initListeners() {
        ivBack.setOnClickListener(::navigateBack)
        (rvGenreList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvGenreList.layoutManager = GridLayoutManager(context, 3)
        rvGenreList.adapter = adapter
        // In browse mode a tap only navigates, and setItems skips a list equal to the one already
        // shown.
        adapter.isSelectionMode = false
        // The spinner stays on until the first emission of genres arrives.
        swipeRefreshLayout.isRefreshing = true
        adapter.onItemClick = ::openGenreDetail
        swipeRefreshLayout.setOnRefreshListener(::refreshGenres)
    }

    override fun loadData() {
        viewModel.genres.observe(viewLifecycleOwner) {
            submitGenres(it)
        }
    }

    private fun openGenreDetail(position: Int) {
        // The adapter's position indexes the ViewModel's list, which is the list the adapter was
        // filled from; with no list yet the tap is ignored.
        val genre = viewModel.genres.value?.get(position) ?: return
        Analytics.logEvent(
            event = "genre_selected",
            position = position,
            bookItemName = genre.name,
            bookItemId = genre.id
        )
        val bundle = Bundle()
        // The detail screen receives only the genre's name, under the key "genre".
        bundle.putString("genre", genre.name)
        navigateWithInterstitialAd(R.id.action_open_genre_detail_fragment, bundle)
    }

    private fun submitGenres(list: List<Genre>){
        adapter.setItems(list)
        // Every emission stops the spinner, including an empty list.
        swipeRefreshLayout.isRefreshing = false
    }

    private fun navigateBack(view: View) {
        findNavController().navigateUp()
    }

    override fun onDestroyView() {
        // The adapter is kept by the fragment beyond the view, so its callback and binding to the
        // old RecyclerView are cleared here.
        adapter.onItemClick = null
        rvGenreList?.adapter = null
        swipeRefreshLayout?.setOnRefreshListener(null)
        super.onDestroyView()
    }

    private fun refreshGenres() {
        viewModel.loadGenres()
    }
}
