/*
 * Shows a user's profile held by UserProfileViewModel and lets the avatar, display name and
 * password be changed. initListeners observes the view model's user, message and load-state
 * streams, and initData wires the clicks that open a picker or an edit dialog. Input is checked
 * here; only valid values go to the view model. The resulting LoadState then hides progress bars,
 * re-enables inputs or dismisses the dialog. The inherited customView and alertDialog hold
 * whichever dialog is open, and every show method dismisses the previous one before building a new
 * one.
 */
package com.dravemex.book2.screen.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.github.dhaval2404.imagepicker.ImagePicker
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.common.ext.getInitials
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.observeActivityEvents
import com.dravemex.book2.common.ext.showContextToastRes
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.repository.model.User
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.util.InputValidator
import java.util.Locale

class UserProfileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Scoped to this activity by viewModels, so the same instance, with its current user and load
     * state, is returned across configuration changes.
     */
    private val profileViewModel by viewModels<UserProfileViewModel>()
    /**
     * Built on first use, which is the first showUser call, and then reused for every avatar load.
     */
    private val imageRequestManager by lazy {
        GlideImages.with(this@UserProfileActivity)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_profile
    }

    /**
     * Each observer is bound to this activity's lifecycle, so callbacks stop when it is destroyed.
     * LiveData replays its latest value, so a user already loaded is shown at once.
     */
    override fun initListeners() {

        profileViewModel.run {
            user.observe(this@UserProfileActivity) {
                onUserChanged(it)
            }

            messageEvent.observeActivityEvents(
                this@UserProfileActivity,
                this@UserProfileActivity
            )

            loadState.observe(this@UserProfileActivity) {
                onUpdateStateChanged(it)
            }

        }
    }

    /**
     * Uses the lazy view fields below, which resolve on first access and so must not be touched
     * before the layout from getLayoutId is in place.
     */
    override fun initData(savedInstanceState: Bundle?) {
        viewBackButton.setOnClickListener(this)
        viewAvatar.setOnClickListener(this)
        viewDisplayName.setOnClickListener(this)
        viewPassword.setOnClickListener(this)
        val viewBannerAds = findViewById<FrameLayout>(R.id.ad_view_container)
        loadNativeAd(viewBannerAds)
    }

    /**
     * Branches on resultCode alone. Any RESULT_OK is read as an image picker result, and a null
     * file from it is reported as an unknown error.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {

            Activity.RESULT_OK -> {
                val file = ImagePicker.getFile(data)
                if (file != null) {
                    // The progress bar is shown before the upload starts and is hidden again by
                    // onUpdateState on NONE or DONE.
                    viewUpdateAvatar?.makeVisible()
                    profileViewModel.updateAvatar(file)
                } else {
                    showContextToastRes(R.string.message_unknown_error)
                }
            }

            ImagePicker.RESULT_ERROR -> {
                showContextToastRes(R.string.message_unknown_error)
            }

            else -> {
                AppLogger.LOGGER.log("cancel")
            }
        }
    }

    override fun onClick(v: View?) {

        // A null view gives a null id, which matches no branch and is ignored.
        when (v?.id) {

            R.id.image_view_back -> onBackClicked()

            R.id.image_view_user_avatar -> showAvatarPicker()

            R.id.text_view_display_name -> showDisplayNameDialog()

            R.id.text_view_password -> showPasswordDialog()

        }

    }

    /**
     * customView may hold either the display name or the password dialog. Lookups for the other
     * dialog's ids return null and are skipped through the safe calls. States other than NONE and
     * DONE leave the screen unchanged.
     */
    private fun onUpdateState(loadState: LoadState) {

        when (loadState) {

            // NONE undoes what the submit methods did: it hides the progress bars and re-enables
            // the inputs, so the user can correct and resubmit while the dialog stays open.
            LoadState.NONE -> {
                customView?.findViewById<ProgressBar?>(R.id.progressBarSubmitDisplayName)
                    ?.makeGone()
                customView?.findViewById<ProgressBar?>(R.id.progressBarSubmitUpdatePass)
                    ?.makeGone()
                viewUpdateAvatar?.makeGone()
                customView?.findViewById<AppCompatEditText?>(R.id.editTextDisplayName)
                    ?.isEnabled = true
                customView?.findViewById<AppCompatEditText?>(R.id.editTextOldPassword)
                    ?.isEnabled = true
                customView?.findViewById<AppCompatEditText?>(R.id.editTextNewPassword)
                    ?.isEnabled = true
                customView?.findViewById<AppCompatEditText?>(R.id.editTextConfirmNewPassword)
                    ?.isEnabled = true
            }

            // DONE closes whichever dialog is open and hides the avatar spinner.
            LoadState.DONE -> {
                viewUpdateAvatar?.makeGone()
                dismissAlertDialog()
                showContextToastRes(R.string.message_update_success)
            }

            else -> {}
        }
    }

    private val viewBackButton: ImageView by lazy {
        findViewById(R.id.image_view_back)
    }
    private val viewAvatar: ImageView by lazy {
        findViewById(R.id.image_view_user_avatar)
    }
    /**
     * Nullable, unlike the other views, so every use goes through a safe call.
     */
    private val viewUpdateAvatar: ProgressBar? by lazy {
        findViewById(R.id.progressBarUpdateAvatar)
    }
    private val viewDisplayName: TextView by lazy {
        findViewById(R.id.text_view_display_name)
    }
    private val viewDisplayNameIni: TextView by lazy {
        findViewById(R.id.text_view_name_ini)
    }
    private val viewUsername: TextView by lazy {
        findViewById(R.id.text_view_user_name)
    }
    private val viewPassword: TextView by lazy {
        findViewById(R.id.text_view_password)
    }

    private fun showUser(user: User) {

        viewDisplayName.text = user.displayName
        // Initials are taken from the display name, not the username.
        viewDisplayNameIni.text = user.displayName.getInitials()
        viewUsername.text = user.username

        ImageLoader.loader.loadUrl(imageRequestManager, user.avatar, viewAvatar)
    }

    private fun showAvatarPicker() {

        dismissAlertDialog()

        Analytics.logEvent("user_avatar_pr")

        val builder = makeAlertDialog()

        builder.setTitle(R.string.title_edit_avatar)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, null)
            .setItems(
                arrayOf("Gallery >", "Camera >")
            ) { dialog, which ->

                val picker = ImagePicker.with(this@UserProfileActivity)
                    .cropSquare()
                    .compress(1024)
                    .maxResultSize(1080, 1080)
                when (which) {
                    0 -> {
                        Analytics.logEvent("pick_avatar_from_gallery_pr")
                        picker.galleryOnly()
                    }
                    else -> {
                        Analytics.logEvent("pick_avatar_from_camera_pr")
                        picker.cameraOnly()
                    }
                }

                picker.start()

            }

        showDialog(builder)
    }

    private fun onBackClicked() {
        onBackPressed()
    }

    private fun showDisplayNameDialog() {

        dismissAlertDialog()

        Analytics.logEvent("user_name_pr")

        val builder = makeAlertDialog()

        // The new view replaces customView, so any later lookup by id reads this dialog's fields.
        customView = layoutInflater.inflate(R.layout.view_edit_display_name, null)

        // Pre-fills the current name. If no user has loaded yet, setText gets null.
        customView?.findViewById<AppCompatEditText>(R.id.editTextDisplayName)
            ?.setText(profileViewModel.user.value?.displayName)

        // The positive button is given a null listener so that it exists and can be replaced in
        // the show listener below.
        builder.setView(customView).setTitle(R.string.title_edit_display_name)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.label_update, null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            // Set up buttons here to prevent closing when user click on Submit
            (it as AlertDialog).run {

                getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                    onNameCancelClick(it)
                }

                getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    onNameSubmitClick(it)
                }
            }
        }

        alertDialog!!.show()

    }

    private fun onNameCancelClick(it: View) {
        dismissAlertDialog()
    }

    private fun onNameSubmitClick(it: View) {

        // A missing field gives null, which submitDisplayName treats as blank.
        val displayName = customView?.findViewById<AppCompatEditText>(
            R.id.editTextDisplayName
        )
            ?.text
            ?.toString()

        submitDisplayName(displayName)
    }

    private fun showPasswordDialog() {

        dismissAlertDialog()

        Analytics.logEvent("user_password_pr")

        val builder = makeAlertDialog()

        // Inflated without a parent, so the dialog's own layout parameters apply once setView
        // attaches it.
        customView = (
            LayoutInflater
                .from(this)
                .inflate(R.layout.view_edit_password, null)
        )

        builder.setView(customView).setTitle(R.string.title_edit_password)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.label_update, null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            // Set up buttons here to prevent closing when user click on Submit
            (it as AlertDialog).run {

                getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                    onPasswordCancelClick(it)
                }

                getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    onPasswordSubmitClick(it)
                }
            }
        }

        alertDialog!!.show()
    }

    private fun onPasswordCancelClick(it: View) {
        dismissAlertDialog()
    }

    private fun onPasswordSubmitClick(it: View) {

        // Each field is read as it stands, and all three go to submitPasswordChange for checking
        // together.
        val oldPassword = customView?.findViewById<AppCompatEditText>(
            R.id.editTextOldPassword
        )
            ?.text
            ?.toString()

        val newPassword = customView?.findViewById<AppCompatEditText>(
            R.id.editTextNewPassword
        )
            ?.text
            ?.toString()

        val confirmPassword = customView?.findViewById<AppCompatEditText>(
            R.id.editTextConfirmNewPassword
        )
            ?.text
            ?.toString()

        submitPasswordChange(oldPassword, newPassword, confirmPassword)
    }

    private fun submitDisplayName(displayName: String?) {

        Analytics.logEvent("submit_update_user_name_pr")

        // The blank check comes first, so "   " gets the empty error, not the length error.
        if (displayName.isNullOrBlank()) {
            customView?.findViewById<AppCompatEditText>(
                R.id.editTextDisplayName
            )?.error = getString(R.string.error_display_name_empty)
            return
        }

        // The length is not trimmed. For example, "ab" fails with the format error while " ab " (4
        // chars) passes.
        if (displayName.length in 3..100) {
            // good display name
        } else {
            customView?.findViewById<AppCompatEditText>(
                R.id.editTextDisplayName
            )?.error = getString(R.string.error_display_name_format)
            return
        }

        // The input is disabled and the spinner shown until the view model reports NONE or DONE
        // through loadState.
        customView?.findViewById<AppCompatEditText>(
            R.id.editTextDisplayName
        )?.isEnabled = false
        customView?.findViewById<ProgressBar>(R.id.progressBarSubmitDisplayName)
            ?.makeVisible()

        // Clearing focus takes the cursor off the now-disabled field.
        currentFocus?.clearFocus()

        profileViewModel.updateDisplayName(displayName)
    }

    private fun submitPasswordChange(
        oldPassword: String?,
        newPassword: String?,
        confirmNewPassword: String?
    ) {

        Analytics.logEvent("submit_update_pass_pr")

        // The checks do not stop at the first problem, so every failing field gets its own error
        // message in one pass.
        var inValid = false

        val oldPassRes = InputValidator.validatePassword(oldPassword)

        // validatePassword returns a string resource id when the old password fails; any value of
        // zero or more is shown as that field's error.
        if (oldPassRes >= 0) {
            inValid = true
            customView?.findViewById<AppCompatEditText>(
                R.id.editTextOldPassword
            )?.error = getString(oldPassRes)
        }

        if (newPassword.isNullOrBlank()) {
            inValid = true
            customView?.findViewById<AppCompatEditText>(
                R.id.editTextNewPassword
            )?.error = String.format(
                Locale.getDefault(),
                getString(R.string.error_cannot_be_empty),
                getString(R.string.hint_new_password)
            )
        }
        if (confirmNewPassword.isNullOrBlank()) {
            inValid = true
            customView?.findViewById<AppCompatEditText>(
                R.id.editTextConfirmNewPassword
            )?.error = String.format(
                Locale.getDefault(),
                getString(R.string.error_cannot_be_empty),
                getString(R.string.hint_confirm_password)
            )
        }
        // Two nulls, or two empty strings, compare equal and do not return here; blank values are
        // caught by the checks above. For example, new "abc1" and confirm "abc2" set the mismatch
        // error and return at once.
        if (newPassword != confirmNewPassword) {
            inValid = true
            customView?.findViewById<AppCompatEditText>(
                R.id.editTextConfirmNewPassword
            )?.error = getString(R.string.error_password_not_match)

            return
        }

        if (inValid) {
            return
        }

        customView?.findViewById<AppCompatEditText>(
            R.id.editTextOldPassword
        )
            ?.isEnabled = false
        customView?.findViewById<AppCompatEditText>(
            R.id.editTextNewPassword
        )
            ?.isEnabled = false
        customView?.findViewById<AppCompatEditText>(
            R.id.editTextConfirmNewPassword
        )
            ?.isEnabled = false
        customView?.findViewById<ProgressBar>(R.id.progressBarSubmitUpdatePass)
            ?.makeVisible()

        // newPassword cannot be null here, because a null would have set inValid.
        profileViewModel.updatePassword(oldPassword!!, newPassword!!)
    }

    /**
     * Called for each user emission, including the one replayed when observation begins.
     */
    private fun onUserChanged(user: User) {
        showUser(user)
    }

    private fun onUpdateStateChanged(loadState: LoadState) {
        onUpdateState(loadState)
    }

}
