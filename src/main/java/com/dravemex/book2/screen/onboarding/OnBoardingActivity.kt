/*
 * Runs the onboarding carousel and sends the user on to sign up, log in, or skip. A horizontal
 * RecyclerView with PagerSnapHelper shows one OnBoardingAdapter page at a time. PageScrollListener
 * reads layoutManager, pageWidth and pageOffset from this activity to move the page indicator.
 * Login and sign-up start activities for a result, and onActivityResult decides where to go next.
 * Skipping, or a successful result for request 1021, marks onboarding done and finishes this
 * activity.
 */
package com.dravemex.book2.screen.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.ext.getScreenWidth
import com.dravemex.book2.common.ext.setTransparentStatusBar
import com.dravemex.book2.common.ext.startLoginForResult
import com.dravemex.book2.common.ext.startSignUpForResult
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.genre.interest.GenrePickInterestActivity
import com.dravemex.book2.screen.main.MainActivity

class OnBoardingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds four title/message maps. The adapter indexes these by the same position as its four
     * drawables, so their order and count must match the images. The list is lazy so the string
     * lookups wait until the activity has its resources.
     */
    internal val texts by lazy {
        arrayListOf(
            hashMapOf("title" to getString(R.string.onboarding_title_1), "message" to getString(R.string.onboarding_message_1)),
            hashMapOf("title" to getString(R.string.onboarding_title_2), "message" to getString(R.string.onboarding_message_2)),
            hashMapOf("title" to getString(R.string.onboarding_title_3), "message" to getString(R.string.onboarding_message_3)),
            hashMapOf("title" to getString(R.string.onboarding_title_4), "message" to getString(R.string.onboarding_message_4))
        )
    }
    private val pagerAdapter by lazy { OnBoardingAdapter(GlideImages.with(this), texts) }
    /**
     * These fields are internal so PageScrollListener can read them.
     */
    internal val layoutManager by lazy { LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) }
    internal val pageWidth by lazy { getScreenWidth() }

    private val scrollListener by lazy { PageScrollListener(this) }
    /**
     * Holds the horizontal scroll accumulated in pixels. Its sign gives the direction, and the
     * scroll listener keeps its size under one page width.
     */
    internal var pageOffset = 0F

    override fun getLayoutId(): Int {
        return R.layout.activity_onboarding
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(ResourceIds.rv_viewpager).layoutManager = layoutManager
        findViewById<RecyclerView>(ResourceIds.rv_viewpager).adapter = pagerAdapter

        // Makes every fling settle on exactly one full page.
        PagerSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(ResourceIds.rv_viewpager))
        findViewById<RecyclerView>(ResourceIds.rv_viewpager).addOnScrollListener(scrollListener)

        findViewById<TextView>(ResourceIds.text_view_signup).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.text_view_login).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.text_view_skip).setOnClickListener(this)
    }

    override fun initListeners() {

    }

    /**
     * Only RESULT_OK is acted on; any other result leaves the user on the carousel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1023) {
            when (resultCode) {
                // An OK result for request 1023 goes straight on to the login flow.
                Activity.RESULT_OK -> startLoginForResult()
            }
        } else if (requestCode == 1021) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    SessionManager.markOnboardingDone()
                    // A null data intent compares as not true, so it leads to MainActivity.
                    if (data?.getBooleanExtra("need_open_genre_interest", false) == true) {
                        val intent = Intent(this, GenrePickInterestActivity::class.java)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    }
                    // Finishes onboarding so Back from the next screen does not return here.
                    finish()
                }
            }
        }
    }

    /**
     * Dispatches clicks by view id; clicks from other views are ignored.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.text_view_signup) {
            openSignup()
        } else if (v?.id == R.id.text_view_login) {
            openLogin()
        } else if (v?.id == R.id.text_view_skip) {
            skipOnboarding()
        }
    }

    /**
     * Skipping marks onboarding done and always leads to the genre picker, never to the main screen.
     */
    private fun skipOnboarding() {
        Analytics.logEvent("onboarding_skip_pr")
        SessionManager.markOnboardingDone()
        val intent = Intent(this, GenrePickInterestActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun openLogin() {
        Analytics.logEvent("login_pr")
        startLoginForResult()
    }

    private fun openSignup() {
        Analytics.logEvent("signup_pr")
        startSignUpForResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applies the transparent status bar before the base class's onCreate runs.
        setTransparentStatusBar()
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Detaches the listener, which holds a reference to this activity, before the activity is
        // destroyed.
        findViewById<RecyclerView>(ResourceIds.rv_viewpager).removeOnScrollListener(scrollListener)
        super.onDestroy()
    }
}
