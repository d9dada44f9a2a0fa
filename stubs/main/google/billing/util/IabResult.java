/* Stand-in for the in-app billing helper's result (outside code the app imports): a response code and its message. */
package google.billing.util;

public class IabResult {
	final int nResponse;
	final String strMessage;

	public IabResult(int nResponse, String strMessage) {
		this.nResponse = nResponse;
		this.strMessage = strMessage;
	}

	public int getResponse() { return nResponse; }
	public boolean isSuccess() { return nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return strMessage + " (response: " + nResponse + ")"; }
}
