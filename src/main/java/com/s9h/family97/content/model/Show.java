/*
 * Holds the details of a show, with its seasons stored as Sections that each list their playable
 * Sources.
 */
package com.s9h.family97.content.model;

import java.util.ArrayList;
import java.util.List;

public class Show {
    public int id;

    public String title;

    public int year;

    public String image;

    public String plot;

    public String director;

    public double rating;

    public String genre;

    public List<Section> seasons;

    public Show() {
        // Starts with an empty season list, so adding seasons needs no null check.
        seasons = new ArrayList<>();
    }

    public Show(int id, String title, int year, String image, String plot, String director, double rating, String genre, List<Section> seasons) {
        this.id = id;
        this.title = title;
        this.year = year;
        this.image = image;
        this.plot = plot;
        this.director = director;
        this.rating = rating;
        this.genre = genre;
        // The given list is stored by reference, not copied.
        this.seasons = seasons;
    }
}
