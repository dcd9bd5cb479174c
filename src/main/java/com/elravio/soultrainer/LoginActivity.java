/*
 * Login screen that stores the typed email and password in the app's preferences and hands over to
 * WebViewActivity. When both are already stored, it skips its own layout and forwards at once, so
 * the stored pair serves as the logged-in state.
 */
package com.elravio.soultrainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present; returning before setContentView means the fields below never
        // exist on this path.
        if (Utility.getSharedPreferenceString(getApplicationContext(), "email") != null
                && Utility.getSharedPreferenceString(getApplicationContext(), "password") != null) {
            openWebView();
            return;
        }

        setContentView(R.layout.activity_login);
        final EditText emailField = findViewById(R.id.email);
        final EditText passwordField = findViewById(R.id.password);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; the password is kept as typed, spaces included.
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();
                if (Utility.isNullOrEmpty(email) || Utility.isNullOrEmpty(password)) {
                    Toast.makeText(LoginActivity.this, R.string.toast_empty_credentials, Toast.LENGTH_SHORT).show();
                    return;
                }
                Utility.saveSharedPreferenceString(getApplicationContext(), "email", email);
                Utility.saveSharedPreferenceString(getApplicationContext(), "password", password);
                openWebView();
            }
        });
    }

    private void openWebView() {
        startActivity(new Intent(this, WebViewActivity.class));
        // Finishing removes the login screen, so Back from the web view does not return here.
        finish();
    }
}
