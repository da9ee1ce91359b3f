/*
 * Holds shared activity helpers. One shows an optional dialog when access is denied, and the other
 * opens the sign-in screen and waits for its result. Both act on the calling activity.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity
import fi.selbenix.maggio.library.util.LocaleContext

object ActivityHelpers {
    const val KEY_KEEP_CURRENT_PAGE = "keep_current_page"

    @JvmStatic
    fun onAccessNotAuthorized(activity: Activity, localeContext: LocaleContext) {
        val res = activity.resources
        // The dialog appears only when this resource flag is on; otherwise the call does nothing.
        // Labels come from localeContext, but the flag and target URI come from the activity's
        // resources.
        if (res.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
            AlertDialog.Builder(activity)
                .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
                .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
                .setNegativeButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null)
                .setPositiveButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button)) { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.m_config_no_auth_dialog_ok_uri))))
                }
                .show()
        }
    }

    /**
     * JvmOverloads gives Java callers overloads without data and extras.
     */
    @JvmStatic
    @JvmOverloads
    fun startSignInForResult(activity: Activity, data: Uri? = null, extras: Bundle? = null) {
        // Preview deployments sign in through AuthorLoginActivity and all others through
        // LoginActivity. data becomes the intent URI.
        val intent = if (LibraryDeployment.INSTANCE.isPreview) {
            Intent(Intent.ACTION_VIEW, data, activity, AuthorLoginActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW, data, activity, LoginActivity::class.java)
        }
        extras?.also { intent.putExtras(extras) }
        // The result comes back to the activity's onActivityResult with REQUEST_SIGN_IN.
        activity.startActivityForResult(intent, LoginActivity.REQUEST_SIGN_IN)
    }
}
