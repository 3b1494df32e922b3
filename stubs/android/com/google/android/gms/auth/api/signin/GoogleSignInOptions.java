/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions: what a
 * sign-in asks for. The stand-in's sign-in screen answers with the id, name, e-mail and photo it
 * is given, so the options keep nothing.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public final class GoogleSignInOptions implements Api.ApiOptions.HasOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }

    private GoogleSignInOptions() {
    }
}
