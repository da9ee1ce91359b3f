/*
 * Carries out the actions of the settings page: sign in and sign out, switching accounts,
 * restoring purchases, changing the storage location, toggling automatic downloads and opening the
 * legal information screen. A billing service connection is bound when the object is constructed
 * and released by onDestroy. A storage change is first confirmed in a dialog. The static companion
 * path then clears the stored data, saves the new option and restarts the process.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.Toast

import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.operations.RestorePurchases
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity
import fi.selbenix.maggio.library.provider.LibraryContract
import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.service.LibrarySync
import fi.selbenix.maggio.library.util.issuesCacheDir
import fi.selbenix.maggio.library.util.IOUtils
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.StorageOption

class SettingsPageInteractor(private val activity: Activity, private val librarySync: LibrarySync) {

    /**
     * The connection listener is empty. Results of a restore come only through the callback passed
     * in doRestorePurchases.
     */
    private val billingServiceConnector = BillingServiceConnector(BillingServiceConnector.ServiceConnectionListener { })
    private val notificationsManager = NotificationsManager(activity, activity.application)
    private val localeContext = LocaleContextHolder.getLocaleContext()
    private val issueDownloader = IssueDownloader.INSTANCE

    /**
     * Each instance binds once here, so onDestroy should be called once per instance to unbind.
     */
    init {
        billingServiceConnector.bind(activity)
    }

    fun onDestroy() {
        billingServiceConnector.unbind(activity)
    }

    fun doSignIn() {
        LibraryAnalytics.write(LibraryEvent.create(LibraryEvent.EVENT_SIGN_IN_BUTTON_TOUCHED))
        ActivityHelpers.startSignInForResult(activity)
    }

    /**
     * Cancelling updates comes first, so no refresh or download is still running while issues and
     * content are deleted. The cache directory is resolved after userProfile.clear(), so it uses
     * whatever storageLocation() returns after the clear.
     */
    fun doSignOut(userProfile: UserProfile) {
        // Cancel any active refresh/download
        librarySync.cancelUpdates()
        // Delete all downloaded issues
        issueDownloader.deleteAllIssues()
        // Reset user property
        LibraryAnalytics.setSignedIn(false)
        // Clear user profile info
        userProfile.clear()
        // Delete all library content
        val resolver = activity.contentResolver
        resolver.delete(LibraryContract.ALL, null, null)
        // Delete the issues cache directory
        IOUtils.deleteDirQuietlyInBackground(issuesCacheDir(activity, userProfile.storageLocation()))
        // Sync the app config again
        if (!LibraryDeployment.INSTANCE.isPreview ) {
            librarySync.syncAppConfig(true)
        }
        // Move to SignIn screen again
        if (LibraryDeployment.INSTANCE.isPreview) {
            ActivityHelpers.startSignInForResult(activity)
        }
    }

    fun doSwitchAccounts() {
        activity.startActivity(Intent(activity, AccountPickerActivity::class.java))
    }

    fun doRestorePurchases(issueSync: IssueSync) {
        // On success a toast is shown and purchaseInfo is handed to issueSync.syncIssues. On
        // failure only a toast is shown.
        billingServiceConnector.restorePurchases(activity, object : RestorePurchases.RestorePurchasesResult {
            override fun restoredSuccessfully(purchaseInfo: String) {
                Toast.makeText(activity, localeContext.getString(R.string.ui_restore_successful),
                        Toast.LENGTH_LONG).show()
                issueSync.syncIssues(purchaseInfo)
            }

            override fun restoreFailed() {
                Toast.makeText(activity, localeContext.getString(R.string.ui_detail_error_restore),
                        Toast.LENGTH_LONG).show()
            }
        })
    }

    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption,
                           cancelCallback: SettingsPageFragment.CancelCallback) {

        // Choosing the current location does nothing: no dialog appears and cancelCallback is not
        // called. The positive button calls the companion's three-argument overload. The negative
        // button and a back-cancel both report through cancelCallback.onCancel.
        if ( storageLocation != userProfile.storageLocation()) {
            val builder = AlertDialog.Builder(activity).apply {
                setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
                setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))
                setPositiveButton(localeContext.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
                    setStorageLocation(userProfile, storageLocation, activity)
                }
                setNegativeButton(localeContext.getString(R.string.ui_data_storage_alert_negative)) { _, _ ->
                    cancelCallback.onCancel()
                }
                setOnCancelListener {
                    cancelCallback.onCancel()
                }
            }

            // An exception from showing the dialog is logged and swallowed. In that case
            // cancelCallback is not called.
            try {
                builder.create().show()
            } catch (ex: Exception) {
                Log.error(ex)
            }
        }
    }

    /**
     * The flag is stored before updateRegistration runs, so the registration update sees the new
     * value.
     */
    fun setAutomaticIssueDownloadEnabled(userProfile: UserProfile, isEnabled: Boolean) {
        userProfile.isAutomaticIssueDownloadEnabled = isEnabled
        notificationsManager.updateRegistration()
    }

    //region other workers

    fun openLegalInformationActivity() {
        val intent = Intent(activity, LegalInformationActivity::class.java)
        activity.startActivity(intent)
    }

    companion object {

        /**
         * restartApp ends the process, so no code after this call runs.
         */
        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            // The data is cleared first, so clearAndDeleteAppData resolves the cache dir from
            // the old location.
            clearAndDeleteAppData(userProfile, activity)
            userProfile.setStorageLocation(storageLocation)
            restartApp(activity)
        }

        private fun clearAndDeleteAppData(userProfile: UserProfile, activity: Activity) {
            val issuesCacheDir = issuesCacheDir(activity, userProfile.storageLocation())
            // A null directory is only logged. The content rows and ETags are still cleared after
            // it.
            if (issuesCacheDir != null)
                Helpers.deleteDirectory(issuesCacheDir)
            else
                Log.error("issues cache dir is null for some reason")

            activity.contentResolver.delete(LibraryContract.ALL, null, null)
            // Stored ETags are cleared together with the deleted content rows.
            userProfile.clearETags()
        }

        // Schedules the launch activity shortly in the future and kills the process
        private fun restartApp(context: Context) {
            val startAppIntent = Intent(context, LaunchActivity::class.java)
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is
            // created.
            val intent = PendingIntent.getActivity(context, 123456, startAppIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT)

            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The RTC alarm fires about 100 ms later by wall-clock time. System.exit(0) then kills
            // the process at once, and the alarm relaunches LaunchActivity.
            manager.set(AlarmManager.RTC, (System.currentTimeMillis() + 100), intent)
            System.exit(0)
        }
    }

    //endregion

}
