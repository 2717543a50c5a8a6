/*
 * Tests DatabaseHelper directly on the Robolectric application, with no network involved. Each
 * test expects empty tables at its start.
 */
package com.s9h.family97.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Built for each test instance on that test's application.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void categoriesRoundTripAndKeepTheirIdsUnique() {
        Category news = new Category(7, "News", "n.png", 0, 1, 12, null);
        news.viewOrder = 3;
        // insertCategory returns the new row id, which is the category's own id 7. A second insert
        // with id 7 returns -1 and leaves the first row, so the title stays "News".
        assertEquals(7, db.insertCategory(news));
        assertEquals(-1, db.insertCategory(new Category(7, "Again", "", 0, 0, 0, null)));

        List<Category> stored = db.getCategories();
        assertEquals(1, stored.size());
        Category c = stored.get(0);
        assertEquals("News", c.title);
        assertEquals("n.png", c.image);
        assertEquals(1, c.status);
        assertEquals(12, c.channelsCount);
        assertEquals(3, c.viewOrder);

        // The delete methods return how many rows they removed.
        assertEquals(1, db.deleteAllCategories());
        assertTrue(db.getCategories().isEmpty());
    }

    @Test
    public void channelsAreReadBackWholeAndByCategory() {
        db.insertChannels(Arrays.asList(
                new Channel(1, "One", "1.png", 10, "http://s/1", 0, true),
                new Channel(2, "Two", "", 20, "http://s/2", 0, false),
                new Channel(3, "Three", "", 10, "http://s/3", 0, false)));

        assertEquals(3, db.getAllChannels().size());
        // Only ids 1 and 3 are in category 10, returned with One first, and the favorite flag
        // survives storage as true and as false.
        List<Channel> inTen = db.getChannelsByCategory(10);
        assertEquals(2, inTen.size());
        assertEquals("One", inTen.get(0).title);
        assertEquals("http://s/1", inTen.get(0).streamUrl);
        assertTrue(inTen.get(0).favorite);
        assertFalse(inTen.get(1).favorite);
        // An unknown category gives an empty list, not null.
        assertTrue(db.getChannelsByCategory(30).isEmpty());

        assertEquals(3, db.deleteAllChannels());
        assertTrue(db.getAllChannels().isEmpty());
    }

    @Test
    public void favoritesAreKeptPerItemType() {
        db.insertFavorite(new Favorite(0, 5, "Movie", "m.png", "http://s/m", 2));
        // The same favorite inserted twice is kept twice, as the count of 2 removed below shows.
        db.insertFavorite(new Favorite(0, 5, "Movie", "m.png", "http://s/m", 2));
        db.insertFavorite(new Favorite(0, 5, "Channel", "c.png", "http://s/c", 1));

        assertTrue(db.isFavorite(5, 2));
        assertFalse(db.isFavorite(5, 3));
        List<Favorite> channels = db.getFavorites(1);
        assertEquals(1, channels.size());
        assertEquals("Channel", channels.get(0).title);
        assertEquals("http://s/c", channels.get(0).streamUrl);

        // Removal takes every duplicate of that item and type, and nothing of another type.
        assertEquals(2, db.removeFavorite(5, 2));
        assertFalse(db.isFavorite(5, 2));
        // A check leaves no cursor or connection open.
        ShadowCloseGuard.reset();
        // The close guard was reset just before this call, so only resources left open by this
        // isFavorite call would be reported.
        assertTrue(db.isFavorite(5, 1));
        assertTrue(ShadowCloseGuard.getErrors().toString(), ShadowCloseGuard.getErrors().isEmpty());
    }
}
