package velnerel.lib;

import android.app.Activity;

import velnerel.game.closing.R;

/**
 * Asks the purchase-verify server whether billing is ready and whether a purchase is valid, and
 * reports both through the InAppProcess of the running request.
 */
public class InAppVerify {
	/**
	 * onPurchased ends every request, true only when the server accepted the receipt; onReady only
	 * means billing may go on to the store.
	 */
	public interface InAppProcess {
		void onPurchased(InAppVerify inapp, boolean bResult);
		void onReady();
	}

	public String strItemName, strPayload, strPID;
	public int nPrice;

	final NetworkResponse.GameType game;
	final Activity activity;
	final boolean bShowResult;
	/**
	 * Replaced by each requestBilling, so a late answer from an earlier request reaches whatever
	 * process is set at the time.
	 */
	InAppProcess process;

	public InAppVerify(NetworkResponse.GameType game, Activity activity, boolean bShowResult) {
		this.game = game;
		this.activity = activity;
		this.bShowResult = bShowResult;
	}

	/**
	 * Asks the server whether it takes purchases now; when it does, the process goes on to the
	 * store, else the request ends unpaid.
	 */
	public void requestBilling(InAppProcess process) {
		this.process = process;
		// Only the object is made here; the server's answer arrives through onReady.
		new NetworkResponse() {
			@Override
			public void onReady(int kind) {
				if (kind == NOERROR) InAppVerify.this.process.onReady();
				else finish(kind == SERVER_MAINTENANCE ? R.string.InAppResult2 : R.string.InAppResult3, false);
			}
		};
	}

	/**
	 * The store's receipt goes to the server; only its verdict makes the purchase count.
	 */
	public void onItemPurchaseComplete(String strJson, String strSignature) {
		// nPrice must be set before this call, as it goes with the receipt.
		new NetworkResponse(game, nPrice, strJson, strSignature) {
			@Override
			public void onVerified(int kind) {
				if (kind == NOERROR) finish(R.string.InAppResult0, true);
				else finish(kind == VERIFY_FAILURE ? R.string.InAppResult4 : R.string.InAppResult3, false);
			}
		};
	}

	/**
	 * 0: the store failed or was cancelled, 1: the store answered for another request.
	 */
	public void onError(int nError) {
		finish(nError == 0 ? R.string.InAppResult1 : R.string.InAppResult4, false);
	}

	/**
	 * The message shows only when bShowResult is set; the process is told in every case.
	 * requestBilling must have run before, or process is null here.
	 */
	void finish(int idMsg, boolean bResult) {
		if (bShowResult) GameView.showBriefMsg(activity.getString(idMsg));
		process.onPurchased(this, bResult);
	}
}
