/*
 * Exercises SettingsActivity's account header and its four-entry menu: password-protected package
 * locking, full reset, reloading packages from the panel and the autorun flag. Menu rows are
 * clicked through tapMenu. Each dialog step ends with its positive button and an idle of the main
 * looper, so fragment transactions and dialog callbacks have run before the assertions. Results
 * are read from shared preferences, the DatabaseHelper tables, toasts and the next started
 * activity. The locking test continues into LiveActivity to show that another screen reads the
 * saved lock set.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsTest extends AppTest {

    private SettingsActivity activity;

    private SharedPreferences prefs() {
        return AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Tests write preferences and database rows before calling this, because the activity reads
     * them during setup.
     */
    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the settings menu entry at pos: 0 lock, 1 reset, 2 refresh, 3 autorun. */
    private void tapMenu(int pos) {
        // The click goes to the row's holder view; the idle afterwards runs the posted fragment
        // transaction so fragment(tag) can find the dialog that was opened.
        row(activity.findViewById(R.id.rv_menu), pos).itemView.findViewById(R.id.holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment fragment(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types into the open PasswordDialog and presses OK; returns the hint it showed. */
    private String enterPassword(String password) {
        // The dialog is found by its fragment tag. Its hint shows whether a new password is being
        // set or a stored one is asked for, and tests assert on that through the returned value.
        AlertDialog dialog = (AlertDialog) fragment("password_fragment").getDialog();
        String hint = ((TextView) dialog.findViewById(R.id.txt_hint)).getText().toString();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return hint;
    }

    private String confirm() {
        // Confirmation dialogs are found as the latest shown dialog, not by tag; the returned
        // message identifies which confirmation appeared.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void showsAccountHeadersAndMenu() {
        prefs().edit().putString("SP_VAR_ACTIVATION_CODE", "482913")
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-06-30").commit();
        start();

        // Each header line is a fixed label followed by the stored value; the MAC line uses the
        // same AppUtils helper the activity calls.
        assertEquals("Code: 482913", ((TextView) activity.findViewById(R.id.txt_code)).getText().toString());
        assertEquals("MAC: " + AppUtils.getMacAddress(activity), ((TextView) activity.findViewById(R.id.txt_mac)).getText().toString());
        assertEquals("Expires on: 2030-06-30", ((TextView) activity.findViewById(R.id.txt_expire_date)).getText().toString());

        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        // The order here is the same as the positions tapMenu uses.
        int[] titles = {R.string.txt_lock_packages, R.string.txt_reset, R.string.txt_refresh_packages, R.string.txt_autorun_application};
        assertEquals(titles.length, menu.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = row(menu, i).itemView.findViewById(R.id.txt_title);
            assertEquals(activity.getString(titles[i]), title.getText().toString());
        }
    }

    @Test
    public void firstLockSetsPasswordThenLockedPackageIsHiddenFromGrid() {
        start();

        // With no stored password, the dialog asks for a new one.
        tapMenu(0);
        assertEquals(activity.getString(R.string.txt_add_packages_lock_password), enterPassword("abc"));
        // A three-character entry is refused: nothing is stored and the lock dialog is not opened.
        assertEquals("Invalid password, add more than 4 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("SP_VAR_PACKAGES_LOCK_PASSWORD"));
        assertNull(fragment("lock_packages"));

        tapMenu(0);
        // Surrounding spaces are trimmed before the length check and before saving, so this entry
        // passes as the four characters abcd.
        enterPassword(" abcd ");
        assertEquals("abcd", prefs().getString("SP_VAR_PACKAGES_LOCK_PASSWORD", null));
        DialogFragment lock = fragment("lock_packages");
        assertNotNull(lock);

        RecyclerView packages = lock.getDialog().findViewById(R.id.rv_categories);
        // The lock dialog lists only the four packages, without favorites or all channels; row 1
        // is News.
        waitFor(() -> packages.getAdapter().getItemCount() == 4);
        RecyclerView.ViewHolder news = row(packages, 1);
        assertEquals("News", ((TextView) news.itemView.findViewById(R.id.txt_package_name)).getText().toString());
        news.itemView.performClick();
        assertTrue(((CheckBox) news.itemView.findViewById(R.id.cbx_locked)).isChecked());
        // Ticking a package writes its id as a string into the set at once, before the dialog's OK
        // is pressed.
        assertEquals(Collections.singleton("190"), prefs().getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));

        ((AlertDialog) lock.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment("lock_packages"));

        // A new LiveActivity in mode 1 reads that set: five categories remain and none has id 190.
        Intent live = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("ACTIVITY_MODE", 1);
        LiveActivity grid = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        List<Category> shown = ReflectionHelpers.getField(grid, "categories");
        waitFor(() -> shown.size() == 5);
        for (Category category : shown) {
            assertTrue(category.id != 190);
        }
    }

    @Test
    public void storedPasswordIsCheckedBeforeLockDialog() {
        prefs().edit().putString("SP_VAR_PACKAGES_LOCK_PASSWORD", "7788").commit();
        start();

        // A stored password switches the hint to the enter-password text. A wrong entry shows a
        // toast and opens nothing.
        tapMenu(0);
        assertEquals(activity.getString(R.string.txt_enter_lock_password), enterPassword("7789"));
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(fragment("lock_packages"));

        tapMenu(0);
        // The right entry opens the lock dialog and leaves the stored password unchanged.
        enterPassword("7788");
        assertNotNull(fragment("lock_packages"));
        assertEquals("7788", prefs().getString("SP_VAR_PACKAGES_LOCK_PASSWORD", null));
    }

    @Test
    public void resetClearsEverythingAndOpensLogin() {
        // Seeds preferences, one category and one channel, so the reset has something to clear in
        // both stores.
        prefs().edit().putString("SP_VAR_ACTIVATION_CODE", "482913")
                .putString("SP_VAR_PACKAGES_LOCK_PASSWORD", "7788")
                .putBoolean("SP_VAR_AUTORUN_ON_BOOT", true).commit();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertCategory(new Category(190, "News", "", 0, 0, 3, null));
        List<Channel> channels = new ArrayList<>();
        channels.add(new Channel(101, "City News 24", "", 190, "http://x/101.ts", 0, false));
        db.insertChannels(channels);
        start();

        tapMenu(1);
        assertEquals(activity.getString(R.string.txt_reset_desc), confirm());

        assertTrue(prefs().getAll().isEmpty());
        assertTrue(db.getCategories().isEmpty());
        assertTrue(db.getAllChannels().isEmpty());
        // After clearing, the reset starts LoginActivity and finishes the settings screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autorunConfirmFlipsFlag() {
        start();

        // The confirmation text follows the current flag: the enable text while it is false, the
        // disable text while it is true; each confirmation inverts the flag.
        tapMenu(3);
        assertEquals(activity.getString(R.string.txt_enable_autorun_desc), confirm());
        assertTrue(prefs().getBoolean("SP_VAR_AUTORUN_ON_BOOT", false));

        tapMenu(3);
        assertEquals(activity.getString(R.string.txt_disable_autorun_desc), confirm());
        assertFalse(prefs().getBoolean("SP_VAR_AUTORUN_ON_BOOT", true));
    }

    @Test
    public void refreshReloadsPackagesFromPanel() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // A category id 999 that the panel does not send; after a refresh only the panel's four
        // packages remain, so the table is replaced, not merged.
        db.insertCategory(new Category(999, "Stale", "", 0, 0, 0, null));
        start();

        tapMenu(2);
        assertEquals(activity.getString(R.string.txt_refresh_packages_desc), confirm());
        // The updating toast appears before the reload finishes; the success toast is awaited
        // because the reload runs asynchronously.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.txt_updating_packages)));
        waitFor(() -> activity.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));

        List<Category> stored = db.getCategories();
        assertEquals(4, stored.size());
        for (Category category : stored) {
            assertTrue(category.id != 999);
        }
    }
}
