/* Stand-in for the Facebook Android SDK 3 FacebookAuthorizationException (the Session stand-in never raises it). */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
