// Stand-in for Glide, which cannot run in this build (its androidx dependencies are not served):
// what a loaded image is handed to, on the main thread.
package com.bumptech.glide.request.target;

import com.bumptech.glide.request.transition.Transition;

public interface Target<R> {
    void onResourceReady(R resource, Transition<? super R> transition);
}
