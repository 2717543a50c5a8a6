/*
 * Drives the channel grid screen under Robolectric for a package id, for the all-channels id -1
 * and for the favorites id -5. It reads titles from the bound rows and checks the intent that a
 * tapped row sends to PlayerActivity. open sets the screen up with a PARENT_CATEGORY extra, grid
 * finds its list, and title and assertOpensPlayer work on rows taken from the inherited row
 * helper. Within a test, channels stored by the first screen serve the screens opened after it.
 */
package com.s9h.family97.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppTest;
import com.s9h.family97.Application;
import com.s9h.family97.R;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Favorite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChannelsActivityTest extends AppTest {

    /**
     * setup() runs create through resume, so the grid is laid out before the caller reads it.
     */
    private static ActivityController<ChannelsActivity> open(int category) {
        Intent intent = new Intent(Application.getContext(), ChannelsActivity.class)
                .putExtra("PARENT_CATEGORY", category);
        return Robolectric.buildActivity(ChannelsActivity.class, intent).setup();
    }

    private static RecyclerView grid(ChannelsActivity activity) {
        return activity.findViewById(R.id.rv_channels);
    }

    private static String title(RecyclerView rv, int pos) {
        return ((TextView) row(rv, pos).itemView.findViewById(R.id.txt_item_name)).getText().toString();
    }

    /**
     * The tap goes to the row's holder view, not the row itself. CHANNEL_POS must equal the grid
     * position, so position 1 in the sports grid sends channel 105.
     */
    private static void assertOpensPlayer(ChannelsActivity activity, int pos, int category, int channel) {
        row(grid(activity), pos).itemView.findViewById(R.id.holder).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(category, next.getIntExtra("CATEGORY_ID", 0));
        assertEquals(channel, next.getIntExtra("CHANNEL_ID", 0));
        assertEquals(pos, next.getIntExtra("CHANNEL_POS", -1));
    }

    @Test
    public void packageGridShowsItsChannelsAndOpensPlayer() {
        // The first screen downloads the channels; the second is served from the database.
        ChannelsActivity sports = open(191).get();
        // The wait covers the download, and 3 is the count the package 191 grid must settle on.
        waitFor(() -> grid(sports).getAdapter().getItemCount() == 3);
        assertEquals("Sports One", title(grid(sports), 0));
        assertEquals("Racing Live", title(grid(sports), 2));
        assertOpensPlayer(sports, 1, 191, 105);

        ChannelsActivity news = open(190).get();
        // There is no wait here: with the channels already stored, the news grid has its three
        // rows right after setup.
        assertEquals(3, grid(news).getAdapter().getItemCount());
        assertEquals("World Report", title(grid(news), 1));
        assertOpensPlayer(news, 2, 190, 103);
    }

    @Test
    public void allChannelsCategoryListsEveryChannel() {
        // -1 on a first start, before any channel is stored, then from the database.
        ChannelsActivity all = open(-1).get();
        // Waits on the database rather than the grid, so the grid check below proves it shows the
        // same ten stored channels.
        waitFor(() -> new DatabaseHelper(all).getAllChannels().size() == 10);
        assertEquals(10, grid(all).getAdapter().getItemCount());
        // A second -1 screen, opened once the channels are stored, must list the same ten without
        // any wait.
        assertEquals(10, grid(open(-1).get()).getAdapter().getItemCount());
    }

    @Test
    public void favoritesCategoryShowsStoredChannelFavorites() {
        DatabaseHelper db = new DatabaseHelper(Application.getContext());
        // Only type-1 entries belong in the channel list. The type-2 entry for 5001 is stored to
        // show it is left out, which gives two rows.
        db.insertFavorite(new Favorite(0, 107, "Family Comedy", "", "http://x/107.ts", 1));
        db.insertFavorite(new Favorite(0, 5001, "The Last Harbour", "", "", 2));
        db.insertFavorite(new Favorite(0, 110, "Jazz Radio", "", "http://x/110.ts", 1));
        // The controller is kept so the lifecycle can be replayed further down.
        ActivityController<ChannelsActivity> controller = open(-5);
        ChannelsActivity favorites = controller.get();
        assertEquals(2, grid(favorites).getAdapter().getItemCount());
        assertEquals("Family Comedy", title(grid(favorites), 0));
        assertEquals("Jazz Radio", title(grid(favorites), 1));
        // Position 1 is the second channel favorite, so the player gets category -5 and channel
        // 110.
        assertOpensPlayer(favorites, 1, -5, 110);

        // Back from the player the favorites are read again, not appended.
        db.removeFavorite(107, 1);
        controller.pause().stop().restart().resume();
        // One row shows the removed channel is gone. Two or three rows would mean old rows were
        // kept or new ones appended.
        assertEquals(1, grid(favorites).getAdapter().getItemCount());
        assertEquals("Jazz Radio", title(grid(favorites), 0));
    }
}
