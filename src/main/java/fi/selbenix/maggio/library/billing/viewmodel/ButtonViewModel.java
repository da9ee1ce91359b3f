package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

/**
 * One button of the purchase screen. The type is 0 for sign in, 1 for restore, 2 for a single
 * product and 3 for a subscription; only the last two carry a product.
 */
public class ButtonViewModel
{
	private final String mTitle;
	private final InAppBillingProduct mProduct;
	private final int mType;

	public ButtonViewModel(String title, InAppBillingProduct product, int type)
	{
		mTitle = title;
		mProduct = product;
		mType = type;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public InAppBillingProduct getProduct()
	{
		return mProduct;
	}

	public int getType()
	{
		return mType;
	}
}
