/*
 * Drives the two home screens through Robolectric. It covers the content rows and their taps, the
 * Live entry that needs packages and channels stored first, the menu items that open other screens
 * with an ACTIVITY_MODE extra, and the refresh, reset and exit buttons that ask in a dialog first.
 * A fresh context and DatabaseHelper are made before each test. click performs a tap, idles the
 * main looper and returns the next started intent or null, while confirm presses a button on the
 * latest dialog. The most-watched rows come from favorites stored before a screen starts.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.ApiConfig;
import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Favorite;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.TreeSet;

/** The home screens: NMasterActivity (job 9) and the old MasterActivity (job 10). */
public class HomeTest extends AppTest {

    /**
     * Both are set in setUp before every test, so tests seed and check the database through the
     * application context.
     */
    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        context = Application.getContext();
        db = new DatabaseHelper(context);
    }

    /**
     * Reads a text view inside the row at pos, which the inherited row helper supplies.
     */
    private static String text(RecyclerView rv, int pos, int id) {
        return ((TextView) row(rv, pos).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the tap lets posted work run before the next started intent is read. A null
     * result means nothing was started.
     */
    private static Intent click(Activity activity, View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * ok picks the positive button, otherwise the negative one. The looper is idled so the
     * button's action has run before the caller checks.
     */
    private static void confirm(boolean ok) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Four categories and ten channels are the full stored set, and the Live, refresh and reset
     * checks depend on it.
     */
    private void waitForPreload() {
        waitFor(() -> db.getCategories().size() == 4 && db.getAllChannels().size() == 10);
    }

    @Test
    public void homeRowsFillTilesOpenDetailsAndLiveOpensPlayer() {
        // Type-2 and type-3 favorites fill the most-watched movie and series rows. The type-1
        // channel favorite is seeded to show it stays out of both rows.
        db.insertFavorite(new Favorite(0, 5003, "Weekend at the Lake", "", "", 2));
        db.insertFavorite(new Favorite(0, 7003, "The Flatmates", "", "", 3));
        db.insertFavorite(new Favorite(0, 107, "Family Comedy", "", "", 1));
        ActivityController<NMasterActivity> controller = Robolectric.buildActivity(NMasterActivity.class).setup();
        NMasterActivity home = controller.get();
        RecyclerView movies = home.findViewById(R.id.rv_latest_movies);
        RecyclerView series = home.findViewById(R.id.rv_latest_series);
        RecyclerView watchedMovies = home.findViewById(R.id.rv_most_watched_movies);
        RecyclerView watchedSeries = home.findViewById(R.id.rv_most_watched_series);
        // Only the latest rows are waited for. The most-watched rows are checked right after
        // without their own wait.
        waitFor(() -> movies.getAdapter().getItemCount() == 4 && series.getAdapter().getItemCount() == 3);

        assertEquals("The Wrong Address", text(movies, 0, R.id.title));
        assertEquals("Night Shift", text(series, 0, R.id.title));
        assertEquals(1, watchedMovies.getAdapter().getItemCount());
        assertEquals("Weekend at the Lake", text(watchedMovies, 0, R.id.title));
        assertEquals(1, watchedSeries.getAdapter().getItemCount());
        assertEquals("The Flatmates", text(watchedSeries, 0, R.id.title));

        // A tile tap opens details with that tile's id: movie row 1 sends MOVIE_ID 5002 and series
        // row 2 sends SERIES_ID 7001.
        Intent next = click(home, row(movies, 1).itemView);
        assertEquals(MovieDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5002, next.getIntExtra("MOVIE_ID", -1));
        next = click(home, row(series, 2).itemView);
        assertEquals(SeriesDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7001, next.getIntExtra("SERIES_ID", -1));
        next = click(home, row(watchedMovies, 0).itemView);
        assertEquals(5003, next.getIntExtra("MOVIE_ID", -1));

        // Packages and channels are stored first, then Live opens the player.
        waitForPreload();
        next = click(home, home.findViewById(R.id.main_menu_item_live));
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // The player is started with ACTIVITY_MODE 1.
        assertEquals(1, next.getIntExtra("ACTIVITY_MODE", -1));

        // The most-watched rows are rebuilt on each return to the screen.
        db.insertFavorite(new Favorite(0, 5005, "Quiet River", "", "", 2));
        // After the replay, two rows with Quiet River second show that the new favorite follows
        // the earlier one and the old list was not kept.
        controller.pause().stop().restart().resume();
        assertEquals(2, watchedMovies.getAdapter().getItemCount());
        assertEquals("Quiet River", text(watchedMovies, 1, R.id.title));
    }

    @Test
    public void liveRetriesTheDownloadAfterAFailure() {
        // The static API URL is pointed at a path the download cannot use, so it fails as the
        // asserts below expect.
        ApiConfig.apiUrl = panel.url() + "/nothing";
        NMasterActivity home = Robolectric.buildActivity(NMasterActivity.class).setup().get();
        // Waits, through reflection on the private channelsStatus field, until it reaches 2 before
        // tapping Live.
        waitFor(() -> ReflectionHelpers.<Integer>getField(home, "channelsStatus") == 2);
        // In that state a Live tap starts nothing and shows the retry toast instead.
        assertNull(click(home, home.findViewById(R.id.main_menu_item_live)));
        assertEquals("The app failed to download the channels list, trying again...", ShadowToast.getTextOfLatestToast());

        // The URL is restored before the next tap so the retry that tap starts can succeed.
        ApiConfig.apiUrl = panel.url() + "/api";
        click(home, home.findViewById(R.id.main_menu_item_live));
        waitForPreload();
        // A third tap, made after the data is stored, reaches the player.
        Intent next = click(home, home.findViewById(R.id.main_menu_item_live));
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        NMasterActivity home = Robolectric.buildActivity(NMasterActivity.class).setup().get();
        // Pairs of a menu view id and the ACTIVITY_MODE that the opened LiveActivity must receive.
        int[][] modes = {{R.id.main_menu_item_movies, 2}, {R.id.main_menu_item_series, 3},
                {R.id.main_menu_item_movies_series, 4}, {R.id.main_menu_item_shahid, 6},
                {R.id.main_menu_item_wrestling, 7}};
        for (int[] item : modes) {
            Intent next = click(home, home.findViewById(item[0]));
            assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(item[1], next.getIntExtra("ACTIVITY_MODE", -1));
        }
        Intent next = click(home, home.findViewById(R.id.main_menu_item_radio));
        assertEquals(ChannelsActivity.class.getName(), next.getComponent().getClassName());
        // Radio skips LiveActivity and opens the channel grid for category 193 directly.
        assertEquals(193, next.getIntExtra("PARENT_CATEGORY", -1));
        next = click(home, home.findViewById(R.id.nav_bar_item_settings));
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric's package manager has no YouTube app, so the tap starts nothing and shows a
        // dialog whose message is checked.
        assertNull(click(home, home.findViewById(R.id.main_menu_item_youtube)));
        assertEquals("Youtube is not installed, install it and try again",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The restart item opens M3uListActivity and finishes the home screen.
        next = click(home, home.findViewById(R.id.nav_bar_item_restart));
        assertEquals(M3uListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void refreshResetAndExitAskFirst() {
        NMasterActivity home = Robolectric.buildActivity(NMasterActivity.class).setup().get();
        waitForPreload();

        // A stray category with id 999 is stored so the refresh can be seen to replace the
        // categories, not only add to them.
        db.insertCategory(new Category(999, "Stale", "", 0, 0, 0, null));
        click(home, home.findViewById(R.id.nav_bar_item_refresh));
        confirm(true);
        waitFor(() -> context.getString(R.string.txt_packages_updated_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));
        TreeSet<Integer> ids = new TreeSet<>();
        for (Category c : db.getCategories()) ids.add(c.id);
        // The TreeSet sorts the ids, so this string compare does not depend on the order the
        // database returns them in.
        assertEquals("[190, 191, 192, 193]", ids.toString());

        // commit writes synchronously, so the reset below has a stored value to clear.
        AppUtils.getPreferences(context).edit().putString("SP_VAR_ACTIVATION_CODE", "12345").commit();
        click(home, home.findViewById(R.id.nav_bar_item_reset));
        confirm(true);
        // Reset must empty every preference and the stored categories and channels, then open
        // LoginActivity and finish the screen.
        assertTrue(AppUtils.getPreferences(context).getAll().isEmpty());
        assertEquals(0, db.getCategories().size());
        assertEquals(0, db.getAllChannels().size());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // A new home screen is needed because the previous one is already finishing.
        NMasterActivity other = Robolectric.buildActivity(NMasterActivity.class).setup().get();
        click(other, other.findViewById(R.id.nav_bar_item_exit));
        // The negative button leaves the screen running, and only the positive one finishes it.
        confirm(false);
        assertFalse(other.isFinishing());
        click(other, other.findViewById(R.id.nav_bar_item_exit));
        confirm(true);
        assertTrue(other.isFinishing());
    }

    @Test
    public void oldHomeShowsAccountAndUnlockedPackages() {
        // The activation code, expiry and a locked package 191 are committed before the screen is
        // created, so its first load sees them.
        AppUtils.getPreferences(context).edit()
                .putString("SP_VAR_ACTIVATION_CODE", "12345")
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-31")
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("191")).commit();
        // Only create runs at first, so an observer can be attached to the grid's adapter before
        // start and resume load the packages.
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).create();
        MasterActivity home = controller.get();
        RecyclerView grid = home.findViewById(R.id.rv_categories);
        // The one-element array lets the anonymous observer set a flag that the test can read
        // afterwards.
        boolean[] notified = {false};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notified[0] = true; }
            @Override public void onItemRangeInserted(int start, int count) { notified[0] = true; }
        });
        controller.start().resume().visible();

        assertEquals("Code: 12345", ((TextView) home.findViewById(R.id.txt_code)).getText().toString());
        // The MAC line is compared with whatever AppUtils reports for this context.
        assertEquals("MAC: " + AppUtils.getMacAddress(context), ((TextView) home.findViewById(R.id.txt_mac)).getText().toString());
        assertEquals("Expires on: 2030-01-31", ((TextView) home.findViewById(R.id.txt_expire_date)).getText().toString());

        // Five tiles means the two fixed entries plus packages 192, 190 and 193, with locked 191
        // left out.
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        // The packages arrive after the grid was first laid out, so it must be told of them.
        assertTrue("grid not notified of the loaded packages", notified[0]);
        String[] titles = {"Favorites", "All channels", "Entertainment", "News", "Radio"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(grid, i, R.id.txt_item_name));
        // Tile ids in tile order are -5 for favorites, -1 for all channels, then the package ids.
        // Each tap must send its tile's id as PARENT_CATEGORY.
        int[] ids = {-5, -1, 192, 190, 193};
        for (int i = 0; i < ids.length; i++) {
            Intent next = click(home, row(grid, i).itemView.findViewById(R.id.holder));
            assertEquals(ChannelsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(ids[i], next.getIntExtra("PARENT_CATEGORY", 0));
        }
    }

    @Test
    public void oldHomeMenuItemsOpenTheirScreens() {
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // The older screen's menu maps its own view ids onto LiveActivity modes, with live as mode
        // 1.
        int[][] modes = {{R.id.menu_item_iptv, 1}, {R.id.menu_item_movies, 2}, {R.id.menu_item_series, 3},
                {R.id.menu_item_music, 4}, {R.id.menu_item_netflix, 6}, {R.id.menu_item_kids, 7}};
        for (int[] item : modes) {
            Intent next = click(home, home.findViewById(item[0]));
            assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(item[1], next.getIntExtra("ACTIVITY_MODE", -1));
        }
        Intent next = click(home, home.findViewById(R.id.menu_item_settings));
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // Without YouTube installed its item offers YouTube's store page.
        assertNull(click(home, home.findViewById(R.id.menu_item_youtube)));
        // The dialog's positive button starts the store intent, so it is pressed before the next
        // intent is read.
        confirm(true);
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=com.google.android.youtube", next.getDataString());
        // Here the exit item finishes at once, with no dialog to confirm, unlike on the newer
        // screen.
        click(home, home.findViewById(R.id.item_exit));
        assertTrue(home.isFinishing());
    }
}
