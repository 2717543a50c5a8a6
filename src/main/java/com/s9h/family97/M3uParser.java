/*
 * Parses the playlist in one pass with two pieces of state: whether the header was seen, and the
 * title and logo of the latest #EXTINF still waiting for its URL. Each line is trimmed and blank
 * lines are skipped. The next line that is neither blank nor a comment takes the pending title and
 * clears it. A second #EXTINF before any URL replaces the first, and other # lines are ignored.
 */
package com.s9h.family97;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an extended M3U playlist: "#EXTM3U" first, then for each stream an "#EXTINF" line with
 * attributes such as tvg-logo and the title after the comma, followed by the stream's URL line.
 * An #EXTINF with no URL after it, and a URL with no #EXTINF before it, are left out.
 */
public class M3uParser {

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static class M3uEntry {
        private final String title;
        private final String image;
        private final String url;

        M3uEntry(String title, String image, String url) {
            this.title = title;
            this.image = image;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        /**
         * The tvg-logo attribute, or an empty string when the entry has none.
         */
        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Throws IOException when the stream cannot be read or does not start with #EXTM3U.
     */
    public ArrayList<M3uEntry> parse(InputStream input) throws IOException {
        ArrayList<M3uEntry> entries = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        boolean header = false;
        String title = null;
        String image = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Blank lines are skipped before the header check, so empty input returns an empty
            // list without error.
            if (line.isEmpty()) continue;
            if (!header) {
                // A byte order mark may precede the header.
                if (!line.replace("\uFEFF", "").startsWith("#EXTM3U")) {
                    throw new IOException("Not an M3U playlist");
                }
                header = true;
            } else if (line.startsWith("#EXTINF:")) {
                title = titleOf(line);
                Matcher m = ATTRIBUTE.matcher(line);
                // Reset for each #EXTINF so a previous entry's logo never carries over; if
                // tvg-logo appears twice, the last one wins.
                image = "";
                while (m.find()) {
                    if (m.group(1).equals("tvg-logo")) image = m.group(2);
                }
            } else if (!line.startsWith("#") && title != null) {
                // Reached only for a URL with a pending title, so a URL without one is dropped;
                // clearing title makes one #EXTINF give at most one entry.
                entries.add(new M3uEntry(title, image, line));
                title = null;
            }
        }
        reader.close();
        return entries;
    }

    /**
     * The text after the first comma outside quotes, so a comma inside an attribute value does
     * not cut the title.
     */
    private static String titleOf(String extinf) {
        // Each quote flips the in-quotes flag. For group-title="News, World",World News the comma
        // inside the quotes is passed over and the title is "World News". With no comma outside
        // quotes the title is empty, but the entry is still kept.
        boolean quoted = false;
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return extinf.substring(i + 1).trim();
        }
        return "";
    }
}
