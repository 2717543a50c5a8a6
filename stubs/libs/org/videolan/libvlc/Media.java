package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for LibVLC's Media: it keeps its URI. Nothing is parsed, so the duration stays 0.
 */
public class Media {

    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDuration() {
        return 0;
    }

    public void release() {
    }
}
