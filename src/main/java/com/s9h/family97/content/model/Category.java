/*
 * Public mutable fields for one channel package, written and read back by DatabaseHelper and
 * handed to callers by ContentManager.
 */
package com.s9h.family97.content.model;

import java.util.List;

/**
 * One CATEGORY row, a package of channels. The full constructor keeps the given channel list,
 * even null, and leaves viewOrder 0.
 */
public class Category {

    public int id;

    public String title;

    public String image;

    public int parent;

    public int status;

    public int channelsCount;

    /**
     * Stored and read back by DatabaseHelper; the stored package list comes back in this order.
     */
    public int viewOrder;

    public List<Channel> channels;

    public Category() {
    }

    public Category(int id, String title, String image, int parent, int status, int channelsCount, List<Channel> channels) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.parent = parent;
        this.status = status;
        this.channelsCount = channelsCount;
        this.channels = channels;
    }
}
