package org.videolan.libvlc.interfaces;

/**
 * Stand-in for LibVLC's media interface, with the video track the players read.
 */
public interface IMedia {

    class VideoTrack {

        public enum Orientation {
            LeftBottom,
            RightTop
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public Orientation orientation;
    }
}
