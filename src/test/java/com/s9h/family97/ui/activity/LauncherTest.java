/*
 * Checks the phone and TV launch screens. A typed playlist link opens the playlist grid, each
 * login button opens LoginActivity in its mode, and a remembered login skips straight to it.
 * launch sets an activity up through resume, and next asserts the started screen's class and
 * returns its intent. remember commits a boolean preference before a launcher starts, so the
 * launcher can read it when it is created.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;
import com.s9h.family97.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LauncherTest extends AppTest {

    private static <A extends Activity> A launch(Class<A> launcher) {
        return Robolectric.buildActivity(launcher).setup().get();
    }

    /**
     * Fails with "nothing started" instead of a null pointer error when no screen was opened.
     */
    private static Intent next(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void remember(String key, boolean value) {
        AppUtils.getPreferences(Application.getContext()).edit().putBoolean(key, value).commit();
    }

    /** The link as typed opens the playlist grid; a blank link only toasts. */
    private void checkLink(Activity launcher) {
        // The link is passed on exactly as typed, so its extra must equal this string.
        String link = panel.url() + "/playlist.m3u";
        EditText input = launcher.findViewById(R.id.txt_m3u_list);
        input.setText(link);
        launcher.findViewById(R.id.btn_activate).performClick();
        Intent intent = next(launcher, NChannelsActivity.class);
        assertTrue(intent.getBooleanExtra("M3U_LIST", false));
        assertEquals(link, intent.getStringExtra("M3U_LIST_LINK"));
        assertFalse("the launcher stays under the playlist", launcher.isFinishing());

        // Spaces alone count as blank, so no screen starts and only the toast appears.
        input.setText("   ");
        launcher.findViewById(R.id.btn_activate).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Enter the m3u list link", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every mode button must open LoginActivity with its ACTIVATION_MODE and finish the launcher.
     */
    private static void checkModeButton(Class<? extends Activity> launcher, int button, int extra) {
        Activity activity = launch(launcher);
        activity.findViewById(button).performClick();
        assertEquals(extra, next(activity, LoginActivity.class).getIntExtra("ACTIVATION_MODE", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneLinkOpensThePlaylist() {
        checkLink(launch(M3uListActivity.class));
    }

    @Test
    public void phoneModeButtonsOpenLoginInTheirMode() {
        // The extra and Application.activationMode differ. The code button sends 0 but sets the
        // static mode to 1, and the user-password button does the reverse.
        checkModeButton(M3uListActivity.class, R.id.btn_activation_code_login, 0);
        assertEquals(1, Application.activationMode);
        checkModeButton(M3uListActivity.class, R.id.btn_user_password_login, 1);
        assertEquals(0, Application.activationMode);
        // The host button gives 2 in both places.
        checkModeButton(M3uListActivity.class, R.id.btn_host_login, 2);
        assertEquals(2, Application.activationMode);
    }

    @Test
    public void phoneRememberedLoginGoesStraightToLogin() {
        // SP_VAR_REMEMBER_ME alone leads to mode 0 with static mode 1, the same as the code
        // button.
        remember("SP_VAR_REMEMBER_ME", true);
        M3uListActivity launcher = launch(M3uListActivity.class);
        assertEquals(0, next(launcher, LoginActivity.class).getIntExtra("ACTIVATION_MODE", -1));
        assertEquals(1, Application.activationMode);
        assertTrue(launcher.isFinishing());

        // The first flag is cleared so that only the user-password flag is seen, which gives mode
        // 1 and static mode 0.
        remember("SP_VAR_REMEMBER_ME", false);
        remember("SP_VAR_REMEMBER_ME_USER_PASS", true);
        launcher = launch(M3uListActivity.class);
        assertEquals(1, next(launcher, LoginActivity.class).getIntExtra("ACTIVATION_MODE", -1));
        assertEquals(0, Application.activationMode);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void tvLinkAndModeButtons() {
        checkLink(launch(M3UListActivityTV.class));
        // On the TV launcher only the code and user-password buttons are checked.
        checkModeButton(M3UListActivityTV.class, R.id.btn_activation_code_login, 0);
        checkModeButton(M3UListActivityTV.class, R.id.btn_user_password_login, 1);
    }

    // The login screen's remember-me switch is what the TV launcher reads on its next start.
    @Test
    public void tvRememberedLoginSkipsAhead() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("ACTIVATION_MODE", 0)).setup().get();
        // The test writes no preference itself, so the TV launcher below can only be reacting to
        // what this tap stored.
        login.findViewById(R.id.switch_remember_me).performClick();

        M3UListActivityTV launcher = launch(M3UListActivityTV.class);
        next(launcher, LoginActivity.class);
        assertTrue(launcher.isFinishing());
    }
}
