/*
 * Drives LiveActivity in each ACTIVITY_MODE the tests start it with. It checks the category and
 * item lists it fills, the screens that a row tap or search result opens, long-press favorites,
 * the back key between the channel list and the package grid, and the refresh dialog. CHANNELS
 * maps the ten channel ids 101 to 110 to names, so a player's CHANNEL_ID or stream file can be
 * turned back into a title. rows waits for a list to reach a count and reads the laid-out titles,
 * row finds a row's holder to click, and next asserts and returns the started intent.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Favorite;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.MediaPlayer;

public class LiveActivityTest extends AppTest {

    /**
     * Index i maps to id 101 + i, so Jazz Radio at index 9 is channel 110.
     */
    private static final Map<Integer, String> CHANNELS = new HashMap<>();
    static {
        String[] names = {"City News 24", "World Report", "Business Today", "Sports One", "Goal TV",
                "Racing Live", "Family Comedy", "Drama Channel", "Classic Radio", "Jazz Radio"};
        for (int i = 0; i < names.length; i++) CHANNELS.put(101 + i, names[i]);
    }

    /**
     * Every test starts the screen with its mode extra and runs setup through resume.
     */
    private static LiveActivity start(int mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("ACTIVITY_MODE", mode);
        return Robolectric.buildActivity(LiveActivity.class, i).setup().get();
    }

    /** The titles of the rows the list has laid out, once it holds count items. */
    private static List<String> rows(LiveActivity a, int listId, int count) {
        RecyclerView rv = a.findViewById(listId);
        // The adapter may still be null right after setup, so it is checked before its count is
        // read.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // A row that is not laid out gives null instead of an exception, so a list compare
            // that includes it fails and shows the whole list.
            out.add(h == null ? null : ((TextView) h.itemView.findViewById(R.id.txt_title)).getText().toString());
        }
        return out;
    }

    /**
     * Idling first lets a pending filter or reload replace the adapter's items before they are
     * counted.
     */
    private static int count(LiveActivity a, int listId) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) a.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * Only laid-out rows can be found, which is why callers go through rows first, since rows
     * idles the looper.
     */
    private static View row(LiveActivity a, int listId, int pos) {
        RecyclerView rv = a.findViewById(listId);
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.holder);
    }

    private static Intent next(LiveActivity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void packageGridOpensChannelsThenPlayer() {
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("191")).commit();
        // With package 191 locked, the grid holds five tiles: Favorites, All channels and three
        // packages.
        LiveActivity a = start(1);
        assertEquals(Arrays.asList("Favorites", "All channels", "Entertainment", "News", "Radio"),
                rows(a, R.id.rv_categories, 5));

        // Position 3 is News, package 190. Channel order inside it is not fixed, so only the set
        // of names is checked.
        row(a, R.id.rv_categories, 3).performClick();
        List<String> news = rows(a, R.id.rv_channels, 3);
        assertTrue(news.containsAll(Arrays.asList("City News 24", "World Report", "Business Today")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.channels_list_holder).getVisibility());

        row(a, R.id.rv_channels, 1).performClick();
        Intent play = next(a, PlayerActivity.class);
        assertEquals(190, play.getIntExtra("CATEGORY_ID", 0));
        assertEquals(1, play.getIntExtra("CHANNEL_POS", -1));
        // The id sent to the player must name the channel shown at the tapped position.
        assertEquals(news.get(1), CHANNELS.get(play.getIntExtra("CHANNEL_ID", 0)));

        // The first back press returns from the channel list to the package grid, and only the
        // second finishes the screen.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.categories_list_holder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.channels_list_holder).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void favoritesAndAllChannelsEntries() {
        // A stored channel favorite adds a sixth tile. Its URL keeps the account placeholders for
        // the player to fill in.
        Favorite fav = new Favorite(0, 110, "Jazz Radio", "", panel.url() + "/live/{user}/{pass}/110.ts", 1);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertFavorite(fav);
        LiveActivity a = start(1);
        rows(a, R.id.rv_categories, 6);

        row(a, R.id.rv_categories, 0).performClick();
        assertEquals(Collections.singletonList("Jazz Radio"), rows(a, R.id.rv_channels, 1));
        row(a, R.id.rv_channels, 0).performClick();
        // A channel picked from the favorites tile is sent with category -5.
        assertEquals(-5, next(a, PlayerActivity.class).getIntExtra("CATEGORY_ID", 0));

        // All channels, asked for before any channel is stored, lists all ten; a pick plays.
        a.onBackPressed();
        row(a, R.id.rv_categories, 1).performClick();
        // The loader view hiding marks the end of the load, so the count is read only after it
        // hides.
        waitFor(() -> a.findViewById(R.id.items_loader).getVisibility() == View.GONE);
        assertEquals(10, count(a, R.id.rv_channels));
        List<String> all = rows(a, R.id.rv_channels, 10);
        row(a, R.id.rv_channels, 2).performClick();
        // assertPlays opens the player with this intent and compares the channel it streams with
        // the tapped title.
        assertPlays(next(a, PlayerActivity.class), all.get(2));
    }

    /** Starts the player as the intent asks and checks which channel it plays. */
    private void assertPlays(Intent intent, String title) {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Reads the private mediaPlayer field by reflection and waits until its media has been
        // set.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
        waitFor(() -> mp.getMedia() != null);
        // The id is the URI's last path segment without .ts, so .../110.ts maps to 110, which is
        // Jazz Radio.
        String id = mp.getMedia().getUri().getLastPathSegment().replace(".ts", "");
        assertEquals(title, CHANNELS.get(Integer.parseInt(id)));
    }

    @Test
    public void searchShowsMatchingChannelsThatPlay() {
        LiveActivity a = start(1);
        rows(a, R.id.rv_categories, 6);
        row(a, R.id.rv_categories, 3).performClick();
        rows(a, R.id.rv_channels, 3);

        SearchView search = a.findViewById(R.id.search_view);
        // The leading space is ignored and matching ignores case, so " radio" finds both radio
        // channels across all packages.
        search.setQuery(" radio", true);
        List<String> found = rows(a, R.id.rv_channels, 2);
        assertTrue(found.containsAll(Arrays.asList("Classic Radio", "Jazz Radio")));
        row(a, R.id.rv_channels, 1).performClick();
        assertPlays(next(a, PlayerActivity.class), found.get(1));

        // Clearing the query lists every channel again, each once.
        search.setQuery("", false);
        // Ten is the full stored count, checked after the box is cleared without submitting.
        assertEquals(10, count(a, R.id.rv_channels));
    }

    @Test
    public void searchOnThePackageGridShowsTheChannels() {
        LiveActivity a = start(1);
        rows(a, R.id.rv_categories, 6);
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("goal", true);
        // Searching from the package grid switches to the channel list, and a result from there
        // plays as category -1.
        assertEquals(Collections.singletonList("Goal TV"), rows(a, R.id.rv_channels, 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.channels_list_holder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.categories_list_holder).getVisibility());

        row(a, R.id.rv_channels, 0).performClick();
        Intent play = next(a, PlayerActivity.class);
        assertEquals(-1, play.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Goal TV", CHANNELS.get(play.getIntExtra("CHANNEL_ID", 0)));

        // Back from the search results returns to the grid without finishing the screen.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.categories_list_holder).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aSingleCategoryStillOpens() throws Exception {
        // Reads the inherited panel's private catalogue by reflection and trims it before any
        // screen starts, leaving the third package and the first series category.
        JSONObject catalogue = ReflectionHelpers.getField(panel, "catalogue");
        JSONObject kinds = catalogue.getJSONObject("categories");
        catalogue.put("packages", new JSONArray().put(catalogue.getJSONArray("packages").get(2)));
        kinds.put("series_cat", new JSONArray().put(kinds.getJSONArray("series_cat").get(0)));
        // One package still gives three tiles: the two fixed ones and the package itself.
        assertEquals(Arrays.asList("Favorites", "All channels", "Entertainment"), rows(start(1), R.id.rv_categories, 3));

        LiveActivity a = start(3);
        assertEquals(Collections.singletonList("Crime Series"), rows(a, R.id.rv_categories_vod, 1));
        // The single category must still respond to a tap and list its series.
        row(a, R.id.rv_categories_vod, 0).performClick();
        assertEquals(Arrays.asList("Harbour Detectives", "Night Shift"), rows(a, R.id.rv_items_vod, 2));
    }

    @Test
    public void refreshReloadsPackagesFromThePanel() {
        // The refresh button is hidden in mode 5.
        assertEquals(View.GONE, start(5).findViewById(R.id.btn_refresh).getVisibility());

        LiveActivity a = start(1);
        rows(a, R.id.rv_categories, 6);
        DatabaseHelper db = new DatabaseHelper(a);
        // The stray category 999 must be gone after the refresh, leaving only the four packages
        // served.
        db.insertCategory(new Category(999, "Stale", "", 0, 0, 0, null));

        a.findViewById(R.id.btn_refresh).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait for the success toast covers the reload that starts after the dialog is
        // accepted.
        waitFor(() -> "Packages updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Favorites", "All channels", "Entertainment", "News", "Sports", "Radio"),
                rows(a, R.id.rv_categories, 6));
        assertEquals(4, db.getCategories().size());
    }

    @Test
    public void moviesOpenDetailsAndLongPressTogglesFavorite() {
        LiveActivity a = start(2);
        // Mode 2 puts two fixed movie tiles before the genres, and the first list it shows holds
        // two movies.
        assertEquals(Arrays.asList("Favorites", "All movies", "Action", "Comedy", "Drama"),
                rows(a, R.id.rv_categories_vod, 5));
        assertEquals(Arrays.asList("The Last Harbour", "Mountain Pursuit"), rows(a, R.id.rv_items_vod, 2));

        row(a, R.id.rv_items_vod, 1).performClick();
        Intent details = next(a, MovieDetailsActivity.class);
        assertEquals(5002, details.getIntExtra("MOVIE_ID", 0));
        // Details opened from mode 2 carry IS_NETFLIX false.
        assertFalse(details.getBooleanExtra("IS_NETFLIX", true));

        DatabaseHelper db = new DatabaseHelper(a);
        // A long press stores movie 5002 as a type-2 favorite, and a long press on it inside the
        // favorites tile removes it again.
        row(a, R.id.rv_items_vod, 1).performLongClick();
        assertTrue(db.isFavorite(5002, 2));
        row(a, R.id.rv_categories_vod, 0).performClick();
        assertEquals(Collections.singletonList("Mountain Pursuit"), rows(a, R.id.rv_items_vod, 1));
        row(a, R.id.rv_items_vod, 0).performLongClick();
        assertFalse(db.isFavorite(5002, 2));

        // Position 3 is the Comedy tile.
        row(a, R.id.rv_categories_vod, 3).performClick();
        assertEquals(Arrays.asList("Weekend at the Lake", "The Wrong Address"), rows(a, R.id.rv_items_vod, 2));
    }

    @Test
    public void movieSearchFiltersByTitle() {
        LiveActivity a = start(2);
        rows(a, R.id.rv_items_vod, 2);
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("RIVER ", true);
        // Upper case and a trailing space still match Quiet River.
        assertEquals(Collections.singletonList("Quiet River"), rows(a, R.id.rv_items_vod, 1));
    }

    @Test
    public void seriesOpenDetails() {
        LiveActivity a = start(3);
        assertEquals(Arrays.asList("Crime Series", "Comedy Series"), rows(a, R.id.rv_categories_vod, 2));
        // The first item list differs from the first category's list, which the tap on position 0
        // then shows.
        assertEquals(Collections.singletonList("The Flatmates"), rows(a, R.id.rv_items_vod, 1));
        row(a, R.id.rv_categories_vod, 0).performClick();
        assertEquals(Arrays.asList("Harbour Detectives", "Night Shift"), rows(a, R.id.rv_items_vod, 2));
        row(a, R.id.rv_items_vod, 1).performClick();
        // Row 1 is Night Shift, series 7002.
        assertEquals(7002, next(a, SeriesDetailsActivity.class).getIntExtra("SERIES_ID", 0));
    }

    @Test
    public void musicShowsItsCategoriesAndOpensTheSeriesScreen() {
        LiveActivity a = start(4);
        assertEquals(Arrays.asList("Live Concerts", "Studio Sessions"), rows(a, R.id.rv_categories_vod, 2));
        assertEquals(Collections.singletonList("Piano Stories"), rows(a, R.id.rv_items_vod, 1));
        // Mode 4 lists music as series, so a tap opens the series screen with its seasons.
        row(a, R.id.rv_items_vod, 0).performClick();
        assertEquals(7102, next(a, SeriesDetailsActivity.class).getIntExtra("SERIES_ID", 0));
    }

    @Test
    public void musicSearchFiltersTheShownMusic() throws Exception {
        LiveActivity a = start(4);
        rows(a, R.id.rv_items_vod, 1);
        SearchView search = a.findViewById(R.id.search_view);
        // Two keystrokes before the first answer still list each piece once.
        search.setQuery(" ", false);
        search.setQuery("", false);
        waitFor(() -> count(a, R.id.rv_items_vod) == 2);
        // The pause gives any late answer time to arrive, and the count must still be 2, with each
        // piece listed once.
        Thread.sleep(500);
        assertEquals(2, count(a, R.id.rv_items_vod));

        // A submitted query narrows the list to the matching piece.
        search.setQuery("summer", true);
        assertEquals(Collections.singletonList("Summer Festival Live"), rows(a, R.id.rv_items_vod, 1));
    }

    @Test
    public void mode6ItemsOpenDetailsFlaggedForMode6() {
        LiveActivity a = start(6);
        assertEquals(Arrays.asList("Originals", "Documentaries"), rows(a, R.id.rv_categories_vod, 2));
        assertEquals(Arrays.asList("Northern Lights", "The Clockmaker"), rows(a, R.id.rv_items_vod, 2));
        // Row 1 is movie 5203, and mode 6 flags its details with IS_NETFLIX true.
        row(a, R.id.rv_items_vod, 1).performClick();
        Intent details = next(a, MovieDetailsActivity.class);
        assertEquals(5203, details.getIntExtra("MOVIE_ID", 0));
        assertTrue(details.getBooleanExtra("IS_NETFLIX", false));

        row(a, R.id.rv_categories_vod, 1).performClick();
        assertEquals(Collections.singletonList("Ocean Giants"), rows(a, R.id.rv_items_vod, 1));
        row(a, R.id.rv_items_vod, 0).performClick();
        assertEquals(5202, next(a, MovieDetailsActivity.class).getIntExtra("MOVIE_ID", 0));

        // A long press saves a favorite that the mode's favorites list (-5) shows.
        row(a, R.id.rv_items_vod, 0).performLongClick();
        // The private loadCachedMovies is called by reflection with -5 to list the mode's
        // favorites, since no favorites tile is tapped here.
        ReflectionHelpers.callInstanceMethod(a, "loadCachedMovies", ReflectionHelpers.ClassParameter.from(int.class, -5));
        assertEquals(Collections.singletonList("Ocean Giants"), rows(a, R.id.rv_items_vod, 1));
    }

    @Test
    public void kidsItemsPlayDirectly() {
        // Mode 7 plays a tapped item directly, with no details screen in between.
        LiveActivity a = start(7);
        assertEquals(Arrays.asList("Animation", "Family"), rows(a, R.id.rv_categories_vod, 2));
        assertEquals(Arrays.asList("Robot Friends", "The Little Lighthouse"), rows(a, R.id.rv_items_vod, 2));
        row(a, R.id.rv_categories_vod, 1).performClick();
        assertEquals(Collections.singletonList("Camp Sunshine"), rows(a, R.id.rv_items_vod, 1));
        row(a, R.id.rv_items_vod, 0).performClick();
        // The play URL has the same /movie/{id}.mp4 form that the details screen sends.
        assertEquals(panel.url() + "/movie/5103.mp4",
                next(a, VlcVideoActivity.class).getStringExtra("MOVIE_URL"));
    }
}
