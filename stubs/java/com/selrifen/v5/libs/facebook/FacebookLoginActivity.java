// Stand-in for the Facebook login SDK, which can't be had here: its sign-in screen. The token is
// "fb-" + the name, lowercased and reduced to [a-z0-9], so a name always maps to the same user.
package com.selrifen.v5.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class FacebookLoginActivity extends Activity {
    public static final String EXTRA_TOKEN = "fb_token";
    public static final String EXTRA_PERMISSIONS = "fb_permissions";
    public EditText nameField;
    public Button loginButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Facebook login (stand-in)");
        nameField = new EditText(this);
        nameField.setText("player");
        loginButton = new Button(this);
        loginButton.setText("Log in");
        loginButton.setOnClickListener(v -> {
            String name = nameField.getText().toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "fb-" + name));
            finish();
        });
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(title);
        layout.addView(nameField);
        layout.addView(loginButton);
        layout.addView(cancelButton);
        setContentView(layout);
    }
}
