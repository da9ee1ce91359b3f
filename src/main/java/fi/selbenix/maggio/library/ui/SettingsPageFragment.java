/*
 * Builds the settings screen: the fragment inflates the layout, sets its fixed labels, and hands
 * the view to a nested Controller that checks that the required cards exist, wires listeners, and
 * shows or hides cards from the user profile. The Controller registers for app-config updates, and
 * each update reruns the same configuration pass so visibility and selections follow the current
 * profile. Touchables inside the zoom, data-storage and extra-group cards are left out of the
 * generic click handling because their toggles have their own listeners. The hosting activity must
 * implement IssueSync, or the Controller constructor throws. Actions go through a
 * SettingsPageInteractor, which is torn down with the fragment.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.io.model.SettingsViewGroup;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class SettingsPageFragment extends Fragment {
    /**
     * Fetched once from the singleton holder when the fragment is instantiated; all label and
     * description text on the page comes from it.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private Controller mController;
    private UserProfile mUserProfile;

    public static SettingsPageFragment newInstance() {
        return new SettingsPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.m_fragment_settings_page, container, false);
        // A fresh profile is made on each view creation and must be set before translate runs,
        // because the sign-in title reads it.
        mUserProfile = UserProfile.newInstance(getActivity());
        // The constructor throws IllegalStateException if the layout lacks a required card or the
        // activity does not implement IssueSync, so view creation fails instead of showing a
        // partial page.
        mController = new Controller(view, getActivity(), mLocaleContext, mUserProfile,
                LibrarySyncHolder.INSTANCE.librarySync(), inflater);

        this.translate(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // onCreateView may never have run, for example when the fragment is destroyed without
        // building a view, so the controller can still be null here.
        if (mController != null) {
            mController.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Only sets label text; visibility is left to the Controller. Each lookup is cast and used
     * directly, so every id here must exist in the layout.
     */
    private void translate(View view) {
        TextView purchasesTitle;
        Button button;
        TextView signInTitle;
        Switch autoDownloadButton;
        TextView zoomLevelTitle;
        TextView zoomLevelDescription;
        TextView dataStorageTitle;

        purchasesTitle = (TextView)view.findViewById(R.id.purchases_title);
        purchasesTitle.setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
        button = (Button)view.findViewById(R.id.restore_button);
        button.setText(mLocaleContext.getString(R.string.ui_restore_button_title));

        signInTitle = (TextView)view.findViewById(R.id.sign_in_title);
        if (mUserProfile != null) {
            signInTitle.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
        }
        button = (Button)view.findViewById(R.id.sign_in_button);
        button.setText(mLocaleContext.getString(R.string.ui_sign_in_button_title));
        button = (Button)view.findViewById(R.id.switch_account_button);
        button.setText(mLocaleContext.getString(R.string.ui_switch_organizations_button_title));
        button = (Button)view.findViewById(R.id.sign_out_button);
        button.setText(mLocaleContext.getString(R.string.ui_sign_out_button_title));
        autoDownloadButton = (Switch)view.findViewById(R.id.settings_switch_automatic_downloads);
        autoDownloadButton.setText(mLocaleContext.getString(R.string.ui_download_new_issues_automatically));
        zoomLevelTitle = (TextView) view.findViewById(R.id.zoom_level_title);
        zoomLevelTitle.setText(mLocaleContext.getString(R.string.ui_zoom_level));
        zoomLevelDescription = (TextView) view.findViewById(R.id.zoom_level_description);
        zoomLevelDescription.setText(mLocaleContext.getString(R.string.ui_zoom_level_description));
        dataStorageTitle = (TextView) view.findViewById(R.id.data_storage_title);
        dataStorageTitle.setText(mLocaleContext.getString(R.string.ui_data_storage_title));
    }

    /**
     * Owns the card views for the life of one inflated view and is its click, switch and
     * app-config listener.
     */
    private static class Controller implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
            UserProfile.AppConfigListener {
        private final View mPurchasesCardView;
        private final View mSignInCardView;
        private final View mAccountCardView;
        private final View mZoomLevelSelectionCardView;
        private final View mDataStorageSelectionCardView;
        private final View mTogglesCardView;
        private final LocaleContext mLocaleContext;
        private final Context mContext;
        private final UserProfile mUserProfile;
        private final IssueSync mIssueSync;
        /**
         * Every touchable on the page, including ignored ones; configureSubviews styles the plain
         * Buttons among them on each pass.
         */
        private final List<View> mButtons;
        private final SettingsPageInteractor mSettingsPageInteractor;

        /**
         * Positions in the data-storage toggle, in the order its labels are passed to
         * setToggleButtons.
         */
        private static final int DATA_STORAGE_INTERNAL = 0;
        private static final int DATA_STORAGE_EXTERNAL = 1;

        /**
         * Positions in the zoom toggle, matching the label order default, large, double.
         */
        private static final int ZOOM_LEVEL_DEFAULT = 0;
        private static final int ZOOM_LEVEL_LARGE = 1;
        private static final int ZOOM_LEVEL_DOUBLE = 2;

        Controller(View view, Activity activity, LocaleContext localeContext, UserProfile userProfile,
                   LibrarySync librarySync, LayoutInflater inflater) {
            if (view == null || activity == null) {
                throw new IllegalArgumentException("no parameters can be null");
            }

            mSettingsPageInteractor = new SettingsPageInteractor(activity, librarySync);
            mUserProfile = userProfile;
            mLocaleContext = localeContext;

            // Touchables of cards whose controls handle their own input; getFilteredButtons skips
            // these when attaching the click listener.
            List<View> ignoredButtons = new ArrayList<>();

            mPurchasesCardView = view.findViewById(R.id.purchases_card_view);
            if (mPurchasesCardView == null) {
                throw new IllegalStateException("purchasesCardView cannot be null");
            }

            mSignInCardView = view.findViewById(R.id.sign_in_card_view);
            if (mSignInCardView == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            }

            mAccountCardView = view.findViewById(R.id.account_card_view);
            if (mAccountCardView == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            }

            mZoomLevelSelectionCardView = view.findViewById(R.id.zoom_level_selection);
            if (mZoomLevelSelectionCardView == null) {
                throw new IllegalStateException("zoomLevelSelectionCard cannot be null");
            }
            ignoredButtons.addAll(mZoomLevelSelectionCardView.getTouchables());

            SettingsViewConfiguration settingsViewConfig = userProfile.getSettingsViewConfiguration();
            if (settingsViewConfig != null) {
                SettingsViewGroup[] extraGroups = settingsViewConfig.getExtraGroups();
                if (extraGroups != null) {
                    // Extra groups are inserted directly after the zoom card, so with the zoom
                    // card at child index 3 the first extra group lands at index 4.
                    ViewGroup settingCardContainer =
                            (ViewGroup)view.findViewById(R.id.settings_card_container);
                    int zoomSelectionCardIndex =
                            settingCardContainer.indexOfChild(mZoomLevelSelectionCardView);
                    for (View extraGroupView :
                            SettingsExtraGroupsConfigurator.configureExtraGroups(extraGroups,
                                    settingCardContainer, zoomSelectionCardIndex + 1, inflater)) {
                        // The inserted groups' touchables are ignored too, and this must happen
                        // before getFilteredButtons collects touchables from the whole view.
                        ignoredButtons.addAll(extraGroupView.getTouchables());
                    }
                }
            }

            mDataStorageSelectionCardView = view.findViewById(R.id.data_storage_selection);
            if (mDataStorageSelectionCardView == null) {
                throw new IllegalStateException("dataStorageSelectionCard cannot be null");
            }
            ignoredButtons.addAll(mDataStorageSelectionCardView.getTouchables());

            mTogglesCardView = view.findViewById(R.id.settings_toggles_card);
            if (mTogglesCardView == null) {
                throw new IllegalStateException("togglesCardView cannot be null");
            }

            TextView appVersionTextView = (TextView)view.findViewById(R.id.app_version_text_view);
            if (appVersionTextView == null) {
                throw new IllegalStateException("appVersionTextView cannot be null");
            }

            // retrieve and display app version information
            try {
                PackageManager packageManager = activity.getPackageManager();
                // Reads this app's own package; if it is not found, the error is only logged and
                // the text view keeps its layout text.
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                String versionName = packageInfo.versionName;
                String legalNotices = mLocaleContext.getString(R.string.ui_legal_notices);
                SpannableString string = new SpannableString("Version " + versionName + "\n" + legalNotices);
                // The underline starts one character before the notices so it covers the newline
                // too: for "Version 2.0\nLegal" (length 17, notices 5) it spans 11 to 17.
                string.setSpan(new UnderlineSpan(),
                        string.length() - legalNotices.length() - 1,
                        string.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appVersionTextView.setText(string);
            } catch (PackageManager.NameNotFoundException e) {
                Log.error(e);
            }

            // Runs after all cards and extra groups are in place, so the touchable list and the
            // ignored list describe the same views.
            mButtons = getFilteredButtons(this, view, ignoredButtons);
            mContext = activity;
            if (activity instanceof IssueSync) {
                mIssueSync = (IssueSync)activity;
            } else {
                throw new IllegalStateException("Activity does not implement required interface");
            }
            // The first configuration pass; it runs only after every field it reads through the
            // controller, such as mContext and mUserProfile, has been assigned.
            configureSubviews(this, mAccountCardView, mButtons, mContext,
                    mDataStorageSelectionCardView,
                    mLocaleContext, mPurchasesCardView, mSettingsPageInteractor, mSignInCardView,
                    mTogglesCardView, mUserProfile, mZoomLevelSelectionCardView);

            // Registered last, so an update cannot trigger refresh before the fields are set.
            userProfile.addAppConfigListener(this);
        }

        /**
         * Returns all touchables, ignored ones included, but attaches the click listener only to
         * those not in ignoredButtons. The check uses List.contains, which compares Views by
         * equals.
         */
        private static List<View> getFilteredButtons(Controller controller, View view,
                                                     List<View> ignoredButtons) {
            List<View> buttons = view.getTouchables();
            for (View button : buttons) {
                if (!ignoredButtons.contains(button)) {
                    button.setOnClickListener(controller);
                }
            }
            return buttons;
        }

        public void onDestroy() {
            mSettingsPageInteractor.onDestroy();
        }

        /**
         * Static and repeatable: it runs at construction and on every refresh, and each run
         * reassigns visibility, listeners and selections rather than adding to them.
         */
        private static void configureSubviews(Controller controller,
                                              View accountCardView,
                                              List<View> buttons,
                                              Context context,
                                              View dataStorageSelectionCardView,
                                              LocaleContext localeContext,
                                              View purchasesCardView,
                                              SettingsPageInteractor settingsPageInteractor,
                                              View signInCardView,
                                              View togglesCardView,
                                              UserProfile userProfile,
                                              View zoomLevelSelectionCardView) {
            ColorsConfiguration colorsConfig = userProfile.getColorsConfiguration();
            for (View button : buttons) {
                // Switch is itself a Button subclass, so it is excluded explicitly to keep
                // switches out of the button styling.
                if (button instanceof Button && !(button instanceof Switch)) {
                    colorsConfig.setButtonStyleNormal((Button)button,
                            userProfile.getUIConfiguration().getButtonStyle());
                }
            }

            // The purchases card is shown only when in-app purchases are enabled.
            if (!userProfile.isIapEnabled()) {
                purchasesCardView.setVisibility(GONE);
            } else {
                purchasesCardView.setVisibility(VISIBLE);
            }

            // The toggles card depends only on whether a push notifications configuration exists.
            if (userProfile.getPushNotificationsConfiguration() != null) {
                togglesCardView.setVisibility(VISIBLE);
                Switch autoDownloadButton = (Switch)togglesCardView.findViewById(
                        R.id.settings_switch_automatic_downloads);
                // The listener is attached before setChecked, so if the stored value differs from
                // the switch's current state, onCheckedChanged fires and writes that value back
                // through the interactor.
                autoDownloadButton.setOnCheckedChangeListener(controller);
                autoDownloadButton.setChecked(userProfile.isAutomaticIssueDownloadEnabled());
            } else {
                togglesCardView.setVisibility(GONE);
            }

            {
                AppConfig appConfig = userProfile.getAppConfig();

                // With no app config the zoom card is hidden, unless the deployment is a preview,
                // which always shows it.
                boolean shouldShowZoomToggle = ((appConfig != null) && appConfig.isUserZoomAdjustEnabled);
                if (LibraryDeployment.INSTANCE.isPreview()) {
                    shouldShowZoomToggle = true;
                }

                if (shouldShowZoomToggle) {
                    zoomLevelSelectionCardView.setVisibility(VISIBLE);
                    MultiToggle zoomToggle = (MultiToggle)zoomLevelSelectionCardView.findViewById(R.id.zoom_level_toggle);
                    zoomToggle.setToggleButtons(localeContext.getString(R.string.ui_zoom_level_default),
                            localeContext.getString(R.string.ui_zoom_level_large),
                            localeContext.getString(R.string.ui_zoom_level_double));
                    zoomToggle.setSelectionListener(zoomLevelSelectionListener(userProfile));
                    zoomToggle.setSelectedIndicatorColor(
                            userProfile.getColorsConfiguration().getColorAccent());
                    setZoomLevelSelection(controller.mUserProfile, zoomToggle);
                } else {
                    zoomLevelSelectionCardView.setVisibility(GONE);
                }
            }

            // A null SD card directory means there is no second location to choose, so the whole
            // card is hidden.
            File sdCardDir = StorageOption.sdCardFilesDir(context);
            if (sdCardDir != null) {
                dataStorageSelectionCardView.setVisibility(VISIBLE);
                MultiToggle dataStorageToggle = (MultiToggle)dataStorageSelectionCardView.findViewById(R.id.data_storage_toggle);
                dataStorageToggle.setToggleButtons(localeContext.getString(R.string.ui_data_storage_internal),
                        localeContext.getString(R.string.ui_data_storage_external));
                // Reruns configuration after a cancelled storage change, so the toggle goes back
                // to the stored location.
                CancelCallback cancelCallback = new CancelCallback() {
                    @Override
                    public void onCancel() {
                        controller.refresh();
                    }
                };
                dataStorageToggle.setSelectionListener(dataStorageListener(userProfile,
                        settingsPageInteractor, cancelCallback));
                dataStorageToggle.setSelectedIndicatorColor(
                        userProfile.getColorsConfiguration().getColorAccent());
                // Any location other than INTERNAL maps to the external position.
                dataStorageToggle.setSelected(userProfile.storageLocation() == StorageOption.INTERNAL ?
                        DATA_STORAGE_INTERNAL : DATA_STORAGE_EXTERNAL);
                TextView dataStorageDescription = (TextView)dataStorageSelectionCardView.findViewById(R.id.data_storage_description);
                // Fills the description with free space in the internal files directory and on the
                // SD card, each formatted by formattedFreeSpaceInGigabytes.
                dataStorageDescription.setText(localeContext.getString(R.string.ui_data_storage_description,
                        formattedFreeSpaceInGigabytes(context.getFilesDir()),
                        formattedFreeSpaceInGigabytes(sdCardDir)));
            } else {
                dataStorageSelectionCardView.setVisibility(GONE);
            }

            //Hide the Sign In and Account card if user login is not enabled (always shown in preview).
            boolean isEreaderUserLoginDisabled = !userProfile.isUserLoginEnabled();
            // Preview deployments always show the login cards, whatever the profile says.
            if (LibraryDeployment.INSTANCE.isPreview()) {
                isEreaderUserLoginDisabled = false;
            }
            if (isEreaderUserLoginDisabled) {
                signInCardView.setVisibility(GONE);
                accountCardView.setVisibility(GONE);
            } else if (userProfile.isAuthenticated()) {
                signInCardView.setVisibility(GONE);
                accountCardView.setVisibility(VISIBLE);
                TextView accountTitle = (TextView)accountCardView.findViewById(R.id.account_title);
                String userName = userProfile.getUserName();
                if (!TextUtils.isEmpty(userName)) {
                    // A user name with this prefix has the prefix replaced by the localized
                    // provider label and a space; replace swaps every occurrence, not only the
                    // leading one.
                    String externalAuthPrefix =
                            "fi.selbenix.maggio.library.UserProfile.extauth";
                    if (userName.startsWith(externalAuthPrefix)) {
                        String authProviderName =
                                localeContext.getString(R.string.ui_external_authenticator_prefix);
                        authProviderName += " ";
                        userName = userName.replace(externalAuthPrefix, authProviderName);
                    }
                }
                accountTitle.setText(userName);
                View switchAccountButton =
                        accountCardView.findViewById(R.id.switch_account_button);
                // The switch-account button appears only in preview, and only when more than one
                // saved account can be parsed.
                if (LibraryDeployment.INSTANCE.isPreview()) {
                    if (userProfileHasMoreThanOneAccount(controller.mContext, userProfile)) {
                        switchAccountButton.setVisibility(VISIBLE);
                    } else {
                        switchAccountButton.setVisibility(GONE);
                    }
                } else {
                    switchAccountButton.setVisibility(GONE);
                }
            } else {
                signInCardView.setVisibility(VISIBLE);
                accountCardView.setVisibility(GONE);
            }
        }

        /**
         * Thresholds sit midway between the factors 1.0, 1.5 and 2.0 that the zoom listener
         * stores: 1.25 or less is default, 1.75 or less is large, above that is double. For
         * example, 1.3 selects large.
         */
        private static void setZoomLevelSelection(UserProfile userProfile, MultiToggle zoomCardView) {
            float zoomLevel = userProfile.getZoomFactor();
            if (zoomLevel <= 1.25f) {
                zoomCardView.setSelected(ZOOM_LEVEL_DEFAULT);
            } else if (zoomLevel <= 1.75f) {
                zoomCardView.setSelected(ZOOM_LEVEL_LARGE);
            } else {
                zoomCardView.setSelected(ZOOM_LEVEL_DOUBLE);
            }
        }

        /**
         * Reads the saved preview auth response; a JSON parse error or a null list gives false,
         * and only more than one parsed account gives true.
         */
        private static boolean userProfileHasMoreThanOneAccount(Context context,
                                                                UserProfile userProfile) {
            String savedAccountsResponse =
                    userProfile.getString("preview.authResponse");
            List<Account> accounts;
            try {
                accounts = Account.accountsFrom(savedAccountsResponse, context);
            } catch (JSONException e) {
                return false;
            }
            if (accounts == null) {
                return false;
            } else if (accounts.size() > 1) {
                return true;
            }
            return false;
        }

        /**
         * Dispatches on view id; touchables with any other id do nothing.
         */
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            if (viewId == R.id.restore_button) {
                mSettingsPageInteractor.doRestorePurchases(mIssueSync);
            } else if (viewId == R.id.sign_out_button) {
                mSettingsPageInteractor.doSignOut(mUserProfile);
            } else if (viewId == R.id.sign_in_button) {
                mSettingsPageInteractor.doSignIn();
            } else if (viewId == R.id.switch_account_button) {
                mSettingsPageInteractor.doSwitchAccounts();
            } else if (viewId == R.id.app_version_text_view) {
                mSettingsPageInteractor.openLegalInformationActivity();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the automatic-download switch is handled; other compound buttons are ignored.
            if (buttonView.getId() == R.id.settings_switch_automatic_downloads) {
                mSettingsPageInteractor.setAutomaticIssueDownloadEnabled(mUserProfile, isChecked);
            }
        }

        @Override
        public void onAppConfigUpdated() {
            refresh();
        }

        private void refresh() {
            configureSubviews(this, mAccountCardView, mButtons, mContext,
                    mDataStorageSelectionCardView,
                    mLocaleContext, mPurchasesCardView, mSettingsPageInteractor, mSignInCardView,
                    mTogglesCardView, mUserProfile, mZoomLevelSelectionCardView);
        }

        /**
         * Maps toggle positions to zoom factors 1.0, 1.5 and 2.0; each value falls inside the
         * matching range in setZoomLevelSelection, so reopening the page selects the same
         * position. Other positions change nothing.
         */
        private static MultiToggle.SelectionListener zoomLevelSelectionListener(UserProfile userProfile) {
            return new MultiToggle.SelectionListener() {
                @Override
                public void onSelectionChanged(int position) {
                    switch (position) {
                        case ZOOM_LEVEL_DEFAULT:
                            userProfile.setZoomFactor(1.0f);
                            break;
                        case ZOOM_LEVEL_LARGE:
                            userProfile.setZoomFactor(1.5f);
                            break;
                        case ZOOM_LEVEL_DOUBLE:
                            userProfile.setZoomFactor(2.0f);
                            break;
                    }
                }
            };
        }

        /**
         * Forwards the chosen position to the interactor with the cancel callback; other positions
         * change nothing.
         */
        private static MultiToggle.SelectionListener dataStorageListener(UserProfile userProfile,
                    SettingsPageInteractor settingsPageInteractor, CancelCallback cancelCallback) {
            return new MultiToggle.SelectionListener() {
                @Override
                public void onSelectionChanged(int position) {
                    switch (position) {
                        case DATA_STORAGE_INTERNAL:
                            settingsPageInteractor.setStorageLocation(userProfile,
                                    StorageOption.INTERNAL, cancelCallback);
                            break;
                        case DATA_STORAGE_EXTERNAL:
                            settingsPageInteractor.setStorageLocation(userProfile,
                                    StorageOption.EXTERNAL, cancelCallback);
                            break;
                    }
                }
            };
        }

    }


    /**
     * Called to report that a storage change was abandoned; here it triggers a refresh of the
     * settings page.
     */
    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Divides the byte count by 1024 three times and formats it with two decimals in the US
     * locale, so the separator is always a dot; 5368709120 bytes gives "5.00".
     */
    private static String formattedFreeSpaceInGigabytes(File location) {
        double freeSpace = ((double)location.getFreeSpace()) / 1024.0 / 1024.0 / 1024.0;
        return String.format(Locale.US, "%.2f", freeSpace);
    }

}
