package ui;

/**
 * One entry of the album's "images" list.
 */
public class AlbumImages {

    private String link;

    public String getLink() {
        return link;
    }
}
