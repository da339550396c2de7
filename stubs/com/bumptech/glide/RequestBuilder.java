// Stand-in for Glide, which cannot run in this build (its androidx dependencies are not served).
// into(...) downloads the image on a background thread, decodes it with BitmapFactory (cropped to
// a circle after circleCrop()) and hands it over on the main thread as a BitmapDrawable. A failed
// load is logged and nothing is handed over.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike Glide, which keeps images in memory and disk caches, runs loads on its own thread pools
 * and scales them to the target's size, each request here starts a new thread and fetches and
 * decodes the full-size image again.
 */
public class RequestBuilder<TranscodeType> {

    private final Context context;
    private final Object model;
    private boolean circleCrop;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder<TranscodeType> circleCrop() {
        circleCrop = true;
        return this;
    }

    /**
     * Glide clears the request an ImageView already had before starting a new one; here nothing is
     * cancelled, so an older, slower load can land after a newer one.
     */
    public void into(final ImageView view) {
        load(new Target<TranscodeType>() {
            @Override
            public void onResourceReady(TranscodeType resource, Transition<? super TranscodeType> transition) {
                view.setImageDrawable((Drawable) resource);
            }
        });
    }

    public <Y extends Target<TranscodeType>> Y into(Y target) {
        load(target);
        return target;
    }

    private void load(final Target<TranscodeType> target) {
        final String url = model instanceof GlideUrl ? ((GlideUrl) model).toStringUrl() : String.valueOf(model);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = download(url);
                    if (circleCrop) {
                        bitmap = cropToCircle(bitmap);
                    }
                    final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {
                            target.onResourceReady((TranscodeType) drawable, null);
                        }
                    });
                } catch (Exception e) {
                    Log.w("Glide", "Load failed for " + url, e);
                }
            }
        }, "glide-source");
        thread.setDaemon(true);
        thread.start();
    }

    private static Bitmap download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalStateException("Cannot decode the image");
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    /** The centred square of the image, drawn inside a circle on a transparent bitmap. */
    private static Bitmap cropToCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.translate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, size / 2f, paint);
        return result;
    }
}
