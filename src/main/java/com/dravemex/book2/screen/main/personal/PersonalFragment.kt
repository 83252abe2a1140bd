/*
 * Shows the user's signed-in or signed-out state above a menu of account, help, policy and sharing
 * actions. loadData observes the view model's user and logout loading state and asks it to fetch
 * the profile. initListeners wires the rows to this fragment's onClick and reveals policy rows
 * whose remote config URL is set. onClick dispatches by view id to handlers that log an analytics
 * event and then open an activity, a web page, a share chooser, a navigation action or a logout
 * confirmation, whose Yes button stops playback and starts logout.
 */
package com.dravemex.book2.screen.main.personal

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.ext.getAppName
import com.dravemex.book2.common.ext.getInitials
import com.dravemex.book2.common.ext.getRateAppUrl
import com.dravemex.book2.common.ext.getShareAppUrl
import com.dravemex.book2.common.ext.getVersionName
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.navigateFragmentSafely
import com.dravemex.book2.common.ext.openUrl
import com.dravemex.book2.common.ext.restartToMain
import com.dravemex.book2.common.ext.showFragmentToast
import com.dravemex.book2.common.ext.startLoginForFragment
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.RemoteConfigValues
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.player.MediaBrowserHelper
import com.dravemex.book2.player.PlayerViewModel
import com.dravemex.book2.repository.model.User
import com.dravemex.book2.screen.feedback.FeedbackActivity
import com.dravemex.book2.screen.user.UserProfileActivity
import com.dravemex.book2.screen.webview.WebViewActivity
import java.util.Locale

class PersonalFragment : BaseFragment(), View.OnClickListener {
    private val personalViewModel by viewModels<PersonalViewModel>()
    /**
     * The player view model is built lazily through MediaBrowserHelper's factory, using
     * requireContext. It is first touched only in the logout confirmation, so the fragment must be
     * attached by then.
     */
    private val playerViewModel by viewModels<PlayerViewModel> {
        MediaBrowserHelper.createViewModelFactory(requireContext())
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_personal
    }

    override fun loadData() {
        // Both observers use viewLifecycleOwner, so they stop when the view is destroyed, and the
        // requireView calls in updateUserState only run while a view exists.
        personalViewModel.user.observe(viewLifecycleOwner) {
            updateUserState(it)
        }
        // The fetch is requested after the user observer is attached; the header is redrawn for
        // each user value the view model posts.
        personalViewModel.fetchUserProfile()
        personalViewModel.loadingState.observe(viewLifecycleOwner) {
            // Only LOADING and DONE change the screen; any other LoadState value is ignored.
            when (it) {
                LoadState.LOADING -> showLogoutProgress()
                LoadState.DONE -> {
                    // On DONE a toast confirms the logout, then the host activity restarts to the
                    // main screen if it is still attached. With no activity, only the toast is
                    // shown.
                    showFragmentToast(message = getString(R.string.message_logout))
                    activity?.let { activity ->
                        activity.restartToMain()
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun initListeners() {
        // Every row shares this fragment as its listener. onClick matches on R.id values, and a
        // view whose id has no branch there does nothing when clicked.
        requireView().findViewById<ConstraintLayout>(ResourceIds.LAYOUT_LOGGED).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(ResourceIds.LAYOUT_UN_LOGGED).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_SHARE).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_FEEDBACK).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_TERM_OF_SERVICES).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_COMMENT_POLICY).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_RIGHTS).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_PRIVACY).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_GET_HELP).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_REVIEW).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_REQUEST_BOOK).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_LOGOUT).setOnClickListener(this)
        requireView().findViewById<ItemOption>(ResourceIds.ITEM_EXTRA_OPTION).setOnClickListener(this)
        // The version note fills the format string's two arguments with the app name and the
        // version name, using the default locale.
        requireView().findViewById<TextView>(ResourceIds.NOTE_APP_VERSION).text = String.format(
            Locale.getDefault(),
            getString(R.string.note_personal_app_version),
            context?.getAppName(),
            context?.getVersionName()
        )

        // check remote config to show item=============================================
        // Each handler below opens its remote config URL, so an item is only made visible when
        // there is a non-blank URL to open. Otherwise it keeps its layout visibility.
        if (!RemoteConfigValues.termsOfServiceUrl.isNullOrBlank()) {
            requireView().findViewById<View>(ResourceIds.ITEM_TERM_OF_SERVICES).makeVisible()
        }
        if (!RemoteConfigValues.commentPolicyUrl.isNullOrBlank()) {
            requireView().findViewById<View>(ResourceIds.ITEM_COMMENT_POLICY).makeVisible()
        }
        if (!RemoteConfigValues.privacyUrl.isNullOrBlank()) {
            requireView().findViewById<View>(ResourceIds.ITEM_PRIVACY).makeVisible()
        }
        if (!RemoteConfigValues.rightsUrl.isNullOrBlank()) {
            requireView().findViewById<View>(ResourceIds.ITEM_RIGHTS).makeVisible()
        }
        loadNativeAd(requireView().findViewById<FrameLayout>(ResourceIds.AD_VIEW_CONTAINER))
    }

    private fun updateUserState(user: User?) {
        // A null user counts as signed out, as does one whose userId is null, empty or whitespace:
        // the sign-in layout shows, and the profile layout and logout row are hidden. Otherwise
        // the reverse happens, and the name, initials and avatar are filled in.
        if (user?.userId.isNullOrBlank()) {
            requireView().findViewById<View>(ResourceIds.LAYOUT_UN_LOGGED).makeVisible()
            requireView().findViewById<View>(ResourceIds.LAYOUT_LOGGED).makeGone()
            requireView().findViewById<View>(ResourceIds.ITEM_LOGOUT).makeGone()
        } else {
            requireView().findViewById<View>(ResourceIds.LAYOUT_UN_LOGGED).makeGone()
            requireView().findViewById<View>(ResourceIds.LAYOUT_LOGGED).makeVisible()
            requireView().findViewById<View>(ResourceIds.ITEM_LOGOUT).makeVisible()
            // A null displayName is replaced by the default name string before formatting. So a
            // user with an id but no name still gets a readable header line.
            requireView().findViewById<TextView>(ResourceIds.TEXT_USER_DISPLAY_NAME).text =
                String.format(
                    Locale.getDefault(),
                    getString(R.string.default_user_display_name_format),
                    user?.displayName ?: getString(R.string.default_user_display_name)
                )
            requireView().findViewById<TextView>(ResourceIds.TEXT_INITIALS).text =
                user?.displayName.getInitials()
            // The avatar path may be null. It is handed to ImageLoader with the fragment's
            // imageManager as the request manager.
            ImageLoader.loadUrl(
                requestManager = imageManager,
                path = user?.avatar,
                imageView = requireView().findViewById<ImageView>(ResourceIds.IMAGE_AVATAR)
            )
        }
    }

    private fun showLogoutProgress() {
        // The progress dialog cannot be cancelled by the user, so it stays up while logout runs
        // until the DONE branch restarts the activity.
        showAlertDialog(requireContext().makeAlertDialog().setView(R.layout.view_loading)
            .setTitle(getString(R.string.label_logout))
            .setCancelable(false))
    }

    override fun onClick(view: View?) {
        // A null view gives a null id, which matches no branch.
        when (view?.id) {
            R.id.layout_logged -> openUserProfile()
            R.id.layout_un_logged -> login()
            R.id.item_share -> shareApp()
            R.id.item_feedback -> openFeedback()
            R.id.item_term_of_services -> openTermsOfService()
            R.id.item_comment_policy -> openCommentPolicy()
            R.id.item_privacy -> openPrivacyPolicy()
            R.id.item_rights -> openRightsPage()
            R.id.item_get_help -> openGetHelp()
            R.id.item_review -> openReviewApp()
            R.id.item_request_book -> openRequestBook()
            R.id.item_logout -> confirmLogout()
        }
    }

    private fun openUserProfile() {
        AnalyticsHelper.log("user_profile_pr")
        // When the fragment is detached, context is null and no screen opens, though the analytics
        // event has already been logged.
        context?.let { context ->
            context.startActivity(Intent(context, UserProfileActivity::class.java))
        }
    }

    private fun login() {
        AnalyticsHelper.log("login_pr")
        startLoginForFragment()
    }

    private fun openTermsOfService() {
        AnalyticsHelper.log("term_of_sv_pr")
        // WebViewActivity receives the URL and page title as extras under the keys url and title.
        // Privacy, get help and comment policy follow the same pattern.
        context?.let { context ->
            val bundle = bundleOf(
                "url" to RemoteConfigValues.termsOfServiceUrl,
                "title" to getString(R.string.title_term_of_service)
            )
            val intent = Intent(context, WebViewActivity::class.java)
            bundle.let {
                intent.putExtras(it)
            }
            context.startActivity(intent)
        }
    }

    private fun openFeedback() {
        AnalyticsHelper.log("feedback_pr")
        context?.let {
            it.startActivity(
                Intent(
                    it,
                    FeedbackActivity::class.java
                )
            )
        }
    }

    private fun openPrivacyPolicy() {
        AnalyticsHelper.log("privacy_pr")
        context?.let { context ->
            val bundle = bundleOf(
                "url" to RemoteConfigValues.privacyUrl,
                "title" to getString(R.string.title_privacy)
            )
            val intent = Intent(context, WebViewActivity::class.java)
            bundle.let {
                intent.putExtras(it)
            }
            context.startActivity(intent)
        }
    }

    private fun openRightsPage() {
        AnalyticsHelper.log("privacy_pr")
        // This opens the rights URL through openUrl instead of WebViewActivity, and does nothing
        // when the URL is null.
        RemoteConfigValues.rightsUrl?.let { url ->
            openUrl(url)
        }
    }

    private fun openReviewApp() {
        AnalyticsHelper.log("review_app_pr")
        // requireContext throws if the fragment is detached when the click is handled.
        openUrl(requireContext().getRateAppUrl())
    }

    private fun shareApp() {
        AnalyticsHelper.log("share_app_pr")
        // An ACTION_SEND intent carries a plain text message built from the app name and the share
        // URL. Wrapping it in createChooser shows the system chooser with the share label as its
        // title.
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            val message = String.format(
                Locale.getDefault(),
                getString(R.string.message_share_with_friends),
                context?.getAppName(),
                context?.getShareAppUrl()
            )
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(
            sendIntent,
            resources.getText(R.string.label_share_with_friends)
        )
        startActivity(shareIntent)
    }

    private fun openGetHelp() {
        AnalyticsHelper.log("get_help_pr")
        // This row's visibility is not gated on qandaUrl in initListeners; the URL is passed to
        // the web view as it is.
        context?.let { context ->
            val bundle = bundleOf(
                "url" to RemoteConfigValues.qandaUrl,
                "title" to getString(R.string.text_menu_get_help)
            )
            val intent = Intent(context, WebViewActivity::class.java)
            bundle.let {
                intent.putExtras(it)
            }
            context.startActivity(intent)
        }
    }

    private fun openRequestBook() {
        AnalyticsHelper.log("request_list_pr")
        // The request book screen is reached through a navigation action id, not an activity
        // intent.
        navigateFragmentSafely(R.id.action_open_request_book_fragment)
    }

    private fun confirmLogout() {
        AnalyticsHelper.log("logout_pr")
        // The confirmation is not cancellable, so it closes only through No, which just logs an
        // event, or Yes.
        showAlertDialog(requireContext().makeAlertDialog()
            .setTitle(getString(R.string.label_logout))
            .setMessage(getString(R.string.message_are_u_sure_logout))
            .setNegativeButton(
                getString(R.string.alert_no)
            ) { _, _ ->
                AnalyticsHelper.log("logout_no_pr")
            }
            .setPositiveButton(
                getString(R.string.alert_yes)
            ) { _, _ ->
                AnalyticsHelper.log("logout_yes_pr")
                // The playback stop is requested before logout. The logout's loading states then
                // drive the progress dialog and the restart observed in loadData.
                playerViewModel.stopPlayback()
                personalViewModel.logout()
            }
            .setCancelable(false))
    }

    private fun openCommentPolicy() {
        AnalyticsHelper.log("comment_policy_pr")
        context?.let { context ->
            val bundle = bundleOf(
                "url" to RemoteConfigValues.commentPolicyUrl,
                "title" to getString(R.string.title_comment_posting_policy)
            )
            val intent = Intent(context, WebViewActivity::class.java)
            bundle.let {
                intent.putExtras(it)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
