/*
 * Holds a titled list of Source entries; Show keeps its seasons as Sections.
 */
package com.s9h.family97.content.model;

import java.util.List;

public class Section {

    public int id;

    public String title;

    public List<Source> sources;
}
