/*
 * Stand-in for Play services' com.google.android.gms.common.api.OptionalPendingResult: a
 * PendingResult that may already hold its result. Made without one, it is not done.
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return result != null;
    }

    public R get() {
        return result;
    }
}
