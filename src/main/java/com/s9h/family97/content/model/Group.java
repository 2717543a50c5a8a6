/*
 * Holds a titled, ordered group of Movie items.
 */
package com.s9h.family97.content.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
    public int id;

    public String title;

    public String image;

    public int order;

    public int status;

    public List<Movie> items;

    /**
     * Starts with an empty list so that items can be added right away.
     */
    public Group() {
        items = new ArrayList<>();
    }

    public Group(int id, String title, String image, int order, int status, List<Movie> items) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.order = order;
        this.status = status;
        // The caller's list reference is stored as given, so later changes to that list show up
        // here.
        this.items = items;
    }
}
