// Stand-in for Google sign-in (Play services), which can't be had here: its sign-in
// screen, with the email to sign in as; with EXTRA_CONSENT, the consent screen for that account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

public class GoogleSignInActivity extends Activity {
    public static final String EXTRA_EMAIL = "gg_email";
    public static final String EXTRA_CONSENT = "gg_consent";
    public EditText emailField;
    public Button signInButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Google sign-in (stand-in)");
        // Any email typed here, starting from this prefilled one, is signed in with no password or
        // account check, unlike Google sign-in, which signs in only accounts the user can prove
        // are theirs.
        emailField = new EditText(this);
        emailField.setText("player@mail.example");
        signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> {
            if (getIntent().hasExtra(EXTRA_CONSENT)) {
                GoogleAuthUtil.consent(getIntent().getStringExtra(EXTRA_CONSENT));
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, emailField.getText().toString()));
            finish();
        });
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(title);
        layout.addView(emailField);
        layout.addView(signInButton);
        layout.addView(cancelButton);
        setContentView(layout);
    }
}
