/*
 * Retrofit declaration that fetches one album by hash and sends a fixed Client-ID authorization
 * header.
 */
package ui;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface AlbumAPIService {

    @Headers("Authorization: Client-ID YOUR_CLIENT_ID")
    @GET("{album_hash}")
    Call<Album> getAlbum(@Path("album_hash") String albumHash);
}
