/*
 * Shows a product's sign-in, purchase and restore options. onCreate reads product identifiers,
 * cover data and texts from the launching intent and builds a ViewModel that reports back to this
 * activity through ViewModel.Events. It then builds a ProductDetailManager around that ViewModel.
 * Through those callbacks the activity builds the sign-in card and the purchase buttons, toggles a
 * busy overlay, shows errors and, on success, ends with RESULT_OK plus the purchase details and
 * type. Button clicks go to the manager, and results returned to onActivityResult are handed back
 * to it. Analytics events are written for display, dismissal, the start of each action, success
 * and failure.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.ProductDetailManager;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.ScaledCoverUrlProvider;
import fi.selbenix.maggio.library.ui.ScaledImageMode;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Activity presenting the sign-in, purchase and restore options for a product.
 */
public class ProductDetailActivity extends AppCompatActivity implements ViewModel.Events {

    /**
     * Boolean intent extra, false when absent, that is passed to the ViewModel as its displayLogin
     * flag.
     */
    public static final String KEY_DISPLAY_LOGIN = "display_login";

    /**
     * Result extra holding PURCHASE_TYPE_PURCHASE or PURCHASE_TYPE_RESTORE, written by
     * finish(String, int).
     */
    public static final String KEY_PURCHASE_TYPE = "purchase_type";

    /**
     * Result extra holding the purchase details string passed to onPurchase or onRestore.
     */
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            PURCHASE_TYPE_PURCHASE,
            PURCHASE_TYPE_RESTORE
    })
    public @interface PurchaseType {
    }

    public static final int PURCHASE_TYPE_PURCHASE = 0;

    public static final int PURCHASE_TYPE_RESTORE = 1;

    /**
     * Size in sp given to the issue title in onInitialLayout.
     */
    public static final int TITLE_TEXT_SIZE_SP = 18;

    /**
     * Set in the constructor, so strings can be resolved before onCreate runs.
     */
    private final LocaleContext mLocaleContext;

    private ProductDetailManager mProductDetailManager;

    private UserProfile mUserProfile;

    private View mContainerView;

    private TextView mDescriptionTextView;

    private TextView mPurchasesDescriptionTextView;

    private FrameLayout mBusyView;

    private View mSignInCardView;

    private View mPurchasesCardView;

    private LinearLayout mPurchasesButtonsContainer;

    private View mIssueView;

    /**
     * Original cover dimensions from the intent; onInitialLayout scales them down to the issue
     * view's width.
     */
    private IntSize mCoverSize;

    private String mCoverURL;

    public ProductDetailActivity() {
        // Taken from the shared holder when the activity is created, not per call.
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(mLocaleContext.getString(R.string.ui_title_activity_store));

        setContentView(R.layout.m_activity_details);

        // Must be assigned before createStringProvider and every styling call, since they all read
        // the profile.
        mUserProfile = UserProfile.newInstance(this);

        mContainerView = findViewById(R.id.container_view);
        mDescriptionTextView = (TextView) findViewById(R.id.m_view_detail_description_text);
        mPurchasesDescriptionTextView =
                (TextView) findViewById(R.id.m_view_detail_purchases_description_text);
        mBusyView = (FrameLayout) findViewById(R.id.m_view_detail_busy_view);
        // The overlay swallows touches so the content beneath cannot be used while busy.
        disableTouchesInView(mBusyView);
        mSignInCardView = findViewById(R.id.sign_in_card_view);
        mPurchasesCardView = findViewById(R.id.purchases_card_view);
        mPurchasesButtonsContainer = (LinearLayout) findViewById(R.id.purchases_layout);
        mIssueView = findViewById(R.id.m_issue_view);

        boolean displayLogin = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);
        // A missing string extra comes back as null and is passed on to the manager as it is.
        String singleProductIdentifier = getIntent().getStringExtra("single_product_id");
        String bundleProductIdentifier = getIntent().getStringExtra("bundle_product");
        String[] subscriptionProductIdentifiers =
                getIntent().getStringArrayExtra("subscription_product_ids");
        // The cover fields are assigned before the manager is built, because onInitialLayout reads
        // them.
        mCoverURL = getIntent().getStringExtra("cover_image_url");
        mCoverSize = getIntent().getParcelableExtra("cover_image_size");
        StringProvider stringProvider = createStringProvider();
        // The activity is passed as the Events receiver; the manager is created after the
        // ViewModel because it takes it as an argument.
        ViewModel viewModel = new ViewModel(stringProvider, displayLogin, this);
        mProductDetailManager = new ProductDetailManager(this, singleProductIdentifier, bundleProductIdentifier,
                subscriptionProductIdentifiers, viewModel);

        final ActionBar actionBar = getSupportActionBar();
        // The layout styling depends on an action bar, so a theme without one stops the activity
        // here.
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }
        final ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        }

        LibraryAnalytics.write(LibraryEvent.create("Purchase Options View Displayed"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // On a successful result for request code 1, the returned data becomes this
                // activity's result and the screen closes; any other result code leaves it open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case 5124:
                // A cancel only writes an analytics event. Any other result with non-null data
                // goes to the manager, and a result with null data is ignored.
                if (resultCode == RESULT_CANCELED) {
                    LibraryAnalytics.write(LibraryEvent.create("Purchase Cancelled"));
                } else if (data != null) {
                    mProductDetailManager.processPurchase(resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the manager's binding to this activity before the dismissal event is written.
        mProductDetailManager.unbind(this);
        LibraryAnalytics.write(LibraryEvent.create("Purchase Options View Dismissed"));
    }

    /**
     * Builds the text source for the ViewModel from the intent extras and the profile's products
     * type; any extra may be null.
     */
    private StringProvider createStringProvider() {
        final String description = getIntent().getStringExtra("description");
        final String purchasesDescription = getIntent().getStringExtra("purchases_description");
        final String productName = getIntent().getStringExtra("product_name");
        final String name = getIntent().getStringExtra("name");
        final int productsType = mUserProfile.getProductsType();
        return new StringProvider(mLocaleContext, description, purchasesDescription, productName, name,
                productsType);
    }

    /**
     * Shows the sign-in card, sets its title from the profile and styles the button with the
     * profile's colors; a click starts sign-in.
     */
    private void configureSignInView(final ButtonViewModel buttonViewModel) {
        mSignInCardView.setVisibility(View.VISIBLE);
        ((TextView) mSignInCardView.findViewById(R.id.sign_in_title)).setText(
                UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));

        Button button = (Button) mSignInCardView.findViewById(R.id.sign_in_button);
        button.setText(buttonViewModel.getTitle());
        final ColorsConfiguration config = mUserProfile.getColorsConfiguration();
        final UIConfiguration uiConfig = mUserProfile.getUIConfiguration();
        config.setButtonStyleNormal(button, uiConfig.getButtonStyle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    /**
     * Runs once for each purchase or restore button; repeated calls only set the same visibility
     * and title again.
     */
    private void configurePurchasesView() {
        mPurchasesCardView.setVisibility(View.VISIBLE);
        ((TextView) mPurchasesCardView.findViewById(R.id.purchases_title))
                .setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
    }

    private void startSignIn() {
        // Forwards the launching intent's data URI and asks the sign-in screen to keep the current
        // page.
        final Uri uri = getIntent().getData();
        Bundle extras = new Bundle();
        extras.putBoolean("keep_current_page", true);
        ActivityHelpers.startSignInForResult(this, uri, extras);
    }

    /**
     * Adds a restore button; each click asks the manager to restore and records that a restore
     * began.
     */
    private void addRestoreButton(final ButtonViewModel buttonViewModel) {
        final Button restoreButton = addPurchasesButton();
        restoreButton.setText(buttonViewModel.getTitle());
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProductDetailManager.restore();
                LibraryAnalytics.write(LibraryEvent.create("Restore Began"));
            }
        });
    }

    private void addPurchaseButton(final ButtonViewModel buttonViewModel) {
        final Button purchaseButton = addPurchasesButton();
        purchaseButton.setText(buttonViewModel.getTitle());
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button without a product does nothing when clicked, and no purchase event is
                // written.
                if (buttonViewModel.getProduct() != null) {
                    mProductDetailManager.purchase(buttonViewModel.getProduct());
                    LibraryAnalytics.write(LibraryEvent.create("IAP Purchase Began"));
                }
            }
        });
    }

    /**
     * Puts the details and type on the launching intent itself and returns that intent as the
     * RESULT_OK result.
     */
    private void finish(String purchaseInfo, @PurchaseType int purchaseType) {
        Log.debug(purchaseInfo);

        final Intent intent = getIntent();
        intent.putExtra(KEY_PURCHASE_DETAILS, purchaseInfo);
        intent.putExtra(KEY_PURCHASE_TYPE, purchaseType);
        setResult(RESULT_OK, intent);
        finish();
    }

    private Button addPurchasesButton() {
        // The button is themed through a wrapper context, and the profile's colors are applied on
        // top.
        final Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        final ColorsConfiguration colorsConfiguration =
                mUserProfile.getColorsConfiguration();
        final UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        colorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle());
        // Inserting at childCount - 1 keeps the container's last child at the end. With one
        // existing child, the first button goes to index 0; a second button then goes to index 1,
        // so buttons keep their order. On an empty container the index is -1, which appends.
        mPurchasesButtonsContainer.addView(button, mPurchasesButtonsContainer.getChildCount() - 1);
        return button;
    }

    // Consumes all touches on the view so that they don't reach the views behind it.
    @SuppressLint("ClickableViewAccessibility")
    private static void disableTouchesInView(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                // Returning true marks every touch as handled.
                return true;
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The neutral button has no listener, so pressing it just dismisses the dialog.
        builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        builder.create().show();
    }

    /**
     * Fills in the cover, title, both descriptions and one control per button view model. Each
     * text is hidden when its value is null.
     */
    @Override
    public void onInitialLayout(@Nullable String title, @Nullable
            String description, @Nullable String purchasesDescription, List<ButtonViewModel> buttonViewModels) {
        ImageView coverImage = (ImageView) mIssueView.findViewById(R.id.m_image);
        // Scales the cover to fit the issue view's width without enlarging it. For example, a 300
        // px view and a 600x900 cover give a ratio of 0.5 and a 300x450 request. A ratio of 1 or
        // more keeps the original size.
        float widthRatio = (float) mIssueView.getWidth() / mCoverSize.width;
        IntSize size = widthRatio >= 1 ? mCoverSize : new IntSize(
                (int) (mCoverSize.width * widthRatio),
                (int) (mCoverSize.height * widthRatio));
        ImageLoading.loadImageWithPlaceholders(
                ScaledCoverUrlProvider.getScaledCoverUrl(mCoverURL, size, ScaledImageMode.FIT),
                coverImage);
        TextView issueTitle = (TextView) mIssueView.findViewById(R.id.m_name);
        issueTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) issueTitle.getLayoutParams();
        // Uses the same side margins and top spacing as the purchase buttons, so the title lines
        // up with them.
        titleParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        if (title != null) {
            issueTitle.setVisibility(View.VISIBLE);
            issueTitle.setText(title);
        } else {
            issueTitle.setVisibility(View.GONE);
        }

        if (description != null) {
            mDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionTextView.setText(description);
        } else {
            mDescriptionTextView.setVisibility(View.GONE);
        }
        if (purchasesDescription != null) {
            mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
            mPurchasesDescriptionTextView.setText(purchasesDescription);
        } else {
            mPurchasesDescriptionTextView.setVisibility(View.GONE);
        }

        // Type 0 shows the sign-in card and type 1 adds a restore button. Types 2 and 3 both add a
        // purchase button, and any other type is skipped. Buttons appear in list order.
        for (final ButtonViewModel buttonViewModel : buttonViewModels) {
            switch (buttonViewModel.getType()) {
                // sign in
                case 0:
                    configureSignInView(buttonViewModel);
                    break;
                case 2:
                    configurePurchasesView();
                    addPurchaseButton(buttonViewModel);
                    break;
                // restore
                case 1:
                    configurePurchasesView();
                    addRestoreButton(buttonViewModel);
                    break;
                case 3:
                    configurePurchasesView();
                    addPurchaseButton(buttonViewModel);
                    break;
            }
        }
    }

    @Override
    public void onPurchase(String purchaseDetails) {
        // finish() only schedules the close, so the success event below is still written.
        finish(purchaseDetails, PURCHASE_TYPE_PURCHASE);
        LibraryAnalytics.write(LibraryEvent.create("Purchase Successful"));
    }

    @Override
    public void onRestore(String purchaseDetails) {
        finish(purchaseDetails, PURCHASE_TYPE_RESTORE);
        LibraryAnalytics.write(LibraryEvent.create("Restore Successful"));
    }

    @Override
    public void onBusy(boolean busy) {
        // Shows either the content or the busy overlay, never both.
        mContainerView.setVisibility(busy ? View.GONE : View.VISIBLE);
        mBusyView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNonFatalError(ViewModel.FailureReason failureReason, String errorMessage) {
        showToast(errorMessage);
        logErrorEvent(failureReason);
    }

    @Override
    public void onFatalError(ViewModel.FailureReason failureReason, String errorMessage) {
        // Unlike the non-fatal case, the activity closes after showing the message, with no result
        // set here.
        showToast(errorMessage);
        logErrorEvent(failureReason);
        finish();
    }

    @Override
    public void onAlert(ViewModel.FailureReason failureReason, String errorMessage) {
        // Shows the message in a dialog that stays until it is dismissed, instead of a short
        // toast.
        showAlert(errorMessage);
        logErrorEvent(failureReason);
    }

    /**
     * Only PURCHASE and RESTORE failures write an event; any other reason is shown to the user
     * without being recorded.
     */
    private static void logErrorEvent(ViewModel.FailureReason errorReason) {
        if (errorReason == ViewModel.FailureReason.PURCHASE) {
            LibraryAnalytics.write(LibraryEvent.create("Purchase Failed"));
        } else if (errorReason == ViewModel.FailureReason.RESTORE) {
            LibraryAnalytics.write(LibraryEvent.create("Restore Failed"));
        }
    }
}
