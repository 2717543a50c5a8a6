/*
 * Holds a named option with an id and an on/off flag.
 */
package com.s9h.family97.content.model;

public class Option {

    public int id;

    public String name;

    public boolean enabled;

    public Option() {
    }

    public Option(int id, String name, Boolean enabled) {
        this.id = id;
        this.name = name;
        // Unboxing a null enabled throws NullPointerException.
        this.enabled = enabled;
    }
}
