/*
 * Base path of the album endpoint; requests append an album hash to it.
 */
package ui;

public class Constants {
    public static final String BASE_URL = "https://api.imgur.com/3/album/";
}
