/*
 * Stand-in for the messenger's link helper (outside code the app uses): it builds the messenger's
 * link intent and says whether any installed app takes it.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public class KakaoLink {
	final Context context;

	KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	static Intent linkIntent(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	public boolean isAvailableIntent() {
		return ArmActivity.isIntentAvailable(context, linkIntent(Uri.parse("kakaolink://sendurl")));
	}

	public void openKakaoAppLink(Activity activity, String strUrl, String strMessage, String strAppId,
			String strAppVer, String strAppName, String strEncoding, ArrayList<Map<String, String>> metaInfo) {
		Uri.Builder b = Uri.parse("kakaolink://sendurl").buildUpon()
				.appendQueryParameter("msg", strMessage)
				.appendQueryParameter("url", strUrl)
				.appendQueryParameter("appid", strAppId)
				.appendQueryParameter("appver", strAppVer)
				.appendQueryParameter("appname", strAppName)
				.appendQueryParameter("encoding", strEncoding);
		for (Map<String, String> m : metaInfo)
			for (Map.Entry<String, String> e : m.entrySet())
				b.appendQueryParameter(e.getKey(), e.getValue());
		activity.startActivity(linkIntent(b.build()));
	}
}
