// Stand-in of Play Core's Task (in-app update store service, not served): an already finished
// task holding a result or an exception; each listener added is called on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;
    private final Handler main = new Handler(Looper.getMainLooper());

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null)
            main.post(new Runnable() { @Override public void run() { listener.onSuccess(result); } });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null)
            main.post(new Runnable() { @Override public void run() { listener.onFailure(exception); } });
        return this;
    }
}
