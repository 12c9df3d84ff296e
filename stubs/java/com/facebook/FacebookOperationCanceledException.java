/* Stand-in for the Facebook Android SDK 3 FacebookOperationCanceledException: a sign-in or dialog the user canceled. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
