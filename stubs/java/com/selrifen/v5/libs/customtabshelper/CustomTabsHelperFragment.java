// Stand-in for the vendored Custom Tabs helper fragment, which no registry serves: it opens a
// link in a Custom Tab when an installed browser offers Custom Tabs, else through the fallback.
package com.selrifen.v5.libs.customtabshelper;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;

public class CustomTabsHelperFragment extends Fragment {
    private static final String TAG = "CustomTabsHelperFragment";

    /** Adds the helper to the host fragment once and returns it. */
    public static CustomTabsHelperFragment attachTo(Fragment host) {
        FragmentManager fm = host.getChildFragmentManager();
        CustomTabsHelperFragment helper = (CustomTabsHelperFragment) fm.findFragmentByTag(TAG);
        if (helper == null) {
            helper = new CustomTabsHelperFragment();
            fm.beginTransaction().add(helper, TAG).commit();
        }
        return helper;
    }

    public static void open(Activity activity, CustomTabsIntent intent, Uri uri,
                            CustomTabsActivityHelper.CustomTabsFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            fallback.openUri(activity, uri);
            return;
        }
        intent.intent.setPackage(packageName);
        intent.launchUrl(activity, uri);
    }
}
