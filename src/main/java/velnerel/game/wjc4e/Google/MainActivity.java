/*
 * Sets up the app's main activity: it stores a static reference to itself, fills in the ID fields
 * before the base class starts, and creates the CCC4 game view. It also shares that view through
 * CtrlBase.mGameView, which controls such as CtrlWMMenu read from their constructors. The same
 * class offers a text share chooser, per-key ad suppression flags kept in SharedPreferences, and
 * interstitial ad loading and display. Ad work is posted to the UI thread and skipped entirely
 * when CCC4.isAdFree() is true.
 */
package velnerel.game.wjc4e.Google;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;

public class MainActivity extends ArmActivity {
    /**
     * Set in onCreate, so it is null until the activity has been created.
     */
    public static MainActivity theMainActivity;
    
    @Override
	public void onCreate(Bundle savedInstanceState)	{
		theMainActivity = this; // For static classes

		// Assigned before super.onCreate so that they already hold these values when the base
		// class's onCreate runs.
		AID = "";
	    PID = "velnerel.game.wjc4e.Google"; // 自分のパッケージネーム
		CID = "YOUR_LICENSE_KEY";
        super.onCreate(savedInstanceState);

		mGameView = new CCC4(this, handler);

		// Must be set before any control is built; for example, the CtrlWMMenu constructor reads
		// mGameView.png.
		CtrlBase.mGameView = mGameView; //今作った
		setContentView(mGameView);			  
	}
    /**
     * Sends plain text with the app name as subject and the store page as body through the system
     * chooser.
     */
    public void Share() {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=velnerel.game.wjc4e.Google");

        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Each key has its own preferences file, package name + "." + key + ".AdInfo"; a key never
     * written reads as not blocked.
     */
    public boolean isAdBlocked(String strKey) {
        SharedPreferences sp = getSharedPreferences(getPackageName() + "." + strKey + ".AdInfo", MODE_PRIVATE);

        return sp.getBoolean("Do not Show", false);
    }

    public void blockAds(String strKey, boolean bBlock) {
        SharedPreferences sp = getSharedPreferences(getPackageName() + "." + strKey + ".AdInfo", MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("Do not Show", bBlock);
        // commit() writes synchronously, so the flag is on disk before this method returns.
        editor.commit();
    }

    /* Procedures for AdMob */
    private AdRequest requestAd;
    String TAG = "chartboost";
    private InterstitialAd interstitialAdmob = null;

    /**
     * Creates the ad object and its request once and reuses them. The close listener starts the
     * next load right away, and a load is started only if none is loaded or in progress, which
     * avoids duplicate requests.
     */
    public void prepareNextInterstitialAds() {
        if (CCC4.isAdFree()) return; // 広告なしの場合は何もしない。
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAdmob == null) {
                    // 创建插页广告
                    interstitialAdmob = new InterstitialAd(MainActivity.this);
                    interstitialAdmob.setAdUnitId(def.Admob_FullScreenUnitID);
                    //Admob全页面广告
                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            interstitialAdmob.loadAd(requestAd);
                        }
                    };
                    interstitialAdmob.setAdListener(adListener);
                    // 创建广告请求
                    final Bundle extras = new Bundle();
                    extras.putBoolean("is_designed_for_families", true);

                    requestAd = new AdRequest.Builder()
                            .addTestDevice("YOUR_TEST_DEVICE_ID")
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
                if (interstitialAdmob != null && !interstitialAdmob.isLoaded() && !interstitialAdmob.isLoading()) {
                    interstitialAdmob.loadAd(requestAd);
                }
            }
        });
        return;
    }

    /**
     * Shows only an ad that has already loaded; otherwise, including the first call before any ad
     * exists, it just starts a load, so nothing appears on that call.
     */
    public void ShowInterstitial() {
        if (CCC4.isAdFree()) return; // 広告なしの場合は何もしない。
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAdmob == null) { //再作成
                    prepareNextInterstitialAds();
                } else {
                    if (interstitialAdmob != null && interstitialAdmob.isLoaded()) {
                        // 显示插页广告
                        interstitialAdmob.show();
                    } else {
                        // Admob
                        prepareNextInterstitialAds();
                    }
                }
            }
        });
    }

}
