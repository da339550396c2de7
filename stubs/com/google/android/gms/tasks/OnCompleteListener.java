// Stand-in for Google Play services' tasks, which are not served to this build: the completion
// callback of a Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
