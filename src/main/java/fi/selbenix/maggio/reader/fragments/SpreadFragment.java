/*
 * Shows one spread of an issue in a SpreadView, with the spread index and presentation identifier
 * passed as arguments by newInstance. onAttach looks up the issue and spread through Maggio.
 * onCreateView builds a new SpreadView each time and fills it only if setOrientation has already
 * supplied a valid orientation. setOrientation and setForceOnePageLayout store their value and
 * pass it to the view when one exists. The one-page flag is also written back into the arguments
 * so onAttach reads it again. recycle releases the view and drops the model references.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;
import fi.selbenix.richiekit.Log;

public class SpreadFragment extends Fragment {
	private static final String ARG_SPREAD_INDEX = "spread_index";
	private static final String ARG_IN_ONE_PAGE_PORTRAIT_MODE = "in_one_page_portrait_mode";

	// Model
	private IssueViewModel mIssue;
	/**
	 * Null until onAttach has looked it up, and null again after recycle.
	 */
	private SpreadViewModel mSpread;

	// View
	private SpreadView mSpreadView;

	// Settings
	private boolean mInOnePagePortraitMode;

	// Layout
	private Issue.Orientation mOrientation = Issue.Orientation.INVALID;

	/**
	 * Kept so that onCreateView can attach it to each new SpreadView.
	 */
	private ZoomView.ZoomViewListener mZoomViewListener;

	public static SpreadFragment newInstance( int spreadIndex, String issuePresentationIdentifierKey ) {
		SpreadFragment fragment = new SpreadFragment();

		Bundle args = new Bundle();
		args.putInt( ARG_SPREAD_INDEX, spreadIndex );
		args.putString( "MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifierKey );
		args.putBoolean( ARG_IN_ONE_PAGE_PORTRAIT_MODE, false );

		fragment.setArguments( args );
		return fragment;
	}

	public SpreadFragment() { }

	public void setZoomViewListener( ZoomView.ZoomViewListener listener ) {
		mZoomViewListener = listener;
	}

	public SpreadViewModel getSpread() {
		return mSpread;
	}

	public void setForceOnePageLayout( boolean forceOnePageLayout ) {
		// Also written into the arguments so that a recreated fragment gets it back in onAttach.
		getArguments().putBoolean( ARG_IN_ONE_PAGE_PORTRAIT_MODE, forceOnePageLayout );
		mInOnePagePortraitMode = forceOnePageLayout;

		if ( mSpreadView != null ) {
			mSpreadView.setForceOnePageLayout( mInOnePagePortraitMode );
		}
	}

	public void recycle() {
		if ( mSpreadView != null ) {
			mSpreadView.recycle();
			mSpreadView = null;
		}
		mIssue = null;
		mSpread = null;
	}

	private Issue.Orientation getOrientation() {
		// INVALID is the starting value, so calling this before setOrientation throws.
		if ( mOrientation == Issue.Orientation.INVALID ) {
			throw new IllegalStateException( "Orientation must be valid" );
		}

		return mOrientation;
	}

	/**
	 * May be called before the view exists; onCreateView then applies the stored orientation.
	 */
	public void setOrientation( Issue.Orientation orientation ) {
		mOrientation = orientation;

		if ( mSpreadView != null ) {
			// Applies the fragment's spread with the new orientation and keeps the view's
			// interactive flag, or makes it interactive if it had no spread yet.
			mSpreadView.set( mSpread, mOrientation, mSpreadView.getSpread() == null || mSpreadView.isInteractive() );
		}
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );

		// When the activity is finishing, mIssue and mSpread stay null, so onCreateView leaves the
		// new view unfilled.
		if ( activity.isFinishing() ) {
			return;
		}

		int spreadIndex = getArguments().getInt( ARG_SPREAD_INDEX );
		String issuePresentationIdentifier = getArguments().getString( "MaggioReaderIssuePresentationIdentifier" );
		mInOnePagePortraitMode = getArguments().getBoolean( ARG_IN_ONE_PAGE_PORTRAIT_MODE );

		Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo( issuePresentationIdentifier );
		if ( presentationInfo == null ) {
			Log.error( "No presentation info." );
			activity.finish();
			return;
		}

		mIssue = presentationInfo.getIssue();
		mSpread = mIssue.getSpread( spreadIndex );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		mSpreadView = new SpreadView( getActivity(), 2 );
		mSpreadView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		mSpreadView.setForceOnePageLayout( mInOnePagePortraitMode );

		// The view gets a spread only when both a spread and a valid orientation exist; otherwise
		// a later setOrientation fills it as interactive.
		if ( mSpread != null && mOrientation != null && mOrientation != Issue.Orientation.INVALID ) {
			mSpreadView.set( mSpread, getOrientation(), true );
		}
		mSpreadView.setZoomViewListener( mZoomViewListener );

		return mSpreadView;
	}

	// Stores a placeholder entry in the saved state.
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
		super.onSaveInstanceState( outState );
	}
}
