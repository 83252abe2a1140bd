/*
 * Collects Android helpers that activities and fragments call instead of reaching for system
 * services, intents and dialogs themselves. Command events end in handleUiEvent, which turns
 * SHOW_TOAST and SHOW_ALERT payloads into toasts or alert dialogs. Fragments route through their
 * activity, and alerts are built by makeAlertDialog and shown only through a BaseActivity's
 * showDialog. Most helpers skip blank text or catch launch failures, so bad input shows nothing or
 * a fallback instead of crashing. The login and sign-up helpers start their screens for a result
 * with fixed request codes that result handlers compare against.
 */
package com.dravemex.book2.common.ext

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.ConnectivityManager
import android.net.Uri
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.screen.login.LoginActivity
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.signUp.SignUpActivity
import org.geometerplus.android.fbreader.FBReader

fun Context.showToast(message: String?, duration: Int = Toast.LENGTH_LONG) {
    // Null or blank messages are skipped silently.
    if (!message.isNullOrBlank()) Toast.makeText(this, message, duration).show()
}

fun Context.showContextToastRes(@StringRes messageRes: Int, duration: Int = Toast.LENGTH_LONG) {
    // No blank check here, unlike the Activity variant, which routes through showToast.
    Toast.makeText(this, getString(messageRes), duration).show()
}

/**
 * Routes through showToast, so a resource resolving to blank text shows nothing.
 */
fun Activity.showActivityToastRes(@StringRes messageRes: Int, duration: Int = Toast.LENGTH_LONG) {
    showToast(getString(messageRes), duration)
}

/**
 * The fragment's getString needs the fragment attached and throws for a detached one.
 */
fun Fragment.showFragmentToastRes(@StringRes messageRes: Int, duration: Int = Toast.LENGTH_LONG) {
    showFragmentToast(getString(messageRes), duration)
}

fun Fragment.showFragmentToast(message: String?, duration: Int = Toast.LENGTH_LONG) {
    if (!message.isNullOrBlank()) Toast.makeText(this.context, message, duration).show()
}

/**
 * The rate and share links build the same store listing from the package name and differ only in
 * their referrer parameters.
 */
fun Context.getRateAppUrl() = "https://play.google.com/store/apps/details?id=" +
        this.packageName + "&referrer=utm_source%3Dinapp%26utm_medium%3Drate%26utm_content%3Duser_rate_app%26utm_campaign%3Duser_rate_app"

fun Context.getShareAppUrl() = "https://play.google.com/store/apps/details?id=" +
        this.packageName + "&referrer=utm_source%3Dinapp%26utm_medium%3Dshare%26utm_content%3Duser_share_app%26utm_campaign%3Duser_share_app"

/**
 * This plain listing link carries no referrer.
 */
fun Context.getPlayStoreUrl() = "http://play.google.com/store/apps/details?id=" + this.packageName

fun Activity.getAdBannerSize(): AdSize {
    val display = this.windowManager.defaultDisplay

    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density

    val widthPixels = outMetrics.widthPixels
    // The adaptive banner takes its width in dp. For example, 1080 px at density 2.625 gives 411
    // dp.
    val adWidth = (widthPixels / density).toInt()

    // The returned size depends on the orientation at call time.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
}

/**
 * Synchronized, so concurrent callers build requests one at a time.
 */
@Synchronized
fun createAdRequest(): AdRequest {
    return AdRequest.Builder().build()
}

fun Context.copyToClipboard(label: String, text: String) {
    val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces whatever the primary clip held before.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    // Every copy is confirmed with the copy_success toast.
    this.showContextToastRes(R.string.copy_success)
}

fun Context.getActionBarHeight(): Int {
    val styledAttributes =
        this.obtainStyledAttributes(TypedValue().data, intArrayOf(android.R.attr.actionBarSize))
    // Falls back to 0 when the theme has no actionBarSize.
    val actionBarHeight =
        styledAttributes.getDimensionPixelSize(0, 0)
    // The TypedArray must be recycled after reading, so the value is copied out first.
    styledAttributes.recycle()
    return actionBarHeight
}

fun Context.getAppName(): String {
    return this.getString(R.string.app_name)
}

fun Context.getVersionName(): String {
    return try {
        // Any lookup failure is logged and gives an empty string.
        this.packageManager.getPackageInfo(this.packageName, 0).versionName
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun Context.isAppInForeground(): Boolean {
    val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list is treated as background.
    val appProcesses = activityManager.runningAppProcesses ?: return false
    return appProcesses.any {
        // Only the process named exactly as the package counts, so other processes of the app are
        // ignored.
        it.processName == this.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}

fun Context.isNetworkAvailable(): Boolean {
    return (this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.let {
        // With no active network the result is false. A connection still being set up counts as
        // available.
        it.isConnectedOrConnecting
    } ?: false
}

fun Activity.handleUiEvent(event: ConsumableEvent<Any?>) {
    when (event.getAction()) {
        CommandAction.SHOW_TOAST -> {
            val content = event.getData()
            // A String is shown directly when non-blank. An Int is treated as a string resource
            // id, and negative ids are ignored. Other content types and actions do nothing.
            if (content is String) {
                if (content.isNotBlank()) this.showToast(content)
            } else if (content is Int) {
                if (content >= 0) this.showActivityToastRes(content)
            }
        }
        // Same rules as SHOW_TOAST, but the text goes into a dialog through showAlert or
        // showAlertRes.
        CommandAction.SHOW_ALERT -> {
            val content = event.getData()
            if (content is String) {
                if (content.isNotBlank()) this.showAlert(content)
            } else if (content is Int) {
                if (content >= 0) this.showAlertRes(content)
            }
        }
        else -> {
        }
    }
}

fun Fragment.handleFragmentEvent(event: ConsumableEvent<Any?>) {
    // No-op while the fragment is detached and has no activity.
    this.activity?.handleUiEvent(event)
}

fun Activity.showAlertRes(@StringRes messageRes: Int) {
    this.showAlertDialog(null, this.getString(messageRes), null)
}

fun Activity.showAlert(message: String) {
    this.showAlertDialog(null, message, null)
}

fun Activity.showAlertDialog(title: String?, message: String, listener: DialogInterface.OnClickListener?) {
    // The dialog appears only when this activity is a BaseActivity, whose showDialog receives the
    // builder; elsewhere it is built and never shown. showAlert and showAlertRes pass no title and
    // no listener, so the OK button just closes the dialog.
    this.makeAlertDialog().setTitle(title).setMessage(message)
        .setPositiveButton(this.getString(R.string.alert_ok), listener).setCancelable(true).apply {
            (this@showAlertDialog as? BaseActivity)?.showDialog(
                this
            )
        }
}

fun Context.makeAlertDialog(): MaterialAlertDialogBuilder {
    return MaterialAlertDialogBuilder(this).apply {
        // Every dialog from this builder uses the background_view_white_radius_8dp drawable.
        this.setBackground(ContextCompat.getDrawable(this@makeAlertDialog, R.drawable.background_view_white_radius_8dp))
    }
}

fun Context.rateApp() {
    try {
        // The market scheme opens the store app. When no app handles it, the web URL is used
        // instead.
        this.startActivity(
            Intent(
                "android.intent.action.VIEW",
                Uri.parse("market://details?id=" + this.packageName + "&referrer=utm_source%3Dinapp%26utm_medium%3Drate%26utm_campaign%3Duser_rate")
            )
        )
    } catch (ex: ActivityNotFoundException) {
        // The web fallback uses getRateAppUrl, whose referrer differs from the market link's.
        this.startActivity(Intent("android.intent.action.VIEW", Uri.parse(this.getRateAppUrl())))
    }
}

fun Context.openBook(title: String, url: String) {
    FBReader.openBookActivity(this, title, url)
}

/**
 * The address goes into EXTRA_EMAIL as an array, the form ACTION_SEND expects.
 */
fun Context.sendEmail(email: String, subject: String, message: String, title: String?) {
    val intent = Intent("android.intent.action.SEND").apply {
        // The rfc822 type narrows the chooser to email-capable apps.
        this.type = "message/rfc822"
        this.putExtra("android.intent.extra.EMAIL", arrayOf(email))
        this.putExtra("android.intent.extra.SUBJECT", subject)
        this.putExtra("android.intent.extra.TEXT", message)
    }
    // A null or blank title gives the chooser the heading "Contact".
    try {
        this.startActivity(
            Intent.createChooser(
                intent, if (title.isNullOrBlank()) "Contact" else title
            )
        )
    } catch (ex: ActivityNotFoundException) {
        // Shown briefly, with fixed English text rather than a string resource.
        Toast.makeText(
            this,
            "There are no email clients installed.", Toast.LENGTH_SHORT
        ).show()
    }
}

fun Activity.startLoginForResult() {
    // Results arrive with request code 1021, which the fragment variant also uses. Result handlers
    // must match it.
    startActivityForResult(Intent(this, LoginActivity::class.java), 1021)
}

/**
 * Started from the fragment, so the result is delivered to the fragment's own onActivityResult.
 */
fun Fragment.startLoginForFragment() {
    startActivityForResult(
        Intent(
            this.context,
            LoginActivity::class.java
        ), 1021
    )
}

/**
 * Request code 1023 keeps sign-up results apart from the login code 1021.
 */
fun Activity.startSignUpForResult() {
    startActivityForResult(
        Intent(
            this,
            SignUpActivity::class.java
        ), 1023
    )
}

fun Fragment.openUrl(url: String) {
    try {
        this.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
    } catch (e: Exception) {
        // Any failure, such as a malformed URL or no handler, shows the generic error toast.
        this.showFragmentToast(this.getString(R.string.message_unknown_error))
    }
}

fun Activity.restartToMain() {
    val intent = Intent(this, MainActivity::class.java)
        .apply {
            // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task with
            // no back stack.
            this.flags = FLAG_ACTIVITY_NEW_TASK
            this.addFlags(FLAG_ACTIVITY_CLEAR_TASK)
            this.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        }
    // Closes this activity and every activity below it in the same affinity before the restart.
    finishAffinity()
    // The new task is started only after finishAffinity, so MainActivity is not among the
    // activities being closed.
    startActivity(intent)
    finish()
}


fun Activity.setWindowFlag(bits: Int, on: Boolean) {
    val win = window
    val winParams = win.attributes
    if (on) {
        // Only the given bits change. For example, flags 0b0110 with bits 0b0100 off gives 0b0010.
        winParams.flags = winParams.flags or bits
    } else {
        winParams.flags = winParams.flags and bits.inv()
    }

    // The attributes must be reassigned for the window to apply the change.
    win.attributes = winParams
}

fun Context.shareText(title: String, content: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(Intent.EXTRA_TEXT, content)
    sendIntent.type = "text/plain"
    // The title becomes the chooser's heading, and the text travels as EXTRA_TEXT with type
    // text/plain.
    startActivity(Intent.createChooser(sendIntent, title))
}
