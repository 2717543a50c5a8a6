/*
 * Plays a video URL from the launching intent through LibVLC, drawing onto a SurfaceView with a
 * translucent subtitle surface above it, under a control overlay that hides itself after ten
 * seconds. onCreate builds the LibVLC instance and player and wires the views; onResume attaches
 * the surfaces, sizes them and starts MOVIE_URL; onPause stores the playback fraction under "lsp_"
 * plus MOVIE_ID; onStop stops and detaches; onDestroy releases everything. Player events update
 * the spinner, play/pause icon, seek bar and time text, and apply the saved fraction on the first
 * Playing event after each onResume. With MODE 1 the series details are loaded in onStart and
 * shown as an episode list whose taps switch MOVIE_URL and play that episode.
 */
package com.s9h.family97.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.s9h.family97.ApiConfig;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Option;
import com.s9h.family97.content.model.Section;
import com.s9h.family97.content.model.Show;
import com.s9h.family97.content.model.Source;
import com.s9h.family97.ui.dialog.TrackPickerDialog;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Full-screen LibVLC player with playback controls and, in series mode, an episode list.
 */
public class VlcVideoActivity extends AppCompatActivity
    implements View.OnClickListener, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

  /**
   * Codes matched by the switch in applyAspectRatio; their numeric order carries no meaning.
   */
  private static final int ASPECT_MODE_BEST_FIT = 1;
  private static final int ASPECT_MODE_FILL = 5;
  private static final int ASPECT_MODE_16_9 = 3;
  private static final int ASPECT_MODE_4_3 = 4;
  private static final int ASPECT_MODE_ORIGINAL = 0;
  private static final int ASPECT_MODE_CUSTOM = 2;

  /**
   * Static views and player so PlayerEventListener.handleEvent can update them directly.
   */
  private static TextView timeText;
  private static SeekBar seekBar;
  private static FrameLayout playPauseButton;
  private static FrameLayout backwardButton;
  private static FrameLayout forwardButton;
  private static ImageView playPauseIcon;
  private FrameLayout rootLayout, videoSurfaceFrame = null;

  /**
   * Created in onCreate from libVlc and released in releasePlayer; every control handler and the
   * event listener call it, so none of them may run before onCreate.
   */
  private static MediaPlayer mediaPlayer;
  /**
   * Selects the applyAspectRatio branch; starts as 16:9.
   */
  private static int aspectMode = ASPECT_MODE_16_9;
  private static ProgressBar progressBar;
  /**
   * Runs the delayed hide of the controls; onClick clears its queue before posting a new hide, so
   * only the latest ten-second timer fires.
   */
  private Handler handler = new Handler();
  ApiConfig helper = new ApiConfig();
  private boolean loaded = false;
  private LinearLayout mediaController;
  private TextView titleText, subtitlesText, channelNameText;
  private LinearLayout episodesHolder;
  private RecyclerView episodesRecycler;
  private List<Source> episodes;
  private EpisodeAdapter episodeAdapter;
  private ImageView posterImage;
  private List<Section> seasons;
  private int seriesId, seriesCategoryId, currentSeasonPos;
  private ImageButton volUpButton, volDownButton, volOffButton, subtitlesButton;
  private List<Option> subtitleTracks;
  private String movieUrl;
  private ImageView leftOverlayImage, centerOverlayImage, rightOverlayImage;
  private AudioManager audioManager;
  /**
   * Whether mediaController is shown; set by surface taps, DPAD center, the back key and the hide
   * runnable.
   */
  private boolean controlsVisible = false;
  private boolean paused = false;
  private boolean lockedControls = false;

  private SurfaceView surfaceView = null;
  private SurfaceView subtitlesSurface = null;
  private TextureView videoTextureView = null;

  private View currentVideoView = null;
  /**
   * Posts the relayout runnable built by the layout listener in onResume.
   */
  private final Handler uiHandler = new Handler();
  private View.OnLayoutChangeListener layoutChangeListener = null;

  private LibVLC libVlc = null;

  /**
   * Video size reported by onNewVideoLayout, reset to zero by releasePlayer.
   */
  private int videoWidth, videoHeight;

  private int visibleWidth;
  private int visibleHeight;

  private int sarNum;
  private int sarDen;

  /**
   * Display size in pixels read in onCreate; used as the size of the video view, the frame and the
   * vout window.
   */
  private int surfaceWidth;
  private int surfaceHeight;

  /**
   * Holds this activity only weakly; onResume casts it back to reset firstLoad before each new
   * start.
   */
  private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

  /**
   * calculate and apply ratio for video, current support following aspect modes: original,
   * best fit, custom (view ratio), 16:9, 4:3 and fill
   *
   * @param width width of the video to set aspect ratio to
   * @param height height of the video to set aspect ratio to
   */
  private void applyAspectRatio(int width, int height) {
    IMedia.VideoTrack vtrack;
    boolean isSwap;
    float videoWidth, videoHeight, videoRatio;
    float viewWidth, viewHeight, viewRatio;
    // Fixed modes pass a ratio string or null and a scale of 0, which lets LibVLC fit the video to
    // the window; FILL uses scale 1.0 with no forced ratio.
    switch (aspectMode) {
      case ASPECT_MODE_ORIGINAL:
        mediaPlayer.setAspectRatio(null);
        mediaPlayer.setScale(0);
        break;
      case ASPECT_MODE_16_9:
        mediaPlayer.setAspectRatio("16:9");
        mediaPlayer.setScale(0);
        break;
      case ASPECT_MODE_4_3:
        mediaPlayer.setAspectRatio("4:3");
        mediaPlayer.setScale(0);
        break;
      case ASPECT_MODE_FILL:
        mediaPlayer.setAspectRatio(null);
        mediaPlayer.setScale(1.0f);
        break;
      case ASPECT_MODE_BEST_FIT:
        // Best fit needs the current video track; with none, for example before the track is
        // known, the method returns without changing anything.
        vtrack = mediaPlayer.getCurrentVideoTrack();
        Log.i("STEP", "BEFORE");

        if (vtrack == null) return;
        Log.i("STEP", "AFTER");
        // These two orientations mean the picture is turned a quarter turn, so width and height
        // are swapped.
        isSwap = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
            || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
        videoWidth = isSwap ? vtrack.height : vtrack.width;
        videoHeight = isSwap ? vtrack.width : vtrack.height;

        Log.i("STEP", vtrack.width + " : " + vtrack.height);

        // The cast binds to videoWidth, so this is integer arithmetic: a 720-wide track with SAR
        // 16:15 gives 720*16/15 = 768.
        if (vtrack.sarNum != vtrack.sarDen) videoWidth = (int) videoWidth * vtrack.sarNum / vtrack.sarDen;
        videoRatio = videoWidth / videoHeight;
        viewWidth = width;
        viewHeight = height;
        viewRatio = viewWidth / viewHeight;
        // Example: view 1920x1080 (ratio 1.78), video 768x576 (ratio 1.33); the view ratio is
        // larger, so scale = 1920/768 = 2.5 and the height becomes 1440, taller than the view.
        float scale = viewRatio >= videoRatio ? viewWidth / videoWidth : viewHeight / videoHeight;
        mediaPlayer.setScale(scale);
        mediaPlayer.setAspectRatio(null);
        break;
      case ASPECT_MODE_CUSTOM:
        vtrack = mediaPlayer.getCurrentVideoTrack();
        Log.i("STEP", "BEFORE");
        if (vtrack == null) return;
        Log.i("STEP", "AFTER");
        isSwap = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
            || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
        // The view's own shape becomes the forced ratio, e.g. "1920:1080", or "1080:1920" for a
        // rotated track.
        mediaPlayer.setScale(0);
        mediaPlayer.setAspectRatio(
            !isSwap ? "" + width + ":" + height : "" + height + ":" + width);
        break;
    }
  }

  /**
   * calculate and set proper video size for video
   *
   * @param videoWidth width of video
   * @param videoHeight height of video
   */
  private void updateSurfaceSize(int videoWidth, int videoHeight) {
    // The parameters are only logged; the size applied always comes from the surfaceWidth and
    // surfaceHeight fields.
    Log.i("DIMES", videoWidth + " : " + videoHeight);
    int surfaceWidth = this.surfaceWidth;
    int surfaceHeight = this.surfaceHeight;
    // A zero product means one side is zero, and the method stops before touching the vout or
    // layouts.
    if ((surfaceWidth * surfaceHeight) == 0) {
      Log.e("VideoActivity", "Invalid surface size");
      return;
    }
    IVLCVout vout = mediaPlayer.getVLCVout();
    // Tells LibVLC the window size it renders into, which its fit and scale settings use.
    vout.setWindowSize(surfaceWidth, surfaceHeight);
    ViewGroup.LayoutParams layoutParams = currentVideoView.getLayoutParams();
    {
      layoutParams.width = this.surfaceWidth;
      layoutParams.height = this.surfaceHeight;
    }
    currentVideoView.setLayoutParams(layoutParams);

    // This cast needs videoSurfaceFrame to sit inside a LinearLayout; any other parent throws
    // ClassCastException.
    LinearLayout.LayoutParams lp =
        (LinearLayout.LayoutParams) videoSurfaceFrame.getLayoutParams(); // LinearLayout.LayoutParams
    {
      lp.width = this.surfaceWidth;
      lp.height = this.surfaceHeight;
    }
    videoSurfaceFrame.setLayoutParams(lp);

    // The ratio is set after sizing, from the same surface dimensions.
    applyAspectRatio(surfaceWidth, surfaceHeight);
  }

  private void releasePlayer() {
    // libVlc is set to null below, so a second call returns here.
    if (libVlc == null) return;

    // Playback stops and the views are detached, then the player is released before LibVLC
    // itself.
    mediaPlayer.stop();
    final IVLCVout vout = mediaPlayer.getVLCVout();
    vout.removeCallback(this);
    vout.detachViews();
    mediaPlayer.release();

    libVlc.release();
    libVlc = null;

    videoHeight = videoWidth = 0;
  }

  private void showSubtitleTracks() {

    // The list is rebuilt on each call, so it reflects the tracks of the media now loaded.
    subtitleTracks.clear();
    MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();
    // getSpuTracks returns null while the track list is not yet available.
    if (spuTracks == null) {
      Toast.makeText(this, "Subtitles not ready, try again later.", Toast.LENGTH_LONG).show();
      return;
    }
    for (MediaPlayer.TrackDescription spuTrack : spuTracks) {
      // Each option starts with enabled false; the listener sets it true only for the chosen
      // track.
      Option option = new Option(spuTrack.id, spuTrack.name, false);
      subtitleTracks.add(option);
    }
    Log.e("TRACKS", subtitleTracks.size() + "");
    // An empty array yields a message dialog instead of the picker.
    if (subtitleTracks.size() < 1) {
      AppUtils.showMessageDialog(
          this,
          getResources().getString(R.string.txt_audio_tracks),
          getResources().getString(R.string.txt_no_subtitles_tracks));
    } else {
      TrackPickerDialog dialog = new TrackPickerDialog();
      Bundle args = new Bundle();
      args.putString("TITLE", "Subtitles Tracks");
      dialog.setArguments(args);
      dialog.setTracks(this.subtitleTracks);
      dialog.setListener(
          new TrackPickerDialog.TrackSelectListener() {
            @Override
            public void onTrackSelected(int pos, Option option) {
              // The SPU id from the track description selects the subtitle track in LibVLC.
              mediaPlayer.setSpuTrack(option.id);
              option.enabled = true;
            }
          });
      dialog.show(getSupportFragmentManager(), "tracks");
    }
  }

  /**
   * This method is used to play media
   * @param url the source location of media ("path")
   */
  public void playMedia(String url) {
    // Stops only a playing player; a paused or stopped one gets the new media directly.
    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
    final Media media = new Media(libVlc, Uri.parse(url));
    mediaPlayer.setMedia(media);
    // The player keeps its own reference from setMedia, so this one is released at once.
    media.release();
    mediaPlayer.play();
  }

  @Override
  public void onClick(View v) {
    if (v == leftOverlayImage
        || v == centerOverlayImage
        || v == rightOverlayImage
        || v == rootLayout) {
      // taps on these views are ignored

    } else if (v == videoSurfaceFrame) {
      // A tap while shown hides with GONE; the timer hides with INVISIBLE.
      if (controlsVisible) {
        mediaController.setVisibility(View.GONE);
        controlsVisible = false;
      } else {
        mediaController.setVisibility(View.VISIBLE);
        controlsVisible = true;
        // hide after 10secs, counted from this show
        handler.removeCallbacksAndMessages(null);
        handler
            .postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    mediaController.setVisibility(View.INVISIBLE);
                    controlsVisible = false;
                  }
                },
                10000);
      }
    } else if (v == backwardButton) {
      // Jumps 60000 ms, one minute, back from the current time; the forward button adds the same.
      mediaPlayer.setTime(mediaPlayer.getTime() - 60000);
    } else if (v == forwardButton) {
      mediaPlayer.setTime(mediaPlayer.getTime() + 60000);
    } else if (v == subtitlesButton) {
      showSubtitleTracks();
    } else if (v == volUpButton) {
      // Adjusts the current stream's volume and plays the feedback sound.
      audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
    } else if (v == volDownButton) {
      audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
    } else if (v == volOffButton) {
      audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_PLAY_SOUND);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Sets the layout, then finds views and attaches listeners, then builds LibVLC and the player;
    // onResume relies on all of these.
    setContentView(R.layout.activity_video_vlc);
    super.onCreate(savedInstanceState);

    channelNameText = findViewById(R.id.txt_channel_name);
    rootLayout = findViewById(R.id.root);
    rootLayout.setOnClickListener(this);
    episodesHolder = findViewById(R.id.episodes_holder);

    subtitleTracks = new ArrayList<>();

    progressBar = findViewById(R.id.videoProgressBar);
    playPauseButton = findViewById(R.id.play_pause);
    backwardButton = findViewById(R.id.backward);
    backwardButton.setOnClickListener(this);
    forwardButton = findViewById(R.id.forward);
    forwardButton.setOnClickListener(this);
    playPauseIcon = findViewById(R.id.img_play_pause);
    playPauseButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            else mediaPlayer.play();
          }
        });
    subtitlesText = findViewById(R.id.txt_subtitles);
    timeText = findViewById(R.id.txt_time);
    // Tapping the time text seeks to 8000 ms, eight seconds in.
    timeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mediaPlayer.setTime(8000);
      }
    });
    seekBar = findViewById(R.id.seek_bar);
    seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek bar's max is the media duration in ms (set on Playing), so its progress is
            // a time in ms for setTime.
            int progress = seekBar.getProgress();
            mediaPlayer.setTime(progress);
            Log.i("Progressss", seekBar.getProgress() + "");
          }
        });
    audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    subtitlesButton = findViewById(R.id.btn_subtitles);
    subtitlesButton.setOnClickListener(this);
    volUpButton = findViewById(R.id.btn_volup);
    volUpButton.setOnClickListener(this);
    volDownButton = findViewById(R.id.btn_voldown);
    volDownButton.setOnClickListener(this);
    volOffButton = findViewById(R.id.btn_voloff);
    volOffButton.setOnClickListener(this);

    mediaController = findViewById(R.id.media_controller);
    titleText = findViewById(R.id.txt_title);
    posterImage = findViewById(R.id.image);
    titleText.setText(getIntent().getStringExtra("VIDEO_TITLE"));
    // POSTER_URL is trimmed, so a blank value loads no poster.
    if (getIntent().getStringExtra("POSTER_URL").trim().length() > 0) {
      Picasso.get().load(getIntent().getStringExtra("POSTER_URL")).into(posterImage);
    }

    ArrayList<String> options = new ArrayList<>();
    // Verbose LibVLC logging.
    options.add("-vvv");
    libVlc = new LibVLC(this, options);
    // The stored SP_USER_AGENT, default empty, is used as both the app name and the HTTP user
    // agent.
    libVlc.setUserAgent(
        AppUtils.getPreferences(this).getString("SP_USER_AGENT", ""),
        AppUtils.getPreferences(this).getString("SP_USER_AGENT", ""));
    mediaPlayer = new MediaPlayer(libVlc);
    mediaPlayer.setEventListener(eventListener);

    videoSurfaceFrame = findViewById(R.id.video_surface_frame);

    // Surface view setup
    surfaceView = (SurfaceView) ((ViewStub) findViewById(R.id.surface_stub)).inflate();
    subtitlesSurface = (SurfaceView) ((ViewStub) findViewById(R.id.subtitles_surface_stub)).inflate();
    subtitlesSurface.setZOrderMediaOverlay(true);
    subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

    currentVideoView = surfaceView;

    // video surface frame setup
    DisplayMetrics metrics = new DisplayMetrics();
    // The full display size becomes the surface size, e.g. 1920x1080 on a full-HD screen.
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    surfaceHeight = metrics.heightPixels;
    surfaceWidth = metrics.widthPixels;
    videoSurfaceFrame.setOnClickListener(this);

    // MODE 1 is series mode; the ids default to -1 when missing.
    if (getIntent().getIntExtra("MODE", 0) == 1) {
      episodesRecycler = findViewById(R.id.rv_episodes);
      episodesHolder.setVisibility(View.VISIBLE);
      seasons = new ArrayList<>();
      episodes = new ArrayList<>();
      seriesId = getIntent().getIntExtra("SERIES_ID", -1);
      seriesCategoryId = getIntent().getIntExtra("SERIES_CATEGORY_ID", -1);
      // Used in onStart as the index of the season whose episodes are listed.
      currentSeasonPos = getIntent().getIntExtra("CURRENT_SEASON_POS", -1);
      episodeAdapter = new EpisodeAdapter();
      episodesRecycler.setLayoutManager(new LinearLayoutManager(this));
      episodesRecycler.setAdapter(episodeAdapter);
    }
    // Controls start visible and hide after ten seconds unless a surface tap resets the timer.
    controlsVisible = true;
    // hide after 10secs
    handler
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                mediaController.setVisibility(View.INVISIBLE);
                controlsVisible = false;
              }
            },
            10000);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    releasePlayer();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    switch (keyCode) {
      // Shows the controls with no hide timer.
      case KeyEvent.KEYCODE_DPAD_CENTER:
        mediaController.setVisibility(View.VISIBLE);
        controlsVisible = true;
        break;
      // Back first hides visible controls and consumes the key; otherwise it finishes the activity
      // and falls through to super.
      case KeyEvent.KEYCODE_BACK:
        {
          if (controlsVisible) {
            controlsVisible = false;
            mediaController.setVisibility(View.GONE);
            return true;
          } else {
            finish();
          }
          break;
        }
      // Media keys reuse the button handlers through performClick.
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        forwardButton.performClick();
        break;
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        backwardButton.performClick();
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        playPauseButton.performClick();
        break;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onNewVideoLayout(
      IVLCVout vout,
      int width,
      int height,
      int visibleWidth,
      int visibleHeight,
      int sarNum,
      int sarDen) {
    // All six values are stored, but updateSurfaceSize sizes from the surface fields, so the video
    // view keeps the screen size.
    videoWidth = width;
    videoHeight = height;
    this.visibleWidth = visibleWidth;
    this.visibleHeight = visibleHeight;
    this.sarNum = sarNum;
    this.sarDen = sarDen;
    updateSurfaceSize(videoWidth, videoHeight);
  }

  @Override
  public void onOptionsMenuClosed(Menu menu) {
    super.onOptionsMenuClosed(menu);
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    super.onPanelClosed(featureId, menu);
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      // Saves getPosition, a fraction from 0 to 1, keyed by MOVIE_ID (0 when missing); any
      // exception is swallowed so pausing goes on.
      AppUtils.getPreferences(this)
          .edit()
          .putFloat(
              "lsp_" + getIntent().getIntExtra("MOVIE_ID", 0),
              mediaPlayer.getPosition())
          .apply();
    } catch (Exception e) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The views are attached on each resume because onStop detaches them.
    final IVLCVout vlcOut = mediaPlayer.getVLCVout();
    movieUrl = getIntent().getStringExtra("MOVIE_URL");
    Log.e("MOVIE_URL", movieUrl + "");

    // get a handle to the appropriate view type and attach it to player
    if (surfaceView != null) {
      vlcOut.setVideoView(surfaceView);
      if (subtitlesSurface != null) vlcOut.setSubtitlesView(subtitlesSurface);

    } else {
      vlcOut.setVideoView(videoTextureView);
    }

    // various lifecycle callbacks
    vlcOut.attachViews(this);

    // set up listeners to track position and size
    if (layoutChangeListener == null) {
      layoutChangeListener =
          new View.OnLayoutChangeListener() {
            private final Runnable relayout =
                new Runnable() {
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
                int oldBottom) {
              // Only a real change of bounds counts; removing the pending runnable before posting
              // merges a burst of changes into one relayout.
              if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                uiHandler.removeCallbacks(relayout);
                uiHandler.post(relayout);
              }
            }
          };
      videoSurfaceFrame.addOnLayoutChangeListener(layoutChangeListener);
    }
    // The arguments are only logged; this sizes the view and vout before playback starts.
    updateSurfaceSize(0, 0);

    // The media starts again from its URL, so its next Playing jumps to the position onPause saved.
    ((PlayerEventListener) eventListener).firstLoad = true;
    playMedia(movieUrl);
  }

  @Override
  public void onSurfacesCreated(IVLCVout vout) {
  }

  @Override
  public void onSurfacesDestroyed(IVLCVout vout) {}

  @Override
  protected void onStart() {
    super.onStart();
    // Series details are requested on each start, in series mode only.
    if (getIntent().getIntExtra("MODE", 0) == 1) {
      ContentManager.getInstance()
          .getSeriesDetails(
              seriesCategoryId,
              seriesId,
              new ContentManager.SeriesCallback() {
                @Override
                public void onSeriesLoaded(Show show) {
                  seasons = show.seasons;
                  // With no seasons the episode list keeps its current contents.
                  if (seasons == null || seasons.size() == 0) return;
                  // currentSeasonPos comes from the intent and must be a valid season index.
                  episodes = seasons.get(currentSeasonPos).sources;
                  episodeAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Exception error) {}
              });
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Removed here so onResume adds it again.
    if (layoutChangeListener != null) {
      videoSurfaceFrame.removeOnLayoutChangeListener(layoutChangeListener);
      layoutChangeListener = null;
    }

    // Playback stops and the views are detached; onResume then starts the media again from its
    // URL.
    mediaPlayer.stop();
    mediaPlayer.getVLCVout().detachViews();
  }

  // define event listener to catch media events
  private class PlayerEventListener implements MediaPlayer.EventListener {

    /**
     * Weak reference so the player's listener does not keep a finished activity alive.
     */
    private WeakReference<VlcVideoActivity> activityRef;
    /**
     * The saved position is applied only on the first Playing event after onResume starts the
     * media. Later Playing events, such as after a pause, do not jump back.
     */
    private boolean firstLoad = true;

    public PlayerEventListener(VlcVideoActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
      handleEvent(event);
    }

    public void handleEvent(MediaPlayer.Event event) {
      VlcVideoActivity activity = activityRef.get();
      switch (event.type) {
        case MediaPlayer.Event.Playing:
          // Playing hides the spinner and switches the icon to pause.
          progressBar.setVisibility(View.GONE);
          playPauseIcon.setBackgroundResource(R.drawable.pause_button);
          Media playing = mediaPlayer.getMedia();
          // Duration in ms becomes the seek bar max, matching the ms progress set on TimeChanged.
          seekBar.setMax((int) playing.getDuration());
          // getMedia hands out a reference of its own, released here.
          playing.release();
          // resume from the last saved position once
          if (firstLoad) {
            firstLoad = false;
            // The saved fraction is applied, with 0 (the start) as default when nothing was saved.
            mediaPlayer.setPosition(
                getSharedPreferences("pref", Context.MODE_APPEND)
                    .getFloat("lsp_" + getIntent().getIntExtra("MOVIE_ID", 0), 0));
          }
          break;
        case MediaPlayer.Event.EndReached:
          // The end of the media closes the player.
          activity.finish();
          break;
        case MediaPlayer.Event.Stopped:
        case MediaPlayer.Event.Paused:
          // Stopped and Paused both clear the image and show the play background.
          playPauseIcon.setImageResource(android.R.color.transparent);
          playPauseIcon.setBackgroundResource(R.drawable.play_button);
          break;
        case MediaPlayer.Event.TimeChanged:
          seekBar.setProgress((int) mediaPlayer.getTime());
          long currentTime = mediaPlayer.getTime();

          String positionTime = "0:0:0";
          // Example: 3725000 ms gives sec 3725, min 62 and sec 5, then hour 1 and min 2, so
          // "1:2:5"; fields are not zero-padded, and 1000 ms or less stays "0:0:0".
          if (currentTime > 1000L) {
            long sec = currentTime / 1000L;
            long min = 0;
            long hour = 0;
            if (sec > 59) {
              min = sec / 60;
              sec = sec - (min * 60);
              if (min > 59) {
                hour = min / 60;
                min = min - (hour * 60);
                positionTime = hour + ":" + min + ":" + sec;
              } else {
                positionTime = "0:" + min + ":" + sec;
              }
            } else {
              positionTime = "0:0:" + sec;
            }
          }
          Media media = mediaPlayer.getMedia();
          long mediaLength = media.getDuration();
          media.release();
          // Example: a duration of 5400000 ms gives sec 5400, min 90, hour 1, shown as "1:30:0".
          long sec = mediaLength / 1000L;
          long min = 0;
          long hour = 0;
          min = sec / 60;
          hour = min / 60;
          timeText.setText(
              positionTime + " / " + hour + ":" + (min - (hour * 60)) + ":" + (sec - (min * 60)));
          break;
        default:
          break;
      }
    }
  }

  /** Episode holder class */
  class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout holderLayout;
    private TextView titleText;
    private RoundedImageView posterImage;
    private int position;

    public EpisodeHolder(View itemView) {
      super(itemView);
      holderLayout = itemView.findViewById(R.id.holder);
      posterImage = itemView.findViewById(R.id.image);
      titleText = itemView.findViewById(R.id.txt_title);
      holderLayout.setOnClickListener(this);
    }

    public void bind(int position) {
      this.position = position;
      // episodes is the list set by onStart's callback, indexed by adapter position.
      Source source = episodes.get(position);
      titleText.setText(source.name+"");
      // Each row shows the series poster from POSTER_URL, not a per-episode image.
      if (getIntent().getStringExtra("POSTER_URL").length() > 0) {
        Picasso.get().load(getIntent().getStringExtra("POSTER_URL")).into(posterImage);
      }
    }

    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.holder) {
        Source source = episodes.get(position);
        String name = getIntent().getStringExtra("VIDEO_TITLE").trim();
        // Drops the last character of VIDEO_TITLE and adds the 1-based position: "Episode 3" at
        // position 4 becomes "Episode 5".
        VlcVideoActivity.this.titleText.setText(name.substring(0, name.length() - 1) + (position + 1));
        // onResume plays MOVIE_URL again, so it must be the chosen episode.
        getIntent().putExtra("MOVIE_URL", source.url);
        playMedia(source.url);
      }
    }
  }

  /** Recycler view adapter class */
  class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {

    @Override
    public int getItemCount() {
      // The adapter exists only in series mode, where episodes is set in onCreate and replaced by
      // onStart's callback.
      return episodes.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createEpisodeHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
      bindEpisode(holder, position);
    }

    public void bindEpisode(EpisodeHolder holder, int position) {
      holder.bind(position);
    }

    public EpisodeHolder createEpisodeHolder(ViewGroup parent, int viewType) {
      // Inflates with the parent for layout params but without attaching, as RecyclerView needs.
      View view =
          ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
              .inflate(R.layout.list_item_episodes, parent, false);
      return new EpisodeHolder(view);
    }
  }
}
