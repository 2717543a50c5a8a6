/*
 * Tests ContentManager against AppTest's PanelServer. Each callback appends its list to loaded or
 * its exception to errors, so the sizes count deliveries and last() is the newest list. Where an
 * assert follows a call with no waitFor, the test checks that the answer came at once from the
 * database or a kept list. Answers over the network arrive only while waitFor runs the main
 * looper.
 */
package com.s9h.family97.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a.d.a_2;
import com.s9h.family97.AppTest;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Group;
import com.s9h.family97.content.model.Movie;
import com.s9h.family97.content.model.MusicCategory;
import com.s9h.family97.content.model.Show;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ContentManagerTest extends AppTest {

    private final List<List<?>> loaded = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();

    /**
     * A new instance for each test, since AppTest clears the static one.
     */
    private ContentManager manager() {
        return ContentManager.getInstance();
    }

    private ContentManager.PackageListCallback packages() {
        return new ContentManager.PackageListCallback() {
            public void onLoaded(List<Category> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        };
    }

    private ContentManager.MovieListCallback movies() {
        return new ContentManager.MovieListCallback() {
            public void onLoaded(List<Movie> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        };
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has arrived, so it is used only after a wait
     * or after an answer given at once.
     */
    private List<?> last() {
        return loaded.get(loaded.size() - 1);
    }

    @Test
    public void packagesAreFetchedOnceThenServedFromTheDatabaseInViewOrder() {
        manager().getPackages(packages(), false);
        waitFor(() -> loaded.size() == 1);
        // The casts are unchecked because loaded holds lists of any type.
        List<Category> fetched = (List<Category>) last();
        assertEquals(4, fetched.size());
        assertEquals("Entertainment", fetched.get(0).title);
        assertEquals(2, fetched.get(0).channelsCount);
        assertEquals("News", fetched.get(1).title);
        assertEquals(3, fetched.get(1).channelsCount);
        assertEquals(193, fetched.get(3).id);
        // A second DatabaseHelper on the same application sees the four fetched rows, so the fetch
        // wrote them to the database.
        assertEquals(4, new DatabaseHelper(RuntimeEnvironment.getApplication()).getCategories().size());

        // With the server gone the stored copy still answers, at once and in the same order.
        panel.stop();
        // No waitFor: loaded grows to 2 during the call itself.
        manager().getPackages(packages(), false);
        assertEquals(2, loaded.size());
        assertEquals("Entertainment", ((List<Category>) last()).get(0).title);
        // A forced reload needs the server.
        manager().getPackages(packages(), true);
        // The failure comes through ApiClient's thread and the main looper, so unlike the stored
        // answer above it needs waitFor.
        waitFor(() -> errors.size() == 1);
        assertEquals("connectionError", ((a_2) errors.get(0)).d());
    }

    @Test
    public void channelsOfACategoryAreFetchedIntoTheDatabaseThenFiltered() {
        // Nothing is stored before the first call for category 190, so it goes to the server. All
        // three returned channels belong to 190 and keep the literal /{user}/{pass}/ segments in
        // their URLs.
        manager().getChannelsByCategory(190, new ContentManager.ChannelListCallback() {
            public void onLoaded(List<Channel> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        });
        waitFor(() -> loaded.size() == 1);
        List<Channel> news = (List<Channel>) last();
        assertEquals(3, news.size());
        for (Channel c : news) {
            assertEquals(190, c.categoryId);
            assertTrue(c.streamUrl, c.streamUrl.contains("/{user}/{pass}/"));
        }
        // -1 stands for every stored channel.
        manager().getChannelsByCategory(-1, new ContentManager.ChannelListCallback() {
            public void onLoaded(List<Channel> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        });
        // Answered at once from the database with 10 channels, so the fetch for 190 stored 10
        // channels and returned only the 3 in that category.
        assertEquals(10, last().size());
    }

    @Test
    public void aFailedFirstChannelFetchReachesTheCaller() {
        // With the server stopped before any fetch nothing is stored, so the error reaches onError
        // and no empty list is delivered.
        panel.stop();
        manager().getChannelsByCategory(190, new ContentManager.ChannelListCallback() {
            public void onLoaded(List<Channel> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        });
        waitFor(() -> errors.size() == 1);
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void movieListsMapTheSpecialCategoryIds() {
        ContentManager.VodCategoryListCallback cats = new ContentManager.VodCategoryListCallback() {
            public void onLoaded(List<Group> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        };
        manager().getMovieCategories(cats);
        waitFor(() -> loaded.size() == 1);
        List<Group> categories = (List<Group>) last();
        assertEquals(-5, categories.get(0).id);
        assertEquals(-1, categories.get(1).id);
        assertEquals(5, categories.size());

        // -1 and -2 are passed as category ids, and each is answered over the network, with 5 and
        // with 4 movies.
        manager().getMovies(-1, movies());
        waitFor(() -> loaded.size() == 2);
        assertEquals(5, last().size());
        manager().getMovies(-2, movies());
        waitFor(() -> loaded.size() == 3);
        assertEquals(4, last().size());

        manager().getMovies(11, movies());
        waitFor(() -> loaded.size() == 4);
        assertEquals(11, ((Movie) last().get(0)).categoryId);
        // A kept category list is handed out first, and the server is asked again as well.
        manager().getMovies(11, movies());
        // The kept list for 11 is delivered during the call, raising loaded to 5; the fresh server
        // answer then makes it 6.
        assertEquals(5, loaded.size());
        waitFor(() -> loaded.size() == 6);

        // Categories asked for again: a category's movies can be asked for before they arrive.
        manager().getMovieCategories(cats);
        manager().getMovies(11, movies());
        waitFor(() -> loaded.size() == 8);
        // No error had arrived by the time eight lists had, even with movies asked for while the
        // categories reload.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void detailsFillTheFieldsTheScreensRead() {
        // One-element arrays let the anonymous callbacks store their results in locals.
        final Movie[] movie = new Movie[1];
        final Show[] show = new Show[1];
        manager().getMovieDetails(11, 5001, false, new ContentManager.MovieCallback() {
            public void onMovieLoaded(Movie m) { movie[0] = m; }
            public void onError(Exception e) { errors.add(e); }
        });
        manager().getSeriesDetails(41, 7001, new ContentManager.SeriesCallback() {
            public void onSeriesLoaded(Show s) { show[0] = s; }
            public void onError(Exception e) { errors.add(e); }
        });
        // Series 9999 is unknown to the server, so this onSeriesLoaded must never run; the empty
        // loaded list at the end confirms that.
        manager().getSeriesDetails(41, 9999, new ContentManager.SeriesCallback() {
            public void onSeriesLoaded(Show s) { loaded.add(s.seasons); }
            public void onError(Exception e) { errors.add(e); }
        });
        // All three requests are in flight together, so the wait covers both successes and the one
        // failure.
        waitFor(() -> movie[0] != null && show[0] != null && errors.size() == 1);

        assertEquals("The Last Harbour", movie[0].title);
        assertEquals("Action", movie[0].genres);
        assertEquals("harbour01", movie[0].trailerKey);
        assertTrue(movie[0].overview.startsWith("A retired captain"));
        assertEquals(7.1, movie[0].rating, 0.001);
        assertTrue(movie[0].streamUrl.endsWith("/movie/5001.mp4"));

        assertEquals("Harbour Detectives", show[0].title);
        assertEquals(2, show[0].seasons.size());
        assertEquals("1", show[0].seasons.get(0).title);
        assertEquals(3, show[0].seasons.get(0).sources.size());
        assertEquals("Low Tide", show[0].seasons.get(0).sources.get(1).name);
        // An unknown series reaches onError with the server's status.
        assertEquals(404, ((a_2) errors.get(0)).a());
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void categoryListsAreKeptOnceLoaded() {
        ContentManager.SeriesCategoryListCallback music = new ContentManager.SeriesCategoryListCallback() {
            public void onLoaded(List<MusicCategory> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        };
        manager().getSeriesMusicCategories(music);
        waitFor(() -> loaded.size() == 1);
        assertEquals("Live Concerts", ((MusicCategory) last().get(0)).title);

        panel.stop();
        // With the server stopped, the kept list of two categories is delivered during the call.
        manager().getSeriesMusicCategories(music);
        assertEquals(2, loaded.size());
        assertEquals(2, last().size());
        // Lists that were never loaded need the server.
        manager().getSeriesCategories(music);
        // getSeriesCategories asks for a list that was never loaded, so it goes to the server and
        // fails; the same callback type serves both lists.
        waitFor(() -> errors.size() == 1);
        // The exception is an a_2, the type that ApiClient's failures carry.
        assertTrue(errors.get(0) instanceof a_2);
    }

    @Test
    public void favoritesAreStoredAndListedByType() {
        // Everything here runs at once against the database, so no waitFor is needed and last() is
        // read right after getItemsByCategory returns.
        manager().addFavorite(new Favorite(0, 5001, "The Last Harbour", "", "http://s/5001", 2));
        assertTrue(manager().isFavorite(5001, 2));
        manager().getItemsByCategory(2, new ContentManager.RecordsCallback() {
            public void onLoaded(List<Favorite> list) { loaded.add(list); }
            public void onError(Exception e) { errors.add(e); }
        });
        assertEquals(5001, ((Favorite) last().get(0)).itemId);
        // removeFavorite returns the number of rows removed, here the single one just added.
        assertEquals(1, manager().removeFavorite(5001, 2));
        assertTrue(!manager().isFavorite(5001, 2));
    }
}
