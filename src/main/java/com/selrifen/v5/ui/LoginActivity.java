/*
 * Hosts EntryFragment with index 0 as the whole content view. Its base context is first wrapped so
 * that resources resolve in the language saved by GamotaPreferencesHelper.
 */
package com.selrifen.v5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.ui.fragment.EntryFragment;

import java.util.Locale;

/**
 * The login view: EntryFragment on its login page, in the saved language.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The current configuration is copied so that only the locale changes.
        // createConfigurationContext then yields a context whose resources use that locale.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(GamotaPreferencesHelper.getInstance().init(base).getLang()));
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, EntryFragment.NewInstance(0))
                    .commit();
        }
    }
}
