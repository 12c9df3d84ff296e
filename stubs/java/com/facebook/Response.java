/* Stand-in for the Facebook Android SDK 3 Response: carries the error of a request, null on success. */
package com.facebook;

public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
