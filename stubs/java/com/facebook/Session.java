/* Stand-in for the Facebook Android SDK 3 Session: opens only as the user set with setStandInUser, otherwise an open reports a cancel; callbacks are posted to the main looper. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session activeSession;
    private static JSONObject standInUser;

    private final String applicationId;
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public Session(Context context, String applicationId) {
        this.applicationId = applicationId;
    }

    // The user (Graph "me" object) a test or run signs in as; null: every sign-in is canceled
    public static void setStandInUser(JSONObject user) {
        standInUser = user;
    }

    static JSONObject getStandInUser() {
        return standInUser;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Never null: an unopened session is made on first use
    public static Session getActiveSession() {
        // Unlike the SDK 3 Session, whose getActiveSession gives null until a session is set or
        // opened.
        if (activeSession == null)
            activeSession = new Session(null, null);
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        permissions.clear();
    }

    public void openForRead(OpenRequest request) {
        callback = request.callback;
        authorize(request.permissions);
    }

    public void openForPublish(OpenRequest request) {
        callback = request.callback;
        authorize(request.permissions);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        authorize(request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        authorize(request.permissions);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false, and its arguments are ignored. The SDK's Session uses this call to finish
        // a pending login and reports whether it handled it; here authorize completes on its own.
        return false;
    }

    // Grants the permissions when a stand-in user is set, else cancels; the callback hears it later on the main looper
    private void authorize(List<String> requested) {
        final JSONObject user = standInUser;
        post(() -> {
            Exception exception = null;
            if (user != null) {
                for (String permission : requested)
                    if (!permissions.contains(permission))
                        permissions.add(permission);
                state = isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
            } else {
                exception = new FacebookOperationCanceledException("Login canceled");
                if (!isOpened())
                    state = SessionState.CLOSED_LOGIN_FAILED;
            }
            if (callback != null)
                callback.call(this, state, exception);
        });
    }
}
