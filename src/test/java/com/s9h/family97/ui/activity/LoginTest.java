/*
 * Drives LoginActivity and LoginActivityTV through Robolectric in their three login modes and
 * checks what each tap leads to: a refusal, a missing-field error, a host login or a dead server.
 * Most tests loop over both screen classes, since the two are expected to behave the same. Each
 * helper tap first captures the latest dialog, so only a dialog shown after that tap counts.
 * Preferences are read through the shared app context and are not cleared between loop iterations,
 * so what one screen writes, the next screen sees.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.s9h.family97.ApiConfig;
import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;
import com.s9h.family97.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LoginTest extends AppTest {

    /**
     * The mode extra picks the form: 0 is code activation, 1 username and password, 2 host login,
     * as the tests below use it; setup() runs create, start and resume, so the views exist on
     * return.
     */
    private static <A extends Activity> A open(Class<A> screen, int mode) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("ACTIVATION_MODE", mode)).setup().get();
    }

    private static SharedPreferences prefs() {
        return AppUtils.getPreferences(Application.getContext());
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the standard android.R.id.message view; a dialog without that view makes findViewById
     * return null and this throw.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for an error dialog newer than {@code before} and returns its message. */
    private static String newDialogMessage(Dialog before) {
        // Identity against the dialog captured before the tap keeps an older dialog that is still
        // showing from passing; isShowing keeps a newer but dismissed one from passing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return message(ShadowDialog.getLatestDialog());
    }

    /** Taps the button; the refusal's message is shown, the stored account cleared, nothing opened. */
    private static void expectRefusal(Activity a, int button, int progress, String serverMessage) {
        // Captured before the click; capturing afterwards could pick up the very dialog being
        // awaited.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(button).performClick();
        // Checked right after the click, while the request is still out: the button is hidden and
        // the progress bar shown.
        assertFalse(visible(a, button));
        assertTrue(visible(a, progress));
        assertEquals(serverMessage, newDialogMessage(before));
        // The stored values must be empty strings, not removed keys, because a removed key would
        // return the null default and fail these checks.
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_CODE", null));
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_USERNAME", null));
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_PASSWORD", null));
        // A null next intent means no other screen was started.
        assertNull("the licence check was passed", shadowOf(a).getNextStartedActivity());
        // Once the dialog shows, the form is back to its idle state, ready for another try.
        assertTrue(visible(a, button));
        assertFalse(visible(a, progress));
    }

    /** Taps the button with a field missing: the error string, and no request. */
    private static void expectError(Activity a, int button, int progress, int error) {
        // Unlike expectRefusal, no in-flight state is checked, since a missing field stops before
        // any request.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(button).performClick();
        assertEquals(a.getString(error), newDialogMessage(before));
        assertTrue(visible(a, button));
        assertFalse(visible(a, progress));
    }

    // The code typed is stored and sent with mode "active"; the stand-in names it in its refusal.
    @Test
    public void activationCodeIsRefused() {
        for (Class<? extends Activity> screen : new Class[] {LoginActivity.class, LoginActivityTV.class}) {
            // Seeding old credentials proves a refused code clears the username and password too,
            // not only the code.
            prefs().edit().putString("SP_VAR_ACTIVATION_USERNAME", "old").putString("SP_VAR_ACTIVATION_PASSWORD", "old").commit();
            Activity a = open(screen, 0);
            // The padding is absent from the refusal text, so the code is trimmed before it is
            // sent.
            type(a, R.id.txt_code, " CODE42 ");
            expectRefusal(a, R.id.btn_activate, R.id.pbar_login, "Activation code CODE42 is not valid");
        }
    }

    // A stored code is not used when remember-me is off.
    @Test
    public void emptyCodeGivesItsError() {
        for (Class<? extends Activity> screen : new Class[] {LoginActivity.class, LoginActivityTV.class}) {
            // STORED surviving the error shows that the empty-field check returns before the
            // stored code is touched.
            prefs().edit().putString("SP_VAR_ACTIVATION_CODE", "STORED").commit();
            Activity a = open(screen, 0);
            expectError(a, R.id.btn_activate, R.id.pbar_login, R.string.txt_enter_activation_code_please);
            assertEquals("STORED", prefs().getString("SP_VAR_ACTIVATION_CODE", null));
        }
    }

    @Test
    public void userPasswordLoginIsRefused() {
        for (Class<? extends Activity> screen : new Class[] {LoginActivity.class, LoginActivityTV.class}) {
            Activity a = open(screen, 1);
            type(a, R.id.txt_username, "alice");
            type(a, R.id.txt_password, "secret");
            expectRefusal(a, R.id.btn_login, R.id.pbar_login_login, "Login failed for user alice");
        }
    }

    @Test
    public void emptyUsernameOrPasswordGivesItsError() {
        for (Class<? extends Activity> screen : new Class[] {LoginActivity.class, LoginActivityTV.class}) {
            Activity a = open(screen, 1);
            // First only the username is empty, giving its error; then only the password is empty,
            // on the same screen, so each field is checked on its own.
            type(a, R.id.txt_password, "secret");
            expectError(a, R.id.btn_login, R.id.pbar_login_login, R.string.txt_enter_activation_username_please);
            type(a, R.id.txt_username, "alice");
            type(a, R.id.txt_password, "");
            expectError(a, R.id.btn_login, R.id.pbar_login_login, R.string.txt_enter_activation_password_please);
        }
    }

    // The host typed (trimmed) is the one NChannelsActivity builds its URLs from; auth 0 opens nothing.
    @Test
    public void hostLoginIsRefused() {
        for (Class<? extends Activity> screen : new Class[] {LoginActivity.class, LoginActivityTV.class}) {
            // Clears toasts left by the previous screen in the loop, which would otherwise satisfy
            // the wait at once.
            ShadowToast.reset();
            Activity a = open(screen, 2);
            // The switch writes its key as soon as it is clicked, before any login starts.
            a.findViewById(R.id.switch_remember_me_login_m3u).performClick();
            assertTrue(prefs().getBoolean("SP_VAR_REMEMBER_ME_M3U", false));
            // The padded host must come back trimmed, both in Application.host and in the stored
            // preference.
            type(a, R.id.txt_host, " " + panel.url() + " ");
            type(a, R.id.txt_username_m3u, "bob");
            type(a, R.id.txt_password_m3u, "pw");
            a.findViewById(R.id.btn_login_m3u).performClick();
            assertEquals(panel.url(), Application.host);
            assertEquals(panel.url(), prefs().getString("SP_VAR_ACTIVATION_HOST", null));

            // Host mode reports failure with a toast rather than a dialog, and turns its remember
            // flag back off.
            String failed = a.getString(R.string.txt_activation_failed);
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(prefs().getBoolean("SP_VAR_REMEMBER_ME_M3U", true));
            assertTrue(visible(a, R.id.btn_login_m3u));
            assertFalse(visible(a, R.id.pbar_login_login_m3u));
            assertNull("the licence check was passed", shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void emptyHostGivesItsError() {
        // Only LoginActivity is checked here, and its message is compared as a literal, not as a
        // string resource.
        LoginActivity a = open(LoginActivity.class, 2);
        type(a, R.id.txt_username_m3u, "bob");
        type(a, R.id.txt_password_m3u, "pw");
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.btn_login_m3u).performClick();
        assertEquals("Enter the host address", newDialogMessage(before));
        // An empty host leaves Application.host unset, so nothing is built from it.
        assertNull(Application.host);
        assertTrue(visible(a, R.id.btn_login_m3u));
    }

    @Test
    public void rememberSwitchesAreSavedAtOnce() {
        LoginActivity a = open(LoginActivity.class, 0);
        // Keys and switches pair up by index; each switch is clicked on, then off, and the stored
        // value must follow each click.
        String[] keys = {"SP_VAR_REMEMBER_ME", "SP_VAR_REMEMBER_ME_USER_PASS", "SP_VAR_REMEMBER_ME_M3U"};
        int[] switches = {R.id.switch_remember_me, R.id.switch_remember_me_login, R.id.switch_remember_me_login_m3u};
        for (int i = 0; i < keys.length; i++) {
            a.findViewById(switches[i]).performClick();
            assertTrue(keys[i], prefs().getBoolean(keys[i], false));
            a.findViewById(switches[i]).performClick();
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
        }
    }

    // Each switch must show its own saved choice when the screen starts again.
    @Test
    public void savedSwitchesShowOnTheNextStart() {
        // The first screen's click is stored; a second screen started in the same mode must show
        // it checked, while the code-mode switch stays unchecked.
        LoginActivity first = open(LoginActivity.class, 1);
        first.findViewById(R.id.switch_remember_me_login).performClick();
        LoginActivity next = open(LoginActivity.class, 1);
        assertTrue("the saved SP_VAR_REMEMBER_ME_USER_PASS is not shown",
                ((CompoundButton) next.findViewById(R.id.switch_remember_me_login)).isChecked());
        assertFalse(((CompoundButton) next.findViewById(R.id.switch_remember_me)).isChecked());
    }

    // The launcher hands a remembered code login to LoginActivity, which activates without a tap.
    @Test
    public void rememberedCodeActivatesByItself() {
        // With the remember flag and a code stored, the launcher starts another screen; that
        // intent is used unchanged to build LoginActivity.
        prefs().edit().putBoolean("SP_VAR_REMEMBER_ME", true).putString("SP_VAR_ACTIVATION_CODE", "KEPT7").commit();
        M3uListActivity launcher = Robolectric.buildActivity(M3uListActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(intent);
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertTrue(((CompoundButton) a.findViewById(R.id.switch_remember_me)).isChecked());
        assertEquals("Activation code KEPT7 is not valid", newDialogMessage(before));
        // A remembered code is still cleared once the server refuses it.
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_CODE", null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void activationWithThePanelDownFails() {
        // With the panel stopped the request cannot connect, which is reported by toast alone.
        panel.stop();
        LoginActivity a = open(LoginActivity.class, 0);
        type(a, R.id.txt_code, "CODE42");
        a.findViewById(R.id.btn_activate).performClick();
        String failed = a.getString(R.string.txt_activation_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visible(a, R.id.btn_activate));
        assertFalse(visible(a, R.id.pbar_login));
        // No dialog was shown at all, as well as no screen started.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // A reply without the fields the screens read (a bare refusal, no user_info) is still reported.
    @Test
    public void replyLackingFieldsIsReported() throws Exception {
        // Port 0 lets the system choose a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A reply carrying only status and message, with its exact length sent below.
            byte[] body = "{\"status\":0,\"message\":\"Invalid code\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the API base at this server, so the code activation asks it.
        ApiConfig.apiUrl = url + "/api";
        try {
            for (Class<? extends Activity> screen : new Class[] {LoginActivity.class, LoginActivityTV.class}) {
                Activity a = open(screen, 0);
                type(a, R.id.txt_code, "CODE42");
                Dialog before = ShadowDialog.getLatestDialog();
                a.findViewById(R.id.btn_activate).performClick();
                String failed = a.getString(R.string.txt_activation_failed);
                // Code mode shows the generic failure string in a dialog, not the message from the
                // reply.
                assertEquals(failed, newDialogMessage(before));
                assertNull("the licence check was passed", shadowOf(a).getNextStartedActivity());

                ShadowToast.reset();
                // Host mode is pointed at the same server by typing its URL into the host field.
                Activity host = open(screen, 2);
                type(host, R.id.txt_host, url);
                type(host, R.id.txt_username_m3u, "bob");
                type(host, R.id.txt_password_m3u, "pw");
                host.findViewById(R.id.btn_login_m3u).performClick();
                waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
                assertTrue(visible(host, R.id.btn_login_m3u));
                assertNull("the licence check was passed", shadowOf(host).getNextStartedActivity());
            }
        } finally {
            // In finally, so a failed assertion still stops the server at once and frees its port.
            server.stop(0);
        }
    }
}
