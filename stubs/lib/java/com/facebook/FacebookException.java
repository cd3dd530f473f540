// Stand-in for the Facebook SDK (its web sign-in can't be reached here): see LoginButton.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
