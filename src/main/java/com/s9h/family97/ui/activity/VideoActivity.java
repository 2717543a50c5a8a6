/*
 * Plays live TV channels, or a single M3U stream URL, through LibVLC on a SurfaceView, with a side
 * panel of category and channel lists driven by remote-control keys. onCreate binds the views and,
 * in mode 0, requests the categories with a Favorites entry put first. onResume picks how the
 * picture is sized, loads the channels of the category named in the intent and starts playback.
 * Each playback path calls releasePlayer before it builds a new LibVLC and MediaPlayer, and
 * onPause releases them again. The key handler, the adapters and the load callbacks share the
 * indices channelIndex (playing), previousChannelIndex (for the 0 key), channelPos (list
 * selection) and categoryPos/savedCategoryPos.
 */
package com.s9h.family97.ui.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.ApiConfig;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.s9h.family97.content.model.Option;
import com.s9h.family97.ui.dialog.TrackPickerDialog;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Acts as its own click, long-click and VLC surface callback listener, so onClick and onLongClick
 * compare the clicked view against stored view fields to choose an action.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, IVLCVout.Callback {
    /**
     * Runs the delayed focus requests that follow list scrolling; it is created with the activity,
     * so it posts to the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Blanks the on-screen channel name two seconds after each playChannel call.
     */
    private Handler titleHandler = new Handler();


    private Boolean ready = false;

    ApiConfig appSession = new ApiConfig();


    private boolean loaded = false;
    private TextView categoryNameText;
    private LinearLayoutManager categoryLayoutManager;
    private RecyclerView channelList;
    private LinearLayoutManager channelLayoutManager;
    private ChannelAdapter channelAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Row selected in the channel list. While the panel is open it can differ from channelIndex,
     * because nextChannel and prevChannel then move only this value.
     */
    private int channelPos = 0;
    private boolean listVisible = false;

    private RecyclerView categoryList;
    /**
     * Position of the category whose channels are loaded; DPAD_LEFT returns focus to this row,
     * while categoryPos is the selection that paging moves.
     */
    private int savedCategoryPos = 0;
    private int categoryPos = 0;
    private LinearLayout listHolder;
    /**
     * 0 when the page keys act on the channel list, 1 when they act on the category list;
     * DPAD_RIGHT and DPAD_LEFT set it.
     */
    private int focusMode = 0;



    private ImageView btnBack;
    private ImageView btnPlay;
    private ImageView btnStop;

    /**
     * Taken from the MODE extra outside M3U playback; 0 loads live channels, any other value only
     * reads MOVIE_URL in onResume.
     */
    int mode = 0;

    private FrameLayout rootLayout;
    private TextView channelNameText;
    private LinearLayout infoBar;
    private ImageView channelImage;
    private TextView channelTitleText;
    private TextView channelNumberText;
    private LinearLayout pressHolder;
    private TextView pressText;
    private Handler pressHandler;
    private Runnable pressRunnable;

    private MediaPlayer mediaPlayer = null;
    /**
     * Digits typed on the remote, at most five, which pressRunnable turns into a channel number
     * two seconds after the last digit.
     */
    private String digitBuffer = "";
    private FrameLayout recordTimerLayout;
    private TextView recordTimerText;

    private boolean stopped = false;
    private int elapsedSeconds = 0;
    private String aspectRatio = "";

    private Handler recordHandler;
    private String m3uChannelUrl;
    private boolean fromM3uList;

    /**
     * Adds one to elapsedSeconds and shows it as hours:minutes:seconds without zero padding. When
     * the count reaches 3725, hrs is 1, minTemp is 62, min is 62 - 60 = 2 and sec is 3725 - 3720 =
     * 5, shown as 1:2:5. It posts itself again only while recordHandler is non-null.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds ++;

            int hrs = elapsedSeconds / 60 / 60;
            int minTemp = elapsedSeconds / 60;
            int min = minTemp - (hrs * 60);
            int sec = elapsedSeconds - (minTemp * 60) ;

            recordTimerText.setText(hrs + ":" + min + ":" + sec);

            if (recordHandler != null)
                recordHandler.postDelayed(this, 1000);

        }
    };

    private ImageView optionsButton;
    private ImageButton volUpButton;
    private ImageButton volDownButton;
    private ImageButton volOffButton;
    private ImageButton recordButton;
    /**
     * Rebuilt by showAudioTracks on each request and handed to TrackPickerDialog.
     */
    private List<Option> audioTracks;
    /**
     * Channels of the loaded category. Favorites are added to this list in place, other categories
     * replace the reference with the fetched list, and ChannelAdapter reads this field on every
     * bind.
     */
    private List<Channel> channels;
    private List<Category> categories;
    private Channel currentChannel;


    AudioManager audioManager;

    private ProgressBar progressBar;

    private String streamUrl;

    /**
     * Index in channels of the channel that is playing.
     */
    private int channelIndex;



    /**
     * Channel played before the last switch; the 0 key plays it when no number is being typed.
     */
    private int previousChannelIndex;

    boolean closing = false;


    @Override
    public void onClick(View view) {

        // In M3U playback the on-screen controls do nothing, volume buttons included.
        if (fromM3uList)
            return;


         if (view == btnBack){


        }else if(view == btnPlay){

            // Plays the channel at channelIndex again, which builds a new player.
            playChannel(channels.get(channelIndex));

        }else if(view == btnStop){


         }else if (view == rootLayout){
            // A tap anywhere on the root shows or hides the side panel.
            toggleChannelPanel();

         }else if (view == optionsButton) {


             openOptionsMenu();
         }
        else if (view == volUpButton)
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE,AudioManager.FLAG_PLAY_SOUND);
        else if (view ==  volDownButton)
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER,AudioManager.FLAG_PLAY_SOUND);
        else if (view ==  volOffButton)
            audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE,AudioManager.FLAG_PLAY_SOUND);
        else if (view ==  recordButton){
        }
    }

    /**
     * Binds the views, sets up both side lists with mouse-wheel scrolling, the digit-entry timer
     * and the volume buttons, and in mode 0 requests the categories. Playback does not start here
     * but in onResume.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video);

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created empty here so that the adapters and onResume can read sizes before any load has
        // finished.
        channels = new ArrayList<Channel>();
        audioTracks = new ArrayList<Option>();

        // M3U_LIST switches the whole screen to playing the single URL in M3U_CHANNEL and disables
        // the channel logic.
        fromM3uList = getIntent().getBooleanExtra("M3U_LIST",false);
        m3uChannelUrl = getIntent().getStringExtra("M3U_CHANNEL");



        surfaceView = findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        progressBar = findViewById(R.id.videoProgressBar);

        channelNameText = findViewById(R.id.txt_channel_name);
        categoryNameText = findViewById(R.id.txt_category);







        categoryLayoutManager = new LinearLayoutManager(this);

        channelList = findViewById(R.id.rv_channels);
        channelLayoutManager = new LinearLayoutManager(this);
        channelAdapter = new ChannelAdapter();
        channelList.setLayoutManager(channelLayoutManager);
        channelList.setAdapter(channelAdapter);


        // Turns mouse-wheel input into a fixed 50-pixel scroll: a negative vertical axis value
        // scrolls the list down, any other value scrolls it up. The listener returns true for
        // every generic motion event, pointer or not, so each one counts as handled.
        channelList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                if ((event.getSource()& InputDevice.SOURCE_CLASS_POINTER) !=0){
                    if (event.getAction() == MotionEvent.ACTION_SCROLL){
                        float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        if (vScroll < 0)
                            channelList.scrollBy(0, 50);
                        else
                            channelList.scrollBy(0, -50);
                    }
                }
                return true;
            }
        });
        categories = new ArrayList<Category>();

        categoryList = findViewById(R.id.rv_categories);
        categoryList.setLayoutManager(categoryLayoutManager);
        categoryAdapter = new CategoryAdapter();
        categoryList.setAdapter(categoryAdapter);
        listHolder = findViewById(R.id.list_holder);



        // Same wheel handling as for the channel list.
        categoryList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                if ((event.getSource()& InputDevice.SOURCE_CLASS_POINTER) !=0){
                    if (event.getAction() == MotionEvent.ACTION_SCROLL){
                        float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        if (vScroll < 0)
                            categoryList.scrollBy(0, 50);
                        else
                            categoryList.scrollBy(0, -50);
                    }
                }
                return true;
            }
        });


        rootLayout = findViewById(R.id.root);
        // Tap toggles the panel and long press opens the options menu.
        rootLayout.setOnClickListener(this);
        rootLayout.setOnLongClickListener(this);


        infoBar = findViewById(R.id.info_bar);
        channelImage = findViewById(R.id.img_channel);
        channelTitleText = findViewById(R.id.txt_channel);
        channelNumberText = findViewById(R.id.txt_channel_num);


        pressHolder = findViewById(R.id.press_holder);
        pressText = findViewById(R.id.txt_press_holder);
        pressHandler =  new Handler();
        // Runs two seconds after the last typed digit. With "12" in the buffer and 30 channels, it
        // stores the old index, sets channelIndex to 11 and plays that channel. Any number that
        // fails the range check plays nothing, but the buffer is still cleared and the digit
        // display hidden.
        pressRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // typed number is 1-based, as shown in the info bar
                    int index = Integer.parseInt(digitBuffer);
                    // Range check on the typed number: 0 and any value above channels.size() are
                    // skipped.
                    if (index > 0 && index <= channels.size()){
                        previousChannelIndex = channelIndex;
                        channelIndex = index -1;
                        playChannel(channels.get(index -1 ));
                    }

                    digitBuffer = "";
                    pressHolder.setVisibility(View.GONE);



                }catch (Exception e){
                    Log.i("Press Exception", e.getMessage());
                }

            }
        };



        recordTimerLayout = findViewById(R.id.record_timer);
        recordTimerText = findViewById(R.id.txt_record_timer);

        audioManager = (AudioManager) getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        volUpButton = findViewById(R.id.btn_volup);
        volUpButton.setOnClickListener(this);
        volDownButton = findViewById(R.id.btn_voldown);
        volDownButton.setOnClickListener(this);
        volOffButton = findViewById(R.id.btn_voloff);
        volOffButton.setOnClickListener(this);

        recordButton = findViewById(R.id.btn_record);
        recordButton.setOnClickListener(this);



        // Categories are only fetched for live mode 0; M3U and other modes keep an empty category
        // list.
        if (!fromM3uList) {
            mode = getIntent().getIntExtra("MODE", 0);

            if (mode == 0) {
                ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
                    @Override
                    public void onLoaded(List<Category> categoryList) {
                        categories = categoryList;

                        // Puts a Favorites entry with id -1 at position 0; onResume and
                        // CategoryHolder.onClick treat id -1 as the favorites list.
                        categories.add(0, new Category(-1, getResources().getString(R.string.txt_favorites), "", 0, 0,0,null));
                        categoryAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                }, false);

            }
        }




    }


    /**
     * A long press on the root opens the options menu; returning true marks every long click as
     * handled.
     */
    @Override
    public boolean onLongClick(View view) {

        if (view == rootLayout) {
            openOptionsMenu();
        }
        return true;
    }

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * releasePlayer treats a null value here as meaning there is no player to release.
     */
    private LibVLC libVLC;
    /**
     * Last size passed to updateVideoSize; releasePlayer resets both to 0, so a configuration
     * change after release leaves the surface as it is.
     */
    private int videoWidth;
    private int videoHeight;

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }


    /**
     * Event listener for players built by playChannel. It shows the progress bar while buffering,
     * hides it on playing, paused, stopped and time updates, and closes the activity at the end of
     * the stream.
     */
    private class PlayerListener implements MediaPlayer.EventListener {

        private WeakReference<VideoActivity> mOwner;

        public PlayerListener(VideoActivity owner) {
            mOwner = new WeakReference<VideoActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VideoActivity player = mOwner.get();

            switch(event.type) {
                case MediaPlayer.Event.EndReached:
                    Log.d("VideoActivity", "MediaPlayerEndReached");
                    // When a live stream ends, the player screen closes instead of moving to
                    // another channel.
                    player.finish();
                    break;
                case MediaPlayer.Event.Buffering:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                // TimeChanged keeps arriving during playback, so the bar is hidden again after any
                // buffering spell.
                case MediaPlayer.Event.TimeChanged:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }


    };


    /**
     * One listener instance is shared by every player that playChannel builds.
     */
    private  MediaPlayer.EventListener mPlayerListener = new PlayerListener(this);




    /**
     * Fits the surface to the new window shape using the stored video size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoSize(videoWidth, videoHeight);
    }




    /**
     * Scales the surface to fit the window while keeping the video's shape. A 1920x1080 video in a
     * 1280x800 window gives videoAR 1.778 and screenAR 1.6, so the height becomes 1280 / 1.778 =
     * 720 and the surface is laid out at 1280x720.
     */
    private void updateVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Returns until a real size is known; the 0x0 left by releasePlayer gives a product of 0.
        if (videoWidth * videoHeight <= 1)
            return;

        if(surfaceHolder == null || surfaceView == null)
            return;

        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // When the decor view's width and height disagree with the reported orientation, they are
        // swapped so the fit uses that orientation.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) videoWidth / (float) videoHeight;
        float screenAR = (float) w / (float) h;

        // The tighter side limits the size: a window narrower in ratio than the video keeps its
        // full width and cuts the height, otherwise it keeps full height and cuts the width.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        surfaceHolder.setFixedSize(videoWidth, videoHeight);

        // set display size
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
    }

    /**
     * Shows the info bar, builds the stream URL from stored preferences and the channel id, shows
     * the title for two seconds, then replaces any running player with a new one for that URL.
     * Callers set channelIndex and previousChannelIndex themselves before the call.
     */
    private void playChannel(Channel channel) {

        Log.i("------------2",""+channelIndex);

        showChannelInfo(channel);

        // The URL has the shape host/live/username/password/id.ts, each part read from preferences
        // with an empty default.
        streamUrl = AppUtils.getPreferences(this).getString("SP_VAR_VIDEO_HOST","") + "/live/" + AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_USERNAME","") + "/" + AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_PASSWORD","") + "/" + channel.id + ".ts";
        setTitle(channel.title);

        channelNameText.setText(channel.title);
        // Blanks the name two seconds after it is shown.
        titleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                channelNameText.setText("");

            }
        },2000);

        String url = streamUrl;


        // Each call builds its own LibVLC and MediaPlayer pair, so the previous pair is released
        // first.
        releasePlayer();

        try {



            // Create LibVLC
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            options.add("-vvv"); // verbosity
            libVLC = new LibVLC(this, options);

            String userAgent = AppUtils.getPreferences(VideoActivity.this).getString("SP_USER_AGENT", "");
            // The same stored string is passed both as the application name and as the HTTP user
            // agent.
            libVLC.setUserAgent(userAgent,userAgent);

            // Create media player
            mediaPlayer = new MediaPlayer(libVLC);
            mediaPlayer.setEventListener(mPlayerListener);

            // Set up video output
            final IVLCVout vout = mediaPlayer.getVLCVout();
            // The video output is bound to the SurfaceView and its views attached before play, so
            // frames render on that surface.
            vout.setVideoView(surfaceView);
            vout.addCallback(this);
            vout.attachViews();

            Media m = new Media(libVLC, Uri.parse(url));
            mediaPlayer.setMedia(m);
            // The player holds its own reference to the media, so the local reference is released
            // right after setMedia.
            m.release();
            mediaPlayer.play();
        } catch (Exception e) {
            // Any failure while building the player is logged and shown as a toast; the activity
            // stays open.
            Log.i("Error", e.getMessage());
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Same player setup as playChannel for a raw URL used in M3U playback, but with its own
     * listener that only hides the progress bar on playing or on error. There is no info bar, no
     * title and no end-of-stream handling.
     */
    private void playUrl(String url) {

        releasePlayer();

        try {



            // Create LibVLC
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            options.add("-vvv"); // verbosity
            libVLC = new LibVLC(this, options);

            String userAgent = AppUtils.getPreferences(VideoActivity.this).getString("SP_USER_AGENT", "");
            libVLC.setUserAgent(userAgent,userAgent);

            // Create media player
            mediaPlayer = new MediaPlayer(libVLC);
            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {

                    switch(event.type) {

                        case MediaPlayer.Event.Playing:
                        case MediaPlayer.Event.EncounteredError:
                            progressBar.setVisibility(View.GONE);
                            break;

                    }

                }
            });

            // Set up video output
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.addCallback(this);
            vout.attachViews();

            Media m = new Media(libVLC, Uri.parse(url));
            mediaPlayer.setMedia(m);
            m.release();
            mediaPlayer.play();
        } catch (Exception e) {
            Log.i("Error", e.getMessage());
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Records the channel as current and shows its logo, title and 1-based position for ten
     * seconds, then hides the bar and gives focus back to the root. The number comes from indexOf,
     * so a channel not found in the list shows 0.
     */
    private void showChannelInfo(Channel channel){
        currentChannel = channel;

        infoBar.setVisibility(View.VISIBLE);

        if (channel.image != null && channel.image.trim().length()>0){

            Picasso.get().load(channel.image).into(channelImage);


        }else{
            // Resource id 0 clears the image, so a channel with no logo does not keep the previous
            // one.
            channelImage.setImageResource(0);
        }
        channelTitleText.setText(channel.title);

        channelNumberText.setText("" + (channels.indexOf(channel) + 1) );


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                infoBar.setVisibility(View.GONE);
                rootLayout.requestFocus();
            }
        }, 10000);



    }

    /**
     * Adds one digit to the typed number and restarts the two-second timer, so each key press
     * extends the wait. Once five digits are held, further digits are dropped. Pressing 1 and then
     * 2 shows 12 and commits 12 two seconds after the 2.
     */
    private void appendDigit(int digit) {

        if (digitBuffer.length() == 5)
            return;

        pressHolder.setVisibility(View.VISIBLE);
        digitBuffer += digit;

        pressText.setText(digitBuffer);
        // Removing the pending run first keeps one commit per typed number.
        pressHandler.removeCallbacks(pressRunnable);
        pressHandler.postDelayed(pressRunnable, 2000);


    }


    /**
     * Sizes the surface to the largest box of the given w:h ratio that fits the display, or to the
     * whole display for 0:0. The buffer size is always set to the full display; only the layout
     * size changes.
     */
    private void applyAspectRatio(String aspectRatio){
        if(surfaceHolder == null || surfaceView == null)
            return;


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;


        // 0:0 fills the screen and ignores the shape of the video.
        if (aspectRatio.equals("0:0")){


            // force surface buffer size
            surfaceHolder.setFixedSize(width , height);

            // set display size
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = width ;
            lp.height =  height ;
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();

            Log.i("AspectRatio","Fill Screen");
            return;
        }

        Log.i("Dimension",width + ":" + height);

        int w = width;
        int h = height;

        int wM = Integer.parseInt(aspectRatio.split(":")[0]);
        int hM = Integer.parseInt(aspectRatio.split(":")[1]);

        // Counts how many whole ratio units fit each side. On a 1920x1080 display with 4:3, div is
        // 360 and temp 1440, which fits the width, so the box is 1440x1080. With 21:9, div is 120
        // and temp 2520 is too wide, so div1 is 1920 / 21 = 91 and the box is 1920x819.
        int div = (h / hM) ;
        int div1 = (w / wM) ;
        int temp = wM * div;

        int outW = w;
        int outH = h;

        // A full-height box wider than the display: keep the full width and cut the height.
        if (temp > width){

            outH= hM * div1;

        }else{
            outW = temp;
        }

        Log.i("AspectRatioM",wM + ":" + hM);
        Log.i("AspectRatio",outW + ":" + outH);



        // force surface buffer size
         surfaceHolder.setFixedSize(width, height);

        // set display size
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = outW ;
        lp.height =  outH ;
        surfaceView.setLayoutParams(lp);
        Log.i("Sizz","Sizz");

        surfaceView.invalidate();

    }



    /**
     * Gets back the holder that releasePlayer cleared, applies the stored aspect ratio (or fits
     * VLC to the view for M3U) and then starts playback. The first visit loads the intent's
     * category, and a return with channels already loaded plays channelIndex again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        surfaceHolder = surfaceView.getHolder();


        if (!fromM3uList) {
            // The preference ar holds a w:h string; if it is empty or missing, 16:9 is used.
            aspectRatio = AppUtils.getPreferences(VideoActivity.this).getString("ar", "16:9");
            if (aspectRatio == null || aspectRatio.trim().length() == 0)
                aspectRatio = "16:9";


            applyAspectRatio(aspectRatio);
        }else {
            // M3U playback sizes VLC's output window, not the surface layout, once the surface has
            // its laid-out size before the next draw.
            fitVideoOnPreDraw();
        }


        if (!fromM3uList) {
            if (mode == 0) {
                // With channels already loaded, for example after a pause, the current channel is
                // played again without a new fetch.
                if (channels.size() == 0) {
                    int cId = getIntent().getIntExtra("CATEGORY_ID", -1);

                    if (cId != -1) {
                        // Finds the list position of the intent's category id. Only categories
                        // already delivered by the request in onCreate are searched; if none
                        // matches, savedCategoryPos keeps its earlier value.
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).id == cId) {
                                savedCategoryPos = i;
                                categoryPos = i;
                                break;
                            }
                        }
                        if (savedCategoryPos < categories.size())
                            categoryNameText.setText("" + categories.get(savedCategoryPos).title);

                    } else {
                        savedCategoryPos = 0;
                        categoryPos = 0;
                    }


                    // -1 is the Favorites entry, -2 loads nothing, and any other id fetches that
                    // category's channels.
                    switch (cId) {
                        case -1:
                            channels.clear();
                            // Favorites are fetched with argument 1 and turned into Channel
                            // objects added to the shared list.
                            ContentManager.getInstance().getItemsByCategory(1, new ContentManager.RecordsCallback() {
                                @Override
                                public void onLoaded(List<Favorite> records) {
                                    for (Favorite f : records) {
                                        channels.add(new Channel(f.itemId, f.title, f.image, -1, f.streamUrl, 0, true));

                                    }
                                    channelAdapter.notifyDataSetChanged();
                                    // CHANNEL_ID is used as a list position, 0 by default, not as
                                    // a channel id.
                                    int index = getIntent().getIntExtra("CHANNEL_ID", 0);
                                    currentChannel = channels.get(index);
                                    channelPos = index;
                                    previousChannelIndex = channelIndex;

                                    channelIndex = index;

                                    playChannel(currentChannel);
                                    channelList.scrollToPosition(channelPos);
                                    categoryNameText.setText("Favorites");

                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });

                            break;
                        case -2:
                            break;
                        default: {
                                ContentManager.getInstance().getChannelsByCategory(cId, new ContentManager.ChannelListCallback() {
                                @Override
                                public void onLoaded(List<Channel> channelItems) {
                                    channels = channelItems;
                                    channelAdapter.notifyDataSetChanged();
                                    int index = getIntent().getIntExtra("CHANNEL_ID", 0);
                                    // A position past the end of the loaded list leaves playback
                                    // unstarted.
                                    if (index >= channels.size())
                                        return;
                                    currentChannel = channels.get(index);
                                    channelPos = index;
                                    previousChannelIndex = channelIndex;

                                    channelIndex = index;
                                    playChannel(currentChannel);
                                    channelList.scrollToPosition(channelPos);

                                }

                                @Override
                                public void onError(Exception e) {
                                    AppUtils.showMessageDialog(VideoActivity.this, getResources().getString(R.string.txt_error), e.getMessage() + "");
                                }
                            });
                        }
                    }


                } else {
                    playChannel(channels.get(channelIndex));

                }

            } else {
                // This mode only reads and logs MOVIE_URL; no player is started here.
                String streamUrl = getIntent().getStringExtra("MOVIE_URL");
                Log.i("URL MOVIE", streamUrl);


            }
        }else {
            playUrl(m3uChannelUrl);
        }






        rootLayout.requestFocus();





    }

    /**
     * Handles remote keys on release. Play/pause toggles the player. With the panel open,
     * DPAD_RIGHT and DPAD_LEFT focus the saved row of a list 400 ms later, after the scroll has
     * placed it. With the panel closed, UP and DOWN switch channels. CENTER opens the panel or
     * plays the selected row, and digits build a channel number. Every key is then also passed to
     * the superclass, except BACK while the panel is open.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("Key", "Key down, code " + event.getKeyCode());




        if (event.getKeyCode() == KeyEvent.KEYCODE_GUIDE){

        }else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mediaPlayer != null)
            if (mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }else{
                mediaPlayer.play();
            }

        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT){

            // hasFocus is true when the list or any of its rows holds focus. Focus moves to the
            // row of the playing channel, and the page keys then act on channels.
            if (listVisible && channelList.hasFocus()){
                focusMode = 0 ;
                channelLayoutManager.scrollToPosition(channelIndex);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        channelLayoutManager.findViewByPosition(channelIndex).requestFocus();


                    }
                },400);

            }

        }else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP){

            // PAGE_UP calls the forward pager and PAGE_DOWN the backward one, for whichever list
            // focusMode selects.
            if (listVisible){
                if (focusMode == 0)
                pageDownChannels();

                if (focusMode == 1)
                pageDownCategories();

            }


        }else if(event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN){
            if (listVisible){
                if (focusMode == 0)
                pageUpChannels();

                if (focusMode == 1)
                pageUpCategories();

            }


        }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Moves focus to the row of the loaded category, and the page keys then act on
            // categories.
            if (listVisible && categoryList.hasFocus()){
                focusMode = 1 ;
                categoryLayoutManager.scrollToPosition(savedCategoryPos);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        categoryLayoutManager.findViewByPosition(savedCategoryPos).requestFocus();


                    }
                },400);




            }

        }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // isFocused, unlike hasFocus, is false while a row holds focus, so these calls run
            // only when the list view itself is focused. With the panel closed, DOWN plays the
            // previous channel and UP the next.
            if (listVisible) {
                if (channelList.isFocused())
                    nextChannel();
                if (categoryList.isFocused())
                    nextCategory();


            }else
                prevChannel();
        }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){

            if (listVisible) {
                if (channelList.isFocused())
                    prevChannel();
                if (categoryList.isFocused())
                    prevCategory();
            }else
                nextChannel();

        }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){

           // Opens the panel and, once the scroll has placed it, focuses the row of the playing
           // channel.
           if(!listVisible) {
              channelLayoutManager.scrollToPosition(channelIndex);
               handler.postDelayed(new Runnable() {
                   @Override
                   public void run() {

                       // an empty channel list has no row to focus
                       View row = channelLayoutManager.findViewByPosition(channelIndex);
                       if (row != null)
                           row.requestFocus();


                   }
               }, 400);
               toggleChannelPanel();
           }else if(channelList.isFocused()){
               // Stores the channel being left so the 0 key can return to it, then plays the
               // selected row.
               previousChannelIndex  = channelIndex;
               channelIndex = channelPos;
               playChannel(channels.get(channelPos));
           }


        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Closing the panel handles BACK so the activity stays open; with the panel closed,
            // BACK goes on to the superclass.
            if (listVisible) {
                toggleChannelPanel();
                return true;
            }
        }else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            // INFO shows or hides the info bar only while the panel is closed.
            if (!listVisible) {
                if (infoBar.getVisibility() == View.GONE)
                    infoBar.setVisibility(View.VISIBLE);
                else
                    infoBar.setVisibility(View.GONE);
            }
        } else if (event.getKeyCode() == 239 || event.getKeyCode() == 243 || event.getKeyCode() == KeyEvent.KEYCODE_SEMICOLON) {
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_0 && !fromM3uList) {
            // When no number is being typed, 0 jumps to the previously played channel. While
            // digits are showing, it is appended as a digit instead. In M3U playback it does nothing.
            if (pressHolder.getVisibility() == View.GONE) {
                // Plays previousChannelIndex only if it still falls inside the current list.
                if (previousChannelIndex < channels.size()) {
                    channelIndex = previousChannelIndex;
                    playChannel(channels.get(previousChannelIndex));
                }

            } else {
                appendDigit(0);
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
            // Digits 1 to 9 always start or add to the typed number, also in M3U playback, where
            // the empty channel list makes the number play nothing.
            appendDigit(1);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_2){
            appendDigit(2);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_3){
            appendDigit(3);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_4){
            appendDigit(4);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_5){
            appendDigit(5);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_6){
            appendDigit(6);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_7){
            appendDigit(7);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_8){
            appendDigit(8);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_9){
            appendDigit(9);
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == 238 || event.getKeyCode() == KeyEvent.KEYCODE_F5){
            // These keys open the audio track picker.
            showAudioTracks();
        }


        return super.onKeyUp(keyCode, event);


    }

    /**
     * Lists the current player's audio tracks as Options and shows a picker. With no player, or
     * fewer than two entries, a message dialog is shown instead. Choosing an entry switches the
     * player to that track's id.
     */
    private void showAudioTracks() {
        audioTracks.clear();
        MediaPlayer.TrackDescription[] tracks = mediaPlayer == null ? null : mediaPlayer.getAudioTracks();

        if (tracks != null) {
            for (MediaPlayer.TrackDescription track: tracks){
                audioTracks.add(new Option(track.id, track.name, false));
            }
        }
        Log.e("TRACKS", "" + audioTracks.size());
        // Fewer than two entries leaves nothing to switch between.
        if (audioTracks.size() < 2){
            AppUtils.showMessageDialog(this, getResources().getString(R.string.txt_audio_tracks), getResources().getString(R.string.txt_no_audio_tracks));
        }else {
            TrackPickerDialog trackPickerDialog = new TrackPickerDialog();
            Bundle args = new Bundle();
            args.putString("TITLE", getResources().getString(R.string.txt_audio_tracks));
            trackPickerDialog.setArguments(args);
            trackPickerDialog.setTracks(audioTracks);
            trackPickerDialog.setListener(new TrackPickerDialog.TrackSelectListener() {
                @Override
                public void onTrackSelected(int position, Option option) {

                    // Switches by the VLC track id stored in the Option, not by the row position.
                    mediaPlayer.setAudioTrack(option.id);
                    option.enabled = true;


                }
            });
            trackPickerDialog.show(getSupportFragmentManager(), "tracks");
        }
    }

    /**
     * Moves the list selection down one row and, with the panel closed, also plays the next
     * channel, stopping at the last one. The two indices are clamped separately, so they can
     * differ after moves made while the panel is open.
     */
    private void nextChannel() {
        if (channelPos < channels.size() - 1)
            channelPos+= 1;
        if (!listVisible) {
            if (channelIndex < channels.size() - 1) {
                previousChannelIndex = channelIndex;
                channelIndex += 1;
                playChannel(channels.get(channelIndex));
            }
        }
    }

    /**
     * Mirror of nextChannel: moves the selection up one row and, with the panel closed, plays the
     * previous channel, stopping at index 0.
     */
    private void prevChannel() {
        if (channelPos > 0)
            channelPos-= 1;

        if (!listVisible) {
            if (channelIndex > 0) {
                previousChannelIndex = channelIndex;
                channelIndex -= 1;
                playChannel(channels.get(channelIndex));
            }
        }


    }


    /**
     * Moves the selection back one page, clamped at 0, scrolls there and focuses the row 300 ms
     * later once it is laid out. With rows 10 to 18 visible the page length is 8, so channelPos 20
     * moves to 12, and channelPos 5 gives -3, which clamps to 0.
     */
    private void pageUpChannels() {
        if (channels.size() == 0)
            return;

        // The page length is last minus first visible position, one less than the number of
        // visible rows.
        int pageLength =  channelLayoutManager.findLastVisibleItemPosition() - channelLayoutManager.findFirstVisibleItemPosition();

        int tmpPos = channelPos - pageLength;


        if (tmpPos >= 0)
            channelPos = tmpPos;
            else
            channelPos = 0;


        channelList.smoothScrollToPosition(channelPos);

        Log.i("CurrentSelected", "" + tmpPos);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelLayoutManager.findViewByPosition(channelPos).requestFocus();


            }
        },300);

    }
    /**
     * Example: 50 channels, channelPos 45 and a pageLength of 8 give tmpPos 53, which clamps to
     * 49. An empty list has no page to move to.
     */
    private void pageDownChannels() {
        if (channels.size() == 0)
            return;
        int pageLength =  channelLayoutManager.findLastVisibleItemPosition() - channelLayoutManager.findFirstVisibleItemPosition();
        int tmpPos = channelPos + pageLength;
        if (tmpPos < channels.size() )
            channelPos = tmpPos;
        else
            channelPos = channels.size() - 1;
        // Scrolls smoothly to the clamped row; the delayed run below then focuses it.
        channelList.smoothScrollToPosition(channelPos);

        Log.i("CurrentSelected",""+tmpPos);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelLayoutManager.findViewByPosition(channelPos).requestFocus();


            }
        },300);

    }







    /**
     * Only the selection index moves; the category list is neither scrolled nor loaded, since
     * loading happens on click.
     */
    private void nextCategory() {
        if (categoryPos < categories.size() - 1)
            categoryPos+= 1;
    }

    private void prevCategory() {
        if (categoryPos > 0)
            categoryPos-= 1;
    }

    /**
     * The same clamped page move as for channels, applied to categoryPos with a 400 ms focus
     * delay.
     */
    private void pageUpCategories() {
        int pageLength =  categoryLayoutManager.findLastVisibleItemPosition() - categoryLayoutManager.findFirstVisibleItemPosition();
        int tmpPos = categoryPos - pageLength;
        if (tmpPos >= 0)
            categoryPos = tmpPos;
        else
            categoryPos = 0;



        categoryList.smoothScrollToPosition(categoryPos);

        Log.i("CurrentSelected", "" + tmpPos);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                categoryLayoutManager.findViewByPosition(categoryPos).requestFocus();


            }
        },400);

    }
    /**
     * With 20 categories, rows 0 to 5 visible (page length 5) and categoryPos 17, tmpPos is 22,
     * which clamps to 19.
     */
    private void pageDownCategories() {
        int pageLength =  categoryLayoutManager.findLastVisibleItemPosition() - categoryLayoutManager.findFirstVisibleItemPosition();
        int tmpPos = categoryPos + pageLength;
        if (tmpPos < categories.size() )
            categoryPos = tmpPos;
        else
            categoryPos = categories.size() -1 ;
        categoryList.smoothScrollToPosition(categoryPos);

        Log.i("CurrentSelected",""+tmpPos);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                categoryLayoutManager.findViewByPosition(categoryPos).requestFocus();


            }
        },400);

    }



    /**
     * Shows or hides the side panel holding both lists; listVisible decides how the arrow, center,
     * back and info keys behave.
     */
    private void toggleChannelPanel() {

        if (listVisible){
            listHolder.setVisibility(View.GONE);
            listVisible = false;
         }else {

            listHolder.setVisibility(View.VISIBLE);
            listVisible = true;



        }
    }

    /**
     * The player is torn down whenever the activity leaves the foreground, and onResume builds it
     * again.
     */
    @Override protected void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override protected void onStop() {
        super.onStop();

    }

    /**
     * Release libvlc and media player and any resources associate with them.
     */
    private void releasePlayer() {
        // A null libVLC means no player has been built since the last release, so there is nothing
        // to stop.
        if (libVLC == null)
            return;
        // The player is stopped and its video output detached before the player is released, and
        // the LibVLC instance it was created from is released last.
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        // Once this is cleared, updateVideoSize and applyAspectRatio return early until onResume
        // assigns surfaceHolder again.
        surfaceHolder = null;
        mediaPlayer.release();
        libVLC.release();
        libVLC = null;

        // A zero size keeps updateVideoSize from resizing until a new size is passed.
        videoWidth = 0;
        videoHeight = 0;
    }



    /**
     * Waits for the next draw pass, when the surface has its laid-out size, then removes itself so
     * it runs once, and passes that size to applyVlcSize. The runnable is run directly, not
     * posted.
     */
    private void fitVideoOnPreDraw() {
        final ViewTreeObserver observer = surfaceView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                surfaceView.getViewTreeObserver().removeOnPreDrawListener(this);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        applyVlcSize(surfaceView.getWidth(), surfaceView.getHeight());
                    }
                };
                r.run();
                return true;
            }
        });
    }
    /**
     * Gives VLC the output window size, sets scale 0 so VLC fits the picture itself, and sets an
     * aspect ratio equal to the window, so a 1920x1080 surface gives 1920:1080 and the picture is
     * stretched to fill it.
     */
    private void applyVlcSize(int videoWidth, int videoHeight) {
        mediaPlayer.getVLCVout().setWindowSize(videoWidth, videoHeight);
        mediaPlayer.setScale(0);
        mediaPlayer.setAspectRatio(videoWidth+":"+videoHeight);
    }




    /**
     * Renders the activity's channels field directly, so callers call notifyDataSetChanged after
     * filling or replacing that list. A tap on a row plays its channel.
     */
    public class ChannelAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{



        @Override
        public int getItemCount() {
            if (channels == null){
                return 0;
            }else{
                return channels.size();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return newChannelHolder(viewGroup, i);
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindHolder((ChannelHolder) holder, i);
        }



        public void bindHolder(ChannelHolder holder, int i) {
            holder.bind(channels.get(i),i);

        }

        public ChannelHolder newChannelHolder(ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.channels_side_list_item, viewGroup, false);
            return new ChannelHolder(v);
        }

        /**
         * Keeps the bound channel and position, so a tap can play it without looking it up again.
         */
        public class ChannelHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{

            public ImageView iconView;
            public TextView nameText;
            public Channel channel;
            public int position = 0;

            public ChannelHolder(View itemView) {
                super(itemView);

                iconView = itemView.findViewById(R.id.img_item);
                nameText = itemView.findViewById(R.id.txt_channel_name);


                LinearLayout rootView = itemView.findViewById(R.id.root);

                rootView.setOnClickListener(this);

            }

            public void bind(Channel channel,  int position){
                this.position = position;
                this.channel = channel;
                nameText.setText("" + channel.title);

                // Rows are recycled, so a missing image clears the icon instead of keeping the
                // logo of a previous row.
                if (channel.image != null && channel.image.length() != 0){


                    Picasso.get().load(channel.image).into(iconView);

                }else{
                    iconView.setImageResource(0);
                }


            }

            @Override
            public void onClick(View view) {

                // A tap sets the playing and the selected index together and stores the old one
                // for the 0 key.
                previousChannelIndex = channelIndex;
                channelIndex = position;
                channelPos = position;

                Log.i("------------1",""+channelIndex);



                playChannel(channel);

            }
        }



    }





    /**
     * Renders categories; a tap on a row loads that category's channels into the channel list
     * without starting playback.
     */
    public class CategoryAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{



        @Override
        public int getItemCount() {

            if (categories == null){
                return 0;
            }else{
                return categories.size();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return newCategoryHolder(viewGroup, i);
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindHolder((CategoryHolder) holder, i);
        }



        public void bindHolder(CategoryHolder holder, int i) {
            holder.bind(categories.get(i),i);




        }

        public CategoryHolder newCategoryHolder(ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.categories_side_list_item, viewGroup, false);
            return new CategoryHolder(v);
        }

        public class CategoryHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{

            public ImageView iconView;
            public TextView nameText;
            public Category category;
            public int position = 0;

            public CategoryHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.txt_channel_name);
                iconView = itemView.findViewById(R.id.img_item);

                LinearLayout rootView = itemView.findViewById(R.id.root);

                rootView.setOnClickListener(this);
            }

            public void bind(Category category,  int position){
                this.position = position;
                this.category = category;
                nameText.setText("" + category.title);
                if (category.image != null && category.image.length() > 0){

                    Picasso.get().load(category.image).into(iconView);

                }
            }


            /**
             * Id -1, the Favorites entry added in onCreate, fills channels in place from the
             * favorites store, and any other id replaces channels with the fetched list. Both
             * reset the selection to row 0 and record the tapped position as the loaded category,
             * but only once the data arrives.
             */
            @Override
            public void onClick(View view) {

                categoryNameText.setText("" + category.title);
                if (category.id == -1) {
                    // The list is emptied at once and filled again when the favorites arrive.
                    channels.clear();
                    ContentManager.getInstance().getItemsByCategory(1, new ContentManager.RecordsCallback() {
                        @Override
                        public void onLoaded(List<Favorite> recordList) {
                            for (Favorite f: recordList){
                                channels.add(new Channel(f.itemId, f.title, f.image, -1,f.streamUrl, 0, true));

                            }
                            // Playback is not restarted; channelIndex 0 now names the first new
                            // row while the old stream keeps playing.
                            channelIndex = 0;
                            channelPos = 0;

                            channelAdapter.notifyDataSetChanged();

                            savedCategoryPos = position;
                            categoryPos = position;
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }else {


                    ContentManager.getInstance().getChannelsByCategory(category.id, new ContentManager.ChannelListCallback() {
                        @Override
                        public void onLoaded(List<Channel> channelItems) {

                            channelIndex = 0;
                            channelPos = 0;

                            channels  = channelItems;

                            channelAdapter.notifyDataSetChanged();

                            // DPAD_LEFT focuses savedCategoryPos, so it follows the category
                            // loaded last.
                            savedCategoryPos = position;
                            categoryPos = position;


                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });



                }

            }
        }



    }

}
