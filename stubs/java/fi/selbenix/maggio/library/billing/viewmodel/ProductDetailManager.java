/*
 * Stand-in for the Google Play in-app billing bridge of the purchase screen (no billing service can
 * be had here). It answers unpaid: the store offers no product, a purchase cannot start, a purchase
 * result is not processed and a restore finds nothing. The answers are posted to the main thread, so
 * they reach the screen after its first layout.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailManager {

	public interface Events {
		void onSingleProductsUpdating();

		void onSingleProductsReceived(List<InAppBillingProduct> products);

		void onSingleProductsFailed();

		void onSubscriptionProductsUpdating();

		void onSubscriptionProducts(ArrayList<InAppBillingProduct> products);

		void onSubscriptionProductsFailed();

		void onRestoreStarted();

		void onRestore(String purchaseDetails);

		void onRestoreFailed();

		void onStartPurchase();

		void onPurchaseStarted();

		void onStartPurchaseFailed();

		void onPurchaseProcessed(String purchaseDetails);

		void onPurchaseProcessingFailed();
	}

	private final Activity mActivity;
	private final Events mEvents;

	/**
	 * Only the single products are looked up: with none on offer, a second, subscription lookup
	 * would report the same failure again.
	 */
	public ProductDetailManager(Activity activity, String singleProductId, String bundleProductId,
		String[] subscriptionProductIds, Events events) {
		mActivity = activity;
		mEvents = events;
		post(new Runnable() {
			@Override
			public void run() {
				mEvents.onSingleProductsUpdating();
				mEvents.onSingleProductsReceived(new ArrayList<InAppBillingProduct>());
			}
		});
	}

	public void purchase(InAppBillingProduct product) {
		post(new Runnable() {
			@Override
			public void run() {
				mEvents.onStartPurchase();
				mEvents.onStartPurchaseFailed();
			}
		});
	}

	public void restore() {
		post(new Runnable() {
			@Override
			public void run() {
				mEvents.onRestoreStarted();
				mEvents.onRestoreFailed();
			}
		});
	}

	public void processPurchase(int resultCode, Intent data) {
		post(new Runnable() {
			@Override
			public void run() {
				mEvents.onPurchaseProcessingFailed();
			}
		});
	}

	public void unbind(Context context) {
	}

	private void post(Runnable answer) {
		// The decor view runs it after its next layout pass.
		mActivity.getWindow().getDecorView().post(answer);
	}
}
