/*
 * Holds one saved favorite, the same shape as a FAVORITE table row. itemType separates different
 * kinds of items that share an itemId.
 */
package com.s9h.family97.content.model;

public class Favorite {

    public int id;

    public int itemId;

    public String title;

    public String image;

    public String streamUrl;

    public int itemType;

    public Favorite() {
    }

    public Favorite(int id, int itemId, String title, String image, String streamUrl, int itemType) {
        this.id = id;
        this.itemId = itemId;
        this.title = title;
        this.image = image;
        this.streamUrl = streamUrl;
        this.itemType = itemType;
    }
}
