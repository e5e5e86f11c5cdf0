/*
 * Grid adapter that fills each cell's image from the cached copy at
 * cacheDir/images/md5(url).content_type when that file exists. Otherwise it loads the image from
 * the network, while a SaveTask downloads the same URL and copies it under that name. A cell that
 * missed the cache on first display loads from the local file once it is rebuilt after the copy
 * finishes. Position indexes Images.imageUrls only, and the item and id lookups carry no data.
 */
package ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.doublenine.apps.laxami.narayan.wallapers.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import util.Utils;

class HomeGridAdapter extends BaseAdapter {
    private Context mContext;

    public HomeGridAdapter(Context c) {
        mContext = c;
        // NORMAL restores Glide's default memory cache and bitmap pool sizes on the shared Glide
        // instance, replacing any lower or higher category set earlier.
        Glide.get(mContext)
                .setMemoryCategory(MemoryCategory.NORMAL);
    }

    public int getCount() {
        return Images.imageUrls.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are; only a null convertView is inflated, and with no
        // parent the layout root's layout params are not applied.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.home_grid_item, null);
        }
        try {
            ImageView imageView = convertView
                    .findViewById(R.id.home_grid_gif);

            // The folder may not exist before the first copy; mkdirs creates it along with any
            // missing parents.
            File file = new File( mContext.getCacheDir(), "images");
            if(!file.exists()){
                file.mkdirs();
            }
            // The lookup name is md5 of the image URL, the name SaveTask below copies it under.
            File imageFile = new File(file, Utils.md5(Images.imageUrls[position]) + "." + mContext.getString(R.string.content_type));
            // A hit loads the local file and skips the network; the placeholder drawable shows
            // until either source has been decoded.
            if (imageFile.exists()) {
                Glide.with(mContext)
                        .load(imageFile)
                        .thumbnail(
                                Glide.with(mContext).load(R.drawable.empty_3)
                        )
                        .into(imageView);
            } else {

                // Glide's into replaces any earlier request on this recycled ImageView, so a late
                // result for a previous position does not land in this cell.
                Glide.with(mContext)
                        .load(Images.imageUrls[position])
                        .thumbnail(
                                Glide.with(mContext).load(R.drawable.empty_3)
                        )
                        .into(imageView);
                // One task starts for every miss, so scrolling back to a cell before its copy has
                // landed starts another download of the same URL.
                new SaveTask(mContext).execute(Images.imageUrls[position]);
            }

        } catch (Exception ex) {
            // Any exception during the lookup or load becomes a long toast, and the cell is still
            // returned, possibly without an image.
            Toast.makeText(mContext, "error " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        return convertView;
    }

    /**
     * Downloads one URL through Glide and copies the result into the cache folder under md5 of
     * that URL, the exact name getView checks.
     */
    class SaveTask extends AsyncTask<String,Void,File> {
        private final Context context;
        private String url;

        public SaveTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground( String... params ) {
            // url is kept in a field because onPostExecute receives only the file, yet needs the
            // URL to build the cache name.
            url = params[0];
            try {
                // SIZE_ORIGINAL requests the original size; get() blocks on this background
                // thread.
                FutureTarget<File> future = Glide.with(context)
                        .downloadOnly()
                        .load(url)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                return future.get();
            } catch (Exception ex) {
                Log.w("SHARE", "Sharing " + url + " failed", ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File result) {
            // null marks a failed download, already logged as a warning.
            if(result == null)
                return;

            // Buffer of 500,000 bytes; each pass writes only the count read, and the loop ends
            // when read returns -1.
            byte b[] = new byte[1000 * 500];
            try {
                InputStream in1 = new FileInputStream(result);
                File file = new File( context.getCacheDir(), "images");
                if( !file.exists() ){
                    file.mkdirs();
                }
                final File sharedFile = new File(file, Utils.md5(
                            url 
                    ) + "." + context.getString(R.string.content_type));
                OutputStream out = new FileOutputStream(sharedFile);

                int read = in1.read(b);
                while(read != -1){
                    out.write(b, 0, read);
                    read = in1.read(b);
                }
                // ownerOnly false makes the copy readable by all users.
                sharedFile.setReadable(true, false);

                out.close();
                in1.close();

            }catch (Exception e){

            }
        }
    }
}
