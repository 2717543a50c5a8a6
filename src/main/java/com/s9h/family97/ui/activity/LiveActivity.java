/*
 * Shows a browsing screen for one content mode, chosen by the ACTIVITY_MODE intent extra: live
 * channel categories and channels, or video categories with movie, series, music or kids items.
 * onCreate binds the views, builds the shared lists and adapters and wires search, then calls the
 * category loader for the mode. That loader clears every list, fetches categories through the
 * ContentManager singleton and, in the video modes, loads the items of one default category.
 * Category clicks call the item loaders, which fill the shared lists in callbacks and notify the
 * matching adapter. Item clicks start the player or a details screen with the current category id;
 * id -5 means favorites, read from the local database by item type.
 */
package com.s9h.family97.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Group;
import com.s9h.family97.content.model.Movie;
import com.s9h.family97.content.model.MusicCategory;
import com.s9h.family97.content.model.Show;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The inner holders and adapters are non-static, so they read this activity's lists, mode, text
 * views and loader methods directly. The list and adapter fields they share are declared at the
 * end of the class and are created in onCreate before any loader runs.
 */
public class LiveActivity extends AppCompatActivity {

    private ImageButton refreshButton;
    private SearchView searchView;

    /**
     * Besides the four values above, the code also handles 5 like live TV with a fixed default
     * category, 6 with loadCachedMovies and its own category call, and 7 as kids content. The
     * value comes from the intent in onCreate, and the toolbar home button can reset it to 1 while
     * the screen stays open.
     */
    private int mode = 1; // 1 = Live TV, 2 = Movies, 3= Series, 4= Music
    /**
     * Sent to the player as CATEGORY_ID. It is set by a live category click, set to -1 by a
     * channel search, and set from the package list once that list arrives; id -5 means the
     * favorites entry.
     */
    private int channelCategoryId = 0;
    /**
     * Sent to the movie details screen. Only the non-favorites branches of the movie, music, kids
     * and mode-6 loaders set it, and a movie search sets it to -1. clearLists leaves it as it was.
     */
    private int movieCategoryId = 0;
    /**
     * Sent to the series details screen. loadSeries sets it after a non-favorites load, and a
     * series or music search sets it to -1.
     */
    private int seriesCategoryId = 0;

    /**
     * True while the channel grid replaces the live category grid. onBackPressed reads it to go
     * back to the categories instead of leaving the activity.
     */
    private boolean showingChannels = false;

    private TextView modeText, channelsCountText, channelTitleText;

    /**
     * The loaders are overlays shown during fetches. liveHolder and vodHolder switch between the
     * live layout, which shows categories and then channels, and the video layout.
     */
    private FrameLayout categoriesLoader, itemsLoader, vodLoader, vodItemsLoader, liveHolder,
        categoriesListHolder, channelsListHolder;

    private LinearLayout vodHolder;

    /**
     * Live TV uses rvCategories and rvChannels. All video modes share rvCategoriesVod and
     * rvItemsVod, and each category loader sets the adapters these two views use.
     */
    private RecyclerView rvCategories, rvCategoriesVod, rvChannels, rvItemsVod;


    /**
     * Passes the live category id, the channel id and the channel's index in the list as it is
     * shown now. After a search that list is the filtered one and the category is -1.
     */
    private void openPlayer(int pos, int channelId) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("CATEGORY_ID", channelCategoryId);
        i.putExtra("CHANNEL_ID", channelId);
        i.putExtra("CHANNEL_POS", pos);
        startActivity(i);
    }

    /**
     * Callers append "" to exception messages, so a null message reaches the dialog as the text
     * "null" rather than as a null argument.
     */
    private void showError(String msg) {
        AppUtils.showMessageDialog(LiveActivity.this, getResources().getString(R.string.txt_error), msg);
    }

    /**
     * Switches the live view from categories to channels before the fetch starts, so the item
     * loader appears over the channel grid. Id -5 rebuilds the list from stored favorites of item
     * type 1. Any other id asks ContentManager for the channels of that category.
     */
    private void loadChannels(int categoryId) {
        categoriesListHolder.setVisibility(View.GONE);
        channelsListHolder.setVisibility(View.VISIBLE);
        showingChannels = true;

        itemsLoader.setVisibility(View.VISIBLE);
        if(categoryId == -5) {
            // The list is emptied at once, but the adapter is only notified when the records
            // arrive.
            channels.clear();
            ContentManager.getInstance().getItemsByCategory(1, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> records) {
                    // Each favorite becomes a Channel built from its id, title, image and stream
                    // URL, with -1 in the third position, 0 in the sixth and true as the last
                    // argument.
                    for (Favorite f : records) {
                        channels.add(new Channel(f.itemId, f.title, f.image,
                            -1, f.streamUrl, 0, true));
                    }
                    channelAdapter.notifyDataSetChanged();
                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    itemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getChannelsByCategory(categoryId, new ContentManager.ChannelListCallback() {
                @Override
                public void onLoaded(List<Channel> channelList) {
                    // The callback's list replaces the field, so from here on the adapter, filter
                    // and click handlers read that list object.
                    channels = channelList;
                    if (channels.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    // With 12 channels the text is "12", a space, then the txt_channels string.
                    channelsCountText.setText(channels.size() + " " + getResources().getString(R.string.txt_channels));
                    channelAdapter.notifyDataSetChanged();
                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    itemsLoader.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Filters the full catalog that the search listener cached into the list shown for the current
     * mode. Both the title and the query are trimmed and lower-cased before the contains check, so
     * the query " NEws " becomes "news" and keeps the title "World News 24". A query that is blank
     * after trimming copies the whole cache back. Each branch sets its category id to -1, so a
     * player or details screen opened afterwards gets -1.
     */
    private void filter(String query) {
        switch (mode) {
            case 1:
            case 5:
                // Mode 5 shares this branch with live TV.
                channelCategoryId = -1;
                channels.clear();
                if (query.trim().length() == 0) {
                    channels.addAll(allChannels);
                } else {

                    for (Channel c : allChannels) {
                        if (c.title.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                            channels.add(c);
                        }
                    }
                }

                channelAdapter.notifyDataSetChanged();
                // A live search always switches to the channel grid, even if the category grid was
                // showing.
                categoriesListHolder.setVisibility(View.GONE);
                channelsListHolder.setVisibility(View.VISIBLE);
                showingChannels = true;

                break;
            case 2:
                movieCategoryId = -1;
                movies.clear();
                if (query.trim().length() == 0) {
                    movies.addAll(allMovies);
                } else {

                    for (Movie m : allMovies) {
                        if (m.title.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                            movies.add(m);
                        }
                    }
                }

                // In mode 2 rvItemsVod already uses movieAdapter, so the filtered movies appear
                // there.
                movieAdapter.notifyDataSetChanged();

                break;
            case 3:
            // Mode 4 shows music in the series lists, so it shares them with mode 3 for filtering.
            case 4:
                seriesCategoryId = -1;
                series.clear();
                if (query.trim().length() == 0) {
                    series.addAll(allSeries);
                } else {

                    for (Show s : allSeries) {
                        if (s.title.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                            series.add(s);
                        }
                    }
                }

                // The results appear in rvItemsVod, which uses seriesAdapter in modes 3 and 4.
                seriesAdapter.notifyDataSetChanged();

                break;
        }
    }

    /**
     * Loads the music items of one category. Id -5 fills movies from stored favorites of item type
     * 4. Any other id fetches music series through getSeriesMusic into series, records
     * movieCategoryId and shows the count of series.
     */
    private void loadMusic(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if(categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsByCategory(4, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> records) {
                    for (Favorite f : records) {
                        // Favorites hold only an id, title, image and stream URL, so the other
                        // Movie fields get zero and empty values.
                        movies.add(new Movie(f.itemId, f.title, 0,
                            f.image, f.streamUrl, "", "",
                            "", 0.0, ""));
                    }
                    movieAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getSeriesMusic(categoryId, new ContentManager.SeriesListCallback() {
                @Override
                public void onLoaded(List<Show> seriesList) {
                    // The callback's list replaces the series field that seriesAdapter and the
                    // series holders read.
                    series = seriesList;
                    if (series.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    movieAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    // There is no separator: 8 items give "8" followed directly by the txt_movies
                    // string.
                    channelsCountText.setText(series.size() + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                    // A failed music fetch shows a dialog. The favorites branch only hides the
                    // loader when it fails.
                    showError("No content in this category");
                }
            });
        }

    }

    /**
     * Loads kids content the same way. Id -5 reads favorites of item type 6, which toggleFavorite
     * uses in mode 7. Any other id calls getKidsMovies, and the result replaces movies and sets
     * movieCategoryId.
     */
    private void loadKidsMovies(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if(categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsByCategory(6, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> records) {
                    for (Favorite f : records) {
                        movies.add(new Movie(f.itemId, f.title, 0,
                            f.image, f.streamUrl, "", "",
                            "", 0.0, ""));
                    }
                    movieAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getKidsMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> movieList) {
                    // Replacing the reference makes the returned list the one that movieAdapter
                    // and MovieHolder index into.
                    movies = movieList;
                    if (movies.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    movieAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    // 5 movies give "5" followed directly by the txt_movies string.
                    channelsCountText.setText(movies.size() + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No content in this category");
                }
            });
        }

    }

    /**
     * Loads the movie items for mode 6. Favorites use item type 2, the movie type that the long
     * click here and the details screen save. An empty category shows no toast here.
     */
    private void loadCachedMovies(int categoryId) {
        // The item loader stays visible for the whole fetch, and every callback below, whether it
        // succeeds or fails, hides it again.
        vodItemsLoader.setVisibility(View.VISIBLE);
        if(categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsByCategory(2, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> records) {
                    for (Favorite f : records) {
                        movies.add(new Movie(f.itemId, f.title, 0,
                            f.image, f.streamUrl, "", "",
                            "", 0.0, ""));
                    }
                    movieAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            // Fetches the category's movies with the mode-6 call. On success the result replaces
            // the movies field and becomes the list that movieAdapter and the holders read.
            ContentManager.getInstance().getNetflixMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> movieList) {
                    movies = movieList;
                    movieAdapter.notifyDataSetChanged();
                    // This id goes to the details screen together with the mode-6 flag that
                    // openMovieDetails adds.
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    channelsCountText.setText(movies.size() + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No content in this category");
                }
            });
        }

    }

    /**
     * Loads mode-2 movies. Id -5 reads stored favorites of item type 2, the same type that
     * toggleFavorite saves outside modes 4 and 7. Any other id calls getMovies for the category.
     */
    private void loadMovies(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if(categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsByCategory(2, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> records) {
                    for (Favorite f : records) {
                        movies.add(new Movie(f.itemId, f.title, 0,
                            f.image, f.streamUrl, "", "",
                            "", 0.0, ""));
                    }
                    movieAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> movieList) {
                    // Copies into the list object created in onCreate instead of replacing the
                    // reference, unlike the kids, music and mode-6 loaders.
                    movies.clear();
                    movies.addAll(movieList);
                    if (movies.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    movieAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    // 20 movies give "20" followed directly by the txt_movies string.
                    channelsCountText.setText(movies.size() + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No movies in this category");
                }
            });
        }
    }

    /**
     * Loads the series of a category. Id -5 turns stored favorites of item type 3 into Show
     * objects with empty, zero and null placeholders. Any other id uses getSeriesList. The music
     * screen also reaches this method, through loadMusicCategories and clicks on series
     * categories.
     */
    private void loadSeries(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (categoryId == -5) {
            series.clear();
            ContentManager.getInstance().getItemsByCategory(3, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> records) {
                    for (Favorite f : records) {
                        series.add(new Show(f.itemId, f.title, 0, f.image,
                            "", "", 0.0, "", null));
                    }
                    seriesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getSeriesList(categoryId, new ContentManager.SeriesListCallback() {
                @Override
                public void onLoaded(List<Show> seriesList) {
                    // Clears and refills the same list object rather than replacing it.
                    series.clear();
                    series.addAll(seriesList);
                    if (series.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    seriesAdapter.notifyDataSetChanged();
                    seriesCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);

                    // 7 shows give "7" followed directly by the txt_series string.
                    channelsCountText.setText(series.size() + getResources().getString(R.string.txt_series));
                }

                @Override
                public void onError(Exception ex) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No series in this category");
                }
            });
        }
    }

    /**
     * Sends the movie id, the current movieCategoryId and a boolean extra that is true only in
     * mode 6.
     */
    private void openMovieDetails(int id) {
        Intent i = new Intent(this, MovieDetailsActivity.class);
        i.putExtra("MOVIE_ID", id);
        i.putExtra("MOVIE_CATEGORY_ID", movieCategoryId);
        i.putExtra("IS_NETFLIX", mode == 6);
        startActivity(i);
    }

    /**
     * Series clicks in every mode end here, including music entries shown through seriesAdapter in
     * mode 4.
     */
    private void openSeriesDetails(int id) {
        Intent i = new Intent(this, SeriesDetailsActivity.class);
        i.putExtra("SERIES_ID", id);
        i.putExtra("SERIES_CATEGORY_ID", seriesCategoryId);
        startActivity(i);
    }

    /**
     * Checks whether a category id appears in the locked set stored in the app preferences,
     * comparing decimal strings: id 42 matches the entry "42". When no set is stored, the empty
     * default is used and no category counts as locked.
     */
    private boolean isLocked(int categoryId) {
        SharedPreferences prefs = AppUtils.getPreferences(this);
        Set<String> lockedSet = prefs.getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

        for (String cat : lockedSet) {
            if (cat.equals(categoryId + "")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the live layout with the category grid, clears every list and attaches the live
     * adapters before fetching packages with the flag false. The category and item loaders are
     * shown first, and the callback hides the category loader.
     */
    private void loadLiveCategories() {
        channelsListHolder.setVisibility(View.GONE);
        categoriesListHolder.setVisibility(View.VISIBLE);

        vodHolder.setVisibility(View.INVISIBLE);
        liveHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        rvCategories.setAdapter(categoryAdapter);
        rvChannels.setAdapter(channelAdapter);

        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onLoaded(List<Category> packages) {
                Log.i("CATEGORIES SIZE", packages.size() + "");

                // Locked packages are skipped, so they never reach the grid or the adapter.
                for (Category c : packages) {
                    if (!isLocked(c.id)) {
                        categories.add(c);
                    }
                }

                // Both inserts go to index 0, so favorites ends up first and all channels second.
                // For example, packages A(3), B(7, locked) and C(9) give [-5 favorites, -1 all
                // channels, A, C].
                categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));

                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites),
                    "", 0, 0, 0, null));

                categoryAdapter.notifyDataSetChanged();

                categoriesLoader.setVisibility(View.GONE);

                // The default id is read from the second entry of the unfiltered packages list. In
                // the example above that is 7.
                if (packages.size() > 1) {
                    channelCategoryId = packages.get(1).id;
                }
                // In mode 5 a fixed id replaces the default whenever the packages load.
                if (mode == 5) {
                    channelCategoryId = 193;
                }
            }

            @Override
            public void onError(Exception ex) {
                categoriesLoader.setVisibility(View.GONE);
                // The failure dialog shows the exception text; the category grid keeps whatever
                // the lists held before, and clearLists has already emptied them.
                showError(ex.getMessage() + "");
            }
        }, false);
    }

    /**
     * Music mode reuses the series lists and adapters in the video layout. Categories come from
     * getSeriesMusicCategories, and when there are at least two, the one at index 1 is loaded
     * through loadSeries.
     */
    private void loadMusicCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        rvCategoriesVod.setAdapter(seriesCategoryAdapter);
        rvItemsVod.setAdapter(seriesAdapter);

        ContentManager.getInstance().getSeriesMusicCategories(new ContentManager.SeriesCategoryListCallback() {
            @Override
            public void onLoaded(List<MusicCategory> seriesCategoryList) {
                Log.e("SIZE", seriesCategoryList.size() + " Size");
                seriesCategories.clear();
                seriesCategories.addAll(seriesCategoryList);

                seriesCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // With 3 categories, index 1 is loaded. With a single category nothing loads until
                // the user clicks one.
                if(seriesCategories.size() > 1) {
                    loadSeries(seriesCategories.get(1).id);
                }
            }

            @Override
            public void onError(Exception ex) {
                vodLoader.setVisibility(View.GONE);
                showError(ex.getMessage() + "");
            }
        });
    }

    /**
     * Kids mode uses the video category and movie adapters. Categories come from
     * getKidsCategories, and the first one loads with loadKidsMovies whenever the list is not
     * empty.
     */
    private void loadKidsCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        rvCategoriesVod.setAdapter(vodCategoryAdapter);
        rvItemsVod.setAdapter(movieAdapter);

        ContentManager.getInstance().getKidsCategories(new ContentManager.VodCategoryListCallback() {
            @Override
            public void onLoaded(List<Group> vodCategoryList) {
                Log.e("SIZE", vodCategoryList.size() + " Size");
                vodCategories.clear();
                vodCategories.addAll(vodCategoryList);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // Only an empty list skips the automatic load. One category is enough, since index
                // 0 is used.
                if(vodCategoryList.size() > 0) {
                    loadKidsMovies(vodCategoryList.get(0).id);
                }
            }

            @Override
            public void onError(Exception ex) {
                vodLoader.setVisibility(View.GONE);
                showError(ex.getMessage() + "");
            }
        });
    }

    /**
     * Mode 6 follows the same flow as kids mode but uses its own category call, and the first
     * category, index 0, loads with loadCachedMovies.
     */
    private void loadNetflixCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        rvCategoriesVod.setAdapter(vodCategoryAdapter);
        rvItemsVod.setAdapter(movieAdapter);

        ContentManager.getInstance().getNetflixCategories(new ContentManager.VodCategoryListCallback() {
            @Override
            public void onLoaded(List<Group> vodCategoryList) {
                Log.e("SIZE", vodCategoryList.size() + " Size");
                vodCategories.clear();
                vodCategories.addAll(vodCategoryList);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                if(vodCategoryList.size() > 0) {
                    loadCachedMovies(vodCategoryList.get(0).id);
                }
            }

            @Override
            public void onError(Exception ex) {
                vodLoader.setVisibility(View.GONE);
                showError(ex.getMessage() + "");
            }
        });
    }

    /**
     * Movie mode attaches the video category and movie adapters and fetches the categories with
     * getMovieCategories.
     */
    private void loadMovieCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        rvCategoriesVod.setAdapter(vodCategoryAdapter);
        rvItemsVod.setAdapter(movieAdapter);

        ContentManager.getInstance().getMovieCategories(new ContentManager.VodCategoryListCallback() {
            @Override
            public void onLoaded(List<Group> vodCategoryList) {
                vodCategories.clear();
                vodCategories.addAll(vodCategoryList);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // The automatic load uses index 2 only when there are more than two categories.
                // Five categories load the third one; two categories load nothing until the user
                // clicks.
                if(vodCategoryList.size() > 2) {
                    loadMovies(vodCategoryList.get(2).id);
                }
            }

            @Override
            public void onError(Exception ex) {
                vodLoader.setVisibility(View.GONE);
                showError(ex.getMessage() + "");
            }
        });
    }

    /**
     * Series mode attaches the series category and series adapters, fetches the categories with
     * getSeriesCategories and then loads the category at index 1 when at least two exist.
     */
    private void loadSeriesCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        rvCategoriesVod.setAdapter(seriesCategoryAdapter);
        rvItemsVod.setAdapter(seriesAdapter);

        ContentManager.getInstance().getSeriesCategories(new ContentManager.SeriesCategoryListCallback() {
            @Override
            public void onLoaded(List<MusicCategory> seriesCategoryList) {
                seriesCategories.clear();
                seriesCategories.addAll(seriesCategoryList);

                seriesCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                if(seriesCategoryList.size() > 1) {
                    loadSeries(seriesCategoryList.get(1).id);
                }
            }

            @Override
            public void onError(Exception ex) {
                vodLoader.setVisibility(View.GONE);
                showError(ex.getMessage() + "");
            }
        });
    }

    /**
     * Asks for confirmation first; the negative button does nothing. On confirm it calls
     * DatabaseHelper's delete methods for categories and channels, then requests the packages with
     * the flag true.
     */
    private void refreshPackages() {
        AppUtils.showConfirmDialog(
            LiveActivity.this,
            getResources().getString(R.string.txt_refresh_packages),
            getResources().getString(R.string.txt_refresh_packages_desc),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(LiveActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();

                    DatabaseHelper db = new DatabaseHelper(LiveActivity.this);
                    db.deleteAllCategories();
                    db.deleteAllChannels();

                    ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
                        @Override
                        public void onLoaded(List<Category> packages) {
                            // On success the live screen is rebuilt, which requests the packages
                            // again with the flag false. On failure only a toast appears, and the
                            // grid keeps whatever it showed before.
                            loadLiveCategories();
                            Toast.makeText(LiveActivity.this, R.string.txt_packages_updated_successfully,
                                Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception ex) {
                            Toast.makeText(LiveActivity.this, R.string.txt_packages_updated_failed,
                                Toast.LENGTH_SHORT).show();
                        }
                    }, true);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing.
                }
            }
        );
    }

    /**
     * Empties all nine shared lists, including the three search caches, so the next search in any
     * mode fetches its catalog again because it finds the cache empty. The adapters are not
     * notified here; each loader notifies its adapter after the fetch.
     */
    private void clearLists() {
        categories.clear();
        channels.clear();

        vodCategories.clear();
        movies.clear();

        seriesCategories.clear();
        series.clear();

        allChannels.clear();
        allMovies.clear();
        allSeries.clear();
    }

    /**
     * The first back press while channels are showing returns to the category grid. Any other back
     * press uses the default handling.
     */
    @Override
    public void onBackPressed() {
        if(showingChannels) {
            channelsListHolder.setVisibility(View.GONE);
            categoriesListHolder.setVisibility(View.VISIBLE);

            showingChannels = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters. Views are bound first, then the lists and adapters are created, then the
     * search listeners are set, and last the mode's loader runs, because the loaders and callbacks
     * use the lists and adapters directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live);

        refreshButton = findViewById(R.id.btn_refresh);
        searchView = findViewById(R.id.search_view);

        modeText = findViewById(R.id.txt_mode);

        channelsCountText = findViewById(R.id.txt_channels_count);

        channelTitleText = findViewById(R.id.txt_channel_title);

        categoriesLoader = findViewById(R.id.categories_loader);
        itemsLoader = findViewById(R.id.items_loader);
        vodLoader = findViewById(R.id.vod_loader);
        vodItemsLoader = findViewById(R.id.vod_items_loader);

        liveHolder = findViewById(R.id.live_holder);
        categoriesListHolder = findViewById(R.id.categories_list_holder);
        channelsListHolder = findViewById(R.id.channels_list_holder);
        vodHolder = findViewById(R.id.vod_holder);

        rvCategories = findViewById(R.id.rv_categories);
        rvCategoriesVod = findViewById(R.id.rv_categories_vod);
        rvChannels = findViewById(R.id.rv_channels);
        rvItemsVod = findViewById(R.id.rv_items_vod);

        // Each list is created once here. The loaders later clear and refill these lists or
        // replace them.
        categories = new ArrayList<>();
        channels = new ArrayList<>();
        allChannels = new ArrayList<>();

        vodCategories = new ArrayList<>();
        movies = new ArrayList<>();
        allMovies = new ArrayList<>();

        seriesCategories = new ArrayList<>();
        series = new ArrayList<>();
        allSeries = new ArrayList<>();

        categoryAdapter = new CategoryNewAdapter();
        channelAdapter = new ChannelAdapter();

        vodCategoryAdapter = new VodCategoryAdapter();
        movieAdapter = new MovieAdapter();

        seriesCategoryAdapter = new SeriesCategoryAdapter();
        seriesAdapter = new SeriesAdapter();

        // The grids are laid out as follows: live categories in 2 columns, video categories in a
        // vertical list, channels in 3 columns and video items in 4 columns.
        rvCategories.setLayoutManager(new GridLayoutManager(this, 2));
        rvCategoriesVod.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        channelLayoutManager = new GridLayoutManager(this, 3);
        rvChannels.setLayoutManager(channelLayoutManager);

        rvItemsVod.setLayoutManager(new GridLayoutManager(this, 4));

        // A missing extra defaults to mode 1, live TV.
        mode = getIntent().getIntExtra("ACTIVITY_MODE", 1);

        // The refresh button is only offered when the screen opens in mode 1.
        if (mode != 1) {
            refreshButton.setVisibility(View.GONE);
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshPackages();
            }
        });

        // On the first search in a mode the cache is empty, so the full catalog is fetched into it
        // and then filtered; later searches filter the cache without fetching. A fetch that
        // returns nothing leaves the cache empty, so the next search fetches again.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                switch (mode) {
                    case 1:
                    case 5:
                        if(allChannels.size() == 0) {
                            // Fetches every channel with the flag false, then filters the cache in
                            // the callback.
                            ContentManager.getInstance().getChannels(new ContentManager.ChannelListCallback() {
                                @Override
                                public void onLoaded(List<Channel> channelList) {
                                    allChannels.clear();
                                    allChannels.addAll(channelList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                    showError(ex.getMessage() + "");
                                }
                            }, false);
                        } else {
                            filter(query);
                        }

                        break;
                    case 2:
                        if(allMovies.size() == 0) {
                            // Passes -1 as the category id, the same value that filter stores for
                            // all-items results.
                            ContentManager.getInstance().getMovies(-1, new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> movieList) {
                                    allMovies.clear();
                                    allMovies.addAll(movieList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                    showError(ex.getMessage() + "");
                                }
                            });
                        } else {
                            filter(query);
                        }

                        break;
                    case 3:
                        if(allSeries.size() == 0) {
                            ContentManager.getInstance().getSeriesList(-1, new ContentManager.SeriesListCallback() {
                                @Override
                                public void onLoaded(List<Show> seriesList) {
                                    allSeries.clear();
                                    allSeries.addAll(seriesList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                    showError(ex.getMessage() + "");
                                }
                            });
                        } else {
                            filter(query);
                        }

                        break;

                    case 4:
                    case 7:
                        if(allSeries.size() == 0) {
                            ContentManager.getInstance().getSeriesMusic(-1, new ContentManager.SeriesListCallback() {
                                @Override
                                public void onLoaded(List<Show> seriesList) {
                                    allSeries.clear();
                                    allSeries.addAll(seriesList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                    showError(ex.getMessage() + "");
                                }
                            });
                        } else {
                            filter(query);
                        }

                        break;
                }

                // Returning true tells SearchView that the submit was handled here, so it takes no
                // default action.
                return true;
            }

            // Runs the same flow on every text change, including when the text is cleared, which
            // restores the full list. A failed fetch here shows no message and leaves the cache
            // empty.
            @Override
            public boolean onQueryTextChange(String query) {
                switch (mode) {
                    case 1:
                    case 5:
                        if(allChannels.size() == 0) {
                            ContentManager.getInstance().getChannels(new ContentManager.ChannelListCallback() {
                                @Override
                                public void onLoaded(List<Channel> channelList) {
                                    allChannels.clear();
                                    allChannels.addAll(channelList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                }
                            }, false);
                        } else {
                            filter(query);
                        }
                        break;
                    case 2:
                        if(allMovies.size() == 0) {
                            ContentManager.getInstance().getMovies(-1, new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> movieList) {
                                    allMovies.clear();
                                    allMovies.addAll(movieList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                }
                            });
                        } else {
                            filter(query);
                        }
                        break;
                    case 3:
                        if(allSeries.size() == 0) {
                            ContentManager.getInstance().getSeriesList(-1, new ContentManager.SeriesListCallback() {
                                @Override
                                public void onLoaded(List<Show> seriesList) {
                                    allSeries.clear();
                                    allSeries.addAll(seriesList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                }
                            });
                        } else {
                            filter(query);
                        }
                        break;
                    case 4:
                    case 7:
                        if(allSeries.size() == 0) {
                            ContentManager.getInstance().getSeriesMusic(-1, new ContentManager.SeriesListCallback() {
                                @Override
                                public void onLoaded(List<Show> seriesList) {
                                    allSeries.clear();
                                    allSeries.addAll(seriesList);
                                    filter(query);
                                }

                                @Override
                                public void onError(Exception ex) {
                                }
                            });
                        } else {
                            filter(query);
                        }
                        break;
                }

                return true;
            }
        });

        // Modes 1 and 5 keep the label from the layout, and the other modes set it before loading.
        // A mode with no case here loads nothing.
        switch (mode) {
            case 1:
            case 5:
                loadLiveCategories();
                break;
            case 2:
                modeText.setText(R.string.txt_movies);
                loadMovieCategories();
                break;
            case 3:
                modeText.setText(R.string.txt_series);
                loadSeriesCategories();
                break;
            case 4:
                modeText.setText(R.string.txt_music);
                loadMusicCategories();
                break;
            case 6:
                modeText.setText(R.string.txt_netflix);
                loadNetflixCategories();
                break;
            case 7:
                modeText.setText(R.string.txt_kids);
                loadKidsCategories();
                break;
        }
    }

    /**
     * The toolbar home button turns a video screen into the live screen inside this activity. In
     * mode 1 the case falls out of the switch, and the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(mode != 1) {
                    mode = 1;
                    loadLiveCategories();
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A common supertype for the movie and series holders, so focusedHolder can hold either one.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * A row in the video category list. bind stores the adapter position, and onClick uses it to
     * pick the entry from vodCategories.
     */
    class VodCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;

        private LinearLayout holder;
        private ImageView image;
        private TextView title;

        public VodCategoryHolder(@NonNull View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;

            Group category =vodCategories.get(position);

            // Id -5 is the favorites entry and gets a built-in icon.
            if(category.id == -5) {
                image.setImageResource(R.drawable.ic_favorites_list);
            } else {
                if(category.image != null && category.image.length() > 0) {
                    Picasso.get().load(category.image).into(image);
                } else {
                    // Resource 0 clears the image, so a recycled row without a URL does not keep
                    // the previous row's picture.
                    image.setImageResource(0);
                }
            }

            // A null or empty title is set as "", so a reused row does not keep the previous row's
            // text.
            if(category.title != null && category.title.length() > 0) {
                title.setText(category.title);
            } else {
                title.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // Only modes 2, 4, 6 and 7 react to a click here.
            switch(mode){
                case 2:
                    loadMovies(vodCategories.get(position).id);
                    break;
                case 4:
                    loadMusic(vodCategories.get(position).id);
                    break;
                case 6:
                    loadCachedMovies(vodCategories.get(position).id);
                    break;
                case 7:
                    loadKidsMovies(vodCategories.get(position).id);
                    break;
            }
        }
    }

    /**
     * The item count and the data come from vodCategories on every call, so a loader that refills
     * or replaces the list only needs notifyDataSetChanged.
     */
    class VodCategoryAdapter extends RecyclerView.Adapter<VodCategoryHolder> {

        @NonNull
        @Override
        public VodCategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull VodCategoryHolder holder, int position) {
            bindHolder(holder, position);
        }

        /**
         * Inflates with the parent for its layout params but without attaching, because
         * RecyclerView attaches the row itself.
         */
        public VodCategoryHolder createHolder(ViewGroup parent, int viewType) {
            return new VodCategoryHolder(
                ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_categories_h, parent, false)
            );
        }

        public void bindHolder(VodCategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return vodCategories.size();
        }
    }

    /**
     * A poster tile for one entry of movies, used in modes 2, 6 and 7 and for music favorites. It
     * supports click, long-click favorite toggling and focus tracking.
     */
    class MovieHolder extends BaseHolder implements View.OnClickListener {
        private int position;

        private FrameLayout holder;
        private ImageView image, favImage;
        private TextView title;

        public MovieHolder(@NonNull View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);
            favImage = itemView.findViewById(R.id.img_fav);

            holder.setOnClickListener(this);
            // When the tile gains focus, for example through key navigation, the title text shows
            // the item's title and the holder is stored in focusedHolder.
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if(focused) {
                        channelTitleText.setText(movies.get(position).title + "");
                        focusedHolder = MovieHolder.this;
                    }
                }
            });
            // Returning true consumes the long press, so no click follows it.
            holder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleFavorite();
                    return true;
                }
            });

            // The tile is 15% of the screen width and 1.4 times as tall as it is wide. On a
            // 1920-pixel-wide screen it is 288 by 403 pixels, since 288 × 1.4 = 403.2 and the cast
            // truncates.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) (displayMetrics.widthPixels * 0.15);
            itemView.getLayoutParams().height = (int) (itemView.getLayoutParams().width * 1.4);
        }

        /**
         * Adds the bound movie to the favorites stored in the database when it is not already
         * there, or removes it when it is. The fav image is shown or hidden to match.
         */
        public void toggleFavorite() {
            // Favorite item type: 2 = movies (mode 6 too), 4 = music, 6 = kids
            int itemType = 2;

            // The item type depends on the mode: 4 for music, 6 for kids and 2 otherwise. The -5
            // branches of the loaders read favorites back by these same types.
            if(mode == 4) {
                itemType = 4;
            } else if(mode == 7) {
                itemType = 6;
            }

            DatabaseHelper db = new DatabaseHelper(LiveActivity.this);

            // Uses the position saved by the last bind.
            Movie movie = movies.get(position);

            if(!db.isFavorite(movie.id, itemType)) {
                Favorite favorite = new Favorite();
                favorite.itemId = movie.id;
                favorite.title = movie.title;
                favorite.image = movie.image;
                favorite.itemType = itemType;
                favorite.streamUrl = movie.streamUrl;

                db.insertFavorite(favorite);

                favImage.setVisibility(View.VISIBLE);
            } else {
                db.removeFavorite(movie.id, itemType);

                favImage.setVisibility(View.GONE);
            }
        }

        public void bind(int position) {
            this.position = position;

            Movie movie = movies.get(position);
            title.setText(movie.title + "");

            if (movie.image != null && movie.image.length() > 0) {
                Picasso.get().load(movie.image).into(image);
            } else {
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.holder) {
                Movie movie = movies.get(position);

                // Music and kids items open the video activity directly with the stream URL, title
                // and poster. The other modes go through the movie details screen.
                if(mode == 4 || mode == 7) {
                    Intent intent = new Intent(LiveActivity.this, VlcVideoActivity.class);
                    intent.putExtra("MOVIE_ID", movie.id);
                    intent.putExtra("VIDEO_TITLE", movie.title);
                    intent.putExtra("POSTER_URL", movie.image);
                    intent.putExtra("MOVIE_URL", movie.streamUrl);
                    Log.i("PATH: ", movie.streamUrl + " url");
                    startActivity(intent);
                } else {
                    channelTitleText.setText(movies.get(position).title + "");

                    openMovieDetails(movie.id);
                }
            }
        }
    }

    /**
     * Reads movies on every call, so after a loader replaces the field the next bind sees the new
     * list.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieHolder> {
        @NonNull
        @Override
        public MovieHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public MovieHolder createHolder(ViewGroup parent, int viewType) {
            return new MovieHolder(
                ((LayoutInflater)
                    getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    )
                ).inflate(
                    R.layout.list_item_movies,
                    parent,
                    false
                )
            );
        }

        public void bindHolder(MovieHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return movies.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MovieHolder holder, int position) {
            bindHolder(holder, position);
        }
    }

    /**
     * A row in the series category list, used in modes 3 and 4. A click always loads through
     * loadSeries, whatever the mode.
     */
    class SeriesCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;

        private LinearLayout holder;
        private ImageView image;
        private TextView title;

        public SeriesCategoryHolder(@NonNull View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;

            MusicCategory category = seriesCategories.get(position);
            if(category.id == -5) {
                image.setImageResource(R.drawable.ic_favorites_list);
            } else {
                if(category.image != null && category.image.length() > 0) {
                    Picasso.get().load(category.image).into(image);
                } else {
                    image.setImageResource(0);
                }
            }

            if(category.title != null && category.title.length() > 0) {
                title.setText(category.title);
            } else {
                title.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            loadSeries(seriesCategories.get(position).id);
        }
    }

    class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryHolder> {

        @NonNull
        @Override
        public SeriesCategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull SeriesCategoryHolder holder, int position) {
            bindHolder(holder, position);
        }

        public SeriesCategoryHolder createHolder(ViewGroup parent, int viewType) {
            return new SeriesCategoryHolder(
                ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_categories_h, parent, false)
            );
        }

        public void bindHolder(SeriesCategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return seriesCategories.size();
        }
    }

    /**
     * A poster tile for one entry of series. The size rule and focus tracking are the same as
     * MovieHolder, but there is no long-press favorite.
     */
    class SeriesHolder extends BaseHolder implements View.OnClickListener {
        private int position;

        private FrameLayout holder;
        private ImageView image, favImage;
        private final TextView title;

        public SeriesHolder(@NonNull View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            favImage = itemView.findViewById(R.id.img_fav);
            title = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if(focused) {
                        // Reads the position saved by the last bind, so the text matches the
                        // focused tile.
                        channelTitleText.setText(series.get(position).title + "");
                        focusedHolder = SeriesHolder.this;
                    }
                }
            });

            // Same size as the movie tiles: 15% of the screen width and 1.4 times that in height.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) (displayMetrics.widthPixels * 0.15);
            itemView.getLayoutParams().height = (int) (itemView.getLayoutParams().width * 1.4);
        }

        public void bind(int position) {
            this.position = position;

            Show show = series.get(position);
            title.setText(show.title + "");

            if (show.image != null && show.image.length() > 0) {
                Picasso.get().load(show.image).into(image);
            } else {
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.holder) {
                // Updates the title text before the details screen opens.
                channelTitleText.setText(series.get(position).title + "");

                openSeriesDetails(series.get(position).id);
            }
        }
    }

    /**
     * It inflates the same tile layout as MovieAdapter, and counts and binds from series.
     */
    class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder> {
        @NonNull
        @Override
        public SeriesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull SeriesHolder holder, int position) {
            bindHolder(holder, position);
        }

        public SeriesHolder createHolder(ViewGroup parent, int viewType) {
            return new SeriesHolder(
                ((LayoutInflater)
                    getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    )
                ).inflate(
                    R.layout.list_item_movies,
                    parent,
                    false
                )
            );
        }

        public void bindHolder(SeriesHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return series.size();
        }
    }

    /**
     * A tile in the live channel grid. A click opens the player for the channel at the bound
     * position.
     */
    class ChannelHolder extends BaseHolder implements View.OnClickListener {
        private int position;
        private boolean selected;

        private LinearLayout holder;
        private ImageView image;
        private TextView title;

        public ChannelHolder(@NonNull View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            // Reset on every bind, so a recycled tile never carries the flag from its previous
            // channel.
            selected = false;

            this.position = position;

            Channel channel = channels.get(position);
            title.setText(channel.title + "");

            if (channel.image != null && channel.image.length() > 0) {
                Picasso.get().load(channel.image).into(image);
            } else {
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.holder) {
                channelTitleText.setText(channels.get(position).title);

                // Sends the index in channels as it is shown now, which may be a filtered or
                // favorites list.
                openPlayer(position, channels.get(position).id);
            }
        }
    }

    /**
     * The count comes from channels on every call, so it follows the list whether it was replaced
     * by loadChannels or refilled by filter.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> {
        @NonNull
        @Override
        public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
            bindHolder(holder, position);
        }

        public ChannelHolder createHolder(ViewGroup parent, int viewType) {
            return new ChannelHolder(
                ((LayoutInflater)
                    getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    )
                ).inflate(
                    R.layout.list_item_channels_new,
                    parent,
                    false
                )
            );
        }

        public void bindHolder(ChannelHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }

    /**
     * A tile in the live category grid. The favorites (-5) and all channels (-1) entries get
     * built-in icons, and other entries load their image with Picasso.
     */
    class CategoryNewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;

        private LinearLayout holder;
        private ImageView image;
        private TextView title;

        public CategoryNewHolder(@NonNull View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;

            Category category = categories.get(position);

            if(category.id == -5) {
                image.setImageResource(R.drawable.ic_favorites_list);
            } else if (category.id == -1) {
                image.setImageResource(R.drawable.ic_planet);
            } else {
                // When there is no URL, resource 0 clears the image of a recycled tile.
                if(category.image != null && category.image.length() > 0) {
                    Picasso.get().load(category.image).into(image);
                } else {
                    image.setImageResource(0);
                }
            }

            if(category.title != null && category.title.length() > 0) {
                title.setText(category.title);
            } else {
                title.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // The id is stored before loading, so openPlayer later sends the category the user
            // tapped.
            channelCategoryId = categories.get(position).id;

            loadChannels(channelCategoryId);
        }
    }

    /**
     * Reads categories on every call; loadLiveCategories fills it and then notifies.
     */
    class CategoryNewAdapter extends RecyclerView.Adapter<CategoryNewHolder> {

        @NonNull
        @Override
        public CategoryNewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryNewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public CategoryNewHolder createHolder(ViewGroup parent, int viewType) {
            return new CategoryNewHolder(
                ((LayoutInflater)
                    getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    )
                ).inflate(
                    R.layout.list_item_categories_new,
                    parent,
                    false
                )
            );
        }

        public void bindHolder(CategoryNewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    private CategoryNewAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    /**
     * Kept in a field for the channel grid that onCreate sets up.
     */
    private GridLayoutManager channelLayoutManager;

    private VodCategoryAdapter vodCategoryAdapter;
    private MovieAdapter movieAdapter;

    private SeriesCategoryAdapter seriesCategoryAdapter;
    private SeriesAdapter seriesAdapter;

    /**
     * The movie or series holder that most recently gained focus, set by the focus listeners.
     */
    private BaseHolder focusedHolder;

    /**
     * The live category entries: favorites, all channels, then the unlocked packages.
     */
    private List<Category> categories;
    private List<Channel> channels;
    /**
     * The full channel catalog cached by the search listener. It stays empty until the first
     * search, and clearLists empties it again.
     */
    private List<Channel> allChannels;

    /**
     * The video categories for modes 2, 6 and 7.
     */
    private List<Group> vodCategories;
    /**
     * The items that rvItemsVod shows through movieAdapter. Loaders refill it or replace it, and
     * filter rebuilds it from allMovies.
     */
    private List<Movie> movies;
    private List<Movie> allMovies;

    /**
     * The categories for series and music modes. Each entry is a MusicCategory in both modes.
     */
    private List<MusicCategory> seriesCategories;
    /**
     * The shows listed in series mode and the music entries listed in mode 4, both shown through
     * seriesAdapter.
     */
    private List<Show> series;
    /**
     * The search cache for modes 3 and 4, filled by getSeriesList or getSeriesMusic depending on
     * the mode.
     */
    private List<Show> allSeries;
}
