/*
 * Launch screen that decides when to hand over to LibraryActivity. onCreate takes one of three
 * paths: if the chosen SD-card storage is unavailable it blocks startup and asks the user to
 * switch to internal storage; a preview deployment starts at once; otherwise it listens for the
 * app configuration, requests a sync, and starts immediately if the app is already initialized.
 * onResume and the config callbacks retry the start. startLibraryActivity's flags ensure the
 * library is launched at most once, after which this activity finishes.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.StorageOption;

public class LaunchActivity extends AppCompatActivity implements LibraryApplication.AppConfigListener {

	private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
	private final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();

	/**
	 * Set once the library activity is launched, so the later triggers (onResume, config
	 * callbacks) do nothing.
	 */
	private boolean mLibraryActivityStarted = false;
	/**
	 * Once set, blocks every start path for the rest of this activity's life, including onResume.
	 */
	private boolean mShouldNotStartApp = false;
	private ProgressBar mProgressBar;
	private TextView mConnectionErrorLabel;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m_activity_launch);

		mProgressBar = (ProgressBar) findViewById(R.id.launch_activity_progress_bar);
		mConnectionErrorLabel = (TextView) findViewById(R.id.launch_activity_connection_error);

		hideActionBar();
		final UserProfile userProfile = UserProfile.newInstance(this);

		// The dialog's OK and cancel actions both switch storage to internal.
		if (DataStorage.isUsingSdCardStorageButIsNotAvailable(userProfile, this)) {
			mShouldNotStartApp = true;
			showStorageLocationChangeAlert(userProfile, this, mLocaleContext);
		} else if (LibraryDeployment.INSTANCE.isPreview()) {
			startLibraryActivity();
		} else {
			getLibraryApplication().setAppConfigListener(this);
			// The sync is requested before checking initialization, so either an already
			// initialized app or a later onAppConfigReceived leads to the start.
			mLibrarySync.syncAppConfig(true);
			startLibraryActivityIfPossible();
		}
	}

	private void hideActionBar() {
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		startLibraryActivityIfPossible();
	}

	@Override
	protected void onDestroy() {
		// Clears the listener so the application holds no callback into a destroyed activity.
		getLibraryApplication().setAppConfigListener(null);
		super.onDestroy();
	}

	private void startLibraryActivityIfPossible() {
		if (getLibraryApplication().isAppInitialized()) {
			startLibraryActivity();
		}
	}

	private void startLibraryActivity() {
		if (!mLibraryActivityStarted && !mShouldNotStartApp){
			mLibraryActivityStarted = true;

			// The listener is cleared before finishing, so later config events do not call back
			// into this activity.
			getLibraryApplication().setAppConfigListener(null);
			final Intent intent = new Intent(this, LibraryActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private static void showStorageLocationChangeAlert(final UserProfile userProfile, final Activity activity, final LocaleContext localeContext) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));
		builder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));
		builder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setStorageLocationToInternal(userProfile, activity);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				setStorageLocationToInternal(userProfile, activity);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void setStorageLocationToInternal(final UserProfile userProfile, final Activity activity) {
		SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
	}

	private LibraryApplication getLibraryApplication() {
		return (LibraryApplication) getApplication();
	}

	@Override
	public void onAppConfigReceived() {
		startLibraryActivity();
	}

	/**
	 * On failure the connection error text is shown and another sync is requested right away; a
	 * successful retry arrives through onAppConfigReceived.
	 */
	@Override
	public void onAppConfigDownloadFailed() {
		Assertions.assertTrue(mProgressBar != null);
		Assertions.assertTrue(mConnectionErrorLabel != null);
		mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_connection_error));
		mLibrarySync.syncAppConfig(true);
	}
}
