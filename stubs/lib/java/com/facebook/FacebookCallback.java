// Stand-in for the Facebook SDK (its web sign-in can't be reached here): see LoginButton.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
