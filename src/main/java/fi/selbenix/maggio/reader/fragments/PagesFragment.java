/*
 * Shows the issue named by the presentation identifier argument in a spread pager, and saves and
 * restores the reader's page. onCreate looks up the issue through Maggio and picks a starting page
 * from shared preferences. onCreateView inflates the layout once, builds the pager adapter and
 * hands it that page. The root view and adapter outlive view destruction, so later onCreateView
 * calls only refresh orientation. While no adapter exists, the current page lives in
 * mPendingCurrentPage. It is read back from the adapter in onDestroyView and saved to preferences
 * in onPause.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.richiekit.Log;

public class PagesFragment extends Fragment {
	public static final int NAVIGATION_BAR_THICKNESS = 60;

	/**
	 * Receives the clicked grid button view from the click handler set up in onCreateView.
	 */
	public interface GridButtonListener {
		void onShowGridToc( View view );
	}

	// Model
	private IssueViewModel mIssue;

	// Rendering rules
	private RuleEngine mRuleEngine;

	// Views and Adapters
	private View mRootView;

	private SpreadPager mSpreadPager;
	private PagesPagerAdapter mPagesPagerAdapter;

	// Listeners
	private GridButtonListener mGridButtonListener;

	/**
	 * Page to apply once the adapter exists. It is set from preferences in onCreate, by
	 * setCurrentPage before the adapter exists, and from the adapter in onDestroyView.
	 */
	private PageViewModel mPendingCurrentPage;
	private SharedPreferences mPrefs;

	public static PagesFragment newInstance( String issuePresentationIdentifierKey ) {
		PagesFragment fragment = new PagesFragment();

		Bundle args = new Bundle();
		args.putString( "MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifierKey );

		fragment.setArguments( args );

		return fragment;
	}

	public void setGridButtonListener( GridButtonListener listener ) {
		mGridButtonListener = listener;
	}

	public PagesFragment() {
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// When the activity is finishing, nothing is looked up, so mIssue, mRuleEngine and mPrefs
		// stay null.
		if ( !getActivity().isFinishing() ) {
			String issuePresentationIdentifier = getArguments().getString( "MaggioReaderIssuePresentationIdentifier" );

			Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo( issuePresentationIdentifier );
			if ( presentationInfo == null ) {
				Log.error( "No presentation info." );
				getActivity().finish();
				return;
			}

			mIssue = presentationInfo.getIssue();
			mRuleEngine = Maggio.getInstance().getRuleEngine();

			mPrefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );

			// The saved index is per issue guid, defaults to 0 and is capped at the last page; a
			// saved 12 with 10 pages gives 9.
			int pageIndex = Math.min( mIssue.pageCount() - 1, mPrefs.getInt( "lastPageIndex." + mIssue.getGuid(), 0 ) );
			mPendingCurrentPage = mIssue.getPage( pageIndex );
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );

		Log.info( "onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation );

		updateOrientation();
		updateLayout();
	}

	@SuppressLint( "InflateParams" )
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		if ( getActivity().isFinishing() ) {
			return null;
		}

		// Inflated only once and kept; onDestroyView removes it from its parent so it can be
		// returned again here.
		if ( mRootView == null ) {
			mRootView = inflater.inflate( R.layout.fragment_pages, null );

			if ( mSpreadPager == null ) {
				mSpreadPager = (SpreadPager) mRootView.findViewById( R.id.maggioReaderSpreadsPager );
				mSpreadPager.setPageMargin( 50 );
				mSpreadPager.setOffscreenPageLimit( 1 );
			}

			if ( IssueReadingActivity.DEBUG_COLOR_VIEWS ) {
				mSpreadPager.setBackgroundColor( Color.BLUE );
			}

			if ( mPagesPagerAdapter == null ) {
				mPagesPagerAdapter = new PagesPagerAdapter( getActivity().getFragmentManager(), mRuleEngine, getArguments().getString( "MaggioReaderIssuePresentationIdentifier" ), mIssue, mSpreadPager );
			}

			// updateOrientation does nothing until mPagesPagerAdapter exists, so it has to run
			// after the adapter is created.
			updateOrientation();

			// The pending page is handed over once and then cleared, after which getCurrentPage
			// reads from the adapter.
			if ( mPendingCurrentPage != null ) {
				mPagesPagerAdapter.setCurrentPage( mPendingCurrentPage, null );
				mPendingCurrentPage = null;
			}

			View showThumbnailGridButton = mRootView.findViewById( R.id.show_thumbnail_grid_button );
			showThumbnailGridButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					if ( mGridButtonListener != null ) {
						mGridButtonListener.onShowGridToc( v );
					}
				}
			} );
		} else {
			// For a reused root view, only orientation is refreshed, since updateLayout does
			// nothing.
			updateOrientation();
			updateLayout();
		}

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		if ( mPagesPagerAdapter != null ) {
			// Captures the adapter's page before telling it the view is leaving the window.
			mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();
			mPagesPagerAdapter.viewRemovedFromWindow();
		}

		// The kept root view must lose its old parent before a later onCreateView can return it to
		// a new container.
		if ( mRootView != null ) {
			( (ViewGroup) mRootView.getParent() ).removeView( mRootView );
		}

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		updateOrientation();
		updateLayout();
		super.onStart();

		// These are null when onCreate skipped setup because the activity was finishing or
		// presentation info was missing.
		if ( mRuleEngine != null ) {
			mRuleEngine.setViewMode( RuleEngine.ViewMode.PAGES );
		}

		if ( mPagesPagerAdapter != null ) {
			mPagesPagerAdapter.onAppear();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if ( mPagesPagerAdapter != null ) {
			mPagesPagerAdapter.onStop();
			// When the activity is finishing, the adapter is destroyed right after being stopped.
			if ( getActivity().isFinishing() ) {
				mPagesPagerAdapter.onDestroy();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( mPagesPagerAdapter != null ) {
			mPagesPagerAdapter.onDestroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if ( mPagesPagerAdapter == null ) {
			return;
		}

		// Written under the same per-issue key that onCreate reads, so reopening the issue resumes
		// here; apply saves in the background.
		int pageIndex = mPagesPagerAdapter.getCurrentPage().getIndexInIssue();

		mPrefs.edit()
				.putInt( "lastPageIndex." + mIssue.getGuid(), pageIndex)
				.apply();
	}

	public PageViewModel getCurrentPage() {
		// Before the adapter exists, this returns the page that is waiting to be applied.
		return mPagesPagerAdapter != null ? mPagesPagerAdapter.getCurrentPage() : mPendingCurrentPage;
	}

	private void updateLayout() {
		// Intentionally a no-op.
	}

	/**
	 * Throws IllegalStateException without an issue; otherwise the adapter picks the orientation
	 * from the default display, the configuration and the issue.
	 */
	private Issue.Orientation orientationForIssue() {
		if ( mIssue == null ) {
			throw new IllegalStateException( "Must have issue" );
		}

		return PagesPagerAdapter.orientationForIssue( getActivity().getWindowManager().getDefaultDisplay(), getActivity().getResources().getConfiguration(), mIssue );
	}

	private void updateOrientation() {
		if ( mPagesPagerAdapter != null ) {
			mPagesPagerAdapter.onOrientationChange( orientationForIssue() );
		}
	}

	/**
	 * Before the adapter exists, the page is queued for onCreateView, and the gesture description
	 * is dropped because onCreateView passes null.
	 */
	public void setCurrentPage( PageViewModel page, String gestureDescription ) {
		if ( mPagesPagerAdapter != null ) {
			mPagesPagerAdapter.setCurrentPage( page, gestureDescription );
		} else {
			mPendingCurrentPage = page;
		}
	}
}
