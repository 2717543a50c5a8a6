package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LibVLC's MediaPlayer. It keeps what it is handed (media, time, position, aspect
 * ratio, scale, chosen tracks, attached views) and reports Playing, Paused and Stopped to the
 * listener on the main thread. Nothing is decoded: there is no current video track, and the track
 * lists start empty.
 */
public class MediaPlayer {

    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2;

    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private int state = IDLE;
    private long time;
    private float position;
    private String aspectRatio;
    private float scale;
    private TrackDescription[] audioTracks = new TrackDescription[0];
    private TrackDescription[] spuTracks = new TrackDescription[0];
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null) return;
        state = PLAYING;
        post(Event.Playing);
    }

    public void pause() {
        if (state != PLAYING) return;
        state = PAUSED;
        post(Event.Paused);
    }

    public void stop() {
        if (state == IDLE) return;
        state = IDLE;
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public void release() {
        state = IDLE;
        listener = null;
    }

    private void post(final int type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onEvent(new Event(type));
            }
        });
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    private static class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private View videoView;
        private SurfaceView subtitlesView;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            videoView = videoTextureView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            subtitlesView = subtitlesSurfaceView;
        }

        @Override
        public void attachViews() {
            attachViews(null);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = videoView != null;
            for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (!attached) return;
            attached = false;
            for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
