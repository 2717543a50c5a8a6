/*
 * Shows a home screen made of menu tiles that open other activities, plus four horizontal lists of
 * movies and series. onCreate sets this activity as the click listener of every tile and gives
 * each RecyclerView an ItemAdapter over a list the activity owns. onStart fills those lists
 * through ContentManager callbacks, each of which clears its list, refills it and notifies its
 * adapter. The latest lists and the channel list load only on the first onStart, while the
 * most-watched lists reload on every onStart. The live tile reads channelsStatus, which
 * loadChannelList sets once packages and then channels come back.
 */
package com.s9h.family97.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Movie;
import com.s9h.family97.content.model.Show;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NMasterActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * One row in any of the four lists, built either from a Movie, a Show or a Favorite; the
	 * holder reads only id, title, image and type.
	 */
	class ListItem {
		public int id;
		public String title;
		public String image;
		/**
		 * Holds the Movie or Show the row came from; rows built from Favorite records leave it
		 * null.
		 */
		public Object source;

		// 2 = movie, 3 = series
		public int type;
	}

	/**
	 * Draws one ListItem and opens its details screen when clicked; focus handling enlarges the
	 * cell so the selected poster stands out.
	 */
	class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private FrameLayout holderFrame;
		private ImageView imageView;
		private TextView titleView;
		/**
		 * Adapter position given at bind time; the click handler uses item rather than this value.
		 */
		private int position;

		private ListItem item;

		public ItemHolder(View itemView)
		{
			super(itemView);

			holderFrame = itemView.findViewById(R.id.holder);
			imageView = itemView.findViewById(R.id.image);
			titleView = itemView.findViewById(R.id.title);

			holderFrame.setOnClickListener(this);
			// A focused cell is scaled by 1.2 and raised to Z 100 so it draws over its neighbours
			// instead of being clipped under them; losing focus restores scale 1.0 and Z 0. The
			// title stays hidden except while the cell is focused.
			holderFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
					{
						itemView.setZ(100);

						itemView.setScaleX(1.2f);
						itemView.setScaleY(1.2f);

						titleView.setVisibility(View.VISIBLE);
					}
					else
					{
						itemView.setZ(0);

						itemView.setScaleX(1.0f);
						itemView.setScaleY(1.0f);

						titleView.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * Holders are recycled, so every path must set both the title and the image; otherwise a
		 * reused cell would keep the previous row's poster.
		 */
		public void bind(int pos, ListItem it)
		{
			position = pos;
			item = it;

			titleView.setText(item.title);

			// Both a null and an empty image string clear the view with resource 0; any other
			// string is handed to Picasso as the image location.
			if (item.image == null) { imageView.setImageResource(0); return; }

			if (item.image != null && item.image.length() > 0)
				Picasso.get().load(item.image).into(imageView);
			else
				imageView.setImageResource(0);
		}

		/**
		 * Uses the type codes from ListItem: 2 opens MovieDetailsActivity with MOVIE_ID and 3
		 * opens SeriesDetailsActivity with SERIES_ID, both carrying item.id. Any other type
		 * returns before startActivity, so the click does nothing.
		 */
		@Override
		public void onClick(View view) {

			Intent intent;

			switch (item.type)
			{
				case 2:
				{
					intent = new Intent(NMasterActivity.this, MovieDetailsActivity.class);
					intent.putExtra("MOVIE_ID", item.id);

					break;
				}

				case 3:
				{
					intent = new Intent(getApplicationContext(), SeriesDetailsActivity.class);
					intent.putExtra("SERIES_ID", item.id);

					break;
				}

				default:
					return;
			}

			startActivity(intent);
		}
	}

	/**
	 * Wraps a list owned by the activity without copying it, so the activity mutates that list and
	 * then calls notifyDataSetChanged to refresh the view.
	 */
	class ItemAdapter extends RecyclerView.Adapter {

		private List<ListItem> items;

		public ItemAdapter(List<ListItem> items)
		{
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ItemHolder)holder, position);
		}

		/**
		 * Fetches by position from the shared list; the list must not shrink between
		 * notifyDataSetChanged and binding or get would throw.
		 */
		public void bindItem(ItemHolder holder, int position)
		{
			holder.bind(position, items.get(position));
		}

		public ItemHolder createItemHolder(ViewGroup parent, int viewType)
		{
			// Inflates with attachToRoot false because RecyclerView attaches the returned view
			// itself; the parent is passed only so layout params are resolved.
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_nmaster_activity_items, parent, false);

			return new ItemHolder(view);
		}
	}

	private LinearLayout popularMoviesSection, popularMoviesList, popularSeriesSection, popularSeriesList;

	private void showError(String errString)
	{
		// Shows errString in a message dialog under the localized error title.
		AppUtils.showMessageDialog(this, getResources().getString(R.string.txt_error), errString);
	}

	private TextView expireDateText;

	// 0 = loading, 1 = loaded, 2 = failed
	private int channelsStatus = 0;

	/**
	 * Chains two requests: channels are fetched only after the package list succeeds, so status 1
	 * means both loaded. Either failure sets 2. A retry leaves the status at 2 until a callback
	 * arrives, so clicking live again meanwhile starts another retry.
	 */
	private void loadChannelList()
	{
		ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
			@Override
			public void onLoaded(List<Category> items) {
				ContentManager.getInstance().getChannels(new ContentManager.ChannelListCallback() {
					@Override
					public void onLoaded(List<Channel> items) {
						channelsStatus = 1;
					}

					@Override
					public void onError(Exception ex) {
						channelsStatus = 2;
					}
				}, false);
			}

			@Override
			public void onError(Exception ex) {
				channelsStatus = 2;
			}
		}, false);
	}

	private void showRefreshDialog()
	{
		// On confirm, stored categories and channels are deleted before packages are fetched again
		// with the last argument true, whereas loadChannelList passes false. Only a toast reports
		// the result; channelsStatus and the channel list are left as they were.
		AppUtils.showConfirmDialog(this,
				getResources().getString(R.string.txt_refresh_packages),
				getResources().getString(R.string.txt_refresh_packages_desc),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Toast.makeText(NMasterActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();

						DatabaseHelper dbhelper = new DatabaseHelper(NMasterActivity.this);
						dbhelper.deleteAllCategories();
						dbhelper.deleteAllChannels();

						ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
							@Override
							public void onLoaded(List<Category> items) {
								Toast.makeText(NMasterActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onError(Exception ex) {
								Toast.makeText(NMasterActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
							}
						}, true);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
	}

	/**
	 * Tile views are kept as fields only so onCreate can attach listeners; clicks are routed by
	 * view id in onClick.
	 */
	private FrameLayout resetItem, refreshItem, restartItem, settingsItem, exitItem;
	private FrameLayout radioItem, liveItem, moviesItem, seriesItem, theatersItem;
	private FrameLayout moviesSeriesItem, netflixMoviesItem, netflixSeriesItem;
	private FrameLayout wrestlingItem, shahidItem, youtubeItem;

	/**
	 * Dispatches by the clicked view's id. Tiles that have a listener but no case here, such as
	 * theaters or the Netflix tiles, fall to default and do nothing.
	 */
	@Override
	public void onClick(View view) {

		Intent intent;

		switch (view.getId())
		{
			case R.id.nav_bar_item_exit:
				// Finishing happens only on the positive button; the negative button just
				// dismisses the dialog.
				AppUtils.showConfirmDialog(this, "Exit", "Are you sure you want to exit?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						NMasterActivity.this.finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				break;

			case R.id.nav_bar_item_refresh:
				showRefreshDialog();
				break;

			case R.id.nav_bar_item_reset:
				AppUtils.showConfirmDialog(this,
						getResources().getString(R.string.txt_are_you_sure),
						getResources().getString(R.string.txt_reset_desc),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								// Reset wipes every stored preference and the cached categories
								// and channels, then opens LoginActivity and finishes this screen
								// so Back cannot return to it.
								AppUtils.getPreferences(NMasterActivity.this).edit().clear().apply();

								DatabaseHelper dbhelper = new DatabaseHelper(NMasterActivity.this);
								dbhelper.deleteAllCategories();
								dbhelper.deleteAllChannels();

								startActivity(new Intent(NMasterActivity.this, LoginActivity.class));
								finish();
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						});

				break;

			case R.id.nav_bar_item_restart:
				// Restart opens M3uListActivity flagged IS_RESTARTED and finishes this activity,
				// leaving that screen to rebuild state.
				intent = new Intent(getApplicationContext(), M3uListActivity.class);
				intent.putExtra("IS_RESTARTED", true);

				startActivity(intent);

				finish();

				break;

			case R.id.nav_bar_item_settings:
				intent = new Intent(getApplicationContext(), SettingsActivity.class);

				startActivity(intent);

				break;

			case R.id.main_menu_item_radio:
				intent = new Intent(this, ChannelsActivity.class);
				intent.putExtra("PARENT_CATEGORY", 193);

				startActivity(intent);

				break;

			case R.id.main_menu_item_live:
				// Gated on channelsStatus: while loading it only warns, once loaded it opens
				// PlayerActivity in mode 1, and after a failure it warns and calls loadChannelList
				// again.
				if (channelsStatus == 0)
					Toast.makeText(this, "Please wait, the app is downloading the channels list.", Toast.LENGTH_LONG).show();
				else if (channelsStatus == 1)
				{
					intent = new Intent(this, PlayerActivity.class);
					intent.putExtra("ACTIVITY_MODE", 1);

					startActivity(intent);
				} else
				{
					Toast.makeText(this, "The app failed to download the channels list, trying again...", Toast.LENGTH_LONG).show();
					loadChannelList();
				}

				break;

			case R.id.main_menu_item_movies:
				// The movies, series, movies-series, shahid and wrestling tiles all open
				// LiveActivity and differ only in the ACTIVITY_MODE they pass.
				intent = new Intent(this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 2);

				startActivity(intent);

				break;

			case R.id.main_menu_item_series:
				intent = new Intent(this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 3);

				startActivity(intent);

				break;

			case R.id.main_menu_item_shahid:
				intent = new Intent(this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 6);

				startActivity(intent);

				break;

			case R.id.main_menu_item_wrestling:
				intent = new Intent(this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 7);

				startActivity(intent);

				break;

			case R.id.main_menu_item_movies_series:
				intent = new Intent(this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 4);

				startActivity(intent);

				break;

			case R.id.main_menu_item_youtube:

				// Tries the YouTube app's launch intent first; an ActivityNotFoundException falls
				// back to opening the site in a browser, and any other exception shows an error
				// dialog.
				Intent launchIntent=getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
				Intent ytFallback = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/"));

				try {
					startActivity(launchIntent);
				}
				catch (ActivityNotFoundException e) {
					startActivity(ytFallback);
				}
				catch (Exception e)
				{
					showError("Youtube is not installed, install it and try again");
				}

				break;

			default:
				return;
		}
	}

	private RecyclerView latestMoviesView, latestSeriesView;
	private ItemAdapter latestMoviesAdapter, latestSeriesAdapter;

	private List<ListItem> latestMovies, latestSeries;

	private RecyclerView mostWatchedMoviesView, mostWatchedSeriesView;
	private ItemAdapter mostWatchedMoviesAdapter, mostWatchedSeriesAdapter;

	private List<ListItem> mostWatchedMovies, mostWatchedSeries;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Views are looked up only after setContentView; calling findViewById before it would
		// return null and the listener setup below would throw.
		setContentView(R.layout.activity_nmaster);

		popularMoviesSection = findViewById(R.id.popular_movies_section_sep);
		popularMoviesList = findViewById(R.id.popular_movies_list);
		popularSeriesSection = findViewById(R.id.popular_series_section_sep);
		popularSeriesList = findViewById(R.id.popular_series_list);

		expireDateText = findViewById(R.id.txt_expire_date);
		// Shows the stored subscription expiry text, or empty text if the preference was never
		// saved.
		expireDateText.setText(AppUtils.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));

		resetItem = findViewById(R.id.nav_bar_item_reset);
		restartItem = findViewById(R.id.nav_bar_item_restart);
		refreshItem = findViewById(R.id.nav_bar_item_refresh);
		settingsItem = findViewById(R.id.nav_bar_item_settings);
		exitItem = findViewById(R.id.nav_bar_item_exit);

		radioItem = findViewById(R.id.main_menu_item_radio);
		liveItem = findViewById(R.id.main_menu_item_live);
		moviesItem = findViewById(R.id.main_menu_item_movies);
		seriesItem = findViewById(R.id.main_menu_item_series);
		theatersItem = findViewById(R.id.main_menu_item_theaters);
		moviesSeriesItem = findViewById(R.id.main_menu_item_movies_series);
		netflixMoviesItem = findViewById(R.id.main_menu_item_netflix_movies);
		netflixSeriesItem = findViewById(R.id.main_menu_item_netflix_series);
		wrestlingItem = findViewById(R.id.main_menu_item_wrestling);
		shahidItem = findViewById(R.id.main_menu_item_shahid);
		youtubeItem = findViewById(R.id.main_menu_item_youtube);

		refreshItem.setOnClickListener(this);
		resetItem.setOnClickListener(this);
		restartItem.setOnClickListener(this);
		settingsItem.setOnClickListener(this);
		exitItem.setOnClickListener(this);

		radioItem.setOnClickListener(this);
		liveItem.setOnClickListener(this);
		moviesItem.setOnClickListener(this);
		seriesItem.setOnClickListener(this);
		theatersItem.setOnClickListener(this);
		moviesSeriesItem.setOnClickListener(this);
		netflixMoviesItem.setOnClickListener(this);
		netflixSeriesItem.setOnClickListener(this);
		wrestlingItem.setOnClickListener(this);
		shahidItem.setOnClickListener(this);
		youtubeItem.setOnClickListener(this);

		// Each of the four lists gets its own horizontal layout manager, an empty list and an
		// adapter over that list, so onStart callbacks can fill the list and notify without
		// re-creating the adapter.
		latestMoviesView = findViewById(R.id.rv_latest_movies);
		latestMoviesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		latestMovies = new ArrayList<ListItem>();
		latestMoviesAdapter = new ItemAdapter(latestMovies);
		latestMoviesView.setAdapter(latestMoviesAdapter);

		latestSeriesView = findViewById(R.id.rv_latest_series);
		latestSeriesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		latestSeries = new ArrayList<ListItem>();
		latestSeriesAdapter = new ItemAdapter(latestSeries);
		latestSeriesView.setAdapter(latestSeriesAdapter);

		mostWatchedMoviesView = findViewById(R.id.rv_most_watched_movies);
		mostWatchedMoviesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		mostWatchedMovies = new ArrayList<ListItem>();
		mostWatchedMoviesAdapter = new ItemAdapter(mostWatchedMovies);
		mostWatchedMoviesView.setAdapter(mostWatchedMoviesAdapter);

		mostWatchedSeriesView = findViewById(R.id.rv_most_watched_series);
		mostWatchedSeriesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		mostWatchedSeries = new ArrayList<ListItem>();
		mostWatchedSeriesAdapter = new ItemAdapter(mostWatchedSeries);
		mostWatchedSeriesView.setAdapter(mostWatchedSeriesAdapter);
	}

	/**
	 * Applies the same 1.2 scale and Z 100 focus effect as ItemHolder to any view registered with
	 * this listener.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus)
		{
			view.setZ(100);
			view.setScaleX(1.2f);
			view.setScaleY(1.2f);
		}
		else
		{
			view.setZ(0);
			view.setScaleX(1.0f);
			view.setScaleY(1.0f);
		}
	}

	/**
	 * Guards one-time loading per activity instance; it is set before the requests so a later
	 * onStart never repeats them, even if they fail.
	 */
	boolean categoriesLoaded = false;

	@Override
	protected void onStart() {
		super.onStart();

		if (!categoriesLoaded) {
			categoriesLoaded = true;

			// Fetches movies with -2 as the category argument into latestMovies. These callbacks
			// touch views and adapters directly, so they have to be delivered on the main thread.
			ContentManager.getInstance().getMovies(-2, new ContentManager.MovieListCallback() {
				@Override
				public void onLoaded(List<Movie> items) {

					latestMovies.clear();

					// An empty result still clears the list and notifies, so the row empties, and
					// a toast says so.
					if (items.size() == 0)
						Toast.makeText(NMasterActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();


					for (Movie movie : items) {
						Log.e("MOVIE_ID", "" + movie.id);

						ListItem item = new ListItem();

						item.id = movie.id;
						item.title = movie.title;
						item.image = movie.image;
						// Type 2 makes the holder open MovieDetailsActivity for this id.
						item.type = 2;

						item.source = movie;

						latestMovies.add(item);
					}

					latestMoviesAdapter.notifyDataSetChanged();
				}

				// Errors are ignored, so the row keeps whatever it showed before, which on first
				// load is nothing.
				@Override
				public void onError(Exception ex) {

				}
			});

			// Same pattern as the movie load, but for shows with type 3, so clicks open
			// SeriesDetailsActivity.
			ContentManager.getInstance().getSeriesList(-2, new ContentManager.SeriesListCallback() {
				@Override
				public void onLoaded(List<Show> items) {

					latestSeries.clear();

					if (items.size() == 0)
						Toast.makeText(NMasterActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();


					for (Show show : items) {
						ListItem item = new ListItem();

						item.id = show.id;
						item.title = show.title;
						item.image = show.image;
						item.type = 3;

						item.source = show;

						latestSeries.add(item);
					}

					latestSeriesAdapter.notifyDataSetChanged();
				}

				@Override
				public void onError(Exception ex) {

				}
			});

			// The channel list also loads only once here; later attempts come from the live tile's
			// retry path.
			loadChannelList();
		}

		// Runs on every onStart, so returning from a details screen rebuilds the most-watched
		// rows. The category argument uses the same code as ListItem.type, and each Favorite
		// becomes a row with that type and no source.
		ContentManager.getInstance().getItemsByCategory(2, new ContentManager.RecordsCallback() {
			@Override
			public void onLoaded(List<Favorite> items) {
				mostWatchedMovies.clear();

				for (Favorite f : items)
				{
					ListItem item = new ListItem();

					item.id = f.itemId;
					item.title = f.title;
					item.image = f.image;

					item.type = 2;

					mostWatchedMovies.add(item);
				}

				mostWatchedMoviesAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Exception ex) {

			}
		});

		// Same rebuild for series favourites with code 3; errors leave the previous rows in place.
		ContentManager.getInstance().getItemsByCategory(3, new ContentManager.RecordsCallback() {
			@Override
			public void onLoaded(List<Favorite> items) {
				mostWatchedSeries.clear();

				for (Favorite f : items)
				{
					ListItem item = new ListItem();

					item.id = f.itemId;
					item.title = f.title;
					item.image = f.image;

					item.type = 3;

					mostWatchedSeries.add(item);
				}

				mostWatchedSeriesAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Exception ex) {

			}
		});
	}
}
