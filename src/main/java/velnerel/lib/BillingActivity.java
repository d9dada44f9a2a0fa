/*
 * Runs a single-item in-app purchase through the Google Play IabHelper and hands the outcome to an
 * InAppVerify instance. runBillService creates the helper and verifier once and waits for setup.
 * It then calls bill, which loads the verifier with the item, a fresh payload and the price, and
 * asks it to request billing. When the verifier reports ready, inventory is queried on the UI
 * thread: an owned copy of the SKU is consumed, otherwise the purchase flow is launched and a
 * matching purchase is consumed. A successful consume passes the purchase JSON and signature to
 * the verifier.
 */
package velnerel.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import google.billing.util.IabHelper;
import google.billing.util.IabResult;
import google.billing.util.Inventory;
import google.billing.util.Purchase;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingActivity extends Activity {
	/**
	 * Holds the last error text; the listeners set it only when the helper's debug log flag is on,
	 * while a failed setup always sets it and shows it.
	 */
	static String	resMsg;
	
	public static String	AID = "";// app's applicationId;
	/**
	 * Passed to the IabHelper constructor as its key, so it must be set before the first
	 * runBillService call.
	 */
	public static String	CID = ""; // BASE64_PUBLIC
	public static String	PID = ""; // PRODUCT_ID;
	
	public static MSStoreProxy tmpProxy = null;
	public static boolean	bInitChecked = false;
	
	/**
	 * Created on the first runBillService call; bill and every listener dereference it, so none of
	 * them may run before that.
	 */
	public InAppVerify		vproxy;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * Posts to the UI thread so billing callbacks on any thread can call it; the OK button only
     * dismisses the dialog.
     */
    protected void showDialog(final String strMsg)
    {
		this.runOnUiThread(new Runnable() {
		    public void run() {
				new AlertDialog.Builder(BillingActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(android.R.string.dialog_alert_title))
				.setMessage(strMsg)
				.setPositiveButton(getString(android.R.string.ok), null)
				.show();
		    }
		});
    }
    
    @Override
	protected void onDestroy() {
    	// Disposing releases the helper's billing connection, and then the whole process exits
    	// along with the activity.
    	if (mHelper != null) mHelper.dispose();
        mHelper = null;
        System.exit(1);
	}

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Picks processes by case-insensitive substring match on the process name: a process is killed
	 * unless an exclude entry matches, and an include match overrides the exclusion. With exclude
	 * {"game"} and include {"game.sync"}, "com.example.game" is kept while "com.example.game.sync"
	 * is killed; a null exclude array kills every listed process.
	 */
	public void killBackgroundProcess(String[] strExclude, String[] strInclude)
    {
    	ActivityManager		am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> listRAP = am.getRunningAppProcesses();
    	if (listRAP != null) {
    		for(ActivityManager.RunningAppProcessInfo e : listRAP) {
    			String strProcess = e.processName.toUpperCase(Locale.ENGLISH);
    			boolean bKill = true;
    			if (strExclude != null) {
                    for (String ex : strExclude) {
                        if (strProcess.contains(ex.toUpperCase(Locale.ENGLISH))) {
                            bKill = false;
                            break;
                        }
                    }
                }
                if (strInclude != null) {
                    for (String ex : strInclude) {
                        if (strProcess.contains(ex.toUpperCase(Locale.ENGLISH))) {
                            bKill = true;
                            break;
                        }
                    }
                }
                if (bKill) {
                    // Every package hosted in the chosen process is killed, since one process can
                    // carry several packages.
                    for (String pkgName : e.pkgList) {
                        am.killBackgroundProcesses(pkgName);
                    }
                }
            }
        }
    }
    
    /**
     * Null until the first runBillService call and reset to null in onDestroy; onActivityResult
     * dereferences it without a check.
     */
    IabHelper mHelper = null;
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    // Both consume paths end here, a fresh purchase and an older owned one, so the verifier
	    // receives them the same way.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        if (result.isSuccess()) {
	            vproxy.onItemPurchaseComplete(purchase.getOriginalJson(), purchase.getSignature());
	        }
	        else {
	            if (mHelper.mDebugLog) resMsg = "Error purchasing: " + result;
	            // Uses Activity's id-based showDialog, not the String overload above, so the
	            // dialog shown comes from onCreateDialog.
	            showDialog(1);
	            vproxy.onError(0);
	        }
	    }
	};
    
    // Receving a purchase notification
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    	= new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    		if (result.isFailure()) {
    			// A user cancel only reports the error to the verifier and shows no dialog.
    			if (result.getResponse() == -1005) // cancelled by user
    				vproxy.onError(0);
    			else {
    				if (mHelper.mDebugLog) resMsg = "Error purchasing: " + result;
    				showDialog(1);
    				vproxy.onError(0);
    			}
    		}
    		else {
    			// Reject a purchase whose SKU or payload does not match the request
    			if (!purchase.getSku().equals(vproxy.strPID) || !purchase.getDeveloperPayload().equals(vproxy.strPayload)) {
    				// The payload test works because bill stores a new random UUID for each
    				// request; a purchase from another request or SKU stops here and is not
    				// consumed.
    				vproxy.onError(1);
    				return;
    			}
    			else {
    				// Call consume
    				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    			}
    		}
    	}
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
		= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
				if (result.isFailure()) {
		            if (mHelper.mDebugLog) resMsg = "Error purchasing: " + result;
		            showDialog(1);
		            vproxy.onError(0);
		        }
		        else
		        // An owned purchase of this SKU is consumed before buying it again
		        if (inventory.hasPurchase(vproxy.strPID)) {
		            // The consume listener then reports this older purchase as complete, and no
		            // new purchase flow is launched in this pass.
		            mHelper.consumeAsync(inventory.getPurchase(vproxy.strPID), mConsumeFinishedListener);
		        }
		        	else 
		        		mHelper.launchPurchaseFlow(BillingActivity.this, vproxy.strPID, 10001, 
		        				mPurchaseFinishedListener, vproxy.strPayload);
		}
	};
	
    /**
     * Returns false only when the helper exists and an async operation is running, so a second tap
     * during an open purchase flow is ignored. On the first call it returns true at once, before
     * setup finishes, and a setup failure shows up only as a dialog.
     */
    protected boolean runBillService(final Object proxy)
    {
    	boolean ret = true;
    	if (mHelper != null) {
    		if (mHelper.mAsyncInProgress) ret = false; // ignore re-entry: do nothing
    		else ret = bill(proxy);
    	}
    	else {
    		// The verifier and helper are built together here and reused by every later call.
    		vproxy = new InAppVerify(NetworkResponse.GameType.ChessPremier, this, true);
    		
			mHelper = new IabHelper(this, BillingActivity.CID);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess())
						resMsg = "Problem setting up in-app billing: " + result;
					else {
						bill(proxy);
						return;
					}
					// Reached only when setup failed, since the success branch returns first.
					showDialog(BillingActivity.resMsg);
				}
			});
    	}
		return ret;
	}
	
    /**
     * Starts one purchase request and always returns true. The proxy gets onItemPurchaseComplete
     * only when the verifier reports success, and onClose with that result in both cases.
     */
    private boolean bill(final Object proxy)
    {
		((MSStoreProxy)proxy).bSuccess = false;
		vproxy.strItemName	= ((MSStoreProxy)proxy).strItemName;
		vproxy.strPayload	= UUID.randomUUID().toString();
		vproxy.strPID		= ((MSStoreProxy)proxy).strPID;
		vproxy.nPrice		= ((MSStoreProxy)proxy).nPrice;
    	vproxy.requestBilling(new InAppVerify.InAppProcess() {
    		public void onPurchased(InAppVerify inapp, boolean bResult)
    		{
    			if (bResult) ((MSStoreProxy)proxy).onItemPurchaseComplete();
    			((MSStoreProxy)proxy).onClose(bResult);
    		}
    		public void onReady()
    		{
    			// The inventory query is posted so that it starts from the UI thread whichever
    			// thread onReady runs on.
    			BillingActivity.this.runOnUiThread(new Runnable() {
					public void run() {mHelper.queryInventoryAsync(mGotInventoryListener);}
						});
    		}
    		});
    	return true;
    }
	
	// Billing response handling
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true when the result belongs to its purchase flow; any other result
		// goes to the base class.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
