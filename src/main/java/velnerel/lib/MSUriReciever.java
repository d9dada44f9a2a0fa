/*
 * Callback that is handed a Uri through onReceive.
 */
package velnerel.lib;

import android.net.Uri;

public interface MSUriReciever {
    void onReceive(Uri uri);
}
