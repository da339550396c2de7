package io.emma.android.interfaces;

import android.graphics.drawable.Drawable;

/**
 * Receives a loaded image.
 */
public interface EMMALoadImageInterface {

    void onLoaded(Drawable drawable);
}
