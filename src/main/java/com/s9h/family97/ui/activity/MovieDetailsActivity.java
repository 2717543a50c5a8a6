/*
 * Shows one movie's details and lets the user play it, watch its trailer or toggle it as a
 * favorite. onCreate binds the views and reads the movie and category ids from the intent, using
 * -1 when they are absent. onStart sizes the poster, reads the favorite state and requests the
 * details from ContentManager on every start. The loaded Movie and its trailer key are kept in
 * fields, and the play, trailer and add-favorite actions return early until these are set.
 * Favorites on this screen always use type 2.
 */
package com.s9h.family97.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Movie;
import com.squareup.picasso.Picasso;

public class MovieDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private Button playButton, trailerButton, favoriteButton;
    private ImageView posterView;
    private TextView titleText, dateText, overviewText, castText, genresText, ratingText;
    private Movie movie;
    /**
     * Read from the intent. The favorite check and removal use movieId, so both work before the
     * details arrive.
     */
    private int movieId, categoryId;
    /**
     * Mirrors the stored favorite state so the button label and the add/remove choice agree; it is
     * refreshed in onStart.
     */
    private boolean isFavorite;
    /**
     * Set only when the loaded movie has a non-blank key. Otherwise it stays null, and the trailer
     * action then returns without doing anything.
     */
    private String trailerKey;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        playButton = findViewById(R.id.btn_play);
        trailerButton = findViewById(R.id.btn_trailer);
        favoriteButton = findViewById(R.id.btn_favorite);
        posterView = findViewById(R.id.img_poster);
        titleText = findViewById(R.id.txt_title);
        dateText = findViewById(R.id.txt_date);
        overviewText = findViewById(R.id.txt_overview);
        castText = findViewById(R.id.txt_cast);
        genresText = findViewById(R.id.txt_genres);
        ratingText = findViewById(R.id.txt_rating);
        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        categoryId = getIntent().getIntExtra("MOVIE_CATEGORY_ID", -1);
        playButton.setOnClickListener(this);
        trailerButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The action-bar home arrow closes the screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showError(String message){

    }

    @Override
    protected void onStart(){
        super.onStart();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The poster width is 28% of the screen width and the height is 1.4 times that width. For
        // example, a 1920 px screen gives 537 px wide and 751 px high after truncation.
        posterView.getLayoutParams().width = (int)(metrics.widthPixels*0.28);
        posterView.getLayoutParams().height = (int)(posterView.getLayoutParams().width*1.4);
        // Re-read on each start so a change made on another screen shows when the user comes back.
        isFavorite = ContentManager.getInstance().isFavorite(movieId, 2);
        favoriteButton.setText(isFavorite ? R.string.txt_remove_from_favorites : R.string.txt_add_favorite);
        // Details are requested on every start, so the fields and texts set below are overwritten
        // each time the screen returns.
        ContentManager.getInstance().getMovieDetails(categoryId, movieId,
                getIntent().getBooleanExtra("IS_NETFLIX", false),
                new ContentManager.MovieCallback() {
            @Override
            public void onMovieLoaded(Movie movie) {
                Log.i("MOVIE_IMG", ""+movie.image);
                MovieDetailsActivity.this.movie = movie;
                titleText.setText(movie.title);
                dateText.setText(movie.releaseDate);
                overviewText.setText(movie.overview);
                castText.setText(movie.cast);
                genresText.setText(movie.genres);
                ratingText.setText(""+movie.rating);
                // A null key, or one that is blank after trim, hides the trailer button.
                if(movie.trailerKey == null || movie.trailerKey.trim().length() == 0){
                    trailerButton.setVisibility(View.GONE);
                }else{
                    MovieDetailsActivity.this.trailerKey = movie.trailerKey;
                }
                if(movie.image != null && movie.image.length() > 0){
                    Picasso.get().load(movie.image).into(posterView);
                }
            }

            @Override
            public void onError(Exception e) {
                showError(""+e.getMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_play:
                if(movie == null){
                    return;
                }
                // The stream URL and display data come from the loaded movie, not from the intent.
                Intent intent = new Intent(this, VlcVideoActivity.class);
                intent.putExtra("MOVIE_ID", movie.id);
                intent.putExtra("VIDEO_TITLE", movie.title);
                intent.putExtra("POSTER_URL", movie.image);
                intent.putExtra("MOVIE_URL", movie.streamUrl);
                startActivity(intent);
                break;
            case R.id.btn_trailer:
                Log.e("TRAILER: ", ""+trailerKey);
                // Details not loaded yet
                if(trailerKey == null){
                    return;
                }
                // The app URI is tried first. If no activity handles it, the watch page opens in a
                // browser, and a toast appears if that also fails.
                Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+trailerKey));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+trailerKey));
                try {
                    startActivity(intentApp);
                } catch (ActivityNotFoundException ex) {
                    try {
                        startActivity(intentBrowser);
                    } catch (Exception e) {
                        Toast.makeText(this, "Can't open the trailer", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_favorite:
                // Removal uses the intent's movieId, so it works before the details load. Adding
                // needs the loaded movie for the title, image and stream URL.
                if(isFavorite){
                    ContentManager.getInstance().removeFavorite(movieId,2);
                    favoriteButton.setText(R.string.txt_add_favorite);
                    isFavorite = false;
                }else{
                    // Details not loaded yet
                    if(movie == null){
                        return;
                    }
                    // Uses the same type 2 as isFavorite and removeFavorite, so the check in
                    // onStart finds this entry.
                    ContentManager.getInstance().addFavorite(new Favorite(0, movie.id,
                            movie.title, movie.image, movie.streamUrl, 2));
                    favoriteButton.setText(R.string.txt_remove_from_favorites);
                    isFavorite = true;
                }
                break;
            default:
                break;
        }
    }

}
