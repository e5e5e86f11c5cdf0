/*
 * Shows an album as a grid of images. onCreate first makes a tap on a cell open
 * ImageDetailActivity at that cell's position, then asks the album API, asynchronously, for the
 * album named by the album_hash string. On a successful reply, the image links are copied in reply
 * order into the three static URL arrays of Images, and only then is the grid given a
 * HomeGridAdapter. An HTTP error or a network failure instead shows a long toast and leaves the
 * grid with no adapter.
 */
package ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.doublenine.apps.laxami.narayan.wallapers.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The home screen: loads the album into Images and shows it in a grid; a tap opens the image.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Declared final because the anonymous Retrofit callback below captures it to set the
        // adapter later.
        final GridView gridView = findViewById(R.id.grid_view);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, ImageDetailActivity.class);
                // DetailTest opens the detail screen with the same "currentPosition" extra key, so
                // both sides must keep this name.
                intent.putExtra("currentPosition", position);
                startActivity(intent);
            }
        });

        // The album.base.url system property points the app at another album server.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("album.base.url", Constants.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // enqueue sends the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure back on the main thread, where touching gridView and showing
        // toasts is allowed.
        retrofit.create(AlbumAPIService.class).getAlbum(getString(R.string.album_hash)).enqueue(new Callback<Album>() {
            @Override
            public void onResponse(Call<Album> call, Response<Album> response) {
                // A non-2xx reply still reaches onResponse, so it is sent to onFailure as an
                // HttpException. For a 404 the toast then reads "error HTTP 404 Not Found", which
                // HomeTest checks.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An album with no images gives an empty links array, and an adapter with no
                // cells.
                List<AlbumImages> albumImages = response.body().getData().getAlbumImages();
                String[] links = new String[albumImages.size()];
                for (int i = 0; i < links.length; i++) {
                    links[i] = albumImages.get(i).getLink();
                }
                // All three fields hold the very same array, so each image's original, full and
                // thumbnail URL is one link.
                Images.originalUrls = links;
                Images.imageUrls = links;
                Images.imageThumbUrls = links;
                // The adapter is created only after the arrays are filled. A failed load therefore
                // leaves getAdapter() null.
                gridView.setAdapter(new HomeGridAdapter(MainActivity.this));
            }

            @Override
            public void onFailure(Call<Album> call, Throwable t) {
                Toast.makeText(MainActivity.this, "error " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
