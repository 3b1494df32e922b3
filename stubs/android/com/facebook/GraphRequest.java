/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest: the Graph "me" request. It answers on
 * the main looper with the fields asked for in "fields" (id and name when none are) that its
 * access token knows: id, name, email.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, executeAsync makes no network call: the JSON is built from the token's own
 * fields on the main looper, and the GraphResponse passed along carries nothing.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> fields = new ArrayList<>();
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    fields.add(field.trim());
                }
                JSONObject me = new JSONObject();
                try {
                    if (fields.contains("id")) me.put("id", accessToken.getUserId());
                    if (fields.contains("name")) me.put("name", accessToken.getName());
                    if (fields.contains("email") && accessToken.getEmail() != null) me.put("email", accessToken.getEmail());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
