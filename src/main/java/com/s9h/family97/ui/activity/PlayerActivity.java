/*
 * Runs a TV-style live player. It loads packages through ContentManager into a category column,
 * adding favorites (id -5) and all channels (id -1) at positions 0 and 1, then loads the chosen
 * category's channels into a second column and plays one through a libVLC MediaPlayer drawn on a
 * SurfaceView. Remote keys, digit entry, retries and channel clicks all end in playChannel, which
 * swaps the media and refreshes the titles and info bar. toggleFullscreen switches between the
 * panel layout and full screen, then calls updateSurfaceSize to size the frame and set VLC's
 * window and aspect ratio. onStart attaches the views and installs the event listener before
 * playback resumes; onStop stops the player and cancels retries, and onDestroy releases the player
 * and then the library.
 */
package com.s9h.family97.ui.activity;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Option;
import com.s9h.family97.ui.SpeedyLinearLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Player screen with a category column, a channel column and a libVLC video surface. The flag
 * panelsShown is true while the menu and info panels are shown and the video sits in a
 * 900x507 box. It is false while the video fills the screen with the panels hidden.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Breadcrumb, channel title and category title in the panel layout; playChannel rewrites all
     * three on every change.
     */
    private TextView currentChannelText;
    private TextView channelTitleText;
    private TextView categoryTitleText;

    private RecyclerView channelList;
    private ChannelAdapter channelAdapter;
    /**
     * The list the channel column shows and that every channel position field indexes.
     * loadChannels and filterChannels clear and refill this same instance, because ChannelAdapter
     * reads the field on each call.
     */
    private List<Channel> channels;
    /**
     * Full catalogue, fetched with category -1 on the first search query; later queries filter it
     * without fetching again while it is non-empty.
     */
    private List<Channel> allChannels;
    private RecyclerView categoryList;
    private LinearLayoutManager channelLayoutManager;
    private LinearLayoutManager categoryLayoutManager;
    private CategoryAdapter categoryAdapter;
    /**
     * Filled once by the package callback: unlocked packages first, then the favorites and
     * all-channels entries inserted in front of them.
     */
    private List<Category> categories;

    private boolean panelsShown = false;
    private boolean restoreScrollPending = false;
    private FrameLayout packageFrame;
    private List<Option> packageList;

    /**
     * The selected* fields follow the category and row the columns show, and the playing* fields
     * follow what is on air. They diverge when the user opens another category without picking a
     * channel from it.
     */
    private int selectedCategoryId;
    private int playingCategoryId;
    private int selectedCategoryPos;
    private int playingCategoryPos;
    /**
     * Index into channels of the channel on air. DPAD stepping, digit entry and retries read it,
     * so it only points at the right channel while channels still holds the list it was taken
     * from.
     */
    private int playingChannelPos;
    private int selectedChannelPos;

    private LinearLayout infoBar;
    private ImageView infoImage;
    private TextView infoChannelText;
    private TextView infoCategoryText;
    private TextView infoChannelNumText;

    private LinearLayout pressHolder;
    private TextView pressText;
    /**
     * Digits typed on the remote, at most five; pressRunnable parses and clears it.
     */
    private String pressBuffer = "";
    private Handler mainHandler;
    /**
     * Posted on mainHandler after each digit, so it runs only once the digits stop arriving.
     */
    private Runnable pressRunnable;

    /**
     * The channel row that most recently gained focus; the remote favorite keys in onKeyUp act on
     * this row.
     */
    private ChannelHolder favoriteHolder;

    private SearchView searchView;

    /**
     * Set by Buffering events and cleared by Playing, errors and end of stream; scheduleRetry does
     * nothing while it is true.
     */
    private boolean buffering;
    /**
     * Consecutive failed attempts; the retry runnable increments it, and a Playing event or a new
     * channel click resets it to 0.
     */
    private int retryCount;
    /**
     * Created in onCreate and again in onStart, and nulled in onStop, so retries can only be
     * scheduled between onStart and onStop.
     */
    private Handler retryHandler;

    private ProgressBar progressBar;

    /**
     * Cleared in onStop and set in onStart; a retry runnable that runs after onStop skips the
     * replay.
     */
    private boolean keepPlaying = true;

    /**
     * Rows currently tinted as selected, kept so the next choice can untint the previous row
     * directly.
     */
    private View selectedCategoryView;
    private View selectedChannelView;

    private Window window;

    /**
     * Modes read by applyAspectRatio; FIT_SCREEN and FILL take the same branch.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;

    /**
     * Static, so every instance of this activity in the process shares the same mode.
     */
    private static int aspectMode = SURFACE_FILL;

    // display surface dimensions
    private int surfaceWidth;
    /**
     * With the panels shown these hold the fixed 900x507 box; in full screen they hold the display
     * metrics. updateSurfaceSize sizes the views from them.
     */
    private int surfaceHeight;

    private FrameLayout videoFrame = null;
    private SurfaceView surfaceView = null;
    private SurfaceView subtitlesView = null;
    /**
     * Used as the VLC video view only when surfaceView is null.
     */
    private TextureView textureView = null;
    /**
     * The view whose layout params updateSurfaceSize rewrites; onCreate points it at surfaceView.
     */
    private View videoView = null;

    /**
     * Runs the coalesced relayout task posted by the layout-change listener.
     */
    private final Handler layoutHandler = new Handler();
    /**
     * Holds only the timer that hides the info bar, so clearing all its callbacks cancels just
     * that timer.
     */
    private final Handler infoHandler = new Handler();
    /**
     * Non-null only between onStart and onStop, so onStart installs the listener once per visible
     * period.
     */
    private View.OnLayoutChangeListener layoutListener = null;

    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Geometry last reported by VLC through onNewVideoLayout.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;

    /**
     * Resolved by playChannel from playingCategoryId; its title feeds the breadcrumb and info
     * text.
     */
    private Category playingCategory;

    /**
     * Set when a channel row is clicked and cleared whenever a category row binds; channel rows
     * bound while it is true show the selected row in yellow.
     */
    private boolean channelHighlighted;

    /**
     * Where the current touch went down on the video frame; the move and up handlers measure from
     * here.
     */
    private float touchDownX, touchDownY;

    /**
     * True until the first channel list arrives and auto-plays; after that onStart resumes
     * playback with play().
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        retryHandler = new Handler();

        ArrayList<String> options = new ArrayList<String>();
        // Passes libVLC its verbose logging option.
        options.add("-vvv");

        libVlc = new LibVLC(this, options);
        // The same stored user-agent preference fills both arguments.
        libVlc.setUserAgent(AppUtils.getPreferences(this).getString("SP_USER_AGENT", ""), AppUtils.getPreferences(this).getString("SP_USER_AGENT", ""));

        mediaPlayer = new MediaPlayer(libVlc);

        videoFrame = findViewById(R.id.video_surface_frame);
        surfaceView = findViewById(R.id.surface_view);
        // The surface view is the default video target; updateSurfaceSize resizes this reference.
        videoView = surfaceView;

        currentChannelText = findViewById(R.id.txt_current_channel);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoryTitleText = findViewById(R.id.txt_category_title);

        channelList = findViewById(R.id.rv_channels);
        categoryList = findViewById(R.id.rv_categories);
        packageFrame = findViewById(R.id.item_packages);
        // The click goes to onClick, which acts only on the video frame's id.
        packageFrame.setOnClickListener(this);

        channelAdapter = new ChannelAdapter();
        categoryAdapter = new CategoryAdapter();

        channelLayoutManager = new SpeedyLinearLayoutManager(this);
        categoryLayoutManager = new LinearLayoutManager(this);

        channelList.setLayoutManager(channelLayoutManager);
        channelList.setAdapter(channelAdapter);
        categoryList.setLayoutManager(categoryLayoutManager);
        categoryList.setAdapter(categoryAdapter);

        // The video box starts at the full display size, matching panelsShown starting false.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        surfaceHeight = displaymetrics.heightPixels;
        surfaceWidth = displaymetrics.widthPixels;

        progressBar = findViewById(R.id.videoProgressBar);
        searchView = findViewById(R.id.search_view);

        infoBar = findViewById(R.id.info_bar);
        infoImage = findViewById(R.id.img_channel);
        infoCategoryText = findViewById(R.id.txt_category);
        infoChannelText = findViewById(R.id.txt_channel);
        infoChannelNumText = findViewById(R.id.txt_channel_num);

        pressHolder = findViewById(R.id.press_holder);
        pressText = findViewById(R.id.txt_press_holder);
        mainHandler = new Handler();
        // Plays the typed number as a 1-based row of the current list: "12" plays channels[11].
        // Zero or numbers past the list end are dropped, and in both cases the buffer and overlay
        // are reset.
        pressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int channelNum = Integer.parseInt(pressBuffer);

                    if (channelNum > 0 && channelNum <= channels.size()) {
                        // playChannel runs before the position is updated, so showInfoBar finds
                        // the number from the list itself rather than from playingChannelPos.
                        playChannel(channels.get(channelNum - 1));
                        playingChannelPos = channelNum - 1;
                    }

                    pressBuffer = "";
                    pressHolder.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.i("Press Exception", e.getMessage());
                }
            }
        };

        // The defaults differ on purpose. Without CATEGORY_ID (-1 here, as is the all-channels
        // entry) the package callback picks the first real package. A missing CATEGORY_POS of 2
        // points at that same row, after the two entries inserted at 0 and 1.
        selectedCategoryId = getIntent().getIntExtra("CATEGORY_ID", -1);
        playingCategoryId = getIntent().getIntExtra("CATEGORY_ID", -1);
        selectedCategoryPos = getIntent().getIntExtra("CATEGORY_POS", 2);
        playingChannelPos = getIntent().getIntExtra("CHANNEL_POS", 0);
        selectedChannelPos = getIntent().getIntExtra("CHANNEL_POS", 0);

        // Logs the starting category id and channel position taken from the intent.
        Log.e("INFO", "CA: " + selectedCategoryId);
        Log.e("INFO", "CH: " + playingChannelPos);

        // The adapters already hold no list of their own, so assigning these fields after
        // setAdapter is what they will read.
        packageList = new ArrayList<>();
        categories = new ArrayList<>();
        channels = new ArrayList<>();
        allChannels =  new ArrayList<>();

        // Submit and text change behave the same. While allChannels is empty a query first fetches
        // every channel (category -1) and filters when it arrives; until that fetch returns, each
        // new query starts another one. An error leaves the list unchanged.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                if (allChannels.size() == 0) {
                    ContentManager.getInstance().getChannelsByCategory(-1, new ContentManager.ChannelListCallback() {
                        @Override
                        public void onError(Exception e) {

                        }

                        @Override
                        public void onLoaded(List<Channel> channelList) {
                            allChannels.clear();
                            allChannels.addAll(channelList);

                            filterChannels(query);
                        }
                    });
                }
                else {
                    filterChannels(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                if (allChannels.size() == 0) {
                    ContentManager.getInstance().getChannelsByCategory(-1, new ContentManager.ChannelListCallback() {
                        @Override
                        public void onError(Exception e) {

                        }

                        @Override
                        public void onLoaded(List<Channel> channelList) {
                            allChannels.clear();
                            allChannels.addAll(channelList);

                            filterChannels(query);
                        }
                    });
                }
                else {
                    filterChannels(query);
                }

                return true;
            }
        });

        // Only after the packages arrive are the category list built and the first channel list
        // requested.
        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onError(Exception e) {
                AppUtils.showMessageDialog(PlayerActivity.this, getResources().getString(R.string.txt_error), e.getMessage() + "");
            }

            @Override
            public void onLoaded(List<Category> packages) {
                Log.i("CATEGORIES SIZE", String.valueOf(packages.size()));
                // Locked packages never enter the category column.
                for (Category category : packages) {
                    if (!isPackageLocked(category.id)) {
                        categories.add(category);
                    }
                }

                // Inserted after filtering, so position 0 is always favorites, 1 always all
                // channels, and real packages start at 2, the row the CATEGORY_POS default and the
                // fallback below rely on.
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));
                categories.add(1, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));

                categoryAdapter.notifyDataSetChanged();

                // With no CATEGORY_ID extra, the first real package plays. If only the two
                // inserted entries exist, the id stays -1 and all channels load.
                if (!getIntent().hasExtra("CATEGORY_ID") && categories.size() > 2) {
                    playingCategory = categories.get(2);
                    selectedCategoryId = playingCategory.id;
                    playingCategoryId = selectedCategoryId;
                }

                // Runs after the categories are filled, so playChannel's lookup of
                // playingCategoryId can find its entry.
                loadChannels(selectedCategoryId);
            }
        }, false);


        // brightness
        window = getWindow();

        // Returns true for every event, so the frame's click listener fires only through the
        // performClick call on a short tap below.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    // Each move event steps brightness by 0.01 in the direction of the finger
                    // relative to the down point; a drag that reports 30 move events above the
                    // start raises it by about 0.30.
                    case MotionEvent.ACTION_MOVE:
                        Log.i("Brightness", "Touch: " + touchDownX + " - " + event.getY());

                        if (touchDownY - event.getY() > 0) {
                            // finger moved up, so increase brightness
                            increaseBrightness();
                        }
                        else {
                            decreaseBrightness();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        float newX = event.getX();
                        float newY = event.getY();

                        // A release within 50 px of the down point on both axes counts as a tap:
                        // 30 px right and 10 px down clicks, 60 px right does not.
                        if ((newX - touchDownX) >= 50 || (newX - touchDownX) <= -50 || (newY - touchDownY) >= 50 || (newY - touchDownY) <= -50) {

                        }
                        else {
                            videoFrame.performClick();
                        }

                        break;
                }

                return true;
            }
        });

        // Taps reach onClick through this listener.
        videoFrame.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player was created from libVlc, so it is released first.
        mediaPlayer.release();
        libVlc.release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // DPAD down steps to the previous entry (lower index) and up to the next. Both stop at the
        // ends of the list and work only while the video fills the screen. The list shown may be
        // another category or a search, shorter than the playing position.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!panelsShown) {
                if (playingChannelPos != 0 && playingChannelPos <= channels.size()) {
                    playingChannelPos--;
                    playChannel(channels.get(playingChannelPos));
                }
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (!panelsShown) {
                // Stops at the last entry: with 20 channels, position 19 is the highest step.
                if (playingChannelPos < channels.size() - 1) {
                    playingChannelPos++;
                    playChannel(channels.get(playingChannelPos));
                }
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // The media keys toggle between pause and play from the player's current state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            else {
                mediaPlayer.play();
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // The center key only opens the panels; with panels shown it is left to super and the
            // focused view.
            if (!panelsShown) {
                toggleFullscreen();
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes the panels and is consumed; in full screen it falls through to super.
            if (panelsShown) {
                toggleFullscreen();

                return true;
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            // The info key toggles the bar only in full screen.
            if (!panelsShown) {
                if (infoBar.getVisibility() == View.GONE) {
                    infoBar.setVisibility(View.VISIBLE);
                }
                else {
                    infoBar.setVisibility(View.GONE);
                }
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
            int rowCount = channelLayoutManager.findLastVisibleItemPosition() - channelLayoutManager.findFirstVisibleItemPosition();
            int index = channelLayoutManager.findLastCompletelyVisibleItemPosition();

            if (channels.size() - index >= rowCount) {
                channelList.smoothScrollToPosition(index + rowCount);

                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        channelList.findViewHolderForAdapterPosition(index + rowCount - 1).itemView.requestFocus();
                    }
                }, 500);
            }
            else {
                channelList.smoothScrollToPosition(channels.size());
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            int rowCount = channelLayoutManager.findLastVisibleItemPosition() - channelLayoutManager.findFirstVisibleItemPosition();
            int index = channelLayoutManager.findFirstCompletelyVisibleItemPosition() - rowCount;

            if (index <= 0) {
                channelList.smoothScrollToPosition(0);
            }
            else {
                channelList.smoothScrollToPosition(index);
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_0) {
            appendDigit(0);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
            appendDigit(1);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_2) {
            appendDigit(2);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_3) {
            appendDigit(3);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_4) {
            appendDigit(4);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_5) {
            appendDigit(5);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_6) {
            appendDigit(6);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_7) {
            appendDigit(7);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_8) {
            appendDigit(8);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_9) {
            appendDigit(9);
        }
        // remote shortcut keys toggle the favorite of the held channel
        else if (event.getKeyCode() != KeyEvent.KEYCODE_DEL && event.getKeyCode() != 238
                && event.getKeyCode() != KeyEvent.KEYCODE_F5 && event.getKeyCode() != 246
                && event.getKeyCode() != KeyEvent.KEYCODE_PROG_BLUE && event.getKeyCode() != 5090
                && event.getKeyCode() != KeyEvent.KEYCODE_F4 && event.getKeyCode() != 244
                && event.getKeyCode() != KeyEvent.KEYCODE_PROG_GREEN && event.getKeyCode() != 5088
                && event.getKeyCode() != KeyEvent.KEYCODE_F2 && (event.getKeyCode() == 243
                || event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED || event.getKeyCode() == 5087
                || event.getKeyCode() == KeyEvent.KEYCODE_F1) && favoriteHolder != null) {
            // The condition holds only for key codes 243, PROG_RED, 5087 and F1, and only when a
            // holder is set.
            favoriteHolder.toggleFavorite();
        }

        // Every key, handled or not, also reaches super, except Back while the panels are shown.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * An empty query reloads the all-channels entry through loadChannels, which clears and refills
     * asynchronously. Otherwise it keeps channels whose trimmed title contains the trimmed query,
     * case-insensitively: "news" matches " World News HD". The category selection is not changed,
     * so row numbers then count in the filtered list.
     */
    private void filterChannels(String query) {
        if (query.trim().length() == 0) {
            // Position 1 is always the all-channels entry, so this reloads the whole catalogue
            // from the content source.
            loadChannels(categories.get(1).id);
        }
        else {
            channels.clear();

            for (Channel singleChannel : allChannels) {
                if (singleChannel.title.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                    channels.add(singleChannel);
                }
            }
        }

        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Caps the buffer at five digits, so the parsed number always fits in an int.
     */
    private void appendDigit(int value) {
        if (pressBuffer.length() == 5) {
            return;
        }

        pressHolder.setVisibility(View.VISIBLE);

        pressBuffer += value;
        pressText.setText(pressBuffer);

        // Restarting the 2 s timer on each digit lets "1" then "2" within 2 s play row 12 rather
        // than row 1.
        mainHandler.removeCallbacks(pressRunnable);
        mainHandler.postDelayed(pressRunnable, 2000);
    }

    /**
     * Sizes everything from surfaceWidth and surfaceHeight; the arguments are only logged. In full
     * screen the VLC window gets the real display size, and the views get MATCH_PARENT; with
     * panels, both get the fixed box.
     */
    private void updateSurfaceSize(int videoWidth, int videoHeight) {
        Log.i("DIMES", videoWidth + " : " + videoHeight);
        int dw = surfaceWidth;
        int dh = surfaceHeight;

        // A zero width or height makes the product 0 and skips all sizing.
        if (dw * dh == 0) {
            Log.e("JavaActivity", "Invalid surface size");

            return;
        }

        // getRealMetrics includes areas that getMetrics can exclude, such as system bars, so full
        // screen uses the whole physical display.
        if (!panelsShown) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int sw = metrics.widthPixels;
            int sh = metrics.heightPixels;

            Display realDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            realDisplay.getRealMetrics(realMetrics);

            // Screen size
            dw = realMetrics.widthPixels;
            dh = realMetrics.heightPixels;
            Log.e("SDIM", "sw: " + sw + " - sh: " + sh);
            Log.e("SDIM", "rsw: " + dw + " - rsh: " + dh);
        }

        // VLC gets the output size first; applyAspectRatio below builds its ratio from the same dw
        // and dh.
        mediaPlayer.getVLCVout().setWindowSize(dw, dh);

        // With panels the frame is a fixed 900x507 px; in full screen it fills its parent.
        ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        if (!panelsShown) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        ((LinearLayout.LayoutParams) lp).topMargin = 0;
        ((LinearLayout.LayoutParams) lp).rightMargin = 0;
        videoFrame.setLayoutParams(lp);
        videoFrame.setPadding(0, 0, 0, 0);
        // The video view gets the same size as its frame.
        lp = videoView.getLayoutParams();
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        if (!panelsShown) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        videoView.setLayoutParams(lp);

        Log.e("SDIM", "vvw: " + videoView.getMeasuredWidth() + " - vvh: " + videoView.getMeasuredHeight());

        // In panel mode FILL becomes 900:507; in full screen it becomes the real display's ratio.
        applyAspectRatio(dw, dh);

        videoView.invalidate();
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onNewVideoLayout(
            IVLCVout vlcVout,
            int width,
            int height,
            int visibleWidth,
            int visibleHeight,
            int sarNum,
            int sarDen
    ) {
        // Called by libVLC for the listener passed to attachViews in onStart; it stores the
        // reported geometry and resizes.
        this.videoWidth = width;
        this.videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateSurfaceSize(videoWidth, videoHeight);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Views must be attached before play(), which onStart calls when resuming a channel.
        IVLCVout vlcVout = mediaPlayer.getVLCVout();

        if (surfaceView != null) {
            vlcVout.setVideoView(surfaceView);

            if (subtitlesView != null) {
                vlcVout.setSubtitlesView(subtitlesView);
            }
        }
        else {
            vlcVout.setVideoView(textureView);
        }

        // Registers this activity for onNewVideoLayout.
        vlcVout.attachViews(this);

        // onStop cleared both; retries work again once the screen is back.
        retryHandler = new Handler();
        keepPlaying = true;

        // Several layout changes before the next loop turn collapse into one relayout, since the
        // pending task is removed before it is posted again.
        if (layoutListener == null) {
            layoutListener = new View.OnLayoutChangeListener() {
                private final Runnable relayoutTask = new Runnable() {
                    @Override
                    public void run() {
                        updateSurfaceSize(surfaceWidth, surfaceHeight);
                    }
                };

                @Override
                public void onLayoutChange(
                        View view,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom
                ) {
                    // Only a real change of bounds triggers the relayout.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        layoutHandler.removeCallbacks(relayoutTask);
                        layoutHandler.post(relayoutTask);
                    }
                }
            };
            videoFrame.addOnLayoutChangeListener(layoutListener);
        }

        // A new listener replaces the old one on each onStart.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Buffering:
                        buffering = true;

                        // The spinner appears only when playback has not started; buffering while
                        // playing shows nothing.
                        if (!mediaPlayer.isPlaying()) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        Log.e("Player", "Buffering");
                        break;
                    // End of stream is handled the same as an error.
                    case MediaPlayer.Event.EncounteredError:
                    case MediaPlayer.Event.EndReached:
                        buffering = false;

                        // The final message shows only when the count is exactly 10, that is after
                        // the tenth replay also failed.
                        if (retryCount == 10) {
                            Toast.makeText(PlayerActivity.this, "Unable to play the channel", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(PlayerActivity.this, "Failed to play the channel, trying again...", Toast.LENGTH_SHORT).show();
                            scheduleRetry();
                        }

                        Log.e("Player", "Error");
                        break;
                    case MediaPlayer.Event.Playing:
                        buffering = false;

                        progressBar.setVisibility(View.GONE);

                        Log.e("Player", "Playing");

                        // A successful start gives the next failure streak its full ten replays.
                        retryCount = 0;
                        break;
                    case MediaPlayer.Event.Stopped:
                        progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

        // Reads the display size again on each start before resizing.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        surfaceHeight = displaymetrics.heightPixels;
        surfaceWidth = displaymetrics.widthPixels;

        // Sizes the views with the fresh display size; the arguments are only logged.
        updateSurfaceSize(0, 0);

        // The channel that onStop stopped plays again on return.
        if (!firstLoad) {
            mediaPlayer.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nulled so the next onStart installs a fresh listener.
        if (layoutListener != null) {
            videoFrame.removeOnLayoutChangeListener(layoutListener);
            layoutListener = null;
        }

        if (mediaPlayer != null) {
            // Stopping before detaching keeps VLC from drawing into views that are going away.
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();

            keepPlaying = false;

            // Drops any pending retry so none fires while the screen is stopped.
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the video opens or closes the panels, but only once some channel list is loaded.
        if (v.getId() == R.id.video_surface_frame) {
            if (channels.size() == 0) {
                Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
            }
            else {
                toggleFullscreen();
            }
        }
    }

    /**
     * Reads categories on every call, so changes to that list show after notifyDataSetChanged.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createCategoryHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryHolder singleCategoryHolder, int position) {
            bindCategory(singleCategoryHolder, position);
        }

        public CategoryHolder createCategoryHolder(ViewGroup viewGroup, int viewType) {
            // Inflates with the parent for layout params but does not attach; the RecyclerView
            // adds the row itself.
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

            CategoryHolder holder = new CategoryHolder(inflater.inflate(R.layout.list_item_categories_player_activity, viewGroup, false));

            return holder;
        }

        public void bindCategory(CategoryHolder categoryHolder, int position) {
            categoryHolder.bind(position);
        }

    }

    /**
     * Reads channels on every call, so loads, filters and searches show after
     * notifyDataSetChanged.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> {

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createChannelHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(ChannelHolder singleChannelHolder, int position) {
            bindChannel(singleChannelHolder, position);
        }

        public ChannelHolder createChannelHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

            ChannelHolder holder = new ChannelHolder(
                    inflater.inflate(R.layout.list_item_channels_player_activity, viewGroup, false));

            return holder;
        }

        public void bindChannel(ChannelHolder channelHolder, int position) {
            channelHolder.bind(position);
        }

    }

    /**
     * Keeps the bound position so a click acts on the row it shows.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout holderLayout;
        public ImageView categoryImage;
        public TextView titleText;
        public TextView channelsCountText;

        public int position;

        public CategoryHolder(View itemView) {
            super(itemView);

            holderLayout = itemView.findViewById(R.id.holder);
            categoryImage = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.txt_title);
            channelsCountText = itemView.findViewById(R.id.txt_channels_count);

            this.holderLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // Any category bind clears the channel highlight flag, so channel rows bound
            // afterwards stay white until a channel is clicked.
            channelHighlighted = false;

            this.position = position;

            // Shows the category's channel count as text.
            channelsCountText.setText(categories.get(position).channelsCount + "");

            Category category = categories.get(position);

            // Favorites (-5) and all channels (-1) use bundled icons; real packages load their
            // image URL or clear the view.
            if (category.id == -5) {
                categoryImage.setImageResource(R.drawable.ic_favorites_list);
            }
            else if (category.id != -1) {
                if (category.image != null && category.image.length() > 0) {
                    Picasso.get().load(category.image).into(categoryImage);
                }
                else {
                    categoryImage.setImageResource(0);
                }
            }
            else {
                categoryImage.setImageResource(R.drawable.ic_planet);
            }

            if (category.title != null && category.title.length() > 0) {
                titleText.setText(category.title);
            }
            else {
                titleText.setText("");
            }

            // Applied on every bind, so a recycled row does not keep the tint of its previous
            // position.
            if (selectedCategoryPos == position) {
                itemView.setBackgroundColor(Color.parseColor("#E6F44336"));
            }
            else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Changes only the selection: the playing channel keeps running until a channel row in the
         * new list is clicked.
         */
        @Override
        public void onClick(View v) {
            selectedCategoryId = categories.get(position).id;
            selectedCategoryPos = position;

            loadChannels(selectedCategoryId);

            if (selectedCategoryView != null) {
                selectedCategoryView.setBackgroundColor(Color.TRANSPARENT);
            }
            selectedCategoryView = itemView;
            selectedCategoryView.setBackgroundColor(Color.parseColor("#E6F44336"));

            // The new list starts at its first row.
            channelList.scrollToPosition(0);
        }
    }

    /**
     * The focus listener records this row for the remote favorite keys, and a long press toggles
     * the favorite directly.
     */
    class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout holderLayout;
        public TextView channelNumberText;
        public TextView channelTitleText;
        public ImageView channelImage;
        public ImageView favoriteIcon;

        public int position;

        public ChannelHolder(View itemView) {
            super(itemView);

            holderLayout = itemView.findViewById(R.id.holder);
            channelNumberText = itemView.findViewById(R.id.txt_channel_number);
            channelTitleText = itemView.findViewById(R.id.txt_channel_title);
            channelImage = itemView.findViewById(R.id.img_channel);
            favoriteIcon = itemView.findViewById(R.id.img_favorite);

            this.holderLayout.setOnClickListener(this);
            // Long press toggles the favorite and consumes the event, so no click follows.
            this.holderLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleFavorite();

                    return true;
                }
            });
            this.holderLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        favoriteHolder = ChannelHolder.this;
                    }
                }
            });

            if (channelHighlighted && selectedChannelPos == position) {
                channelTitleText.setTextColor(Color.RED);
            }
            else {
                channelTitleText.setTextColor(Color.WHITE);
            }
        }

        /**
         * Uses item type 1, the same type loadChannels passes when it reads favorites back, and
         * updates this row's icon at once.
         */
        public void toggleFavorite() {
            DatabaseHelper db = new DatabaseHelper(PlayerActivity.this);

            // The channel comes from the current list at this row's bound position.
            Channel channel = channels.get(position);

            if (!db.isFavorite(channel.id, 1)) {
                Favorite favorite = new Favorite();
                favorite.itemId = channel.id;
                favorite.title = channel.title;
                favorite.image = channel.image;
                favorite.itemType = 1;
                favorite.streamUrl = channel.streamUrl;
                db.insertFavorite(favorite);

                favoriteIcon.setVisibility(View.VISIBLE);
            }
            else {
                db.removeFavorite(channel.id, 1);

                favoriteIcon.setVisibility(View.GONE);
            }
        }

        public void bind(int position) {
            this.position = position;

            Channel channel = channels.get(position);

            // The shown number is position + 1, the same numbering digit entry uses.
            channelNumberText.setText((position + 1) + "");
            channelTitleText.setText(channel.title + "");

            // The launcher icon shows while Picasso loads; with no image URL the view is cleared.
            channelImage.setImageResource(R.mipmap.ic_launcher);

            if (channel.image != null && channel.image.length() != 0) {
                Picasso.get().load(channel.image).into(channelImage);
            }
            else {
                channelImage.setImageResource(0);
            }

            // Each bind checks the favorites table, so the star follows changes made from any row.
            DatabaseHelper db = new DatabaseHelper(PlayerActivity.this);
            if (db.isFavorite(channel.id, 1)) {
                favoriteIcon.setVisibility(View.VISIBLE);
            }
            else {
                favoriteIcon.setVisibility(View.GONE);
            }

            // Yellow marks the selected row only while a channel click has set the highlight flag.
            if (channelHighlighted && selectedChannelPos == position) {
                channelTitleText.setTextColor(Color.YELLOW);
            }
            else {
                channelTitleText.setTextColor(Color.WHITE);
            }
        }

        /**
         * A second click on the channel already on air, in the same category, opens or closes the
         * panels. Another row, or the same row number in another category, plays that channel.
         */
        @Override
        public void onClick(View v) {
            channelHighlighted = true;

            if (playingChannelPos == position && playingCategoryId == selectedCategoryId) {
                toggleFullscreen();
            }
            else {
                // The playing fields are updated before playChannel, which looks up the category
                // by playingCategoryId.
                playingChannelPos = position;
                playingCategoryId = selectedCategoryId;
                playingCategoryPos = selectedCategoryPos;

                playChannel(channels.get(position));
                // A manual choice starts a fresh failure streak.
                retryCount = 0;

                // Untints the previous row so only the new one is yellow.
                if (selectedChannelView != null) {
                    TextView selectedChannelText = selectedChannelView.findViewById(R.id.txt_channel_title);
                    selectedChannelText.setTextColor(Color.WHITE);
                }

                selectedChannelView = itemView;
                channelTitleText.setTextColor(Color.YELLOW);
            }
        }
    }

    /**
     * Scale 0 lets libVLC fit the picture to the window; scale 1 shows it at its original size. A
     * null aspect ratio uses the stream's own.
     */
    private void applyAspectRatio(int dw, int dh) {
        switch (aspectMode) {
            case SURFACE_BEST_FIT:
                this.mediaPlayer.setAspectRatio(null);
                this.mediaPlayer.setScale(0);

                return;
            case SURFACE_FIT_SCREEN:
            // Both modes force the window's ratio, e.g. 900:507 in panel mode, so the picture is
            // stretched to fill the box.
            case SURFACE_FILL:
                this.mediaPlayer.setScale(0);
                this.mediaPlayer.setAspectRatio(dw + ":" + dh);

                return;
            case SURFACE_16_9:
                this.mediaPlayer.setAspectRatio("16:9");
                this.mediaPlayer.setScale(0);

                return;
            case SURFACE_4_3:
                this.mediaPlayer.setAspectRatio("4:3");
                this.mediaPlayer.setScale(0);

                return;
            case SURFACE_ORIGINAL:
                this.mediaPlayer.setAspectRatio(null);
                this.mediaPlayer.setScale(1);

                return;
        }
    }

    /**
     * Clears the list at once and fills it when the callback answers. Favorites (-5) come from
     * stored records; any other id asks ContentManager. On the first load the selected channel
     * also starts playing.
     */
    private void loadChannels(int categoryId) {
        if (categoryId == -5) {
            channels.clear();
            ContentManager.getInstance().getItemsByCategory(1, new ContentManager.RecordsCallback() {
                @Override
                public void onError(Exception e) {

                }

                @Override
                public void onLoaded(List<Favorite> favorites) {
                    for (Favorite favorite : favorites) {
                        // Builds channel rows from the stored favorite fields.
                        Channel channel = new Channel(favorite.itemId, favorite.title, favorite.image, -1, favorite.streamUrl, 0, true);
                        channels.add(channel);
                    }

                    channelAdapter.notifyDataSetChanged();

                    // Only the first list to arrive auto-plays; later loads just refresh the
                    // column.
                    if (firstLoad && channels.size() > 0) {
                        playChannel(channels.get(selectedChannelPos));
                        firstLoad = false;
                    }
                }
            });
        }
        else {
            channels.clear();
            ContentManager.getInstance().getChannelsByCategory(categoryId, new ContentManager.ChannelListCallback() {
                @Override
                public void onError(Exception e) {
                    AppUtils.showMessageDialog(PlayerActivity.this, getResources().getString(R.string.txt_error), e.getMessage() + "");
                }

                @Override
                public void onLoaded(List<Channel> channelList) {
                    // A load that answers after another one replaces its channels, never mixes.
                    channels.clear();
                    channels.addAll(channelList);
                    channelAdapter.notifyDataSetChanged();

                    if (firstLoad && channels.size() > 0) {
                        // CHANNEL_POS counts in the caller's list, which may be a search result,
                        // so the channel is found by its CHANNEL_ID where that is given.
                        for (int k = 0; k < channels.size(); k++) {
                            // The last match wins; without a CHANNEL_ID extra the -1 default is
                            // compared, and when no channel has that id the CHANNEL_POS position
                            // stays.
                            if (channels.get(k).id == getIntent().getIntExtra("CHANNEL_ID", -1)) {
                                selectedChannelPos = playingChannelPos = k;
                            }
                        }
                        playChannel(channels.get(selectedChannelPos));
                        firstLoad = false;
                    }
                }
            });
        }
    }

    /**
     * Returns the window's own brightness override, or the system setting while there is none.
     */
    private float getBrightness() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        Log.i("Brightness", layoutParams.screenBrightness + "");
        // Below 0 (-1 by default) the window has no override and shows the system brightness.
        if (layoutParams.screenBrightness < 0) {
            // The system setting is 0–255, so its value is divided by 255: 128 becomes about
            // 0.502.
            return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        return layoutParams.screenBrightness;
    }

    private void increaseBrightness() {
        // Steps up by 0.01: 0.50 becomes 0.51; at 1 or more it is held at 1.
        float b = getBrightness();

        if (b >= 1) {
            b = 1;
        }
        else {
            b += 0.01f;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = b;
        window.setAttributes(layoutParams);
    }

    private void decreaseBrightness() {
        // Steps down by 0.01: 0.50 becomes 0.49; at 0 or below it is held at 0.
        float b = getBrightness();

        if (b <= 0) {
            b = 0;
        }
        else {
            b -= 0.01f;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = b;
        window.setAttributes(layoutParams);
    }

    /**
     * Each run replays the playing channel after 5 s and increments retryCount first. Replays
     * happen only for counts 1 through 10, so a failure streak gets at most ten replays, and the
     * failure of the tenth shows the final message. The Playing event resets the count to 0.
     */
    private void scheduleRetry() {
        // While buffering no failure is acted on.
        if (buffering) {
            return;
        }

        Log.e("Player", "Stopped");

        // Waits 5 s, then replays only while keepPlaying is true and the playing position still
        // fits the list.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCount++;
                if (retryCount <= 10 && keepPlaying && channels.size() > playingChannelPos) {
                    playChannel(channels.get(playingChannelPos));
                }
            }
        }, 5000);
    }

    private void toggleFullscreen() {
        // Every call flips the layout and then resizes the video for the new mode.
        LinearLayout menuHolder = findViewById(R.id.menu_holder);
        LinearLayout playerHolder = findViewById(R.id.player_holder);
        LinearLayout infoHolder = findViewById(R.id.info_holder);

        // The info bar is hidden in both directions.
        infoBar.setVisibility(View.GONE);

        if (panelsShown) {
            // Leaving the panels: the box returns to the display size, and the player holder fills
            // the screen without padding.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            surfaceHeight = displaymetrics.heightPixels;
            surfaceWidth = displaymetrics.widthPixels;

            menuHolder.setVisibility(View.GONE);
            infoHolder.setVisibility(View.GONE);

            FrameLayout.LayoutParams videoFrameLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoFrameLayout.setMargins(0, 0, 0, 0);
            playerHolder.setPadding(0, 0, 0, 0);
            playerHolder.setLayoutParams(videoFrameLayout);

            panelsShown = false;
        }
        else {
            // Opening the panels: the box is a fixed 900x507 px, the frame sits top-right, and the
            // holder gets 50 dp top and 20 dp right padding.
            Resources r = getResources();
            LinearLayout.LayoutParams videoFrameLayout;

            surfaceWidth = 900;
            surfaceHeight = 507;

            menuHolder.setVisibility(View.VISIBLE);
            infoHolder.setVisibility(View.VISIBLE);

            videoFrameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            videoFrameLayout.gravity = Gravity.TOP | Gravity.RIGHT;
            videoFrame.setLayoutParams(videoFrameLayout);

            FrameLayout.LayoutParams playerHolderLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            playerHolderLayout.setMargins(0, 0, 0, 0);
            playerHolderLayout.gravity = Gravity.TOP | Gravity.RIGHT;
            playerHolder.setPadding(0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()), 0);
            playerHolder.setGravity(Gravity.TOP | Gravity.RIGHT);
            playerHolder.setLayoutParams(playerHolderLayout);

            panelsShown = true;

            final LinearLayoutManager categoryLm = (LinearLayoutManager) categoryList.getLayoutManager();
            final LinearLayoutManager channelLm = (LinearLayoutManager) channelList.getLayoutManager();

            // After 50 ms, once layout has run, each list is moved so its selected row comes into
            // view. Selected category 20 with rows 0–7 fully visible scrolls to 26, which brings
            // rows about 19–26 on screen.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int firstCompletelyVisibleItem = categoryLm.findFirstCompletelyVisibleItemPosition();
                    int lastCompletelyVisibleItem = categoryLm.findLastCompletelyVisibleItemPosition();

                    categoryList.scrollToPosition(selectedCategoryPos +
                            (lastCompletelyVisibleItem - firstCompletelyVisibleItem) - 1);

                    firstCompletelyVisibleItem = channelLm.findFirstCompletelyVisibleItemPosition();
                    lastCompletelyVisibleItem = channelLm.findLastCompletelyVisibleItemPosition();

                    channelList.scrollToPosition(selectedChannelPos +
                            (lastCompletelyVisibleItem - firstCompletelyVisibleItem) - 1);
                }
            }, 50);

            // After 100 ms the selected rows are tinted; findViewByPosition returns null for rows
            // not laid out, hence the checks.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedCategoryView = categoryLm.findViewByPosition(selectedCategoryPos);
                    if (selectedCategoryView != null) {
                        selectedCategoryView.setBackgroundColor(Color.parseColor("#E6F44336"));
                    }

                    selectedChannelView = channelLm.findViewByPosition(selectedChannelPos);
                    if (selectedChannelView != null) {
                        TextView selectedChannelText = selectedChannelView.findViewById(R.id.txt_channel_title);
                        selectedChannelText.setTextColor(Color.YELLOW);
                    }
                }
            }, 100);
        }

        // Both branches end here so the views and VLC window match the new mode.
        updateSurfaceSize(surfaceWidth, surfaceHeight);

        if (panelsShown) {
            if (restoreScrollPending) {
                Log.i("POSITIONS", playingCategoryPos + " - " + playingChannelPos);
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int firstCompletelyVisibleItem = categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
                        int lastCompletelyVisibleItem = categoryLayoutManager.findLastCompletelyVisibleItemPosition();

                        categoryList.scrollToPosition(playingCategoryPos + (lastCompletelyVisibleItem - firstCompletelyVisibleItem));
                    }
                }, 100);
            }

            // Runs at 10 ms, before the 50 ms scroll above, which moves the channel list again by
            // selectedChannelPos.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int firstCompletelyVisibleItem = channelLayoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastCompletelyVisibleItem = channelLayoutManager.findLastCompletelyVisibleItemPosition();

                    channelList.scrollToPosition(playingChannelPos + (lastCompletelyVisibleItem - firstCompletelyVisibleItem));
                }
            }, 10);
        }
    }

    /**
     * Stops any current stream, starts the channel's resolved URL, then updates the info bar and
     * titles.
     */
    public void playChannel(Channel channel) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        Log.e("URL", channel.resolveStreamUrl());
        Media media = new Media(libVlc, Uri.parse(channel.resolveStreamUrl()));
        // The player holds the media once it is set, so the local reference is released right
        // away.
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        // Shown only in full screen; with the panels open it returns at once.
        showInfoBar(channel);

        // Finds the playing category by id and records its row; a search result leaves
        // playingCategoryId, and so the titles, as before.
        for (Category category : categories) {
            if (category.id == playingCategoryId) {
                playingCategory = category;
                playingCategoryPos = categories.indexOf(category);
                break;
            }
        }

        currentChannelText.setText("TV" + " / " + playingCategory.title + " / " + channel.title);

        infoCategoryText.setText("" + playingCategory.title);
        infoChannelText.setText("" + channel.title);

        categoryTitleText.setText("" + playingCategory.title);
        channelTitleText.setText("" + channel.title);


    }

    /**
     * The number shown is the channel's index in the current list + 1; a channel not in the list
     * shows 0.
     */
    private void showInfoBar(Channel channel) {
        if (panelsShown) {
            return;
        }

        infoBar.setVisibility(View.VISIBLE);

        if (channel.image != null && channel.image.trim().length() > 0) {
            Picasso.get().load(channel.image).into(infoImage);
        }
        else {
            infoImage.setImageResource(0);
        }

        infoChannelText.setText(channel.title);
        infoChannelNumText.setText(channels.indexOf(channel) + 1 + "");

        // A newer bar keeps its full 10 seconds.
        infoHandler.removeCallbacksAndMessages(null);

        // Hide the information bar after 10 seconds
        infoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                infoBar.setVisibility(View.GONE);
            }
        }, 10000);
    }

    /**
     * Package ids are compared as decimal strings: id 12
     * matches "12". An absent preference yields an empty set, so nothing is locked.
     */
    private boolean isPackageLocked(int packageId) {
        boolean isLocked = false;
        // A missing preference gives the empty default set, so the loop finds nothing.
        Set<String> set = AppUtils.getPreferences(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>());

        for (String lockedPackageId : set) {
            if (lockedPackageId.equals(packageId + "")) {
                isLocked = true;
                break;
            }
        }

        return isLocked;
    }

}
