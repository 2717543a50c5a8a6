/*
 * Checks VideoActivity in two modes: an M3U mode that plays one URL from the intent, and a package
 * mode that loads a category and lets keys switch channel, pause and go back. The private
 * mediaPlayer is read by reflection. In package mode it is read again after each step, because
 * switching channels replaces the player object. Key presses go through onKeyUp followed by a
 * main-looper idle, so any dialog or fragment they open exists before the assertions. Audio-track
 * lists are injected into the player to drive the track picker.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;

public class VideoActivityTest extends AppTest {

    private VideoActivity activity;
    private MediaPlayer player;

    private void startM3uChannel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("M3U_LIST", true);
        intent.putExtra("M3U_CHANNEL", panel.url() + "/live/104.ts");
        activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // In M3U mode the player exists straight after setup, so it is read only once.
        player = ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private ActivityController<VideoActivity> startCategory(int categoryId, int channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("CATEGORY_ID", categoryId);
        intent.putExtra("CHANNEL_ID", channel);
        // In package mode the player may not exist yet when setup returns, because the package
        // data is still loading; player() reads the field afresh.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    /**
     * Read on every call because package mode may create, replace or never create the player.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private void keyUp(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the player's audioTracks field directly, so the picker sees exactly these tracks.
     */
    private void fillAudioTracks(MediaPlayer.TrackDescription... tracks) {
        ReflectionHelpers.setField(player, "audioTracks", tracks);
    }

    @Test
    public void playsM3uChannelUrl() {
        startM3uChannel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(panel.url() + "/live/104.ts", player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        // The video views must be attached to the VLC output for the picture to render.
        assertTrue(player.getVLCVout().areViewsAttached());
    }

    @Test
    public void audioTrackPickerSetsChosenTrack() {
        startM3uChannel();
        fillAudioTracks(new MediaPlayer.TrackDescription(1, "Track 1 - English"),
                new MediaPlayer.TrackDescription(2, "Track 2 - Spanish"));

        // With more than one track, DEL opens the audio track picker under the tag tracks.
        keyUp(KeyEvent.KEYCODE_DEL);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracks");
        assertNotNull(picker);
        RecyclerView tracks = picker.getDialog().findViewById(R.id.rv_tracks);
        assertEquals(2, tracks.getAdapter().getItemCount());
        View spanish = row(tracks, 1).itemView;
        assertEquals("Track 2 - Spanish", ((TextView) spanish.findViewById(R.id.txt_name)).getText().toString());

        // Picking a row sets the track by its id, 2, not by its row position, and dismisses the
        // picker.
        spanish.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getAudioTrack());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tracks"));

        // F5 opens the same picker
        keyUp(KeyEvent.KEYCODE_F5);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tracks"));
    }

    @Test
    public void singleAudioTrackShowsNoTracksMessage() {
        startM3uChannel();
        fillAudioTracks(new MediaPlayer.TrackDescription(1, "Track 1"));

        // With a single track there is nothing to switch to: a message dialog appears, no picker
        // opens and the player's audio track stays at -1.
        keyUp(KeyEvent.KEYCODE_DEL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_no_audio_tracks),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tracks"));
        assertEquals(-1, player.getAudioTrack());
    }

    @Test
    public void onScreenControlsDoNothingInM3uMode() {
        startM3uChannel();
        View root = activity.findViewById(R.id.root);

        // outside M3U mode this click opens the channel panel
        root.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.list_holder).getVisibility());

        // nor does 0, the previous-channel key, which has no channel list to go back to
        keyUp(KeyEvent.KEYCODE_0);
        assertEquals(panel.url() + "/live/104.ts", player.getMedia().getUri().toString());
    }

    @Test
    public void liveChannelsSwitchPauseAndGoBack() {
        // the packages are still loading when the screen resumes
        ActivityController<VideoActivity> controller = startCategory(190, 2);
        waitFor(() -> player() != null);
        MediaPlayer first = player();

        // DOWN plays the previous channel on a fresh player; the old one is released
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotSame(first, player());
        assertTrue(player().isPlaying());
        // Once released, a player has its listener cleared; that is how the test tells that the
        // old player was let go.
        assertNull(ReflectionHelpers.getField(first, "listener"));

        // the shorter Entertainment list (after Favorites) has no third channel to go back to
        RecyclerView categories = activity.findViewById(R.id.rv_categories);
        // Five rows: favorites plus the four packages.
        waitFor(() -> categories.getAdapter().getItemCount() == 5);
        row(categories, 1).itemView.findViewById(R.id.root).performClick();
        keyUp(KeyEvent.KEYCODE_0);
        assertTrue(player().isPlaying());

        // a stored aspect ratio changed while paused applies on resume: 4:3 at the full 320 px width
        controller.pause();
        AppUtils.getPreferences(activity).edit().putString("ar", "4:3").commit();
        controller.resume();
        // The surface height follows the width times 3 / 4: 320 × 3 / 4 = 240.
        assertEquals(240, activity.findViewById(R.id.surface).getLayoutParams().height);
    }

    @Test
    public void keysWithNothingToPlay() {
        // a package with no channels
        startCategory(199, 0);
        // The channel table filling shows that loading has finished, so a null player here means
        // none was made for the empty package.
        waitFor(() -> new DatabaseHelper(activity).getAllChannels().size() > 0);
        assertNull(player());

        // Play-pause, previous-channel and track keys must all cope with a missing player and
        // leave it null; the track key still answers with the no-tracks message.
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        keyUp(KeyEvent.KEYCODE_0);
        keyUp(KeyEvent.KEYCODE_DEL);
        assertEquals(activity.getString(R.string.txt_no_audio_tracks),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(player());

        // OK opens the panel, where the page keys have no rows to move over
        keyUp(KeyEvent.KEYCODE_DPAD_CENTER);
        keyUp(KeyEvent.KEYCODE_PAGE_UP);
        keyUp(KeyEvent.KEYCODE_PAGE_DOWN);
        // After one more second of looper time, the panel is still visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_holder).getVisibility());
    }
}
