/*
 * Public mutable fields; ContentManager returns lists of these for series and music categories.
 */
package com.s9h.family97.content.model;

import java.util.List;

/**
 * A series or music category. shows holds the Show list last fetched for it, and starts as null.
 */
public class MusicCategory {

    public int id;

    public String title;

    public String image;

    public int parentId;

    public List<Show> shows;
}
