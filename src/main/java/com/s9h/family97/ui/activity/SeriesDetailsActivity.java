/*
 * Shows the details of one series, chosen by the series and category ids in the launching intent,
 * and lets the user play an episode or toggle the series as a favorite. Each time the screen
 * starts, it asks ContentManager for the series, fills the text fields and poster, and loads the
 * first season's episodes into a two-column grid. The season list and the episode grid share the
 * outer fields seasons, episodes and selectedSeasonPos. Tapping a season swaps the episodes,
 * resizes the grid and refreshes it. Tapping an episode starts VlcVideoActivity with the episode,
 * season and series extras.
 */
package com.s9h.family97.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Section;
import com.s9h.family97.content.model.Show;
import com.s9h.family97.content.model.Source;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The inner adapters and holders read this activity's fields directly, so after the seasons or
 * episodes reference is replaced, the matching adapter must be notified or it keeps drawing from
 * stale sizes.
 */
public class SeriesDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null until onSeriesLoaded runs, so the favorite click and the episode holders depend
     * on the load having finished.
     */
    private Show seriesDetails;
    /**
     * Re-read from ContentManager on every onStart and flipped locally in onClick, so the button
     * label and this flag change together.
     */
    private boolean isFavorite;
    /**
     * Index into seasons of the season whose episodes the grid shows; it is reset to 0 on load and
     * passed on to the player.
     */
    private int selectedSeasonPos;

    /**
     * Both come from intent extras and are -1 when the extra is missing.
     */
    private int seriesId, categoryId;
    private Button favoriteButton;
    private ImageView posterImage;
    private TextView titleText, dateText, overviewText, castText;
    private RecyclerView seasonsRecycler, episodesRecycler;

    /**
     * These start as empty lists so that getItemCount works before any data arrives; later code
     * swaps in an empty list instead of ever storing null.
     */
    private List<Section> seasons;
    private List<Source> episodes;

    private SeasonAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;

    private void showMessage(String message) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_favorite) {
            if (isFavorite) {
                // Removal is keyed only by seriesId and the value 3, so it works even before the
                // details have loaded.
                ContentManager.getInstance().removeFavorite(seriesId, 3);
                favoriteButton.setText(R.string.txt_add_favorite);
                isFavorite = false;
            } else {
                // Details not loaded yet
                if (seriesDetails == null)
                    return;
                // Adding needs the loaded title and image, which is why the early return above is
                // required; the label and flag change only after the call.
                ContentManager.getInstance().addFavorite(
                        new Favorite(0, seriesId, seriesDetails.title, seriesDetails.image, "", 3));
                favoriteButton.setText(R.string.txt_remove_from_favorites);
                isFavorite = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_details);

        favoriteButton= findViewById(R.id.btn_favorite);
        posterImage= findViewById(R.id.img_poster);
        titleText= findViewById(R.id.txt_title);
        dateText= findViewById(R.id.txt_date);
        overviewText= findViewById(R.id.txt_overview);
        castText= findViewById(R.id.txt_cast);
        seasonsRecycler= findViewById(R.id.rv_seasons);
        episodesRecycler= findViewById(R.id.rv_episodes);

        seasons = new ArrayList<>();
        episodes = new ArrayList<>();

        seriesId = getIntent().getIntExtra("SERIES_ID", -1);
        categoryId = getIntent().getIntExtra("SERIES_CATEGORY_ID", -1);

        seasonAdapter = new SeasonAdapter();
        episodeAdapter = new EpisodeAdapter();

        // Seasons are shown in a vertical list, and episodes in a grid of 2 columns; that column
        // count is the one the height formula below divides by.
        seasonsRecycler.setLayoutManager(new LinearLayoutManager(this));
        seasonsRecycler.setAdapter(seasonAdapter);

        episodesRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        episodesRecycler.setAdapter(episodeAdapter);

        favoriteButton.setOnClickListener(this);
    }

    /**
     * The toolbar home arrow closes this screen instead of going to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time the screen becomes visible, so the favorite state is re-read and the series
     * is fetched again rather than once in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        ViewGroup.LayoutParams params = posterImage.getLayoutParams();
        // The poster is 28% of the screen width and 1.4 times as tall as it is wide; for a width
        // of 1080 px that gives 302 by 422 px.
        params.width = (int) (metrics.widthPixels * 0.28);
        // The width is read back from the same params object just set, so the height always
        // follows the new width.
        params.height = (int) (posterImage.getLayoutParams().width * 1.4);

        isFavorite = ContentManager.getInstance().isFavorite(seriesId, 3);
        favoriteButton.setText(isFavorite ? R.string.txt_remove_from_favorites : R.string.txt_add_favorite);

        ContentManager.getInstance().getSeriesDetails(categoryId, seriesId, new ContentManager.SeriesCallback() {
            @Override
            public void onSeriesLoaded(Show series) {
                seriesDetails = series;
                // A series without seasons falls back to an empty list, so the adapters and the
                // size check below never see null.
                seasons = seriesDetails.seasons;
                if (seasons == null)
                    seasons = new ArrayList<>();

                titleText.setText(series.title);
                dateText.setText(series.genre);
                overviewText.setText(series.plot);
                castText.setText(series.director);

                // The poster is loaded only for a non-null, non-empty URL, so the image view keeps
                // its layout default otherwise.
                if (series.image != null && series.image.length() > 0)
                    Picasso.get().load(series.image).into(posterImage);

                final DisplayMetrics metrics = getResources().getDisplayMetrics();

                // With no seasons, selectedSeasonPos, the episodes and the grid keep their earlier
                // values.
                if (seasons.size() != 0) {
                    selectedSeasonPos = 0;
                    episodes = seasons.get(0).sources;
                    if (episodes == null)
                        episodes = new ArrayList<>();
                    // RecyclerView params for episodes list
                    ViewGroup.LayoutParams params = episodesRecycler.getLayoutParams();
                    // Height fits all episodes of the first season without scrolling: each row is
                    // 15% of screen width times 1.4, and rows = size / 2 + 1 with integer
                    // division. Example: width 1080, 10 episodes gives 162 * 1.4 * 6 = 1360 px.
                    params.height = (int) ((metrics.widthPixels * 0.15) * 1.4 * (episodes.size() / 2 + 1));
                    episodeAdapter.notifyDataSetChanged();
                }

                // The season adapter is always notified because the seasons reference was replaced
                // above, even when it is empty.
                seasonAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception error) {
                // Concatenating with an empty string turns a null message into the text "null"
                // instead of passing null.
                showMessage("" + error.getMessage());
            }
        });
    }

    /**
     * Each call reads the current outer seasons list, so it follows whatever list onSeriesLoaded
     * last stored.
     */
    class SeasonAdapter extends RecyclerView.Adapter<SeasonHolder> {
        @Override
        public int getItemCount() {
            return seasons.size();
        }

        @NonNull
        @Override
        public SeasonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createSeasonHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull SeasonHolder holder, int position) {
            bindSeason(holder, position);
        }

        public void bindSeason(SeasonHolder holder, int position) {
            holder.bind(position);
        }

        /**
         * Inflating with the parent but without attaching lets the row take the parent's layout
         * params, while RecyclerView attaches the view itself.
         */
        public SeasonHolder createSeasonHolder(ViewGroup parent, int viewType) {
            return new SeasonHolder(((LayoutInflater)SeriesDetailsActivity.this.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_side_series, parent, false));
        }
    }

    class SeasonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private LinearLayout holder;
        private int position;

        public SeasonHolder(@NonNull View itemView) {
            super(itemView);
            holder= itemView.findViewById(R.id.holder);
            titleText= itemView.findViewById(R.id.txt_title);
            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            // The bound position is kept for the click handler; when RecyclerView recycles the
            // holder, rebinding overwrites it.
            this.position = position;
            Section season = seasons.get(position);
            // The label is the localized season word, a space, then the section title, for example
            // "Season 2".
            titleText.setText(getResources().getString(R.string.txt_season) + " " + season.title);
        }

        @Override
        public void onClick(View view) {
            // Tapping a row makes that season the current one; the player later receives this
            // index.
            selectedSeasonPos = this.position;
            episodes = seasons.get(this.position).sources;
            if (episodes == null) episodes = new ArrayList<>();

            final DisplayMetrics metrics = getResources().getDisplayMetrics();

            // RecyclerView params for episodes list
            ViewGroup.LayoutParams params = episodesRecycler.getLayoutParams();
            // Same sizing as onStart, applied to the chosen season. Example: width 1080, 3
            // episodes gives 226.8 * (1 + 1) = 453 px, and an empty season still keeps one row of
            // height.
            params.height = (int) ((metrics.widthPixels * 0.15) * 1.4 * (episodes.size() / 2 + 1));
            // The adapter is notified after the height change so that the grid redraws with the
            // new episode list.
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors SeasonAdapter but reads the outer episodes list, which season clicks replace.
     */
    class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        @NonNull
        @Override
        public EpisodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createEpisodeHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeHolder holder, int position) {
            bindEpisode(holder, position);
        }

        public void bindEpisode(EpisodeHolder holder, int position) {
            holder.bind(position);
        }

        public EpisodeHolder createEpisodeHolder(ViewGroup parent, int viewType) {
            return new EpisodeHolder(((LayoutInflater)SeriesDetailsActivity.this.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_episodes, parent, false));
        }
    }

    class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private LinearLayout holder;
        private RoundedImageView posterImage;
        private int position;

        public EpisodeHolder(@NonNull View itemView) {
            super(itemView);
            holder= itemView.findViewById(R.id.holder);
            posterImage= itemView.findViewById(R.id.image);
            titleText= itemView.findViewById(R.id.txt_title);
            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            Source episode = episodes.get(position);
            titleText.setText("" + episode.name);
            // Each episode tile shows the series poster, not an image of its own. seriesDetails is
            // non-null here because episodes only gain items after the load.
            if (seriesDetails.image != null && seriesDetails.image.length() > 0) {
                Picasso.get().load(seriesDetails.image).into(posterImage);
            }
        }

        @Override
        public void onClick(View view) {
            // Only taps on the row container start playback.
            if (view.getId() == R.id.holder) {
                Source episode = episodes.get(this.position);
                Intent intent = new Intent(SeriesDetailsActivity.this, VlcVideoActivity.class);
                intent.putExtra("MOVIE_ID", episode.id);
                // The title joins series, season and episode with " | ", for example "Show |
                // Season 1 | Episode 3", using the current selectedSeasonPos.
                intent.putExtra("VIDEO_TITLE", seriesDetails.title + " | " +
                        "Season " + seriesDetails.seasons.get(selectedSeasonPos).title + " | " + "Episode " + episode.name);
                intent.putExtra("POSTER_URL", seriesDetails.image);
                intent.putExtra("MOVIE_URL", episode.url);
                intent.putExtra("MODE", 1);
                // The player gets the season position and the same series and category ids that
                // opened this screen, as well as the episode's id and URL.
                intent.putExtra("CURRENT_SEASON_POS", selectedSeasonPos);
                intent.putExtra("SERIES_ID", seriesId);
                intent.putExtra("SERIES_CATEGORY_ID", categoryId);
                startActivity(intent);
            }
        }
    }
}
