/*
 * Drives PlayerActivity under Robolectric through its live-TV behaviour: picking the channel from
 * intent extras, skipping locked packages, D-pad zapping, touch brightness, favorites, typed
 * channel numbers, showing and hiding the panels, search and retry after an error. Every test goes
 * through start, which stores the account before building the activity and then reads the private
 * mediaPlayer and channels fields by reflection. Assertions then compare the playing media URI
 * with live(id). Timed behaviour is checked by advancing the main looper to just short of each
 * delay and then to it. Expected counts come from the panel's catalogue: four packages, with News
 * (190) holding channels 101 to 103 and ten channels overall.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Channel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerActivityTest extends AppTest {

    /**
     * Kept so lifecycle tests can pause, stop, start and resume the same activity instance.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    /**
     * Read once in start; later assertions after zaps and retries look at this same object, so the
     * activity is expected to keep one MediaPlayer and swap only its media.
     */
    private MediaPlayer player;

    /** Starts the player on package 190 (News: 101, 102, 103 in stored order) at CHANNEL_POS. */
    private void startOnNews(int channelPos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("CATEGORY_ID", 190);
        intent.putExtra("CHANNEL_POS", channelPos);
        start(intent);
    }

    /**
     * The account must be committed before setup, because the stream URL the activity builds
     * contains it, as live(id) shows. setup runs create through resume, and the wait on getMedia
     * makes sure a channel was chosen before any test asserts on it.
     */
    private void start(Intent intent) {
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SP_VAR_ACTIVATION_USERNAME", "alice")
                .putString("SP_VAR_ACTIVATION_PASSWORD", "s3cret").commit();
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        player = ReflectionHelpers.getField(activity, "mediaPlayer");
        waitFor(() -> player.getMedia() != null);
    }

    private String playing() {
        return player.getMedia().getUri().toString();
    }

    /**
     * Expected live URL for a channel id: the panel base, then /live/, the username and password
     * written in start, and the id with a .ts suffix.
     */
    private String live(int id) {
        return panel.url() + "/live/alice/s3cret/" + id + ".ts";
    }

    private List<Channel> channels() {
        return ReflectionHelpers.getField(activity, "channels");
    }

    /**
     * Calls onKeyUp directly with no looper idle after it, so the tests observe only what the key
     * handler changes at once.
     */
    private void keyUp(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void playsChosenChannelWithAccountFilledIn() {
        // CHANNEL_POS is zero-based: 1 selects the second News channel, id 102.
        startOnNews(1);

        RecyclerView categories = activity.findViewById(R.id.rv_categories);
        RecyclerView channelList = activity.findViewById(R.id.rv_channels);
        // favorites, all channels, then the four packages
        assertEquals(6, categories.getAdapter().getItemCount());
        assertEquals(3, channelList.getAdapter().getItemCount());

        Channel chosen = channels().get(1);
        assertEquals(102, chosen.id);
        // The model's resolved URL and the expected account path must agree, so the stored
        // username and password are filled into the channel's stream URL.
        assertEquals(chosen.resolveStreamUrl(), playing());
        assertEquals(live(102), playing());
        waitFor(() -> player.isPlaying());
        assertEquals("World Report", ((TextView) activity.findViewById(R.id.txt_channel_title)).getText().toString());
        assertEquals("News", ((TextView) activity.findViewById(R.id.txt_category_title)).getText().toString());
    }

    @Test
    public void withoutCategoryPlaysFirstUnlockedPackage() {
        // Entertainment (192) sorts first; locked, it is left out and News (190) is chosen.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("192")).commit();
        // ACTIVITY_MODE 1 with no CATEGORY_ID makes the activity pick the category itself; the
        // category list drops from six to five rows because the locked package is hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("ACTIVITY_MODE", 1);
        start(intent);

        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.rv_categories)).getAdapter().getItemCount());
        assertEquals(3, channels().size());
        assertEquals(live(101), playing());
        assertEquals("News", ((TextView) activity.findViewById(R.id.txt_category_title)).getText().toString());

        // with every package locked, all channels is the category that plays
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET",
                new HashSet<>(Arrays.asList("190", "191", "192", "193"))).commit();
        // Building a second activity with the same intent replaces activity and player, so the
        // checks below see the new screen.
        start(intent);
        // With no package left to choose, the first entry of all channels plays and the title
        // shows the all-channels string.
        assertEquals(channels().get(0).resolveStreamUrl(), playing());
        assertEquals(activity.getString(R.string.txt_all_channels),
                ((TextView) activity.findViewById(R.id.txt_category_title)).getText().toString());
    }

    @Test
    public void dpadZapsWithinListAndStopsAtEnds() {
        // From 102, UP moves to a higher position and DOWN to a lower one.
        startOnNews(1);

        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        // UP at the last position, 103, changes nothing.
        assertEquals(live(103), playing());
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(live(103), playing());

        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(live(101), playing());
        // Kept to prove by identity that DOWN at position 0 sets no new Media at all, not merely
        // one with the same URL.
        Media first = player.getMedia();
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(first, player.getMedia());

        // a search may leave fewer channels than the playing position
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        // Two UPs bring playback back to position 2, channel 103, before the filter leaves one
        // channel; the test expects DOWN then to keep 103 playing.
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("Jazz", false);
        waitFor(() -> channels().size() == 1);
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(live(103), playing());
    }

    @Test
    public void swipeStepsBrightnessFromSystemLevel() {
        startOnNews(0);
        // Written after setup, so the starting level must be read when the swipe begins, not when
        // the activity is created.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        View video = activity.findViewById(R.id.video_surface_frame);

        // 204 on the system's 0 to 255 scale is 0.8. A 20 px drag down lowers the window
        // brightness to 0.79. The next 40 px drag up raises it only to 0.8, so each move event
        // shifts brightness by one step of 0.01, whatever its distance.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 320, 0));
        assertEquals(0.79f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 280, 0));
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void longPressTogglesChannelFavorite() {
        startOnNews(0);
        DatabaseHelper db = new DatabaseHelper(activity);
        // Row 2 of the News list is channel 103.
        RecyclerView.ViewHolder holder = row(activity.findViewById(R.id.rv_channels), 2);
        View favoriteIcon = holder.itemView.findViewById(R.id.img_favorite);

        // The long press is consumed (true is returned), stores the favorite and shows the row's
        // icon; a second press removes the favorite and sets the icon to GONE.
        assertTrue(holder.itemView.performLongClick());
        assertTrue(db.isFavorite(103, 1));
        assertEquals(View.VISIBLE, favoriteIcon.getVisibility());
        assertEquals(1, db.getFavorites(1).size());

        holder.itemView.performLongClick();
        assertFalse(db.isFavorite(103, 1));
        assertEquals(View.GONE, favoriteIcon.getVisibility());
    }

    @Test
    public void favoriteKeyTogglesHeldChannel() {
        // The remote's favorite keys act on the channel row that holds the focus.
        startOnNews(0);
        DatabaseHelper db = new DatabaseHelper(activity);
        // Clicking the video first shows the panels so the channel row can take focus; row 1 is
        // channel 102.
        activity.findViewById(R.id.video_surface_frame).performClick();
        RecyclerView.ViewHolder holder = row(activity.findViewById(R.id.rv_channels), 1);
        assertTrue(holder.itemView.requestFocus());

        // Each of these three raw key codes toggles the focused row's favorite, so the state flips
        // on every press: on, off, on.
        keyUp(131);
        assertTrue(db.isFavorite(102, 1));
        keyUp(183);
        assertFalse(db.isFavorite(102, 1));
        keyUp(243);
        assertTrue(db.isFavorite(102, 1));
    }

    @Test
    public void typedNumberPlaysThatChannelAfterTwoSeconds() {
        startOnNews(0);
        View pressHolder = activity.findViewById(R.id.press_holder);

        // A digit shows the typed number in the press holder and starts a two-second wait before
        // switching.
        keyUp(KeyEvent.KEYCODE_3);
        assertEquals(View.VISIBLE, pressHolder.getVisibility());
        assertEquals("3", ((TextView) activity.findViewById(R.id.txt_press_holder)).getText().toString());
        // At 1900 ms the old channel still plays; at 2000 ms the one-based number 3 plays channel
        // 103 and the holder hides.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(live(101), playing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(live(103), playing());
        assertEquals(View.GONE, pressHolder.getVisibility());

        // a number past the end is dropped; the playing channel stays, and zapping goes on from 3
        keyUp(KeyEvent.KEYCODE_9);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(live(103), playing());
        assertEquals(View.GONE, pressHolder.getVisibility());
        // DOWN from position 2 lands on 102, showing that the dropped 9 left the current position
        // untouched.
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(live(102), playing());

        // 1 and 2 are digits too, typed while the panels are hidden
        keyUp(KeyEvent.KEYCODE_1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(live(101), playing());
        keyUp(KeyEvent.KEYCODE_2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(live(102), playing());
    }

    @Test
    public void videoClickTogglesPanels() {
        startOnNews(0);
        View menu = activity.findViewById(R.id.menu_holder);
        View video = activity.findViewById(R.id.video_surface_frame);
        // The panels start hidden after setup.
        assertEquals(View.GONE, menu.getVisibility());

        video.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_holder).getVisibility());
        // with the panels shown, DPAD does not zap
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(live(101), playing());

        video.performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_holder).getVisibility());
    }

    @Test
    public void searchFiltersChannelsAndEmptyQueryRestoresAll() {
        startOnNews(0);
        SearchView search = activity.findViewById(R.id.search_view);
        RecyclerView channelList = activity.findViewById(R.id.rv_channels);

        // Padding and upper case still match two titles, so the query is trimmed and compared
        // without case, and the matches come back with Classic before Jazz.
        search.setQuery("  RADIO ", false);
        waitFor(() -> channelList.getAdapter().getItemCount() == 2);
        assertEquals("Classic Radio", channels().get(0).title);
        assertEquals("Jazz Radio", channels().get(1).title);

        // An empty query brings back ten channels, more than the three in News, so clearing the
        // search shows the whole channel set rather than the starting package.
        search.setQuery("", false);
        waitFor(() -> channelList.getAdapter().getItemCount() == 10);
    }

    @Test
    public void playbackErrorToastsAndReplaysAfterFiveSeconds() {
        startOnNews(1);
        waitFor(() -> player.isPlaying());
        Media failed = player.getMedia();
        // The error event is sent straight to the player's private listener, the way the player
        // reports a failed stream.
        MediaPlayer.EventListener listener = ReflectionHelpers.getField(player, "listener");

        listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError));
        assertEquals("Failed to play the channel, trying again...", ShadowToast.getTextOfLatestToast());

        // At 4900 ms the failed Media object is still set; at 5000 ms a new Media for the same URL
        // is set and playing, so a retry rebuilds the media rather than reusing the old one.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertSame(failed, player.getMedia());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotSame(failed, player.getMedia());
        assertEquals(live(102), playing());
        assertTrue(player.isPlaying());
    }

    @Test
    public void returningPlaysChannelAgainAndRetriesFailures() {
        startOnNews(1);
        // Stopping the screen must stop playback, and coming back must start it again without the
        // channel being chosen anew.
        controller.pause().stop();
        assertFalse(player.isPlaying());

        controller.start().resume();
        waitFor(() -> player.isPlaying());
        Media failed = player.getMedia();
        MediaPlayer.EventListener listener = ReflectionHelpers.getField(player, "listener");
        // The five-second retry must still work after the activity has gone through stop and
        // start.
        listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNotSame(failed, player.getMedia());
        assertEquals(live(102), playing());
    }
}
