/*
 * Full-screen pager of the images, with buttons to share, set as wallpaper, pass to a set-as
 * chooser or set the lockscreen. Each button stores the page and an action code in fields, then
 * either shows the interstitial, whose close callback runs actionAny with those fields, or calls
 * actionAny at once. Sharing reuses the md5-named copy in the cache images folder when present and
 * downloads it otherwise. Wallpaper and lockscreen decode a bitmap in the background through
 * getBitmapFromUrl, stretch it to the screen and hand it to WallpaperManager.
 */
package ui;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.doublenine.apps.laxami.narayan.wallapers.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

import util.Utils;

public class ImageDetailActivity extends AppCompatActivity {

    private ViewPager viewPager;
    /**
     * pos and shareType hold the chosen page and action across an interstitial, because onAdClosed
     * runs the action later from these fields.
     */
    private int pos;
    /**
     * Action codes used by actionAny: 0 share, 1 wallpaper, 2 set-as chooser, 3 lockscreen.
     */
    private int shareType;
    /**
     * Static, so it refers to the interstitial of whichever instance ran onCreate last.
     */
    public static InterstitialAd mInterstitialAd;
    private Random random = new Random();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * parseBoolean is true only for the text true, ignoring case. With alt_ad true, roughly half
     * the clicks are offered an ad; otherwise every click is, provided the ad has loaded.
     */
    private boolean showAd() {
        if(Boolean.parseBoolean(getString(R.string.alt_ad))) {

            return random.nextBoolean();

        } else {
            return true;
        }
    }

    /**
     * A cached file is shared directly; on a miss, ShareTask downloads it, copies it and then
     * shares it. getUriForFile throws if the authority is unknown or the file lies outside the
     * provider's configured paths, which ends in the toast below.
     */
    private void shareGif(String url){
        try {
            String md5 = Utils.md5(url);
            File tempDir = new File( getCacheDir(), "images");
            if(!tempDir.exists()){
                tempDir.mkdirs();
            }
            // The name depends only on the URL and content_type, so copies the adapters made for
            // the same URL are found here.
            File imageFile = new File(tempDir, md5 + "." + getString(R.string.content_type));
            if(!imageFile.exists()) {
                new ShareTask(this).execute(url);
            } else{
                Uri contentUri = FileProvider.getUriForFile(ImageDetailActivity.this, getString(R.string.share_authority), imageFile);
                share(contentUri);
            }
        }catch (Exception ex){
            Toast.makeText(this, "error" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    private void share(Uri uri){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI without its own storage
        // access.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // setType clears the data URI set just above, so receivers get the URI only through
        // EXTRA_STREAM, with a MIME type built from content_type, e.g. image/gif.
        shareIntent.setType("image/" + getString(R.string.content_type));
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_pager);
        // Hides the status bar while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();

        // The interstitial is loaded once here; the close, failure and left-application callbacks
        // each start a new load so an ad can be ready for the next click.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.share_interstitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // The action runs only after the user closes the ad, using the page and code saved
                // at click time.
                actionAny(pos, shareType);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load is retried at once; until a load succeeds, isLoaded is false and
                // clicks run the action directly.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // display size view pager
        int pagerPosition = intent.getIntExtra("currentPosition", 0);
        // Without a currentPosition extra the pager opens on page 0. The click listeners read this
        // local variable, not the viewPager field.
        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new DetailPageAdapter(this));

        viewPager.setCurrentItem(pagerPosition);
        // true asks the pager to draw pages from last to first while the transformer is applied.
        viewPager.setPageTransformer(true, new ParallaxPageTransformer());
        TextView share = findViewById(R.id.share);

        // Each action button saves the current page and its code, then shows a loaded interstitial
        // when showAd allows; otherwise it runs the action at once.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pos = viewPager.getCurrentItem();
                shareType = 0;

                if(showAd() && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                    actionAny(pos, shareType);
                }
            }
        });

        // The wallpaper and set-as buttons are made visible only when content_type is not gif,
        // compared ignoring case.
        if(!getString(R.string.content_type).equalsIgnoreCase("gif")) {

            TextView setAs = findViewById(R.id.setAs);
            TextView setAsWallpaper = findViewById(R.id.setAsWallpaper);
            setAs.setVisibility(View.VISIBLE);
            setAsWallpaper.setVisibility(View.VISIBLE);

            setAsWallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    pos = viewPager.getCurrentItem();
                    shareType = 1;

                    if(showAd() && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        actionAny(pos, shareType);
                    }
                }
            });

            setAs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    pos = viewPager.getCurrentItem();
                    shareType = 2;

                    if(showAd() && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        actionAny(pos, shareType);
                    }
                }
            });

            // The lockscreen button needs API 24, the first level whose setBitmap accepts
            // FLAG_LOCK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               TextView setAsLockscreen = findViewById(R.id.setAsLockscreen);
               setAsLockscreen.setVisibility(View.VISIBLE);

                setAsLockscreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        pos = viewPager.getCurrentItem();
                        shareType = 3;

                        if(showAd() && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                            actionAny(pos, shareType);
                        }
                    }
                });
            }
        }
        // The id comes from the Play services resources, not the app's. progressBar must be
        // assigned here before either task starts, since their onPreExecute shows it.
        progressBar = findViewById(com.google.android.gms.R.id.progressBar);

        // Banner at the bottom, loaded once per onCreate.
        AdView adView = findViewById(R.id.adViewImgDetailBottom);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Codes other than 0 to 3 do nothing. The wallpaper, set-as and lockscreen actions get their
     * bitmap on background tasks; share runs on the calling thread.
     */
    private void actionAny(int pos, int shareType) {
        if(shareType == 0) {
            share(pos);
        } else if(shareType == 1) {
            // pos travels as the task's parameter, so the background work does not read the pos
            // field.
            new WallpaperTask().execute(pos);
        } else if(shareType == 2) {
            setAsAny(pos);
        } else if(shareType == 3) {
            new LockscreenTask().execute(pos);
        }
    }

    /**
     * Prefers the cached copy, read through the content provider. Returns null after any
     * exception, whose toast is shown on the main thread, since the tasks call this in the
     * background.
     */
    private Bitmap getBitmapFromUrl(String url) {
        try {
            Bitmap bm = null;
            String md5 = Utils.md5(
                        url
                );
            File tempDir = new File(getCacheDir(), "images");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File imageFile = new File(tempDir, md5 + "." + getString(R.string.content_type));
            // Cache miss: the bitmap is decoded straight from the network and the file is not
            // stored. decodeStream returns null for data it cannot decode.
            if(!imageFile.exists()) {
                InputStream in = new URL(url).openConnection().getInputStream();
                bm = BitmapFactory.decodeStream(in);
                in.close();
            }else {
                Uri contentUri = FileProvider.getUriForFile(ImageDetailActivity.this, getString(R.string.share_authority), imageFile);
                // A cache hit is read back through the FileProvider URI and the content resolver
                // rather than from the file path.
                bm = MediaStore.Images.Media.getBitmap(
                        getContentResolver(),
                        contentUri
                );
            }
            return bm;
        } catch(final Exception ex){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ImageDetailActivity.this, "error" + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
    }

    /**
     * Uses imageUrls, not originalUrls, gets the bitmap on a background task, and toasts when no
     * bitmap could be obtained.
     */
    private void setAsAny(int pos) {
        final String url = Images.imageUrls[pos];
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return getBitmapFromUrl(url);
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                if(bm != null) {
                    // setAs runs here on the main thread, after the bitmap was fetched in the
                    // background.
                    setAs(url, bm,ImageDetailActivity.this);
                } else {
                    Toast.makeText(ImageDetailActivity.this, "Error in performing this action", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Shows the bar, sets the wallpaper in the background, then toasts whether setAsWallpaper set
     * it.
     */
    public class WallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

        // Show a progress bar to let the user know some work is being done
        @Override
        protected void onPreExecute() {
            // The bar stays visible until onPostExecute hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... positions) {
            // Publishes a single progress value of 10 before the blocking download and wallpaper
            // set.
            for (int i = 0; i < 1; i++) {
                this.publishProgress(10);
            }
            // Load then set the background
            return setAsWallpaper(positions[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Update the progress bar
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Notify the user the work is done
            progressBar.setProgress(100);
            // result is false when neither URL gave a bitmap or when WallpaperManager threw
            // IOException.
            Toast.makeText(ImageDetailActivity.this, result ? "Wallpaper set successfully." : "Error in performing this action", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same flow as WallpaperTask, but it calls setAsLockscreen and uses its own success text.
     */
    public class LockscreenTask extends AsyncTask<Integer, Integer, Boolean> {

        // Show a progress bar to let the user know some work is being done
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... positions) {
            for (int i = 0; i < 1; i++) {
                this.publishProgress(10);
            }
            // Load then set the lockscreen
            return setAsLockscreen(positions[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Update the progress bar
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Notify the user the work is done
            progressBar.setProgress(100);
            // When no bitmap was obtained, the user sees two toasts: the Error toast from
            // setAsLockscreen and then this one.
            Toast.makeText(ImageDetailActivity.this, result ? "Lockscreen set successfully." : "Error in performing this action", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Assigned in onCreate and shared by both tasks.
     */
    ProgressBar progressBar;

    public void setAsWallpaper(Bitmap bitmap) {

        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
        try {
            myWallpaperManager.setBitmap(bitmap);
            Toast.makeText(this, "Wallpaper successfully changed", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
        }
    }



    /**
     * Writes the bitmap once to cacheDir/images/md5(url).png, then offers it through an
     * ACTION_ATTACH_DATA chooser titled Set as, so the chosen app can apply it.
     */
    private void setAs(String url,Bitmap bm, Context context) {

        try {
            String md5 = Utils.md5(
                        url
                );
            File tempDir = new File( context.getCacheDir(), "images");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File imageFile = new File(tempDir, md5 + ".png");
            // An existing png of that name is reused as it is, and bm is not encoded again.
            if(!imageFile.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument of 100 has no effect.
                bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Makes the file readable by all users.
                imageFile.setReadable(true, false);
            }
            // The share_authority string must match the FileProvider authority declared for this
            // app, or getUriForFile throws and the toast below shows.
            Uri contentUri = FileProvider.getUriForFile(context, getString(R.string.share_authority), imageFile);

            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "image/*");
            // The mimeType extra repeats the type for receivers that read it from extras.
            intent.putExtra("mimeType", "image/*");
            context.startActivity(Intent.createChooser(intent, "Set as"));
        }catch (Exception ex){
            Toast.makeText(context, "error" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the original URL first and falls back to the display URL. If both yield null, the
     * wallpaper is left unchanged. Returns whether it was set.
     */
    private boolean setAsWallpaper(int pos){
        Bitmap bm = getBitmapFromUrl(Images.originalUrls[pos]);


        if(bm == null){
            bm = getBitmapFromUrl(Images.imageUrls[pos]);

        }

        // The bitmap is stretched to the exact screen size, ignoring aspect ratio: for example, a
        // 1200x800 image on a 1080x1920 display becomes 1080x1920, narrowed horizontally and
        // stretched vertically.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        Bitmap scaledBm = bm == null ? null : Bitmap.createScaledBitmap(bm, width, height, true);

        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
        myWallpaperManager.setWallpaperOffsetSteps(1,1);
        // Suggests a wallpaper exactly one screen in size, matching the scaled bitmap.
        myWallpaperManager.suggestDesiredDimensions(width,height);
        try {
            if(scaledBm != null) {
                // With no flags, setBitmap applies the image to the system wallpaper, and on API
                // 24 and later to the lock screen as well.
                myWallpaperManager.setBitmap(scaledBm);
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Uses only originalUrls, with no fallback to imageUrls. Returns whether the lockscreen was set.
     */
    private boolean setAsLockscreen(int pos){
        Bitmap bm = getBitmapFromUrl(Images.originalUrls[pos]);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        Bitmap scaledBm = bm == null ? null : Bitmap.createScaledBitmap(bm, width, height, true);

        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
        myWallpaperManager.setWallpaperOffsetSteps(1,1);
        myWallpaperManager.suggestDesiredDimensions(width,height);
        try {
            // This runs on a background thread, so the toast for a missing bitmap is posted to the
            // main thread.
            if(scaledBm == null ){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageDetailActivity.this, "Error",  Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // A null crop hint uses the whole bitmap, true allows backup, and FLAG_LOCK
                // targets only the lock screen; this overload needs API 24, which onCreate checks
                // before showing the button.
                myWallpaperManager.setBitmap(scaledBm, null, true, WallpaperManager.FLAG_LOCK);
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }
    /**
     * Sharing always uses the display URL, never the original.
     */
    private void share(int pos){
        shareGif(Images.imageUrls[pos]);
    }

    /**
     * Like the adapters' SaveTask, it downloads through Glide and copies to
     * cacheDir/images/md5(url).content_type, but then shares the copy, so the next share of this
     * URL finds it cached.
     */
    class ShareTask extends AsyncTask<String,Void,File> {
        private final Context context;
        private String url;

        public ShareTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground( String... params ) {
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
            // The failed download was logged in doInBackground; the user gets neither a share
            // sheet nor a toast.
            if(result == null)
                return;

            // 500,000-byte buffer; each pass writes only the count read, until read returns -1.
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
                sharedFile.setReadable(true, false);

                out.close();
                in1.close();

                // The copy is shared only after both streams are closed, so the receiver sees the
                // complete file.
                Uri contentUri = FileProvider.getUriForFile(context, getString(R.string.share_authority), sharedFile);
                share(contentUri);
            }catch (Exception e){
                // A failure while copying, looking up the provider or starting the chooser shows a
                // long toast.
                Toast.makeText(context, "error" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    class FadeInOutPageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            view.setTranslationX(view.getWidth() * -position);

            if(position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                view.setAlpha(1.0F);
            } else {
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

    class ParallaxPageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Pages lying wholly beyond one page width on either side get their alpha reset to 1.
            if (position < -1) { // [-Infinity,-1)
                view.setAlpha(1);

            } else if (position <= 1) { // [-1,1]

                if(viewPager != null) {
                    View imageView = view.findViewById(viewPager.getCurrentItem());

                    imageView.setTranslationX(-position * (pageWidth / 2)); //Half the normal speed
                }

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(1);
            }
        }
    }

}
