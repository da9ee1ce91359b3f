/*
 * Turns product-loading, restore and purchase callbacks into screen state for a billing view. It
 * starts with sign-in and restore buttons, waits until both the single-product and subscription
 * loads have finished, then appends their buttons and publishes the full layout through
 * Events.onInitialLayout. Two updating flags and a fatal-error flag shared by the callbacks decide
 * when that moment comes and whether it comes at all. Restore and purchase callbacks mostly toggle
 * the busy indicator and forward results or errors.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

public class ViewModel implements ProductDetailManager.Events
{
	public interface Events
	{
		void onBusy(boolean isBusy);

		void onInitialLayout(String title, String issueDescription, String purchasesDescription, List<ButtonViewModel> buttons);

		void onNonFatalError(FailureReason reason, String message);

		void onFatalError(FailureReason failureReason, String message);

		void onAlert(FailureReason failureReason, String message);

		void onPurchase(String issueId);

		void onRestore(String issueId);
	}

	/**
	 * Buttons in display order: the initial buttons first, then the single and subscription
	 * buttons appended by postInitialLayout. The last argument of each ButtonViewModel built in
	 * this class marks its kind: 0 sign-in, 1 restore, 2 single purchase, 3 subscription.
	 */
	private final List<ButtonViewModel> mButtons = new ArrayList<>();
	private final StringProvider mStringProvider;
	private final Events mEvents;
	private final boolean mDisplayLogin;
	private boolean mFatalErrorDuringUpdate;
	private boolean mSingleProductUpdating;
	private List<ButtonViewModel> mSingleButtons;
	private boolean mSubscriptionProductsUpdating;
	private List<ButtonViewModel> mSubscriptionButtons;

	public enum FailureReason
	{
		/** an error occurred during the purchase */
		PURCHASE,

		/** an error occurred during the restore */
		RESTORE,

		/** an error occurred during the product retrieval */
		PRODUCT_INFO_RETRIEVAL
	}

	public ViewModel(StringProvider stringProvider, boolean displayLogin,
		Events events)
	{
		mStringProvider = stringProvider;
		mEvents = events;
		mDisplayLogin = displayLogin;
		createInitialButtons(mStringProvider, mDisplayLogin);
	}

	private void createInitialButtons(final StringProvider stringProvider, boolean displayLogin)
	{
		if (displayLogin)
			mButtons.add(new ButtonViewModel(stringProvider.getSignInButtonTitle(), null, 0));

		mButtons.add(new ButtonViewModel(stringProvider.getRestoreButtonTitle(), null, 1));
	}

	/**
	 * The layout is published only when neither product list is still loading and no fatal error
	 * occurred. For example, if single products arrive while subscriptions are still loading,
	 * nothing happens until the subscription callback clears its flag too.
	 */
	private void checkUpdatingState()
	{
		if (mFatalErrorDuringUpdate || mSingleProductUpdating || mSubscriptionProductsUpdating)
			return;
		// Update complete
		postInitialLayout();
	}

	private void postInitialLayout()
	{
		if (mSingleButtons != null)
			mButtons.addAll(mSingleButtons);
		if (mSubscriptionButtons != null)
			mButtons.addAll(mSubscriptionButtons);
		mEvents.onInitialLayout(mStringProvider.getTitle(),
			mStringProvider.getIssueDrescription(), mStringProvider.getPurchasesDescription(), mButtons);
		mEvents.onBusy(false);
	}


	// SingleProducts

	@Override
	public void onSingleProductsUpdating()
	{
		// Busy is raised only by the first of the two loads to start, so overlapping loads send a
		// single onBusy(true).
		mSingleProductUpdating = true;
		if (!mSubscriptionProductsUpdating)
			mEvents.onBusy(true);
	}

	@Override
	public void onSingleProductsReceived(List<InAppBillingProduct> products)
	{
		mSingleButtons = new ArrayList<>();
		if (products.size() > 0)
		{
			ButtonViewModel subscriptionButton;
			for (InAppBillingProduct p : products)
			{
				subscriptionButton = new ButtonViewModel(mStringProvider.getSinglePurchaseButtonTitle(p), p,
					2);
				mSingleButtons.add(subscriptionButton);
			}
		}
		else
		{
			// With sign-in shown, an empty list is reported as non-fatal and the layout is still
			// published. Without sign-in, the load is treated as failed, which sets the fatal flag
			// so that the checkUpdatingState call below publishes nothing.
			if (mDisplayLogin)
			{
				mEvents.onNonFatalError(ViewModel.FailureReason.PRODUCT_INFO_RETRIEVAL,
					mStringProvider.getSingleProductUpdateFailed());
			}
			else
			{
				onSingleProductsFailed();
			}
		}


		mSingleProductUpdating = false;
		checkUpdatingState();
	}

	@Override
	public void onSingleProductsFailed()
	{
		mSingleProductUpdating = false;
		// Sets the flag that stops checkUpdatingState from posting the layout. Busy is cleared
		// directly here because postInitialLayout, which would otherwise clear it, will not run.
		mFatalErrorDuringUpdate = true;
		mEvents.onBusy(false);
		mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
	}


	// SubscriptionProducts

	@Override
	public void onSubscriptionProductsUpdating()
	{
		mSubscriptionProductsUpdating = true;
		if (!mSingleProductUpdating)
			mEvents.onBusy(true);
	}

	@Override
	public void onSubscriptionProducts(ArrayList<InAppBillingProduct> products)
	{
		mSubscriptionButtons = new ArrayList<>();
		if (products.size() > 0)
		{
			String title;
			ButtonViewModel subscriptionButton;
			for (InAppBillingProduct p : products)
			{
				title = mStringProvider.getSubscriptionProductButtonTitle(p);
				subscriptionButton = new ButtonViewModel(title, p, 3);
				mSubscriptionButtons.add(subscriptionButton);
			}
		}
		else
		{
			// Same empty-list rule as for single products, using the subscription error text.
			if (mDisplayLogin)
			{
				mEvents.onNonFatalError(ViewModel.FailureReason.PRODUCT_INFO_RETRIEVAL,
					mStringProvider.getSubscriptionProductUpdateFailed());
			}
			else
			{
				onSubscriptionProductsFailed();
			}
		}

		mSubscriptionProductsUpdating = false;
		checkUpdatingState();
	}

	@Override
	public void onSubscriptionProductsFailed()
	{
		mSubscriptionProductsUpdating = false;
		mFatalErrorDuringUpdate = true;
		mEvents.onBusy(false);
		mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
	}


	// Restore

	@Override
	public void onRestoreStarted()
	{
		mEvents.onBusy(true);
	}

	@Override
	public void onRestore(String issueId)
	{
		mEvents.onBusy(false);
		mEvents.onRestore(issueId);
	}

	@Override
	public void onRestoreFailed()
	{
		mEvents.onBusy(false);
		mEvents.onNonFatalError(FailureReason.RESTORE, mStringProvider.getRestoreFailed());

	}

	// Purchase

	@Override
	public void onStartPurchase()
	{
		mEvents.onBusy(true);
	}

	/**
	 * Clears the busy state set by onStartPurchase once the purchase flow is under way. Completion
	 * and processing errors arrive later through the two callbacks below, which do not touch busy.
	 */
	@Override
	public void onPurchaseStarted()
	{
		mEvents.onBusy(false);
	}

	@Override
	public void onStartPurchaseFailed()
	{
		mEvents.onBusy(false);
		mEvents.onAlert(FailureReason.PURCHASE, mStringProvider.getStartPurchaseFailed());
	}

	@Override
	public void onPurchaseProcessed(String issueId)
	{
		mEvents.onPurchase(issueId);
	}

	@Override
	public void onPurchaseProcessingFailed()
	{
		mEvents.onNonFatalError(FailureReason.PURCHASE, mStringProvider.getPurchaseProcessingFailed());
	}
}
