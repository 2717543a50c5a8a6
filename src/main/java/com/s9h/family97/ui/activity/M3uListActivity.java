/*
 * Shows a screen where the user either enters an M3U list link or picks one of three login modes.
 * A non-blank link opens NChannelsActivity, carrying the link and a flag as extras. Each login
 * button records a mode number in Application.activationMode and in the "SP" preferences under
 * ACTIVATION_MODE, adds a mode extra, starts LoginActivity and closes this screen. On creation,
 * saved remember-me flags redirect to LoginActivity the same way before the layout is inflated and
 * the listeners are wired. onClick relies on onCreate having bound the views.
 */
package com.s9h.family97.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;
import com.s9h.family97.R;

public class M3uListActivity extends AppCompatActivity implements View.OnClickListener {

    private Button activateButton;

    /**
     * Bound in onCreate; onClick reads it only for the activate button.
     */
    private EditText m3uLinkInput;
    LinearLayout hostLoginButton;

    LinearLayout activationCodeLoginButton, userPasswordLoginButton;


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_activate :
                // The emptiness test trims, so input of only spaces shows the toast. The extra
                // below is the untrimmed text, so " a.m3u " is sent with its spaces.
                if (m3uLinkInput.getText().toString().trim().length() > 0) {
                    intent = new Intent(this, NChannelsActivity.class);
                    intent.putExtra("M3U_LIST", true);
                    intent.putExtra("M3U_LIST_LINK", m3uLinkInput.getText().toString());
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Enter the m3u list link", Toast.LENGTH_SHORT).show();
                }
                // Returning here keeps control from running into the login cases below.
                return;
            case R.id.btn_activation_code_login:
                Application.activationMode = 1;
                intent = new Intent(this, LoginActivity.class);
                // The mode is set in the static field and in
                // preferences before LoginActivity starts.
                getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 1).apply();
                intent.putExtra("ACTIVATION_MODE", 0);
                startActivity(intent);
                finish();
                return;
            // This mode stores 0 in the static field and preferences, with 1 as the intent extra.
            case R.id.btn_user_password_login:
                Application.activationMode = 0;
                intent = new Intent(this, LoginActivity.class);
                getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 0).apply();
                intent.putExtra("ACTIVATION_MODE", 1);
                startActivity(intent);
                finish();
                return;
            // Host login uses 2 for the static field, the preference and the extra alike.
            case R.id.btn_host_login:
                Application.activationMode = 2;
                intent = new Intent(this, LoginActivity.class);
                getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 2).apply();
                intent.putExtra("ACTIVATION_MODE", 2);
                startActivity(intent);
                finish();
                // Host login reaches this empty default after finish(), so nothing more runs for
                // it.
                default:
        }


    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Skip straight to the login screen when a "remember me" option was saved
        if (AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME", false)) {
            // The activation-code flag selects mode 1, matching the activation-code button's
            // values.
            Application.activationMode = 1;
            Intent intent = new Intent(this, LoginActivity.class);
            getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 1).apply();
            intent.putExtra("ACTIVATION_MODE", 0);
            startActivity(intent);
            finish();
        }
        // This check runs even when the first flag matched. If both flags are set, two
        // LoginActivity starts are issued and the stored mode ends as 0.
        if (AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false)) {
            Application.activationMode = 0;
            Intent intent = new Intent(this, LoginActivity.class);
            getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 0).apply();
            intent.putExtra("ACTIVATION_MODE", 1);
            startActivity(intent);
            finish();
        }
        // The layout is still inflated after a redirect above, because finish() only schedules the
        // close and does not leave onCreate.
        setContentView(R.layout.activity_m3_ulist);

        m3uLinkInput = findViewById(R.id.txt_m3u_list);
        activateButton = findViewById(R.id.btn_activate);
        activationCodeLoginButton = findViewById(R.id.btn_activation_code_login);
        userPasswordLoginButton = findViewById(R.id.btn_user_password_login);
        hostLoginButton = findViewById(R.id.btn_host_login);

        // The activity itself is the listener for every clickable view it binds.
        activateButton.setOnClickListener(this);
        activationCodeLoginButton.setOnClickListener(this);
        userPasswordLoginButton.setOnClickListener(this);
        hostLoginButton.setOnClickListener(this);


    }
}
