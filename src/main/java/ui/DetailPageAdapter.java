/*
 * Pager adapter that builds one ImageView per entry of Images.imageUrls and loads it with Glide
 * over a placeholder drawable. For each built page it also starts two background copies into the
 * cache. Each SaveTask downloads a URL through Glide, then copies the file to
 * cacheDir/images/md5(url).content_type, the name that the detail screen's share and bitmap
 * lookups check for. The same position indexes imageUrls and originalUrls, so originalUrls needs
 * at least as many entries as imageUrls.
 */
package ui;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.doublenine.apps.laxami.narayan.wallapers.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import util.Utils;

public class DetailPageAdapter extends PagerAdapter {
    private Context mContext;

    public DetailPageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return Images.imageUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // matches a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        // parseBoolean yields true only for the text true, in any case; any other value of the fit
        // string keeps the default scale type.
        if(Boolean.parseBoolean(mContext.getString(R.string.fit)))
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        container.addView(imageView, 0);

        Glide.with(mContext)
                .load(Images.imageUrls[position])
                .thumbnail(
                        Glide.with(mContext)
                                .load(R.drawable.empty_3))
                .into(imageView);
        // Every time a page is built, both the display URL and the original URL are downloaded and
        // copied again, overwriting any earlier cache file of the same name.
        new SaveTask(mContext).execute(Images.imageUrls[position]);
        new SaveTask(mContext).execute(Images.originalUrls[position]);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The url field carries the URL from doInBackground to onPostExecute, which receives only the
     * downloaded file but needs the URL to build the cache name.
     */
    class SaveTask extends AsyncTask<String,Void,File> {
        private final Context context;
        private String url;

        public SaveTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground( String... params ) {
            url = params[0];
            try {
                // SIZE_ORIGINAL in both dimensions fetches the file unscaled. future.get() blocks,
                // which is allowed here because this runs in the background.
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
            // null means the download failed and was already logged, so nothing is copied.
            if(result == null)
                return;

            // Copies in chunks of up to 500,000 bytes; read returns -1 at end of stream, and each
            // pass writes only the count actually read.
            byte b[] = new byte[1000 * 500];
            try {
                InputStream in1 = new FileInputStream(result);
                File file = new File( context.getCacheDir(), "images");
                if( !file.exists() ){
                    file.mkdirs();
                }
                final File sharedFile = new File(file, Utils.md5(url) + "." + context.getString(R.string.content_type));
                OutputStream out = new FileOutputStream(sharedFile);

                int read = in1.read(b);
                while(read != -1){
                    out.write(b, 0, read);
                    read = in1.read(b);
                }
                // ownerOnly false makes the copy readable by every user, not just the app.
                sharedFile.setReadable(true, false);

                out.close();
                in1.close();

            }catch (Exception e){

            }
        }
    }
}
