/*
 * Process-wide singleton that turns Facebook session state changes back into calls on the
 * registered FacebookUserManagerAdapter. The adapter writes pendingAction, and for sharing the
 * item, before asking the SDK to open or extend the session. facebookStatusCallback consumes that
 * state. Once the session opens, handlePendingAction either fetches the user's profile into
 * userManager.userData and finishes the login, or shares the stored item. registerAdapter must run
 * before any callback fires, because every resuming path calls through the adapter field.
 */
package com.minevel.UserManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.GlobalSettings;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.HashMap;

import org.json.JSONObject;

public class FacebookUtils {

    private static FacebookUtils instance = null;
    /**
     * Item waiting for publish permission. It is set by extend and cleared after
     * handlePendingAction shares it.
     */
    private HashMap<String, Object> shareItem;


    public enum PendingAction {
        NONE, LOGIN, SHARE
    }
    /**
     * Public and written directly by the adapter. While it is NONE, errors are not handled, and an
     * opening session reaches handlePendingAction, which then does nothing.
     */
    public PendingAction pendingAction = PendingAction.NONE;

    
    public static FacebookUtils getInstance() {
        if (instance == null) {
            instance = new FacebookUtils();
        }
        return instance;
    }

    /**
     * Cancel and authorization errors are handled only while an action is pending. An
     * authorization error rebuilds the session and retries the same action once. A cancel rebuilds
     * the session and drops the action, and the user manager's pending action or share with it. Otherwise OPENED or OPENED_TOKEN_UPDATED runs the pending
     * action.
     */
    public Session.StatusCallback facebookStatusCallback= new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            DebugClass.Log("FacebookStatusCallback pendingAction: " + pendingAction);
            DebugClass.Log("FacebookStatusCallback exception: " + exception);
            
            if (pendingAction != PendingAction.NONE &&
                ((exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException))) {
                
                // The action is kept before the reset because login() and extend() set
                // pendingAction again when they retry. Resetting after the retry would erase that.
                PendingAction oldPendingAction = pendingAction;
                pendingAction = PendingAction.NONE;
                
                if (exception instanceof FacebookAuthorizationException) {
                    // The failed session is closed and replaced by a fresh one with the same
                    // application id, so the retry opens a new session instead of reusing the
                    // rejected one.
                    Session.getActiveSession().closeAndClearTokenInformation();
                    Session session2 = new Session(ACoreServices.getContext(), session.getApplicationId());
                    Session.setActiveSession(session2);
                    
                    if (oldPendingAction == PendingAction.LOGIN)
                        facebookUserManagerAdapter.login();
                    else if (oldPendingAction == PendingAction.SHARE) {
                        // A share is retried only while its item is still stored.
                        if (shareItem != null)
                            facebookUserManagerAdapter.extend(shareItem);
                    }
                }
                else if (exception instanceof FacebookOperationCanceledException) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                    // The application id is read from the active session after it is closed. That
                    // session is still the old one here, because the replacement is installed on
                    // the next line.
                    Session session2 = new Session(ACoreServices.getContext(), Session.getActiveSession().getApplicationId());
                    Session.setActiveSession(session2);
                    facebookUserManagerAdapter.loginFailedWithError();
                }
                
            } else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                handlePendingAction();
            }
        }
    };
    

    /**
     * Must be set through registerAdapter before any callback, since the login, retry and share
     * paths all dereference it.
     */
    private FacebookUserManagerAdapter facebookUserManagerAdapter;

    public void registerAdapter(FacebookUserManagerAdapter adp) {
        facebookUserManagerAdapter = adp;
    }

    public void setShareItem(HashMap<String, Object> shareItem) {
        this.shareItem = shareItem;
    }

    public FacebookUserManagerAdapter getAdapter() {
        return facebookUserManagerAdapter;
    }


    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case LOGIN:
                // Get User's info
                Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if ( user!=null ) {
                            try {
                                JSONObject userDataParam = user.getInnerJSONObject();
                                DebugClass.Log("Data received from Facebook: " + userDataParam.toString());
    
                                // optString returns "" for an absent key, so each field is copied
                                // to userData only when present and non-empty. This makes the
                                // getString calls that follow unable to fail on a missing key.
                                if (!userDataParam.optString("email").equals(""))
                                    GlobalSettings.userManager.userData.put("e", userDataParam.getString("email"));
    
                                if (!userDataParam.optString("link").equals(""))
                                    GlobalSettings.userManager.userData.put("furl", userDataParam.getString("link"));
    
                                if (!userDataParam.optString("id").equals("")) {
                                    // The picture URL is built from the Graph host, the user id
                                    // and type=large. The same id becomes the adapter's uid.
                                    GlobalSettings.userManager.userData.put("pic", "http://graph.facebook.com/" + userDataParam.getString("id") + "/picture?type=large");
                                    facebookUserManagerAdapter.setUid(userDataParam.getString("id"));
                                }
    
                                // The name is stored only when both first and last name are
                                // present, joined by one space.
                                if (!userDataParam.optString("first_name").equals("") && !userDataParam.optString("last_name").equals(""))
                                    GlobalSettings.userManager.userData.put("name", userDataParam.getString("first_name") + " " + userDataParam.getString("last_name"));
    
                                if (!userDataParam.optString("gender").equals(""))
                                    GlobalSettings.userManager.userData.put("gender", userDataParam.getString("gender"));

    
                                facebookUserManagerAdapter.loginFinished();
                            } catch (Exception e) {
                                facebookUserManagerAdapter.loginFailedWithError();
                            }
                        }
                        else {
                            facebookUserManagerAdapter.loginFailedWithError();
                        }
                    }
                });
                break;
            case SHARE:
                facebookUserManagerAdapter.share(shareItem);
                // Cleared after sharing, so a later authorization-error retry finds no item and
                // does not share it again.
                shareItem = null;
                break;
            case NONE:
            default:
                break;
        }
    }

}
