package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.s9h.family97.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

public class VideoActivityTest extends AppTest {

    private VideoActivity activity;
    private MediaPlayer player;

    private void startM3uChannel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("M3U_LIST", true);
        intent.putExtra("M3U_CHANNEL", panel.url() + "/live/104.ts");
        activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        player = ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private void keyUp(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fillAudioTracks(MediaPlayer.TrackDescription... tracks) {
        ReflectionHelpers.setField(player, "audioTracks", tracks);
    }

    @Test
    public void playsM3uChannelUrl() {
        startM3uChannel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(panel.url() + "/live/104.ts", player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        assertTrue(player.getVLCVout().areViewsAttached());
    }

    @Test
    public void audioTrackPickerSetsChosenTrack() {
        startM3uChannel();
        fillAudioTracks(new MediaPlayer.TrackDescription(1, "Track 1 - English"),
                new MediaPlayer.TrackDescription(2, "Track 2 - Spanish"));

        keyUp(KeyEvent.KEYCODE_DEL);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracks");
        assertNotNull(picker);
        RecyclerView tracks = picker.getDialog().findViewById(R.id.rv_tracks);
        assertEquals(2, tracks.getAdapter().getItemCount());
        View spanish = row(tracks, 1).itemView;
        assertEquals("Track 2 - Spanish", ((TextView) spanish.findViewById(R.id.txt_name)).getText().toString());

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
}
