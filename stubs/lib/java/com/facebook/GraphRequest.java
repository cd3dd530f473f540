// Stand-in for the Facebook SDK's Graph API (a server these machines can't reach): the "me" request
// answers the signed-in test person's requested fields (id and email, from LoginButton's setting).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.widget.LoginButton;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Unlike the real SDK, no Graph API call is made: the answer is built locally with id, and
     * email only for the test person.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject me = new JSONObject();
                try {
                    for (String field : mParameters.getString("fields", "id").split(",")) {
                        if (field.equals("id")) me.put("id", mAccessToken.getUserId());
                        if (field.equals("email") && mAccessToken.getUserId().equals(LoginButton.testUserId()))
                            me.put("email", LoginButton.testUserEmail());
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCompleted(me, new GraphResponse());
                    }
                });
            }
        }).start();
    }
}
