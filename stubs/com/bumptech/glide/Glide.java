// Stand-in for Glide, which cannot run in this build (its androidx dependencies are not served):
// with(Context) starts a request that downloads, decodes and hands over an image (see RequestBuilder).
package com.bumptech.glide;

import android.content.Context;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
