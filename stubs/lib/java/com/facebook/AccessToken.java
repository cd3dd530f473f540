// Stand-in for the Facebook SDK (its web sign-in can't be reached here): see LoginButton.
package com.facebook;

public class AccessToken {
    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
