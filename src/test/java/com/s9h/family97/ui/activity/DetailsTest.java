/*
 * Exercises the movie and series details screens. It covers the fields filled from the downloaded
 * details, the play and trailer intents, the favorite button backed by DatabaseHelper, and the
 * season and episode lists. Each screen is built with its id extra and set up through resume.
 * Helpers then read text views, bind list rows off screen, or tap a laid-out row after idling the
 * main looper. Favorites are checked with type 2 for movies and type 3 for series, as the
 * isFavorite calls use them.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailsTest extends AppTest {

    /**
     * Returns only once the title view is non-empty, so callers may read every detail field at
     * once.
     */
    private static MovieDetailsActivity movie(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class).putExtra("MOVIE_ID", id);
        MovieDetailsActivity a = Robolectric.buildActivity(MovieDetailsActivity.class, i).setup().get();
        waitFor(() -> text(a, R.id.txt_title).length() > 0);
        return a;
    }

    /**
     * Unlike movie, this returns right after setup without waiting, so each test waits for the
     * part of the series it needs.
     */
    private static SeriesDetailsActivity series(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailsActivity.class).putExtra("SERIES_ID", id);
        return Robolectric.buildActivity(SeriesDetailsActivity.class, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The titles the list's adapter binds, once it holds count items (not all fit on screen). */
    @SuppressWarnings("unchecked")
    private static List<String> rows(Activity a, int listId, int count) {
        RecyclerView rv = a.findViewById(listId);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // Waiting for the exact count also waits for a season switch to replace the previous
        // episodes.
        waitFor(() -> adapter.getItemCount() == count);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each title comes from a fresh holder that the adapter binds directly, so rows
            // outside the visible area are read too. View type 0 is passed for every row.
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.txt_title)).getText().toString());
        }
        return out;
    }

    private static void tapRow(Activity a, int listId, int pos) {
        RecyclerView rv = a.findViewById(listId);
        // Idling first lets the list lay out after an adapter change. Otherwise
        // findViewHolderForAdapterPosition can return null for a newly added row.
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.holder).performClick();
    }

    @Test
    public void movieDetailsPlayAndTrailer() {
        MovieDetailsActivity a = movie(5005);
        assertEquals("Quiet River", text(a, R.id.txt_title));
        assertEquals("A doctor returns to her river town and faces an old family secret.", text(a, R.id.txt_overview));
        assertEquals("Grace Young, Paul Dean", text(a, R.id.txt_cast));
        assertEquals("Drama", text(a, R.id.txt_genres));
        assertEquals("7.6", text(a, R.id.txt_rating));

        a.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        // The play URL is the inherited panel's base URL plus /movie/{id}.mp4, so movie 5005 gives
        // .../movie/5005.mp4.
        assertEquals(panel.url() + "/movie/5005.mp4", play.getStringExtra("MOVIE_URL"));

        a.findViewById(R.id.btn_trailer).performClick();
        Intent trailer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, trailer.getAction());
        // The message argument prints the actual link if the check fails. Only a fragment of the
        // trailer key is matched.
        assertTrue(trailer.getDataString(), trailer.getDataString().contains("river05"));
    }

    @Test
    public void movieFavoriteToggles() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MovieDetailsActivity a = movie(5002);
        Button fav = a.findViewById(R.id.btn_favorite);
        assertEquals("Add to favorites", fav.getText().toString());
        // One tap both stores the favorite as type 2 and flips the button label.
        fav.performClick();
        assertTrue(db.isFavorite(5002, 2));
        assertEquals("Remove from favorites", fav.getText().toString());

        // A screen opened later reads the stored state, and its tap removes the favorite.
        Button again = movie(5002).findViewById(R.id.btn_favorite);
        assertEquals("Remove from favorites", again.getText().toString());
        again.performClick();
        assertFalse(db.isFavorite(5002, 2));
        assertEquals("Add to favorites", again.getText().toString());
    }

    @Test
    public void seriesSeasonsEpisodesAndPlay() {
        SeriesDetailsActivity a = series(7001);
        // The seasons are waited for first. Title, overview and cast are checked afterwards
        // because series() does not wait for them.
        assertEquals(Arrays.asList("Season 1", "Season 2"), rows(a, R.id.rv_seasons, 2));
        assertEquals("Harbour Detectives", text(a, R.id.txt_title));
        assertEquals("Two detectives solve crimes along a busy port.", text(a, R.id.txt_overview));
        assertEquals("Anna Reed, Sam Cole", text(a, R.id.txt_cast));
        // With no season tapped yet, the episodes shown are the first season's three.
        assertEquals(Arrays.asList("The Missing Crate", "Low Tide", "Fog Warning"), rows(a, R.id.rv_episodes, 3));

        // Tapping season position 1 switches the episode list, and the two-row wait confirms the
        // three earlier rows were replaced.
        tapRow(a, R.id.rv_seasons, 1);
        assertEquals(Arrays.asList("New Arrivals", "The Night Ferry"), rows(a, R.id.rv_episodes, 2));
        tapRow(a, R.id.rv_episodes, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("MODE", 0));
        // Episodes use one-based numbers in /series/{series}/{season}/{episode}.mp4. Season
        // position 1 with episode position 1 gives /series/7001/2/2.mp4, sent with MODE 1.
        assertEquals(panel.url() + "/series/7001/2/2.mp4", play.getStringExtra("MOVIE_URL"));
        assertEquals(7001, play.getIntExtra("SERIES_ID", 0));
        // CURRENT_SEASON_POS carries the zero-based season position, here 1.
        assertEquals(1, play.getIntExtra("CURRENT_SEASON_POS", -1));
    }

    @Test
    public void seriesFavoriteToggles() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SeriesDetailsActivity a = series(7003);
        // The title check makes sure the details are on screen before the favorite is tapped.
        waitFor(() -> text(a, R.id.txt_title).equals("The Flatmates"));
        Button fav = a.findViewById(R.id.btn_favorite);
        fav.performClick();
        assertTrue(db.isFavorite(7003, 3));
        assertEquals("Remove from favorites", fav.getText().toString());
        fav.performClick();
        assertFalse(db.isFavorite(7003, 3));
        assertEquals("Add to favorites", fav.getText().toString());

        // Before the details arrive a tap adds nothing.
        panel.stop();
        Button early = series(7002).findViewById(R.id.btn_favorite);
        early.performClick();
        assertFalse(db.isFavorite(7002, 3));
        assertEquals("Add to favorites", early.getText().toString());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    public void seriesEpisodeGridFitsItsRowsAndKeepsItsSeasonOnReturn() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailsActivity.class).putExtra("SERIES_ID", 7001);
        // The qualifiers give a 960 by 540 dp screen so the episode grid's layout can be measured.
        // The controller is kept to replay the lifecycle.
        ActivityController<SeriesDetailsActivity> c = Robolectric.buildActivity(SeriesDetailsActivity.class, i).setup();
        SeriesDetailsActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.rv_episodes);
        rows(a, R.id.rv_episodes, 3);
        // Idling once the rows are ready lets the grid lay out before row bottoms and list height
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Two columns: the third episode's row is inside the list.
        assertTrue(rv.findViewHolderForAdapterPosition(2).itemView.getBottom() <= rv.getHeight());

        // Back from the player the first season shows again, and its episodes play as its own.
        tapRow(a, R.id.rv_seasons, 1);
        tapRow(a, R.id.rv_episodes, 0);
        // Takes the player intent off the queue so that the later read gets only the intent
        // started after the return.
        shadowOf(a).getNextStartedActivity();
        // Replaying pause through resume stands in for coming back from the player while the
        // second season was selected.
        c.pause().stop().restart().resume();
        rows(a, R.id.rv_episodes, 3);
        tapRow(a, R.id.rv_episodes, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        // Both the Season 1 title and position 0 must hold, so the episode is played as part of
        // the season now shown, not the one picked before leaving.
        assertTrue(play.getStringExtra("VIDEO_TITLE"), play.getStringExtra("VIDEO_TITLE").contains("Season 1 |"));
        assertEquals(0, play.getIntExtra("CURRENT_SEASON_POS", -1));
    }
}
