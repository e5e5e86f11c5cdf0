/*
 * Static URL arrays that start empty and are read in step by position; index i names the same
 * image in each.
 */
package ui;

/**
 * Container for Gif urls
 */

public class Images {
    static public String[] originalUrls = new String[]{
    };
    static public String[] imageUrls  = new String[]{
    };
    static public String[] imageThumbUrls  = new String[]{
    };
}
