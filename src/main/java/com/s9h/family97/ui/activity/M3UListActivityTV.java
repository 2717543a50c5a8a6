/*
 * Start screen for a playlist link. A non-blank link opens NChannelsActivity with M3U_LIST and the
 * link. The other two buttons start LoginActivity with an ACTIVATION_MODE extra and finish this
 * screen. A stored remember-me flag sends the user to LoginActivity at once.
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
import com.s9h.family97.R;

public class M3UListActivityTV extends AppCompatActivity implements View.OnClickListener {

    private EditText m3uListEditText;
    private Button activateButton;
    LinearLayout activationCodeLoginButton;
    LinearLayout userPasswordLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean rememberMe = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME", false);
        // finish() does not stop onCreate, so the layout is still inflated and the listeners
        // attached on this finishing instance.
        if (rememberMe) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        setContentView(R.layout.activity_m3_ulist);

        m3uListEditText = findViewById(R.id.txt_m3u_list);
        activateButton = findViewById(R.id.btn_activate);
        activationCodeLoginButton = findViewById(R.id.btn_activation_code_login);
        userPasswordLoginButton = findViewById(R.id.btn_user_password_login);

        activateButton.setOnClickListener(this);
        activationCodeLoginButton.setOnClickListener(this);
        userPasswordLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_activate:
                 {

                    // Only a blank check is made, and the untrimmed text is passed on. The return
                    // skips finish(), so this screen stays under the channels screen.
                    if (m3uListEditText.getText().toString().trim().length() > 0) {
                        Intent channelsIntent = new Intent(this, NChannelsActivity.class);
                        channelsIntent.putExtra("M3U_LIST", true);
                        channelsIntent.putExtra("M3U_LIST_LINK", m3uListEditText.getText().toString());
                        startActivity(channelsIntent);
                    } else {
                        Toast.makeText(M3UListActivityTV.this, "Enter the m3u list link", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case R.id.btn_activation_code_login:
                 {
                    intent = new Intent(this, LoginActivity.class);
                    getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 1).apply();
                    intent.putExtra("ACTIVATION_MODE", 0);
                    break;
                }
            case R.id.btn_user_password_login:
                 {
                    intent = new Intent(this, LoginActivity.class);
                    getSharedPreferences("SP", MODE_APPEND).edit().putInt("ACTIVATION_MODE", 0).apply();
                    intent.putExtra("ACTIVATION_MODE", 1);
                    break;
                }
            default:
                return;
        }
        // Only the two login buttons reach this point; btn_activate and unknown ids return
        // earlier.
        startActivity(intent);
        finish();
    }
}
