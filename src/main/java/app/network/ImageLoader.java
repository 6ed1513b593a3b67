/*
 * Downloads an image on the shared AsyncTask thread pool, decodes it there, and sets it on the
 * view back on the main thread through one Handler. The view's tag is set to the URL before the
 * download and compared afterwards, so a view reused for another URL keeps its newer image.
 * onStart runs on the caller's thread. Later, at most one of onSuccess or onError runs on the main
 * thread, and neither runs when the view was reused.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads images from the network into ImageViews, off the main thread. */
public class ImageLoader {

    public interface LoadListener {
        void onStart();

        void onError();

        void onSuccess();
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(Context context, ImageView imageView, String url) {
        // Loads with no referer, no placeholder and no listener.
        loadImage(context, imageView, url, null, 0, false, null);
    }

    /**
     * Sends the referer when given; shows the placeholder while loading when showPlaceholder is
     * set, and on error whenever one is given.
     */
    public static void loadImage(Context context, final ImageView imageView, final String url, final String referer,
                                 final int placeholderRes, boolean showPlaceholder, final LoadListener listener) {
        if (listener != null) listener.onStart();
        if (showPlaceholder && placeholderRes != 0) imageView.setImageResource(placeholderRes);
        // Overwrites any tag the caller had set on the view.
        imageView.setTag(url);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                // An empty URL skips the download and ends in the error branch.
                if (!TextUtils.isEmpty(url)) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (referer != null) conn.setRequestProperty("Referer", referer);
                    // Twenty seconds each to connect and to read; a slower server ends as an
                    // error.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    try (InputStream input = conn.getInputStream()) {
                        // decodeStream returns null for data that is not an image, which also ends
                        // in the error branch.
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                // A recycled view may have been handed another image meanwhile.
                if (url == null ? imageView.getTag() != null : !url.equals(imageView.getTag())) return;
                if (result != null) {
                    imageView.setImageBitmap(result);
                    if (listener != null) listener.onSuccess();
                } else {
                    if (placeholderRes != 0) imageView.setImageResource(placeholderRes);
                    if (listener != null) listener.onError();
                }
            });
        });
    }
}
