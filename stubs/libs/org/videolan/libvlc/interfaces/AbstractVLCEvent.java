package org.videolan.libvlc.interfaces;

/**
 * Stand-in for LibVLC's event base class.
 */
public abstract class AbstractVLCEvent {

    public final int type;

    protected AbstractVLCEvent(int type) {
        this.type = type;
    }
}
