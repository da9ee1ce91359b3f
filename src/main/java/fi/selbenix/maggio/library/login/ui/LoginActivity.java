/*
 * Runs a sign-in screen whose form is built at run time from the user profile's login view
 * configuration. The item on screen fills up to six fixed text inputs and a top row of buttons.
 * Every other item becomes a bottom button that switches item, opens a URL or starts an external
 * authenticator. Sign in, register and forgot password validate the inputs and pass them to a
 * service helper, which answers through three listener callbacks. Successful sign-ins store
 * credentials, start an app config sync outside preview deployments, and finish with RESULT_OK
 * once the issues sync broadcast reports success.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.authentication.Authenticators;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.provider.DistributionServiceProvider;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State centres on mCurrentLoginViewItem. Each switch of item rebuilds the whole form through
 * configureViews. Each primary action reads the inputs in the order of that item's field list.
 */
public class LoginActivity extends AppCompatActivity implements LoginViewServiceHelper.AuthenticationListener,
        LoginViewServiceHelper.ForgotPasswordListener, LoginViewServiceHelper.RegistrationListener {
    /**
     * Custom IME action ids set on the inputs by setActionLabelForField. The editor listener
     * compares the received action id against them to tell a move to the next field from a submit.
     */
    private static final int NEXT = 2524276;
    private static final int DONE = 3473873;
    public static final int REQUEST_SIGN_IN = 1;

    /**
     * Supplies login configuration, colors and stored credentials. It is created in onCreate
     * before the action bar and the views that read it are set up.
     */
    protected UserProfile mUserProfile;
    protected final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;

    private LoginViewConfiguration mLoginViewConfiguration;
    /**
     * The item whose fields and buttons are on screen. It starts as the SIGN_IN item, and
     * configureViews treats it as possibly null.
     */
    private LoginViewItem mCurrentLoginViewItem;

    private LoginViewServiceHelper mLoginViewServiceHelper;

    private View mGenericInformationContainer;
    private TextView mGenericInformationTitle;
    private TextView mGenericInformation;

    /**
     * Six fixed inputs from the layout. The field at index i of the shown item is always displayed
     * in, and read from, mTextFields[i].
     */
    private AppCompatEditText[] mTextFields;

    private TextView mTitleTextView;
    private View mProgressView;
    private View mLoginFormView;
    private TextView mProgressTextView;
    private LinearLayout mTopButtonView;
    private LinearLayout mBottomButtonView;
    /**
     * Both are created together on the first app config sync. A null manager means no receiver has
     * been registered, and configureBroadcastReceiver and onDestroy rely on that.
     */
    private BroadcastReceiver mLibrarySyncBroadcastReceiver;
    private LocalBroadcastManager mLibrarySyncLocalBroadcastManager;
    private final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    /**
     * Authenticator whose login flow is running, kept so onActivityResult can hand the result back
     * to it.
     */
    private Authenticator mExternalAuthenticator;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);
        mUserProfile = UserProfile.newInstance(this);
        setupActionBar();

        mLoginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE);

        // The order here sets the field order. The first configured field goes to m_email and the
        // second to m_password, and so on, whatever the fields are named.
        final AppCompatEditText[] textFields = new AppCompatEditText[6];
        textFields[0] = (AppCompatEditText)findViewById(R.id.m_email);
        textFields[1] = (AppCompatEditText)findViewById(R.id.m_password);
        textFields[2] = (AppCompatEditText)findViewById(R.id.m_field3);
        textFields[3] = (AppCompatEditText)findViewById(R.id.m_field4);
        textFields[4] = (AppCompatEditText)findViewById(R.id.m_field5);
        textFields[5] = (AppCompatEditText)findViewById(R.id.m_field6);
        mTextFields = textFields;

        mLoginFormView = findViewById(R.id.m_login_form);
        mProgressView = findViewById(R.id.m_login_progress);
        mProgressTextView = (TextView)findViewById(R.id.m_login_progress_text);
        mTitleTextView = (TextView)findViewById(R.id.m_title);
        mTopButtonView = (LinearLayout)findViewById(R.id.m_top_buttons);
        mBottomButtonView = (LinearLayout)findViewById(R.id.m_bottom_buttons);

        mGenericInformationContainer = findViewById(R.id.m_generic_information_container);
        mGenericInformationTitle = (TextView)findViewById(R.id.m_generic_information_title);
        mGenericInformation = (TextView)findViewById(R.id.m_generic_information);

        // Config stuff from here below
        mLoginViewConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);
        mCurrentLoginViewItem = mLoginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);

        // Runs before configureViews, so credentials in a launching VIEW intent are stored and the
        // sync started at once. The form is still built underneath the progress view.
        checkLoginFromExternalURL(getIntent());

        configureViews();
    }

    @Override
    protected void onDestroy() {
        // Only unregister when configureBroadcastReceiver has run, since the receiver is not
        // created otherwise.
        if (mLibrarySyncLocalBroadcastManager != null) {
            mLibrarySyncLocalBroadcastManager.unregisterReceiver(mLibrarySyncBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // An already running instance that receives a new link signs in from it the same way as at
        // creation.
        checkLoginFromExternalURL(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded whatever the request code, and the reference is cleared. A later
        // result with no login in progress is then ignored.
        if (mExternalAuthenticator != null) {
            mExternalAuthenticator.onActivityResult(requestCode, resultCode, data);
            mExternalAuthenticator = null;
        }
    }

    private void configureBroadcastReceiver() {
        // Guard so repeated syncs, for example from a second link, register only one receiver for
        // the activity's lifetime.
        if (mLibrarySyncLocalBroadcastManager == null) {
            final IntentFilter syncFilter = new IntentFilter(LibrarySync.ACTION_SYNC_END);
            mLibrarySyncBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();
                    final boolean isFinishedAction = LibrarySync.ACTION_SYNC_END.equals(action);
                    // The issues sync is started by the app config sync once the config is in
                    final boolean isIssuesSync = intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0) == LibrarySync.SYNC_TYPE_ISSUES;
                    // Only the end of an issues sync counts. The success extra defaults to false,
                    // so a broadcast without it is handled as a failure.
                    if (isFinishedAction && isIssuesSync) {
                        LoginActivity.this.onSyncCompleted(intent.getBooleanExtra(LibrarySync.EXTRA_SYNC_SUCCESS, false));
                    }
                }
            };
            mLibrarySyncLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            mLibrarySyncLocalBroadcastManager.registerReceiver(mLibrarySyncBroadcastReceiver, syncFilter);
        }
    }

    private void checkLoginFromExternalURL(final Intent intent) {
        final String action = intent.getAction();
        // Only VIEW intents carry link credentials. A plain launch leaves the form as configured.
        if (Intent.ACTION_VIEW.equals(action)) {
            final Uri data = intent.getData();

            // example query user:
            // yourpublication://preview?displayname=<NAME>&token=<TOKEN>
            // example query sign in: yourpublication://preview?username=blah&password=asd
            if (data != null) {
                final String token = data.getQueryParameter("token");
                // A token takes precedence: when it is present, any username and password
                // parameters are ignored.
                if (token != null) {

                    final String name = data.getQueryParameter("displayname");
                    // The display name is optional and is stored only when given.
                    if (name != null) {
                        mUserProfile.setUserName(name);
                    }

                    mUserProfile.setTokenAuthorization(token);

                    // If all went fine we sync app config
                    syncAppConfig();
                } else {
                    final String username = data.getQueryParameter("username");
                    final String password = data.getQueryParameter("password");

                    // Both parameters must be present. With only one of them nothing is stored and
                    // no sync starts.
                    if (username != null && password != null) {
                        final String basicAuthorization = NetworkUtils.encodeBasicAuthorization(username, password);
                        mUserProfile.setBasicAuthorization(basicAuthorization);

                        // If all went fine we sync app config
                        syncAppConfig();
                    }
                }
            }
        }
    }

    private void syncAppConfig() {
        // showProgressView(true) clears the progress text, so the sync message must be set after
        // it, not before.
        showProgressView(true);
        mProgressTextView.setText(mLocaleContext.getString(R.string.ui_login_issue_sync));
        // The receiver is registered before the sync is started so its end broadcast is received.
        configureBroadcastReceiver();
        mLibrarySync.syncAppConfig(true);
    }

    private void configureViews() {
        // The title view is hidden when the helper gives no title text.
        setTextForTextView(UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, mCurrentLoginViewItem), mTitleTextView);

        // With no current item, the inputs and top buttons keep whatever they last showed.
        if (mCurrentLoginViewItem != null) {
            configureFields(mCurrentLoginViewItem.fields);
            configureTopButtons(mCurrentLoginViewItem.buttons, mCurrentLoginViewItem.getType());
        }

        final String genericInformation = mLoginViewConfiguration.genericInformation;
        // Missing or empty information leaves the container as it was. It is not hidden again here
        // once shown.
        if (genericInformation != null && genericInformation.length() > 0) {
            configureGenericInformation(mLoginViewConfiguration.genericInformationTitle, genericInformation);
        }

        // Items are compared by identity, so every item except the shown one becomes a bottom
        // button. With a null current item all of them are included.
        final ArrayList<LoginViewItem> otherItems = getOtherItems(mLoginViewConfiguration.items, mCurrentLoginViewItem);
        configureBottomButtons(otherItems);
    }

    private void configureGenericInformation(final String genericInformationTitle, final String genericInformation) {
        mGenericInformationContainer.setVisibility(View.VISIBLE);

        // Without a title, the title view keeps its previous visibility and text.
        if (genericInformationTitle != null) {
            mGenericInformationTitle.setVisibility(View.VISIBLE);
            mGenericInformationTitle.setText(genericInformationTitle);
        }
        mGenericInformation.setText(genericInformation);
    }

    private static void setTextForTextView(final String text, final TextView textView) {
        // Null or zero-length text hides the view with GONE so it takes no space in the layout.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Every input is first cleared, hidden and stripped of errors, then the first fields.length
     * inputs are shown. With two fields, index 0 gets next index 1, which is not final since 1 <
     * 2, so its label is Next. Index 1 gets next index 2, which is final since 2 >= 2, so its
     * label is Done. Inputs 2 to 5 stay hidden.
     */
    private void configureFields(final LoginViewItemField[] fields) {
        int currentFieldIndex = 0;
        for (final AppCompatEditText currentField : mTextFields) {
            // A missing input ends the method right here, before the padding view below is
            // updated.
            if (currentField == null) {
                return;
            }

            // The reset runs on every switch, so text and errors from the previous item do not
            // carry over.
            currentField.setError(null);
            currentField.setVisibility(View.GONE);
            currentField.setText("");
            if (currentFieldIndex < fields.length) {
                final LoginViewItemField field = fields[currentFieldIndex];

                final int indexOfNextField = currentFieldIndex + 1;
                final boolean isFinalField = indexOfNextField >= fields.length;

                // The listener captures mCurrentLoginViewItem as it is now, so the current item
                // must be set before configureViews runs.
                final TextView.OnEditorActionListener listener = getListenerForTextField(isFinalField, indexOfNextField, mCurrentLoginViewItem);
                currentField.setOnEditorActionListener(listener);

                // The label is used as a key for the string mapper, and the hint is whatever the
                // mapper returns.
                currentField.setHint(mUiStringMapper.getResourceString(field.label));
                currentField.setVisibility(View.VISIBLE);

                // Grey underline while unfocused, the configured accent color while focused.
                final ColorStateList colorStateList = new ColorStateList(
                        new int[][] {new int[] { -android.R.attr.state_focused }, new int[] {android.R.attr.state_focused }},
                        new int[] {Color.GRAY, mUserProfile.getColorsConfiguration().getColorAccent()});
                currentField.setSupportBackgroundTintList(colorStateList);

                setInputTypeForField(currentField, field);

                setActionLabelForField(currentField, isFinalField);

            }
            currentFieldIndex++;
        }

        final View paddingView = findViewById(R.id.m_login_buttons_padding_view);
        // The spacing between inputs and buttons is shown only when the item has at least one
        // field.
        if (fields.length > 0) {
            paddingView.setVisibility(View.VISIBLE);
        } else {
            paddingView.setVisibility(View.GONE);
        }
    }

    private void setActionLabelForField(final AppCompatEditText currentField, final boolean isFinalField) {
        if (isFinalField) {
            currentField.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            currentField.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * Matches on the field's name, not its label. Username and email get an email keyboard,
     * password gets masked input, and any other name gets plain text.
     */
    private static void setInputTypeForField(final AppCompatEditText currentField, final LoginViewItemField field) {
        switch (field.name) {
        case "username":
        case "email":
            currentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            break;
        case "password":
            currentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            break;
        default:
            currentField.setInputType(InputType.TYPE_CLASS_TEXT);
            break;
        }
    }

    /**
     * Non-final inputs move focus to the next input on NEXT. The final input submits on DONE or on
     * 0, which is EditorInfo.IME_NULL, as sent for an Enter key. Any other action is not consumed,
     * so the system handles it.
     */
    private TextView.OnEditorActionListener getListenerForTextField(final boolean isFinalField, final int indexOfNextField, final LoginViewItem item) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean consume = false;
                if (!isFinalField && actionId == NEXT) {
                    // Bounds check against the six inputs. Past the last input, NEXT is left
                    // unconsumed.
                    if (indexOfNextField < mTextFields.length) {
                        mTextFields[indexOfNextField].requestFocus();
                        consume = true;
                    }
                } else if (isFinalField && (actionId == DONE || actionId == 0)) {
                    // The item captured when the listener was built decides which primary action
                    // runs.
                    attemptPrimaryAction(item.getType());
                    consume = true;
                }
                return consume;
            }
        };
    }

    /**
     * The button whose type equals the shown item's type is the submit button and is held back to
     * be added after the switch buttons. If several match, only the last one is added. The others
     * switch the shown item.
     */
    private void configureTopButtons(final LoginViewItemButton[] buttons, final LoginViewItem.Type currentLoginViewItemType) {
        mTopButtonView.removeAllViews();

        Button finalButton = null;
        for (final LoginViewItemButton button : buttons) {
            // Falls back to the raw label when the mapper has no string for it.
            String name = mUiStringMapper.getResourceString(button.label);
            if (name == null) {
                name = button.label;
            }

            if (button.getType() == currentLoginViewItemType) {
                finalButton = getButton(name, getListenerForActionButton(button.getType()));
            } else {
                final Button newButton = getButton(name, getListenerForTypeButton(button.getType()));
                mTopButtonView.addView(newButton);
            }
        }

        if (finalButton != null) {
            mTopButtonView.addView(finalButton);
        }
    }

    /**
     * Rebuilds the bottom area from scratch. Items with an authenticator identifier start that
     * authenticator, and EXTERNAL_URL items open their URL. The rest switch the shown item.
     * INVALID items and unknown authenticators are skipped with a warning, and an optional
     * description label goes above each button.
     */
    private void configureBottomButtons(final ArrayList<LoginViewItem> items) {
        mBottomButtonView.removeAllViews();

        // If there are external authenticators we add a title
        if (mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().externalAuthenticators != null) {
            final TextView titleLabel = getDescriptionLabel(mLocaleContext.getString(R.string.ui_more_subscriber_options),true);
            mBottomButtonView.addView(titleLabel);
        }

        for (final LoginViewItem item : items) {
            if (item.getType() == LoginViewItem.Type.INVALID) {
                Log.warn("Login button type not supported");
                continue;
            }

            Button newButton = null;

            // The authenticator check comes before the type check. An item with an identifier
            // therefore becomes an authenticator button whatever its type.
            if (item.externalAuthenticator != null) {
                final Authenticator authenticator = Authenticators.INSTANCE.getAuthenticator(item.externalAuthenticator);
                if (authenticator == null) {
                    Log.warn("No authenticator found for identifier: " + item.externalAuthenticator);
                    continue;
                }

                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        startAuthenticatorLogin(authenticator);
                    }
                };

                newButton = getButton(item.title, listener, item.hasCustomButtonColors(), item.getButtonTextColor(), item.getButtonBackgroundColor());
            } else if (item.getType() == LoginViewItem.Type.EXTERNAL_URL) {
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        attemptURLExternalAction(item);
                    }
                };

                newButton = getButton(item.title, listener);

            } else {
                String name;
                // A resource id of -1 means no localized string, so the configured title is used
                // as is.
                if (item.getResourceId() == -1) {
                    name = item.title;
                } else {
                    name = mLocaleContext.getString(item.getResourceId());
                }
                newButton = getButton(name, getListenerForTypeButton(item.getType()));
            }

            if (item.description != null) {
                final TextView descriptionLabel = getDescriptionLabel(item.description, false);
                mBottomButtonView.addView(descriptionLabel);
            }

            mBottomButtonView.addView(newButton);
        }

        // Visibility follows the number of items passed in, not of buttons added. A list of only
        // skipped items still leaves the area visible.
        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stored before the flow starts, so a result delivered through onActivityResult reaches this
     * authenticator.
     */
    private void startAuthenticatorLogin(final Authenticator authenticator) {
        mExternalAuthenticator = authenticator;

        authenticator.startLogin(this, new Authenticator.ResultListener() {
            @Override
            public void onSuccess(final String token) {
                Log.debug("");
                // The token from the authenticator goes to the service helper. The outcome arrives
                // in onAuthenticationFinished, as for a password sign-in.
                LoginActivity.this.performAuthenticationRequest(token, authenticator);
            }

            @Override
            public void onError(final boolean cancelled, final Exception exception) {
                Log.debug("cancelled: " + cancelled);
                // A cancel without an exception shows nothing and simply leaves the form in place.
                if (exception != null) {
                    Log.warn(exception);

                    String message = mLocaleContext.getString(R.string.ui_login_failed_try_again);
                    showExceptionAsAlert(message, exception);
                }
            }
        });
    }

    /**
     * Headings are bold at 16sp and descriptions normal at 14sp. Both are centred and use the
     * button side and bottom margins with no top margin.
     */
    private TextView getDescriptionLabel(final String description, final boolean title) {
        final TextView textView = new TextView(this);
        textView.setText(description);
        textView.setTypeface(Typeface.SANS_SERIF, title ? Typeface.BOLD : Typeface.NORMAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title ? 16 : 14);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins((int)(getResources().getDimension(R.dimen.m_button_horizontal_margin)), 0, (int)(getResources().getDimension(R.dimen.m_button_horizontal_margin)),(int)(getResources().getDimension(R.dimen.m_button_horizontal_margin)));
        textView.setLayoutParams(params);
        return textView;
    }

    private Button getButton(final String name, final OnClickListener listener) {
        // Default styling. The zero colors are never used because hasCustomColors is false.
        return getButton(name, listener, false, 0, 0);
    }

    /**
     * The theme wrapper gives the button the Maggio_Button style before the configured colors are
     * applied. Custom colors use the given text and background colors; otherwise the normal style
     * applies. Weight 1 lets buttons in the same LinearLayout share its space equally.
     */
    private Button getButton(final String name, final OnClickListener listener, final boolean hasCustomColors, final int textColor, final int backgroundColor) {
        // Wrap the context to give the Button a theme
        Context wrappedContext = new ContextThemeWrapper(this, R.style.Maggio_Button);

        final Button button = new Button(wrappedContext);

        final ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        final UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();

        if (hasCustomColors) {
            colorsConfiguration.setButtonStyle(button, uiConfiguration.getButtonStyle(), textColor, backgroundColor);
        } else {
            colorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle());
        }

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins((int)(getResources().getDimension(R.dimen.m_button_horizontal_margin)), 0, (int)(getResources().getDimension(R.dimen.m_button_horizontal_margin)),(int)(getResources().getDimension(R.dimen.m_button_horizontal_margin)));

        button.setLayoutParams(params);
        button.setText(name);
        button.setOnClickListener(listener);
        return button;
    }

    private static ArrayList<LoginViewItem> getOtherItems(final LoginViewItem[] items, final LoginViewItem currentItem) {
        final ArrayList<LoginViewItem> otherItems = new ArrayList<>();

        for (final LoginViewItem item : items) {
            if (item != currentItem) {
                otherItems.add(item);
            }
        }

        return otherItems;
    }

    private OnClickListener getListenerForActionButton(final LoginViewItem.Type type) {
        // Meant as an action on an input. For example you input an email now you want the app to send you an email.
        return new OnClickListener() {
            @Override
            public void onClick(final View view) {
                attemptPrimaryAction(type);
            }
        };
    }

    /**
     * Any type other than these three does nothing.
     */
    private void attemptPrimaryAction(final LoginViewItem.Type type) {
        if (type == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        }
    }

    private OnClickListener getListenerForTypeButton(final LoginViewItem.Type type) {
        // All type buttons currently switch the displayed item.
        return getListenerForTypeSwitchButton(type);
    }

    /**
     * Only the shown item changes. configureViews then rebuilds inputs, title, top and bottom
     * buttons from it.
     */
    private OnClickListener getListenerForTypeSwitchButton(final LoginViewItem.Type type) {
        return new OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.debug("Type: " + String.valueOf(type));
                mCurrentLoginViewItem = mLoginViewConfiguration.getItem(type);
                configureViews();
            }
        };
    }

    /**
     * Requires a theme that provides a support action bar; without one, creation fails with
     * IllegalStateException.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        final ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);

        // Status bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    //region Login
    private void attemptLogin() {
        boolean cancel;

        // Check that all fields are filled in.
        cancel = !validateFields(mCurrentLoginViewItem);

        // On failure validateFields has already set the error and focus, so nothing more is done
        // here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
        } else {
            String username;
            final String email;
            String password;

            username = getStringFromFieldType("username", mCurrentLoginViewItem);
            email = getStringFromFieldType("email", mCurrentLoginViewItem);
            password = getStringFromFieldType("password", mCurrentLoginViewItem);
            // When the item has no username field, the email value is used as the username.
            if (username == null) {
                username = email;
            }
            // Only the username is trimmed; the password is sent exactly as typed.
            if (username != null) {
                username = username.trim();
            }

            // Do the login to server.
            performLogin(username, password);
        }
    }

    private void performLogin(final String email, final String password) {
        performAuthenticationRequest(email, password);
    }

    /**
     * Called from the sync receiver. Success finishes with RESULT_OK; failure brings the form back
     * and shows a connection error.
     */
    private void onSyncCompleted(final boolean success) {
        if (success) {
            finishWithOkResult();
        } else {
            showProgressView(false);
            String message = mLocaleContext.getString(R.string.ui_error_connection_error);
            showExceptionAsAlert(message, null);
        }
    }

    protected void finishWithOkResult() {
        // The launching intent is returned as the result data.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Shows progress and hands the credentials to the helper. The result comes back through
     * onAuthenticationFinished on this activity.
     */
    public void performAuthenticationRequest(final String email, final String password) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(email, password, mUserProfile, this);
    }

    private void performAuthenticationRequest(final String accessToken, final Authenticator authenticator) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(accessToken, authenticator, mUserProfile, this);
    }

    @Override
    public void onAuthenticationFinished(final AuthenticationResult authenticationResult) {
        // Preview deployments finish at once. Others first sync the app config and finish only
        // from onSyncCompleted.
        if (authenticationResult.resultType == AuthenticationResult.ResultType.SUCCESS) {
            if (LibraryDeployment.INSTANCE.isPreview()) {
                showProgressView(false);
                finishWithOkResult();
            } else {
                syncAppConfig();
            }
        } else {
            showProgressView(false);

            // A recognised server error code wins. Otherwise UNAUTHORIZED gives the incorrect
            // password text and any other failure gives the connection error text.
            String errorMessage = getErrorMessageFromJson(authenticationResult.errorJson);
            if (errorMessage == null) {
                if (authenticationResult.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
                    errorMessage = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                } else {
                    errorMessage = mLocaleContext.getString(R.string.ui_error_connection_error);
                }
            }

            showExceptionAsAlert(errorMessage, null);
        }
    }

    /**
     * Reads the error key of the server's JSON body, mapping only external_user_not_found and
     * E_INVALID_CREDENTIALS to messages. Unknown codes give null, as do a missing key or
     * unparsable JSON, which are logged. The caller then chooses the text.
     */
    private String getErrorMessageFromJson(final String errorJson) {
        String result = null;
        if (errorJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(errorJson);
                String errorReason = jsonObject.getString("error");

                if ("external_user_not_found".equals(errorReason)) {
                    result = mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(errorReason)) {
                    result = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                }
            } catch (JSONException e) {
                Log.warn(e);
            }
        }
        return result;
    }

    /**
     * The title carries the main message. A body appears only for an exception with a localized
     * message, prefixed by the error code label. The neutral button just dismisses the dialog.
     */
    protected void showExceptionAsAlert(final String title, final Exception e) {
        String message = null;
        if (e != null) {
            final String exceptionMessage = e.getLocalizedMessage();
            if (exceptionMessage != null) {
                message = mLocaleContext.getString(R.string.ui_error_code) + ": " + exceptionMessage;
            }
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(true);
        final String neutralButtonTitle = mLocaleContext.getString(R.string.ui_neutral_button_title);
        dialogBuilder.setNeutralButton(neutralButtonTitle, null);
        // Any exception while showing the dialog is logged instead of propagated.
        try {
            dialogBuilder.show();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    //endregion

    //region Forgot Password
    private void attemptForgotPassword() {
        final boolean cancel;

        // Check that all fields are filled in.
        cancel = !validateFields(mCurrentLoginViewItem);

        if (cancel) {
            // There was an error; don't attempt password reset and focus the first
            // form field with an error.
        } else {
            final String email = getStringFromFieldType("email", mCurrentLoginViewItem);
            // Trimmed when present. The value stays null when the item has no email field and is
            // passed on as null.
            final String trimmedEmail = email != null ? email.trim() : email;

            // Do the forgot password request to server.
            Assertions.assertTrue(mCurrentLoginViewItem != null);
            // The request goes to the URL configured on the shown item.
            performForgotPassword(trimmedEmail, mCurrentLoginViewItem.url);
        }
    }

    private void performForgotPassword(final String email, final String url) {
        showProgressView(true);
        mLoginViewServiceHelper.performForgotPasswordRequest(email, url, this);
    }

    @Override
    public void onForgotPasswordFinished(final ForgotPasswordResponse forgotPasswordResult) {
        // A null response counts as a network error. Otherwise either the success text or the
        // server's error text is shown in the same kind of alert.
        showProgressView(false);
        if (forgotPasswordResult == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
        } else {
            if (forgotPasswordResult.isSuccess()) {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_forgot_email_success), null);
            } else {
                showExceptionAsAlert(forgotPasswordResult.getError(), null);
            }
        }
    }
    //endregion

    //region Reset Password

    private void attemptURLExternalAction(final LoginViewItem item) {
        performOpenUrlAction(item);
    }

    private void performOpenUrlAction(final LoginViewItem item) {
        // Without an item URL, only an error is logged and nothing opens.
        if (item != null && item.url != null) {
            CommonIntentLauncher.openUrl(item.url, this);
        } else {
            Log.error("Invalid configuration for reset password external item");
        }
    }

    //endregion

    //region Register
    private void attemptRegister() {
        final boolean cancel;

        // Check that all fields are filled in.
        cancel = !validateFields(mCurrentLoginViewItem);

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
        } else {
            // Do the register to server.
            Assertions.assertTrue(mCurrentLoginViewItem != null);
            // Every field value is sent, trimmed and keyed by field name.
            final HashMap<String, String> fieldValues = getFieldValues(mCurrentLoginViewItem);
            performRegister(fieldValues, mCurrentLoginViewItem.url);
        }
    }

    private void performRegister(final HashMap<String, String> fieldValues, final String url) {
        showProgressView(true);
        mLoginViewServiceHelper.performRegisterUserRequest(fieldValues, url, this);
    }

    @Override
    public void onRegistrationFinished(final RegistrationResponse registrationResult) {
        showProgressView(false);
        if (registrationResult == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
        } else {
            // Basic credentials are built from the returned username and password, then the
            // activity finishes at once. Unlike a sign-in, no app config sync is started.
            if (registrationResult.isSuccess()) {
                // Register success and we log the user in
                final String basicAuthorization = NetworkUtils.encodeBasicAuthorization(registrationResult.getUsername(), registrationResult.getPassword());
                mUserProfile.setBasicAuthorization(basicAuthorization);
                finishWithOkResult();
            } else {
                showExceptionAsAlert(registrationResult.getError(), null);
            }
        }
    }
    //endregion

    private HashMap<String, String> getFieldValues(final LoginViewItem item) {
        // Input i supplies the value for field i. If two fields share a name, the later value
        // replaces the earlier one.
        int currentTextFieldNumber = 0;
        HashMap<String, String> fieldValues = new HashMap<>();
        for (final LoginViewItemField field : item.fields) {
            // More configured fields than inputs discards the whole map, so the method returns
            // null.
            if (currentTextFieldNumber >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                fieldValues = null;
                break;
            }

            final AppCompatEditText currentTextField = mTextFields[currentTextFieldNumber];
            final String value = currentTextField.getText().toString().trim();

            final String fieldName = field.name;
            fieldValues.put(fieldName, value);

            currentTextFieldNumber++;
        }

        return fieldValues;
    }

    private String getStringFromFieldType(final String type, final LoginViewItem item) {
        // Returns the untrimmed text of the first field with that name, or null if the item has
        // none. Fields beyond the six inputs are never searched.
        String value = null;

        int currentTextFieldNumber = 0;
        for (final LoginViewItemField field : item.fields) {
            if (currentTextFieldNumber >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                break;
            }

            final AppCompatEditText currentTextField = mTextFields[currentTextFieldNumber];

            final String fieldName = field.name;
            if (fieldName.equals(type)) {
                value = currentTextField.getText().toString();
                break;
            }

            currentTextFieldNumber++;
        }

        return value;
    }

    /**
     * Checks fields in order and stops at the first empty one, setting an error on it and focusing
     * it. Text made only of spaces counts as filled. It also returns false when the first six
     * fields pass but the item has more fields than inputs.
     */
    private boolean validateFields(final LoginViewItem item) {
        boolean result = false;

        int currentTextFieldNumber = 0;
        for (final LoginViewItemField field : item.fields) {
            if (currentTextFieldNumber >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return result;
            }

            final AppCompatEditText currentTextField = mTextFields[currentTextFieldNumber];

            // Reset errors.
            currentTextField.setError(null);

            // Check for a current text field value.
            final String textFieldText = currentTextField.getText().toString();
            if (!TextUtils.isEmpty(textFieldText)) {
                currentTextFieldNumber++;
                continue;
            }

            final String errorMessage;
            // An empty password shows the incorrect password text rather than the generic required
            // text.
            if (field.name.equals("password")) {
                errorMessage = mLocaleContext.getString(R.string.ui_error_incorrect_password);
            } else {
                errorMessage = mLocaleContext.getString(R.string.ui_error_field_required);
            }

            currentTextField.setError(errorMessage);
            currentTextField.requestFocus();
            return result;
        }

        result = true;
        return result;
    }

    /**
     * The form and the progress view swap by fading alpha over the platform's short animation
     * time. Visibility is set before the fade and again in onAnimationEnd, so each view ends in
     * the state this call asked for.
     */
    protected void showProgressView(final boolean show) {
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Clears old progress text. Callers that want a message, such as syncAppConfig, must
            // set it after this call.
            mProgressTextView.setText("");
        }
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Reports to the caller that the sign-in was abandoned.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
