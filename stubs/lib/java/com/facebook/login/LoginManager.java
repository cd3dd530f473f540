// Stand-in for the Facebook SDK (its web sign-in can't be reached here): see LoginButton.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private AccessToken mCurrentAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(AccessToken accessToken) {
        mCurrentAccessToken = accessToken;
    }

    public void logOut() {
        mCurrentAccessToken = null;
    }
}
