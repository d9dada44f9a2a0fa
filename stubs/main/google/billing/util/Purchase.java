/* Stand-in for the in-app billing helper's purchase record (outside code the app imports). */
package google.billing.util;

public class Purchase {
	final String strSku, strPayload, strJson, strSignature;

	Purchase(String strSku, String strPayload, String strToken) {
		this.strSku = strSku;
		this.strPayload = strPayload;
		this.strJson = "{\"productId\":\"" + strSku + "\",\"developerPayload\":\"" + strPayload
				+ "\",\"purchaseToken\":\"" + strToken + "\"}";
		// Empty here; the store gives each purchase a signature of its JSON.
		this.strSignature = "";
	}

	public String getSku() { return strSku; }
	public String getDeveloperPayload() { return strPayload; }
	public String getOriginalJson() { return strJson; }
	public String getSignature() { return strSignature; }
}
