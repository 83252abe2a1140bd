/*
 * Lets the user pick at least three genres from a three-column grid before submitting them and
 * moving on to MainActivity. Genres, the selection count and the submit state come from
 * GenreListViewModel LiveData, observed in initListeners. The submit button's position is driven
 * by one cached translationY animator: start() slides the button down out of view and reverse()
 * slides it back up. The first global layout hides the button, selection changes show or hide it
 * around the threshold of three, and LoadState.DONE opens MainActivity and finishes this activity.
 */
package com.dravemex.book2.screen.genre.interest

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.showActivityToastRes
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.screen.genre.list.GenreAdapter
import com.dravemex.book2.screen.genre.list.GenreListViewModel
import com.dravemex.book2.screen.main.MainActivity

class GenrePickInterestActivity : BaseActivity() {

    private var buttonOffset = 0f
    private var buttonAnimator: ObjectAnimator? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var buttonVisible = false
    private val viewModel by viewModels<GenreListViewModel>()
    private val adapter by lazy { GenreAdapter(glide = GlideImages.with(this)) }

    /**
     * Built once and cached, so start() and reverse() always move between the same two positions.
     * The offset is twice the button's height, for example 56 px gives 112 px, and is measured
     * only while it is still zero or less.
     */
    private fun getButtonAnimator(): ObjectAnimator {
        if (buttonAnimator == null) {
            if (buttonOffset <= 0) {
                buttonOffset = (findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit).height * 2).toFloat()
            }
            buttonAnimator = ObjectAnimator.ofFloat(
                findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit),
                "translationY",
                0f,
                buttonOffset
            )
        }
        return buttonAnimator!!
    }

    /**
     * Cached so that onGlobalLayout and onDestroy remove the same instance that was added.
     */
    private fun getLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        if (layoutListener == null) {
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onGlobalLayout() }
        }
        return layoutListener!!
    }

    /**
     * At the first layout the button has a real height, so the offset can be measured and the
     * button slid away; the listener then removes itself and clears the field so it runs only
     * once.
     */
    private fun onGlobalLayout() {
        getButtonAnimator().start()
        findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun onGenresLoaded(list: List<com.dravemex.book2.repository.model.Genre>) {
        adapter.setItems(list)
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).isRefreshing = false
        if (buttonVisible) {
            getButtonAnimator().start()
        }
    }

    /**
     * makeVisible only un-hides the view; the animator decides whether it sits on screen. Going
     * from 2 to 3 selections with the button hidden calls reverse() to slide it up, and dropping
     * from 3 to 2 while it is shown calls start() to slide it down. The buttonVisible check keeps
     * repeated counts on the same side from replaying the animation. count!! throws if the count
     * is null.
     */
    private fun onSelectionCountChanged(count: Int?) {
        findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit).makeVisible()
        if (count!! >= 3) {
            if (!buttonVisible) {
                getButtonAnimator().reverse()
            }
            buttonVisible = true
        } else {
            if (buttonVisible) {
                getButtonAnimator().start()
            }
            buttonVisible = false
        }
    }

    /**
     * While submitting, the progress bar replaces the button text and grid clicks are disabled so
     * the selection cannot change; NONE restores both.
     */
    private fun onStatusChanged(state: LoadState?) {
        when (state) {
            LoadState.LOADING -> {
                findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.VISIBLE
                findViewById<TextView>(ResourceIds.textViewContent).visibility = View.GONE
                adapter.isClickable = false
            }
            LoadState.DONE -> {
                openMain()
            }
            LoadState.NONE -> {
                findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.GONE
                findViewById<TextView>(ResourceIds.textViewContent).visibility = View.VISIBLE
                adapter.isClickable = true
            }
            else -> {
            }
        }
    }

    private fun onSubmitClick() {
        // The value!! assertion throws if the count has never been set; fewer than three
        // selections only shows a toast.
        val count = viewModel.mSelectedCount.value!!
        if (count < 3) {
            showActivityToastRes(R.string.title_sub_pick_interest)
            return
        }
        viewModel.submitInterest()
    }

    private fun onRefresh() {
        viewModel.loadGenres()
    }

    override fun getLayoutId() = R.layout.activity_genre_interest

    override fun initListeners() {
        viewModel.genres.observe(this) { genres -> onGenresLoaded(genres) }
        viewModel.mSelectedCount.observe(this) { count -> onSelectionCountChanged(count) }
        viewModel.mLoadState.observe(this) { state -> onStatusChanged(state) }
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(ResourceIds.recyclerView).apply {
            layoutManager = GridLayoutManager(this@GenrePickInterestActivity, 3)
            adapter = this@GenrePickInterestActivity.adapter
        }
        // Each grid tap passes its position to the view model, which updates mSelectedCount.
        adapter.onItemClick = { position -> viewModel.updateSelectedCount(position) }
        findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit).setOnClickListener { onSubmitClick() }
        findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit).viewTreeObserver.addOnGlobalLayoutListener(getLayoutListener())

        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).apply {
            isRefreshing = true
            setOnRefreshListener { onRefresh() }
        }
    }

    /**
     * Clears the callbacks and adapter, removes the layout listener if it never fired, and cancels
     * any running slide.
     */
    override fun onDestroy() {
        adapter.onItemClick = null
        findViewById<RecyclerView>(ResourceIds.recyclerView).adapter = null
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).setOnRefreshListener(null)
        layoutListener?.let { listener ->
            findViewById<RelativeLayout>(ResourceIds.viewButtonSubmit).viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        buttonAnimator?.cancel()
        super.onDestroy()
    }
}
