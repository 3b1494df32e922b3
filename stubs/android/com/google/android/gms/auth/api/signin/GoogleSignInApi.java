/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (the type
 * of Auth.GoogleSignInApi). The sign-in screen is the provider's: getSignInIntent gives an intent
 * with action ACTION_SIGN_IN that the app starts for result, and whoever plays the provider (a
 * run, a test, a person) answers with the account in the result's extras: EXTRA_ID, EXTRA_NAME,
 * EXTRA_EMAIL, EXTRA_PHOTO_URL. An answer with EXTRA_ERROR failed; one with neither an id nor an
 * error, or no answer at all, was cancelled. silentSignIn is not done.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO_URL = "photo_url";
    public static final String EXTRA_ERROR = "error";

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInAccount signedIn;

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(null);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED, data.getStringExtra(EXTRA_ERROR), null));
        }
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME),
                data.getStringExtra(EXTRA_EMAIL), photoUrl != null ? Uri.parse(photoUrl) : null);
        return new GoogleSignInResult(signedIn, new Status(SUCCESS));
    }

    /** Forgets the signed-in account. */
    public void signOut(GoogleApiClient client) {
        signedIn = null;
    }

    /** The account signed in and not signed out, or null; for a run to see who is signed in. */
    public GoogleSignInAccount getSignedInAccount() {
        return signedIn;
    }
}
