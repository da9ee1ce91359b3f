/*
 * Builds the latest-issue view model: an optional no-access message plus a list of buttons, from
 * the current issue, the user's sign-in state, the app config and product-access information.
 * Button clicks are forwarded to interactionListener together with the issue. Setting issue, app
 * config updates, product-access updates and download events for the issue's uri each rebuild the
 * model and push it to viewModelListener. isDownloading is shared between the download callbacks
 * and the issue setter, and only affects the title of the read/download button.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.ui.DatabaseIssue
import fi.selbenix.maggio.library.ui.ProductAccessInformation
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.ProgressChangeHandler

class LatestIssueViewInteractor(context: Context) : UserProfile.AppConfigListener, ProductAccessInformationProvider.UpdateListener, ProgressChangeHandler.SimpleListener {
    private val userProfile: UserProfile
    private val localeContext: LocaleContext
    private val productAccessInformationProvider: ProductAccessInformationProvider

    var viewModelListener: LatestIssueViewInteractorViewModelListener? = null

    var interactionListener: LatestIssueViewInteractionListener? = null

    var issue: DatabaseIssue? = null
        /**
         * Assigning an issue with a different uri, including null, clears the download flag
         * because download events are matched by uri. The model is republished on every
         * assignment, even when the uri is unchanged.
         */
        @JvmName("setIssue")
        set(value) {
            if (value?.uri != field?.uri) {
                isDownloading = false
            }
            field = value
            viewModelListener?.onViewModelUpdate(viewModel())
        }

    /**
     * Set only by download callbacks whose uri equals the current issue's uri; cleared by
     * onDownloadDone or by switching issues.
     */
    private var isDownloading = false

    interface LatestIssueViewInteractionListener {
        fun onOpenUrl(url: String)
        fun onCoverClick(defaultIssue: DatabaseIssue?)
        fun onReadOrDownloadIssue(defaultIssue: DatabaseIssue?)
        fun onShowDetail(defaultIssue: DatabaseIssue?)
        fun onSignIn(defaultIssue: DatabaseIssue?)
    }

    interface LatestIssueViewInteractorViewModelListener {
        fun onViewModelUpdate(viewModel: LatestIssueButtonsViewModel)
    }

    init {
        // Construction fails outright if no user profile can be created, so the non-null field
        // always holds one.
        this.userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("could not get userprofile")
        this.localeContext = LocaleContextHolder.getLocaleContext()
        this.productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE
        userProfile.addAppConfigListener(this)
        productAccessInformationProvider.setUpdateListener(this)
    }

    /**
     * With no issue the result has no message and no buttons. Otherwise the no-access action
     * button, if any, comes first, then either the read/download button or the sign-in and
     * purchase buttons.
     */
    private fun viewModel(): LatestIssueButtonsViewModel {
        val buttonViewModels = mutableListOf<LatestIssueButtonViewModel>()
        issue?.let { issue ->
            // An issue with an encryption IV is one the user is allowed to open
            val userHasAccessToIssue = !TextUtils.isEmpty(issue.encryptionIv)
            val userIsNotSignedIn = !userProfile.isAuthenticated
            // The message is built only for a signed-in user without access. The provider's
            // description for the issue's productTag supplies both the message and an optional
            // action button.
            val accessString = if (!userHasAccessToIssue && !userIsNotSignedIn) {
                val description = getProductAccessDescription(issue.productTag, productAccessInformationProvider)
                getNoAccessToIssueString(description, issue, userProfile, localeContext).also {
                    getNoAccessActionButton(description)?.let {
                        buttonViewModels.add(it)
                    }
                }
            } else {
                null
            }

            if (userHasAccessToIssue) {
                val onClickListener = View.OnClickListener {
                    interactionListener?.onReadOrDownloadIssue(issue)
                }
                // READY is checked first, so an issue whose processState is READY shows the read
                // title even while isDownloading is still true.
                val title = when {
                    "READY" == issue.processState -> {
                        localeContext.getString(R.string.ui_read_issue_button_title)
                    }
                    isDownloading -> {
                        localeContext.getString(R.string.ui_notif_download_action_cancel)
                    }
                    else -> {
                        localeContext.getString(R.string.ui_download_issue_button_title)
                    }
                }
                val buttonViewModel = LatestIssueButtonViewModel(title, onClickListener, 0)
                buttonViewModels.add(buttonViewModel)

            } else {
                // Sign-in is offered only when login is enabled, a login view is configured and
                // the user is not authenticated.
                if (userProfile.isUserLoginEnabled && userProfile.hasLoginViewConfiguration() && userIsNotSignedIn) {
                    val onClickListener = View.OnClickListener {
                        interactionListener?.onSignIn(issue)
                    }
                    buttonViewModels.add(LatestIssueButtonViewModel(
                            localeContext.getString(R.string.ui_library_menu_sign_in),
                            onClickListener,
                            0))
                }
                if (userProfile.isIapEnabled) {
                    val numProducts = getNumProducts()
                    val hasIapProducts = numProducts > 0
                    val noSingleOrBundleProduct = numProducts > 0 && TextUtils.isEmpty(issue.singleProductIdentifier) &&
                            TextUtils.isEmpty(issue.bundleProductIdentifier)
                    // The purchase button appears whenever the issue lists at least one product
                    // identifier; for example, no single or bundle id and one subscription id
                    // gives numProducts 1.
                    if (hasIapProducts || noSingleOrBundleProduct) {
                        val onClickListener = View.OnClickListener {
                            interactionListener?.onShowDetail(issue)
                        }
                        // A non-null purchase title from the app config replaces the localized
                        // default.
                        val title = userProfile.appConfig?.purchaseButtonHasOptionsTitle
                                ?: localeContext.getString(R.string.ui_purchase_option_button_title)
                        val buttonViewModel = LatestIssueButtonViewModel(title, onClickListener, 1)
                        buttonViewModels.add(buttonViewModel)
                    }

                }
            }
            return LatestIssueButtonsViewModel(accessString, buttonViewModels)
        }
        return LatestIssueButtonsViewModel(null, buttonViewModels)
    }

    /**
     * Returns a button only when the description has both an action title and an action URL;
     * clicking it passes that URL to onOpenUrl.
     */
    private fun getNoAccessActionButton(description: ProductAccessInformation.Description?): LatestIssueButtonViewModel? {
        return if (description != null) {
            val actionTitle = description.actionTitle
            val actionUrl = description.actionUrl
            if (actionTitle != null && actionUrl != null) {
                val onClickListener = View.OnClickListener {
                    interactionListener?.onOpenUrl(actionUrl)
                }
                LatestIssueButtonViewModel(actionTitle, onClickListener, 0)
            } else {
                null
            }
        } else {
            null
        }
    }


    /**
     * Forwards the current issue, which may be null, as the cover-click target.
     */
    fun defaultActionClick() {
        interactionListener?.onCoverClick(issue)
    }

    override fun onAppConfigUpdated() {
        viewModelListener?.onViewModelUpdate(viewModel())
    }

    /**
     * A change in product access is handled exactly like a config change: the model is rebuilt and
     * published.
     */
    override fun onProductAccessUpdated() {
        onAppConfigUpdated()
    }

    /**
     * Counts a non-empty single id and a non-empty bundle id as one each, then adds the
     * subscription ids. For example, single "a", empty bundle and two subscriptions give 3; a null
     * issue gives 0.
     */
    private fun getNumProducts(): Int {
        var numProducts = 0
        issue?.let { issue ->
            if (!TextUtils.isEmpty(issue.singleProductIdentifier)) {
                numProducts++
            }
            if (!TextUtils.isEmpty(issue.bundleProductIdentifier)) {
                numProducts++
            }
            return numProducts + (issue.subscriptionProductIdentifiers?.size ?: 0)
        }
        return 0
    }

    override fun onDownloadStart(uri: Uri) {
        if (uri == issue?.uri) {
            isDownloading = true
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onDownloadProgress(uri: Uri) {
        // Publishes only when the flag flips from false to true, so repeated progress events do
        // not rebuild the model each time.
        if (uri == issue?.uri && !isDownloading) {
            isDownloading = true
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onDownloadDone(uri: Uri) {
        if (uri == issue?.uri) {
            isDownloading = false
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }


    companion object {
        private fun getNoAccessToIssueString(description: ProductAccessInformation.Description?, issue: DatabaseIssue, userProfile: UserProfile, localeContext: LocaleContext): String {
            // A description message takes precedence over the template-based text.
            return description?.message
                    ?: getNoAccessToIssueString(userProfile.userName, issue.productName, userProfile.appConfig, localeContext)
        }

        private fun getProductAccessDescription(productTag: String, productAccessInformationProvider: ProductAccessInformationProvider): ProductAccessInformation.Description? {
            val productAccessInformation = productAccessInformationProvider.productAccessInformation
            return productAccessInformation?.getDescription(productTag)
        }

        @JvmStatic
        fun getNoAccessToIssueString(accountName: String?, productName: String?, appConfig: AppConfig?, localeContext: LocaleContext): String {
            var name = accountName ?: ""
            val product = productName ?: ""
            val template: String
            // A non-empty template from the app config is used as is. Otherwise the localized
            // default is used, and only in that case does a non-empty name get a trailing space,
            // so "user1" becomes "user1 ".
            if (appConfig != null && !TextUtils.isEmpty(appConfig.userIsSignedInNoAccessTemplate)) {
                template = appConfig.userIsSignedInNoAccessTemplate
            } else {
                template = localeContext.getString(R.string.ui_no_access_to_issue)
                name += if (name.isNotEmpty()) " " else ""
            }
            // Both placeholders are matched case-insensitively, so "{{Account}}" is replaced too.
            return template
                    .replace("{{account}}", name, true)
                    .replace("{{productname}}", product, true)
        }
    }
}
