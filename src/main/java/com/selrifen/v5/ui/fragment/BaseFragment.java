package com.selrifen.v5.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.selrifen.v5.SelriFen;

/**
 * The SDK's screens: the context, the root view and the session store, then initVariables() and
 * loadData() once the fragment is created.
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    protected View mParent;
    protected EncryptedPreferences encryptedPreferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        encryptedPreferences = SelriFen.sessionPreferences(mContext);
        initVariables();
        loadData();
    }

    public abstract void initVariables();

    public abstract void loadData();
}
