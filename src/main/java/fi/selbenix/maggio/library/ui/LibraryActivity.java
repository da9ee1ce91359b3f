/*
 * Runs the library screen: a tabbed ViewPager of issue pages fed by a cursor loader over remote
 * products, plus the flow that takes a tapped or bookmarked issue through an authorization check,
 * purchase or sign-in, download, and finally the launch of the reading activity. Selection moves
 * through two fields: mSelectedIssue holds the issue the user picked until downloadOrOpenIssue
 * accepts it and hands it to mOpeningIssue, which onIssueReady consumes when the downloader
 * reports the issue ready. Sync start and end broadcasts, received only between onResume and
 * onPause, set a hint that makes opening an unauthorized issue retry after a delay. A successful
 * issue sync reloads the selected issue through a second loader to recheck its encryption data.
 * App config updates re-apply colors, dimensions and bookmarks, and show a configured alert.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.catalog.CatalogEntry;
import fi.selbenix.maggio.library.catalog.CatalogEntryLoaderProvider;
import fi.selbenix.maggio.library.catalog.CatalogEntryProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabConfigurationProvider;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.ui.view.SlidingTabLayout;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class LibraryActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, UserProfile.AppConfigListener, TabConfigurationProvider.UpdateListener, IssueDownloader.DownloadCallbacks, IssueCallbacks, IssueSync, SignInCallbacks, SpringboardCallbacks
{
    private UserProfile                     mUserProfile;
    private TabConfigurationProvider        mTabConfigurationProvider;
    private LibraryPageAdapter              mLibraryPageAdapter;
    private int                             mSelectedPagePosition;

    private ViewPager                       mViewPager;
    private SlidingTabLayout                mSlidingTabLayout;

    /**
     * Set by syncIssuesAfterPurchase only for a completed purchase, holding the issue uri under
     * KEY_SELECTED_ISSUE and the purchase details; delayedOpenIssueAfterSync consumes it on the
     * next pages load and then sets it back to null.
     */
    private Bundle                          mDelayedIssueOpenExtras;
    /**
     * Set once a cancelled preview sign-in schedules a delayed finish, so that an onResume during
     * that delay does not start sign-in again.
     */
    private boolean                         mIsFinishing;
    /**
     * Blocks a second reader launch from a repeated ready callback; onResume clears it when the
     * user returns to this screen.
     */
    private boolean                         mOpening;
    /**
     * True between sync start and sync end broadcasts; broadcasts are missed while paused, so
     * onResume resets it to false.
     */
    private boolean                         mIsInSyncHint;

    /**
     * The issue the user last asked to open; it survives recreation through saved state and is
     * cleared in downloadOrOpenIssue once the request is accepted.
     */
    private DatabaseIssue                   mSelectedIssue;
    /**
     * Issue whose download was requested; onIssueReady launches the reader only for a uri equal to
     * this one.
     */
    private DatabaseIssue                   mOpeningIssue;

    private LocalBroadcastManager           mBroadcastManager;
    private NotificationsManager            mNotificationsManager;
    private UIConfiguration                 mUIConfiguration;

    /**
     * Loader ids dispatched on in onCreateLoader, onLoadFinished and onLoaderReset; any other id
     * makes onCreateLoader throw.
     */
    private static final int                LOADER_ID_PAGES = 0;
    private static final int                LOADER_ID_ISSUE_FOR_OPENING = 1;

    /**
     * Delay before openIssue is retried while a sync runs; each retry goes through openIssue
     * again, so retries repeat every 500 ms for as long as the sync hint stays set.
     */
    private static final long               WAIT_SYNC_COMPLETE_MILLIS = 500;

    private static final int                MSG_OPEN_ISSUE = 1;
    /**
     * Action string formed by appending SIGN_IN to the deployment's action prefix.
     */
    public static final String              ACTION_SIGN_IN = LibraryDeployment.INSTANCE.getActionPrefix() + "SIGN_IN";

    /**
     * Under this key saved state stores a DatabaseIssue, while loader arguments store the issue's
     * Uri.
     */
    private static final String KEY_SELECTED_ISSUE = "selectedIssue";
    private static final String KEY_OPENING_ISSUE = "openingIssue";
    private CatalogEntryProvider mCatalogEntryProvider;

    /**
     * Keeps only a weak reference, so delayed open-issue messages do not hold the activity alive;
     * onPause removes any pending ones.
     */
    private static class LibraryActivityHandler extends Handler
    {
        private final WeakReference<LibraryActivity> mActivity;

        LibraryActivityHandler( LibraryActivity activity )
        {
            mActivity = new WeakReference<>( activity );
        }

        @Override
        public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
                case MSG_OPEN_ISSUE:
                    // msg.obj is the DatabaseIssue that openIssue passed to obtainMessage.
                    DatabaseIssue issue = ( DatabaseIssue ) msg.obj;
                    mActivity.get().openIssue( issue );
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Also runs the delayed finish after a cancelled preview sign-in.
     */
    private Handler mHandler = new LibraryActivityHandler( this );

    private final LibrarySync  mLibrarySync;
    private final LocaleContext mLocaleContext;

    /**
     * Column indexes follow PROJECTION order: guid at 0 and encryption_iv at 1; a non-empty
     * encryption_iv value is treated as proof that the issue is authorized.
     */
    interface AuthorizedIssueQuery
    {
        int     GUID = 0;
        int     ENCRYPTION_KEY = 1;

        String[] PROJECTION = new String[] {
                "guid",
                "encryption_iv"};
    }

    /**
     * Both collaborators come from process-wide holders when the activity is constructed, so they
     * are ready before onCreate builds the page adapter.
     */
    public LibraryActivity()
    {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // onPagesChanged rebinds the tab strip so its titles follow the new page set; the null
        // check covers calls made before the tab layout has been found later in onCreate.
        mLibraryPageAdapter = new LibraryPageAdapter( mLocaleContext, getSupportFragmentManager(), this, new LibraryPageAdapter.Callbacks() {
            @Override
            public void onPagesChanged( boolean tabConfigurationChanged )
            {
                if ( mSlidingTabLayout != null ) {
                    mSlidingTabLayout.setViewPager( mViewPager );
                }

                // Only a changed tab configuration jumps to the first page, without animation; a
                // plain data change keeps the current page.
                if ( tabConfigurationChanged ) {
                    mViewPager.setCurrentItem( 0, false );
                }
            }
        });

        super.onCreate( savedInstanceState );
        Librarian.onCreate( this );

        // Restoring both issues lets a download callback that arrives after recreation still match
        // mOpeningIssue.
        if ( savedInstanceState != null ) {
            mSelectedIssue = savedInstanceState.getParcelable( KEY_SELECTED_ISSUE );
            mOpeningIssue = savedInstanceState.getParcelable( KEY_OPENING_ISSUE );
        }

        mBroadcastManager = LocalBroadcastManager.getInstance( this );
        mUserProfile = UserProfile.newInstance( this );
        // Updates arrive in onAppConfigUpdated.
        mUserProfile.addAppConfigListener( this );

        setContentView( R.layout.m_activity_library );
        mViewPager = ( ViewPager ) findViewById( R.id.m_viewpager );

        // The provider reports through onTabConfigurationUpdated, which pushes the tab
        // configurations into the page adapter.
        mTabConfigurationProvider = new TabConfigurationProvider( mUserProfile, this );

        configureBookmarks();

        mViewPager.setAdapter( mLibraryPageAdapter );

        // Tabs
        mSlidingTabLayout = ( SlidingTabLayout ) findViewById( R.id.m_sliding_tabs );
        // Titles come from the adapter, and the page listener only records the selected position
        // for analytics.
        mSlidingTabLayout.setTabTitleProvider( mLibraryPageAdapter.getTabTitleProvider() );
        mSlidingTabLayout.setViewPager( mViewPager );
        mSlidingTabLayout.setOnPageChangeListener( mPageChangeListener );

        // configureUI needs mSlidingTabLayout, so it has to run after the tab layout is looked up
        // above.
        mUIConfiguration = new UIConfiguration( getResources() );
        configureUI();

        LoaderManager loaderManager = getSupportLoaderManager();
        // This loader's results reach onLoadFinished, which updates the tab configurations and
        // runs any pending post-purchase open.
        loaderManager.initLoader( LOADER_ID_PAGES, Bundle.EMPTY, this );

        // Preview builds hide the action bar title and home icon.
        if (LibraryDeployment.INSTANCE.isPreview()) {
            ActionBar actionBar = getActionBar();

            if ( actionBar != null ) {
                actionBar.setDisplayShowTitleEnabled( false );
                actionBar.setDisplayShowHomeEnabled( false ); // hides showing up/back arrow -button
            }
        }

        mNotificationsManager = new NotificationsManager( this, getApplication() );

        // The catalog provider serves bookmark lookups by uuid and is paused and resumed together
        // with the activity.
        CatalogEntryLoaderProvider catalogEntryLoaderProvider = new CatalogEntryLoaderProvider(this, getSupportLoaderManager());
        mCatalogEntryProvider = catalogEntryLoaderProvider;
        catalogEntryLoaderProvider.refresh();

        // Launch extras may carry a notification payload for the notifications manager.
        checkNotifications( getIntent().getExtras() );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both flags are per-visit state: a reader launched earlier is finished with, and sync
        // broadcasts sent while paused were not received.
        mOpening = false;
        mIsInSyncHint = false;

        if ( mCatalogEntryProvider != null ) {
            ((CatalogEntryLoaderProvider) mCatalogEntryProvider).resume();
        }

        IntentFilter filter = new IntentFilter( IssueDownloader.ACTION_ERROR );
        filter.addAction( LibrarySync.ACTION_SYNC_START );
        filter.addAction( LibrarySync.ACTION_SYNC_END );

        mBroadcastManager.registerReceiver( mLocalBroadcastReceiver, filter );

        // Sign-in is started only in preview builds for an unauthenticated user, and not while a
        // delayed finish is pending; every other resume starts an issue sync with false and no
        // purchase details, whereas the post-purchase paths pass true.
        boolean startSignIn = (!mIsFinishing && LibraryDeployment.INSTANCE.isPreview() && !mUserProfile.isAuthenticated());
        if (startSignIn) {
            ActivityHelpers.startSignInForResult( this );
        } else {
            mLibrarySync.syncIssues(false, null);
        }

        // Runs on every resume, so alerts whose nag type is 0 appear each time the screen comes
        // back.
        showAppConfigAlertIfNeeded(mUserProfile);
    }

    @Override
    protected void onPause()
    {
        // Pending open-issue retries are dropped so none fire while the screen is paused; the
        // receiver is unregistered to balance the registration in onResume.
        mHandler.removeMessages( MSG_OPEN_ISSUE );
        mBroadcastManager.unregisterReceiver( mLocalBroadcastReceiver );

        if ( mCatalogEntryProvider != null ) {
            ((CatalogEntryLoaderProvider)mCatalogEntryProvider).pause();
        }

        super.onPause();
    }


    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // DatabaseIssue is stored as a Parcelable; onCreate reads these back.
        outState.putParcelable( KEY_SELECTED_ISSUE, mSelectedIssue );
        outState.putParcelable( KEY_OPENING_ISSUE, mOpeningIssue );
        super.onSaveInstanceState( outState );
    }

    /**
     * Called only for a successful issue sync; it reloads the selected issue by uri so
     * onLoadFinished can recheck its encryption data.
     */
    private void onIssuesSyncCompleted() {
        // Was the issue we were waiting for present
        if ( mSelectedIssue != null ) {
            Bundle extras = new Bundle();
            extras.putParcelable( KEY_SELECTED_ISSUE, mSelectedIssue.uri );
            configureLoaderForOpeningIssue(extras);
        }
    }

    /**
     * The first call creates the loader; later calls restart it, because initLoader would reuse
     * the existing loader and ignore the new uri in extras.
     */
    private void configureLoaderForOpeningIssue(Bundle extras) {
        LoaderManager lm = getSupportLoaderManager();

        Loader loader = lm.getLoader(LOADER_ID_ISSUE_FOR_OPENING);

        if (loader == null) {
            lm.initLoader(LOADER_ID_ISSUE_FOR_OPENING, extras, this);
        }
        else {
            lm.restartLoader(LOADER_ID_ISSUE_FOR_OPENING, extras, this);
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
        {

        }

        @Override
        public void onPageSelected( int position )
        {
            // Only the position is kept; it is sent as the Tab attribute when an issue is tapped.
            mSelectedPagePosition = position;
        }

        @Override
        public void onPageScrollStateChanged( int state )
        {

        }
    };

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Download errors are shown as a long toast with the message from the broadcast.
            if ( IssueDownloader.ACTION_ERROR.equals(action) ) {
                String msg = intent.getStringExtra( IssueDownloader.EXTRA_MESSAGE );
                Toast.makeText( LibraryActivity.this, msg, Toast.LENGTH_LONG ).show();
            } else if (LibrarySync.ACTION_SYNC_START.equals(action)) {
                mIsInSyncHint = true;
            } else if (LibrarySync.ACTION_SYNC_END.equals(action)) {
                mIsInSyncHint = false;
                // Missing extras default to type 0 and failure, so a malformed end broadcast never
                // triggers a reload.
                int syncType = intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0);
                boolean syncSuccess = intent.getBooleanExtra(LibrarySync.EXTRA_SYNC_SUCCESS, false);

                if (syncType == LibrarySync.SYNC_TYPE_ISSUES && syncSuccess) {
                    LibraryActivity.this.onIssuesSyncCompleted();
                }
            }
        }

    };

    private void setUIColors() {
        // All colors come from the user profile; the tab background color is passed both to the
        // layout background and to the tab strip.
        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();

        // Slider tab bar background
        mSlidingTabLayout.setBackgroundColor( colorsConfiguration.getColorTabBarBackground() );

        // Slider tab colors
        mSlidingTabLayout.setColors( colorsConfiguration.getColorTabBarSelectedTitle(),
                colorsConfiguration.getColorTabBarNonSelectedTitles(),
                colorsConfiguration.getColorTabBarIndicator(),
                colorsConfiguration.getColorTabBarBackground());


        // System status bar
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // setStatusBarColor exists only from Lollipop onward, hence the version check.
            getWindow().setStatusBarColor( colorsConfiguration.getColorPrimaryDark() );
        }

    }

    private void setUIDimensions() {
        // Indicator thickness comes from the profile's UI configuration, while the bold setting
        // comes from the resource-based mUIConfiguration.
        mSlidingTabLayout.setSelectedIndicatorThickness( mUserProfile.getUIConfiguration().getTabBarSelectedIndicatorHeight() );

        if (mUIConfiguration != null) {
            mSlidingTabLayout.setSelectedTitleBold(mUIConfiguration.isTabBarSelectedTitleBold());
        }
    }

    private void configureUI() {
        // Without a UI configuration nothing is applied: logo, dimensions and colors all stay as
        // they are.
        if (mUIConfiguration == null) {
            Log.error("No UI configuration available.");
            return;
        }

        ImageView appLogo = (ImageView) findViewById( R.id.m_app_logo );

        if (mUIConfiguration.isAppLogoVisible() ) {
            appLogo.setVisibility( View.VISIBLE );
        }
        else {
            appLogo.setVisibility( View.GONE );
        }

        // Runs after the logo visibility is set; onAppConfigUpdated calls configureUI again, so
        // all of these values are re-applied after each config change.
        setUIDimensions();
        setUIColors();
    }

    private void checkNotifications( Bundle extras )
    {
        // Skipped when there are no extras.
        if ( extras != null && mNotificationsManager != null ) {
            mNotificationsManager.processMessage( extras );
        }

    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        switch ( loader.getId() ) {
            case LOADER_ID_PAGES:
                // Clearing the adapter drops its data from the cursor that is being reset.
                if (mLibraryPageAdapter != null) {
                    mLibraryPageAdapter.clear();
                }
                break;

            case LOADER_ID_ISSUE_FOR_OPENING:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader( int loaderId, Bundle args )
    {
        // The opening-issue loader reads its target uri from args, so args must contain a Uri
        // under KEY_SELECTED_ISSUE; the pages loader ignores its args.
        Log.verbose( loaderId + ", args: " + args );
        Loader<Cursor> loader;

        switch ( loaderId ) {
            case LOADER_ID_PAGES:
                // Pages query all columns of the remote products uri with no selection or sort.
                loader = new CursorLoader(this, LibraryContract.RemoteIssues.PRODUCTS_URI, null, null, null, null );
                break;
            case LOADER_ID_ISSUE_FOR_OPENING:
                // This loader is reused, so the issue uri is passed in args.
                Uri issueUri = args.getParcelable(KEY_SELECTED_ISSUE);
                // Only guid and encryption_iv are fetched, in the order set by
                // AuthorizedIssueQuery.
                loader = new CursorLoader( this, issueUri, LibraryActivity.AuthorizedIssueQuery.PROJECTION, null, null, null );
                break;
            default:
                throw new IllegalArgumentException( "bad loader id: " + loaderId );
        }

        return loader;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        Log.verbose( "" + loader.getId() );
        String guid;

        switch ( loader.getId() ) {
            // Called when the products data loader is ready. We need to update tab configurations here.
            case LOADER_ID_PAGES:
                // The cursor goes to the tab configuration provider; the adapter gets the result
                // through onTabConfigurationUpdated.
                mTabConfigurationProvider.updateFromDatabase( cursor );
                invalidateOptionsMenu(); // update items in action bar

                // Each pages load gives a pending post-purchase open its chance to start.
                delayedOpenIssueAfterSync();
                break;
            case LOADER_ID_ISSUE_FOR_OPENING:
                // Only the first row is read.
                if ( cursor.moveToFirst() ) {

                    guid = cursor.getString( LibraryActivity.AuthorizedIssueQuery.GUID );
                    // The uri is rebuilt from guid and compared with the current selection, so a
                    // result for an older selection is ignored: if the user picked issue A and
                    // then B before A's load finished, A's row no longer matches mSelectedIssue
                    // and nothing opens.
                    Uri selectedUri = LibraryContract.RemoteIssues.buildRemoteIssueUri( guid );

                    if ( mSelectedIssue != null && selectedUri.equals( mSelectedIssue.uri ) ) {
                        // is issue authorized
                        boolean encryptionKeyExists = !TextUtils.isEmpty( cursor.getString( LibraryActivity.AuthorizedIssueQuery.ENCRYPTION_KEY ) );

                        // Without encryption data the user gets the not-authorized handling
                        // instead of a download.
                        if ( encryptionKeyExists ) {
                            downloadOrOpenIssue( mSelectedIssue );
                        } else {
                            // No access rights to the issue.
                            ActivityHelpers.onAccessNotAuthorized( this, mLocaleContext );
                        }
                    }
                } else {
                    // The cursor is empty, e.g. the data has been cleared meanwhile.
                    Log.error("reloading selected issue failed, data already cleared?");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result branches behave differently in preview builds.
        boolean isPreview = LibraryDeployment.INSTANCE.isPreview();

        // Called when sign in activity returns
        if (requestCode == LoginActivity.REQUEST_SIGN_IN) {

            // In preview builds a successful sign-in goes on to the account picker instead of
            // resuming an issue open.
            if (resultCode == RESULT_OK) {
                if (isPreview) {
                    Intent accountPickerIntent = new Intent(this, AccountPickerActivity.class);
                    startActivity(accountPickerIntent);

                } else {
                    Log.debug("sign-in success for requested uri: " + data);

                    // Switch to the first page
                    boolean keepCurrentPage = data.getBooleanExtra("keep_current_page", false);
                    // onSignIn sets keep_current_page to true, so a sign-in started from an issue
                    // stays on its tab, while any other sign-in without the extra jumps to the
                    // first page.
                    if (!keepCurrentPage) {
                        mViewPager.setCurrentItem(0, false);
                    }

                    // Resumes the open that was waiting for sign-in.
                    if (mSelectedIssue != null) {
                        downloadOrOpenIssue(mSelectedIssue);
                    }
                }
            } else if (resultCode == RESULT_CANCELED && isPreview && !mUserProfile.isAuthenticated()) {
                // In preview mode, finish activity if user doesn't sign in
                if (Build.VERSION.SDK_INT >= 19) {
                    // On API 19 and later finish runs after 500 ms, and mIsFinishing stops
                    // onResume from starting sign-in again in that window; older versions finish
                    // immediately.
                    mIsFinishing = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        LibraryActivity.this.finish();
                        }
                        }, 500);

                } else {
                    finish();
                }
            }

        }
        else if ( requestCode == 5124) {
            // 5124 is the request code showDetailView uses to start the product detail screen.
            if ( resultCode == RESULT_OK ) {
                // A missing purchase_type reads as -1, which shows no toast and schedules no open,
                // but the sync below still runs.
                int purchaseType = data.getIntExtra( "purchase_type", -1 );

                showPurchaseToast(purchaseType);

                // Only a purchase (0) schedules opening the issue after sync; a restore (1) only
                // syncs.
                boolean openIssueAfterSync = purchaseType == 0;

                syncIssuesAfterPurchase(data, openIssueAfterSync);
            }
        }
        else {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }


    private void showPurchaseToast(int purchaseType) {
        final int ui_id;
        switch ( purchaseType )
        {
            // Any other value logs a warning and shows nothing.
            case 0: // Purchase successful
                ui_id = R.string.ui_purchase_successful;
                break;

            case 1: // Restore successful
                ui_id = R.string.ui_restore_successful;
                break;
            default:
                Log.warn( "Unknown purchase type." );
                return;
        }

        // The text is looked up through the locale context rather than plain resources.
        Toast.makeText( this, mLocaleContext.getString( ui_id ), Toast.LENGTH_LONG ).show();
    }

    public void delayedOpenIssueAfterSync()
    {
        // Order matters: the loader is restarted with the purchased issue's uri first, then a sync
        // with the purchase details starts, and the extras are set to null so this runs once. The
        // loaded row only opens the issue when it matches mSelectedIssue.
        if (mDelayedIssueOpenExtras != null)
        {
            // Create loader for opening issue after our sync completes.
            getSupportLoaderManager().restartLoader( LOADER_ID_ISSUE_FOR_OPENING, mDelayedIssueOpenExtras, this );
            // Purchase details travel in the same extras as the uri and are passed to the sync.
            String purchaseDetails = mDelayedIssueOpenExtras.getString( "purchase_details" );
            mLibrarySync.syncIssues(true, purchaseDetails);
            mDelayedIssueOpenExtras = null;
        }
    }

    private void syncIssuesAfterPurchase(Intent purchaseIntent, boolean openIssueAfterSync) {
        Bundle extras = new Bundle(  );

        // The purchased issue's uri comes from the result intent's data.
        extras.putParcelable( KEY_SELECTED_ISSUE, purchaseIntent.getData() );

        String purchaseDetails = purchaseIntent.getStringExtra( "purchase_details" );
        extras.putString( "purchase_details", purchaseDetails );

        if ( openIssueAfterSync ) {
            mDelayedIssueOpenExtras = extras;
        }

        // The sync starts here right away; for a purchase, delayedOpenIssueAfterSync starts
        // another one when the pages loader next delivers.
        syncIssues(purchaseDetails);

    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Only logs; the base class handles the change.
        Log.verbose( "onConfigurationChanged" );
        super.onConfigurationChanged( newConfig );
    }

    /* IssueCallbacks */
    @Override
    public void onIssueSelected( DatabaseIssue issue, View view ) {
        // The tab position recorded by the page listener goes into the analytics event.
        LibraryAnalytics.write( LibraryEvent.create("Tapped Issue in grid").withAttribute("Tab", mSelectedPagePosition));

        // Setting the selection before opening is needed: downloadOrOpenIssue proceeds only for
        // the issue held in mSelectedIssue.
        mSelectedIssue = issue;
        openIssue( mSelectedIssue );
    }

    @Override
    public void onBookmarkSelected(String uuid, int page) {
        // The lookup completes through the callback; an unknown uuid yields null and is ignored.
        if (mCatalogEntryProvider != null) {
            mCatalogEntryProvider.getCatalogEntryWithUuid(uuid, new Function1<CatalogEntry, Unit>() {
                @Override
                public Unit invoke(CatalogEntry catalogEntry) {
                    if (catalogEntry != null) {
                        showAndOpenIssue(catalogEntry, page);
                    }

                    // Returning null satisfies the Unit return type of the function interface.
                    return null;
                }
            });
        }
    }

    /**
     * Switches to the tab holding the issue, then after 250 ms scrolls to it, stores the
     * bookmarked page and opens it; with no matching tab it opens directly, and a tab identifier
     * with no adapter position aborts without opening. The entry is cast to DatabaseIssue, so it
     * must be one.
     */
    private void showAndOpenIssue(final CatalogEntry issue, final int page) {
        if (mLibraryPageAdapter != null) {
            String identifier = tabIdentifierForIssue(issue);

            if (identifier != null) {
                int position = mLibraryPageAdapter.getItemPosition(identifier);
                if (position == PagerAdapter.POSITION_NONE) {
                    Log.warn( "No position for tab identifier: " + issue.getProductTag() );
                    return;
                }

                mViewPager.setCurrentItem(position, true);
                // instantiateItem returns the page object at that position; only pages that
                // implement IssueViewDisplayer get the delayed scroll and open.
                Object object = mLibraryPageAdapter.instantiateItem(mViewPager, position);

                if (object instanceof IssueViewDisplayer) {
                    final IssueViewDisplayer displayer = (IssueViewDisplayer) object;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayer.scrollToDisplayIssue(issue.getGuid());
                            storeCurrentPageIndexForIssue(issue.getGuid(), page);
                            mSelectedIssue = (DatabaseIssue)issue;
                            openIssue( mSelectedIssue );

                        }
                    }, 250);
                }
            } else {
                mSelectedIssue = (DatabaseIssue)issue;
                openIssue(mSelectedIssue);
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private void storeCurrentPageIndexForIssue(String guid, int page) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("lastPageIndex." + guid, page-1);
        editor.commit();
    }

    /**
     * Returns the first tab, in configuration order, whose productTags or mainProductTags contain
     * the issue's product tag, or null when no tab matches or the profile has no tab
     * configurations.
     */
    private String tabIdentifierForIssue(CatalogEntry issue) {
        if (mUserProfile != null && mUserProfile.getTabConfigurations() != null ) {

            for ( TabConfiguration tc : mUserProfile.getTabConfigurations() ) {

                if (tc.productTags != null && Arrays.asList(tc.productTags).contains(issue.getProductTag())) {
                    return tc.identifier;

                } else if (tc.mainProductTags != null && Arrays.asList(tc.mainProductTags).contains(issue.getProductTag())) {
                    return tc.identifier;
                }
            }
        }

        return null;
    }


    private void openIssue(DatabaseIssue issue) {
        // Preview builds skip the encryption key check and always go to download.
        if ( !LibraryDeployment.INSTANCE.isPreview() && !issue.hasEncryptionKeys() ) {

            if ( mIsInSyncHint ) {
                Log.verbose( "issue not authorized but sync in progress, delaying for a moment..." );
                // issue not yet authorized, but are in sync -> wait a moment (synced issues are notified via mLocalBroadcastReceiver)
                Message msg = mHandler.obtainMessage( MSG_OPEN_ISSUE, issue );
                mHandler.sendMessageDelayed( msg, WAIT_SYNC_COMPLETE_MILLIS );

            } else {
                // Without a running sync the issue is treated as not authorized.
                showDetailViewOrSignIn(issue);
            }
        }
        else {

            downloadOrOpenIssue( issue );
        }
    }

    /**
     * Buying takes precedence: if in-app purchases are enabled and the issue has products, the
     * detail view opens; otherwise sign-in starts only when login is enabled, configured and the
     * user is not authenticated, and in all other cases nothing happens.
     */
    private void showDetailViewOrSignIn( DatabaseIssue issue )
    {

        if (mUserProfile != null) {
            boolean isAllowedToBuy = mUserProfile.isIapEnabled() && issue.containsIapProducts();
            if (isAllowedToBuy) {
                showDetailView( issue );
            } else if (mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated()) {
                onSignIn( issue.uri );
            }
        }
    }

    /* SignInCallbacks */
    @Override
    public void onSignIn(Uri requestedUri) {
        // keep_current_page tells onActivityResult not to jump to the first page after sign-in.
        Bundle extras = new Bundle();
        extras.putBoolean("keep_current_page", true);
        ActivityHelpers.startSignInForResult(this, requestedUri, extras);
    }

    @Override
    public void syncIssues(String purchaseDetails) {
        // Issue syncs started with purchase details pass true, unlike the plain sync in onResume.
        mLibrarySync.syncIssues(true, purchaseDetails);
    }

    private void showDetailView( DatabaseIssue issue )
    {
        // The issue uri becomes the intent data, which onActivityResult later reads back from the
        // result through syncIssuesAfterPurchase.
        Intent intent = new Intent(Intent.ACTION_VIEW, issue.uri, this, ProductDetailActivity.class );

        intent.putExtra( "single_product_id", issue.singleProductIdentifier );
        intent.putExtra( "bundle_product", issue.bundleProductIdentifier );
        intent.putExtra( "subscription_product_ids", issue.subscriptionProductIdentifiers );
        intent.putExtra( "purchases_description", issue.purchasesDescription);

        intent.putExtra( "product_name", issue.getProductName() );
        intent.putExtra( "name", issue.getName() );
        intent.putExtra( "cover_image_url", issue.getCoverImageUrl() );
        intent.putExtra( "cover_image_size", issue.getCoverImageSize() );
        intent.putExtra( "description", issue.getDescription() );

        // Uses the same test as the sign-in branch of showDetailViewOrSignIn.
        boolean displayLogin = mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated();
        intent.putExtra("display_login", displayLogin);

        startActivityForResult( intent, 5124 );
    }

    @Override
    public void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations)
    {
        // Updates before the adapter exists are dropped.
        if ( mLibraryPageAdapter != null)
        {
            mLibraryPageAdapter.setTabConfigurations( tabConfigurations );
        }
    }

    private void downloadOrOpenIssue( DatabaseIssue issue ) {
        if ( issue == null ) {
            return;
        }

        // Make sure that this request is still for the selected issue and hasn't been overridden
        // by another selection.
        if ( mSelectedIssue != null && issue.uri.equals( mSelectedIssue.uri ) ) {

            Log.verbose("requesting download for issue: " + issue.uri);
            mSelectedIssue = null;
            mOpeningIssue = issue;

            // Acts as a toggle: selecting an issue that is already downloading cancels the
            // download instead of starting a second one.
            boolean isDownloading = IssueDownloader.INSTANCE.isIssueDownloading( issue.uri );

            if ( !isDownloading ) {
                IssueDownloader.INSTANCE.download( issue.uri, this );
            }
            else {
                // selecting an issue that is already downloading cancels the download
                IssueDownloader.INSTANCE.cancelDownload( issue.uri, false );
            }
        } else {
            Log.verbose( "downloadOrOpenIssue request for " + issue.uri + ", but another already selected: " + mSelectedIssue );
        }
    }

    @Override
    public void onIssueReady( Uri issue, Intent intent )
    {
        // Called when we know that download for the issue is ready. Layout uri and mOpeningIssue
        // need to match as onIssueReady callback comes asynchronously.
        if ( mOpeningIssue != null && mOpeningIssue.uri.equals( issue ) && !mOpening && !isFinishing() ) {
            Log.debug("opening reading activity");
            LibraryAnalytics.write( LibraryEvent.create("Opened issue").withAttribute("ProductName", mOpeningIssue.getProductName()).withAttribute("IssueName", mOpeningIssue.getName()) );
            mOpening = true;

            // The reader receives the product tag and, when a profile exists, the spread selection
            // frame color.
            intent.putExtra("ProductTag", mOpeningIssue.getProductTag());

            if ( mUserProfile != null ) {
                intent.putExtra( "MaggioSpreadSelectionColor", mUserProfile.getColorsConfiguration().getSpreadSelectionFrameColor() );
            }

            startActivity( intent );
            // Clearing the opening issue makes any later ready callback for the same uri fall into
            // the mismatch branch.
            mOpeningIssue = null;
        } else {
            Log.debug("uri does not match expected, uri: " + issue + ", mOeningIssue: " + mOpeningIssue + ", or already opening: " + mOpening + ", or isFinishing(): " + isFinishing());
        }
    }

    @Override
    public void onAppConfigUpdated() {
        // Re-applies everything that depends on app config; the alert check uses the new config's
        // alert.
        configureUI();
        configureBookmarks();
        showAppConfigAlertIfNeeded(mUserProfile);

        if ( mNotificationsManager != null ) {
            // Notification registration is refreshed only once the manager has been created in
            // onCreate.
            mNotificationsManager.updateRegistration();
        }
    }

    private void configureBookmarks() {

        // Bookmarks are configured only when the app config has a bookmarks section with a url; a
        // malformed url prints a stack trace and leaves bookmarks unconfigured.
        if (mUserProfile != null && mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().bookmarksConfiguration != null) {
            String providerUrlString = mUserProfile.getAppConfig().bookmarksConfiguration.getUrl();

            if (providerUrlString != null) {
                URL providerUrl = null;

                try {
                    providerUrl = new URL(providerUrlString);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (providerUrl != null) {
                    // The authorization supplier reads the profile each time it is invoked, so it
                    // always returns the profile's current authorization.
                    BookmarksProviderHolder.INSTANCE.configure(providerUrl, AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), PreferenceManager.getDefaultSharedPreferences(this), new Function0<String>() {
                        @Override
                        public String invoke() {
                            return mUserProfile.getAuthorization();
                        }
                    });

                    refreshBookmarks();
                }
            }
        }
    }

    private void refreshBookmarks() {
        BookmarksProvider bookmarksProvider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();

        // The provider may be absent, in which case nothing is refreshed.
        if (bookmarksProvider != null) {
            bookmarksProvider.refresh();
        }
    }

    /**
     * Builds a dialog with a padded custom title view, text sized in pixels from a dimension
     * resource; configured buttons become list items that open their action url, and with no
     * buttons a single neutral button just dismisses. Returns true only if showing did not throw,
     * and the caller records the alert as shown only then.
     */
    public boolean showAlert(final AlertConfiguration alertConfiguration)
    {
        boolean success = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(alertConfiguration.title);
        int padding = getResources().getDimensionPixelSize(R.dimen.m_activity_horizontal_margin);
        titleView.setPadding(padding, padding, padding, padding);
        final int textSize = getResources().getDimensionPixelSize(R.dimen.m_alert_font_size);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        builder.setCustomTitle(titleView);

        final AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
        final int buttonCount = buttons != null ? buttons.length : 0;

        if (buttonCount > 0) {
            String[] titles = new String[buttonCount];

            for (int i = 0; i < buttonCount; i++) {
                titles[i] = buttons[i].title;
            }

            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes titles, which were built in the same order as buttons.
                    AlertConfiguration.Button button = buttons[which];
                    if (button.actionUrl != null) {
                        CommonIntentLauncher.openUrl(button.actionUrl, LibraryActivity.this);
                    }
                }
            });
        }
        else {
            builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        }

        try {
            builder.create().show();
            success = true;
        } catch (Exception e) {
            Log.error(e);
        }

        return success;
    }

    /* SpringboardCallbacks */
    @Override
    public void onSpringboardIssueSelected(String tabIdentifier)
    {
        // Tab identifiers with no adapter position log a warning and keep the current page.
        if ( mLibraryPageAdapter != null ) {
            int position = mLibraryPageAdapter.getItemPosition( tabIdentifier );
            if ( position == PagerAdapter.POSITION_NONE ) {
                Log.warn( "No position for tab identifier: " + tabIdentifier );
                return;
            }

            mViewPager.setCurrentItem( position, true );
        }
    }

    private void showAppConfigAlertIfNeeded(UserProfile userProfile) {

        // Nothing happens until an app config exists.
        AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }

        AlertConfiguration alertConfiguration = appConfig.alertConfiguration;
        String previousIdentifier = userProfile.getLastAlertIdentifier();

        // An alert without title or identifier is skipped with a warning and the stored identifier
        // is kept. Otherwise it is shown when its nag type is 0, when nothing is stored, or when
        // its identifier differs from the stored one: an alert "a" with a nonzero nag type shows
        // once, then not again while "a" stays stored.
        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
        } else if (alertConfiguration != null && (alertConfiguration.getNagType() == 0 || previousIdentifier == null || !alertConfiguration.identifier.equals(previousIdentifier))) {
            if (showAlert(alertConfiguration)) {
                userProfile.setLastAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null || alertConfiguration.identifier == null) {
            // With no alert configured the stored identifier is removed, so an alert that later
            // reappears with the same identifier is shown again.
            userProfile.removeLastAlertIdentifier();
        }
    }
}
