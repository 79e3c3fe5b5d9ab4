package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for Shutterbug's FetchableImageView (not served here): an ImageView that shows a
 * placeholder, fetches the image at a URL off the main thread, shows it and tells its listener.
 */
public class FetchableImageView extends ImageView {
    public interface FetchableImageViewListener {
        void onImageFetched(Bitmap bitmap, String url);

        void onImageFailure(String errorMessage);
    }

    private FetchableImageViewListener listener;
    private String currentUrl;

    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FetchableImageViewListener listener) {
        this.listener = listener;
    }

    public void setImage(String url, int placeholderDrawableId) {
        setImageResource(placeholderDrawableId);
        fetch(url);
    }

    public void setImage(String url, Drawable placeholderDrawable) {
        setImageDrawable(placeholderDrawable);
        fetch(url);
    }

    private void fetch(final String url) {
        currentUrl = url;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = "No image at " + url;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                } catch (Exception ex) {
                    error = ex.toString();
                }
                final Bitmap fetched = bitmap;
                final String errorMessage = error;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view bound to another URL meanwhile keeps that one.
                        if (!url.equals(currentUrl)) {
                            return;
                        }
                        if (fetched != null) {
                            setImageBitmap(fetched);
                            if (listener != null) {
                                listener.onImageFetched(fetched, url);
                            }
                        } else if (listener != null) {
                            listener.onImageFailure(errorMessage);
                        }
                    }
                });
            }
        }).start();
    }
}
