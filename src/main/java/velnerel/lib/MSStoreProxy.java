/*
 * Holds one store purchase's details. On completion it records the charge with the server as
 * "RECORD" and turns off interstitial ads; a close without success resets the network timeout.
 */
package velnerel.lib;

import velnerel.game.wjc4e.Google.MainActivity;

public class MSStoreProxy {
	
	public MSNetwork NL = null;
	public String strItemName = "";
	public boolean bSuccess = false;
	public int nType,nPrice;
	public Object objParam;
	public String strPID;
	
	public void onItemPurchaseComplete() {
		NL.setTimeout(0);
		NL.sendServerChargePacket("RECORD",nPrice,strPID);
		MainActivity.theMainActivity.blockAds("Inter", true);
	}
	
	public void onClose(boolean bSuccess)
	{
		if ( !bSuccess ) NL.resetTimeout();
	}

	
}
