/*
 * Public mutable fields filled by ContentManager; the constructor leaves categoryId, duration and
 * releaseDate at 0 or null.
 */
package com.s9h.family97.content.model;

/**
 * A movie, music or kids item from the lists and from movies_info. releaseDate is read by the
 * details screen but not filled by the lists or movies_info.
 */
public class Movie {

    public int id;

    /**
     * Set by the lists, so getMovies for category 11 returns movies whose categoryId is 11.
     */
    public int categoryId;

    public String title;

    public int year;

    public String image;

    /**
     * For movies_info results it ends in /movie/ and the id, as 5001 gives /movie/5001.mp4.
     */
    public String streamUrl;

    public String overview;

    public String cast;

    public String duration;

    public String genres;

    public double rating;

    public String trailerKey;

    public String releaseDate;

    public Movie() {
    }

    public Movie(int id, String title, int year, String image, String streamUrl, String overview, String cast, String genres, double rating, String trailerKey) {
        this.id = id;
        this.title = title;
        this.year = year;
        this.image = image;
        this.streamUrl = streamUrl;
        this.overview = overview;
        this.cast = cast;
        this.genres = genres;
        this.rating = rating;
        this.trailerKey = trailerKey;
    }
}
