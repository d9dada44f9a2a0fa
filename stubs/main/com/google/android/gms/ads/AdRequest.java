/* Stand-in for the ads library's request (an ad service is not rebuilt here): it carries nothing. */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * Arguments are ignored here; the library's builder puts test devices and network extras
		 * into the request.
		 */
		public Builder addTestDevice(String strDeviceId) { return this; }
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, android.os.Bundle networkExtras) { return this; }
		public AdRequest build() { return new AdRequest(); }
	}
}
