// Stand-in for Glide, which cannot run in this build (its androidx dependencies are not served):
// the base of targets that only take the loaded image.
package com.bumptech.glide.request.target;

public abstract class SimpleTarget<Z> implements Target<Z> {
}
