/*
 * Stand-in for Play services' com.google.android.gms.common.api.Api: names an API a
 * GoogleApiClient is built with, and the kind of options it takes.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {

        /** Options an API must be given. */
        interface HasOptions extends ApiOptions {
        }

        /** An API that is added without options. */
        interface NotRequiredOptions extends ApiOptions {
        }
    }
}
