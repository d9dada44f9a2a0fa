/* Stand-in for the ads library's mediation adapter (an ad service is not rebuilt here): a request's extras name it. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
