/*
 * Stand-in for the in-app billing helper (outside code the app imports; the store itself is not
 * here). Setup succeeds and nothing is owned. A purchase flow ends unpaid, as if the buyer
 * cancelled, unless a test's own call to answerPaid(true) makes it return a purchase of the asked
 * SKU and payload; an owned purchase is consumed on request.
 */
package google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static boolean bAnswerPaid = false;

	public boolean mDebugLog = false;
	public boolean mAsyncInProgress = false;
	final Inventory inventory = new Inventory();

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String strPublicKey) {
	}

	/** For tests only: whether the next purchase flows are paid. */
	public static void answerPaid(boolean bPaid) {
		bAnswerPaid = bPaid;
	}

	/**
	 * The listener is called at once here; the library's helper calls it only after the billing
	 * service binds.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String strSku, int nRequestCode,
			OnIabPurchaseFinishedListener listener, String strPayload) {
		if (bAnswerPaid) {
			Purchase p = new Purchase(strSku, strPayload, UUID.randomUUID().toString());
			inventory.purchases.put(strSku, p);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean bOwned = inventory.purchases.remove(purchase.getSku()) != null;
		listener.onConsumeFinished(purchase, bOwned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(8, "Item not owned: " + purchase.getSku()));
	}

	/**
	 * Always false here; the library's helper takes results with its own request code and returns
	 * true for them.
	 */
	public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
