/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of a Facebook login, which
 * here carries the account it was given for (id, name, e-mail).
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    /** The token of the login not logged out, or null. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
