/*
 * Login screen with three ways in: an activation code, a username and password, or a host with
 * username and password checked through player_api.php. The ACTIVATION_MODE intent extra picks
 * which form is shown. Each submit method reads its fields, falls back to stored preferences when
 * the matching remember-me flag is set, saves what it sends, then calls ApiClient and handles the
 * reply in a callback. Code and user/password replies go through handleActivationResponse, which
 * stores the returned account data and opens NMasterActivity; the host reply opens
 * NChannelsActivity. onCreate reads the three remember-me flags once and may auto-submit one form
 * at startup.
 */
package com.s9h.family97.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.s9h.family97.ApiClient;
import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;
import com.s9h.family97.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles all three forms; onClick dispatches every registered button by view id.
 */
public class LoginActivityTV extends AppCompatActivity implements View.OnClickListener {

    private Button activateButton;
    private Button loginButton;
    private Button userPasswordLoginButton;
    private Button skipButton;
    private Button loginM3uButton;

    private LinearLayout codeActivationLayout;
    private LinearLayout loginActivationLayout;
    private LinearLayout loginM3uLayout;

    private EditText codeEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText hostEditText;
    private EditText m3uUsernameEditText;
    private EditText m3uPasswordEditText;

    private Switch rememberMeSwitch;
    private Switch rememberMeLoginSwitch;
    private Switch rememberMeM3uSwitch;

    /**
     * Loaded once in onCreate. The switch listeners write only to preferences, never to these
     * fields, so they keep their startup values; the one exception is submitM3uLogin, which can
     * set rememberMeM3u to false.
     */
    private Boolean rememberMe = false;
    private Boolean rememberMeUserPass = false;
    private Boolean rememberMeM3u = false;

    private RelativeLayout introLayout;
    private VideoView introVideo;
    private ImageView introImage;
    private ProgressBar progressBar;
    private ProgressBar loginProgressBar;
    private ProgressBar m3uProgressBar;

    private Boolean startupFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        codeActivationLayout = findViewById(R.id.code_activation_layout);
        loginActivationLayout = findViewById(R.id.login_activation_layout);
        loginM3uLayout = findViewById(R.id.login_m3u_layout);

        // A missing extra gives 0, the activation-code form. Any value other than 0, 1 or 2
        // changes no visibility, so the layouts stay as the layout file declares them.
        int activationMode = getIntent().getIntExtra("ACTIVATION_MODE", 0);
        if (activationMode == 1) {
            loginActivationLayout.setVisibility(View.VISIBLE);
            codeActivationLayout.setVisibility(View.GONE);
            loginM3uLayout.setVisibility(View.GONE);
        } else if (activationMode == 2) {
            loginM3uLayout.setVisibility(View.VISIBLE);
            codeActivationLayout.setVisibility(View.GONE);
            loginActivationLayout.setVisibility(View.GONE);
        } else if (activationMode == 0) {
            codeActivationLayout.setVisibility(View.VISIBLE);
            loginActivationLayout.setVisibility(View.GONE);
            loginM3uLayout.setVisibility(View.GONE);
        }

        codeEditText = findViewById(R.id.txt_code);
        usernameEditText = findViewById(R.id.txt_username);
        passwordEditText = findViewById(R.id.txt_password);
        hostEditText = findViewById(R.id.txt_host);
        m3uUsernameEditText = findViewById(R.id.txt_username_m3u);
        m3uPasswordEditText = findViewById(R.id.txt_password_m3u);

        rememberMeSwitch = findViewById(R.id.switch_remember_me);
        rememberMeLoginSwitch = findViewById(R.id.switch_remember_me_login);
        rememberMeM3uSwitch = findViewById(R.id.switch_remember_me_login_m3u);

        progressBar = findViewById(R.id.pbar_login);
        loginProgressBar = findViewById(R.id.pbar_login_login);
        m3uProgressBar = findViewById(R.id.pbar_login_login_m3u);
        skipButton = findViewById(R.id.btn_skip);
        activateButton = findViewById(R.id.btn_activate);
        loginButton = findViewById(R.id.btn_login);
        userPasswordLoginButton = findViewById(R.id.btn_login_user_password);
        loginM3uButton = findViewById(R.id.btn_login_m3u);

        introLayout = findViewById(R.id.intro);
        introVideo = findViewById(R.id.vid_intro);
        introImage = findViewById(R.id.img_intro);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // The switches are set below before their listeners are attached, so setChecked here does
        // not write back to preferences.
        rememberMe = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME", false);
        rememberMeUserPass = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false);
        rememberMeM3u = AppUtils.getPreferences(this).getBoolean("SP_VAR_REMEMBER_ME_M3U", false);
        rememberMeSwitch.setChecked(rememberMe);
        rememberMeLoginSwitch.setChecked(rememberMeUserPass);
        rememberMeM3uSwitch.setChecked(rememberMeM3u);

        // All four buttons share onClick, which branches on the view id.
        activateButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        userPasswordLoginButton.setOnClickListener(this);
        loginM3uButton.setOnClickListener(this);

        // Each switch saves its flag at once. The startup auto-submit below uses the values
        // already loaded into the fields, so a toggle only takes effect on a later launch or
        // request.
        rememberMeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppUtils.getPreferences(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME", isChecked).apply());
        rememberMeLoginSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppUtils.getPreferences(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME_USER_PASS", isChecked).apply());
        rememberMeM3uSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppUtils.getPreferences(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", isChecked).apply());

        // Hides any soft keyboard on the window that holds the code field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);

        // Only one form is auto-submitted, checked in this order: user/password when
        // Application.activationMode is 0, the host login when it is 2, otherwise a remembered
        // activation code. For example, if both rememberMeUserPass and rememberMe are true and
        // activationMode is 0, only submitLogin runs. The test reads the shared
        // Application.activationMode, not the intent extra read above.
        if (rememberMeUserPass && Application.activationMode == 0) {
            submitLogin();
        } else if (rememberMeM3u && Application.activationMode == 2) {
            submitM3uLogin();
        } else if (rememberMe) {
            submitActivationCode();
        }
        // Runs on the thread that created the activity, one second after creation, and enables the
        // code field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                codeEditText.setEnabled(true);
            }
        }, 1000);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void showError(String errorMessage) {
        AppUtils.showMessageDialog(this,
                getResources().getString(R.string.txt_error),
                errorMessage
        );
    }

    /**
     * Finishing here means Back from the main screen does not return to login.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, NMasterActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
            // Dismissing the intro stops the video and shows the code field. Without remember-me
            // the case ends there. With remember-me there is no break, so it falls through into
            // btn_activate and submits the stored code straight away.
            case R.id.intro: {
                codeEditText.setVisibility(View.VISIBLE);
                introVideo.stopPlayback();
                introLayout.setVisibility(View.GONE);
                if (!rememberMe) {
                    break;
                }
            }
            case R.id.btn_activate: {
                submitActivationCode();
                break;
            }
            // Opens a new instance of this activity showing the user/password form (extra 1) and
            // also saves 1 in the "SP" preferences file. The current instance is not finished and
            // stays on the back stack. Setting Application.activationMode to 0 first means the new
            // instance auto-submits if the user/password remember flag is on.
            case R.id.btn_login_user_password: {
                // User password login clicked
                Application.activationMode = 0;
                Intent intent = new Intent(this, LoginActivityTV.class);
                getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("ACTIVATION_MODE", 1).apply();
                intent.putExtra("ACTIVATION_MODE", 1);
                startActivity(intent);
                break;
            }
            case R.id.btn_login: {
                submitLogin();
                break;
            }
            case R.id.btn_login_m3u: {
                submitM3uLogin();
                break;
            }
        }
    }

    /**
     * Reads status and message first, so a reply without them stores nothing. Every later
     * getString throws if its key is missing, and the catch then shows the generic failure, though
     * keys already written stay written. All values are stored before status is checked, so a
     * rejected reply still overwrites them.
     */
    private void handleActivationResponse(JSONObject jsonObject) {
        try {
            int status = jsonObject.getInt("status");
            String message = jsonObject.getString("message") + "";

            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_USERNAME", jsonObject.getString("username")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", jsonObject.getString("password")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", jsonObject.getString("expire")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_CODE_ID", jsonObject.getString("code_id")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_APP_UPDATE_URL", jsonObject.getString("update_url")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_APP_APK_URL", jsonObject.getString("apk_page")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT", jsonObject.getString("force_update")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_VIDEO_HOST", jsonObject.getString("host")).apply();
            AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_USER_AGENT", jsonObject.getString("user_agent")).apply();

            // Status 100 shows the message, a period, a newline, the expiry label and the stored
            // expire value, then opens the main screen. Status 101 opens it with no dialog. Any
            // other status clears the stored code, username and password, so the next remember-me
            // attempt finds them empty and asks for input, and then shows the server message.
            if (status == 100) {
                String expiryString = getResources().getString(R.string.txt_your_account_expires_on);
                AppUtils.showMessageDialog(LoginActivityTV.this,
                        getResources().getString(R.string.txt_congratulations),
                        (message) + ".\n" + (expiryString) + AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
                openMainActivity();
            } else if (status == 101) {
                openMainActivity();
            } else {
                AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_CODE", "").apply();
                AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_USERNAME", "").apply();
                AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", "").apply();
                showError(message);
            }
        } catch (Exception e) {
            showError(getResources().getString(R.string.txt_activation_failed));
        }
    }

    /**
     * A blank field falls back to the stored code only when the rememberMe field is true. If both
     * are empty, it shows an error and sends nothing.
     */
    private void submitActivationCode() {
        String code = codeEditText.getText().toString().trim();

        if (code.length() == 0 && rememberMe) {
            code = AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_ACTIVATION_CODE", "");
        }

        if (code.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_code_please));
            return;
        }

        // The button stays hidden until a callback runs, which blocks a second submit while a
        // request is pending.
        activateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Saved before the request so a remembered launch can reuse it, and so
        // handleActivationResponse can clear it if the code is rejected.
        AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_CODE", code).apply();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "active");
            // The request body holds only mode and remember_me. The flag is read from preferences
            // at request time, not from the field, and is sent as the string "true" or "false".
            jsonObject.put("remember_me", AppUtils.getPreferences(LoginActivityTV.this).getBoolean("SP_VAR_REMEMBER_ME", false) + "");
        } catch (JSONException e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
        }

        // Both callbacks restore the button first. onError only logs and toasts, so the stored
        // code stays in place for a retry.
        ApiClient.getInstance().request(jsonObject, new ApiClient.ApiCallback2() {
            @Override
            public void onError(a_2 error) {
                progressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.d() + " - " + error.a() + " - " + error.b());
                Toast.makeText(LoginActivityTV.this, getResources().getString(R.string.txt_activation_failed),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject object) {
                // The response carries account credentials, so only the status is logged
                Log.e("RES", "status " + object.optInt("status"));
                progressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                handleActivationResponse(object);
            }
        });
    }

    /**
     * Stored values are used only when the username field is blank and rememberMeUserPass is true,
     * and then both come from preferences. For example, a blank username with a typed password "x"
     * sends the stored pair and ignores "x".
     */
    private void submitLogin() {
        final String username = usernameEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        String usernameAux = username;
        String passwordAux = password;
        if (username.length() == 0 && rememberMeUserPass) {
            usernameAux = AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_ACTIVATION_USERNAME", "");
            passwordAux = AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_ACTIVATION_PASSWORD", "");
        }

        // The username is checked before the password, so only one error shows at a time and
        // nothing is stored or sent.
        if (usernameAux.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_username_please));
            return;
        } else if (passwordAux.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_password_please));
            return;
        }

        loginButton.setVisibility(View.GONE);
        loginProgressBar.setVisibility(View.VISIBLE);

        // Saved before the request. A rejected status in handleActivationResponse blanks them
        // again.
        AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_USERNAME", usernameAux).apply();
        AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", passwordAux).apply();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "login");
            jsonObject.put("user", usernameAux);
            jsonObject.put("pass", passwordAux);
            jsonObject.put("remember_me", AppUtils.getPreferences(LoginActivityTV.this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false) + "");
        } catch (JSONException e) {
            e.printStackTrace();
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ApiCallback2() {
            @Override
            public void onError(a_2 error) {
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.d() + " - " + error.a() + " - " + error.b());
                Toast.makeText(LoginActivityTV.this, getResources().getString(R.string.txt_activation_failed),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject object) {
                // The response carries account credentials, so only the status is logged
                Log.e("RES", "status " + object.optInt("status"));
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                handleActivationResponse(object);
            }
        });
    }

    /**
     * When rememberMeM3u is true, the stored host, username and password replace whatever was
     * typed, even if the fields are filled.
     */
    private void submitM3uLogin() {
        final String host = hostEditText.getText().toString().trim();
        final String username = m3uUsernameEditText.getText().toString().trim();
        final String password = m3uPasswordEditText.getText().toString().trim();

        String usernameAux = username;
        String passwordAux = password;
        String hostAux = host;
        if (rememberMeM3u) {
            usernameAux = AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_ACTIVATION_USERNAME_M3U", "");
            passwordAux = AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_ACTIVATION_PASSWORD_M3U", "");
            hostAux = AppUtils.getPreferences(LoginActivityTV.this).getString("SP_VAR_ACTIVATION_HOST", "");

            // If any stored value is blank, the flag is turned off in both the field and
            // preferences and the method returns with no message, so a startup auto-login with
            // incomplete data just leaves the form shown.
            if (usernameAux.trim().length() == 0 ||
                passwordAux.trim().length() == 0 ||
                hostAux.trim().length() == 0) {
                rememberMeM3u = false;
                AppUtils.getPreferences(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", rememberMeM3u).apply();
                return;
            }
        }

        Log.e("Data", hostAux + " - " + usernameAux);
        // The host is checked and copied to Application.host before the username and password are
        // checked, so a later validation failure still leaves Application.host changed.
        if (hostAux.length() == 0) {
            showError("Enter the host address");
            return;
        }
        Application.host = hostAux;

        if (usernameAux.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_username_please));
            return;
        } else if (passwordAux.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_password_please));
            return;
        }

        loginM3uButton.setVisibility(View.GONE);
        m3uProgressBar.setVisibility(View.VISIBLE);

        // Stored before the request, so a later remembered launch can reuse them even if this
        // login fails.
        AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_USERNAME_M3U", usernameAux).apply();
        AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_PASSWORD_M3U", passwordAux).apply();
        AppUtils.getPreferences(LoginActivityTV.this).edit().putString("SP_VAR_ACTIVATION_HOST", hostAux).apply();

        final String finalUsernameAux = usernameAux;

        // Each credential is Uri.encode'd so spaces, & or = cannot break the query. For example,
        // username "a b" is sent as a%20b.
        ApiClient.getInstance().request("/player_api.php?username=" + Uri.encode(usernameAux) + "&password=" + Uri.encode(passwordAux), new ApiClient.ApiCallback2() {
            @Override
            public void onError(a_2 error) {
                m3uProgressBar.setVisibility(View.GONE);
                loginM3uButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.b() + " - Data: " + Application.host + " - " + finalUsernameAux);
                Toast.makeText(LoginActivityTV.this, getResources().getString(R.string.txt_activation_failed),
                        Toast.LENGTH_SHORT).show();
                // Only the field is cleared. The preference keeps its value, so the next launch
                // tries auto-login again.
                rememberMeM3u = false;
            }

            @Override
            public void onSuccess(JSONObject object) {
                m3uProgressBar.setVisibility(View.GONE);
                loginM3uButton.setVisibility(View.VISIBLE);
                try {
                    // Login succeeds only when user_info.auth equals 1. A missing user_info or
                    // auth throws and lands in the catch below, which toasts and leaves the
                    // remember flag as it is.
                    JSONObject userInfo = object.getJSONObject("user_info");
                    int auth = userInfo.getInt("auth");
                    if (auth == 1) {
                        // Reads the switch's current state, so the remember flag is turned on only
                        // if the user still has it checked when the reply arrives.
                        if (rememberMeM3uSwitch.isChecked()) {
                            AppUtils.getPreferences(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", true).apply();
                        }
                        Intent intent = new Intent(LoginActivityTV.this, NChannelsActivity.class);
                        // Finishing afterwards removes this screen from the back stack.
                        intent.putExtra("IS_HOST_LOGIN", true);
                        startActivity(intent);
                        finish();
                    } else {
                        // Disable rememberMe autologin
                        AppUtils.getPreferences(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", false).apply();
                        // Any auth value other than 1 turns auto-login off in both the field and
                        // preferences.
                        rememberMeM3u = false;
                        Toast.makeText(LoginActivityTV.this, getResources().getString(R.string.txt_activation_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivityTV.this, getResources().getString(R.string.txt_activation_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
