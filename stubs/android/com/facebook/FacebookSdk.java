/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (the real SDK needs Facebook's app and
 * servers). The stand-in has nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
