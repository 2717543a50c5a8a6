/*
 * Tests VlcVideoActivity, the movie and series player: playback from MOVIE_URL, the seek and pause
 * buttons, the subtitle picker, saving and restoring the play position per movie id, and the
 * episode list in series mode. The activity keeps mediaPlayer in a static field, so player() reads
 * it from the class, and each activity built in a test replaces what it returns. The position is
 * stored in preferences under lsp_ plus the movie id, as a fraction of the media length. It is
 * written on pause and applied on the first Playing event only. The main looper is idled after
 * setup so that Playing event arrives before the assertions.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

public class VlcVideoActivityTest extends AppTest {

    /**
     * The stream URL, poster and id all come from the one id, so different ids keep separate saved
     * positions.
     */
    private Intent movie(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcVideoActivity.class);
        intent.putExtra("MOVIE_URL", panel.url() + "/movie/" + id + ".mp4");
        intent.putExtra("MOVIE_ID", id);
        intent.putExtra("VIDEO_TITLE", "The Last Harbour");
        intent.putExtra("POSTER_URL", panel.url() + "/images/movie/" + id + ".png");
        return intent;
    }

    /**
     * A static field, read after each build because every new activity sets it again.
     */
    private static MediaPlayer player() {
        return ReflectionHelpers.getStaticField(VlcVideoActivity.class, "mediaPlayer");
    }

    @Test
    public void playsMovieUrlAndControlsWork() {
        VlcVideoActivity activity = Robolectric.buildActivity(VlcVideoActivity.class, movie(5001)).setup().get();
        MediaPlayer player = player();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(panel.url() + "/movie/5001.mp4", player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        assertTrue(player.getVLCVout().areViewsAttached());

        // Forward adds 60 s, taking 300000 ms to 360000; each backward click takes 60 s off, so
        // two clicks reach 240000.
        player.setTime(300000);
        activity.findViewById(R.id.forward).performClick();
        assertEquals(360000, player.getTime());
        activity.findViewById(R.id.backward).performClick();
        activity.findViewById(R.id.backward).performClick();
        assertEquals(240000, player.getTime());

        // One button toggles between pause and play.
        View playPause = activity.findViewById(R.id.play_pause);
        playPause.performClick();
        assertFalse(player.isPlaying());
        playPause.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void subtitlesButtonShowsMessageOrTrackPicker() {
        VlcVideoActivity activity = Robolectric.buildActivity(VlcVideoActivity.class, movie(5001)).setup().get();
        MediaPlayer player = player();
        View button = activity.findViewById(R.id.btn_subtitles);

        // With no subtitle tracks, a message dialog is shown instead of the picker.
        button.performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_no_subtitles_tracks),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        message.dismiss();

        // Three tracks, including a disable entry with id -1; the picker lists all three, so
        // switching subtitles off is offered too.
        ReflectionHelpers.setField(player, "spuTracks", new MediaPlayer.TrackDescription[] {
                new MediaPlayer.TrackDescription(-1, "Disable"),
                new MediaPlayer.TrackDescription(3, "English"),
                new MediaPlayer.TrackDescription(7, "French")});
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracks");
        assertNotNull(picker);
        RecyclerView tracks = picker.getDialog().findViewById(R.id.rv_tracks);
        assertEquals(3, tracks.getAdapter().getItemCount());
        RecyclerView.ViewHolder french = row(tracks, 2);
        assertEquals("French", ((TextView) french.itemView.findViewById(R.id.txt_name)).getText().toString());

        // Picking French sets the subtitle track by its id 7, not its row position 2, and closes
        // the picker.
        french.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, player.getSpuTrack());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tracks"));
    }

    @Test
    public void pauseSavesPositionPerMovieAndNewInstanceResumesIt() {
        ActivityController<VlcVideoActivity> first = Robolectric.buildActivity(VlcVideoActivity.class, movie(5001)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Positions are fractions of the media length: 0.4 is 40 percent of the way in.
        player().setPosition(0.4f);
        // Pausing on the way to destroy stores the fraction under lsp_5001.
        first.pause().stop().destroy();
        assertEquals(0.4f, AppUtils.getPreferences(RuntimeEnvironment.getApplication()).getFloat("lsp_5001", -1), 0f);

        // A new activity for the same id restores 0.4 once playback starts.
        Robolectric.buildActivity(VlcVideoActivity.class, movie(5001)).setup();
        MediaPlayer resumed = player();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.4f, resumed.getPosition(), 0f);

        // a later Playing event (after a pause) does not jump back
        resumed.setPosition(0.6f);
        resumed.pause();
        resumed.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.6f, resumed.getPosition(), 0f);

        // another movie starts from its own saved position, here none
        Robolectric.buildActivity(VlcVideoActivity.class, movie(5002)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, player().getPosition(), 0f);
    }

    @Test
    public void returningResumesSavedPositionAndDestroyReleasesPlayer() {
        ActivityController<VlcVideoActivity> controller = Robolectric.buildActivity(VlcVideoActivity.class, movie(5001)).setup();
        MediaPlayer player = player();
        shadowOf(Looper.getMainLooper()).idle();
        player.setPosition(0.4f);

        controller.pause().stop().start().resume();
        // the media starts again from its URL, at its beginning
        player.setPosition(0f);
        // Idling delivers the Playing event, which applies the 0.4 saved at pause again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.4f, player.getPosition(), 0f);

        controller.pause().stop().destroy();
        // Destroy releases the player, which clears its listener.
        assertNull(ReflectionHelpers.getField(player, "listener"));
    }

    @Test
    public void seriesModeListsSeasonEpisodesAndTapPlaysOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcVideoActivity.class);
        // MODE 1 is series mode, which uses SERIES_ID, SERIES_CATEGORY_ID and CURRENT_SEASON_POS
        // to load the season's episodes. Position 1 is the second season, matching the S2 in the
        // title and the /2/ in the URL.
        intent.putExtra("MODE", 1);
        intent.putExtra("SERIES_ID", 7001);
        intent.putExtra("SERIES_CATEGORY_ID", 41);
        intent.putExtra("CURRENT_SEASON_POS", 1);
        intent.putExtra("MOVIE_ID", 1);
        intent.putExtra("MOVIE_URL", panel.url() + "/series/7001/2/1.mp4");
        intent.putExtra("VIDEO_TITLE", "Harbour Detectives | S2 E1");
        intent.putExtra("POSTER_URL", panel.url() + "/images/series/7001.png");
        ActivityController<VlcVideoActivity> controller = Robolectric.buildActivity(VlcVideoActivity.class, intent).setup();
        VlcVideoActivity activity = controller.get();
        MediaPlayer player = player();

        RecyclerView episodes = activity.findViewById(R.id.rv_episodes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.episodes_holder).getVisibility());
        // Episodes load asynchronously; this season has two, and row 1 is the second.
        waitFor(() -> episodes.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder second = row(episodes, 1);
        assertEquals("The Night Ferry", ((TextView) second.itemView.findViewById(R.id.txt_title)).getText().toString());

        second.itemView.performClick();
        // Tapping an episode sets its URL at once and rewrites the controller title from E1 to E2.
        assertEquals(panel.url() + "/series/7001/2/2.mp4", player.getMedia().getUri().toString());
        TextView title = activity.findViewById(R.id.media_controller).findViewById(R.id.txt_title);
        assertEquals("Harbour Detectives | S2 E2", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        // back on the screen, the chosen episode plays again
        controller.pause().stop().start().resume();
        // On return the chosen episode is set again, not the MOVIE_URL from the intent.
        assertEquals(panel.url() + "/series/7001/2/2.mp4", player.getMedia().getUri().toString());
    }
}
