/*
 * Hosts the sign-in screen: a tab pager whose first page is a login form and second a registration
 * form, plus a close button and a help menu. A factory stores the starting tab in the arguments,
 * onCreate reads it back and prepares the Custom Tabs settings, and onCreateView builds the pager
 * and wires the buttons. The starting tab index is kept for the fragment's whole life. When the
 * close button is tapped and again in onDestroy, it decides whether the close event is posted on
 * the event bus. Help-menu entries open the dialer or open a URL in a Custom Tab, falling back to
 * any app that can view the link.
 */
package com.selrifen.v5.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.cocosw.bottomsheet.BottomSheet;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.eventbus.EventBus;

/**
 * the fragment display when login
 */

public final class EntryFragment extends BaseFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageButton btnClose;
    private ImageButton btnSupport;
    private ImageView ivLogo;
    /**
     * Tab shown first, 0 for login and 1 for register. It is set once from the arguments and not
     * updated when the user swipes, so it records where the screen started, not where it is now.
     */
    private int viewPagerCurentItem;
    private GamotaPreferencesHelper preferenceHelper;

    /**
     * The screen is expected to be created through this factory, because onCreate reads the
     * arguments without a null check; for example, NewInstance(1) opens on the register tab.
     */
    public static EntryFragment NewInstance(int viewPagerCurentItem) {
        Bundle args = new Bundle();
        args.putInt("viewPagerCurentItem", viewPagerCurentItem);
        EntryFragment fragment = new EntryFragment();
        fragment.setArguments(args);
        return fragment;
    }


    // use to open url
    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    private CustomTabsIntent mCustomTabsIntent;
    /**
     * Used when no Custom Tabs browser can handle the link: it hands the URI to any app that can
     * view it, and if none exists it only logs the exception, so the tap does nothing.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key falls back to 0, the login tab.
        viewPagerCurentItem = getArguments().getInt("viewPagerCurentItem", 0);
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        // Built once and reused for every help link: it hides the URL bar on scroll, tints the
        // toolbar blue and hides the page title.
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(mContext, R.color.blue))
                .setShowTitle(false)
                .build();

        // Supplies the support phone number and the help URLs read in showHelp.
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mParent = inflater.inflate(R.layout.com_gamota_fragment_entry, container, false);
        ButterKnife.bind(this, mParent);

        viewPager = ButterKnife.findById(mParent, R.id.com_gamota_pager);
        tabLayout = ButterKnife.findById(mParent, R.id.com_gamota_tabs);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);
        btnSupport = ButterKnife.findById(mParent, R.id.com_gamota_btn_help);
        ivLogo = ButterKnife.findById(mParent, R.id.com_gamota_logo);

        // The logo is shown only in landscape and removed from the layout in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ivLogo.setVisibility(View.VISIBLE);
        } else {
            ivLogo.setVisibility(View.GONE);
        }

        // The child fragment manager makes the login and register pages belong to this fragment,
        // so they are torn down with it.
        EntryPagerAdapter adapter = new EntryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Set before setupWithViewPager so that the tab strip selects the page that is already
        // current.
        viewPager.setCurrentItem(viewPagerCurentItem);
        tabLayout.setupWithViewPager(viewPager);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host-app callback is optional and is skipped when none is registered.
                if (SelriFen.getInstance().sdkCallback != null) {
                    SelriFen.getInstance().sdkCallback.onCloseLoginView();
                }
                // The close event is posted only when the screen started on the login tab.
                // Finishing the activity also destroys this fragment, so onDestroy then posts the
                // same event a second time.
                if (viewPagerCurentItem == 0) {
                    EventBus.getDefault().post("close_login_view", "CloseLoginViewSuccess");
                }
                getActivity().finish();
            }
        });


        // The help button starts hidden; its listener is still attached, so making the button
        // visible is enough to enable the help sheet.
        btnSupport.setVisibility(View.GONE);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
        return mParent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers every path that destroys the fragment, not only the close button, for screens
        // opened on the login tab.
        if (viewPagerCurentItem == 0) {
            EventBus.getDefault().post("close_login_view", "CloseLoginViewSuccess");
        }
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {

    }

    /**
     * Two pages; both the count and the titles come from TITLES. getItem must stay in step with
     * it: position 0 returns a login form and any other position returns a register form.
     */
    private class EntryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * getString needs the fragment to be attached, which holds because the adapter is created
         * in onCreateView.
         */
        private final String[] TITLES = {getString(R.string.com_gamota_login), getString(R.string.com_gamota_register)};

        public EntryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new instance on each call; the state adapter may call this again after
            // dropping a page and then restores the page's saved state into the new instance.
            return (position == 0) ? LoginFragment.newInstance() : RegisterFragment.newInstance();
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    private long mLastClickTime = 0;

    /**
     * Shows a bottom sheet built from the support menu; the listener maps each chosen item id to
     * one action.
     */
    private void showHelp() {

        new BottomSheet.Builder(getActivity()).title("SelriFen 5.1.29p4")
                .sheet(R.menu.menu_support)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Debounce: a tap within 1000 ms of the last accepted one is dropped and
                        // does not move the timer. For example, a tap accepted at 5000 ms is
                        // followed by one ignored at 5600 and one accepted at 6100, which is 1100
                        // ms later.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        if (which == R.id.com_gamota_action_call) {
                            // ACTION_DIAL only fills the dialer in with the support number; the
                            // user still places the call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + preferenceHelper.getSupportPhone()));
                            startActivity(callIntent);

                        } else if (which == R.id.com_gamota_action_website) {
                            // add_token
                            String urlSupport = preferenceHelper.getSupportWebsite();
                            final String websiteSupport;
                            // When a session is stored, the support page gets the access token and
                            // the current role and server as query parameters. Role or server
                            // values that are not set are sent as 00000.
                            if (encryptedPreferences.getBoolean("isLogin", false)) {
                                String access_token = encryptedPreferences.getString("accessToken", "");
                                String roleID = encryptedPreferences.getString("roleId", "00000");
                                String roleName = encryptedPreferences.getString("roleName", "00000");
                                String serverID = encryptedPreferences.getString("serverId", "00000");
                                String serverName = encryptedPreferences.getString("serverName", "00000");

                                // Each value is percent-encoded, so a role name "Red Team" becomes
                                // Red%20Team. The string starts with '?', so the stored support
                                // URL is expected to carry no query of its own.
                                String param = "?api_key=" + Uri.encode(access_token) + "&role_id=" + Uri.encode(roleID) + "&role_name=" + Uri.encode(roleName) + "&server_id=" + Uri.encode(serverID) + "&server_name=" + Uri.encode(serverName);
                                websiteSupport = urlSupport + param;

                            } else {
                                websiteSupport = urlSupport;
                            }


                            // Opens in a Custom Tab with the shared styling, or through
                            // mCustomTabsFallback when no such browser is available.
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(websiteSupport), mCustomTabsFallback);

                        } else if (which == R.id.com_gamota_action_fbgroup) {
                            // The remaining entries each open a URL taken unchanged from the
                            // preferences helper, with the same tab styling and fallback.
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFbGroup()), mCustomTabsFallback);

                        } else if (which == R.id.com_gamota_action_fan_page) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFanpage()), mCustomTabsFallback);

                        } else if (which == R.id.com_gamota_action_messager) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportMessenger()), mCustomTabsFallback);

                        } else if (which == R.id.com_gamota_action_forgot) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportForgotPassword()), mCustomTabsFallback);

                        }
                    }
                }).show();
    }

}
