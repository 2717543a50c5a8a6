/*
 * This is the login screen. It offers three ways in: an activation code, a username and password,
 * or a host login against player_api.php. The ACTIVATION_MODE intent extra decides which one is
 * shown. Each login method checks its input, swaps its button for a progress bar, saves the input
 * to preferences and sends a request through the ApiClient singleton. Code and username/password
 * replies go through handleActivationResponse to NMasterActivity, while host login goes to
 * NChannelsActivity. State is shared through AppUtils preferences and the static Application.host
 * and Application.activationMode, which decide whether onCreate starts a login by itself.
 */
package com.s9h.family97.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.a.d.a_2;
import com.s9h.family97.AppUtils;
import com.s9h.family97.ApiClient;
import com.s9h.family97.Application;
import com.s9h.family97.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One onClick handles every registered button, dispatching on the clicked view's id, so a new
 * button needs both a setOnClickListener call in onCreate and a case in onClick.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only one of these three layouts is made visible, according to the activation mode read in
     * onCreate.
     */
    private LinearLayout codeActivationLayout;
    private LinearLayout loginActivationLayout;
    private LinearLayout loginM3uLayout;
    private EditText codeEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText hostEditText;
    private EditText usernameM3uEditText;
    private EditText passwordM3uEditText;
    private Switch rememberMeSwitch;
    private Switch rememberMeLoginSwitch;
    private Switch rememberMeM3uSwitch;
    private ProgressBar codeProgressBar;
    private ProgressBar loginProgressBar;
    private ProgressBar m3uProgressBar;
    private Button skipButton;
    private Button activateButton;
    private Button loginButton;
    private Button userPasswordButton;
    private Button m3uLoginButton;
    /**
     * The three remember flags are loaded from preferences in onCreate and decide auto-login and
     * the fallback to stored values. The switch listeners write only the preferences, so toggling
     * a switch changes these fields only on the next onCreate.
     */
    private Boolean rememberMeEnabled = false;
    private Boolean rememberUserPassEnabled = false;
    private Boolean rememberM3uEnabled = false;
    private Boolean showIntro = true;
    private RelativeLayout introLayout;
    private VideoView introVideo;
    private ImageView introImage;

    /**
     * Shows a modal dialog titled with the txt_error string; it does not stop or reset any
     * progress bar.
     */
    private void showError(String errorMessage) {
        AppUtils.showMessageDialog(this, getResources().getString(R.string.txt_error), errorMessage);
    }

    /**
     * Form-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c". Every Java platform must
     * support UTF-8, so the catch only turns the checked exception into an unchecked one.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores nine server strings in preferences before the status is looked at, each with its own
     * apply. JSONObject.getString throws for a missing key, so one missing field jumps to the
     * catch with the earlier keys already written.
     */
    private void handleActivationResponse(JSONObject response) {
        try {
            int status = response.getInt("status");
            String message = "" + response.getString("message");
            AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_USERNAME",
                    response.getString("username")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD",
                    response.getString("password")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE",
                    response.getString("expire")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE_ID",
                    response.getString("code_id")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_APP_UPDATE_URL",
                    response.getString("update_url")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_APP_APK_URL",
                    response.getString("apk_page")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT",
                    response.getString("force_update")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_VAR_VIDEO_HOST",
                    response.getString("host")).apply();
            AppUtils.getPreferences(this).edit().putString("SP_USER_AGENT",
                    response.getString("user_agent")).apply();
            // 100 shows the expiry date first, 101 goes straight on; any other status clears the stored credentials
            switch (status) {
                case 101:
                    openMasterActivity();
                    break;
                case 100:
                    String expireMessage = getResources().getString(R.string.txt_your_account_expires_on);
                    // Reads back the "expire" value stored a few lines above, falling back to an
                    // empty string.
                    String expiresOn = AppUtils.getPreferences(LoginActivity.this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "");
                    // The dialog text is built as message, a dot, a newline, the expiry label and
                    // the date. For example, "Activated" gives "Activated.\n" followed by the
                    // label and the date. The activity is then finished right after the dialog is
                    // shown.
                    AppUtils.showMessageDialog(LoginActivity.this, getResources().getString(R.string.txt_congratulations), message + "." + "\n" + expireMessage + expiresOn);
                    openMasterActivity();
                    break;
                default:
                    // This clears the code and the username and password that were just stored
                    // from the response, so remember-me fallbacks find empty strings next time.
                    AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE", "").apply();
                    AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", "").apply();
                    AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", "").apply();
                    showError(message);
                    break;
            }
        } catch (Exception ex) {
            // Covers JSON errors and anything thrown while starting the next activity, with one
            // generic message.
            showError(getResources().getString(R.string.txt_activation_failed));
        }
    }

    /**
     * Reads the code field. The stored code is used only when the field is empty and remember-me
     * was on at onCreate.
     */
    private void activateCode() {
        String code = codeEditText.getText().toString().trim();
        if (code.length() == 0 && rememberMeEnabled) {
            code = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", "");
        }
        if (code.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_code_please));
            return;
        }
        activateButton.setVisibility(View.GONE);
        codeProgressBar.setVisibility(View.VISIBLE);
        // The code is saved before the request so a later launch can fall back to it, even if this
        // request fails.
        AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE", code).apply();
        JSONObject data = new JSONObject();
        try {
            // The body sends mode "active" and remember_me as the string "true" or "false", taken
            // from the preference, not the switch.
            data.put("mode", "active");
            String rememberMe = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME", false) + "";
            data.put("remember_me", rememberMe);
        } catch (JSONException e) {
            // This puts the button back, but execution carries on to the request below.
            e.printStackTrace();
            codeProgressBar.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
        }

        // Both callbacks first swap the progress bar back for the button, so the button is usable
        // again whatever the outcome.
        ApiClient.getInstance().request(data, new ApiClient.ApiCallback2() {
            @Override
            public void onError(a_2 error) {
                codeProgressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.d() + " - " + error.a() + " - " + error.b());
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                codeProgressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                handleActivationResponse(response);
            }
        });
    }

    /**
     * When the username field is empty and the remember flag is set, both stored values replace
     * the fields. A typed password is then ignored, so stored "u"/"p" are sent even if the
     * password field holds text.
     */
    private void loginWithUserPassword() {
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        if (username.length() == 0 && rememberUserPassEnabled) {
            username = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_USERNAME", "");
            password = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_PASSWORD", "");
        }
        if (username.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_username_please));
            return;
        }
        if (password.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_password_please));
            return;
        }

        loginButton.setVisibility(View.GONE);
        loginProgressBar.setVisibility(View.VISIBLE);
        // The pair is saved before the request. handleActivationResponse later overwrites it with
        // the server's username and password, or clears it on a failing status.
        AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", username).apply();
        AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", password).apply();
        JSONObject data = new JSONObject();
        try {
            // The body carries mode "login", the credentials, and the remember preference as a
            // "true"/"false" string.
            data.put("mode", "login");
            data.put("user", username);
            data.put("pass", password);
            String rememberMe = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false) + "";
            data.put("remember_me", rememberMe);
        } catch (JSONException e) {
            e.printStackTrace();
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        ApiClient.getInstance().request(data, new ApiClient.ApiCallback2() {
            @Override
            public void onError(a_2 error) {
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.d() + " - " + error.a() + " - " + error.b());
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                handleActivationResponse(response);
            }
        });
    }

    /**
     * With the remember flag set, the stored host, username and password always replace what was
     * typed. If any stored value is blank, the flag is turned off in the field and in preferences,
     * and the method returns without a message, so the next tap uses the typed fields.
     */
    private void loginWithM3u() {
        String host = hostEditText.getText().toString().trim();
        String username = usernameM3uEditText.getText().toString().trim();
        String password = passwordM3uEditText.getText().toString().trim();
        if (rememberM3uEnabled) {
            username = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_USERNAME_M3U", "");
            password = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_PASSWORD_M3U", "");
            host = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_HOST", "");
            if (username.trim().length() == 0 || password.trim().length() == 0 || host.trim().length() == 0) {
                rememberM3uEnabled = false;
                AppUtils.getPreferences(this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", false).apply();
                return;
            }
        }
        Log.e("Data", host + " - " + username);
        if (host.length() == 0) {
            showError("Enter the host address");
            return;
        }
        // The static host is set before the username and password checks, so a failed check still
        // leaves the new host in Application.host.
        Application.host = host;
        if (username.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_username_please));
            return;
        }
        if (password.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_password_please));
            return;
        }

        m3uLoginButton.setVisibility(View.GONE);
        m3uProgressBar.setVisibility(View.VISIBLE);
        AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_USERNAME_M3U", username).apply();
        AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD_M3U", password).apply();
        AppUtils.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_HOST", host).apply();
        // Builds only a path, with no host. For example, username "a b" and password "x&y" give
        // "/player_api.php?username=a+b&password=x%26y".
        String urlPath = "/player_api.php?username=" + encodeQueryValue(username) + "&password=" + encodeQueryValue(password);

        // The anonymous callback can capture only effectively final locals, and username is
        // reassigned above, so it needs this copy for logging.
        String capturedUsername = username;

        ApiClient.getInstance().request(urlPath, new ApiClient.ApiCallback2() {
            @Override
            public void onError(a_2 error) {
                m3uProgressBar.setVisibility(View.GONE);
                m3uLoginButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.b() + " - Data: " + Application.host + " - " + capturedUsername);
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
                // Clears only the field, not the preference, so the next launch will still try
                // stored host values.
                rememberM3uEnabled = false;
            }

            @Override
            public void onSuccess(JSONObject response) {
                m3uProgressBar.setVisibility(View.GONE);
                m3uLoginButton.setVisibility(View.VISIBLE);
                try {
                    // Success needs user_info.auth equal to 1. A missing user_info or auth throws
                    // JSONException and ends in the catch below, leaving the remember flags
                    // unchanged.
                    int status = response.getJSONObject("user_info").getInt("auth");
                    if (status == 1) {
                        // Remember-me is saved here only after a successful login and only if the
                        // switch is checked.
                        if (rememberMeM3uSwitch.isChecked()) {
                            AppUtils.getPreferences(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", true).apply();
                        }
                        // finish() removes the login screen, so Back from the channels screen does
                        // not return here.
                        Intent intent = new Intent(LoginActivity.this, NChannelsActivity.class);
                        intent.putExtra("IS_HOST_LOGIN", true);
                        startActivity(intent);
                        finish();
                    } else {
                        // A failed auth turns remembering off in both the preference and the
                        // field, so the next launch does not auto-retry bad stored values.
                        AppUtils.getPreferences(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", false).apply();
                        rememberM3uEnabled = false;
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Used for both success statuses in handleActivationResponse; finishing keeps the login screen
     * out of the back stack.
     */
    private void openMasterActivity() {
        Intent intent = new Intent(this, NMasterActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_login:
                loginWithUserPassword();
                break;
            case R.id.btn_login_m3u:
                loginWithM3u();
                break;
            case R.id.btn_activate:
                activateCode();
                break;
            case R.id.btn_skip:
            // Tapping skip or the intro overlay stops the video, hides the overlay and shows the
            // code field. With remember-me on, it also starts activation with the stored code.
            case R.id.intro:
                codeEditText.setVisibility(View.VISIBLE);
                introVideo.stopPlayback();
                introLayout.setVisibility(View.GONE);
                if(rememberMeEnabled){
                    activateCode();
                }
                break;
            case R.id.btn_login_user_password:
                // Sets the static mode to 0, writes ACTIVATION_MODE 1 into the "SP" preferences
                // file, and opens a new login screen showing the username/password layout. This
                // instance stays in the back stack. Because of mode 0, the new instance
                // auto-logs-in if username/password remembering is on.
                Application.activationMode = 0;
                Intent intent = new Intent(this, LoginActivity.class);
                getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("ACTIVATION_MODE", 1).apply();
                intent.putExtra("ACTIVATION_MODE", 1);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        codeActivationLayout = findViewById(R.id.code_activation_layout);
        loginActivationLayout = findViewById(R.id.login_activation_layout);
        loginM3uLayout = findViewById(R.id.login_m3u_layout);
        // With no extra the default is 0. Any value other than 0 to 2 leaves the three layouts as
        // the layout file inflates them.
        int activationMode = getIntent().getIntExtra("ACTIVATION_MODE", 0);
        // 0: activation code, 1: username and password, 2: host login
        switch (activationMode) {
            case 0:
                codeActivationLayout.setVisibility(View.VISIBLE);
                loginActivationLayout.setVisibility(View.GONE);
                loginM3uLayout.setVisibility(View.GONE);
                break;
            case 1:
                loginActivationLayout.setVisibility(View.VISIBLE);
                codeActivationLayout.setVisibility(View.GONE);
                loginM3uLayout.setVisibility(View.GONE);
                break;
            case 2:
                loginM3uLayout.setVisibility(View.VISIBLE);
                codeActivationLayout.setVisibility(View.GONE);
                loginActivationLayout.setVisibility(View.GONE);
                break;
        }
        codeEditText = findViewById(R.id.txt_code);
        usernameEditText = findViewById(R.id.txt_username);
        passwordEditText = findViewById(R.id.txt_password);
        hostEditText = findViewById(R.id.txt_host);
        usernameM3uEditText = findViewById(R.id.txt_username_m3u);
        passwordM3uEditText = findViewById(R.id.txt_password_m3u);
        rememberMeSwitch = findViewById(R.id.switch_remember_me);
        rememberMeLoginSwitch = findViewById(R.id.switch_remember_me_login);
        rememberMeM3uSwitch = findViewById(R.id.switch_remember_me_login_m3u);
        codeProgressBar = findViewById(R.id.pbar_login);
        loginProgressBar = findViewById(R.id.pbar_login_login);
        m3uProgressBar = findViewById(R.id.pbar_login_login_m3u);
        skipButton = findViewById(R.id.btn_skip);
        activateButton = findViewById(R.id.btn_activate);
        loginButton = findViewById(R.id.btn_login);
        userPasswordButton = findViewById(R.id.btn_login_user_password);
        m3uLoginButton = findViewById(R.id.btn_login_m3u);
        introLayout = findViewById(R.id.intro);
        introVideo = findViewById(R.id.vid_intro);
        introImage = findViewById(R.id.img_intro);
        // Tints only the code screen's spinner white; the other two bars keep their style.
        codeProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        rememberMeEnabled = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME", false);
        rememberUserPassEnabled = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false);
        rememberM3uEnabled = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME_M3U", false);
        // setChecked runs before the listeners are attached, so restoring the saved state does not
        // write it back to preferences.
        rememberMeSwitch.setChecked(rememberMeEnabled);
        rememberMeLoginSwitch.setChecked(rememberUserPassEnabled);
        rememberMeM3uSwitch.setChecked(rememberM3uEnabled);
        activateButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        userPasswordButton.setOnClickListener(this);
        m3uLoginButton.setOnClickListener(this);
        // Each switch persists its state immediately, independent of any login result.
        rememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.getPreferences(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME", isChecked).apply();
            }
        });
        rememberMeLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.getPreferences(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_USER_PASS", isChecked).apply();
            }
        });
        rememberMeM3uSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.getPreferences(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", isChecked).apply();
            }
        });
        // Hides the soft keyboard that could open for the code field when the screen appears.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);

        // Auto-login order: username/password when the static mode is 0, host login when it is 2,
        // and otherwise the activation code if remembered. For example, static mode 2 with host
        // remember off and code remember on runs activateCode. The static mode is separate from
        // the intent extra.
        if (rememberUserPassEnabled && Application.activationMode == 0) {
            loginWithUserPassword();
        } else if(rememberM3uEnabled && Application.activationMode == 2){
            loginWithM3u();
        } else if (rememberMeEnabled) {
           activateCode();
        }

        // The no-argument Handler uses the current thread's looper, which is the main thread in
        // onCreate, so the code field is enabled on the UI thread after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                codeEditText.setEnabled(true);
            }
        }, 1000);

    }

    /**
     * Only defers to the superclass; no login work happens at start.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
