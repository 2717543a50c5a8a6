/*
 * Holds one named playable URL listed within a Section.
 */
package com.s9h.family97.content.model;

public class Source {
    public int id;

    public String name;

    public String url;
}
