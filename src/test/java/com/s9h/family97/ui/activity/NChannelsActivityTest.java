/*
 * Opens NChannelsActivity in its two loading modes and checks the rows it shows and the playback
 * intent a tap produces. A link playlist is opened with the M3U_LIST and M3U_LIST_LINK extras; a
 * host login uses IS_HOST_LOGIN with Application.host and the stored M3U credentials. Tests wait
 * until the progress bar hides or a failure toast appears, then read row titles from the
 * RecyclerView, tap a row and inspect the VideoActivity intent and its M3U_CHANNEL URL.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;
import com.s9h.family97.R;
import com.s9h.family97.content.model.Channel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class NChannelsActivityTest extends AppTest {

    private static String title(RecyclerView.ViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.txt_item_name)).getText().toString();
    }

    /**
     * Clicks the row's holder view, not the row root, and returns the intent that click started.
     */
    private static Intent tap(NChannelsActivity activity, RecyclerView rv, int pos) {
        row(rv, pos).itemView.findViewById(R.id.holder).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private NChannelsActivity playlist(String link) {
        Intent intent = new Intent(Application.getContext(), NChannelsActivity.class)
                .putExtra("M3U_LIST", true).putExtra("M3U_LIST_LINK", link);
        return Robolectric.buildActivity(NChannelsActivity.class, intent).setup().get();
    }

    @Test
    public void playlistShowsEntriesAndTapPlaysThem() throws Exception {
        // The load's background part runs on a thread of the test's own, before the main thread runs again.
        List<Runnable> background = new ArrayList<>();
        // Background work is queued in the list instead of run, so the test decides which thread
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        NChannelsActivity activity = playlist(panel.url() + "/playlist.m3u");
        RecyclerView rv = activity.findViewById(R.id.rv_channels);
        // Reads the activity's private channels list by reflection, to see when it changes.
        List<Channel> channels = ReflectionHelpers.getField(activity, "channels");
        // join ensures the background part has finished before the main thread looks at the list.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        // Still empty after the background part ends, so the list is filled only when the result
        // reaches the main thread.
        assertEquals("the shown list was changed off the main thread", 0, channels.size());
        // The load ends when its result hides the progress bar.
        waitFor(() -> activity.findViewById(R.id.channels_pbar).getVisibility() == View.GONE);

        // The playlist has 10 entries; the first and last titles confirm the order is kept.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("City News 24", title(row(rv, 0)));
        assertEquals("Jazz Radio", title(row(rv, 9)));
        // The entry's image ends up as an absolute URL under the panel's address.
        assertEquals(panel.url() + "/images/channel/101.png", channels.get(0).image);

        // Row 1 is the second entry, whose stream is /live/102.ts.
        Intent next = tap(activity, rv, 1);
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("M3U_LIST", false));
        assertEquals(panel.url() + "/live/102.ts", next.getStringExtra("M3U_CHANNEL"));
    }

    @Test
    public void badLinksToastParseFailure() {
        // A missing file (404), a malformed URL and a reply that is not a playlist.
        for (String link : new String[] {panel.url() + "/nothing.m3u", "not a link",
                panel.url() + "/player_api.php?username=u&password=p&action=get_live_streams"}) {
            // Reset per link so a toast from the previous link cannot satisfy the wait.
            ShadowToast.reset();
            NChannelsActivity activity = playlist(link);
            waitFor(() -> ShadowToast.showedToast("Failed to parse the m3u file"));
            RecyclerView rv = activity.findViewById(R.id.rv_channels);
            // The link is the assertion message, so a failure names the case.
            assertEquals(link, 0, rv.getAdapter().getItemCount());
            assertEquals(link, View.GONE, activity.findViewById(R.id.channels_pbar).getVisibility());
        }
    }

    @Test
    public void hostLoginListsLiveStreamsWithCredentialUrls() {
        Application.host = panel.url();
        // Host login reads the _M3U credential keys, not the plain activation ones.
        AppUtils.getPreferences(Application.getContext()).edit()
                .putString("SP_VAR_ACTIVATION_USERNAME_M3U", "ann")
                .putString("SP_VAR_ACTIVATION_PASSWORD_M3U", "secret").commit();
        Intent intent = new Intent(Application.getContext(), NChannelsActivity.class)
                .putExtra("IS_HOST_LOGIN", true);
        ActivityController<NChannelsActivity> controller =
                Robolectric.buildActivity(NChannelsActivity.class, intent).setup();
        NChannelsActivity activity = controller.get();
        RecyclerView rv = activity.findViewById(R.id.rv_channels);
        // Host loading runs in the background, so the test waits for the row count instead of
        // checking it at once.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals("Business Today", title(row(rv, 2)));

        Intent next = tap(activity, rv, 2);
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("M3U_LIST", false));
        // The stream URL is host/username/password/id; row 2 gives id 103.
        assertEquals(panel.url() + "/ann/secret/103", next.getStringExtra("M3U_CHANNEL"));

        // Coming back to the screen does not load the list a second time.
        controller.pause().stop().restart().resume();
        // After restart the bar stays hidden and the same 10 rows remain.
        assertEquals(View.GONE, activity.findViewById(R.id.channels_pbar).getVisibility());
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    public void hostStreamsFailureIsReported() {
        Application.host = panel.url();
        // The panel is stopped before the screen starts, so the stream request fails from the
        // start.
        panel.stop();
        Intent intent = new Intent(Application.getContext(), NChannelsActivity.class)
                .putExtra("IS_HOST_LOGIN", true);
        NChannelsActivity activity = Robolectric.buildActivity(NChannelsActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.showedToast("Failed to load the channels"));
        assertEquals(View.GONE, activity.findViewById(R.id.channels_pbar).getVisibility());
    }
}
