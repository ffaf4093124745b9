// Stand-in of Play Core's task listener (in-app update store service, not served).
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
