/*
 * Stand-in for the ads library's full-screen ad (an ad service is not rebuilt here). A load
 * finishes at once with an empty ad; show() displays nothing and closes it straight away, so the
 * game goes on as after a real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;
	private boolean bLoaded = false;

	public InterstitialAd(Context ctx) {
	}

	public void setAdUnitId(String strUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		bLoaded = true;
	}

	public boolean isLoaded() { return bLoaded; }

	/**
	 * Always false here; the library's ad is loading while a request is under way.
	 */
	public boolean isLoading() { return false; }

	public void show() {
		bLoaded = false;
		if (listener != null) listener.onAdClosed();
	}
}
