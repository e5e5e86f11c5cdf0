/*
 * Gson model that maps the JSON images array to AlbumImages; the list stays null when that field
 * is absent.
 */
package ui;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("images")
    private List<AlbumImages> albumImages;

    public List<AlbumImages> getAlbumImages() {
        return albumImages;
    }

    public void setAlbumImages(List<AlbumImages> albumImages) {
        this.albumImages = albumImages;
    }
}
