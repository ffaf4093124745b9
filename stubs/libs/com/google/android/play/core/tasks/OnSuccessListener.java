// Stand-in of Play Core's task listener (com.google.android.play:core is served only by Google's
// repository, for the in-app update store service).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
