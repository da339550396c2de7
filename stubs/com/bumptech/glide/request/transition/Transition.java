// Stand-in for Glide, which cannot run in this build (its androidx dependencies are not served):
// the animation of an image handed to a target; this stand-in animates nothing and passes null.
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
