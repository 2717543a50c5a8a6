/*
 * Fetches and caches catalogue data for the app: package categories, live channels, movie, series,
 * kids and other video-on-demand category lists with their items, and single movie or series
 * details. Each private fetch method builds a JSON params object whose "mode" key selects the
 * server query. It sends that object through ApiClient, turns the returned JSON into model objects
 * and reports the outcome through one of the nested callback interfaces. The public get methods in
 * front of them first look for a cached copy. Packages and channels live in DatabaseHelper tables,
 * while category lists and per-category items are kept in memory on one shared instance, guarded
 * by loaded flags and SparseIntArray id-to-position caches. Favorites are read and written
 * straight through DatabaseHelper.
 */
package com.s9h.family97.content;

import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.s9h.family97.ApiClient;
import com.s9h.family97.Application;
import com.s9h.family97.R;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Group;
import com.s9h.family97.content.model.Movie;
import com.s9h.family97.content.model.MusicCategory;
import com.s9h.family97.content.model.Section;
import com.s9h.family97.content.model.Show;
import com.s9h.family97.content.model.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All in-memory caches are instance fields, and the constructor is private, so getInstance is the
 * only way to get an object; every caller that uses it reads and fills the same lists, flags and
 * index maps.
 */
public class ContentManager {

    /**
     * Created by the first getInstance call and kept afterwards, so the caches last as long as
     * this class stays loaded.
     */
    private static ContentManager instance;

    private SparseIntArray channelIndex = new SparseIntArray();


    /**
     * Receives package categories already sorted by ascending viewOrder, whether they came from
     * the server or from the database.
     */
    public interface PackageListCallback {
        void onLoaded(List<Category> categories);
        void onError(Exception err);
    }

    /**
     * From getChannels the list is sorted by viewOrder; from getChannelsByCategory it is in the
     * order DatabaseHelper returns it.
     */
    public interface ChannelListCallback {
        void onLoaded(List<Channel> channels);
        void onError(Exception err);
    }
    /**
     * Shared by the movie, kids and second video-on-demand category requests, each delivering a
     * list of Group.
     */
    public interface VodCategoryListCallback {
        void onLoaded(List<Group> categories);
        void onError(Exception err);
    }
    /**
     * Shared by the series and series-music category requests, each delivering a list of
     * MusicCategory.
     */
    public interface SeriesCategoryListCallback {
        void onLoaded(List<MusicCategory> categories);
        void onError(Exception err);
    }


    /**
     * onLoaded may receive the same list object that is stored as a category's items, so changing
     * the list also changes the cached copy.
     */
    public interface MovieListCallback {
        void onLoaded(List<Movie> movies);
        void onError(Exception err);
    }

    /**
     * As with movies, the delivered list can be the very list cached on a series or series-music
     * category.
     */
    public interface SeriesListCallback {
        void onLoaded(List<Show> shows);
        void onError(Exception err);
    }

    /**
     * Parsing stops at the first missing JSON key, and the movie is still delivered, so fields
     * after that key keep their default values.
     */
    public interface MovieCallback {
        void onMovieLoaded(Movie movie);
        void onError(Exception err);
    }

    /**
     * Like MovieCallback, a series that only partly parsed still arrives through onSeriesLoaded.
     */
    public interface SeriesCallback {
        void onSeriesLoaded(Show series);
        void onError(Exception err);
    }

    /**
     * Favorites are read synchronously from the database; an exception while reading goes to
     * onError instead of onLoaded.
     */
    public interface RecordsCallback {
        void onLoaded(List<Favorite> favorites);
        void onError(Exception err);
    }



    /**
     * Set after movie categories are parsed; getMovieCategories sets it back to false on every
     * call.
     */
    private boolean moviesCatLoaded;

    private List<Group> extraCategories = new ArrayList<>();
    /**
     * Filled by fetchSeriesMusicCategories and addSeriesMusicCategory; each entry's shows field
     * caches that category's list.
     */
    private List<MusicCategory> seriesMusicCategories = new ArrayList<>();

    /**
     * Kids categories; an entry's items field caches its movies once fetchKidsMovies has stored
     * them.
     */
    private List<Group> kidsCategories = new ArrayList<>();
    private List<Group> netflixCategories = new ArrayList<>();
    private List<Group> moviesCategories = new ArrayList<>();


    /**
     * Become true after the first response for that group has been parsed, after which the
     * matching getter answers from memory without a request.
     */
    private boolean kidsLoaded, netflixLoaded;
    private boolean seriesMusicLoaded;

    private SparseIntArray favoriteIndex = new SparseIntArray();
    /**
     * Maps a category id to its position in seriesMusicCategories, filled only by
     * findSeriesMusicIndex.
     */
    private SparseIntArray seriesMusicIndex = new SparseIntArray();
    private SparseIntArray kidsIndex = new SparseIntArray();
    private SparseIntArray netflixIndex = new SparseIntArray();


    /**
     * Id-to-position cache for moviesCategories; getMovieCategories clears it together with the
     * list so that old positions are not reused.
     */
    private SparseIntArray moviesCatIndex = new SparseIntArray();


    private SparseIntArray recentIndex = new SparseIntArray();

    /**
     * Series categories; each entry's shows field caches the shows fetched for it.
     */
    private List<MusicCategory> seriesCategories = new ArrayList<>();
    private boolean seriesCatLoaded;

    /**
     * Id-to-position cache for seriesCategories, filled only by findSeriesCatIndex.
     */
    private SparseIntArray seriesCatIndex = new SparseIntArray();



    private SparseIntArray pendingIndex = new SparseIntArray();

    private ContentManager() {
    }

    // Position of a category id in its list, or -100 when it is not there; lookups are cached.
    private int findSeriesMusicIndex(int id) {
        // -100 is both the default for an id never looked up and the value stored for a miss, so a
        // miss is scanned again on every call while a found position returns at once. For ids [-5,
        // -1, 7], the first lookup of 7 scans to position 2 and stores it; the next returns 2
        // without scanning.
        int i = seriesMusicIndex.get(id, -100);

        if (i != -100) return i;

        for (int k = 0; k < seriesMusicCategories.size(); k++) {
            if (seriesMusicCategories.get(k).id == id) {
                i = k;
                break;
            }
        }

        // Stores the matched position, or -100 when the loop found nothing.
        seriesMusicIndex.put(id, i);

        return i;
    }

    /**
     * Same cached lookup over kidsCategories; when two entries share an id, the first one's
     * position wins.
     */
    private int findKidsIndex(final int id) {
        int i = kidsIndex.get(id, -100);

        if (i != -100) return i;

        for (int k = 0; k < kidsCategories.size(); k++) {
            if (kidsCategories.get(k).id == id) {
                i = k;
                break;
            }
        }

        kidsIndex.put(id, i);

        return i;
    }

    /**
     * Same cached lookup over the second video-on-demand category list.
     */
    private int findNetflixIndex(final int id) {
        int i = netflixIndex.get(id, -100);

        if (i != -100) return i;

        for (int k = 0; k < netflixCategories.size(); k++) {
            if (netflixCategories.get(k).id == id) {
                i = k;
                break;
            }
        }

        netflixIndex.put(id, i);

        return i;
    }

    /**
     * Same cached lookup over moviesCategories; after getMovieCategories has added its two fixed
     * entries, id -5 maps to 0 and id -1 maps to 1.
     */
    private int findMoviesCatIndex(final int id) {
        int i = moviesCatIndex.get(id, -100);

        if (i != -100) return i;

        for (int k = 0; k < moviesCategories.size(); k++) {
            if (moviesCategories.get(k).id == id) {
                i = k;
                break;
            }
        }

        moviesCatIndex.put(id, i);

        return i;
    }

    /**
     * Same cached lookup over seriesCategories.
     */
    private int findSeriesCatIndex(final int id) {
        int i = seriesCatIndex.get(id, -100);

        if (i != -100) return i;

        for (int k = 0; k < seriesCategories.size(); k++) {
            if (seriesCategories.get(k).id == id) {
                i = k;
                break;
            }
        }

        seriesCatIndex.put(id, i);

        return i;
    }


    /**
     * The first call creates the instance; each later call returns that same object.
     */
    public static ContentManager getInstance() {
        if (instance == null) {
            instance = new ContentManager();
        }
        return instance;
    }

    /**
     * Inserts the favorite through a new DatabaseHelper and returns whatever insertFavorite
     * returns.
     */
    public long addFavorite(Favorite fav) {
        return new DatabaseHelper(Application.getContext()).insertFavorite(fav);
    }


    /**
     * Requests the top-level series-music categories (parent 0) and appends each parsed entry to
     * seriesMusicCategories, so the callback receives the shared list itself.
     */
    private void fetchSeriesMusicCategories(final SeriesCategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_music");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                Log.e("RES", res.toString());
                try {
                    // An entry missing any of the four keys throws inside the inner try and is
                    // skipped; the remaining entries are still added.
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json = res.getJSONObject(i);
                            MusicCategory unit = new MusicCategory();
                            unit.id = json.getInt("id");
                            unit.title = json.getString("category_name");
                            unit.image = json.getString("category_icon");
                            unit.parentId = json.getInt("parent_id");
                            seriesMusicCategories.add(unit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Set only after the whole array has been walked, so getSeriesMusicCategories
                    // answers from memory from then on.
                    seriesMusicLoaded = true;
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    callback.onError(ex);
                }
                callback.onLoaded(seriesMusicCategories);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                // A failed request skips parsing entirely, and its error object is passed to the
                // caller unchanged.
                callback.onError(error);
            }
        });
    }


    /**
     * Requests top-level movie categories and appends them to moviesCategories after the fixed
     * entries that getMovieCategories has placed at positions 0 and 1.
     */
    private void fetchMovieCategories(final VodCategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_cat");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json = res.getJSONObject(i);
                            Group unit = new Group();
                            unit.id = json.getInt("id");
                            unit.title = json.getString("category_name");
                            unit.image = json.getString("category_icon");
                            // Group has no parent field here, so the server's parent_id is kept in
                            // order.
                            unit.order = json.getInt("parent_id");
                            moviesCategories.add(unit);
                        } catch (Exception e) {
                            Log.e("CONTENT_MANAGER", ""+ e.getMessage());
                        }
                    }
                    moviesCatLoaded = true;
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    callback.onError(ex);
                }
                callback.onLoaded(moviesCategories);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Unlike the other category requests, it sends no parent key; each parsed series category is
     * appended to seriesCategories.
     */
    private void fetchSeriesCategories(final SeriesCategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_cat");
        } catch (JSONException e) {
            e.printStackTrace();
        }



        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json = res.getJSONObject(i);
                            MusicCategory unit = new MusicCategory();
                            unit.id = json.getInt("id");
                            unit.title = json.getString("category_name");
                            unit.image = json.getString("category_icon");
                            unit.parentId = json.getInt("parent_id");
                            seriesCategories.add(unit);
                        } catch (Exception e) {
                            Log.e("CONTENT_MANAGER", ""+ e.getMessage());
                        }
                    }
                    seriesCatLoaded = true;
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    callback.onError(ex);
                }
                callback.onLoaded(seriesCategories);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Series Categories Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }


    /**
     * Downloads packages, replaces the stored categories in the database with them and hands them
     * back sorted by viewOrder.
     */
    private void fetchPackages(final PackageListCallback callback){
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "packages");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            // A field of the anonymous callback, so each request starts with its own empty list.
            public List<Category> categories = new ArrayList<>();
            @Override
            public void onSuccess(JSONArray res) {
                try {
                    DatabaseHelper db = new DatabaseHelper(Application.getContext());
                    // The old rows are deleted before any new row is written; if the response
                    // holds no valid entry the table stays empty, and the next getPackages without
                    // reload requests the server again.
                    db.deleteAllCategories();
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json = res.getJSONObject(i);
                            Category category = new Category();
                            category.id = json.getInt("id");
                            category.title = json.getString("category_name");
                            category.image = json.getString("category_icon");
                            category.parent = json.getInt("parent");
                            category.channelsCount = json.getInt("stream_count");
                            category.viewOrder = json.getInt("view_order");
                            categories.add(category);
                            // Each category is written as soon as it parses, so a later bad entry
                            // does not undo earlier inserts.
                            db.insertCategory(category);
                        } catch (Exception e) {
                            Log.e("CONTENT_MANAGER", ""+ e.getMessage());
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    // A failure outside the per-entry try reports onError and returns before
                    // sorting, so onLoaded is not called on that path.
                    callback.onError(ex);
                    return;
                }
                Collections.sort(categories, new Comparator<Category>() {
                    @Override
                    public int compare(Category left, Category right) {
                        // Ascending by viewOrder, returning 0 for ties; Collections.sort is
                        // stable, so ties keep server order. For viewOrder 3, 1, 3, 2 the result
                        // is 1, 2, 3, 3, with the two 3s in their original order.
                        return left.viewOrder > right.viewOrder ? 1 : left.viewOrder < right.viewOrder ? -1 : 0;
                    }
                });
                callback.onLoaded(categories);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Downloads every channel, replaces the channel table with them and delivers the list sorted
     * by viewOrder.
     */
    private void fetchChannels(final ChannelListCallback callback) {
        // Created before the request and captured by the callback, which uses it for both the
        // delete and the insert.
        DatabaseHelper db = new DatabaseHelper(Application.getContext());
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "channels");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                Log.e("DATA", res.toString());
                try {
                // Built inside the outer try, so a failure while parsing or writing ends in
                // onError.
                List<Channel> channels = new ArrayList<>();


                for (int i = 0; i < res.length(); i++) {
                    // An entry missing any of the six keys is logged and dropped; the others still
                    // go into the list.
                    try {
                        JSONObject json = res.getJSONObject(i);
                        Channel channel = new Channel();
                        channel.id = json.getInt("id");
                        channel.title = json.getString("stream_display_name");
                        channel.image = json.getString("stream_icon");
                        channel.categoryId = json.getInt("category_id");
                        channel.streamUrl = json.getString("stream_url");
                        channel.viewOrder = json.getInt("view_order");
                        channels.add(channel);
                    } catch (Exception e) {
                        Log.e("CONTENT_MANAGER", ""+ e.getMessage());
                        Log.e("XYZ", "channel json to object error");
                    }
                }
                Log.e("XYZ", "channels size: "+channels.size());
                // The table is emptied only after the whole response has been parsed, just before
                // the new rows go in.
                db.deleteAllChannels();

                // run() executes on the calling thread, not on a new one
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are inserted in server order; only the in-memory list handed to the
                        // callback is sorted afterwards.
                        db.insertChannels(channels);
                        Collections.sort(channels, new Comparator<Channel>() {
                            @Override
                            public int compare(Channel left, Channel right) {
                                return left.viewOrder > right.viewOrder ? 1 : left.viewOrder < right.viewOrder ? -1 : 0;
                            }
                        });
                        callback.onLoaded(channels);


                    }
                }).run();
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    callback.onError(ex);
                    Log.e("XYZ", "get channels failed");
                }

            }

            @Override
            public void onError(com.a.d.a_2 error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Loads the movies of one category and, when that id is among moviesCategories, stores them as
     * the category's items.
     */
    private void fetchMovies(final int index, final MovieListCallback callback) {
        String category = "";
        String mode = "movies_list";
        // index -1 asks for all movies, -2 switches the mode to the latest list with an empty
        // catid, and any other value is sent as its decimal text; index 12 gives
        // {"mode":"movies_list","catid":"12"}.
        if (index == -1) category = "all";
        else if (index == -2) mode = "movies_latest";
        else category = index + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", mode);
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {
                        JSONObject json = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = json.getInt("id");
                        // this entry is left out of the list
                        if(movie.id == 4673){
                            continue;
                        }
                        try {
                            // category_id may be absent; the movie is then kept with its default
                            // categoryId and the raw JSON is logged.
                            movie.categoryId = json.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", json.toString());
                        }
                        // A missing title, icon or URL drops this movie through the outer catch;
                        // the loop goes on with the next entry.
                        movie.title = json.getString("stream_display_name");
                        movie.image = json.getString("stream_icon");
                        movie.streamUrl = json.getString("stream_url");


                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The second lookup reads the position the first one just cached; for index -1 the
                // list lands on the fixed all-movies entry.
                if (findMoviesCatIndex(index) != -100) {
                    moviesCategories.get(findMoviesCatIndex(index)).items = movies;
                }


                // Called even when no entry parsed, in which case the list is empty.
                callback.onLoaded(movies);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Movies Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }


    /**
     * Series counterpart of fetchMovies with the same index rules (-1 all, -2 latest mode,
     * otherwise the id as text), but it reads the title and icon keys into Show objects.
     */
    private void fetchSeriesList(final int index, final SeriesListCallback callback) {
        String mode = "series_list";
        String category = "";
        if (index == -1) category = "all";
        else if (index == -2) mode = "series_latest";
        else category = index + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", mode);
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                List<Show> shows = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {
                        JSONObject json = res.getJSONObject(i);

                        Show show = new Show();
                        show.id = json.getInt("id");
                        show.title = json.getString("title");
                        show.image = json.getString("icon");
                        // year carries the requested category index, not a value from the
                        // response.
                        show.year = index;
                        shows.add(show);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                    // Stores the list on the matching series category so that getSeriesList can
                    // answer from memory next time.
                    if (findSeriesCatIndex(index) != -100) {
                        seriesCategories.get(findSeriesCatIndex(index)).shows = shows;
                    }



                callback.onLoaded(shows);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Series Categories Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }


    /**
     * Requests the shows of a series-music category through series_list with "for" set to
     * series_music; only -1 is special here, so -2 is sent as the text "-2".
     */
    private void fetchSeriesMusicList(final int index, final SeriesListCallback callback) {

        String category = "";

        if (index == -1) category = "all";

        else  category = index + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_list");
            params.put("for", "series_music");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                List<Show> shows = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {
                        JSONObject json = res.getJSONObject(i);
                        Show show = new Show();
                        show.id = json.getInt("id");
                        show.title = json.getString("title");
                        show.image = json.getString("icon");
                        show.year = index;
                        shows.add(show);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cached on the category's shows only when its id is found in
                // seriesMusicCategories.
                if (findSeriesMusicIndex(index) != -100) {
                    seriesMusicCategories.get(findSeriesMusicIndex(index)).shows = shows;
                }
                callback.onLoaded(shows);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Movies Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }

    /**
     * Kids counterpart of fetchMovies: sends movies_list with "for" set to kids and caches the
     * result on the matching kids category; there is no latest mode.
     */
    private void fetchKidsMovies(final int index, final MovieListCallback callback) {

        String category = "";

        if (index == -1) category = "all";

        else  category = index + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("for", "kids");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {
                        JSONObject json = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = json.getInt("id");
                        try {
                            movie.categoryId = json.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", json.toString());
                        }
                            movie.title = json.getString("stream_display_name");
                        movie.image = json.getString("stream_icon");
                        movie.streamUrl = json.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A later getKidsMovies for this id returns this list without a request, unless
                // the list is empty.
                if (findKidsIndex(index) != -100) {
                    kidsCategories.get(findKidsIndex(index)).items = movies;
                }

                callback.onLoaded(movies);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Movies Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }

    /**
     * Same steps as fetchKidsMovies, but with its own "for" value and netflixCategories as the
     * cache.
     */
    private void fetchNetflixMovies(final int index, final MovieListCallback callback) {

        String category = "";

        if (index == -1) category = "all";

        else  category = index + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("for", "netflix");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {
                        JSONObject json = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = json.getInt("id");
                        try {
                            movie.categoryId = json.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", json.toString());
                        }
                        movie.title = json.getString("stream_display_name");
                        movie.image = json.getString("stream_icon");
                        movie.streamUrl = json.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (findNetflixIndex(index) != -100) {
                    netflixCategories.get(findNetflixIndex(index)).items = movies;
                }

                callback.onLoaded(movies);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Movies Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }

    /**
     * Requests the kids category list; kidsCategories is cleared first, so a repeated request
     * replaces the list instead of appending to it.
     */
    private void fetchKidsCategories(final VodCategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "kids");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                Log.e("RES", res.toString());
                try {
                    kidsCategories.clear();
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json = res.getJSONObject(i);
                            Group unit = new Group();
                            unit.id = json.getInt("id");
                            unit.title = json.getString("category_name");
                            unit.image = json.getString("category_icon");
                            unit.order = json.getInt("parent_id");
                            kidsCategories.add(unit);
                        } catch (Exception e) {
                            Log.e("CONTENT_MANAGER", ""+ e.getMessage());
                        }
                    }
                    // From here on getKidsCategories serves kidsCategories from memory.
                    kidsLoaded = true;
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    callback.onError(ex);
                }
                callback.onLoaded(kidsCategories);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Same steps as fetchKidsCategories for the second group; its list is also cleared before
     * refilling.
     */
    private void fetchNetflixCategories(final VodCategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "netflix");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                Log.e("RES", res.toString());
                try {
                    netflixCategories.clear();
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json = res.getJSONObject(i);
                            Group unit = new Group();
                            unit.id = json.getInt("id");
                            unit.title = json.getString("category_name");
                            unit.image = json.getString("category_icon");
                            unit.order = json.getInt("parent_id");
                            netflixCategories.add(unit);
                        } catch (Exception e) {
                            Log.e("CONTENT_MANAGER", ""+ e.getMessage());
                        }
                    }
                    netflixLoaded = true;
                }
                catch (Exception ex)
                {
                    Log.e("CONTENT_MANAGER", ""+ ex.getMessage());
                    callback.onError(ex);
                }
                callback.onLoaded(netflixCategories);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Loads one series with its seasons and episodes; this response is a single JSON object, so
     * ApiCallback2 is used instead of the array callback.
     */
    private void fetchSeriesDetails(final int catId, final int seriesId, final SeriesCallback callback) {

        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_details");
            params.put("series_id", seriesId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ApiClient.getInstance().request(params, new ApiClient.ApiCallback2() {
            @Override
            public void onSuccess(JSONObject data) {
                Show show = new Show();
                try {
                    // Top-level fields come from the "info" object, seasons from the top-level
                    // "seasons" array.
                    JSONObject json = data.getJSONObject("info");
                    show.id = json.getInt("id");
                    show.title = json.getString("title");
                    show.image = json.getString("icon");
                    show.plot = json.getString("plot");
                    // director is filled from the cast text and genre from releaseDate.
                    show.director = json.getString("cast");
                    show.genre = json.getString("releaseDate");
                    try {
                        // rating is optional: a missing or non-numeric value is ignored and the
                        // default stays.
                        show.rating = json.getDouble("rating");
                    } catch (Exception ex) {

                    }
                    List<Section> sections = new ArrayList<>();
                    JSONArray seasons = data.getJSONArray("seasons");
                    for (int i = 0; i < seasons.length(); i++) {
                        JSONObject season = seasons.getJSONObject(i);

                        Section sec = new Section();
                        // season_num serves as both the section id and its title text.
                        sec.id = season.getInt("season_num");
                        sec.title = season.getString("season_num");

                        List<Source> sources = new ArrayList<>();

                        JSONArray episodes = season.getJSONArray("episodes");
                        for (int k = 0; k < episodes.length(); k++) {
                            JSONObject episode = episodes.getJSONObject(k);
                            Source item = new Source();
                            // Each episode becomes a Source holding its number, name and stream
                            // URL.
                            item.id = episode.getInt("episode_num");
                            item.name = episode.getString("episode_name");
                            item.url = episode.getString("stream_url");
                            sources.add(item);
                        }
                        sec.sources = sources;
                        sections.add(sec);
                    }
                    show.seasons = sections;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing key above ends parsing early, but the partly filled show is still
                // delivered here rather than through onError.
                callback.onSeriesLoaded(show);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Series Details Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }

    /**
     * Loads full details for one movie; the server answers with an array and only its first
     * element is read.
     */
    private void fetchMovieDetails(final int catId, final int movieId, final MovieCallback callback) {

        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_info");
            params.put("movie_id", movieId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONArray res) {
                Movie movie = new Movie();
                try {
                    JSONObject json = res.getJSONObject(0);
                    movie.id = json.getInt("id");
                    // This response uses catid, not category_id as in the list responses.
                    movie.categoryId = json.getInt("catid");
                    movie.title = json.getString("title");
                    movie.overview = json.getString("plot");
                    movie.cast = json.getString("cast");
                    movie.duration = json.getString("duration");
                    try {
                        movie.rating = json.getDouble("rating");
                    } catch (Exception ex) {

                    }
                    movie.genres = json.getString("genre");
                    movie.trailerKey = json.getString("trailer");
                    movie.image = json.getString("icon");
                    movie.streamUrl = json.getString("stream");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty array makes getJSONObject(0) throw, which is caught, so a Movie with
                // only default fields is delivered; otherwise parsing stops at the first missing
                // key.
                callback.onMovieLoaded(movie);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                Log.i("Movie Details Err: ", error.b()+"");
                callback.onError(error);
            }
        });
    }


    /**
     * Passes straight through to fetchSeriesDetails; series details are not cached.
     */
    public void getSeriesDetails(int catId, int seriesId, ContentManager.SeriesCallback callback) {
        fetchSeriesDetails(catId, seriesId, callback);
    }

    /**
     * Delivers channels for one category, or all channels for -1, read from the database; when the
     * channel table is empty it first downloads and stores every channel.
     */
    public void getChannelsByCategory(final int categoryId, final ChannelListCallback callback) {
        final DatabaseHelper db = new DatabaseHelper(Application.getContext());
        List<Channel> channels = db.getAllChannels();

        // An empty table is the only trigger for a download here; channels already stored are not
        // refreshed by this method.
        if (channels.size() == 0) {
            fetchChannels(new ChannelListCallback() {
                @Override
                public void onLoaded(List<Channel> items) {


                    // new Handler() binds to the Looper of the thread running onLoaded, so that
                    // thread must have one. The posted task reads the just-stored channels
                    // filtered by category, or all of them for -1.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(categoryId == -1 ? db.getAllChannels() : db.getChannelsByCategory(categoryId));
                        }
                    });
                }

                @Override
                public void onError(Exception err) {
                    Log.e("XYZ", "failed to get channels");
                    callback.onError(err);
                }
            });
        }else{
            // -1 returns the full list already read; either way the rows come in database order,
            // without the viewOrder sort that getChannels applies.
            if(categoryId==-1){
                callback.onLoaded(channels);
            }else{
                callback.onLoaded(db.getChannelsByCategory(categoryId));
            }
        }
    }

    /**
     * Always requests the details from the server; movie details are not cached.
     */
    public void getMovieDetails(int catId, int movieId, boolean reload, ContentManager.MovieCallback callback) {
            fetchMovieDetails(catId, movieId, callback);

    }




    /**
     * Reads favorites of the given type synchronously and delivers them on the calling thread.
     */
    public void getItemsByCategory(int type, RecordsCallback callback){
        try {
            DatabaseHelper db = new DatabaseHelper(Application.getContext());
            callback.onLoaded(db.getFavorites(type));

        }catch (Exception ex){
            callback.onError(ex);
        }
    }


    /**
     * Returns the kids category's cached movies when present and non-empty; otherwise it fetches
     * them, which also fills that cache.
     */
    public void getKidsMovies(final int index, final MovieListCallback callback) {

        List<Movie> items = null;
        if (findKidsIndex(index) != -100) {
            items = kidsCategories.get(findKidsIndex(index)).items;
        }



        // An empty list counts as not cached, so a category that returned no movies is requested
        // again on each call.
        if (items != null && items.size() > 0) {
            callback.onLoaded(items);
        } else {
            fetchKidsMovies(index, callback);
        }
    }


    /**
     * Same cache-or-fetch rule as getKidsMovies, over netflixCategories.
     */
    public void getNetflixMovies(final int index, final MovieListCallback callback) {

        List<Movie> items = null;
        if (findNetflixIndex(index) != -100) {
            items = netflixCategories.get(findNetflixIndex(index)).items;
        }



        if (items != null && items.size() > 0) {
            callback.onLoaded(items);
        } else {
            fetchNetflixMovies(index, callback);
        }
    }

    /**
     * Same cache-or-fetch rule over seriesMusicCategories, where the cached list is the category's
     * shows.
     */
    public void getSeriesMusic(final int index, final SeriesListCallback callback) {

        List<Show> items = null;
        if (findSeriesMusicIndex(index) != -100) {
            items = seriesMusicCategories.get(findSeriesMusicIndex(index)).shows;
        }



        if (items != null && items.size() > 0) {
            callback.onLoaded(items);
        } else {
            fetchSeriesMusicList(index, callback);
        }
    }


    /**
     * reload forces a server request; otherwise the stored categories are used, and the server is
     * asked only when none are stored.
     */
    public void getPackages(PackageListCallback callback, boolean reload) {
        if (reload) {
            fetchPackages(callback);
        } else {
            List<Category> categories = new DatabaseHelper(Application.getContext()).getCategories();

            if (categories.size() == 0) {
                fetchPackages(callback);
            } else {
                // Sorted here as well, so callers see the same viewOrder order whichever source
                // supplied the list.
                Collections.sort(categories, new Comparator<Category>() {
                    @Override
                    public int compare(Category left, Category right) {
                        return left.viewOrder > right.viewOrder ? 1 : left.viewOrder < right.viewOrder ? -1 : 0;
                    }
                });
                callback.onLoaded(categories);
            }
        }
    }

    /**
     * Same choice between database and server for channels, with the same viewOrder sort applied
     * to the stored copy.
     */
    public void getChannels(ChannelListCallback callback, boolean reload) {
        if (reload) {
            fetchChannels(callback);
        } else {
            List<Channel> channels = new DatabaseHelper(Application.getContext()).getAllChannels();



            if (channels.size() == 0) {
                fetchChannels(callback);
            } else {
                Collections.sort(channels, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel left, Channel right) {
                        return left.viewOrder > right.viewOrder ? 1 : left.viewOrder < right.viewOrder ? -1 : 0;
                    }
                });
                callback.onLoaded(channels);
            }
        }
    }

    /**
     * Answers from memory once a kids category response has been parsed; until then each call
     * sends a request.
     */
    public void getKidsCategories(VodCategoryListCallback callback){
        if (kidsLoaded) {
            callback.onLoaded(kidsCategories);
        } else {
            fetchKidsCategories(callback);
        }
    }
    /**
     * Once seriesMusicLoaded is set, the in-memory list is returned, including any entries
     * inserted with addSeriesMusicCategory.
     */
    public void getSeriesMusicCategories(SeriesCategoryListCallback callback){
        if (seriesMusicLoaded) {
            callback.onLoaded(seriesMusicCategories);
        } else {
            fetchSeriesMusicCategories(callback);
        }
    }

    /**
     * Inserts at position and shifts later entries right; position must be between 0 and the list
     * size, or ArrayList throws IndexOutOfBoundsException.
     */
    public void addExtraCategory(Group category, int position) {
        extraCategories.add(position, category);
    }
    /**
     * Same insertion rule as addExtraCategory, applied to seriesMusicCategories.
     */
    public void addSeriesMusicCategory(MusicCategory category, int position) {
        seriesMusicCategories.add(position, category);
    }


    /**
     * Asks the database whether the id of the given type is stored as a favorite.
     */
    public boolean isFavorite(int id, int type) {
        return new DatabaseHelper(Application.getContext()).isFavorite(id, type);
    }
    /**
     * Deletes through DatabaseHelper and returns its result unchanged.
     */
    public int removeFavorite(int id, int type) {
        return new DatabaseHelper(Application.getContext()).removeFavorite(id, type);
    }

    /**
     * Answers from memory once that group's category response has been parsed; until then each
     * call sends a request.
     */
    public void getNetflixCategories(VodCategoryListCallback callback){
        if (netflixLoaded) {
            callback.onLoaded(netflixCategories);
        } else {
            fetchNetflixCategories(callback);
        }
    }

    /**
     * Once seriesCatLoaded is set, the in-memory list is returned, including any entries added
     * with addSeriesCategory.
     */
    public void getSeriesCategories(SeriesCategoryListCallback callback){
        if (seriesCatLoaded) {
            callback.onLoaded(seriesCategories);
        } else {
            fetchSeriesCategories(callback);
        }
    }

    /**
     * Used by getMovieCategories for its fixed entries; the same position range rule as
     * addExtraCategory applies.
     */
    public void addMovieCategory(Group category, int position) {
        moviesCategories.add(position, category);
    }

    /**
     * Inserts into seriesCategories with the same position range rule.
     */
    public void addSeriesCategory(MusicCategory category, int position) {
        seriesCategories.add(position, category);
    }



    /**
     * index is a category id with the same special values as fetchMovies (-1 all, -2 latest); the
     * cached items are taken from the matching entry in moviesCategories.
     */
    public void getMovies(final int index, final MovieListCallback callback) {
        List<Movie> items = null;
        if (findMoviesCatIndex(index) != -100) {
            items = moviesCategories.get(findMoviesCatIndex(index)).items;
        }



        // cached items are delivered first; the list is always reloaded from the server as well
        if (items != null && items.size() > 0) {
            callback.onLoaded(items);
        }
        fetchMovies(index, callback);

    }

    public void getMovieCategories(final VodCategoryListCallback callback){
        // The list and its index cache are rebuilt on every call; the index must be cleared too,
        // because positions from the old list would point at the wrong entries.
        moviesCategories.clear();
        moviesCatIndex.clear();
        // Fixed first entries: id -5 at position 0 for favorites and id -1 at position 1 for all
        // movies, titled from string resources; server categories are then appended after them.
        getInstance().addMovieCategory(new Group(-5, Application.getContext().getResources().getString(R.string.txt_favorites), "", 0, 0, null), 0);
        getInstance().addMovieCategory(new Group(-1, Application.getContext().getResources().getString(R.string.txt_all_movies), "", 0, 0, null), 1);

        moviesCatLoaded = false;

        if (moviesCatLoaded) {
            callback.onLoaded(moviesCategories);
        } else {
            fetchMovieCategories(callback);
        }
    }

    /**
     * Returns the cached shows of the series category when the list is non-empty; otherwise
     * fetchSeriesList requests them and stores them on that category.
     */
    public void getSeriesList(final int index, final SeriesListCallback callback) {


        List<Show> items = null;
        if (findSeriesCatIndex(index) != -100) {
            items = seriesCategories.get(findSeriesCatIndex(index)).shows;
        }



        if (items != null && items.size() > 0) {
            callback.onLoaded(items);
        } else {
            fetchSeriesList(index, callback);
        }

    }


}
