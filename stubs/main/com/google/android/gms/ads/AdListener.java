/* Stand-in for the ads library's listener (an ad service is not rebuilt here). */
package com.google.android.gms.ads;

public abstract class AdListener {
	/**
	 * Only the close callback is here; the library's listener also has load, open and failure
	 * callbacks.
	 */
	public void onAdClosed() {
	}
}
