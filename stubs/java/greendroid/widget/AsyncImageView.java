/*
 * Stand-in for GreenDroid's AsyncImageView, which no registry serves: an ImageView whose
 * setUrl loads the picture off the main thread and shows it when it arrives.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends ImageView {
    private String mUrl;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call downloads afresh with no cache, unlike GreenDroid's view, which loads through the
     * application's shared image cache.
     */
    public void setUrl(final String url) {
        mUrl = url;
        setImageDrawable(null);
        if (url == null || url.length() == 0) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The view may have been recycled for another row meanwhile
                if (bitmap != null && url.equals(mUrl)) {
                    setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
