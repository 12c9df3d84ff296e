/*
 * Adapts the Facebook SDK session to the app's sign-in and sharing contract: fixed labels and
 * image for the provider, a login that needs the email read permission, a share that needs
 * publish_actions, and a logout. login and extend record a PendingAction, and for extend the item
 * to share, on the FacebookUtils singleton before asking the SDK to open the session or add
 * permissions. The status callback of FacebookUtils then resumes the login or share once the
 * session opens. share posts either through a Graph request when the item has "ga" or through a
 * feed web dialog. On success it reports a "shareditem" action through xActionManager and shows a
 * toast on the UI thread.
 */
package com.minevel.UserManager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.xActionManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserManagerAdapter extends UserManagerAdapter {


    @Override
    public String uidName() {
        return "fid";
    }


    /**
     * Label that SocialLoginDialog shows beside this provider's image in its list of sign-in rows.
     */
    @Override
    public String loginText() {
        return "Login with Facebook";
    }

    @Override
    public String logoutText() {
        return "Logout of Facebook";
    }

    @Override
    public String shareText() {
        return "Facebook";
    }

    @Override
    public String userProfileText() {
        return "User Facebook profile";
    }

    /**
     * File name that SocialLoginDialog passes as the ImageRequest url for this provider's row.
     */
    @Override
    public String descriptiveImage() {
        return "facebook.png";
    }


    /**
     * Picks one of three paths from the active session's state: open it for read, add the email
     * permission, or finish at once. Session.getActiveSession() is used without a null check, so
     * an active session must already exist; logout keeps one installed for this reason.
     */
    @Override
    public void login() {
        DebugClass.Log("Facebook Session.getActiveSession().isOpened(): " + Session.getActiveSession().isOpened());
        DebugClass.Log("Facebook Session.getActiveSession().getPermissions(): " + Session.getActiveSession().getPermissions());

        // Closed session: open it for read with "email" and the FacebookUtils status callback,
        // which sees LOGIN and then fetches the profile.
        if (Session.getActiveSession().isOpened() == false) {
            try {
                FragmentActivity activity = GlobalSettings.currentView.parentActivity;
                Session session = Session.getActiveSession();
                Session.OpenRequest op = null;
                
                // Set before openForRead so that the callback, which may fire as soon as the
                // session changes state, finds LOGIN.
                FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.LOGIN;
                
                op = new Session.OpenRequest(activity).setPermissions(Arrays.asList("email")).setCallback(FacebookUtils.getInstance().facebookStatusCallback);
                session.openForRead(op);
            } catch (Exception e) {
                // If building or opening the request throws, the pending action is reset so a
                // later session callback does not run a stale login. No failure is reported to the
                // base class here.
                FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.NONE;
            }
        } else if (!Session.getActiveSession().getPermissions().contains("email")) {
            // Open but without email: ask for it as an extra read permission while LOGIN stays
            // pending.
            try {
                FragmentActivity activity = GlobalSettings.currentView.parentActivity;
                Session session = Session.getActiveSession();
                Session.NewPermissionsRequest op = null;
                
                FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.LOGIN;
                
                op = new Session.NewPermissionsRequest(activity, Arrays.asList("email"));
                session.requestNewReadPermissions(op);
            } catch (Exception e) {
                FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.NONE;
            }
        }
        else {
            // Already open with email, so there is no SDK round trip and the login completes
            // immediately.
            loginFinished();
        }
    }

    /**
     * With "ga" the item is posted directly to "me/<ga>", so a "ga" of "feed" posts to "me/feed".
     * Without "ga" a feed dialog lets the user confirm. Either path needs "title" or "url", since
     * a missing title makes it call toString on the url.
     */
    @Override
    public void share(final HashMap<String, Object> shareItem) {
        if(shareItem.get("ga") != null ) {
            GraphObject shareItemObject = GraphObject.Factory.create();

            // The title is HTML-encoded, but the url used as a fallback name is passed through
            // unchanged.
            if (shareItem.get("title") != null)
                shareItemObject.setProperty("name", TextUtils.htmlEncode(shareItem.get("title").toString()));
            else
                shareItemObject.setProperty("name", shareItem.get("url").toString());

            if (shareItem.get("text") != null)
                shareItemObject.setProperty("description", TextUtils.htmlEncode(shareItem.get("text").toString()));
            else
                shareItemObject.setProperty("description", "");

            // "go" names the property that carries the url in place of "link". A "go" of "object"
            // sets object to the url. A missing url sets neither.
            if (shareItem.get("url") != null) {
                if (shareItem.get("go") != null)
                    shareItemObject.setProperty(shareItem.get("go").toString(), shareItem.get("url").toString());
                else
                    shareItemObject.setProperty("link", shareItem.get("url").toString());
            }

            if (shareItem.get("itemimage") != null)
                shareItemObject.setProperty("picture", shareItem.get("itemimage").toString());

            if (shareItem.get("m") != null)
                shareItemObject.setProperty("message", shareItem.get("m").toString());

            // "p" is a JSON object string whose pairs are applied after the fixed fields, so they
            // can override them. A "p" of {"caption":"Hi"} adds caption. A parse failure is
            // ignored and leaves the earlier properties as they are.
            if (shareItem.get("p") != null)
                try {
                    HashMap<String, String> extraProperties = new Gson().fromJson(shareItem.get("p").toString(), HashMap.class);
                    for (Map.Entry<String, String> entry : extraProperties.entrySet())
                        shareItemObject.setProperty(entry.getKey(), entry.getValue());
                }
                catch (Exception e) {
                }

        
            try {
                JSONObject action = new JSONObject();
            
                action.put("name", GenericViewController.getVarValueString(shareItem, shareItem, "at", ("Get " + GlobalSettings.appName)));
                action.put("link", GenericViewController.getVarValueString(shareItem, shareItem, "al", ((GlobalSettings.appUrl.startsWith("http"))?GlobalSettings.appUrl:"http://" + GlobalSettings.appUrl)));
            
                shareItemObject.setProperty("actions", action.toString());
            }
            catch (JSONException jsone) {}
        
        
            // Share the ITEM
            Request.executePostRequestAsync(Session.getActiveSession(), "me/" + shareItem.get("ga"), shareItemObject, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // The item id is read from "itemid" but reported under "itemId". No HUD is
                    // shown for the report.
                    if (response.getError() == null) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        
                        data.put("act","shareditem");
                        data.put("itemId", shareItem.get("itemid"));

                        xActionManager.getInstance().postXActionWithData(data, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);

                        // Toasts are posted through runOnUiThread so they run on the activity's
                        // main thread whatever thread delivers the callback.
                        GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GlobalSettings.currentView.parentActivity, GenericViewController.localizedString("Shared on Facebook"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the SDK's own error message is shown.
                                Toast.makeText(GlobalSettings.currentView.parentActivity, response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            // The dialog path uses the same name, description, link and picture rules, but it
            // ignores "go", "m", "p" and the action link.
            WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(GlobalSettings.currentView.parentActivity, Session.getActiveSession());

            if (shareItem.get("title") != null)
                builder.setName(TextUtils.htmlEncode(shareItem.get("title").toString()));
            else
                builder.setName(shareItem.get("url").toString());

            if (shareItem.get("text") != null)
                builder.setDescription(TextUtils.htmlEncode(shareItem.get("text").toString()));
            else
                builder.setDescription("");

            if (shareItem.get("url") != null)
                builder.setLink(shareItem.get("url").toString());

            if (shareItem.get("itemimage") != null)
                builder.setPicture(shareItem.get("itemimage").toString());

            builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // When the story is posted, report the success.
                    if (values != null && values.containsKey("post_id") && error == null) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        
                        data.put("act","shareditem");
                        data.put("itemId", shareItem.get("itemid"));
                        
                        xActionManager.getInstance().postXActionWithData(data, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
                        
                        GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GlobalSettings.currentView.parentActivity, GenericViewController.localizedString("Shared on Facebook"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (error != null) {
                        if (error instanceof FacebookOperationCanceledException) {
                            // When the user clicks "cancel" or "don't allow"

                        } else {
                            // Generic failed error.
                            GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GlobalSettings.currentView.parentActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }
            });


            WebDialog dialog = builder.build();
            dialog.show();
        }
    }

    @Override
    public void logout() {
        // Clears the token, then installs a fresh unopened session with the same application id.
        // This keeps later Session.getActiveSession() calls in login and extend non-null. The old
        // session is still active while its id is read, because the replacement is set only
        // afterwards.
        Session.getActiveSession().closeAndClearTokenInformation();
        Session session = new Session(ACoreServices.getContext(), Session.getActiveSession().getApplicationId());
        Session.setActiveSession(session);
        logoutFinished();
    }

    @Override
    public boolean checkPermission() {
        Session session = Session.getActiveSession();
        // A null session gives false. Only publish_actions counts, and email is not considered.
        return (session != null && session.getPermissions().contains("publish_actions"));
    }

    /**
     * There are three paths. An open session that can publish shares at once. An open session
     * without that permission stores the item and asks for publish_actions. A closed session
     * stores the item and opens for publish. In the last two the status callback later calls share
     * with the stored item.
     */
    @Override
    public void extend(HashMap<String, Object> shareItem) {
        if (Session.getActiveSession().isOpened()) {
            if (checkPermission())
                share(shareItem);
            else {
                // FacebookUtils holds this item until the callback shares it, and then clears it.
                FacebookUtils.getInstance().setShareItem(shareItem);

                // request for publish permissions to be able to share
                FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.SHARE;
                Session session = Session.getActiveSession();
                Session.NewPermissionsRequest op = new Session.NewPermissionsRequest(GlobalSettings.currentView.parentActivity, Arrays.asList("publish_actions"));
                session.requestNewPublishPermissions(op);
            }
        } else {
            FacebookUtils.getInstance().setShareItem(shareItem);

            // if the current session is not open, open for publish, and do share when opened
            FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.SHARE;
            Session session = Session.getActiveSession();
            Session.OpenRequest op = new Session.OpenRequest(GlobalSettings.currentView.parentActivity)
                    .setPermissions(Arrays.asList("publish_actions"))
                    .setCallback(FacebookUtils.getInstance().facebookStatusCallback);

            session.openForPublish(op);
        }
    }
}
