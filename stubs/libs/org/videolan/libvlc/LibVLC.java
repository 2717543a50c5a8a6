package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for LibVLC, whose engine is native Android code that cannot run here. Nothing is
 * decoded; MediaPlayer keeps what the players hand it.
 */
public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}
