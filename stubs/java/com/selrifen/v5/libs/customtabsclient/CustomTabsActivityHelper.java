// Stand-in for the vendored Custom Tabs client helper, which no registry serves: only the
// fallback type that the SDK's screens implement.
package com.selrifen.v5.libs.customtabsclient;

import android.app.Activity;
import android.net.Uri;

public class CustomTabsActivityHelper {

    /** Opens a link when no installed browser offers Custom Tabs. */
    public interface CustomTabsFallback {
        void openUri(Activity activity, Uri uri);
    }
}
