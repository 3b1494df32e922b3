/*
 * Stand-in for Play services' com.google.android.gms.common.api.Result (the real client library
 * needs the Play services app): what a PendingResult delivers.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
