/*
 * Plain JUnit tests that feed strings through M3uParser.parse as UTF-8 bytes, with no Android
 * runtime needed.
 */
package com.s9h.family97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class M3uParserTest {

    private static ArrayList<M3uParser.M3uEntry> parse(String text) throws IOException {
        return new M3uParser().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTitleLogoAndUrlOfEachEntry() throws IOException {
        // The first entry tests attribute matching and a quoted comma. The second is an #EXTINF
        // with no attributes, which gives an empty logo.
        ArrayList<M3uParser.M3uEntry> entries = parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"http://h/a.png\" group-title=\"News, World\",World News\n"
                + "http://h/live/1.ts\n"
                + "\n"
                + "#EXTINF:-1,Plain Channel\n"
                + "http://h/live/2.ts\n");

        assertEquals(2, entries.size());
        // The comma inside group-title does not cut the title.
        assertEquals("World News", entries.get(0).getTitle());
        assertEquals("http://h/a.png", entries.get(0).getImage());
        assertEquals("http://h/live/1.ts", entries.get(0).getUrl());
        assertEquals("Plain Channel", entries.get(1).getTitle());
        assertEquals("", entries.get(1).getImage());
    }

    @Test
    public void leavesOutMalformedEntries() throws IOException {
        // Traced through parse: the orphan URL has no title and is dropped, "No Url" is replaced
        // by "Kept", #EXTVLCOPT is ignored, and the URL takes "Kept". The final #EXTINF is still
        // pending when input ends, so it is lost.
        ArrayList<M3uParser.M3uEntry> entries = parse("#EXTM3U\n"
                + "http://h/orphan.ts\n"
                + "#EXTINF:-1,No Url\n"
                + "#EXTINF:-1,Kept\n"
                + "#EXTVLCOPT:http-user-agent=x\n"
                + "http://h/kept.ts\n"
                + "#EXTINF:-1,Last Without Url\n");

        assertEquals(1, entries.size());
        assertEquals("Kept", entries.get(0).getTitle());
        assertEquals("http://h/kept.ts", entries.get(0).getUrl());
    }

    @Test
    public void rejectsTextThatIsNoPlaylist() throws IOException {
        // The HTML line is the first non-blank line and fails the header check. The empty text has
        // no lines, so the check never runs.
        assertThrows(IOException.class, () -> parse("<html><body>Not found</body></html>"));
        assertTrue(parse("").isEmpty());
    }
}
