// Stand-in for the Facebook SDK's login button. Facebook's web sign-in can't be reached from these
// machines, so a click signs in the test person named by the system properties facebook.user.id and
// facebook.user.email (set by run.sh and the tests); without them the sign-in fails with an error.
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LoginButton extends Button {
    private final Set<String> mPermissions = new HashSet<>();
    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(24, 119, 242));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    public static String testUserId() {
        return System.getProperty("facebook.user.id");
    }

    public static String testUserEmail() {
        return System.getProperty("facebook.user.email");
    }

    public void setPermissions(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    private void signIn() {
        if (mCallback == null) return;
        if (testUserId() == null) {
            mCallback.onError(new FacebookException("No Facebook test person is configured"));
            return;
        }
        AccessToken token = new AccessToken(testUserId());
        LoginManager.getInstance().logIn(token);
        mCallback.onSuccess(new LoginResult(token, new HashSet<>(mPermissions)));
    }
}
