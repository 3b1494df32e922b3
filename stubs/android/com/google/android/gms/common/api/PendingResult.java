/*
 * Stand-in for Play services' com.google.android.gms.common.api.PendingResult: holds a result the
 * stand-in has already worked out and hands it to the callback on the main looper, as the real
 * one delivers its results.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
